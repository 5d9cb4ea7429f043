package app.screenshot;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a failed pixel copy on the main thread, naming the copy result.
 */
public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final int copyResult;

    public ErrorRunnable(MethodChannel.Result callback, int copyResult, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.copyResult = copyResult;
    }

    @Override
    public final void run() {
        this.callback.error("screenshot", "PixelCopy failed with result " + this.copyResult + ".", null);
    }
}
