/*
 * Wraps another output stream, passing each write, flush and close through while counting the
 * bytes written and reporting the outcome to a notifier group. The count rises only after the
 * wrapped call returns. A failed call reports an error event with the count so far and then
 * rethrows. A successful close reports a loaded event with the final count, unless the notifier is
 * already done.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {
	public long count = 0;
	public final NotifierGroup notifier = new NotifierGroup();
	public final OutputStream out;

	public CountingOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void close() throws IOException {
		try {
			out.close();
			if (!notifier.isDone()) {
				notifier.dispatchLoaded(new ErrorEvent(this, count, null));
			}
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void flush() throws IOException {
		try {
			out.flush();
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	public final void recordError(Exception e) {
		if (!notifier.isDone()) notifier.dispatchError(new ErrorEvent(this, count, e));
	}

	@Override
	public void write(int c) throws IOException {
		try {
			out.write(c);
			count++;
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		try {
			out.write(b);
			count += b.length;
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			out.write(b, off, len);
			// Adds len rather than the array length, so writing 5 bytes from offset 2 of a 10-byte
			// array adds 5.
			count += len;
		} catch (IOException e) {
			recordError(e);
			throw e;
		}
	}
}
