// Stand-in for the bundled camera library (CameraX-like, not in this project): wraps a camera availability callback.
package camera.compat;

import android.hardware.camera2.CameraManager;

public class AvailabilityWrapper {
    public final CameraManager.AvailabilityCallback callback;

    public AvailabilityWrapper(CameraManager.AvailabilityCallback callback) {
        this.callback = callback;
    }
}
