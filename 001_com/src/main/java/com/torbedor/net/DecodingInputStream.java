/*
 * Reverses, byte by byte, the PacketCodec.decodeBytes transform when the stream's header carries a
 * key. The first byte read decides the format: if it equals PacketCodec.VERSION, the other seven
 * header bytes are read, and the flags supply an optional key and a stream-encoded mark. Otherwise
 * that first byte counts as data and keyState stays 0, so no transform runs. Both read methods
 * share keyState, so bytes must be consumed in order for the running state to stay in step with
 * the writer.
 */
package com.torbedor.net;

import java.io.IOException;
import java.io.InputStream;

class DecodingInputStream extends InputStream {
	
	private InputStream source;

	private byte[] singleByte = new byte[1];
	private byte[] headerBuffer = new byte[PacketCodec.HEADER_SIZE];
	private int keyState;
	private int lastByte;
	private boolean passThrough;
	private boolean streamEncoded;
	private boolean headerRead;

	public DecodingInputStream(InputStream source) {
		this.source = source;
	}

	/**
	 * Reads the seven bytes after the version byte into headerBuffer[1..7], looping because one
	 * read may return fewer bytes; a short header raises IOException. Flags are the little-endian
	 * short at 2-3 and the key is the int at 4-7; without FLAG_KEY the result is 0, which turns
	 * the transform off.
	 */
	private int readHeader(InputStream inputStream) throws IOException {
		int headerRead = 0;
		while (headerRead < PacketCodec.HEADER_SIZE - 1) {
			int n = inputStream.read(headerBuffer, 1 + headerRead, PacketCodec.HEADER_SIZE - 1 - headerRead);
			if (n == -1) {
				break;
			}
			headerRead += n;
		}
		if (headerRead != PacketCodec.HEADER_SIZE - 1) {
			throw new IOException("protocol");
		}

		int flags = PacketCodec.readShort(headerBuffer, 2);

		int k = 0;
		if ((flags & PacketCodec.FLAG_KEY) == PacketCodec.FLAG_KEY) {
			k = PacketCodec.readInt(headerBuffer, 4);
		}
		if ((flags & PacketCodec.FLAG_STREAM) == PacketCodec.FLAG_STREAM) {
			streamEncoded = true;
		}

		return k;
	}

	@Override
	public int read() throws IOException {
		InputStream inputStream = source;
		int value = inputStream.read();

		this.lastByte = value;

		if (value == -1) {
			return -1;
		}


		// Only the very first byte of the stream is checked for a header; after a header, the next
		// byte is fetched so the caller still gets a data byte.
		if (!headerRead) {
			headerRead = true;
			if (value == PacketCodec.VERSION) {
				keyState = readHeader(inputStream);
				int nextByte = inputStream.read();
				this.lastByte = nextByte;
				if (nextByte == -1) {
					return -1;
				}
			}
		}

		// Pass-through returns raw bytes unless the header marked the body as stream-encoded.
		if (passThrough && !streamEncoded) {
			return lastByte;
		}

		if (keyState != 0) {
			singleByte[0] = (byte) this.lastByte;

			// encodeBytes inverts decodeBytes for the same state sequence, and the state it
			// returns carries on to the next byte.
			keyState = PacketCodec.encodeBytes(singleByte, 0, 1, keyState);
			lastByte = singleByte[0] & 0xFF;
		}
		return lastByte;
	}
	
	public void setPassThrough() {
		this.passThrough = true;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Until the header is handled, this delegates to read() so header detection runs, and
		// returns a single byte for this call.
		if (!headerRead && length > 0) {
			int first = read();
			if (first == -1) {
				return -1;
			}
			buffer[offset] = (byte) first;
			return 1;
		}
		
		int bytesRead =  source.read(buffer,  offset, length);

		// Transforms in place only the bytes actually read, under the same pass-through rule as
		// read().
		if (keyState != 0 && bytesRead > 0 && (streamEncoded || !passThrough)) {
			keyState = PacketCodec.encodeBytes(buffer, offset, bytesRead, keyState);
		}

		return bytesRead;
	}
	
}
