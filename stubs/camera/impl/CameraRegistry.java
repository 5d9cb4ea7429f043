// Stand-in for the bundled camera library (CameraX-like, not in this project): the registry of cameras and their release on shutdown.
package camera.impl;

import concurrent.CompleterFuture;
import concurrent.FutureCompleter;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CameraRegistry {
    public final Object lock = new Object();
    public final Map<String, ReleasableCamera> cameras = new LinkedHashMap<>();
    public final Set<ReleasableCamera> releasingCameras = new HashSet<>();
    public CompleterFuture deinitFuture;
    public FutureCompleter deinitCompleter;
}
