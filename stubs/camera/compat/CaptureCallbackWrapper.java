// Stand-in for the bundled camera library (CameraX-like, not in this project): wraps a platform capture callback.
package camera.compat;

public class CaptureCallbackWrapper {
    public final Object wrappedCallback;

    public CaptureCallbackWrapper(Object wrappedCallback) {
        this.wrappedCallback = wrappedCallback;
    }
}
