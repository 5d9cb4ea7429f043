// Stand-in for the bundled emoji library (not in this project): a loaded emoji font and its metadata.
package app.bridge;

import android.graphics.Typeface;

public class EmojiMetadata {
    public final Typeface typeface;
    public final Object parsed;

    public EmojiMetadata(Typeface typeface, Object parsed) {
        this.typeface = typeface;
        this.parsed = parsed;
    }
}
