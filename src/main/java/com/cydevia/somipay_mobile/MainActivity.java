/*
 * Runs a Flutter screen and answers its native commands for a local wallet pilot whose data lives
 * in SharedPreferences under the keys phone, tag, balance, entries, bills, profilePhoto, tries and
 * blocked. handleCall routes each command name: it checks the session first, hands four commands
 * to AuthHost when prefs is set, and handles every other command locally by reading and rewriting
 * those keys. The unlocked flag and the resolutions map are shared state. create or unlock sets
 * the flag, lock clears both, and a send to a phone number needs a live resolution made earlier by
 * resolveRecipient. Every PIN check goes through verifyPin, which compares an HMAC from pinDigest
 * with the stored tag and counts failed tries. pickContact keeps its callback until
 * onActivityResult answers it.
 */
package com.cydevia.somipay_mobile;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import J2.j_2;

import app.wallet.AuthHost;
import app.wallet.ConnectivityChannelHandler;
import app.wallet.RecipientResolution;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import app.bridge.BridgeAdapter;
import app.bridge.BridgeRunnable;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import kotlin.Pair;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Activity that owns the wallet state. The channels and handlers are built in configureChannels;
 * the commands are served by the static handleCall.
 */
public final class MainActivity extends FlutterActivity {

    /**
     * Epoch-millisecond deadline. When j_2.a returns false for the package name, handleCall
     * refuses every command once the current time reaches this value.
     */
    public long sessionExpiresAt;

    /**
     * Built in configureChannels. handleCall gives it wallet, resolveRecipient, post and payShare
     * whenever prefs is non-null.
     */
    public AuthHost handler;

    /**
     * When null, getPrefs falls back to the "wallet_pilot_v1" file. A non-null value also switches
     * the four commands above to AuthHost and is required by the session gate.
     */
    public SharedPreferences prefs;

    /**
     * Set by create and unlock. Cleared by lock and by a failed session gate. Most commands refuse
     * to run while it is false.
     */
    public boolean unlocked;

    /** Réponse de l'intent système de contacts (requestCode 904). */
    public MethodChannel.Result pendingContactResult;

    /**
     * Maps a random UUID string to a RecipientResolution. resolveRecipient prunes expired entries
     * and caps the map at 50, a successful Envoyer removes the entry it used, and lock clears the
     * map.
     */
    public final LinkedHashMap resolutions = new LinkedHashMap<>();

    /** A local Congolese mobile number: 0, one of 1/2/4/5/6, then seven digits. */
    public final Regex phoneValidator = new Regex("0[12456][0-9]{7}");

    public static final int INITIAL_STATE = 0;

    /**
     * Connectivity handler built in configureChannels. onResume posts a BridgeRunnable to its
     * mainHandler.
     */
    public ConnectivityChannelHandler view;

    /** Registers the wallet, auth and connectivity channels when the activity is created. */
    @Override
    public final void configureChannels(BinaryMessenger messenger) {
        // All three channels share one messenger. handler and view stay null until this runs, so
        // onResume checks view for null and the AuthHost route relies on requireNonNull.
        new MethodChannel(messenger, "somipay/wallet").setMethodCallHandler(new BridgeAdapter(5, this));
        handler = new AuthHost(this, messenger);
        view = new ConnectivityChannelHandler(this, messenger);
    }

