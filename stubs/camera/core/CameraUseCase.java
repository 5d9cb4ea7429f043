// Stand-in for the bundled camera library (CameraX-like, not in this project): a use case with its session settings.
package camera.core;

import camera.impl.SessionSettings;

public class CameraUseCase {
    public final SessionSettings sessionConfig;

    public CameraUseCase(SessionSettings sessionConfig) {
        this.sessionConfig = sessionConfig;
    }
}
