// Stand-in for the bundled camera library (CameraX-like, not in this project): camera availability fetched on an executor.
package camera.session;

import java.util.concurrent.Executor;

public class AvailabilityMonitor {
    public final Executor executor;
    public Object available;

    public AvailabilityMonitor(Executor executor) {
        this.executor = executor;
    }
}
