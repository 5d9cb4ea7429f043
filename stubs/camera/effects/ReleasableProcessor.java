// Stand-in for the bundled camera library (CameraX-like, not in this project): a processor released once asked and idle.
package camera.effects;

public class ReleasableProcessor {
    public boolean releaseRequested;
    public int inFlight;
    public boolean released;

    public void releaseIfDone() {
        if (releaseRequested && inFlight == 0) {
            released = true;
        }
    }
}
