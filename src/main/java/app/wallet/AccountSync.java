/*
 * Saves a signed-in wallet account into a per-server, per-account SharedPreferences store and then
 * makes the activity use that store. saveWalletAccount names the store from the API URL digest and
 * the account id, and checks the PIN or the stored phone and session state. It then commits the
 * PIN data and the account data, and only after that sets the activity's prefs, session expiry and
 * unlocked flag. updateAccount later rewrites the account fields in the store the activity already
 * holds. notifyLocked and reset clear the unlocked state, the cached resolutions and, for reset,
 * the store.
 */
package app.wallet;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.cydevia.somipay_mobile.MainActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringHelpers;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class AccountSync {
    public final MainActivity activity;

    public AccountSync(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * A null pin means reopening an existing store without a PIN: the stored phone must equal the
     * normalised phone, and either a session device id or a stored tag must exist. Otherwise
     * IllegalArgumentException is thrown and nothing is written.
     */
    public final Object saveWalletAccount(Object accountArg, Object pinArg, Object expiresAtArg) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, ParseException, JSONException {
        JSONObject account = (JSONObject) accountArg;
        String pin = (String) pinArg;
        long sessionExpiresAt = ((Long) expiresAtArg).longValue();
        int initialState = MainActivity.INITIAL_STATE;
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(account, "account");
        String phone = account.getString("phone");
        // Only numbers of the form "2420", one of 1/2/4/5/6, then seven digits go through StringHelpers.localNumber;
        // any other phone is stored as given.
        Pattern pattern = Pattern.compile("2420[12456][0-9]{7}");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        Intrinsics.checkNotNull(phone);
        if (pattern.matcher(phone).matches()) {
            phone = StringHelpers.localNumber(phone);
        }
        // Flag 128 is PackageManager.GET_META_DATA, which makes the manifest meta-data readable. A
        // missing URL becomes the empty string, so a digest and a store name are still produced.
        String apiUrl = mainActivity.getPackageManager().getApplicationInfo(mainActivity.getPackageName(), 128).metaData.getString("com.cydevia.somipay.API_URL");
        if (apiUrl == null) {
            apiUrl = "";
        }
        // The storage name is keyed by the first 8 bytes of the API URL's SHA-256 digest
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(apiUrl.getBytes(Charsets.UTF_8));
        Collection prefix = CollectionsKt.emptyList();
        // SHA-256 digests are 32 bytes, so this branch keeps the first 8 bytes in order.
        if (8 < digest.length) {
            ArrayList<Byte> list = new ArrayList<>(8);
            prefix = list;
            int count = 0;
            for (byte b : digest) {
                list.add(Byte.valueOf(b));
                count++;
                if (count == 8) {
                    break;
                }
            }
        } else {
            int length = digest.length;
            if (length != 0) {
                if (length != 1) {
                    ArrayList<Byte> list = new ArrayList<>(digest.length);
                    prefix = list;
                    for (byte b : digest) {
                        list.add(Byte.valueOf(b));
                    }
                } else {
                    prefix = CollectionsKt.listOf(digest[0]);
                }
            }
        }
        // The 8 bytes become 16 lowercase hex characters, so account id "42" opens
        // "wallet_server_" plus those 16 characters plus "_42" in private mode 0.
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("wallet_server_" + CollectionsKt.joinToString(prefix, "", "", "", -1, "...", b -> String.format("%02x", b)) + '_' + account.getString("id"), 0);
        boolean hasSession = account.has("sessionDeviceId") && !account.isNull("sessionDeviceId");
        if (pin == null && (!Intrinsics.areEqual(sharedPreferences.getString("phone", null), phone) || (!hasSession && !sharedPreferences.contains("tag")))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (pin != null) {
            // With a PIN, the phone is saved and the tries and blocked counters are cleared.
            SharedPreferences.Editor editor = sharedPreferences.edit().putString("phone", phone).remove("tries").remove("blocked");
            if (hasSession) {
                // With a session device id, any stored tag is removed. Without one, the Base64
                // (flag 2, NO_WRAP) of pinDigest is stored as the tag that the no-PIN check
                // accepts.
                editor.remove("tag");
            } else {
                editor.putString("tag", Base64.encodeToString(MainActivity.pinDigest(pin), 2));
            }
            // Balance and entries are seeded only when the store is new, so an existing ledger
            // survives a PIN reset until the next commit overwrites it.
            if (!sharedPreferences.contains("balance")) {
                editor.putLong("balance", 0L).putString("entries", "[]");
            }
            if (!editor.commit()) {
                throw new IllegalStateException("Check failed.");
            }
        }
        // This second commit runs on both paths and replaces balance (0 when absent) and entries
        // with the server's account.
        SharedPreferences.Editor accountEditor = sharedPreferences.edit().putString("accountId", account.getString("id")).putLong("balance", account.optLong("balance", 0L));
        String entries;
        // With no activity handler the entries are stored as an empty JSON array instead of being
        // built from the account.
        if (mainActivity.handler == null || (entries = AuthHost.buildTransferList(account).toString()) == null) {
            entries = "[]";
        }
        if (!accountEditor.putString("entries", entries).commit()) {
            throw new IllegalStateException("Check failed.");
        }
        // The activity switches to this store only after both commits succeed. unlocked is true
        // only when a PIN was given, and cached resolutions are cleared so none carry over from
        // another account.
        mainActivity.prefs = sharedPreferences;
        mainActivity.sessionExpiresAt = sessionExpiresAt;
        mainActivity.unlocked = pin != null;
        mainActivity.resolutions.clear();
        return Unit.INSTANCE;
    }

    /** The current wallet store takes the refreshed account's id, balance and entries in one commit. */
    public final void updateAccount(JSONObject account) {
        boolean saved;
        try {
            // A missing "id" raises JSONException, which is rethrown unchecked. A failed commit
            // throws separately below.
            saved = this.activity.prefs.edit().putString("accountId", account.getString("id")).putLong("balance", account.optLong("balance", 0L)).putString("entries", AuthHost.buildTransferList(account).toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!saved) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /** The wallet locks and drops its recipient resolutions. */
    public final void notifyLocked() {
        this.activity.unlocked = false;
        this.activity.resolutions.clear();
    }

    /** Sign-in ended without a session: the server wallet store is dropped, so the session gate applies again. */
    public final void reset() {
        this.activity.prefs = null;
        notifyLocked();
    }
}
