// Stand-in for the bundled camera library (CameraX-like, not in this project): a future result with its completer.
package camera.processing;

import concurrent.FutureCompleter;

public class PendingResult {
    public FutureCompleter completer;
}
