/*
 * Exposes a Kryo instance plus an Output as java.io.ObjectOutput; primitive writes come from
 * DataOutputAdapter, and close, flush and writeObject all act on the inherited output field.
 */
package app.core;

import io.Output;

import java.io.IOException;
import java.io.ObjectOutput;

public class KryoObjectOutput extends DataOutputAdapter implements ObjectOutput {
    private final com.esotericsoftware.kryo.Kryo kryo;

    public KryoObjectOutput(com.esotericsoftware.kryo.Kryo kryo, Output output) {
        super(output);
        this.kryo = kryo;
    }

    @Override
    public void close() throws IOException {
        this.output.close();
    }

    @Override
    public void flush() throws IOException {
        this.output.flush();
    }

    @Override
    public void writeObject(Object obj) throws IOException {
        this.kryo.I(this.output, obj);
    }
}
