// Stand-in for the bundled camera library (CameraX-like, not in this project): a release done later.
package camera.impl;

public class DeferredRelease {
    public boolean released;

    public void release() {
        released = true;
    }
}
