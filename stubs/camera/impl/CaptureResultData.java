// Stand-in for the bundled camera library (CameraX-like, not in this project): the result of one capture.
package camera.impl;

public class CaptureResultData {
    public final long id;

    public CaptureResultData(long id) {
        this.id = id;
    }

    public long captureId() {
        return id;
    }
}
