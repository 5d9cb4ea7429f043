/*
 * Reads standard input one line at a time inside a Robolectric-built MainActivity and plays the
 * UI's part. Each line is a device command, a listen or cancel on an event channel, or a method
 * call sent through the activity's messenger. A method call raises the waiting count, and its
 * Result prints the answer and lowers the count. After each line, settle runs the main looper
 * until the count is zero or two seconds pass. value converts call arguments from JSON, and json
 * prints answers and events.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import io.flutter.embedding.android.FlutterActivity;

import com.cydevia.somipay_mobile.MainActivity;

import device.DeviceKeyStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.flutter.plugin.common.EventChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher's session: one line of standard input at a time, as the UI and the device. */
@RunWith(RobolectricTestRunner.class)
public class AppSession {
    /**
     * Calls sent but not yet answered: send raises it, answer lowers it, and settle polls it to
     * know when to stop idling.
     */
    private final AtomicInteger waiting = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // Registered before the activity is built and set up on the next line.
        DeviceKeyStore.register();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            // At most three words, so the JSON argument keeps its spaces: "auth login {"a": 1}"
            // gives auth, login and {"a": 1}. A blank line gives one empty word and is skipped.
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            try {
                if (words[0].equals("device")) {
                    // Device lines are split again without a limit, because a contact name may
                    // hold several words.
                    device(controller, activity, line.trim().split("\\s+"));
                } else if (words[0].equals("listen") || words[0].equals("cancel")) {
                    // A listen or cancel line without a channel throws here, and the catch below
                    // prints it.
                    String channel = channel(words[1]);
                    if (words[0].equals("listen")) {
                        ((FlutterActivity) activity).messenger.listen(channel, (EventChannel.EventSink) event -> System.out.println("event " + channel + " " + json(event)));
                    } else {
                        ((FlutterActivity) activity).messenger.cancel(channel);
                    }
                } else {
                    // The first word is the channel and the second is the method. With no third
                    // word, the call is sent with null arguments.
                    send(activity, channel(words[0]), words[1], words.length > 2 ? value(new JSONTokener(words[2]).nextValue()) : null);
                }
            } catch (Exception e) {
                // A bad line only prints "!" and the exception, and the session goes on with the
                // next line.
                System.out.println("! " + e);
            }
            // Settling after each line prints that line's answers before the next line is read.
            settle();
        }
        settle();
    }

    private static String channel(String name) {
        // A name that already carries the prefix passes through unchanged; any other name gets the
        // prefix, so "auth" becomes the prefix followed by "auth".
        return name.contains("/") && name.startsWith("somipay/") ? name : "somipay/" + name;
    }

    private void device(ActivityController<MainActivity> controller, MainActivity activity, String[] words) {
        // words[1] picks the device part and words[2] is its argument. An unknown part throws, and
        // run prints it.
        switch (words[1]) {
            case "network": Device.network(activity, words[2]); break;
            case "biometric":
                if (words[2].equals("available") || words[2].equals("unavailable")) {
                    Device.biometricAvailable(activity, words[2].equals("available"));
                } else {
                    Device.biometricPrompt(words[2]);
                }
                break;
            case "contact":
                if (words[2].equals("cancel")) {
                    Device.pickContact(activity, null, null);
                } else {
                    // The words between the part and the last word form the name: "device contact
                    // A B 123" gives the name "A B" and the number "123".
                    List<String> name = new ArrayList<>(List.of(words).subList(2, words.length - 1));
                    Device.pickContact(activity, String.join(" ", name), words[words.length - 1]);
                }
                break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "dialer": Device.dialer(activity, words[2].equals("yes")); break;
            default: throw new IllegalArgumentException("device " + words[1]);
        }
    }

    private void send(MainActivity activity, String channel, String method, Object arguments) {
        // Counted before sending, so an answer given during send itself still finds the count
        // above zero.
        waiting.incrementAndGet();
        String label = channel + " " + method + " -> ";
        ((FlutterActivity) activity).messenger.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { answer(label + json(result)); }
            @Override public void error(String code, String message, Object details) { answer(label + "error " + code + ": " + message); }
            @Override public void notImplemented() { answer(label + "not implemented"); }
        });
    }

    private void answer(String text) {
        waiting.decrementAndGet();
        System.out.println(text);
    }

    /** Runs the main looper until every call is answered, or two seconds pass (a prompt or a picker may be open). */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        do {
            // The loop idles at least once, even when nothing waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (waiting.get() > 0 && System.currentTimeMillis() < end);
        // This last idle runs whatever the final answers posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** JSON to call arguments: objects to Map, arrays to List; "@file:path" and "@base64:text" to bytes. */
    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Recursive, so nested objects and arrays are converted at every depth.
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("@file:")) {
            // substring(6) drops exactly the "@file:" marker. A missing file throws, and the line
            // prints as failed.
            return Files.readAllBytes(Paths.get(((String) json).substring(6)));
        }
        if (json instanceof String && ((String) json).startsWith("@base64:")) {
            return Base64.decode(((String) json).substring(8), Base64.NO_WRAP);
        }
        // JSONObject.NULL becomes a Java null; numbers and booleans pass through as the tokener
        // made them.
        return json == JSONObject.NULL ? null : json;
    }

    /** An answer as JSON; bytes as their size and base64. */
    private static String json(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // For example, the bytes 1, 2, 3 print as "<3 bytes, base64 AQID>".
            return JSONObject.quote("<" + bytes.length + " bytes, base64 " + Base64.encodeToString(bytes, Base64.NO_WRAP) + ">");
        }
        if (value instanceof Map) {
            List<String> fields = new ArrayList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                fields.add(JSONObject.quote(String.valueOf(entry.getKey())) + ":" + json(entry.getValue()));
            }
            return "{" + String.join(",", fields) + "}";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(json(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        // Anything else, including numbers, booleans and null, prints through String.valueOf, so
        // null prints as null.
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
