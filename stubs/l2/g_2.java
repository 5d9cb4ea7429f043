// Stand-in for the engine's event sink (the Flutter host is not in this project).
package l2;

public interface g_2 {
    /** Sends an event. */
    void a(Object event);
}
