/*
 * Receives the outcome of one BiometricPrompt request and turns it into a MethodChannel reply. On
 * success it either encrypts plainText and stores it with the server, device id and IV as the
 * "biometric" session, or decrypts the stored ciphertext and hands the secret to a SessionAuthTask
 * on the host executor. No reply is sent once host.cancelled is set, and a request whose id no
 * longer matches host.requestCounter is answered as cancelled.
 */
package app.wallet;

import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;

import kotlin.text.Charsets;
import io.flutter.plugin.common.MethodChannel;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final AuthHost host;
    public final MethodChannel.Result callback;
    public final long requestId;
    public final boolean enabled;
    public final String plainText;
    public final String deviceId;
    public final JSONObject payload;

    public BiometricAuthCallback(long requestId, MethodChannel.Result callback, AuthHost host, String plainText, String deviceId, JSONObject payload, boolean enabled) {
        this.host = host;
        this.callback = callback;
        this.requestId = requestId;
        this.enabled = enabled;
        this.plainText = plainText;
        this.deviceId = deviceId;
        this.payload = payload;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (!host.cancelled) {
            callback.error("biometric", errString.toString(), null);
        }
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        if (host.cancelled) return;
        // A newer request has bumped the counter since this prompt started.
        if (requestId != host.requestCounter.get()) {
            callback.error("cancelled", "Connexion annulée.", null);
            return;
        }
        try {
            BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
            Cipher cipher = crypto != null ? crypto.getCipher() : null;
            // Without a Cipher nothing more can be done, and the exception lands in the catch
            // below.
            if (cipher == null) throw new BiometricException();

            if (enabled) {
                // In encrypt mode the cipher's IV is stored next to the ciphertext, both as Base64
                // without line breaks.
                byte[] cipherText = cipher.doFinal(plainText.getBytes(Charsets.UTF_8));
                JSONObject session = new JSONObject()
                    .put("server", host.getApiBaseUri().toString())
                    .put("deviceId", deviceId)
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("cipher", Base64.encodeToString(cipherText, Base64.NO_WRAP));
                host.saveSession(session, "biometric");
                callback.success(true);
            } else {
                byte[] decoded = Base64.decode(payload.getString("cipher"), Base64.NO_WRAP);
                byte[] plain = cipher.doFinal(decoded);
                String secret = new String(plain, Charsets.UTF_8);

                AuthHost h = host;
                MethodChannel.Result cb = callback;
                // A fresh id from incrementAndGet makes any request still holding the old id fail
                // the staleness check.
                long id = h.requestCounter.incrementAndGet();
                h.executor.execute(new SessionAuthTask(secret, h, id, cb, 1));
            }
        } catch (Exception e) {
            // Any failure, such as a bad ciphertext or a JSON error, deletes the stored entry
            // synchronously with commit and asks for the PIN.
            host.prefs.edit().remove("biometric").commit();
            callback.error("biometric", "Utilisez votre PIN puis réactivez l’empreinte.", null);
        }
    }
}
