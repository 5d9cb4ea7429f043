// Stand-in for the bundled camera library (CameraX-like, not in this project): a listener of capture outcomes.
package camera.impl;

public abstract class CaptureListener {
    public void onCaptureCompleted(int sessionIndex, CaptureResultData result) {
    }

    public void onCaptureCancelled(int sessionIndex) {
    }
}
