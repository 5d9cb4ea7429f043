package app.biometric;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

/**
 * Prompt settings of API 30 and above.
 */
public abstract class BiometricPromptHelper {
    public static void applyApi30Settings(BiometricPrompt.Builder builder) {
        // A crypto-bound prompt needs a strong biometric.
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }
}
