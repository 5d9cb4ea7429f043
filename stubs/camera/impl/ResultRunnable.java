// Stand-in for the bundled camera library (CameraX-like, not in this project): completes a completer for its owner (kinds 21, 26, 29), or marks one camera released.
package camera.impl;

import camera.session.AvailabilityMonitor;

import concurrent.FutureCompleter;

public class ResultRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object target;

    public ResultRunnable(int kind, Object owner, FutureCompleter completer) {
        this.kind = kind;
        this.owner = owner;
        this.target = completer;
    }

    public ResultRunnable(CameraRegistry registry, ReleasableCamera camera) {
        this.kind = 0;
        this.owner = registry;
        this.target = camera;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0: {
            CameraRegistry registry = (CameraRegistry) owner;
            synchronized (registry.lock) {
                registry.releasingCameras.remove(target);
                if (registry.releasingCameras.isEmpty() && registry.deinitCompleter != null) {
                    registry.deinitCompleter.set(null);
                    registry.deinitCompleter = null;
                }
            }
            break;
        }
        case 26:
            ((FutureCompleter) target).set(((AvailabilityMonitor) owner).available);
            break;
        default:
            ((FutureCompleter) target).set(null);
            break;
        }
    }
}
