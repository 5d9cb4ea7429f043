/*
 * A Robolectric shadow of BiometricPrompt. authenticate shows nothing; it records the prompt,
 * crypto object, executor and callback in static fields. finish, called from a device line, idles
 * the main looper for up to ten seconds until a prompt is recorded. It then posts a success, a
 * lockout error or a negative-button click, and clears the open prompt. Because the state is
 * static, a newer authenticate replaces the older one.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's biometric prompt (robolectric.properties registers it): it keeps the open prompt,
 * and the device line then succeeds it with its crypto object, fails it, or taps its negative
 * button.
 */
@Implements(BiometricPrompt.class)
public class DevicePrompt {
    /**
     * The BiometricPrompt instance this shadow stands for, recorded as the open prompt.
     */
    @RealObject
    private BiometricPrompt prompt;

    private static BiometricPrompt openPrompt;
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        openPrompt = prompt;
        DevicePrompt.crypto = crypto;
        DevicePrompt.executor = executor;
        DevicePrompt.callback = callback;
        // Cancelling the signal clears only the open prompt, so a later finish reports that none
        // is open.
        cancel.setOnCancelListener(() -> openPrompt = null);
    }

    /** succeed, fail or cancel (the negative button) on the open prompt. */
    public static void finish(String outcome) {
        // The prompt shows once the cipher is ready on the app's executor.
        for (long end = System.currentTimeMillis() + 10000; openPrompt == null && System.currentTimeMillis() < end; Thread.yield()) {
            // Idling runs main-looper tasks until one of them reaches authenticate; the loop
            // yields between rounds.
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (openPrompt == null) {
            throw new IllegalStateException("No biometric prompt is open.");
        }
        // Copied to locals, so the posted tasks use this prompt's callback and crypto object even
        // if a new authenticate overwrites the statics before they run.
        BiometricPrompt.AuthenticationCallback current = callback;
        BiometricPrompt.CryptoObject object = crypto;
        if (outcome.equals("cancel")) {
            // The negative button's executor and listener are read from the prompt's private field
            // and clicked with a null dialog.
            Object button = ReflectionHelpers.getField(openPrompt, "mNegativeButtonInfo");
            Executor buttonExecutor = ReflectionHelpers.getField(button, "executor");
            DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
            buttonExecutor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
        } else if (outcome.equals("succeed")) {
            // Built by reflection from the stored crypto object with the biometric result type.
            BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class, ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject.class, object), ReflectionHelpers.ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            executor.execute(() -> current.onAuthenticationSucceeded(result));
        } else {
            // Any outcome other than cancel and succeed, "fail" included, reports a lockout error.
            executor.execute(() -> current.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Trop de tentatives. Réessayez plus tard."));
        }
        // Cleared at once, although the posted callback runs later on its executor.
        openPrompt = null;
    }
}
