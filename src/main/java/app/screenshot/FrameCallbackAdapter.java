/*
 * Adapts a Runnable to a Choreographer frame callback that ignores the frame time.
 */
package app.screenshot;

import android.view.Choreographer;

/**
 * Runs the task on the next frame.
 */
public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    public final Runnable task;

    public FrameCallbackAdapter(Runnable task) {
        this.task = task;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.task.run();
    }
}
