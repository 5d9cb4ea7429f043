// Stand-in for the bundled camera library (CameraX-like, not in this project): an output that is released.
package camera.processing;

public class OutputEntry {
    public boolean released;

    public void release() {
        released = true;
    }
}
