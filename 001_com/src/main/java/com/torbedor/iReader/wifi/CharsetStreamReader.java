/*
 * Decodes bytes from an input stream with a given or default charset, and replaces malformed or
 * unmappable input instead of failing. Reads go to an InputStreamReader built on that decoder.
 * Close works on the raw stream under the reader lock.
 */
package com.torbedor.iReader.wifi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class CharsetStreamReader extends Reader {
    private InputStream inputStream;
    private CharsetDecoder decoder;
    private Reader decodingReader;

    /**
     * Creates a reader that uses the default charset.
     *
     * @param in An input stream
     */
    public CharsetStreamReader(InputStream in) {
        this(in, Charset.defaultCharset()); // use default charset
    }


    public CharsetStreamReader(InputStream in, Charset charSet) {
        super(in);
        this.inputStream = in;

        // REPLACE turns bad byte sequences into replacement characters, so reads do not throw
        // coding errors on malformed input.
        decoder = charSet.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        decodingReader = new InputStreamReader(in, decoder);
    }

    @Override
    public void close() throws IOException {
        // The null checks make a second close do nothing.
        synchronized (lock) {
            if (decoder != null) {
                decoder.reset();
            }
            decoder = null;
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        }
    }

    @Override
    public int read(char[] cbuf, int offset, int length) throws IOException {
        return decodingReader.read(cbuf, offset, length);
    }
}
