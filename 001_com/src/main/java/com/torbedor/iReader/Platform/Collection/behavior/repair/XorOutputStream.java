/*
 * Wraps an output stream and XORs each byte written with a fixed constant before passing it on;
 * flush and close go straight to the wrapped stream.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 *  异或写二进制流
 */
public class XorOutputStream extends OutputStream {

	/** 真正输出值的对象 */
	private OutputStream out;
	
	public XorOutputStream(OutputStream out) {
		super();
		Objects.requireNonNull(out, "输出流不能为空！");
		this.out = out;
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
	
	@Override
	public void flush() throws IOException {
		out.flush();
	}
	
	@Override
	public void write(int b) throws IOException {
		// Only single-byte writes are overridden, so array writes inherited from OutputStream
		// reach the wrapped stream one XORed byte at a time.
		out.write(b ^ 0x133a070);
	}
}
