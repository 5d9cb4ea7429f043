// Stand-in for the bundled camera library (CameraX-like, not in this project): a capture stage with its outputs.
package app.bridge;

import camera.processing.OutputMap;

public class CaptureStage {
    public OutputMap outputs;
}
