// Stand-in for the engine's key event responder (the Flutter host is not in this project).
package app.bridge;

public interface KeyEventResponder {
    void respond(boolean handled);
}
