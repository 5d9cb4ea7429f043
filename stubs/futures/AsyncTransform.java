// Stand-in for the bundled futures library (not in this project): turns a value into a future.
package futures;

import listenable.ObservableFuture;

public interface AsyncTransform {
    ObservableFuture apply(Object input);
}
