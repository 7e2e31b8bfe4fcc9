package com.oblezo.mvutil.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the Base64 form (RFC 4648 alphabet, no line breaks) of the bytes written to it. Bytes are
 * encoded in groups of three; flush() writes the last, incomplete group with '=' padding.
 */
public class Base64EncoderStream extends FilterOutputStream {
	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private final byte[] pending = new byte[3];
	private int count = 0;

	public Base64EncoderStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		pending[count++] = (byte) b;
		if (count == 3) {
			encode();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			write(b[off + i]);
		}
	}

	@Override
	public void flush() throws IOException {
		if (count > 0) {
			encode();
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		out.close();
	}

	private void encode() throws IOException {
		int n = count;
		int bits = (pending[0] & 0xff) << 16;
		if (n > 1) bits |= (pending[1] & 0xff) << 8;
		if (n > 2) bits |= pending[2] & 0xff;
		out.write(ALPHABET[(bits >> 18) & 0x3f]);
		out.write(ALPHABET[(bits >> 12) & 0x3f]);
		out.write(n > 1 ? ALPHABET[(bits >> 6) & 0x3f] : '=');
		out.write(n > 2 ? ALPHABET[bits & 0x3f] : '=');
		count = 0;
	}
}
