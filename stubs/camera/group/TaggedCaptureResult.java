// Stand-in for the bundled camera library (CameraX-like, not in this project): a capture result carrying a use case's tags.
package camera.group;

import camera.impl.CaptureResultData;

public class TaggedCaptureResult extends CaptureResultData {
    public final Object tags;
    public final long timestamp;

    public TaggedCaptureResult(CaptureResultData result, Object tags, long timestamp) {
        super(result.captureId());
        this.tags = tags;
        this.timestamp = timestamp;
    }
}
