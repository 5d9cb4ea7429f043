// Stand-in for the bundled camera library (CameraX-like, not in this project): metadata of a capture result.
package camera.metadata;

import camera.impl.CaptureResultData;

public class CaptureResultInfo {
    public final CaptureResultData result;

    public CaptureResultInfo(CaptureResultData result) {
        this.result = result;
    }
}
