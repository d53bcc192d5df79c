/*
 * Parses and writes the binary chunk of a nine-patch image. The chunk is a non-zero flag byte,
 * three one-byte counts, seven ints of which four are padding, then the x-div, y-div and color int
 * arrays, all in native byte order. fromBytes and toBytes use the same layout, and toBytes writes
 * zeros for the three ints that fromBytes skips.
 */
package app.core;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchChunk {
    public int[] xDivs;
    public int[] yDivs;
    public int[] colors;

    public Rect padding = new Rect();

    private static void readInts(int[] chunk, ByteBuffer buffer) {
        for (int i = 0, n = chunk.length; i < n; i++) {
            chunk[i] = buffer.getInt();
        }
    }

    public static NinePatchChunk fromBytes(byte[] bytes) {
        // Native order is used both for reading and writing, so bytes written by toBytes parse
        // back on the same device.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        // A zero first byte means there is no chunk, and the method returns null.
        if (buffer.get() == 0) return null;

        NinePatchChunk chunk = new NinePatchChunk();
        // get() returns a signed byte, so a count above 127 becomes negative and array creation
        // throws.
        chunk.xDivs = new int[buffer.get()];
        chunk.yDivs = new int[buffer.get()];
        chunk.colors = new int[buffer.get()];

        // Both div counts must be non-zero and even: 4 passes, while 0 or 3 throws. Color count is
        // not checked.
        validateDivCount(chunk.xDivs.length);
        validateDivCount(chunk.yDivs.length);

        // Two ints are skipped before the padding (read left, right, top, bottom) and one more
        // after it.
        buffer.getInt();
        buffer.getInt();
        chunk.padding.left = buffer.getInt();
        chunk.padding.right = buffer.getInt();
        chunk.padding.top = buffer.getInt();
        chunk.padding.bottom = buffer.getInt();
        buffer.getInt();

        readInts(chunk.xDivs, buffer);
        readInts(chunk.yDivs, buffer);
        readInts(chunk.colors, buffer);

        return chunk;
    }

    private static void validateDivCount(int count) {
        if (count == 0 || (count & 0x1) != 0) {
            throw new RuntimeException("invalid nine-patch: " + count);
        }
    }

    public byte[] toBytes() {
        // Returns null when any array was never set, for example on a fresh instance that was not
        // parsed.
        if ((xDivs == null) || (yDivs == null) || (colors == null)) return null;

        // Example: 2 x-divs, 2 y-divs and 9 colors give 4 + 8 + 16 + 4 + 8 + 8 + 36 = 84 bytes.
        int totalSize = 1 +                       // flag byte
                1 + 1 + 1 +                 // div counts
                2 * 4 +                     // two zeroed ints
                4 * 4 +                     // padding
                1 * 4 +                     // zeroed int
                (xDivs.length) * 4 +         // 4 bytes for each int
                (yDivs.length) * 4 +         // 4 bytes for each int
                (colors.length) * 4;         // 4 bytes for each int
        ByteBuffer buffer = ByteBuffer.allocate(totalSize).order(ByteOrder.nativeOrder());

        buffer.put((byte) 1);
        // The counts are narrowed to one byte each, matching the single byte fromBytes reads per
        // count.
        buffer.put((byte) xDivs.length);
        buffer.put((byte) yDivs.length);
        buffer.put((byte) colors.length);

        buffer.putInt(0);
        buffer.putInt(0);

        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);

        buffer.putInt(0);
        for (int i = 0, n = xDivs.length; i < n; i++) {
            buffer.putInt(xDivs[i]);
        }

        for (int i = 0, n = yDivs.length; i < n; i++) {
            buffer.putInt(yDivs[i]);
        }
        for (int i = 0, n = colors.length; i < n; i++) {
            buffer.putInt(colors[i]);
        }

        return buffer.array();
    }
}
