/*
 * Static wrappers around framework constructors and calls for window insets, image readers and
 * executor-based service binding, each a single call that passes its arguments through.
 */
package app.wallet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.media.ImageReader;
import android.view.WindowInsets;

import android.content.ServiceConnection;

import java.util.concurrent.Executor;

public abstract class DeviceWindowHelper {
    /**
     * Only the bottom edge is set, and left, top and right stay 0.
     */
    public static Insets createBottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    /**
     * Both readers take the caller's size. They differ in format, maximum image count (3 here, 5
     * below) and usage flags.
     */
    public static ImageReader createImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, 1, 3, 768L);
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, 34, 5, 256L);
    }

    public static WindowInsets.Builder copyWindowInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void doNothing() {
        // No operation
    }

    /**
     * Uses the bindService overload that takes an Executor, so connection callbacks run on that
     * executor. The return value is the framework's bind result.
     */
    public static boolean bindServiceWithExecutor(Context context, Intent service, Executor executor, ServiceConnection conn) {
        return context.bindService(service, 4225, executor, conn);
    }
}
