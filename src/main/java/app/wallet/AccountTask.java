/*
 * Runs one of three jobs, chosen by kind: a signed-in wallet request on a background thread (kind
 * 0), saving a freshly unlocked session on the UI thread (kind 1), or passing a lost camera buffer
 * on to a wrapped capture callback (kind 2). For kind 0, the stored session is checked for expiry
 * and the action runs against the server. The account is then fetched again and its id compared
 * with the stored one, and the outcome goes to the UI thread through TransferResultNotifier, or
 * through ErrorRunnable on any exception. The untyped fields are reused by every kind, so their
 * real types depend on which constructor built the task.
 */
package app.wallet;

import android.content.SharedPreferences;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import camera.compat.CaptureCallbackWrapper;

import io.flutter.plugin.common.MethodChannel;

import errors.UserException;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import tasks.ErrorRunnable;

public final class AccountTask implements Runnable {
    /**
     * Selects the branch in run(). The three constructors set 0, 1 and 2, and any value other than
     * 0 or 1 takes the camera branch.
     */
    public final int kind;
    public final Object action;
    public final Object data;
    public final Object owner;
    public final long requestId;
    public final Object callback;

    /**
     * Builds a kind-0 request: action names the wallet operation and data holds its arguments from
     * the method call.
     */
    public AccountTask(AuthHost authHost, String action, Map data, long requestId, MethodChannel.Result callback) {
        this.kind = 0;
        this.owner = authHost;
        this.action = action;
        this.data = data;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AuthHost authHost = (AuthHost) this.owner;
                String action = (String) this.action;
                long requestId = this.requestId;
                MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                try {
                    // A missing session reaches the BiometricException at the end of this block.
                    // An expired one, with expiresAt at or before now in milliseconds, fails the
                    // requirement check, so both cases end in the error runnable.
                    JSONObject session = authHost.loadSession("session");
                    SharedPreferences sharedPreferences = authHost.prefs;
                    if (session != null) {
                        if (session.getLong("expiresAt") <= System.currentTimeMillis()) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        String token = session.getString("token");
                        Map map = (Map) this.data;
                        // Stays null except for a transfer, so TransferResultNotifier only clears
                        // a pending entry that this run created or reused.
                        String pendingKey = null;
                        Object result = null;
                        // Switches on the string hash, and each case repeats the equals test
                        // because different strings can share a hash. Actions with no case, such
                        // as "wallet", fall through with result still null.
                        switch (action.hashCode()) {
                            case -1314883187:
                                if (action.equals("resolveRecipient")) {
                                    JSONObject request = new JSONObject().put("phone", map.get("phone")).put("route", map.get("route"));
                                    Intrinsics.checkNotNullExpressionValue(request, "put(...)");
                                    JSONObject response = authHost.postJson("recipients/resolve", request, token);
                                    String phone = response.getString("phone");
                                    String resolutionId = response.getString("resolutionId");
                                    Pair resolutionPair = new Pair("resolutionId", resolutionId);
                                    Intrinsics.checkNotNull(phone);
                                    Pair phonePair = new Pair("phone", text.StringHelpers.localNumber(phone));
                                    Pair routePair = new Pair("route", response.getString("route"));
                                    Pair namePair = new Pair("name", response.getString("name"));
                                    // Converts the server's lifetime in seconds to an absolute
                                    // time in milliseconds; with no expiresIn, the default of 300
                                    // gives now + 300000 ms.
                                    Pair expiresPair = new Pair("expiresAt", Long.valueOf((response.optLong("expiresIn", 300L) * 1000) + System.currentTimeMillis()));
                                    // This map is the reply for resolveRecipient: the steps after
                                    // the switch still refresh the account, but they only replace
                                    // result for wallet and post.
                                    result = MapsKt.mapOf(resolutionPair, phonePair, routePair, namePair, expiresPair, new Pair("source", "Compte Monvora"));
                                    break;
                                }
                                break;
                            case 3446944:
                                if (action.equals("post")) {
                                    // Only the "Envoyer" kind is accepted here; any other kind,
                                    // and a missing or non-true recipientConfirmed flag, stop the
                                    // request before anything is sent.
                                    if (!Intrinsics.areEqual(map.get("kind"), "Envoyer")) {
                                        throw new UserException("Ce service nécessite l’activation du partenaire de paiement.");
                                    }
                                    if (!Intrinsics.areEqual(map.get("recipientConfirmed"), Boolean.TRUE)) {
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                    // Joins account id, kind, peer, amount and route with "|",
                                    // e.g. "A1|Envoyer|P9|500|R2", so the same transfer details
                                    // always give the same digest and therefore the same pending
                                    // key.
                                    String signature = CollectionsKt.joinToString(CollectionsKt.listOf(session.getJSONObject("account").getString("id"), map.get("kind"), map.get("peer"), map.get("amount"), map.get("route")), "|", "", "", -1, "...", null);
                                    byte[] bytes = signature.getBytes(Charsets.UTF_8);
                                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                                    Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                                    // Hex digest of the transfer identifies the pending operation across retries
                                    StringBuilder hex = new StringBuilder();
                                    // Each byte is masked to 0..255 and padded to two digits: byte
                                    // -1 becomes 255 and then "ff", byte 5 becomes "5" and then
                                    // "05", so the 32-byte SHA-256 digest yields 64 characters.
                                    for (byte value : digest) {
                                        CharsKt.checkRadix(16);
                                        String part = Integer.toString(value & 0xff, 16);
                                        hex.append(StringsKt.padStart(part, 2, '0'));
                                    }
                                    String key = "pending." + hex.toString();
                                    // A stored value means an earlier attempt with the same
                                    // details never completed, so the same idempotency key is sent
                                    // again instead of a new one.
                                    String idempotencyKey = sharedPreferences.getString(key, null);
                                    if (idempotencyKey == null) {
                                        idempotencyKey = UUID.randomUUID().toString();
                                        // commit() writes synchronously and returns false on
                                        // failure. The transfer is not sent unless the key is on
                                        // disk, so a retry after a crash still finds it.
                                        if (!sharedPreferences.edit().putString(key, idempotencyKey).commit()) {
                                            throw new IllegalStateException("Check failed.");
                                        }
                                    }
                                    // The pending entry is removed only by TransferResultNotifier
                                    // after a successful reply; an exception anywhere in this run
                                    // leaves it for the next attempt.
                                    pendingKey = key;
                                    JSONObject transfer = new JSONObject().put("recipient", map.get("peer")).put("amount", map.get("amount")).put("pin", map.get("pin")).put("resolutionId", map.get("resolutionId")).put("recipientConfirmed", true).put("idempotencyKey", idempotencyKey);
                                    Intrinsics.checkNotNullExpressionValue(transfer, "put(...)");
                                    // Here result holds the new transfer id, which the post branch
                                    // below looks up among the refreshed entries.
                                    result = authHost.postJson("transfers/confirmed", transfer, token).getString("id");
                                    break;
                                }
                                break;
                            case 1358747671:
                                if (action.equals("payShare")) {
                                    throw new UserException("Le règlement d’une part nécessite un bénéficiaire confirmé.");
                                }
                                break;
                        }
                        // Every action that gets past the switch fetches the account again with
                        // the same token before replying.
                        Intrinsics.checkNotNull(token);
                        JSONObject refreshed = authHost.fetchAccount(token);
                        String refreshedId = refreshed.getJSONObject("account").getString("id");
                        String storedId = session.getJSONObject("account").getString("id");
                        // The refreshed account must be the one the session was saved for; a token
                        // now tied to another account is rejected instead of being saved over the
                        // session.
                        if (!Intrinsics.areEqual(refreshedId, storedId)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // Copies the stored device record onto the refreshed object, which
                        // TransferResultNotifier later saves as the new session.
                        AuthHost.attachDevice(refreshed, session.optJSONObject("device"));
                        JSONObject account = refreshed.getJSONObject("account");
                        Intrinsics.checkNotNullExpressionValue(account, "getJSONObject(...)");
                        JSONArray entries = AuthHost.buildTransferList(account);
                        if (action.equals("wallet")) {
                            Pair accountPair = new Pair("accountId", account.getString("id"));
                            Long balance = account.getLong("balance");
                            Pair balancePair = new Pair("balance", balance);
                            Pair entriesPair = new Pair("entries", entries.toString());
                            String name = account.optString("name");
                            result = MapsKt.mapOf(accountPair, balancePair, entriesPair, new Pair("name", name));
                        } else if (action.equals("post")) {
                            // Copies the JSONArray into a list, from index 0 up to length - 1, so
                            // the entries can be scanned in order.
                            IntRange indices = RangesKt.until(0, entries.length());
                            ArrayList<JSONObject> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                            Iterator iterator = indices.iterator();
                            while (((IntIterator) iterator).hasNext()) {
                                list.add(entries.getJSONObject(((IntIterator) iterator).nextInt()));
                            }
                            JSONObject match = null;
                            for (JSONObject entry : list) {
                                // optString gives "" for an entry without ref, so such an entry
                                // never matches a non-empty transfer id.
                                if (Intrinsics.areEqual(entry.optString("ref"), result)) {
                                    match = entry;
                                    break;
                                }
                            }
                            if (match != null) {
                                result = match.toString();
                            } else {
                                // The transfer was accepted but is not yet listed. The error asks
                                // the user to check the history, and the pending key stays, so a
                                // repeat with the same details reuses the idempotency key.
                                throw new UserException("Le paiement a été enregistré. Consultez votre historique avant de réessayer.");
                            }
                        }
                        // Hands the refreshed account, the session, the pending key and the reply
                        // to the UI thread, where the cancellation and request-id checks decide
                        // whether they are applied.
                        authHost.activity.runOnUiThread(new TransferResultNotifier(authHost, requestId, resultCallback, account, refreshed, pendingKey, (Serializable) result));
                        return;
                    }
                    throw new BiometricException();
                } catch (Exception e) {
                    authHost.activity.runOnUiThread(new ErrorRunnable(authHost, resultCallback, e, 5));
                    return;
                }
            }
            // Runs on the UI thread with the session built by the PIN unlock in SessionAuthTask;
            // for this kind, action carries the PIN.
            case 1: {
                AuthHost authHost = (AuthHost) this.owner;
                long requestId = this.requestId;
                MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                JSONObject session = (JSONObject) this.data;
                String pin = (String) this.action;
                // A cancelled host gets no reply at all. A request id that is no longer the
                // counter's current value means a newer attempt has started, so this one reports
                // cancelled.
                if (!authHost.cancelled) {
                    if (requestId != authHost.requestCounter.get()) {
                        resultCallback.error("cancelled", "Connexion annulée.", null);
                    } else {
                        try {
                            AccountSync callbacks = authHost.callbacks;
                            JSONObject account = session.getJSONObject("account");
                            Intrinsics.checkNotNullExpressionValue(account, "getJSONObject(...)");
                            // The account and PIN go to the sync callbacks before the session is
                            // stored; an exception in either step resets events and reports an
                            // authentication error.
                            callbacks.saveWalletAccount(account, pin, session.getLong("expiresAt"));
                            authHost.saveSession(session, "session");
                            resultCallback.success(MapsKt.mapOf(new Pair("token", session.getString("token")), new Pair("phone", session.getJSONObject("account").getString("phone")), new Pair("expiresAt", session.getLong("expiresAt"))));
                        } catch (Exception e) {
                            authHost.events.reset();
                            resultCallback.error("authentication", "Reconnectez-vous.", null);
                        }
                    }
                }
                return;
            }
            default:
                ((CameraCaptureSession.CaptureCallback) ((CaptureCallbackWrapper) this.owner).wrappedCallback).onCaptureBufferLost((CameraCaptureSession) this.action, (CaptureRequest) this.data, (Surface) this.callback, this.requestId);
                return;
        }
    }

    /**
     * Builds a kind-1 task, with the session in data and the PIN in action.
     */
    public AccountTask(AuthHost authHost, long requestId, MethodChannel.Result callback, JSONObject session, String pin) {
        this.kind = 1;
        this.owner = authHost;
        this.requestId = requestId;
        this.callback = callback;
        this.data = session;
        this.action = pin;
    }

    /**
     * Builds a kind-2 task, storing the frame number in requestId.
     */
    public AccountTask(CaptureCallbackWrapper captureCallback, CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, Surface surface, long frameNumber) {
        this.kind = 2;
        this.owner = captureCallback;
        this.action = cameraCaptureSession;
        this.data = captureRequest;
        this.callback = surface;
        this.requestId = frameNumber;
    }
}
