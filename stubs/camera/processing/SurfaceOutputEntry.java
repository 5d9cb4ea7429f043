// Stand-in for the bundled camera library (CameraX-like, not in this project): a surface output whose close completes its completer.
package camera.processing;

import concurrent.FutureCompleter;

public class SurfaceOutputEntry {
    public FutureCompleter closeCompleter;
    public boolean closed;

    public void close() {
        closed = true;
        if (closeCompleter != null) {
            closeCompleter.set(null);
        }
    }
}
