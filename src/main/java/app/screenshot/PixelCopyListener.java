/*
 * Handles a finished PixelCopy request. On success the bitmap is encoded as PNG and the bytes are
 * posted to the main looper in a ResultRunnable; any other result code is posted in an
 * ErrorRunnable together with the callback.
 */
package app.screenshot;

import app.common.ResultRunnable;

import io.flutter.plugin.common.MethodChannel;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

import java.io.ByteArrayOutputStream;

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;
    public final MethodChannel.Result callback;

    public PixelCopyListener(Bitmap bitmap, MethodChannel.Result callback) {
        this.bitmap = bitmap;
        this.callback = callback;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        Bitmap bmp = this.bitmap;
        MethodChannel.Result cb = this.callback;
        // Replies go through the main looper because this listener runs on whatever handler was
        // given to PixelCopy.request.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        if (copyResult == 0 /* PixelCopy.SUCCESS */) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            mainHandler.post(new ResultRunnable(14, cb, baos));
        } else {
            mainHandler.post(new ErrorRunnable(cb, copyResult, 0));
        }
    }
}
