package app.core;

import java.io.IOException;

/** Reads the bytes of one chunk of a video, from a file or a download in progress. */
public interface ChunkReader {
    int read(byte[] data, int offset, int len) throws IOException;

    void close();
}
