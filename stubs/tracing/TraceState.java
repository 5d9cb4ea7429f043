// Stand-in for the bundled tracing library (not in this project).
package tracing;

public final class TraceState {
    public static int level;
}
