// Stand-in for the engine's host (the Flutter host is not in this project).
package embedding;

public class EngineHost {
    public final Jni flutterJni = new Jni();

    public static class Jni {
        public boolean fontManagerPrefetched;

        public void prefetchDefaultFontManager() {
            fontManagerPrefetched = true;
        }
    }
}
