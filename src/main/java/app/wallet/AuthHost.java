package app.wallet;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;

import app.bridge.BridgeAdapter;

import com.cydevia.somipay_mobile.MainActivity;

import errors.UserException;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the "somipay/auth" channel: sign-in, device unlock, biometrics and recovery, and the
 * server-backed wallet actions. Requests carry the counter's value; lock, clear and new sign-ins
 * raise it, so older answers are reported as cancelled.
 */
public final class AuthHost {
    public static final String BIOMETRIC_KEY = "somipay.biometric";

    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicLong requestCounter = new AtomicLong();
    public CancellationSignal cancellationSignal;
    public boolean cancelled;
    /** Saves accounts into the activity's wallet store, refreshes it and locks or drops it. */
    public final AccountSync callbacks;
    public final AccountSync config;
    public final AccountSync events;

    public AuthHost(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("somipay_auth", 0);
        this.callbacks = new AccountSync(activity);
        this.config = this.callbacks;
        this.events = this.callbacks;
        new MethodChannel(messenger, "somipay/auth").setMethodCallHandler(new BridgeAdapter(0, this));
    }

    public final JSONObject loadSession(String key) throws JSONException {
        String json = this.prefs.getString(key, null);
        return json == null ? null : new JSONObject(json);
    }

    public final void saveSession(JSONObject session, String key) {
        if (!this.prefs.edit().putString(key, session.toString()).commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    public final JSONObject getStoredSession() throws JSONException {
        return loadSession("session");
    }

    /** The API URL of the manifest meta-data, as AccountSync reads it. */
    public final URI getApiBaseUri() throws PackageManager.NameNotFoundException, URISyntaxException {
        String apiUrl = this.activity.getPackageManager().getApplicationInfo(this.activity.getPackageName(), 128).metaData.getString("com.cydevia.somipay.API_URL");
        return new URI(apiUrl == null ? "" : apiUrl);
    }

    public final JSONObject fetchAccount(String token) throws Exception {
        return request("account", null, token);
    }

    public final JSONObject postJson(String path, JSONObject body, String token) throws Exception {
        return request(path, body, token);
    }

    /**
     * JSON over HTTP. A refusal (401, 403) throws BiometricException, no answer an IOException, and
     * any other error answer a UserException with the server's message.
     */
    private JSONObject request(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) getApiBaseUri().resolve(path).toURL().openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(Charsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) {
                throw new BiometricException();
            }
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : readAll(in);
            if (status >= 400) {
                JSONObject error = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                throw new UserException(error.optString("message", "Service indisponible. Réessayez plus tard."));
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), Charsets.UTF_8);
        }
    }

    /**
     * Puts the device on the session. The account's sessionDeviceId tells AccountSync whether the
     * session is bound to a device; it is JSON null when there is none.
     */
    public static void attachDevice(JSONObject session, JSONObject device) throws JSONException {
        session.put("device", device);
        session.getJSONObject("account").put("sessionDeviceId", device == null ? JSONObject.NULL : device.opt("id"));
    }

    /**
     * The account's transfers as ledger entries, in the form of the local post: ref is the
     * transfer id.
     */
    public static JSONArray buildTransferList(JSONObject account) throws JSONException {
        JSONArray entries = new JSONArray();
        JSONArray transfers = account.optJSONArray("transfers");
        for (int i = 0; transfers != null && i < transfers.length(); i++) {
            JSONObject transfer = transfers.getJSONObject(i);
            String peer = text.StringHelpers.localNumber(transfer.getString("counterparty"));
            entries.put(new JSONObject().put("ref", transfer.getString("id")).put("kind", transfer.getString("direction").equals("out") ? "Envoyer" : "Recevoir").put("peer", peer).put("amount", transfer.getLong("amount")).put("balance", transfer.getLong("balanceAfter")).put("time", transfer.getLong("createdAt")).put("route", transfer.optString("route", "Somipay")).put("recipientName", transfer.optString("counterpartyName")).put("recipientPhone", peer).put("recipientSource", "Compte Monvora"));
        }
        return entries;
    }

    /** Runs a server-backed wallet action with the counter's current value. */
    public final void dispatchMethod(String method, Map args, MethodChannel.Result result) {
        this.executor.execute(new AccountTask(this, method, args, this.requestCounter.get(), result));
    }

    public final Boolean isBiometricAvailable() {
        BiometricManager manager = this.activity.getSystemService(BiometricManager.class);
        return manager != null && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Enrols (with the PIN) or unlocks with the biometric prompt; supersedes older requests. */
    public final void authenticateBiometric(boolean usePin, String pin, MethodChannel.Result result) {
        long requestId = this.requestCounter.incrementAndGet();
        this.executor.execute(new CipherSetupTask(this, usePin, pin, requestId, result));
    }

    /** The AES key of the keystore for the biometric record: a new one when create, else the stored one. */
    public static SecretKey getBiometricKey(boolean create) throws Exception {
        if (create) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Purposes 3 are ENCRYPT | DECRYPT; the key is used only after a biometric prompt.
            generator.init(new KeyGenParameterSpec.Builder(BIOMETRIC_KEY, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setUserAuthenticationRequired(true).build());
            return generator.generateKey();
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(BIOMETRIC_KEY, null);
        if (key == null) {
            throw new BiometricException();
        }
        return key;
    }
}
