// Stand-in for the engine's startup (the Flutter host is not in this project).
package engine;

public class EngineStartup {
    public final Object host;

    public EngineStartup(Object host) {
        this.host = host;
    }
}
