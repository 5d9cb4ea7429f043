// Stand-in for the bundled camera library (CameraX-like, not in this project): outputs by name.
package camera.processing;

import java.util.LinkedHashMap;

public class OutputMap extends LinkedHashMap<String, OutputEntry> {
}
