/*
 * Test harness that boots MainActivity under Robolectric and talks to it over its message channels
 * the way the Flutter side would. Every call goes to "somipay/<channel>" through the activity's
 * messenger with a Reply as the result sink. send returns immediately, while call and Reply.await
 * pump the main looper until an answer arrives or time runs out. serve starts the wallet server
 * and writes its address into the app's meta-data, which is why the tests call it before building
 * a Channels.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;

import com.cydevia.somipay_mobile.MainActivity;

import device.DeviceKeyStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import server.WalletServer;

import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the host does and sends calls over its channels, as the UI would. */
public final class Channels {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Channels() {
        DeviceKeyStore.register();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the server stand-in on the given port (0: a free one) and points the app's API URL meta-data at it. */
    public static WalletServer serve(int port) throws Exception {
        WalletServer server = new WalletServer(port, Paths.get("stubs/server/seed.json"));
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName)
                .applicationInfo.metaData.putString("com.cydevia.somipay.API_URL", "http://127.0.0.1:" + server.port() + "/api/");
        return server;
    }

    /** Sends a call and waits for the answer, running the main looper meanwhile. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = send(channel, method, arguments);
        reply.await();
        return reply;
    }

    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        ((FlutterActivity) activity).messenger.send("somipay/" + channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /**
     * Holds one outcome: value on success, code and message on error, or the notImplemented flag;
     * done is what tells await to stop.
     */
    public static final class Reply implements MethodChannel.Result {
        public boolean done;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        @Override public void success(Object result) { value = result; done = true; }
        @Override public void error(String errorCode, String errorMessage, Object details) { code = errorCode; message = errorMessage; done = true; }
        @Override public void notImplemented() { notImplemented = true; done = true; }

        public Reply await() {
            // Waits at most 10 seconds of wall time; on timeout it returns with done still false
            // rather than throwing, so the caller sees a null value and a null code.
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                // Idling runs work posted to the main thread, such as replies delivered there;
                // yield gives other threads a turn between polls.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            // One last idle drains work posted as the reply came in, so effects that follow the
            // reply are visible to the caller.
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        @Override public String toString() {
            // Text for assertion messages: notImplemented wins, then "code: message" if an error
            // was seen, otherwise the success value.
            return notImplemented ? "not implemented" : code != null ? code + ": " + message : String.valueOf(value);
        }
    }
}
