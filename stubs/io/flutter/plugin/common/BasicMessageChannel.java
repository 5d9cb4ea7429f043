// Stand-in for the engine's message channel types (the Flutter host is not in this project): the reply to a message.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
