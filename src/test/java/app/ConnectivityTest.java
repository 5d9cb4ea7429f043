/*
 * Exercises the connectivity channel and its event stream on a Robolectric activity.
 * Device.network switches the simulated network between "online", "offline" and "none"; status is
 * read with a channel call, and events are collected by listening on "somipay/connectivity/events"
 * with each event appended to a list. The tests check how network states map to status, when USSD
 * dialing is allowed, that events begin with the current status and then report only real changes,
 * that only the tracked network's callbacks count, and that a resume sends a status that changed
 * in the background.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;

import host.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The connectivity channel and its events. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    Channels app;
    final List<Object> events = new ArrayList<>();

    @Before
    public void start() {
        app = new Channels();
    }

    /**
     * The event sink is the list's add method; idling after listen lets the first status event
     * arrive before the test changes the network.
     */
    void listen() {
        ((FlutterActivity) app.activity).messenger.listen("somipay/connectivity/events", (EventChannel.EventSink) events::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String status() {
        return (String) app.call("connectivity", "status", null).value;
    }

    @Test
    public void statusFollowsTheNetwork() {
        Device.network(app.activity, "online");
        assertEquals("online", status());
        Device.network(app.activity, "offline");
        assertEquals("offline", status());
        Device.network(app.activity, "none");
        // The "none" state is reported as offline too, so these three states yield only online or
        // offline.
        assertEquals("offline", status());
    }

    @Test
    public void openUssdDialsOnlyWhileOffline() {
        // A code containing ';' is refused with invalid_code.
        assertEquals("invalid_code", app.call("connectivity", "openUssd", Map.of("code", "*123#;0")).code);
        Device.network(app.activity, "online");
        // Dialing is refused with internet_available while online and with no_dialer when offline
        // without a dialer; once a dialer exists it succeeds with no error code.
        assertEquals("internet_available", app.call("connectivity", "openUssd", Map.of("code", "*123#")).code);
        Device.network(app.activity, "offline");
        assertEquals("no_dialer", app.call("connectivity", "openUssd", Map.of("code", "*123#")).code);
        Device.dialer(app.activity, true);
        assertNull(app.call("connectivity", "openUssd", Map.of("code", "*123*4#")).code);
        // The started intent is ACTION_DIAL, and its data carries the USSD code unchanged, '*' and
        // '#' included.
        Intent dial = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("*123*4#", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void eventsSendTheStatusThenEachChangeOnce() {
        Device.network(app.activity, "offline");
        listen();
        // Repeating offline right after listen must add nothing, and "none" maps to offline, so
        // the list is exactly offline, online, offline.
        Device.network(app.activity, "offline");
        Device.network(app.activity, "online");
        Device.network(app.activity, "none");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("offline", "online", "offline"), events);
        ((FlutterActivity) app.activity).messenger.cancel("somipay/connectivity/events");
        Device.network(app.activity, "online");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.size());
    }

    @Test
    public void onlyTheTrackedNetworkCountsAndValidationGivesOnline() {
        Device.network(app.activity, "offline");
        listen();
        ConnectivityManager manager = app.activity.getSystemService(ConnectivityManager.class);
        // Network 77 is not the active network, so its loss and its validated capabilities must be
        // ignored by every registered callback.
        Network other = ShadowNetwork.newInstance(77);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(other);
            callback.onCapabilitiesChanged(other, validated);
            // Only the active network gaining both INTERNET and VALIDATED produces the single
            // online event after the initial offline.
            callback.onCapabilitiesChanged(manager.getActiveNetwork(), validated);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("offline", "online"), events);
    }

    @Test
    public void resumeSendsTheCurrentStatusWhenItChanged() {
        Device.network(app.activity, "offline");
        listen();
        // A pause and resume with nothing changed adds no event.
        app.controller.pause().resume();
        ConnectivityManager manager = app.activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Capabilities are changed on the shadow without any callback firing, so only the next
        // resume can notice the change and send online.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), validated);
        app.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("offline", "online"), events);
    }
}
