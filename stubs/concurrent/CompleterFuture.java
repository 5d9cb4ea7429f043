// Stand-in for the bundled futures library (not in this project): a future completed by its completer; listeners run once it is done.
package concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import listenable.ObservableFuture;

public class CompleterFuture implements ObservableFuture {
    private final List<Runnable> listeners = new ArrayList<>();
    public boolean done;
    public boolean cancelled;
    public Object value;

    @Override
    public void addListener(Runnable listener, Executor executor) {
        Runnable task = () -> executor.execute(listener);
        synchronized (this) {
            if (!done) {
                listeners.add(task);
                return;
            }
        }
        task.run();
    }

    public boolean cancel(boolean mayInterrupt) {
        return complete(null, true);
    }

    boolean complete(Object result, boolean cancel) {
        List<Runnable> ready;
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            cancelled = cancel;
            value = result;
            ready = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : ready) {
            listener.run();
        }
        return true;
    }
}
