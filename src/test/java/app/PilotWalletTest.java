/*
 * Tests the wallet channel of the pilot build, run by PilotRunner, where the wallet lives in the
 * activity's prefs rather than in a server session. Before each test a wallet is created for
 * 061234567 with PIN 1234. Helpers call the channel, fund the balance by writing the prefs
 * directly, and resolve a recipient to a resolution id. The tests cover create, unlock and lock
 * with the PIN lockout, profile reads, sharing and contact picking, recipient resolution and its
 * cap, posting debits, refusals that leave the balance alone, and bill splitting.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.wallet.RecipientResolution;

import host.Device;
import host.PilotRunner;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The wallet channel of the pilot build: no server session, the private "wallet_pilot_v1" file. */
@RunWith(PilotRunner.class)
public class PilotWalletTest {
    private Channels app;

    @Before
    public void create() {
        app = new Channels();
        // An unknown method is answered with an error message; create then answers with no error
        // code for a valid phone and a four-digit PIN.
        assertEquals("Commande inconnue.", app.call("wallet", "nope", null).message);
        assertNull(app.call("wallet", "create", Map.of("phone", "061234567", "pin", "1234")).code);
    }

    private Channels.Reply wallet(String method, Object arguments) {
        return app.call("wallet", method, arguments);
    }

    private void fund(long balance) {
        // commit writes synchronously, so the next channel call already sees the new balance.
        app.activity.getPrefs().edit().putLong("balance", balance).commit();
    }

    private String resolve(String phone, String route) {
        // Keeps only the resolutionId from the resolved map; the post tests pass it back along
        // with the same phone and route.
        return (String) ((Map<?, ?>) wallet("resolveRecipient", Map.of("phone", phone, "route", route)).value).get("resolutionId");
    }

    @Test
    public void createUnlockAndLock() {
        // A second create over the existing wallet is refused, and after lock the wallet read
        // fails until the right PIN unlocks it.
        assertEquals("Failed requirement.", wallet("create", Map.of("phone", "061234567", "pin", "1234")).message);
        assertEquals(null, wallet("lock", null).value);
        assertEquals("Check failed.", wallet("wallet", null).message);
        assertEquals("PIN incorrect.", wallet("unlock", Map.of("pin", "0000")).message);
        assertEquals(null, wallet("unlock", Map.of("pin", "1234")).code);
        assertEquals(0L, ((Map<?, ?>) wallet("wallet", null).value).get("balance"));
    }

    @Test
    public void badPhoneOrPinIsRefusedAtCreate() {
        // Clearing the prefs removes the wallet made in create(), so the create rules are checked
        // on an empty file: the 07 number and the PIN containing a letter are both refused.
        app.activity.getPrefs().edit().clear().commit();
        assertEquals("Failed requirement.", wallet("create", Map.of("phone", "071234567", "pin", "1234")).message);
        assertEquals("Failed requirement.", wallet("create", Map.of("phone", "061234567", "pin", "12a4")).message);
    }

    @Test
    public void fifthMissBlocksForAMinuteEvenTheRightPin() {
        // Four wrong PINs answer PIN incorrect; the fifth starts a one-minute block, during which
        // even the right PIN is refused.
        for (int i = 1; i < 5; i++) {
            assertEquals("PIN incorrect.", wallet("unlock", Map.of("pin", "0000")).message);
        }
        assertEquals("Trop d’essais. Patientez une minute.", wallet("unlock", Map.of("pin", "0000")).message);
        assertEquals("Patientez une minute avant de réessayer.", wallet("unlock", Map.of("pin", "1234")).message);
        // Moving blocked to just before now ends the block; the right PIN then unlocks and the
        // tries counter is removed.
        app.activity.getPrefs().edit().putLong("blocked", System.currentTimeMillis() - 1).commit();
        assertEquals(null, wallet("unlock", Map.of("pin", "1234")).code);
        assertTrue(!app.activity.getPrefs().contains("tries"));
    }

    @Test
    public void walletProfileAndPhotoOfThePilotUser() {
        // A fresh pilot wallet has balance 0 and an entries string holding an empty JSON array;
        // profile returns the phone.
        assertEquals(Map.of("balance", 0L, "entries", "[]"), wallet("wallet", null).value);
        assertEquals("061234567", wallet("profile", null).value);
        // Nothing stores an accountId in the pilot build, so the photo commands are refused.
        assertEquals("Check failed.", wallet("setProfilePhoto", Map.of("accountId", "acc-1")).message);
        assertEquals("Check failed.", wallet("profilePhoto", null).message);
    }

