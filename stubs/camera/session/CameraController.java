// Stand-in for the bundled camera library (CameraX-like, not in this project): a camera that changes state on open.
package camera.session;

public class CameraController {
    public CameraState state = CameraState.PENDING_OPEN;
    public boolean forced;
    public int refreshCount;

    public void openDevice(boolean fromReopen) {
        state = CameraState.OPENED;
    }

    public void forceOpenDevice(boolean fromReopen) {
        forced = true;
        state = CameraState.OPENED;
    }

    public void refreshDevice() {
        refreshCount++;
    }
}
