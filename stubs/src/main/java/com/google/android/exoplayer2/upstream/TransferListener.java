// Stand-in for the old generic ExoPlayer transfer listener (com.google.android.exoplayer2.upstream.TransferListener<S>).
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
