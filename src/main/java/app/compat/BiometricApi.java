/*
 * Thin static wrappers over BiometricPrompt.Builder and CryptoObject. The builder methods return
 * the builder so calls can chain, and prepare does nothing.
 */
package app.compat;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/**
 * Static wrappers around the biometric prompt's platform calls.
 */
public abstract class BiometricApi {
    public static void prepare() {
        // No operation
    }

    public static BiometricPrompt.Builder createBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static BiometricPrompt.Builder applyDescription(BiometricPrompt.Builder builder) {
        return builder.setDescription("Confirmez avec votre empreinte.");
    }

    /**
     * The launcher's prompt shadow reads back the executor and listener set here to press this
     * button.
     */
    public static BiometricPrompt.Builder setNegativeButton(BiometricPrompt.Builder builder, Executor executor, DialogInterface.OnClickListener listener) {
        return builder.setNegativeButton("Utiliser mon PIN", executor, listener);
    }

    /**
     * The cipher wrapped here comes back inside the success result's crypto object.
     */
    public static BiometricPrompt.CryptoObject createCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }
}
