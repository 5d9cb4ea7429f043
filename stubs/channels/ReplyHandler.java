// Stand-in for the engine's reply handler type (the Flutter host is not in this project).
package channels;

public interface ReplyHandler {
    void reply(Object message);
}
