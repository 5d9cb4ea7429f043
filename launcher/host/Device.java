/*
 * Changes the Robolectric shadow state behind the activity's system services so the app sees
 * device events, one call per device line. network reduces connectivity to one default network and
 * reports new capabilities to the registered callbacks. pickContact answers the pending
 * start-for-result with a contact served by a one-row content provider. dialer adds or removes a
 * dial-capable activity in the package manager. The open biometric prompt is handed to
 * DevicePrompt.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What the device does, through Robolectric's shadows: network, biometrics, contacts, dialer. */
public final class Device {
    /**
     * The component that dialer adds to or removes from the shadow package manager.
     */
    public static final ComponentName DIALER = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");

    /** online (internet, validated), offline (internet, not validated) or none (no default network). */
    public static void network(Activity activity, String state) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkCallbacksEnabled(true);
        // One default network: Robolectric starts with two.
        for (Network other : manager.getAllNetworks()) {
            // Only the active network survives; when there is no active network, nothing is
            // removed.
            if (manager.getActiveNetwork() != null && !other.equals(manager.getActiveNetwork())) {
                shadowOf(manager).removeNetwork(other);
            }
        }
        if (state.equals("none")) {
            shadowOf(manager).setDefaultNetworkActive(false);
        } else {
            // Any state other than "none" goes through change, where only "online" adds
            // validation, so an unknown word acts as offline.
            change(manager, state);
        }
        // The change reaches the app before the next one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void change(ConnectivityManager manager, String state) {
        // The default network is made active first, so getActiveNetwork on the next line returns a
        // network.
        shadowOf(manager).setDefaultNetworkActive(true);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Offline keeps INTERNET without VALIDATED; online has both.
        if (state.equals("online")) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(network, caps);
        // Callbacks are called directly on this thread, and the idle in network then runs what
        // they post.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    /** Whether the device has a strong biometric enrolled. */
    public static void biometricAvailable(Activity activity, boolean available) {
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(available);
    }

    /** The open biometric prompt: succeed, fail, or cancel (its negative button). */
    public static void biometricPrompt(String outcome) {
        DevicePrompt.finish(outcome);
    }

    /** The contact picker returns this contact, or is cancelled when name is null. */
    public static void pickContact(Activity activity, String name, String number) {
        // The next activity started for a result is taken as the picker and is consumed, so each
        // open picker is answered once.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker == null) {
            throw new IllegalStateException("No contact picker is open.");
        }
        Intent request = picker.intent;
        if (name == null) {
            // A cancelled picker returns RESULT_CANCELED with no data.
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        // A single row whose two columns hold the name and the number.
        MatrixCursor row = new MatrixCursor(new String[]{"display_name", "data1"});
        row.addRow(new Object[]{name, number});
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // The provider answers every query under that authority with the same row, whatever
            // the uri, projection or selection.
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return row; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // The result uri lies under the registered authority, so a query on it reaches the row
        // above.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
    }

    /** Whether a dialer app is installed. */
    public static void dialer(Activity activity, boolean present) {
        if (present) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("tel");
            // addActivityIfNotPresent keeps repeated "yes" lines from adding the component twice.
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(DIALER);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(DIALER, filter);
        } else {
            shadowOf(activity.getPackageManager()).removeActivity(DIALER);
        }
    }
}
