/*
 * Finishes a bind or restore on the UI thread. Unless the host is cancelled or the request is
 * stale, it stores the account with the PIN and expiry, saves the session, and replies with the
 * token, phone, restored flag and expiry. On any failure it deletes the saved session, resets
 * events and returns a "binding" error.
 */
package app.wallet;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class SessionBindNotifier implements Runnable {
    public final AuthHost host;
    public final long requestId;
    public final MethodChannel.Result callback;
    public final JSONObject session;
    public final String pin;
    public final String token;
    public final boolean restored;

    public SessionBindNotifier(long requestId, MethodChannel.Result callback, AuthHost authHost, String pin, String token, JSONObject session, boolean restored) {
        this.host = authHost;
        this.requestId = requestId;
        this.callback = callback;
        this.session = session;
        this.pin = pin;
        this.token = token;
        this.restored = restored;
    }

    @Override
    public final void run() {
        AuthHost authHost = this.host;
        long requestId = this.requestId;
        MethodChannel.Result resultCallback = this.callback;
        JSONObject session = this.session;
        String pin = this.pin;
        String token = this.token;
        boolean restored = this.restored;
        // A cancelled host gets no reply at all.
        if (authHost.cancelled) {
            return;
        }
        // A newer request has replaced this one, so this result is not stored and the caller gets
        // a cancelled error.
        if (requestId != authHost.requestCounter.get()) {
            resultCallback.error("cancelled", "Connexion annulée.", null);
            return;
        }
        try {
            AccountSync callbacks = authHost.callbacks;
            JSONObject account = session.getJSONObject("account");
            Intrinsics.checkNotNullExpressionValue(account, "getJSONObject(...)");
            // pin is null for a restore. The account is saved before the session, so a failure
            // here never reaches saveSession, and the catch deletes the existing session.
            callbacks.saveWalletAccount(account, pin, session.getLong("expiresAt"));
            authHost.saveSession(session, "session");
            // restored tells Flutter whether the session came from storage rather than from a new
            // bind.
            resultCallback.success(MapsKt.mapOf(new Pair("token", token), new Pair("phone", session.getJSONObject("account").getString("phone")), new Pair("restored", restored), new Pair("expiresAt", session.getLong("expiresAt"))));
        } catch (Exception e) {
            authHost.prefs.edit().remove("session").commit();
            authHost.events.reset();
            resultCallback.error("binding", "Reconnectez-vous pour protéger votre portefeuille.", null);
        }
    }
}
