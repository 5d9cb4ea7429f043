/*
 * Runs the session steps behind sign-in, plus one keyboard job, chosen by kind. Kind 0 binds a new
 * token and PIN or restores the saved session, then fetches the account and passes it to
 * SessionBindNotifier on the UI thread. Kind 1 unlocks the device with a PIN, gets a fresh token
 * and passes the result to AccountTask. Kind 2 runs on the UI thread to report a kind-1 failure,
 * and any other kind synthesizes a key event. The untyped owner, callback and payload fields
 * change meaning with kind.
 */
package app.wallet;

import android.view.KeyEvent;

import io.flutter.embedding.android.KeyEmbedderResponder;
import io.flutter.embedding.android.KeyboardMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class SessionAuthTask implements Runnable {
    /**
     * Set by the constructors: the error constructor always stores 2, and the general one stores
     * whatever kind it is given.
     */
    public final int kind;
    public final Object owner;
    public final long requestId;
    public final Object callback;
    public final Object payload;

    /**
     * Wraps a kind-1 failure so it can be delivered on the UI thread.
     */
    public SessionAuthTask(AuthHost authHost, long requestId, MethodChannel.Result callback, Exception error) {
        this.kind = 2;
        this.owner = authHost;
        this.requestId = requestId;
        this.callback = callback;
        this.payload = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AuthHost authHost = (AuthHost) this.owner;
                long requestId = this.requestId;
                MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                MethodCall call = (MethodCall) this.payload;
                try {
                    // Any method other than "restore" is handled as a bind, which reads the token,
                    // PIN and device from the call.
                    boolean restore = Intrinsics.areEqual(call.method, "restore");
                    JSONObject storedSession = restore ? authHost.loadSession("session") : null;
                    // A restore needs a saved session whose expiresAt is later than now. optLong
                    // returns 0 when the field is missing, so such a session counts as expired and
                    // is removed below.
                    if (!restore || (storedSession != null && storedSession.optLong("expiresAt") > System.currentTimeMillis())) {
                        String token;
                        if (restore) {
                            token = storedSession.getString("token");
                        } else {
                            token = call.argument("token");
                            if (token == null) {
                                token = "";
                            }
                        }
                        // The token must be exactly 64 lowercase hex characters; a missing bind
                        // token becomes "" and fails here.
                        Pattern tokenPattern = Pattern.compile("[a-f0-9]{64}");
                        Intrinsics.checkNotNullExpressionValue(tokenPattern, "compile(...)");
                        Intrinsics.checkNotNull(token);
                        Matcher tokenMatcher = tokenPattern.matcher(token);
                        Intrinsics.checkNotNullExpressionValue(tokenMatcher, "matcher(...)");
                        if (!tokenMatcher.matches()) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        Object device = null;
                        String pin = null;
                        if (!restore) {
                            pin = call.argument("pin");
                            if (pin == null) {
                                pin = "";
                            }
                        }
                        // Only a bind checks the PIN; a restore keeps pin null, and
                        // SessionBindNotifier passes it on unchanged.
                        if (!restore) {
                            Pattern pinPattern = Pattern.compile("[0-9]{4}");
                            Intrinsics.checkNotNullExpressionValue(pinPattern, "compile(...)");
                            String pinInput = pin;
                            if (pinInput == null) {
                                pinInput = "";
                            }
                            Matcher pinMatcher = pinPattern.matcher(pinInput);
                            Intrinsics.checkNotNullExpressionValue(pinMatcher, "matcher(...)");
                            if (!pinMatcher.matches()) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        }
                        JSONObject account;
                        try {
                            // Fetching checks the token with the server. An I/O failure is
                            // rethrown for a bind, but for a restore the saved session is used as
                            // the account, so the user stays signed in offline.
                            account = authHost.fetchAccount(token);
                        } catch (IOException e) {
                            // A restored session may fall back to its cached copy when offline
                            if (!restore || storedSession == null) {
                                throw e;
                            }
                            account = storedSession;
                        }
                        if (restore) {
                            if (storedSession != null) {
                                device = storedSession.optJSONObject("device");
                            }
                        } else {
                            // The bind call's device map is turned into JSON; with no map, device
                            // stays null when it is attached.
                            Map map = (Map) call.argument("device");
                            if (map != null) {
                                device = new JSONObject(map);
                            }
                        }
                        authHost.getClass();
                        AuthHost.attachDevice(account, (JSONObject) device);
                        authHost.activity.runOnUiThread(new SessionBindNotifier(requestId, resultCallback, authHost, pin, token, account, restore));
                    } else {
                        // An absent or expired session is deleted, and the caller gets success
                        // with null through kind 0 of AuthResultNotifier.
                        authHost.prefs.edit().remove("session").commit();
                        authHost.activity.runOnUiThread(new AuthResultNotifier(authHost, requestId, resultCallback, 0));
                    }
                    return;
                } catch (Exception e) {
                    // The saved session is kept only when a restore fails with an IOException; a
                    // bind failure, or any other error, deletes it before the error reply.
                    if (Intrinsics.areEqual(call.method, "bind") || !(e instanceof IOException)) {
                        authHost.prefs.edit().remove("session").commit();
                    }
                    authHost.activity.runOnUiThread(new AuthResultNotifier(authHost, requestId, resultCallback, 1));
                    return;
                }
            }
            case 1: {
                AuthHost authHost = (AuthHost) this.owner;
                long requestId = this.requestId;
                MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                // For kind 1 the payload is the PIN; a null PIN makes the matcher throw, which
                // also ends in the error path.
                String pin = (String) this.payload;
                try {
                    Pattern pinPattern = Pattern.compile("[0-9]{4}");
                    Intrinsics.checkNotNullExpressionValue(pinPattern, "compile(...)");
                    Matcher pinMatcher = pinPattern.matcher(pin);
                    Intrinsics.checkNotNullExpressionValue(pinMatcher, "matcher(...)");
                    if (!pinMatcher.matches()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    JSONObject storedSession = authHost.getStoredSession();
                    if (storedSession == null) {
                        throw new BiometricException();
                    }
                    JSONObject device = storedSession.getJSONObject("device");
                    // The unlock request carries the stored device id and credential plus the PIN,
                    // and it is sent without a token.
                    JSONObject request = new JSONObject().put("deviceId", device.getString("id"));
                    Intrinsics.checkNotNullExpressionValue(request, "put(...)");
                    JSONObject unlockRequest = request.put("credential", device.getString("credential")).put("pin", pin);
                    Intrinsics.checkNotNullExpressionValue(unlockRequest, "put(...)");
                    JSONObject unlockResponse = authHost.postJson("auth/device/unlock", unlockRequest, null);
                    String token = unlockResponse.getString("token");
                    Intrinsics.checkNotNullExpressionValue(token, "getString(...)");
                    JSONObject account = authHost.fetchAccount(token);
                    String accountId = account.getJSONObject("account").getString("id");
                    String storedAccountId = storedSession.getJSONObject("account").getString("id");
                    // The fresh token must open the same account that the device session was saved
                    // for; otherwise the unlock fails.
                    if (!Intrinsics.areEqual(accountId, storedAccountId)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    AuthHost.attachDevice(account, unlockResponse.getJSONObject("device"));
                    // AccountTask kind 1 saves the account and session on the UI thread and
                    // replies with the new token.
                    authHost.activity.runOnUiThread(new AccountTask(authHost, requestId, resultCallback, account, pin));
                    return;
                } catch (Exception e) {
                    authHost.activity.runOnUiThread(new SessionAuthTask(authHost, requestId, resultCallback, e));
                    return;
                }
            }
            case 2: {
                AuthHost authHost = (AuthHost) this.owner;
                long requestId = this.requestId;
                MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                Exception error = (Exception) this.payload;
                if (!authHost.cancelled) {
                    if (requestId != authHost.requestCounter.get()) {
                        resultCallback.error("cancelled", "Connexion annulée.", null);
                    } else {
                        authHost.events.reset();
                        // Only a BiometricException gets the PIN message; every other exception,
                        // such as a malformed PIN or a network error, gets the message asking for
                        // a connection.
                        resultCallback.error("authentication", error instanceof BiometricException ? "PIN incorrect ou appareil non autorisé. Réessayez ou confirmez votre numéro par SMS." : "Connexion nécessaire pour déverrouiller votre compte. Vous pouvez utiliser l’USSD hors ligne.", null);
                    }
                }
                return;
            }
            default: {
                // In this default kind, payload is the responder, owner the key pair, callback the
                // key event, and requestId supplies the long passed as the third argument.
                KeyEmbedderResponder responder = (KeyEmbedderResponder) this.payload;
                responder.getClass();
                responder.synthesizeEvent(false, ((KeyboardMap.KeyPair) this.owner).physicalKey, this.requestId, ((KeyEvent) this.callback).getEventTime());
                return;
            }
        }
    }

    /**
     * Stores any kind, so it can build every branch, including the keyboard one.
     */
    public SessionAuthTask(Object payload, Object owner, long requestId, Object callback, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
        this.requestId = requestId;
        this.callback = callback;
    }
}
