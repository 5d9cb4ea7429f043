/*
 * Drives the auth channel's biometric commands end to end. Before each test a wallet server is
 * started on a free port, the activity is built through Channels, and an account is bound with PIN
 * 4321; after each test the server is stopped. Commands that open a system prompt are sent without
 * waiting, the prompt outcome is injected through Device, and only then is the reply awaited.
 * Commands that need no prompt go through Channels.call. The tests cover the availability and
 * enabled report, refusals of enable, unlock with the saved PIN, a damaged or foreign-device
 * record, and a prompt that a later lock supersedes.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import host.Device;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.WalletServer;

/** Biometric unlock over the auth channel, after a bind against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    WalletServer server;
    Channels app;

    @Before
    public void bind() throws Exception {
        // serve runs before new Channels(), so the API URL meta-data already names this server
        // when the activity is set up.
        server = Channels.serve(0);
        app = new Channels();
        app.call("auth", "bind", ServerWalletTest.bind(ServerWalletTest.TOKEN, "4321", ServerWalletTest.DEVICE));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The order matters: send returns at once so the prompt is open when Device.biometricPrompt
     * delivers the outcome ("succeed", "fail" or "cancel"), and await then pumps the main looper
     * until the reply arrives.
     */
    Channels.Reply prompt(String method, Object arguments, String outcome) {
        Channels.Reply reply = app.send("auth", method, arguments);
        Device.biometricPrompt(outcome);
        return reply.await();
    }

    void enable() {
        assertEquals(true, prompt("enableBiometric", Map.of("pin", "4321"), "succeed").value);
    }

    @Test
    public void biometricsFollowsTheDeviceAndTheRecord() {
        assertEquals(Map.of("available", true, "enabled", false), app.call("auth", "biometrics", null).value);
        Device.biometricAvailable(app.activity, false);
        assertEquals(false, ((Map<?, ?>) app.call("auth", "biometrics", null).value).get("available"));
        Device.biometricAvailable(app.activity, true);
        enable();
        assertEquals(Map.of("available", true, "enabled", true), app.call("auth", "biometrics", null).value);
        assertNull(app.call("auth", "disableBiometric", null).value);
        assertEquals(false, ((Map<?, ?>) app.call("auth", "biometrics", null).value).get("enabled"));
    }

    @Test
    public void enableRefusesAWrongPinAndAFailedPrompt() {
        // A wrong PIN and a too-short PIN are both answered with the generic message through call,
        // with no prompt outcome injected.
        assertEquals("Empreinte indisponible. Utilisez votre PIN.", app.call("auth", "enableBiometric", Map.of("pin", "1111")).message);
        assertEquals("Empreinte indisponible. Utilisez votre PIN.", app.call("auth", "enableBiometric", Map.of("pin", "43")).message);
        // A failed prompt answers with code biometric, while a user cancel asks for the PIN with a
        // different message; the assertion after them checks that neither left biometrics enabled.
        assertEquals("biometric", prompt("enableBiometric", Map.of("pin", "4321"), "fail").code);
        assertEquals("Utilisez votre PIN Novafund.", prompt("enableBiometric", Map.of("pin", "4321"), "cancel").message);
        assertEquals(false, ((Map<?, ?>) app.call("auth", "biometrics", null).value).get("enabled"));
    }

    @Test
    public void biometricUnlockSignsInWithTheSavedPin() {
        enable();
        app.call("auth", "lock", null);
        // After lock, a successful prompt signs in and returns the account map with the phone in
        // full international form; the wallet balance then matches the seeded account.
        Map<?, ?> unlocked = (Map<?, ?>) prompt("biometricUnlock", null, "succeed").value;
        assertEquals("242055123456", unlocked.get("phone"));
        assertEquals(120000L, ((Map<?, ?>) app.call("wallet", "wallet", null).value).get("balance"));
    }

    @Test
    public void anUndecryptableRecordIsDroppedAndAnotherDevicesRefused() throws Exception {
        enable();
        JSONObject record = app.activity.handler.loadSession("biometric");
        // The copy through toString leaves record untouched for reuse below; with its cipher
        // replaced by a short value, unlock is expected to fail and delete the stored record.
        app.activity.handler.saveSession(new JSONObject(record.toString()).put("cipher", "AAAA"), "biometric");
        assertEquals("Utilisez votre PIN puis réactivez l’empreinte.", prompt("biometricUnlock", null, "succeed").message);
        assertNull(app.activity.handler.loadSession("biometric"));
        // The intact record comes back with a different deviceId, and unlock is refused through
        // call with no prompt outcome injected.
        app.activity.handler.saveSession(record.put("deviceId", "dev-other"), "biometric");
        assertEquals("Empreinte indisponible. Utilisez votre PIN.", app.call("auth", "biometricUnlock", null).message);
    }

    @Test
    public void aSupersededPromptAnswersCancelled() {
        // enableBiometric is left waiting at its prompt; the lock sent meanwhile makes that
        // pending reply finish with code cancelled.
        Channels.Reply reply = app.send("auth", "enableBiometric", Map.of("pin", "4321"));
        app.send("auth", "lock", null);
        assertEquals("cancelled", reply.await().code);
    }
}