    @Test
    public void shareSplitAndPickContact() {
        assertNull(wallet("shareSplit", Map.of("text", "Ma part : 500 FCFA")).code);
        // shareSplit starts a chooser whose wrapped intent carries the text unchanged.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("Ma part : 500 FCFA", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // The first pickContact stays pending; a second one while it waits is refused, and the
        // first then receives the delivered name and phone.
        Channels.Reply pick = app.send("wallet", "pickContact", null);
        assertEquals("Check failed.", wallet("pickContact", null).message);
        Device.pickContact(app.activity, "Aline Moukala", "066543210");
        assertEquals(Map.of("name", "Aline Moukala", "phone", "066543210"), pick.await().value);
        Channels.Reply cancelled = app.send("wallet", "pickContact", null);
        // Delivering no contact completes the pick with a null value and no error.
        Device.pickContact(app.activity, null, null);
        assertTrue(cancelled.await().done);
        assertNull(cancelled.value);
    }

    @Test
    public void resolveRecipientAgainstTheDirectory() {
        // A number known on one route resolves with its name; on another route it is not found, an
        // unknown route is invalid, and the user's own number is refused.
        Map<?, ?> found = (Map<?, ?>) wallet("resolveRecipient", Map.of("phone", "066543210", "route", "MTN MoMo")).value;
        assertEquals("Aline Moukala", found.get("name"));
        assertEquals("Aucun compte associé à ce numéro sur ce service. Vérifiez le numéro.", wallet("resolveRecipient", Map.of("phone", "066543210", "route", "Somipay")).message);
        assertEquals("Service de réception invalide.", wallet("resolveRecipient", Map.of("phone", "066543210", "route", "Banque")).message);
        assertEquals("Choisissez un autre numéro congolais.", wallet("resolveRecipient", Map.of("phone", "061234567", "route", "Somipay")).message);
    }

    @Test
    public void resolutionsAreCappedAtFiftyLiveOnes() {
        for (int i = 1; i < 50; i++) {
            resolve("066543210", "MTN MoMo");
        }
        // The expired "old" entry is not counted: with 49 live entries the next resolve still
        // succeeds, and only the attempt after it, at 50 live, is refused.
        app.activity.resolutions.put("old", new RecipientResolution("066543210", "MTN MoMo", "Aline Moukala", System.currentTimeMillis() - 1));
        resolve("066543210", "MTN MoMo");
        assertEquals("Trop de recherches. Réessayez plus tard.", wallet("resolveRecipient", Map.of("phone", "066543210", "route", "MTN MoMo")).message);
    }

    @Test
    public void postsDebitTheBalanceIntoTheLedger() throws Exception {
        // create stores a balance of 0 and Recevoir is refused, so the test funds the pilot file.
        fund(10000);
        String id = resolve("066543210", "MTN MoMo");
        // Sending 2500 out of 10000 leaves 7500 and echoes the resolved name; the same resolution
        // id is refused on a second post.
        JSONObject sent = new JSONObject((String) wallet("post", Map.of("kind", "Envoyer", "peer", "066543210", "amount", 2500, "pin", "1234", "route", "MTN MoMo", "resolutionId", id, "recipientConfirmed", true)).value);
        assertEquals(7500, sent.getLong("balance"));
        assertEquals("Aline Moukala", sent.getString("recipientName"));
        assertEquals("Recherchez puis confirmez le nom du destinataire.", wallet("post", Map.of("kind", "Envoyer", "peer", "066543210", "amount", 1, "pin", "1234", "route", "MTN MoMo", "resolutionId", id, "recipientConfirmed", true)).message);
        // The withdraw to agent 1001 and the payment to merchant 2001 are answered with their
        // names; after 2500, 500 and 1000 the balance is 6000 with three ledger entries.
        assertEquals("Agent Centre", new JSONObject((String) wallet("post", Map.of("kind", "Retirer", "peer", "1001", "amount", 500, "pin", "1234")).value).getString("recipientName"));
        assertEquals("Boutique", new JSONObject((String) wallet("post", Map.of("kind", "Payer", "peer", "2001", "amount", 1000, "pin", "1234")).value).getString("recipientName"));
        Map<?, ?> state = (Map<?, ?>) wallet("wallet", null).value;
        assertEquals(6000L, state.get("balance"));
        assertEquals(3, new JSONArray((String) state.get("entries")).length());
    }

