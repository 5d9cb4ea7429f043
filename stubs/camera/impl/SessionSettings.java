// Stand-in for the bundled camera library (CameraX-like, not in this project): a session's capture configuration.
package camera.impl;

import java.util.ArrayList;
import java.util.List;

public class SessionSettings {
    public final CaptureConfig captureConfig = new CaptureConfig();

    public static class CaptureConfig {
        public final List<CaptureListener> callbacks = new ArrayList<>();
        public Object tags;
    }
}
