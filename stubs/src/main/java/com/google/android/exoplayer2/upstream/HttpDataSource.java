// Stand-in for the old ExoPlayer HTTP data source (com.google.android.exoplayer2.upstream.HttpDataSource).
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory {
        HttpDataSource createDataSource();
    }
}
