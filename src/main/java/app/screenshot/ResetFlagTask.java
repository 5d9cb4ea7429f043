/*
 * Runnable that clears ScreenFlags.active when mode is 0; every other mode returns without doing
 * anything.
 */
package app.screenshot;

import app.state.ScreenFlags;

public final class ResetFlagTask implements Runnable {
    public final int mode;

    public ResetFlagTask(int mode) {
        this.mode = mode;
    }

    private final void noop() {
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ScreenFlags.active = false;
                return;
            default:
                return;
        }
    }
}
