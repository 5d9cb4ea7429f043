// Stand-in for the bundled camera library (CameraX-like, not in this project): a queue of images, newest last.
package camera.impl;

import camera.core.ImageFrame;

import java.util.ArrayDeque;

public class ImageSource {
    public final ArrayDeque<ImageFrame> queue = new ArrayDeque<>();

    /** The newest image; older ones are closed. */
    public ImageFrame acquireLatestImage() {
        while (queue.size() > 1) {
            queue.poll().close();
        }
        return queue.poll();
    }
}
