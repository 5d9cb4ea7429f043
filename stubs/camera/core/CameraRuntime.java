// Stand-in for the bundled camera library (CameraX-like, not in this project): the camera runtime that shuts down its registry.
package camera.core;

import camera.impl.CameraRegistry;

import java.util.concurrent.Executor;

public class CameraRuntime {
    public final Lifecycle lifecycleHandler = new Lifecycle();
    public final CameraRegistry repository;
    public final Executor executor;

    public CameraRuntime(CameraRegistry repository, Executor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    public static class Lifecycle {
        public boolean stopped;

        public void stop() {
            stopped = true;
        }
    }
}
