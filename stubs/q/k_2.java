// Stand-in for the bundled camera library (CameraX-like, not in this project): a capture callback wrapper holding the platform callback in b.
package q;

public class k_2 {
    public final Object b;

    public k_2(Object b) {
        this.b = b;
    }
}
