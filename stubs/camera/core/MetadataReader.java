// Stand-in for the bundled camera library (CameraX-like, not in this project): pairs images with the capture results of the same capture id.
package camera.core;

import camera.impl.ImageSource;
import camera.metadata.CaptureResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetadataReader {
    public final Object lock = new Object();
    public int acquiredCount;
    public boolean closed;
    public final Map<Long, CaptureResultInfo> pendingInfos = new HashMap<>();
    public final Map<Long, ImageFrame> pendingImages = new HashMap<>();
    public final List<ImageFrame> matched = new ArrayList<>();

    public void handleImage(ImageSource source) {
        ImageFrame frame = source.acquireLatestImage();
        if (frame != null) {
            synchronized (lock) {
                pendingImages.put(frame.captureId, frame);
                matchImages();
            }
        }
    }

    public void matchImages() {
        Iterator<ImageFrame> images = pendingImages.values().iterator();
        while (images.hasNext()) {
            ImageFrame frame = images.next();
            if (pendingInfos.remove(frame.captureId) != null) {
                images.remove();
                matched.add(frame);
            }
        }
    }
}
