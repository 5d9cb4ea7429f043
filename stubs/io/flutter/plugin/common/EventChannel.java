// Stand-in for the engine's event channel (the Flutter host is not in this project).
package io.flutter.plugin.common;

public final class EventChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.streams.put(name, handler);
    }

    public interface StreamHandler {
        /** A listener comes. */
        void onListen(Object arguments, EventSink events);

        /** The listener goes. */
        void onCancel(Object arguments);
    }

    public interface EventSink {
        /** Sends an event. */
        void success(Object event);
    }
}
