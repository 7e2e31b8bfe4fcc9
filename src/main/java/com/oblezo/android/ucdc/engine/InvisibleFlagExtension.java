/*
 * Carries a single boolean in an XMPP packet extension, fixed at construction and read back
 * through isInvisible. It serializes as an empty element; for true, the output is <invisible
 * xmlns="invisibleFlag" flag="true"/>.
 */
package com.oblezo.android.ucdc.engine;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 
 * Packet extension carrying the flag for the XMPP invisible feature.
 * 
 */
class InvisibleFlagExtension implements PacketExtension {

	private boolean isInvisible = false;

	InvisibleFlagExtension(boolean isInvisible) {
		this.isInvisible = isInvisible;
	}

	public boolean isInvisible() {
		return isInvisible;
	}

	@Override
	public String getElementName() {
		return "invisible";
	}

	@Override
	public String getNamespace() {
		return "invisibleFlag";
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName());
		buf.append(" xmlns=\"").append(getNamespace()).append("\"");
		buf.append(" flag=\"").append(isInvisible).append("\"");
		buf.append("/>");
		return buf.toString();
	}
}
