/*
 * Implements java.io.DataInput by forwarding each primitive read to an Input that setInput can
 * replace, so one adapter can serve successive inputs. Most reads are one-to-one calls. readFully
 * converts the input's KryoException into EOFException, skipBytes narrows the skipped count to
 * int, and readLine is unsupported. close closes whichever input is current at the time.
 */
package app.core;

import io.Input;

import com.esotericsoftware.kryo.KryoException;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Adapts a Input to java.io.DataInput so that DataInput-based readers can consume it.
 * Every read goes to whatever input is current.
 */
public class KryoDataInput implements DataInput, AutoCloseable {
    /**
     * Public and non-final, so callers can read or replace it directly as well as through
     * setInput.
     */
    public Input input;

    public KryoDataInput(Input paramKryoInput) {
        this.input = paramKryoInput;
    }

    @Override // java.lang.AutoCloseable
    public void close() throws Exception {
        this.input.close();
    }

    @Override // java.io.DataInput
    public boolean readBoolean() throws IOException {
        return this.input.readBoolean();
    }

    @Override // java.io.DataInput
    public byte readByte() throws IOException {
        return this.input.readByte();
    }

    @Override // java.io.DataInput
    public char readChar() throws IOException {
        return this.input.readChar();
    }

    @Override // java.io.DataInput
    public double readDouble() throws IOException {
        return this.input.readDouble();
    }

    @Override // java.io.DataInput
    public float readFloat() throws IOException {
        return this.input.readFloat();
    }

    @Override // java.io.DataInput
    public void readFully(byte[] paramArrayOfbyte) throws IOException {
        // Routes through the three-argument form so the EOFException translation also covers
        // whole-array reads.
        readFully(paramArrayOfbyte, 0, paramArrayOfbyte.length);
    }

    @Override // java.io.DataInput
    public int readInt() throws IOException {
        return this.input.readInt();
    }

    @Override // java.io.DataInput
    public String readLine() throws UnsupportedOperationException {
        // There is no line-oriented read here; any caller of readLine gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override // java.io.DataInput
    public long readLong() throws IOException {
        return this.input.readLong();
    }

    @Override // java.io.DataInput
    public short readShort() throws IOException {
        return this.input.readShort();
    }

    /**
     * Delegates to readString, so the string format is the one Input uses.
     */
    @Override // java.io.DataInput
    public String readUTF() throws IOException {
        return this.input.readString();
    }

    @Override // java.io.DataInput
    public int readUnsignedByte() throws IOException {
        return this.input.readUnsignedByte();
    }

    @Override // java.io.DataInput
    public int readUnsignedShort() throws IOException {
        return this.input.readUnsignedShort();
    }

    public void setInput(Input paramKryoInput) {
        // Reads after this call go to the new input; the previous input is not closed here.
        this.input = paramKryoInput;
    }

    @Override // java.io.DataInput
    public int skipBytes(int paramInt) throws IOException {
        // The long returned by the input's skip is cast to int to match the DataInput signature.
        return (int) this.input.skip(paramInt);
    }

    @Override // java.io.DataInput
    public void readFully(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) throws IOException {
        try {
            this.input.readBytes(paramArrayOfbyte, paramInt1, paramInt2);
        } catch (KryoException e) {
            // Turns a KryoException from readBytes into the checked EOFException that DataInput
            // callers handle, keeping only its message; the other read methods pass on whatever
            // the input throws unchanged.
            throw new EOFException(e.getMessage());
        }
    }
}
