// Stand-in for the bundled camera library (CameraX-like, not in this project): holds outputs by name.
package camera.impl;

import camera.processing.OutputMap;

public class OutputHolder {
    public OutputMap outputs;
}
