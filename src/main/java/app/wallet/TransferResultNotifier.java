/*
 * Applies a finished wallet request on the UI thread: it updates the account in config, saves the
 * refreshed session, clears the transfer's pending idempotency entry and replies with the result.
 * A cancelled host gets nothing, and a stale request gets a cancelled error that points the user
 * to the history.
 */
package app.wallet;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;

import org.json.JSONObject;

public final class TransferResultNotifier implements Runnable {
    public final AuthHost host;
    public final long requestId;
    public final MethodChannel.Result callback;
    public final JSONObject account;
    public final JSONObject session;
    public final String pendingKey;
    public final Serializable result;

    public TransferResultNotifier(AuthHost authHost, long requestId, MethodChannel.Result callback, JSONObject account, JSONObject session, String pendingKey, Serializable result) {
        this.host = authHost;
        this.requestId = requestId;
        this.callback = callback;
        this.account = account;
        this.session = session;
        this.pendingKey = pendingKey;
        this.result = result;
    }

    @Override
    public final void run() {
        AuthHost authHost = this.host;
        long requestId = this.requestId;
        MethodChannel.Result resultCallback = this.callback;
        JSONObject account = this.account;
        JSONObject session = this.session;
        String pendingKey = this.pendingKey;
        Serializable result = this.result;
        if (!authHost.cancelled) {
            // A stale request leaves the account, the session and the pending entry untouched, so
            // a retry with the same transfer details reuses its idempotency key.
            if (requestId != authHost.requestCounter.get()) {
                resultCallback.error("cancelled", "Opération annulée. Consultez l’historique avant de réessayer.", null);
                return;
            }
            authHost.config.updateAccount(account);
            authHost.saveSession(session, "session");
            // pendingKey is null for every action except a transfer, so only a post clears an
            // entry.
            if (pendingKey != null) {
                authHost.prefs.edit().remove(pendingKey).commit();
            }
            // Depending on the action, result is the resolved-recipient map, the wallet map, the
            // matched entry's JSON text, or null.
            resultCallback.success(result);
        }
    }
}
