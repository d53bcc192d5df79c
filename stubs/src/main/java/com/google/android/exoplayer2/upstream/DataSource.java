// Stand-in for the old ExoPlayer data source (com.google.android.exoplayer2.upstream.DataSource); the code only hands it out.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
}
