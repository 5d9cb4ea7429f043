// Stand-in for the engine's key event channel (the Flutter host is not in this project): records the key events it is told of.
package b2;

import java.util.ArrayList;
import java.util.List;

public class G_2 {
    public final List<long[]> events = new ArrayList<>();

    public void c(boolean down, long physicalKey, long logicalKey, long timestamp) {
        events.add(new long[]{down ? 1 : 0, physicalKey, logicalKey, timestamp});
    }
}