    @Test
    public void postRulesRefuseWithoutDebiting() {
        fund(1000);
        // Each refusal leaves the balance at 1000: amount 0 is out of range, agent 1002 and
        // merchant 2002 are unknown, receiving is refused, the PIN is wrong, and 1001 exceeds the
        // balance.
        assertEquals("Montant autorisé : 1 à 1 000 000 FCFA.", wallet("post", Map.of("kind", "Payer", "peer", "2001", "amount", 0, "pin", "1234")).message);
        assertEquals("Agent introuvable.", wallet("post", Map.of("kind", "Retirer", "peer", "1002", "amount", 5, "pin", "1234")).message);
        assertEquals("Marchand introuvable.", wallet("post", Map.of("kind", "Payer", "peer", "2002", "amount", 5, "pin", "1234")).message);
        assertEquals("Les réceptions sont confirmées par le service de paiement.", wallet("post", Map.of("kind", "Recevoir", "peer", "1001", "amount", 5, "pin", "1234")).message);
        assertEquals("PIN incorrect.", wallet("post", Map.of("kind", "Payer", "peer", "2001", "amount", 5, "pin", "9999")).message);
        assertEquals("Solde insuffisant.", wallet("post", Map.of("kind", "Payer", "peer", "2001", "amount", 1001, "pin", "1234")).message);
        assertEquals(1000L, ((Map<?, ?>) wallet("wallet", null).value).get("balance"));
    }

    @Test
    public void anExpiredOrChangedResolutionIsRefused() {
        fund(1000);
        String id = resolve("066543210", "MTN MoMo");
        Map<String, Object> post = new java.util.HashMap<>(Map.of("kind", "Envoyer", "peer", "066543210", "amount", 10, "pin", "1234", "route", "Airtel Money", "resolutionId", id, "recipientConfirmed", true));
        String changed = "Vérification expirée ou destinataire modifié. Recherchez à nouveau le nom.";
        // A resolution is tied to its route, so posting with a different route is refused; with
        // the route restored, the same id replaced by an expired copy gets the same message.
        assertEquals(changed, wallet("post", post).message);
        post.put("route", "MTN MoMo");
        app.activity.resolutions.put(id, new RecipientResolution("066543210", "MTN MoMo", "Aline Moukala", System.currentTimeMillis() - 1));
        assertEquals(changed, wallet("post", post).message);
    }

    @Test
    public void billSharesAddUpAndEachPaysOnlyTheirOwnOnce() throws Exception {
        fund(1000);
        // The title is trimmed, and 1000 split three ways gives 334, 333, 333, the remainder of 1
        // going to the first share.
        JSONObject bill = new JSONObject((String) wallet("createBill", Map.of("title", "  Dîner  ", "total", 1000, "people", List.of("061234567", "055123456", "066543210"))).value);
        assertEquals("Dîner", bill.getString("title"));
        JSONArray shares = bill.getJSONArray("shares");
        assertEquals(List.of(334, 333, 333), List.of(shares.getJSONObject(0).getInt("amount"), shares.getJSONObject(1).getInt("amount"), shares.getJSONObject(2).getInt("amount")));
        // Refusal is expected for the same people with the user listed second, and for a total of
        // 1 split between two people.
        assertEquals("Failed requirement.", wallet("createBill", Map.of("title", "Dîner", "total", 1000, "people", List.of("055123456", "061234567"))).message);
        assertEquals("Failed requirement.", wallet("createBill", Map.of("title", "Dîner", "total", 1, "people", List.of("061234567", "055123456"))).message);
        String billId = bill.getString("id");
        // Only the user's own share can be paid: 055123456's share is refused, while paying
        // 061234567's marks share 0 paid and debits 334, leaving 666; paying it again is refused.
        assertEquals("Chaque participant doit confirmer le règlement de sa propre part.", wallet("payShare", Map.of("id", billId, "person", "055123456", "pin", "1234")).message);
        assertTrue(new JSONObject((String) wallet("payShare", Map.of("id", billId, "person", "061234567", "pin", "1234")).value).getJSONArray("shares").getJSONObject(0).getBoolean("paid"));
        assertEquals("Part déjà réglée.", wallet("payShare", Map.of("id", billId, "person", "061234567", "pin", "1234")).message);
        assertEquals(666L, ((Map<?, ?>) wallet("wallet", null).value).get("balance"));
        // The bills list holds just the one accepted bill.
        assertEquals(1, new JSONArray((String) wallet("bills", null).value).length());
    }
}
