// Stand-in for the bundled emoji library (not in this project): loads the emoji font from its provider.
package emoji;

import android.content.Context;

import fonts.FontInfo;
import fonts.FontProviderHelper;

import support.LoadCallback;

public class FontLoader {
    public final Object lock = new Object();
    public final Context context;
    public final FontProviderHelper fontHelper = new FontProviderHelper();
    public final FontInfo font;
    public LoadCallback callback;
    public boolean cleanedUp;

    public FontLoader(Context context, FontInfo font, LoadCallback callback) {
        this.context = context;
        this.font = font;
        this.callback = callback;
    }

    public FontInfo fetchFont() {
        return font;
    }

    public void cleanUp() {
        synchronized (lock) {
            callback = null;
            cleanedUp = true;
        }
    }
}
