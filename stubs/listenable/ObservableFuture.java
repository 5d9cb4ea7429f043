// Stand-in for the bundled futures library (not in this project): a future that runs listeners when done.
package listenable;

import java.util.concurrent.Executor;

public interface ObservableFuture {
    void addListener(Runnable listener, Executor executor);
}
