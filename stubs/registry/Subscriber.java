// Stand-in for a bundled library's registry (not in this project): a subscriber to some keys, or all when keys is null.
package registry;

import java.util.Set;

public class Subscriber {
    public final Dispatcher registry;
    public final Set<EntryKey> keys;
    public boolean prepared;

    public Subscriber(Dispatcher registry, Set<EntryKey> keys) {
        this.registry = registry;
        this.keys = keys;
    }

    public void prepare() {
        prepared = true;
    }
}
