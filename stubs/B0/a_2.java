// Stand-in for the engine's messenger (the Flutter host is not in this project): routes calls and event subscriptions by channel name.
package B0;

import android.util.Log;

import channels.CallHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import l2.g_2;
import l2.h_2;

public final class a_2 {
    public final Map<String, CallHandler> handlers = new HashMap<>();
    public final Map<String, h_2> streams = new HashMap<>();

    /** Hands the call to the channel's handler; a handler that throws leaves the call unanswered. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onCall(call, reply);
        } catch (Exception e) {
            Log.e("Messenger", "Handler of " + channel + " failed on " + call.method, e);
        }
    }

    /** A listener comes: the channel's stream handler gets the sink. */
    public void listen(String channel, g_2 sink) {
        streams.get(channel).v0(sink);
    }

    /** The listener goes. */
    public void cancel(String channel) {
        streams.get(channel).h0();
    }
}
