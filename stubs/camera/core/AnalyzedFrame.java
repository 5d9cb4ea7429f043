// Stand-in for the bundled camera library (CameraX-like, not in this project): a frame handed to an analyzer.
package camera.core;

public class AnalyzedFrame {
}
