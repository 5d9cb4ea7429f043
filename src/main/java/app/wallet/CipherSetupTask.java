/*
 * Prepares an AES-GCM cipher on a background thread for biometric use and hands it to
 * BiometricAuthTask on the UI thread. With a PIN, the server checks the PIN first and the cipher
 * is set to encrypt. Without one, the saved biometric record must belong to the current device,
 * and its IV sets the cipher to decrypt. Any failure, including a missing session or record, is
 * reported through ResultRunnable.
 */
package app.wallet;

import android.util.Base64;

import io.flutter.plugin.common.MethodChannel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import tasks.ResultRunnable;

public final class CipherSetupTask implements Runnable {
    public final AuthHost host;
    public final boolean usePin;
    public final String pin;
    public final long requestId;
    public final MethodChannel.Result callback;

    public CipherSetupTask(AuthHost authHost, boolean usePin, String pin, long requestId, MethodChannel.Result callback) {
        this.host = authHost;
        this.usePin = usePin;
        this.pin = pin;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AuthHost authHost = this.host;
        boolean usePin = this.usePin;
        String pin = this.pin;
        long requestId = this.requestId;
        MethodChannel.Result resultCallback = this.callback;
        try {
            JSONObject storedSession = authHost.getStoredSession();
            if (storedSession == null) {
                throw new BiometricException();
            }
            JSONObject device = storedSession.getJSONObject("device");
            String deviceId = device.getString("id");
            if (usePin) {
                // matches() needs the whole string to be four digits, so "123", "12345" and a null
                // PIN (tested as "") all fail.
                Pattern compile = Pattern.compile("[0-9]{4}");
                Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                Matcher matcher = compile.matcher(pin == null ? "" : pin);
                Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                JSONObject request = new JSONObject().put("pin", pin);
                Intrinsics.checkNotNullExpressionValue(request, "put(...)");
                // The response is not read; the server check only counts through an exception it
                // raises, which lands in the catch below.
                authHost.postJson("security/pin/check", request, storedSession.getString("token"));
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            JSONObject biometric = null;
            if (!usePin) {
                biometric = authHost.loadSession("biometric");
                if (biometric == null) {
                    throw new BiometricException();
                }
            }
            // Encrypt mode when enrolling with a PIN, decrypt mode with the stored IV otherwise
            if (usePin) {
                // Mode 1 is Cipher.ENCRYPT_MODE; no IV is passed, so the one used comes from the
                // cipher itself.
                cipher.init(1, AuthHost.getBiometricKey(true));
            } else {
                Intrinsics.checkNotNull(biometric);
                // A record saved for another device id is refused before any key is loaded.
                if (!Intrinsics.areEqual(biometric.getString("deviceId"), deviceId)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Mode 2 is Cipher.DECRYPT_MODE with a 128-bit GCM tag, and flag 2 is
                // Base64.NO_WRAP for decoding the stored IV.
                cipher.init(2, AuthHost.getBiometricKey(false), new GCMParameterSpec(128, Base64.decode(biometric.getString("iv"), 2)));
            }
            authHost.activity.runOnUiThread(new BiometricAuthTask(authHost, requestId, resultCallback, usePin, cipher, pin, deviceId, biometric));
        } catch (Exception e) {
            authHost.activity.runOnUiThread(new ResultRunnable(12, authHost, resultCallback));
        }
    }
}
