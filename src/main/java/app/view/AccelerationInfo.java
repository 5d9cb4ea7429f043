package app.view;

import android.view.View;

/**
 * Whether a view draws with hardware acceleration.
 */
public final class AccelerationInfo {
    public final View view;

    public AccelerationInfo(View view) {
        this.view = view;
    }

    public final boolean isEnabled() {
        return this.view.isHardwareAccelerated();
    }
}
