package com.oblezo.android.ucdc.engine;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message delivery receipt (XEP-0184, urn:xmpp:receipts): a request (no id) or the answer that
 * a message, named by its id, was received.
 */
public class VerifyMessageExtension implements PacketExtension {

	private final boolean request;
	private String id;

	public VerifyMessageExtension(boolean request) {
		this.request = request;
	}

	/** Id of the received message; null for a request. */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getElementName() {
		return request ? "request" : "received";
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:receipts";
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName());
		buf.append(" xmlns=\"").append(getNamespace()).append("\"");
		if (id != null) {
			buf.append(" id=\"").append(id).append("\"");
		}
		buf.append("/>");
		return buf.toString();
	}

	/** Reads request and received elements. */
	static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String name = parser.getName();
			VerifyMessageExtension ext = new VerifyMessageExtension(name.equals("request"));
			ext.setId(parser.getAttributeValue("", "id"));
			while (parser.next() != XmlPullParser.END_TAG || !name.equals(parser.getName())) {
				// skip to the end of the element
			}
			return ext;
		}
	}
}
