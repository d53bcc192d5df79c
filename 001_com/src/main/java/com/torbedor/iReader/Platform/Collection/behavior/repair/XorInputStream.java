/*
 * Wraps an input stream and XORs each byte read with the same fixed constant XorOutputStream uses;
 * close goes straight to the wrapped stream.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * 异或读取二进制流
 */
public class XorInputStream extends InputStream
{

    private InputStream in;

    public XorInputStream(InputStream in)
    {
        super();
        Objects.requireNonNull(in, "输入流不能为空！");
        this.in = in;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }

    @Override
    public int read() throws IOException
    {
        // -1 is passed through unchanged so end of stream still reads as -1; bulk reads inherited
        // from InputStream call this method once per byte.
        int b = in.read();
        // 异或取反，还原原始数据
        return b == -1 ? b : b ^ 0x133a070;
    }
}
