// Stand-in for the bundled camera library (CameraX-like, not in this project): a camera whose release completes a future.
package camera.impl;

import concurrent.CompleterFuture;
import concurrent.FutureCompleter;

import listenable.ObservableFuture;

public class ReleasableCamera {
    public final CompleterFuture releaseFuture = new CompleterFuture();
    public final FutureCompleter releaseCompleter = new FutureCompleter(releaseFuture);
    public int releaseCount;

    public ObservableFuture release() {
        releaseCount++;
        return releaseFuture;
    }
}
