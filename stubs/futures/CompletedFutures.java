// Stand-in for the bundled futures library (not in this project): futures already done.
package futures;

import concurrent.CompleterFuture;
import concurrent.FutureCompleter;

public final class CompletedFutures {
    public static final CompleterFuture NULL = new CompleterFuture();

    static {
        new FutureCompleter(NULL).set(null);
    }
}
