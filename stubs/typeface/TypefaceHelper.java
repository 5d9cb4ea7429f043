// Stand-in for the bundled typeface compat library (not in this project): makes a typeface from a font file.
package typeface;

import android.content.Context;
import android.graphics.Typeface;

import fonts.FontInfo;

import java.io.File;

public class TypefaceHelper {
    public static final TypefaceHelper impl = new TypefaceHelper();

    public Typeface createTypeface(Context context, FontInfo[] fonts, int style) {
        File file = new File(fonts[0].uri.getPath());
        return file.isFile() ? Typeface.create(Typeface.createFromFile(file), style) : null;
    }
}
