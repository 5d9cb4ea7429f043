// Stand-in for the bundled emoji library (not in this project): reads the font's metadata.
package support;

import java.nio.ByteBuffer;

public final class MetadataParser {
    /** The sfnt header's table count. */
    public static Object parse(ByteBuffer buffer) {
        return buffer.getShort(4) & 0xffff;
    }
}
