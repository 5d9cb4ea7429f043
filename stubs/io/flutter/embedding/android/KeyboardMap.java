// Stand-in for the engine's key mapping (the Flutter host is not in this project): a key pair with its physical key.
package io.flutter.embedding.android;

public class KeyboardMap {
    public static class KeyPair {
        public final long physicalKey;

        public KeyPair(long physicalKey) {
            this.physicalKey = physicalKey;
        }
    }
}
