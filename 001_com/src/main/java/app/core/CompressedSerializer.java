/*
 * Kryo serializer that wraps a delegate: the delegate's output is deflated on write and the stream
 * is inflated before the delegate reads it, so the delegate only ever sees uncompressed streams.
 * Writing goes delegate, then a 256-byte Output, then a DeflaterOutputStream, then a
 * BufferedOutput over the real output, and ends with endChunks. Reading mirrors this with
 * BufferedInput and an InflaterInputStream. copy skips compression entirely. Writer and reader
 * must agree on noHeaders.
 */
package app.core;

import app.serial.Serializer;
import io.Input;
import io.Output;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class CompressedSerializer extends Serializer {
    private final Serializer delegate;
    /**
     * When true, the Deflater and Inflater run in nowrap mode: raw deflate with no zlib header or
     * checksum.
     */
    private boolean noHeaders = true;
    /**
     * Passed unchanged to Deflater, which accepts 0 to 9 or -1.
     */
    private int compressionLevel = 4;

    public CompressedSerializer(Serializer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        BufferedOutput buffer = new BufferedOutput(output, 256);
        Deflater deflater = new Deflater(this.compressionLevel, this.noHeaders);

        try {
            DeflaterOutputStream deflaterStream = new DeflaterOutputStream(buffer, deflater);
            Output deflaterOutput = new Output(deflaterStream, 256);
            this.delegate.write(kryo, deflaterOutput, object);
            // Pushes the bytes still held in Kryo's 256-byte buffer into the deflater; without
            // this, the tail of the object would never be compressed.
            deflaterOutput.flush();
            // finish writes the remaining compressed data without closing the wrapped buffer, so
            // endChunks can still run afterwards.
            deflaterStream.finish();
        } catch (IOException e) {
            throw new KryoException(e);
        } finally {
            // Releases the native zlib memory on both success and failure.
            deflater.end();
        }

        buffer.endChunks();
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        // The nowrap flag must match the one used on write, or inflation fails on the header.
        Inflater inflater = new Inflater(this.noHeaders);

        try {
            InflaterInputStream inflaterStream = new InflaterInputStream(new BufferedInput(input, 256), inflater);
            Input inflaterInput = new Input(inflaterStream, 256);
            return this.delegate.read(kryo, inflaterInput, type);
        } finally {
            // The inflater is ended as soon as the delegate returns, so the delegate must read
            // everything it needs inside read.
            inflater.end();
        }
    }

    @Override
    public Object copy(Kryo kryo, Object original) {
        return this.delegate.copy(kryo, original);
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public void setNoHeaders(boolean noHeaders) {
        this.noHeaders = noHeaders;
    }
}
