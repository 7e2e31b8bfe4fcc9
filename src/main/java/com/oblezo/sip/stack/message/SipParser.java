/*
 * Turns raw SIP bytes into SipMessage objects. parse finds the blank line that closes the header
 * block, hands the header text to parseHead, and copies a body sized by Content-Length. read does
 * the same on a stream: it collects header bytes one at a time up to a blank line, then reads
 * exactly Content-Length more bytes. parseHead splits the lines, joins folded continuations,
 * builds a request or response through parseStartLine, and adds headers through addHeaderLine.
 * contentLength returns -1 when the header is absent, which parse treats as the rest of the
 * datagram and read treats as no body.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Parses SIP messages: parse(bytes) for a datagram (body = Content-Length bytes, or the rest
 * when absent), read(stream) for a stream transport (headers up to the empty line, then exactly
 * Content-Length bytes; absent = 0). Folded header lines and compact names are accepted.
 */
public class SipParser {
	public static SipMessage parse(byte[] data, int offset, int length) throws SipException {
		int end = offset + length;
		int hdrEnd = indexOfEmptyLine(data, offset, end);
		int bodyStart;
		if (hdrEnd < 0) {
			hdrEnd = end;
			bodyStart = end;
		} else {
			// The separator index points at the terminator of the last header line, so the body
			// starts 4 bytes later for \r\n\r\n and 2 bytes later for \n\n; with that \r at index
			// 100, bodyStart is 104.
			bodyStart = hdrEnd + (data[hdrEnd] == '\r' ? 4 : 2);
		}
		// The header text stops before the separator, so its last line carries no terminator.
		SipMessage m = parseHead(new String(data, offset, hdrEnd - offset, StandardCharsets.UTF_8));
		int cl = contentLength(m);
		int avail = end - bodyStart;
		// Any negative value, including the absent case, takes the whole remainder; a
		// Content-Length above the bytes left is an error, while a smaller one drops the trailing
		// bytes.
		if (cl < 0) {
			cl = avail;
		} else if (cl > avail) {
			throw new SipException("body shorter than Content-Length " + cl);
		}
		// A zero length leaves the raw body unset rather than an empty array.
		if (cl > 0) {
			byte[] body = new byte[cl];
			System.arraycopy(data, bodyStart, body, 0, cl);
			m.setRawBody(body);
		}
		return m;
	}

	public static SipMessage parse(String text) throws SipException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		return parse(b, 0, b.length);
	}

	/**
	 * Reads the next message from a stream, skipping CRLF keep-alives. Returns null at end of
	 * stream.
	 */
	public static SipMessage read(InputStream in) throws IOException, SipException {
		ByteArrayOutputStream head = new ByteArrayOutputStream(1024);
		int last = 0;
		int c;
		while (true) {
			c = in.read();
			if (c < 0) {
				return null;
			}
			// CR or LF bytes before the first header byte are keep-alives, and skipping them keeps
			// a lone blank line from ending an empty head.
			if (head.size() == 0 && (c == '\r' || c == '\n')) {
				continue;
			}
			head.write(c);
			// the last four bytes, to find \r\n\r\n or \n\n
			last = (last << 8) | c;
			if (last == 0x0d0a0d0a || (last & 0xffff) == 0x0a0a) {
				break;
			}
			if (head.size() > 65536) {
				throw new SipException("header too long");
			}
		}
		SipMessage m = parseHead(head.toString("UTF-8"));
		int cl = contentLength(m);
		if (cl > 0) {
			// Each read asks for at most the bytes still owed, so bytes of the next message stay
			// in the stream; the buffer is capped at 65536 bytes whatever the declared length.
			byte[] buf = new byte[Math.min(cl, 65536)];
			ByteArrayOutputStream body = new ByteArrayOutputStream(buf.length);
			int off = 0;
			while (off < cl) {
				int r = in.read(buf, 0, Math.min(buf.length, cl - off));
				if (r < 0) {
					throw new IOException("stream closed inside body");
				}
				body.write(buf, 0, r);
				off += r;
			}
			m.setRawBody(body.toByteArray());
		}
		return m;
	}

	private static int indexOfEmptyLine(byte[] d, int from, int end) {
		// Stopping at end - 1 keeps d[i + 1] in range, and the CRLF test adds its own i < end - 3
		// bound.
		for (int i = from; i < end - 1; i++) {
			if (d[i] == '\n' && d[i + 1] == '\n') {
				return i;
			}
			if (i < end - 3 && d[i] == '\r' && d[i + 1] == '\n' && d[i + 2] == '\r' && d[i + 3] == '\n') {
				return i;
			}
		}
		return -1;
	}

	private static int contentLength(SipMessage m) throws SipException {
		String v = m.getHeaderValue("Content-Length");
		if (v == null) {
			// -1 marks an absent header, which the callers treat differently from an explicit 0.
			return -1;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new SipException("bad Content-Length " + v);
		}
	}

	private static SipMessage parseHead(String head) throws SipException {
		// Splitting on an optional \r accepts both CRLF and bare LF line ends.
		String[] lines = head.split("\r?\n");
		int i = 0;
		while (i < lines.length && lines[i].trim().length() == 0) {
			i++;
		}
		if (i == lines.length) {
			throw new SipException("empty message");
		}
		SipMessage m = parseStartLine(lines[i++].trim());
		StringBuilder cur = null;
		// The loop runs one step past the last line with an empty string, so the header still held
		// in cur is flushed.
		for (; i <= lines.length; i++) {
			String l = i < lines.length ? lines[i] : "";
			// A line starting with a space or tab is appended to the pending header with a single
			// space. With nothing pending, it starts a new header line instead.
			if (l.length() > 0 && (l.charAt(0) == ' ' || l.charAt(0) == '\t') && cur != null) {
				cur.append(' ').append(l.trim());
				continue;
			}
			if (cur != null) {
				addHeaderLine(m, cur.toString());
				cur = null;
			}
			if (l.trim().length() > 0) {
				cur = new StringBuilder(l);
			}
		}
		return m;
	}

	private static void addHeaderLine(SipMessage m, String line) throws SipException {
		int colon = line.indexOf(':');
		// A colon at index 0 means an empty header name, which is rejected like a line with no
		// colon.
		if (colon <= 0) {
			throw new SipException("bad header line: " + line);
		}
		for (SipHeader h : SipHeader.parse(line.substring(0, colon), line.substring(colon + 1))) {
			m.headers.add(h);
		}
	}

	private static SipMessage parseStartLine(String l) throws SipException {
		// The limit of 3 keeps spaces inside a reason phrase, so "SIP/2.0 200 OK Fine" gives "OK
		// Fine".
		String[] p = l.split(" ", 3);
		if (p.length < 2) {
			throw new SipException("bad start line: " + l);
		}
		if (p[0].startsWith("SIP/")) {
			try {
				return new SipResponse(Integer.parseInt(p[1]), p.length > 2 ? p[2] : "");
			} catch (NumberFormatException e) {
				throw new SipException("bad status line: " + l);
			}
		}
		// A request line needs exactly a method, a URI and a version starting with "SIP/".
		if (p.length < 3 || !p[2].startsWith("SIP/")) {
			throw new SipException("bad request line: " + l);
		}
		return new SipRequest(p[0], new SipURL(p[1]));
	}
}
