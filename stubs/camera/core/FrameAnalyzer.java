// Stand-in for the bundled camera library (CameraX-like, not in this project): an analyzer of frames.
package camera.core;

public interface FrameAnalyzer {
    void analyze(AnalyzedFrame frame);
}
