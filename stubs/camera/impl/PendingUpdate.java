// Stand-in for the bundled camera library (CameraX-like, not in this project): an update applied later.
package camera.impl;

public class PendingUpdate {
    public boolean applied;

    public void apply() {
        applied = true;
    }
}
