// Stand-in for the bundled camera library (CameraX-like, not in this project): the use cases of a session.
package camera.group;

import camera.core.CameraUseCase;

import java.util.HashSet;

public class UseCaseSet {
    public final HashSet<CameraUseCase> useCases = new HashSet<>();
}
