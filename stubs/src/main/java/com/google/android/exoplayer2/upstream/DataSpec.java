// Stand-in for the old ExoPlayer data range descriptor (com.google.android.exoplayer2.upstream.DataSpec); the code only passes it on.
package com.google.android.exoplayer2.upstream;

public final class DataSpec {
}
