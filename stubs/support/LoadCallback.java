// Stand-in for the bundled emoji library (not in this project): told of the font load.
package support;

import app.bridge.EmojiMetadata;

public interface LoadCallback {
    void onLoaded(EmojiMetadata metadata);

    void onFailed(Throwable failure);
}
