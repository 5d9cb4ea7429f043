/*
 * Shows a BiometricPrompt for a pending wallet request and routes its result to
 * BiometricAuthCallback, which does the cipher work. The title depends on whether the fingerprint
 * is being enabled or used to unlock, and the negative button answers the MethodChannel with a
 * cancelled error. A new CancellationSignal is stored on the host before the prompt starts.
 */
package app.wallet;

import android.hardware.biometrics.BiometricPrompt;

import javax.crypto.Cipher;

import org.json.JSONObject;

import app.biometric.BiometricPromptHelper;
import io.flutter.plugin.common.MethodChannel;
import app.compat.BiometricApi;

public final class BiometricAuthTask implements Runnable {
    public final AuthHost host;
    public final Cipher cipher;
    public final boolean enabled;
    public final MethodChannel.Result callback;
    public final String plainText;
    public final long requestId;
    public final JSONObject payload;
    public final String deviceId;

    public BiometricAuthTask(AuthHost host, long requestId, MethodChannel.Result callback, boolean enabled, Cipher cipher, String plainText, String deviceId, JSONObject payload) {
        this.host = host;
        this.requestId = requestId;
        this.callback = callback;
        this.enabled = enabled;
        this.cipher = cipher;
        this.plainText = plainText;
        this.deviceId = deviceId;
        this.payload = payload;
    }

    @Override
    public void run() {
        AuthHost host = this.host;
        long requestId = this.requestId;
        MethodChannel.Result cb = this.callback;
        boolean enabled = this.enabled;
        Cipher cipher = this.cipher;
        String plainText = this.plainText;
        String deviceId = this.deviceId;
        JSONObject payload = this.payload;

        // These checks repeat here because the task may run after the request was cancelled or
        // superseded; a cancelled host gets no reply at all.
        if (host.cancelled) return;
        if (requestId != host.requestCounter.get()) {
            cb.error("cancelled", "Connexion annulée.", null);
            return;
        }
        android.os.CancellationSignal cancel = new android.os.CancellationSignal();
        host.cancellationSignal = cancel;

        BiometricApi.prepare();
        BiometricPrompt.Builder builder = BiometricApi.setNegativeButton(
            BiometricApi.applyDescription(
                BiometricApi.createBuilder(host.activity)
                    .setTitle(enabled ? "Activer l’empreinte Novafund" : "Déverrouiller Novafund")
            ),
            host.activity.getMainExecutor(),
            new NegativeClickListener(cb)
        );
        // Extra prompt settings are applied only on API 30 and above.
        if (android.os.Build.VERSION.SDK_INT >= 30) BiometricPromptHelper.applyApi30Settings(builder);

        BiometricPrompt prompt = builder.build();
        // The cipher travels in the CryptoObject and comes back in the success result, and the
        // callbacks run on the main executor.
        prompt.authenticate(
            BiometricApi.createCryptoObject(cipher),
            cancel,
            host.activity.getMainExecutor(),
            new BiometricAuthCallback(requestId, cb, host, plainText, deviceId, payload, enabled)
        );
    }
}
