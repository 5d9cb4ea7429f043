// Stand-in for the bundled camera library (CameraX-like, not in this project): retries the open of its camera.
package camera.session;

public class OpenRetryCallback {
    public final CameraController camera;

    public OpenRetryCallback(CameraController camera) {
        this.camera = camera;
    }
}
