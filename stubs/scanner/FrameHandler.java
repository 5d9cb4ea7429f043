// Stand-in for the bundled scanner library (not in this project): analyses a frame.
package scanner;

import camera.core.AnalyzedFrame;

public interface FrameHandler {
    void analyze(AnalyzedFrame frame);
}
