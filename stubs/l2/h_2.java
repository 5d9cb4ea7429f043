// Stand-in for the engine's event channel stream handler (the Flutter host is not in this project).
package l2;

public interface h_2 {
    /** A listener comes. */
    void v0(g_2 sink);

    /** The listener goes. */
    void h0();
}
