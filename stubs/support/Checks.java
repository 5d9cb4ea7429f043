// Stand-in for the bundled camera library (CameraX-like, not in this project): its precondition checks.
package support;

public final class Checks {
    public static void checkState(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
