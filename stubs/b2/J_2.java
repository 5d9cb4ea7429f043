// Stand-in for the engine's key mapping (the Flutter host is not in this project): the physical key in b.
package b2;

public class J_2 {
    public final long b;

    public J_2(long b) {
        this.b = b;
    }
}
