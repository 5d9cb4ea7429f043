// Stand-in for the bundled camera library (CameraX-like, not in this project): an image of a capture, closed once used.
package camera.core;

public class ImageFrame implements AutoCloseable {
    public final long captureId;
    public boolean closed;

    public ImageFrame(long captureId) {
        this.captureId = captureId;
    }

    @Override
    public void close() {
        closed = true;
    }
}
