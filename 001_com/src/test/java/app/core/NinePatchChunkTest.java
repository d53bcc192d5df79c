package app.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NinePatchChunkTest {

    /** Padding goes out in the platform's order (left, right, top, bottom) and reads back the same. */
    @Test
    public void ninePatchPaddingRoundTrips() {
        NinePatchChunk chunk = new NinePatchChunk();
        chunk.xDivs = new int[]{1, 2};
        chunk.yDivs = new int[]{0, 5};
        chunk.colors = new int[]{1, 1, 1};
        chunk.padding.set(1, 2, 3, 4);
        assertEquals(new Rect(1, 2, 3, 4), NinePatchChunk.fromBytes(chunk.toBytes()).padding);
    }
}
