// Stand-in for the engine's method call handler type (the Flutter host is not in this project).
package channels;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public interface CallHandler {
    void onCall(MethodCall call, MethodChannel.Result result) throws Exception;
}
