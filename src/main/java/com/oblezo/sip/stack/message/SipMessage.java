package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * RFC 3261 message: ordered headers plus body. Typed getters return null when the header is
 * absent. toBytes() formats it with a Content-Length matching the body; SipParser parses it.
 */
public abstract class SipMessage {
	protected final List<SipHeader> headers = new ArrayList<SipHeader>();
	private byte[] body;

	/** Start line without CRLF. */
	public abstract String getStartLine();

	public List<SipHeader> getHeaders() {
		return headers;
	}

	/** All headers of that name, in order (compact names accepted). */
	public List<SipHeader> getHeaders(String name) {
		List<SipHeader> out = new ArrayList<SipHeader>();
		for (SipHeader h : headers) {
			if (h.hasName(name)) {
				out.add(h);
			}
		}
		return out;
	}

	/** First header of that name or null. */
	public SipHeader getHeader(String name) {
		for (SipHeader h : headers) {
			if (h.hasName(name)) {
				return h;
			}
		}
		return null;
	}

	public boolean hasHeader(String name) {
		return getHeader(name) != null;
	}

	/** Value of the first header of that name, or null. */
	public String getHeaderValue(String name) {
		SipHeader h = getHeader(name);
		return h == null ? null : h.getValue();
	}

	/** Replaces all headers of the same name by this one (at the place of the first). */
	public void setHeader(SipHeader header) {
		int at = -1;
		for (int i = headers.size() - 1; i >= 0; i--) {
			if (headers.get(i).hasName(header.getName())) {
				headers.remove(i);
				at = i;
			}
		}
		if (at < 0) {
			headers.add(header);
		} else {
			headers.add(at, header);
		}
	}

	/** Adds a header above (top) or below the others of its name; appended if none. */
	public void addHeader(SipHeader header, boolean top) {
		int first = -1;
		int last = -1;
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).hasName(header.getName())) {
				if (first < 0) {
					first = i;
				}
				last = i;
			}
		}
		if (first < 0) {
			headers.add(header);
		} else {
			headers.add(top ? first : last + 1, header);
		}
	}

	public void removeHeaders(String name) {
		for (int i = headers.size() - 1; i >= 0; i--) {
			if (headers.get(i).hasName(name)) {
				headers.remove(i);
			}
		}
	}

	public void removeHeader(SipHeader header) {
		headers.remove(header);
	}

	@SuppressWarnings("unchecked")
	private <T> T typed(String name, Class<T> cls) {
		SipHeader h = getHeader(name);
		return cls.isInstance(h) ? (T) h : null;
	}

	@SuppressWarnings("unchecked")
	private <T> T[] all(String name, T[] arr) {
		List<T> out = new ArrayList<T>();
		for (SipHeader h : headers) {
			if (h.hasName(name) && arr.getClass().getComponentType().isInstance(h)) {
				out.add((T) h);
			}
		}
		return out.toArray(arr);
	}

	public String getCallId() {
		return getHeaderValue("Call-ID");
	}

	public void setCallId(String callId) {
		setHeader(new SipHeader("Call-ID", callId));
	}

	public From getFrom() {
		return typed("From", From.class);
	}

	public void setFrom(From from) {
		setHeader(from);
	}

	public To getTo() {
		return typed("To", To.class);
	}

	public void setTo(To to) {
		setHeader(to);
	}

	public CSeq getCSeq() {
		return typed("CSeq", CSeq.class);
	}

	public void setCSeq(CSeq cseq) {
		setHeader(cseq);
	}

	public Via getTopVia() {
		return typed("Via", Via.class);
	}

	public Via[] getVias() {
		return all("Via", new Via[0]);
	}

	/** Expires header or null when absent; SipException when its value is not a number. */
	public Expires getExpires() throws SipException {
		SipHeader h = getHeader("Expires");
		if (h != null && !(h instanceof Expires)) {
			throw new SipException("bad Expires: " + h.getValue());
		}
		return (Expires) h;
	}

	public void setExpires(Expires expires) {
		setHeader(expires);
	}

	public boolean hasExpires() {
		return getHeader("Expires") instanceof Expires;
	}

	/** Top (first) or bottom Contact, null if none. */
	public Contact getContact(boolean top) {
		Contact[] c = getContacts();
		return c.length == 0 ? null : c[top ? 0 : c.length - 1];
	}

	public Contact[] getContacts() {
		return all("Contact", new Contact[0]);
	}

	public void setContact(Contact contact) {
		setHeader(contact);
	}

	public Route[] getRoutes() {
		return all("Route", new Route[0]);
	}

	public RecordRoute[] getRecordRoutes() {
		return all("Record-Route", new RecordRoute[0]);
	}

	public void setUserAgent(String userAgent) {
		if (userAgent == null) {
			removeHeaders("User-Agent");
		} else {
			setHeader(new SipHeader("User-Agent", userAgent));
		}
	}

	public Event getEvent() {
		return typed("Event", Event.class);
	}

	public void setEvent(Event event) {
		setHeader(event);
	}

	public CallInfo[] getCallInfos() {
		return all("Call-Info", new CallInfo[0]);
	}

	public byte[] getBody() {
		return body;
	}

	public boolean hasBody() {
		return body != null && body.length > 0;
	}

	public String getBodyAsString() {
		return body == null ? "" : new String(body, StandardCharsets.UTF_8);
	}

	/** Content-Type value without parameters, lower-case, or null. */
	public String getContentType() {
		String ct = getHeaderValue("Content-Type");
		if (ct == null) {
			return null;
		}
		int semi = ct.indexOf(';');
		return (semi < 0 ? ct : ct.substring(0, semi)).trim().toLowerCase();
	}

	/** Sets body and Content-Type (type null or empty body removes both). */
	public void setBody(String contentType, byte[] body) {
		if (body == null || body.length == 0 || contentType == null) {
			this.body = null;
			removeHeaders("Content-Type");
		} else {
			this.body = body;
			setHeader(new SipHeader("Content-Type", contentType));
		}
	}

	void setRawBody(byte[] body) {
		this.body = body;
	}

	/** The message with Content-Length set to the body length. */
	public byte[] toBytes() {
		StringBuilder sb = new StringBuilder(512);
		sb.append(getStartLine()).append("\r\n");
		for (SipHeader h : headers) {
			if (!h.hasName("Content-Length")) {
				sb.append(h.toString()).append("\r\n");
			}
		}
		int len = body == null ? 0 : body.length;
		sb.append("Content-Length: ").append(len).append("\r\n\r\n");
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[head.length + len];
		System.arraycopy(head, 0, out, 0, head.length);
		if (len > 0) {
			System.arraycopy(body, 0, out, head.length, len);
		}
		return out;
	}

	@Override
	public String toString() {
		return new String(toBytes(), StandardCharsets.UTF_8);
	}

	/** Copies every header of that name from another message, in order. */
	public void copyHeaders(SipMessage from, String name) {
		for (SipHeader h : from.getHeaders(name)) {
			headers.add(h);
		}
	}
}
