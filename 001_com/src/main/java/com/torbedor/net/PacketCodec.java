/*
 * Frames a payload behind an eight-byte header and provides paired byte transforms and
 * little-endian integer helpers. buildPacket writes the version, header size, flags and a seed
 * into the header, then transforms the payload in place with decodeBytes. DecodingInputStream
 * applies encodeBytes, which exactly inverts decodeBytes when started from the same state. Both
 * transforms step an int state once per byte and return it, so a caller can continue across
 * chunks.
 */
package com.torbedor.net;

class PacketCodec {

	public static final short VERSION = 1;
	public static final short HEADER_SIZE = 8;

	public static final short FLAG_SIGNED = 0x01;
	public static final short FLAG_KEY = 0x02;
	public static final short FLAG_STREAM = 0x04;

	private byte[] buffer = new byte[HEADER_SIZE];
	private int keyState;
	
	private boolean headerParsed;
	
	/**
	 * For each byte: advance the state, XOR with bits 16-23 of the new state, invert, then move
	 * bits 0-2 to 5-7, bits 3-5 to 2-4 and bits 6-7 to 0-1. For example, the permutation maps 0x01
	 * to 0x20.
	 */
	public static int encodeBytes(byte[] bytes, int offset, int len, int k) {
		
		for (int i = offset; i < len + offset; i++) {
			int value = bytes[i];
			k = k * 215065 + 6623931;
			value = (byte) (value ^ ((byte) (k>>>16) & 0xFF));
			value = (byte) (~value);
			value = ((((value & 7) & 0xFF) << 5) | (((value & 0x38) & 0xFF) >>> 1) | (((value & 0xC0) & 0xFF) >>> 6));
			bytes[i] = (byte)value;
		}
		return k;
	}
	
	/**
	 * Runs the steps of encodeBytes backwards: bits 0-1 go to 6-7, 2-4 to 3-5 and 5-7 to 0-2 (so
	 * 0x20 returns to 0x01), then the byte is inverted and XORed with the same state byte.
	 */
	public static int decodeBytes(byte[] bytes, int offset, int len, int k) {
		
		for (int i = offset; i < len + offset; i++) {
			int value = bytes[i];
			
			k = k * 215065 + 6623931;
			value = (byte) ((((value & 3) & 0xFF) << 6) | (((value & 0x1C) & 0xFF) << 1) | (((value & 0xE0) & 0xFF) >>> 5));
			value = (byte) (~value);
			value = (byte) (value ^ ((byte) (k>>>16) & 0xFF));
			bytes[i] = (byte)value;
		}
		return k;
	}
	
	/**
	 * Stores the value little-endian, so 0x01020304 is written as 04 03 02 01 starting at index.
	 */
	public static void writeInt(byte[] buffer, int index, int value) {
		buffer[index + 0] = (byte)(value & 0xFF);
		buffer[index + 1] = (byte)(value>>>8 & 0xFF);
		buffer[index + 2] = (byte)(value>>>16 & 0xFF);
		buffer[index + 3] = (byte)(value>>>24);
	}
	
	public static short readShort(byte[] buffer, int index) {
		return (short) ((buffer[index] & 0xFF) | ((buffer[index + 1] & 0xFF)<<8));
	}

	public static void writeShort(byte[] buffer, int index, short value) {
		buffer[index + 0] = (byte)(value & 0xFF);
		buffer[index + 1] = (byte)(value>>>8 & 0xFF);
	}

	/**
	 * Reads back the little-endian layout that writeInt produces.
	 */
	public static int readInt(byte[] buffer, int index) {
		return buffer[index] & 0xFF | ((buffer[index + 1]&0xFF)<<8) | ((buffer[index + 2]&0xFF)<<16) | ((buffer[index + 3]&0xFF)<<24) ;
	}
	
	/**
	 * Header layout is byte 0 version, byte 1 header size, bytes 2-3 flags and bytes 4-7 the seed;
	 * a 10-byte input yields an 18-byte packet.
	 */
	public static byte[] buildPacket(byte[] input, boolean encode) {
		int length = input.length;
		byte[] output = new byte[length + HEADER_SIZE];

		output[0] = (byte) VERSION;
		output[1] = (byte)HEADER_SIZE;
		
		short flags = encode ? FLAG_SIGNED : 0;

		writeShort(output, 2, flags);

		int k = 572146543;
		writeInt(output, 4, k);
		
		System.arraycopy(input, 0, output, HEADER_SIZE, length);
		if (encode) {
			decodeBytes(output, HEADER_SIZE, length, k);
		} else {
			System.arraycopy(input, 0, output, HEADER_SIZE, length);
		}
		return output;
	}
	
	public void reset() {
		keyState = 0;
	}


	
}
