// Stand-in for the engine's method channel types (the Flutter host is not in this project): the reply of a call.
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }
}
