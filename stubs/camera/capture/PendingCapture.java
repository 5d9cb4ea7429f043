// Stand-in for the bundled camera library (CameraX-like, not in this project): a capture with its completer.
package camera.capture;

import concurrent.FutureCompleter;

public class PendingCapture {
    public FutureCompleter completer;
}
