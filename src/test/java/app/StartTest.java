/*
 * Checks that a new Channels answers connectivity status with a String and reports unknown
 * connectivity and auth methods as not implemented. It also checks that every wallet method, even
 * an unknown one, gets the pilot code and the SMS-confirmation message.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersTheChannelsAndTheShippedBuildGatesTheWallet() {
        Channels app = new Channels();
        assertTrue(app.call("connectivity", "status", null).value instanceof String);
        assertTrue(app.call("connectivity", "nope", null).notImplemented);
        assertTrue(app.call("auth", "nope", null).notImplemented);
        Channels.Reply wallet = app.call("wallet", "nope", null);
        assertEquals("pilot", wallet.code);
        assertEquals("Confirmez votre numéro par SMS pour accéder à votre portefeuille.", wallet.message);
    }
}
