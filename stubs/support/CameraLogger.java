// Stand-in for the bundled camera library (CameraX-like, not in this project): its logger.
package support;

import android.util.Log;

public final class CameraLogger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
