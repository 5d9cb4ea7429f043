// Stand-in for the bundled camera library (CameraX-like, not in this project): its main-thread check.
package support;

import android.os.Looper;

public final class ThreadChecks {
    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }
}
