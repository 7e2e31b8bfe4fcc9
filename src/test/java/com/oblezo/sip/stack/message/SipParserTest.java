/*
 * Checks the SIP message layer. SipParser.parse builds a SipRequest or SipResponse from text,
 * typed accessors read headers such as Via, From, Contact and CSeq, and toString formats the
 * message back. SipParser.read frames messages off a byte stream by Content-Length. SipURL is
 * checked on its own in bare-host, full and cloned forms.
 */
package com.oblezo.sip.stack.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SipParserTest {
	/**
	 * The message uses compact header names, a Via folded onto a second line, a display name with
	 * a comma and a Contact list that mixes bracketed and bare forms. It also has a malformed
	 * Expires and more body text than its Content-Length of 4.
	 */
	private static final String INVITE = "INVITE sip:bob@127.0.0.1:5070;transport=udp SIP/2.0\r\n"
			+ "v: SIP/2.0/UDP 10.0.0.1:5080;branch=z9hG4bKabc;rport,\r\n"
			+ "  SIP/2.0/TCP [::1]:5081;branch=z9hG4bKdef;received=1.2.3.4\r\n"
			+ "f: \"Alice, A\" <sip:alice@127.0.0.1>;tag=1928\r\n"
			+ "t: sip:bob@127.0.0.1;tag=77\r\n"
			+ "i: a84b4c76e66710\r\n"
			+ "CSeq: 314159 INVITE\r\n"
			+ "m: <sip:alice@10.0.0.1:5080;transport=tcp>;expires=60, <sip:a2@h>,sip:a3@h;+sip.instance=\"<urn:uuid:1>\"\r\n"
			+ "Call-Info: <sip:x@y;a=b>;appearance-index=1;appearance-state=active\r\n"
			+ "Expires: oops\r\n"
			+ "c: application/sdp\r\n"
			+ "l: 4\r\n\r\nv=0\r\nignored";

	@Test
	public void parsesFoldedCompactListHeadersAndFormatsBack() throws Exception {
		SipRequest r = (SipRequest) SipParser.parse(INVITE);
		assertEquals("INVITE", r.getMethod());
		assertEquals("5070", Integer.toString(r.getRequestURL().getPort()));
		// The transport is read from the Request-URI parameter.
		assertEquals("udp", r.getRequestURL().getTransport());
		Via[] vias = r.getVias();
		// The folded Via line holds two comma-separated entries, and both are returned.
		assertEquals(2, vias.length);
		assertEquals("z9hG4bKdef", vias[1].getBranch());
		// The IPv6 host keeps its brackets, and the port after them is parsed.
		assertEquals("[::1]", vias[1].getHost());
		assertEquals(5081, vias[1].getPort());
		assertTrue(vias[0].hasParameter("rport"));
		// The comma inside the quoted display name does not split the From header.
		assertEquals("Alice, A", r.getFrom().getNameAddress().getDisplayName());
		assertEquals("1928", r.getFrom().getTag());
		// a quote escaped in the display name does not end it
		From quoted = new From("\"27\\\" screen\" <sip:tv@127.0.0.1;transport=tcp>;tag=5");
		assertEquals("5", quoted.getTag());
		assertEquals("tcp", quoted.getNameAddress().getAddress().getTransport());
		assertEquals("77", r.getTo().getTag());
		// With no angle brackets in To, the tag belongs to the header and not to the URI.
		assertNull(r.getTo().getNameAddress().getAddress().getParameter("tag"));
		assertEquals("a84b4c76e66710", r.getCallId());
		assertEquals(314159, r.getCSeq().getSequenceNumber());
		assertEquals(3, r.getContacts().length);
		// In these checks getContact(true) gives the first entry, with expires 60, and
		// getContact(false) gives the last, the bare sip:a3@h.
		assertEquals(60, r.getContact(true).getExpires());
		assertEquals("a2", r.getContacts()[1].getNameAddress().getAddress().getUserName());
		// The quoted value keeps its quotes, and the < > inside it do not start an address.
		assertEquals("\"<urn:uuid:1>\"", r.getContact(false).getParameter("+sip.instance"));
		assertEquals("sip:a3@h", r.getContact(false).getNameAddress().getAddress().toString());
		assertEquals("active", r.getCallInfos()[0].getParameter("appearance-state"));
		assertEquals("application/sdp", r.getContentType());
		// Only Content-Length bytes form the body, v=0 and CR, and the trailing text is dropped.
		assertEquals("v=0\r", r.getBodyAsString().substring(0, 4));
		assertEquals(4, r.getBody().length);
		// Expires is checked only when read, so the bad value throws SipException here and not
		// during parse.
		try {
			r.getExpires();
			fail("malformed Expires accepted");
		} catch (SipException expected) {
		}
		// format and parse again: same message
		String text = r.toString();
		// Formatting writes full header names, so the compact f: comes back as From:.
		assertTrue(text, text.contains("From: \"Alice, A\" <sip:alice@127.0.0.1>;tag=1928\r\n"));
		assertTrue(text, text.contains("Content-Length: 4\r\n\r\nv=0\r"));
		SipRequest again = (SipRequest) SipParser.parse(text);
		// A second parse and toString gives identical text, so formatting is stable.
		assertEquals(text, again.toString());
	}

	@Test
	public void streamFramingUsesContentLength() throws Exception {
		SipResponse ok = new SipResponse(200, "OK");
		ok.setCallId("c1");
		ok.setCSeq(new CSeq(2, "MESSAGE"));
		ok.setBody("text/plain", "hello".getBytes(StandardCharsets.UTF_8));
		SipResponse ringing = new SipResponse(180, "Ringing");
		ringing.setCallId("c2");
		byte[] a = ok.toBytes();
		byte[] b = ringing.toBytes();
		// Two extra bytes at the front hold a bare CRLF, which read must skip before the first
		// message.
		byte[] all = new byte[a.length + b.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(a, 0, all, 2, a.length);
		System.arraycopy(b, 0, all, 2 + a.length, b.length);
		ByteArrayInputStream in = new ByteArrayInputStream(all);
		// read stops at the body end given by Content-Length, leaving the 180 next in the stream.
		SipResponse r1 = (SipResponse) SipParser.read(in);
		assertEquals(200, r1.getStatusCode());
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), r1.getBody());
		SipResponse r2 = (SipResponse) SipParser.read(in);
		assertEquals("c2", r2.getCallId());
		// A response without a body has a null body, not an empty array.
		assertNull(r2.getBody());
		// At the end of the stream read returns null.
		assertNull(SipParser.read(in));
		// a datagram shorter than its Content-Length is refused
		try {
			SipParser.parse("MESSAGE sip:a@b SIP/2.0\r\nContent-Length: 10\r\n\r\nabc");
			fail("short body accepted");
		} catch (SipException expected) {
		}
	}

	@Test
	public void urlForms() throws Exception {
		SipURL host = new SipURL("127.0.0.1:5060");
		// With no scheme the text is taken as host and port, and the protocol stays null until
		// set.
		assertNull(host.getProtocol());
		assertEquals(5060, host.getPort());
		host.setProtocol("sip");
		host.setUserName("1234");
		assertEquals("sip:1234@127.0.0.1:5060", host.toString());
		// The part after the colon in the user part is not kept in the user name. The transport
		// value is lowercased, lr is a parameter without a value, and the part after ? is kept as
		// written, still escaped.
		SipURL full = new SipURL("sips:bob:pw@example.com;lr;transport=TCP?Replaces=a%40b");
		assertEquals("bob", full.getUserName());
		assertEquals("tcp", full.getTransport());
		assertTrue(full.hasParameter("lr"));
		assertEquals("Replaces=a%40b", full.getHeaders());
		// Renaming the clone leaves the original's user name unchanged.
		SipURL copy = (SipURL) full.clone();
		copy.setUserName("carol");
		assertEquals("bob", full.getUserName());
		// A bare number with no @ is read as a host.
		assertEquals("1234", new SipURL("1234").getHost());
	}
}
