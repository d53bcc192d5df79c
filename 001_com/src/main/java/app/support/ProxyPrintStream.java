/*
 * PrintStream subclass that just passes the given stream to PrintStream.
 */
package app.support;

import java.io.OutputStream;
import java.io.PrintStream;

public class ProxyPrintStream extends PrintStream {

	public ProxyPrintStream(OutputStream stream) {
		super(stream);
	}
}
