// Stand-in for the old ExoPlayer argument checks (com.google.android.exoplayer2.util.Assertions).
package com.google.android.exoplayer2.util;

public final class Assertions {
    private Assertions() {
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