    /** Routeur des commandes natives. */
    public static final void handleCall(MainActivity activity, MethodCall call, MethodChannel.Result callback) {
        // Every Exception thrown below, including JSON parse errors, reaches the catch at the end
        // and becomes callback.error with code "pilot" and the exception message.
        try {
            String phone = activity.getApplicationContext().getPackageName();
            // The session gate applies only when j_2.a returns false for the package name. It then
            // needs a non-null prefs and a current time before sessionExpiresAt; otherwise it
            // clears unlocked before throwing.
            if (!j_2.a(phone)) {
                if (activity.prefs == null || System.currentTimeMillis() >= activity.sessionExpiresAt) {
                    activity.unlocked = false;
                    throw new IllegalStateException("Confirmez votre numéro par SMS pour accéder à votre portefeuille.");
                }
            }
            // A missing pin becomes an empty string, which fails create's four-digit check.
            String pin = call.argument("pin");
            if (pin == null) {
                pin = "";
            }
            // A null storedPhone means no account exists yet. create requires it to be null, and
            // most other commands require it to be non-null.
            String storedPhone = activity.getPrefs().getString("phone", null);
            SharedPreferences prefs2 = activity.prefs;
            String method = call.method;
            // When prefs is set, these four commands go to AuthHost instead of the local
            // switch below. They still need an unlocked session and a stored phone. Arguments that
            // are not a Map are replaced by an empty map.
            if (prefs2 != null && CollectionsKt.listOf(new String[]{"wallet", "resolveRecipient", "post", "payShare"}).contains(method)) {
                if (!activity.unlocked || storedPhone == null) {
                    throw new IllegalStateException("Check failed.");
                }
                AuthHost authChannelHandler = activity.handler;
                // If configureChannels has not run, this throws a NullPointerException with no
                // message, and the catch then reports "Opération indisponible.".
                Objects.requireNonNull(authChannelHandler);
                Object obj = call.arguments;
                Map map = null;
                if (obj instanceof Map) {
                    map = (Map) obj;
                }
                if (map == null) {
                    map = MapsKt.emptyMap();
                }
                authChannelHandler.dispatchMethod(method, map, callback);
                return;
            }

            if (method == null) {
                throw new IllegalStateException("Commande inconnue.");
            }
            Object res;
            LinkedHashMap map2 = activity.resolutions;
            Regex validator = activity.phoneValidator;
            // Each case either throws, sets res for the single callback.success at the end, or
            // returns early after storing the callback (pickContact).
            switch (method) {
                case "create":
                    // create asks j_2.a directly, so a live session window from sessionExpiresAt
                    // does not replace this check.
                    String phone3 = activity.getApplicationContext().getPackageName();
                    if (!j_2.a(phone3)) {
                        throw new IllegalArgumentException("Confirmez votre numéro par SMS pour ouvrir votre portefeuille.");
                    }
                    String newPhone = call.argument("phone");
                    if (newPhone == null) {
                        newPhone = "";
                    }
                    // Only one account can exist: create fails once a phone is stored.
                    // Regex.matches needs the whole string to match, so "061234567" passes, while
                    // "071234567" (wrong second digit) and "0612345678" (ten characters) fail.
                    if (storedPhone != null || !validator.matches(newPhone)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // The PIN must be exactly four ASCII digits, such as "0420".
                    Pattern compile = Pattern.compile("[0-9]{4}");
                    if (!compile.matcher(pin).matches()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // One synchronous commit writes the phone, the PIN HMAC as Base64 with flag 2
                    // (NO_WRAP), a zero balance and an empty ledger. It leaves bills,
                    // profilePhoto, tries and blocked as they were. A false return from commit
                    // fails the call.
                    if (!activity.getPrefs().edit().putString("phone", newPhone).putString("tag", Base64.encodeToString(pinDigest(pin), 2)).putLong("balance", 0L).putString("entries", "[]").commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // A new account starts unlocked without calling verifyPin, since the PIN was
                    // just set.
                    activity.unlocked = true;
                    res = null;

                    break;
                case "unlock":
                    if (storedPhone == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // verifyPin throws on a wrong PIN or during a block, so unlocked keeps its
                    // previous value in those cases.
                    activity.verifyPin(pin);
                    activity.unlocked = true;
                    res = null;

                    break;
                case "lock":
                    activity.unlocked = false;
                    // Dropping every resolution means a later Envoyer needs a fresh
                    // resolveRecipient.
                    map2.clear();
                    res = null;

                    break;
                case "wallet":
                    if (!activity.unlocked) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // The stored ledger is parsed and serialized again, so a corrupt value
                    // surfaces as a JSONException through the catch.
                    JSONArray jSONArray = new JSONArray(activity.getPrefs().getString("entries", "[]"));
                    res = MapsKt.mapOf(new Pair("balance", activity.getPrefs().getLong("balance", 0L)), new Pair("entries", jSONArray.toString()));
                    break;
                case "profile":
                    // Needs neither unlock nor an account, and returns null before create.
                    res = storedPhone;
                    break;
                case "setProfilePhoto":
                case "profilePhoto":
                    // Both photo commands need the session unlocked, an account, and an accountId
                    // argument equal to the stored "accountId". The explicit null test is needed
                    // because Objects.equals treats two nulls as equal.
                    if (!activity.unlocked || storedPhone == null || !Objects.equals(activity.getPrefs().getString("accountId", null), call.argument("accountId")) || call.argument("accountId") == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    if (Objects.equals(method, "setProfilePhoto")) {
                        byte[] image = call.argument("image");
                        SharedPreferences.Editor photoEditor = activity.getPrefs().edit();
                        if (image != null) {
                            // Accepts 1 to 1048576 bytes (1 MiB).
                            if (1 > image.length || image.length >= 1048577) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode reads the dimensions without allocating pixels.
                            // Data it cannot decode leaves outWidth and outHeight non-positive,
                            // which the range check then rejects; each side must be 1 to 1024.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(image, 0, image.length, options);
                            if (1 > options.outWidth || options.outWidth >= 1025 || 1 > options.outHeight || options.outHeight >= 1025) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // Full decode, done only after the size and dimension checks pass.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                            if (bitmap == null) {
                                throw new IllegalStateException("Image illisible.");
                            }
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Re-encodes as JPEG at quality 82, so the stored photo is always the
                            // re-encoded copy and never the raw upload.
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, stream)) {
                                throw new IllegalStateException("Check failed.");
                            }
                            // Frees the bitmap's pixel memory once the JPEG bytes are in the
                            // stream.
                            bitmap.recycle();
                            photoEditor.putString("profilePhoto", Base64.encodeToString(stream.toByteArray(), 2));
                        } else {
                            // A null image clears the photo. Both commands then return the stored
                            // bytes, or null.
                            photoEditor.remove("profilePhoto");
                        }
                        if (!photoEditor.commit()) {
                            throw new IllegalStateException("Check failed.");
                        }
                    }
                    String storedPhoto = activity.getPrefs().getString("profilePhoto", null);
                    // Base64 flag 2 matches the NO_WRAP encoding used when the photo was saved.
                    res = storedPhoto != null ? Base64.decode(storedPhoto, 2) : null;
                    break;
                case "shareSplit":
                    if (!activity.unlocked) {
                        throw new IllegalStateException("Check failed.");
                    }
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", (String) call.argument("text"));
                    // The text argument may be null. The chooser is started and res stays null
                    // whether or not the user shares.
                    activity.startActivity(Intent.createChooser(intent, "Partager ma facture"));
                    res = null;
                    break;
                case "pickContact":
                    // Only one contact pick may be outstanding at a time; a non-null
                    // pendingContactResult means a pick is still open.
                    if (!activity.unlocked || activity.pendingContactResult != null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    // The return skips callback.success. onActivityResult answers this callback
                    // later with request code 904.
                    activity.startActivityForResult(new Intent("android.intent.action.PICK", CONTENT_URI), 904);
                    activity.pendingContactResult = callback;
                    return;
                case "resolveRecipient":
                    if (!activity.unlocked || storedPhone == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    String recipientPhone = call.argument("phone");
                    if (recipientPhone == null) {
                        recipientPhone = "";
                    }
                    // route defaults to an empty string here, which findRecipient then rejects as
                    // an invalid service.
                    String route = call.argument("route");
                    if (route == null) {
                        route = "";
                    }
                    // The recipient must be a well-formed number and must differ from the
                    // account's own phone.
                    if (!validator.matches(recipientPhone) || Objects.equals(recipientPhone, storedPhone)) {
                        throw new IllegalArgumentException("Choisissez un autre numéro congolais.");
                    }
                    // Expired entries are pruned before the cap check, so only live resolutions
                    // count toward the limit.
                    long currentTimeMillis = System.currentTimeMillis();
                    Iterable entries = map2.entrySet();
                    Iterator iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (((RecipientResolution) entry.getValue()).expiresAt <= currentTimeMillis) {
                            iterator.remove();
                        }
                    }
                    // Each resolution lives 300000 ms (five minutes). Fifty lookups within five
                    // minutes block the 51st until the oldest entry expires.
                    if (map2.size() >= 50) {
                        throw new IllegalArgumentException("Trop de recherches. Réessayez plus tard.");
                    }
                    // Throws for a route outside the allowed list or for a phone/route pair
                    // missing from the directory asset.
                    JSONObject recipient = activity.findRecipient(recipientPhone, route);
                    String uuid = UUID.randomUUID().toString();
                    String recipientName = recipient.getString("name");
                    // The UUID key returned as resolutionId is what post must send back for an
                    // Envoyer.
                    RecipientResolution recipientResolution = new RecipientResolution(recipientPhone, route, recipientName, currentTimeMillis + 300000);
                    map2.put(uuid, recipientResolution);
                    Pair[] pairArr = new Pair[7];
                    pairArr[0] = new Pair("resolutionId", uuid);
                    pairArr[1] = new Pair("phone", recipientPhone);
                    pairArr[2] = new Pair("route", route);
                    pairArr[3] = new Pair("name", recipient.getString("name"));
                    pairArr[4] = new Pair("expiresAt", Long.valueOf(recipientResolution.expiresAt));
                    pairArr[5] = new Pair("simulation", true);
                    pairArr[6] = new Pair("source", "Annuaire de démonstration");
                    res = MapsKt.mapOf(pairArr);
                    break;
                case "post":
                    if (!activity.unlocked || storedPhone == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    String kind = call.argument("kind");
                    if (kind == null) {
                        kind = "";
                    }
                    String peer = call.argument("peer");
                    if (peer == null) {
                        peer = "";
                    }
                    Integer amountArg = call.argument("amount");
                    // A missing amount becomes 0 and is rejected. Valid amounts run from 1 to
                    // 1000000.
                    int amount = amountArg != null ? amountArg : 0;
                    if (1 > amount || amount >= 1000001) {
                        throw new IllegalArgumentException("Montant autorisé : 1 à 1 000 000 FCFA.");
                    }
                    // Validates the peer for each kind: Envoyer needs a well-formed number other
                    // than the account's own, Retirer needs exactly "1001", and Payer needs
                    // exactly "2001". Recevoir and any other kind throw here.
                    switch (kind) {
                        case "Envoyer":
                            if (!validator.matches(peer) || Objects.equals(peer, storedPhone)) {
                                throw new IllegalArgumentException("Numéro destinataire invalide.");
                            }
                            break;
                        case "Retirer":
                            if (!Objects.equals(peer, "1001")) {
                                throw new IllegalArgumentException("Agent introuvable.");
                            }
                            break;
                        case "Payer":
                            if (!Objects.equals(peer, "2001")) {
                                throw new IllegalArgumentException("Marchand introuvable.");
                            }
                            break;
                        case "Recevoir":
                            throw new IllegalStateException("Les réceptions sont confirmées par le service de paiement.");
                        default:
                            throw new IllegalStateException("Opération inconnue.");
                    }
                    // The PIN is checked only after the peer passes, so a bad peer or amount fails
                    // without spending a PIN try.
                    if (!Objects.equals(kind, "Recevoir")) {
                        activity.verifyPin(pin);
                    }
                    long balance = activity.getPrefs().getLong("balance", 0L);
                    // Spending kinds subtract the amount, and the sum is computed in a long. For
                    // example, a balance of 5000 with an amount of 1200 gives 3800, while an
                    // amount of 6000 gives -1000 and is rejected.
                    int change = Objects.equals(kind, "Recevoir") ? amount : -amount;
                    long balanceAfter = balance + change;
                    if (balanceAfter < 0) {
                        throw new IllegalArgumentException("Solde insuffisant.");
                    }
                    JSONArray ledger = new JSONArray(activity.getPrefs().getString("entries", "[]"));
                    // ref is the first eight characters of a random UUID, and time is epoch
                    // milliseconds.
                    JSONObject ledgerEntry = new JSONObject().put("ref", StringsKt.take(UUID.randomUUID().toString(), 8)).put("kind", kind).put("peer", peer).put("amount", amount).put("balance", balanceAfter).put("time", System.currentTimeMillis());
                    switch (kind) {
                        case "Envoyer":
                            // route defaults to "Somipay" here, so a send without a route only
                            // matches a resolution that was made with route "Somipay".
                            String routeValue = call.argument("route");
                            if (routeValue == null) {
                                routeValue = "Somipay";
                            }
                            String resolutionIdValue = call.argument("resolutionId");
                            RecipientResolution recipientResolution2 = (RecipientResolution) map2.get(resolutionIdValue != null ? resolutionIdValue : "");
                            // recipientConfirmed must be exactly Boolean true, and resolutionId
                            // must name a live entry in the map.
                            if (!Objects.equals(call.argument("recipientConfirmed"), true) || recipientResolution2 == null) {
                                throw new IllegalArgumentException("Recherchez puis confirmez le nom du destinataire.");
                            }
                            // The resolution must be for the same phone and route and must not
                            // have expired since the lookup.
                            if (!Objects.equals(recipientResolution2.getPhone(), peer) || !Objects.equals(recipientResolution2.getRoute(), routeValue) || recipientResolution2.getExpiresAt() <= System.currentTimeMillis()) {
                                throw new IllegalArgumentException("Vérification expirée ou destinataire modifié. Recherchez à nouveau le nom.");
                            }
                            // Reads the directory again, so a name that changed after the lookup
                            // blocks the send.
                            if (!Objects.equals(activity.findRecipient(peer, routeValue).getString("name"), recipientResolution2.name)) {
                                throw new IllegalArgumentException("Le titulaire a changé. Recherchez à nouveau le nom.");
                            }
                            ledgerEntry.put("route", routeValue).put("recipientName", recipientResolution2.name).put("recipientPhone", peer).put("recipientSource", "Annuaire de démonstration").put("simulation", true);
                            break;
                        case "Retirer":
                            ledgerEntry.put("recipientName", "Agent Centre");
                            break;
                        case "Payer":
                            ledgerEntry.put("recipientName", "Boutique");
                            break;
                    }
                    ledger.put(ledgerEntry);
                    // Balance and ledger are saved in one commit. The resolution is removed only
                    // afterwards, so a failed save leaves it in place for a retry.
                    if (!activity.getPrefs().edit().putLong("balance", balanceAfter).putString("entries", ledger.toString()).commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    if (Objects.equals(kind, "Envoyer")) {
                        String resolutionIdValue2 = call.argument("resolutionId");
                        map2.remove(resolutionIdValue2 != null ? resolutionIdValue2 : "");
                    }
                    res = ledgerEntry.toString();
                    break;
                case "bills":
                    if (!activity.unlocked) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Returns the stored bills JSON string as is, or "[]" if none is stored.
                    res = activity.getPrefs().getString("bills", "[]");
                    break;
                case "payShare":
                    if (!activity.unlocked || storedPhone == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Parses every bill and takes the first one whose id equals the id argument.
                    // No match throws NoSuchElementException.
                    JSONArray bills = new JSONArray(activity.getPrefs().getString("bills", "[]"));
                    IntRange billIndices = RangesKt.until(0, bills.length());
                    ArrayList billList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(billIndices, 10));
                    Iterator billIterator = billIndices.iterator();
                    while (((IntIterator) billIterator).hasNext()) {
                        billList.add(bills.getJSONObject(((IntIterator) billIterator).nextInt()));
                    }
                    JSONObject bill = null;
                    for (Object candidate : billList) {
                        if (Objects.equals(((JSONObject) candidate).getString("id"), call.argument("id"))) {
                            bill = (JSONObject) candidate;
                            break;
                        }
                    }
                    if (bill == null) {
                        throw new NoSuchElementException("Collection contains no element matching the predicate.");
                    }
                    JSONArray shareArray = bill.getJSONArray("shares");
                    String person = call.argument("person");
                    // A participant can settle only their own share, so person must equal the
                    // account's phone.
                    if (!Objects.equals(person, storedPhone)) {
                        throw new IllegalArgumentException("Chaque participant doit confirmer le règlement de sa propre part.");
                    }
                    IntRange shareIndices = RangesKt.until(0, shareArray.length());
                    ArrayList shareList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(shareIndices, 10));
                    Iterator shareIterator = shareIndices.iterator();
                    while (((IntIterator) shareIterator).hasNext()) {
                        shareList.add(shareArray.getJSONObject(((IntIterator) shareIterator).nextInt()));
                    }
                    // Takes the first share whose phone equals person; none matching throws.
                    JSONObject share = null;
                    for (Object candidate : shareList) {
                        if (Objects.equals(((JSONObject) candidate).getString("phone"), person)) {
                            share = (JSONObject) candidate;
                            break;
                        }
                    }
                    if (share == null) {
                        throw new NoSuchElementException("Collection contains no element matching the predicate.");
                    }
                    // Rejects a share that is already paid, so a share is never charged twice.
                    if (share.getBoolean("paid")) {
                        throw new IllegalStateException("Part déjà réglée.");
                    }
                    SharedPreferences.Editor shareEditor = activity.getPrefs().edit();
                    if (Objects.equals(person, storedPhone)) {
                        // Checks the PIN before any balance change. The share amount is
                        // subtracted, and a negative result is rejected.
                        activity.verifyPin(pin);
                        int shareAmount = share.getInt("amount");
                        long newBalance = activity.getPrefs().getLong("balance", 0L) - shareAmount;
                        if (newBalance < 0L) {
                            throw new IllegalArgumentException("Solde insuffisant.");
                        }
                        // The ledger entry has kind SomiSplit, uses the bill title as its peer,
                        // and records billId.
                        JSONObject splitEntry = new JSONObject().put("ref", StringsKt.take(UUID.randomUUID().toString(), 8)).put("kind", "SomiSplit").put("peer", bill.getString("title")).put("amount", shareAmount).put("balance", newBalance).put("time", System.currentTimeMillis()).put("billId", bill.getString("id"));
                        shareEditor.putLong("balance", newBalance).putString("entries", new JSONArray(activity.getPrefs().getString("entries", "[]")).put(splitEntry).toString());
                    }
                    // share is the same object held inside bills, so bills.toString() carries the
                    // paid flag. Balance, ledger and bills are then saved in one commit.
                    share.put("paid", true);
                    if (!shareEditor.putString("bills", bills.toString()).commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    res = bill.toString();
                    break;
                case "createBill":
                    if (!activity.unlocked || storedPhone == null) {
                        throw new IllegalStateException("Check failed.");
                    }
                    List people = (List) call.argument("people");
                    if (people == null) {
                        people = CollectionsKt.emptyList();
                    }

                    Integer total = (Integer) call.argument("total");
                    if (total == null) {
                        total = 0;
                    }

                    String title = call.argument("title");
                    if (title == null) {
                        title = "";
                    }

                    // Leading and trailing whitespace is trimmed, and the trimmed title is the one
                    // stored.
                    String cleanTitle = StringsKt.trim((CharSequence) title).toString();
                    // The title is checked after StringsKt.trim and must be 1 to 80 characters.
                    if (1 > cleanTitle.length() || cleanTitle.length() >= 81) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // A bill needs 2 to 30 people, checked with CollectionsKt against the caller's own
                    // phone.
                    if (2 <= people.size() && people.size() < 31) {
                        // The first person must be the account's own phone, and converting the
                        // list to a set must not shrink it, which rejects duplicate phones.
                        if (!Objects.equals(CollectionsKt.first(people), storedPhone) || CollectionsKt.toSet(people).size() != people.size()) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    } else {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Iterator<?> people2 = people.iterator();
                    while (people2.hasNext()) {
                        String phonesValue = (String) people2.next();
                        // Every other person must be a well-formed number; the account's own phone
                        // is exempt from this check.
                        if (!Objects.equals(phonesValue, storedPhone) && !validator.matches(phonesValue)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }
                    // total must be at least the number of people, so every share is at least 1,
                    // and total may be at most 1000000.
                    if (people.size() > total || total >= 1000001) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    JSONArray shares = new JSONArray();
                    Iterator<?> iterator2 = people.iterator();
                    int index = 0;
                    while (iterator2.hasNext()) {
                        Object next = iterator2.next();
                        int i2 = index + 1;
                        // Guards against the index overflowing while it counts the shares.
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        // Each share gets total divided by the number of people, and the first
                        // total%n people get one more. For example, 1000 split among 3 gives 334,
                        // 333 and 333, which add back to 1000.
                        shares.put(new JSONObject().put("phone", (String) next).put("amount", (total / people.size()) + (index < total % people.size() ? 1 : 0)).put("paid", false));
                        index = i2;
                    }
                    // The bill gets a random UUID id, which payShare matches against its id
                    // argument. Every share starts unpaid.
                    JSONObject newBill = new JSONObject().put("id", UUID.randomUUID().toString()).put("title", cleanTitle).put("total", total).put("shares", shares);
                    JSONArray updatedBills = new JSONArray(activity.getPrefs().getString("bills", "[]")).put(newBill);

                    if (!activity.getPrefs().edit().putString("bills", updatedBills.toString()).commit()) {
                        throw new IllegalStateException("Check failed.");
                    }

                    res = newBill.toString();
                    break;
                default:
                    throw new IllegalStateException("Commande inconnue.");
            }
            callback.success(res);
            return;
        } catch (Exception e) {
            // An exception with no message is reported as "Opération indisponible.".
            String message = e.getMessage();
            if (message == null) {
                message = "Opération indisponible.";
            }
            callback.error("pilot", message, null);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 904 belongs to pickContact. Other results are left to the superclass.
        if (requestCode != 904) {
            return;
        }
        MethodChannel.Result callback = pendingContactResult;
        // With no pending pick there is nothing to answer.
        if (callback == null) {
            return;
        }
        // Cleared before answering, so the next pickContact is allowed even if this lookup fails.
        pendingContactResult = null;
        Uri uriData = intent != null ? intent.getData() : null;
        // A cancelled pick (result code other than -1, RESULT_OK) or missing data answers with
        // null instead of an error.
        if (resultCode != -1 || uriData == null) {

            callback.success(null);
            return;
        }
        try {
            // For Phone data rows, the data1 column holds the phone number.
            Cursor cursor = getContentResolver().query(uriData, new String[]{"display_name", "data1"}, null, null, null);
            Map contact;
            if (cursor == null) {
                contact = null;
            } else {
                try {
                    // Only the first row is read. An empty cursor answers null.
                    if (cursor.moveToFirst()) {
                        String string = cursor.getString(0);
                        Pair[] pairArr = new Pair[2];
                        pairArr[0] = new Pair("name", string);
                        String string2 = cursor.getString(1);
                        pairArr[1] = new Pair("phone", string2);
                        contact = MapsKt.mapOf(pairArr);
                    } else {
                        contact = null;
                    }
                } catch (Throwable th) {
                    // closeFinally closes the cursor and keeps the original failure as the one
                    // rethrown.
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                CloseableKt.closeFinally(cursor, null);
            }
            callback.success(contact);
        } catch (Exception e) {
            // Any query failure is reported with code "contact" and a fixed message.
            callback.error("contact", "Contact inaccessible.", null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // view is null until configureChannels runs, so a resume before then posts nothing.
        ConnectivityChannelHandler flutterView = view;
        if (flutterView != null) {
            flutterView.mainHandler.post(new BridgeRunnable(15, flutterView));
        }
    }

    /**
     * Computes an HMAC-SHA256 of the UTF-8 PIN, keyed by the keystore alias "somipay.demo.pin".
     * The key is generated on first use, and purpose 4 is KeyProperties.PURPOSE_SIGN. The 32-byte
     * result is what create stores as tag and what verifyPin compares.
     */
    public static byte[] pinDigest(String pin) {
        try {
            KeyStore instance = KeyStore.getInstance("AndroidKeyStore");

            // A keystore must be loaded before getKey; passing null loads it without a parameter.
            instance.load(null);

            Key storedKey = instance.getKey("somipay.demo.pin", null);
            SecretKey secretKey = storedKey instanceof SecretKey ? (SecretKey) storedKey : null;
            if (secretKey == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder("somipay.demo.pin", 4).build());
                secretKey = keyGenerator.generateKey();
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            byte[] bytes = pin.getBytes(Charsets.UTF_8);
            return mac.doFinal(bytes);
        } catch (Throwable e) {
            // Checked keystore and crypto exceptions are rethrown unchanged, and handleCall
            // reports their message.
            throw sneakyThrow(e);
        }
    }

    public final void verifyPin(String pin) {
        // During a block, every PIN check fails before any comparison, so no try is counted.
        if (System.currentTimeMillis() < getPrefs().getLong("blocked", 0L)) {
            throw new IllegalStateException("Patientez une minute avant de réessayer.");
        }
        // Base64 flag 0 (DEFAULT) decodes the NO_WRAP text written by create.
        byte[] bArrDecode = Base64.decode(getPrefs().getString("tag", ""), 0);
        // MessageDigest.isEqual compares the whole arrays without stopping at the first
        // difference.
        if (!MessageDigest.isEqual(bArrDecode, pinDigest(pin))) {
            int tries = getPrefs().getInt("tries", 0) + 1;
            // The stored count wraps modulo 5. On the fifth failure it is saved as 0, blocked is
            // set to now plus 60000 ms, and counting starts over once the minute passes.
            SharedPreferences.Editor editorPutInt = getPrefs().edit().putInt("tries", tries % 5);
            if (tries >= 5) {
                editorPutInt.putLong("blocked", System.currentTimeMillis() + 60000);
            }
            if (!editorPutInt.commit()) {
                throw new IllegalStateException("Check failed.");
            }
            throw new IllegalStateException(tries >= 5 ? "Trop d’essais. Patientez une minute." : "PIN incorrect.");
        }
        // A correct PIN clears both the failure count and any block.
        if (!getPrefs().edit().remove("tries").remove("blocked").commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    public final SharedPreferences getPrefs() {
        SharedPreferences pref = this.prefs;
        // Each call without a set prefs looks up the "wallet_pilot_v1" file in private mode (0).
        return pref == null ? getSharedPreferences("wallet_pilot_v1", 0) : pref;
    }

    public final JSONObject findRecipient(String phone, String route) throws IOException, JSONException {
        // Only these three services are accepted; any other route throws before the asset is read.
        if (!CollectionsKt.listOf(new String[]{"Somipay", "MTN MoMo", "Airtel Money"}).contains(route)) {
            throw new IllegalArgumentException("Service de réception invalide.");
        }
        // The bundled Flutter directory asset is read and parsed again on every call, so lookups
        // always see the packaged data.
        InputStream inputStreamOpen = getAssets().open("flutter_assets/assets/pilot/recipients.json");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStreamOpen, Charsets.UTF_8), 8192);
        String string;
        try {
            string = TextStreamsKt.readText(bufferedReader);
        } catch (Throwable th) {
            CloseableKt.closeFinally(bufferedReader, th);
            throw th;
        }
        CloseableKt.closeFinally(bufferedReader, null);
        JSONArray jSONArray = new JSONArray(string);
        IntRange indices = RangesKt.until(0, jSONArray.length());
        List list = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));

        Iterator it = indices.iterator();
        while (((IntIterator) it).hasNext()) {
            list.add(jSONArray.getJSONObject(((IntIterator) it).nextInt()));
        }
        Object objectNext = null;
        for (Object next : list) {
            // Returns the first entry whose phone and route both match. No match throws with a
            // message asking the user to check the number.
            if (Objects.equals(((JSONObject) next).getString("phone"), phone) && Objects.equals(((JSONObject) next).getString("route"), route)) {
                objectNext = next;
                break;
            }
        }
        JSONObject jSONObject = (JSONObject) objectNext;
        if (jSONObject == null) {
            throw new IllegalStateException("Aucun compte associé à ce numéro sur ce service. Vérifiez le numéro.");
        }
        return jSONObject;
    }

    /** Relance une exception vérifiée sans avoir à la déclarer. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so this throws the original Throwable as is, checked or not,
        // and never actually returns.
        throw (T) thrown;
    }
}
