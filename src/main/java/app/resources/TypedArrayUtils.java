/*
 * Returns the TypedValue type constant of the attribute at the given TypedArray index.
 */
package app.resources;

import android.content.res.TypedArray;

public abstract class TypedArrayUtils {
    public static int getResourceType(TypedArray typedArray, int indexOfAttr) {
        return typedArray.getType(indexOfAttr);
    }
}
