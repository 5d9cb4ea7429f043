// Stand-in for the bundled futures library (not in this project): completes its future.
package concurrent;

public class FutureCompleter {
    public final CompleterFuture future;

    public FutureCompleter(CompleterFuture future) {
        this.future = future;
    }

    public boolean set(Object value) {
        return future.complete(value, false);
    }
}
