// Stand-in for a bundled library's registry (not in this project): delivers entries.
package registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Dispatcher {
    public final Object lock = new Object();
    public final Map<EntryKey, Entry> entries = new LinkedHashMap<>();
    public final List<Entry> delivered = new ArrayList<>();

    public void deliver(Entry entry) {
        delivered.add(entry);
    }
}
