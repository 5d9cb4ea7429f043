/*
 * Captures a CapturableView as PNG bytes for a Flutter MethodChannel result, advancing one step
 * per frame through Choreographer callbacks that wrap the next task in FrameCallbackAdapter. Phase
 * 0 only schedules a phase-1 copy of itself. A later phase either renders the view, or, when
 * usePixelCopy is false, re-reads the view's AccelerationInfo and schedules phase 0 again with
 * that as the flag. The handler receives the PixelCopy callback, and uiHandler is only carried
 * forward into new tasks.
 */
package app.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Choreographer;
import android.view.PixelCopy;

import app.view.AccelerationInfo;
import app.view.CapturableView;

import java.io.ByteArrayOutputStream;

import io.flutter.plugin.common.MethodChannel;

public final class ScreenCaptureTask implements Runnable {
    public final int phase;
    public final boolean usePixelCopy;
    public final CapturableView view;
    public final MethodChannel.Result callback;
    public final Handler handler;
    public final Handler uiHandler;

    public ScreenCaptureTask(boolean usePixelCopy, CapturableView view, MethodChannel.Result callback, Handler handler, Handler uiHandler, int phase) {
        this.phase = phase;
        this.usePixelCopy = usePixelCopy;
        this.view = view;
        this.callback = callback;
        this.handler = handler;
        this.uiHandler = uiHandler;
    }

    @Override
    public final void run() {
        switch (phase) {
            case 0: {
                CapturableView v = view;
                MethodChannel.Result cb = callback;
                Handler h = handler;
                Handler div = uiHandler;
                // The fields are final, so every state change means building a new task; only the
                // phase differs here.
                ScreenCaptureTask next = new ScreenCaptureTask(usePixelCopy, v, cb, h, div, 1);
                Choreographer.getInstance().postFrameCallback(new FrameCallbackAdapter(next));
                return;
            }
            default: {
                CapturableView v = view;
                MethodChannel.Result cb = callback;
                Handler h = handler;

                if (usePixelCopy) {
                    if (Build.VERSION.SDK_INT < 26) {
                        // Software rendering path before PixelCopy is available
                        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bitmap);
                        v.draw(canvas);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        cb.success(baos.toByteArray());
                    } else {
                        // From API 26 pixels are copied from the window surface, so the view's
                        // position in the window decides the source rectangle.
                        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                        int[] location = new int[2];
                        v.getLocationInWindow(location);
                        int x = location[0];
                        int y = location[1];
                        // Example: a 300x400 view at window position (10, 200) copies Rect(10,
                        // 200, 310, 600).
                        Rect srcRect = new Rect(x, y, v.getWidth() + x, v.getHeight() + y);
                        // This throws ClassCastException if the view's context is not an Activity.
                        Activity activity = (Activity) v.getContext();
                        // The copy finishes asynchronously, and PixelCopyListener runs on handler
                        // h to encode the bitmap and report back.
                        PixelCopy.request(
                            activity.getWindow(),
                            srcRect,
                            bitmap,
                            new PixelCopyListener(bitmap, cb),
                            h
                        );
                    }
                } else {
                    Handler div = uiHandler;
                    AccelerationInfo accel = v.accelerationInfo;
                    // A null AccelerationInfo counts as disabled, so the next pass keeps
                    // usePixelCopy false and repeats this rescheduling.
                    boolean enableFallback = accel != null && accel.isEnabled();
                    ScreenCaptureTask next = new ScreenCaptureTask(enableFallback, v, cb, h, div, 0);
                    Choreographer.getInstance().postFrameCallback(new FrameCallbackAdapter(next));
                }
                return;
            }
        }
    }
}
