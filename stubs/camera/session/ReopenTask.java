// Stand-in for the bundled camera library (CameraX-like, not in this project): a scheduled reopen of a camera.
package camera.session;

public class ReopenTask {
    public boolean cancelled;
    public final Scheduler scheduler;

    public ReopenTask(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public static class Scheduler {
        public final CameraController camera;
        public boolean forceOpen;

        public Scheduler(CameraController camera) {
            this.camera = camera;
        }

        public boolean shouldForceOpen() {
            return forceOpen;
        }
    }
}
