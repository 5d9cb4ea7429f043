// Stand-in for the engine's messenger (the Flutter host is not in this project): routes calls and event subscriptions by channel name.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();

    /** Hands the call to the channel's handler; a handler that throws leaves the call unanswered. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (Exception e) {
            Log.e("Messenger", "Handler of " + channel + " failed on " + call.method, e);
        }
    }

    /** A listener comes: the channel's stream handler gets the sink. */
    public void listen(String channel, EventChannel.EventSink sink) {
        streams.get(channel).onListen(null, sink);
    }

    /** The listener goes. */
    public void cancel(String channel) {
        streams.get(channel).onCancel(null);
    }
}
