/*
 * Lets code written against java.io.DataOutput write into an io.Output; setOutput swaps the
 * target, so one wrapper can serve several outputs in turn.
 */
package app.core;

import io.Output;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Adapts a Output to DataOutput. Most calls forward unchanged, but writeBytes and writeChars
 * are built here from single-byte writes.
 */
public class DataOutputWrapper implements DataOutput, AutoCloseable {
    public Output output;

    public DataOutputWrapper(Output output){this.output=output;}
    /**
     * Closing the wrapper closes the wrapped output, so the two share one lifetime.
     */
    public void close() throws Exception {output.close();}

    public void setOutput(Output output){this.output=output;}

    public void write(int b) throws IOException {output.write(b);}

    public void writeBoolean(boolean v) throws IOException {output.writeBoolean(v);}
    public void writeByte(int v) throws IOException {output.writeByte(v);}
    /**
     * Keeps only the low 8 bits of each char, as DataOutput requires: U+00E9 becomes byte 0xE9 and
     * U+0101 becomes 0x01.
     */
    public void writeBytes(String s) throws IOException {for(int i=0,n=s.length();i<n;i++){output.write((byte)s.charAt(i));}}
    /**
     * Narrowing to char drops the upper 16 bits of v before forwarding.
     */
    public void writeChar(int v) throws IOException {output.writeChar((char)v);}
    // Each char is written high byte first, then low byte
    public void writeChars(String s) throws IOException {int n=s.length();for(int i=0;i<n;i++){char c=s.charAt(i);output.write((c>>>8)&255);output.write(c&255);}}
    public void writeDouble(double v) throws IOException {output.writeDouble(v);}
    public void writeFloat(float v) throws IOException {output.writeFloat(v);}
    public void writeInt(int v) throws IOException {output.writeInt(v);}
    public void writeLong(long v) throws IOException {output.writeLong(v);}
    public void writeShort(int v) throws IOException {output.writeShort(v);}
    public void writeUTF(String s) throws IOException {output.writeUTF(s);}

    public void write(byte[] data) throws IOException {output.write(data);}

    public void write(byte[] data, int off, int len) throws IOException {output.write(data,off,len);}
}
