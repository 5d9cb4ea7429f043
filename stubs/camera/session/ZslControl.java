// Stand-in for the bundled camera library (CameraX-like, not in this project): zero-shutter-lag control that buffers the newest frame.
package camera.session;

import camera.core.ImageFrame;

import java.util.ArrayDeque;

public class ZslControl {
    public final Buffer imageBuffer = new Buffer();

    public static class Buffer {
        public final ArrayDeque<ImageFrame> frames = new ArrayDeque<>();

        /** Keeps the newest frame; the one it replaces is closed. */
        public void enqueue(ImageFrame frame) {
            frames.add(frame);
            while (frames.size() > 1) {
                frames.poll().close();
            }
        }
    }
}
