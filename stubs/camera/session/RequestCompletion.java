// Stand-in for the bundled camera library (CameraX-like, not in this project): a request's completion with its completer.
package camera.session;

import concurrent.FutureCompleter;

public class RequestCompletion {
    public FutureCompleter completer;
}
