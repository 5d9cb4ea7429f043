// Stand-in for the engine's key event responder (the Flutter host is not in this project): records the key events it is told of.
package io.flutter.embedding.android;

import java.util.ArrayList;
import java.util.List;

public class KeyEmbedderResponder {
    public final List<long[]> events = new ArrayList<>();

    public void synthesizeEvent(boolean isDown, long physicalKey, long logicalKey, long timestamp) {
        events.add(new long[]{isDown ? 1 : 0, physicalKey, logicalKey, timestamp});
    }
}
