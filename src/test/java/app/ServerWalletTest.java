/*
 * Runs the app's auth and wallet channels against a WalletServer on loopback, started fresh before
 * each test and stopped after it. Most tests first sign in through bound(), then drive the
 * channels with app.call and check either the reply's value or its refusal message. State carries
 * between calls through the signed-in session and the auth handler's SharedPreferences. In those
 * preferences, pending.* keys hold an unfinished transfer's idempotency key until the server
 * accepts it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.WalletServer;

/** Sign-in, device unlock and the server-backed wallet of the shipped build, against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerWalletTest {
    /**
     * Sign-in token the server accepts; changing its characters, as at the third refused bind,
     * makes the server refuse it.
     */
    static final String TOKEN = "c58e6d2a4155516d56f1994957272c56083861e342534e25adc5b73762e86984";
    /**
     * Device id and credential sent with every bind; bound() expects this pair to be new to the
     * app, so restored is false.
     */
    static final Map<String, Object> DEVICE = Map.of("id", "dev-patrick-01", "credential", "e65bf96cd34089543c219f90c90717fb");
    /**
     * One message for every refused bind, whether the token is malformed, the PIN too short or the
     * token unknown, so the caller cannot tell the causes apart.
     */
    static final String PENDING_REFUSED = "Connexion impossible. Vérifiez le réseau ou reconnectez-vous.";

    WalletServer server;
    Channels app;

    @Before
    public void start() throws Exception {
        // Port 0 takes a free port; the idempotency test reads it back with port() to restart the
        // server on the same one.
        server = Channels.serve(0);
        app = new Channels();
    }

    @After
    public void stop() {
        // The idempotency test reassigns the field to the restarted server, so this stops the
        // server that is running at the end.
        server.stop();
    }

    static Map<String, Object> bind(String token, String pin, Map<String, Object> device) {
        return Map.of("token", token, "pin", pin, "device", device);
    }

    /**
     * Common precondition: signs in and asserts restored is false, meaning a new binding rather
     * than a resumed session.
     */
    Map<?, ?> bound() {
        Map<?, ?> answer = (Map<?, ?>) app.call("auth", "bind", bind(TOKEN, "4321", DEVICE)).value;
        assertEquals(false, answer.get("restored"));
        return answer;
    }

    SharedPreferences authPrefs() {
        // The auth handler's preferences, read directly to inspect the pending.* keys.
        return app.activity.handler.prefs;
    }

    @Test
    public void bindServesTheWalletAndRestoreReturnsTheSession() {
        // Before any bind there is no session, so restore answers null rather than a map.
        assertNull(app.call("auth", "restore", null).value);
        assertEquals("242055123456", bound().get("phone"));
        Map<?, ?> wallet = (Map<?, ?>) app.call("wallet", "wallet", null).value;
        assertEquals("acc-1002", wallet.get("accountId"));
        assertEquals(120000L, wallet.get("balance"));
        assertEquals("Patrick Nkounkou", wallet.get("name"));
        // After a bind, restore returns the stored session with restored set to true.
        assertEquals(true, ((Map<?, ?>) app.call("auth", "restore", null).value).get("restored"));
    }

    @Test
    public void badOrRefusedSignInsAnswerTheCodesErrors() {
        assertEquals(PENDING_REFUSED, app.call("auth", "bind", bind("ABC", "4321", DEVICE)).message);
        assertEquals(PENDING_REFUSED, app.call("auth", "bind", bind(TOKEN, "43", DEVICE)).message);
        assertEquals(PENDING_REFUSED, app.call("auth", "bind", bind(TOKEN.replace('c', 'd'), "4321", DEVICE)).message);
        // Refused binds leave the wallet gated behind SMS confirmation.
        assertEquals("Confirmez votre numéro par SMS pour accéder à votre portefeuille.", app.call("wallet", "wallet", null).message);
    }

    @Test
    public void unlockDeviceChecksThePinOnTheServer() {
        bound();
        // Lock drops the unlocked session, so the wallet answers "Check failed." until the device
        // is unlocked again.
        app.call("auth", "lock", null);
        assertEquals("Check failed.", app.call("wallet", "wallet", null).message);
        assertEquals("PIN incorrect ou appareil non autorisé. Réessayez ou confirmez votre numéro par SMS.", app.call("auth", "unlockDevice", Map.of("pin", "1111")).message);
        // A correct PIN makes the server issue a fresh token, different from TOKEN, and reopens
        // the wallet.
        assertNotEquals(TOKEN, ((Map<?, ?>) app.call("auth", "unlockDevice", Map.of("pin", "4321")).value).get("token"));
        assertEquals(120000L, ((Map<?, ?>) app.call("wallet", "wallet", null).value).get("balance"));
    }

    @Test
    public void unlockOfAnotherAccountIsRefused() {
        // Binding another device credential makes unlock answer the connection-needed message
        // instead of the wrong-PIN message.
        app.call("auth", "bind", bind(TOKEN, "4321", Map.of("id", "dev-grace-01", "credential", "06bae7551772df8f3ef1f79d515d4beb")));
        assertEquals("Connexion nécessaire pour déverrouiller votre compte. Vous pouvez utiliser l’USSD hors ligne.", app.call("auth", "unlockDevice", Map.of("pin", "1234")).message);
    }

    @Test
    public void deviceHintNameRecoveryAndClear() {
        assertNull(app.call("auth", "device", null).value);
        bound();
        assertEquals(Map.of("phone", "242055123456", "name", "Patrick Nkounkou", "deviceId", "dev-patrick-01"), app.call("auth", "device", null).value);
        // The 12-digit bound phone is masked to ten dots plus its last two digits.
        assertEquals("••••••••••56", app.call("auth", "hint", null).value);
        // Value returned for the device name under Robolectric.
        assertEquals("robolectric robolectric", app.call("auth", "deviceName", null).value);
        app.call("auth", "saveRecovery", Map.of("id", "r-1", "receipt", "q9"));
        assertEquals(Map.of("id", "r-1", "receipt", "q9"), app.call("auth", "recovery", null).value);
        // clearRecovery removes only the recovery record; clear afterwards drops the device and
        // the session too.
        app.call("auth", "clearRecovery", null);
        assertNull(app.call("auth", "recovery", null).value);
        app.call("auth", "clear", null);
        assertNull(app.call("auth", "device", null).value);
        assertEquals("Check failed.", app.call("wallet", "wallet", null).message);
    }

    @Test
    public void sendThroughTheServerAndRefuseTheRest() throws Exception {
        bound();
        // The post must carry this resolutionId and recipientConfirmed true for the server to
        // accept the transfer.
        Map<?, ?> resolved = (Map<?, ?>) app.call("wallet", "resolveRecipient", Map.of("phone", "061234567", "route", "Somipay")).value;
        assertEquals("Grâce Mabiala", resolved.get("name"));
        assertEquals("061234567", resolved.get("phone"));
        // A mutable copy so the same request can be resent with another kind below.
        Map<String, Object> post = new HashMap<>(Map.of("kind", "Envoyer", "peer", "061234567", "amount", 2500, "pin", "4321", "route", "Somipay", "resolutionId", resolved.get("resolutionId"), "recipientConfirmed", true));
        JSONObject entry = new JSONObject((String) app.call("wallet", "post", post).value);
        // 120000 - 2500 = 117500, and the resolved recipient's name is echoed in the entry.
        assertEquals(117500, entry.getLong("balance"));
        assertEquals("Grâce Mabiala", entry.getString("recipientName"));
        // Once the server accepts the transfer, no pending.* key remains.
        assertFalse(authPrefs().getAll().keySet().stream().anyMatch(key -> key.startsWith("pending.")));
        Map<?, ?> wallet = (Map<?, ?>) app.call("wallet", "wallet", null).value;
        assertEquals(117500L, wallet.get("balance"));
        // The new entry comes first in the wallet's entries JSON.
        assertEquals(entry.getString("ref"), new JSONArray((String) wallet.get("entries")).getJSONObject(0).getString("ref"));
        post.put("kind", "Payer");
        // With every other field unchanged, kind Payer is refused, as are payShare and create.
        assertEquals("Ce service nécessite l’activation du partenaire de paiement.", app.call("wallet", "post", post).message);
        assertEquals("Le règlement d’une part nécessite un bénéficiaire confirmé.", app.call("wallet", "payShare", Map.of("id", "b", "person", "055123456")).message);
        assertEquals("Confirmez votre numéro par SMS pour ouvrir votre portefeuille.", app.call("wallet", "create", Map.of("phone", "055123456", "pin", "4321")).message);
    }

    @Test
    public void theIdempotencyKeyIsKeptForRetriesAndDroppedAfterSuccess() throws Exception {
        bound();
        String resolution = (String) ((Map<?, ?>) app.call("wallet", "resolveRecipient", Map.of("phone", "066543210", "route", "MTN MoMo")).value).get("resolutionId");
        Map<String, Object> post = Map.of("kind", "Envoyer", "peer", "066543210", "amount", 1000, "pin", "4321", "route", "MTN MoMo", "resolutionId", resolution, "recipientConfirmed", true);
        int port = server.port();
        // Stopping the server makes the next post fail before it is confirmed.
        server.stop();
        app.call("wallet", "post", post);
        Map<String, ?> pending = authPrefs().getAll();
        // Keeps only the pending.* entries: the failed post leaves exactly one.
        pending.keySet().removeIf(key -> !key.startsWith("pending."));
        assertEquals(1, pending.size());
        app.call("wallet", "post", post);
        // A second failed post keeps the same stored value, so retries reuse one idempotency key.
        assertEquals(pending.values().iterator().next(), authPrefs().getString(pending.keySet().iterator().next(), null));
        // Same port so the app reaches it again; the field is replaced so @After stops this
        // instance.
        server = Channels.serve(port);
        Map<String, Object> retry = new HashMap<>(post);
        // The retry uses a newly resolved resolutionId.
        retry.put("resolutionId", ((Map<?, ?>) app.call("wallet", "resolveRecipient", Map.of("phone", "066543210", "route", "MTN MoMo")).value).get("resolutionId"));
        // 120000 - 1000 = 119000, and the pending key is removed after this success.
        assertEquals(119000, new JSONObject((String) app.call("wallet", "post", retry).value).getLong("balance"));
        assertFalse(authPrefs().contains(pending.keySet().iterator().next()));
    }

    @Test
    public void restoreKeepsTheCachedSessionWhenTheServerIsUnreachable() {
        bound();
        server.stop();
        // With the server down, restore still returns the cached session rather than failing.
        Map<?, ?> restored = (Map<?, ?>) app.call("auth", "restore", null).value;
        assertEquals(true, restored.get("restored"));
        assertEquals("242055123456", restored.get("phone"));
    }

    @Test
    public void aSupersededSignInIsCancelled() {
        // send returns without waiting, so lock arrives while the bind is still in flight.
        Channels.Reply bind = app.send("auth", "bind", bind(TOKEN, "4321", DEVICE));
        app.send("auth", "lock", null);
        // The superseded bind ends with code cancelled and leaves the wallet gated.
        assertEquals("cancelled", bind.await().code);
        assertEquals("Confirmez votre numéro par SMS pour accéder à votre portefeuille.", app.call("wallet", "wallet", null).message);
    }

    @Test
    public void theProfilePhotoNeedsTheBoundAccountId() {
        bound();
        // An 8x8 ARGB bitmap compressed to PNG supplies valid image bytes.
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // An accountId other than the bound acc-1002 is refused.
        assertEquals("Check failed.", app.call("wallet", "setProfilePhoto", Map.of("accountId", "acc-1001", "image", png.toByteArray())).message);
        byte[] stored = (byte[]) app.call("wallet", "setProfilePhoto", Map.of("accountId", "acc-1002", "image", png.toByteArray())).value;
        // The stored bytes start with 0xFF, not the PNG signature's first byte 0x89, so what is
        // stored differs from what was sent.
        assertEquals((byte) 0xFF, stored[0]);
        // Reading the photo back gives the same number of bytes that were stored.
        assertEquals(stored.length, ((byte[]) app.call("wallet", "profilePhoto", Map.of("accountId", "acc-1002")).value).length);
        // Empty image bytes fail with "Failed requirement.".
        assertEquals("Failed requirement.", app.call("wallet", "setProfilePhoto", Map.of("accountId", "acc-1002", "image", new byte[0])).message);
    }
}
