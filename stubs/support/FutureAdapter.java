// Stand-in for the bundled futures library (not in this project): makes a future and hands its completer to the resolver.
package support;

import concurrent.CompleterFuture;
import concurrent.CompleterResolver;
import concurrent.FutureCompleter;

public final class FutureAdapter {
    public static CompleterFuture getFuture(CompleterResolver resolver) {
        CompleterFuture future = new CompleterFuture();
        resolver.attachCompleter(new FutureCompleter(future));
        return future;
    }
}
