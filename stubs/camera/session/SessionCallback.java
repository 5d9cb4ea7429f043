// Stand-in for the bundled camera library (CameraX-like, not in this project): a session callback that dispatches to itself.
package camera.session;

public class SessionCallback {
    public int dispatched;

    public void dispatch(SessionCallback callback) {
        callback.dispatched++;
    }
}
