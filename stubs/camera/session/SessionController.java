// Stand-in for the bundled camera library (CameraX-like, not in this project): updates a session's configuration on its executor.
package camera.session;

import java.util.concurrent.Executor;

public class SessionController {
    public final Executor executor;

    public SessionController(Executor executor) {
        this.executor = executor;
    }
}
