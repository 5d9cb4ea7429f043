package app.common;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;

/**
 * Answers on the main thread. Kind 14 answers the bytes of the encoded capture.
 */
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final ByteArrayOutputStream stream;

    public ResultRunnable(int kind, MethodChannel.Result callback, ByteArrayOutputStream stream) {
        this.kind = kind;
        this.callback = callback;
        this.stream = stream;
    }

    @Override
    public final void run() {
        this.callback.success(this.stream.toByteArray());
    }
}
