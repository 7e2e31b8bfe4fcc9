package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Replaces org.jivesoftware.smack.packet.Presence of smack 3.2.1 (ahead of the jar on the class
 * path), with the members the jar's other classes and the project call on it. Adds Type.invisible,
 * which the project stores and compares as its own state: on the wire it goes as type
 * "unavailable" (servers reject "invisible").
 */
public class Presence extends Packet {

	private Type type = Type.available;
	private String status = null;
	private int priority = Integer.MIN_VALUE;
	private Mode mode = null;
	private String language;

	public Presence(Type type) {
		setType(type);
	}

	public Presence(Type type, String status, int priority, Mode mode) {
		setType(type);
		setStatus(status);
		setPriority(priority);
		setMode(mode);
	}

	public boolean isAvailable() {
		return type == Type.available;
	}

	/** Available, but away, extended away or do not disturb. */
	public boolean isAway() {
		return type == Type.available && (mode == Mode.away || mode == Mode.xa || mode == Mode.dnd);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** Integer.MIN_VALUE when not set. */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/** null when not set, which means available. */
	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<presence");
		if (getXmlns() != null) {
			buf.append(" xmlns=\"").append(getXmlns()).append("\"");
		}
		if (language != null) {
			buf.append(" xml:lang=\"").append(language).append("\"");
		}
		attribute(buf, "id", getPacketID());
		attribute(buf, "to", getTo());
		attribute(buf, "from", getFrom());
		Type wire = type == Type.invisible ? Type.unavailable : type;
		if (wire != Type.available) {
			buf.append(" type=\"").append(wire).append("\"");
		}
		buf.append(">");
		if (status != null) {
			buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		if (mode != null && mode != Mode.available) {
			buf.append("<show>").append(mode).append("</show>");
		}
		buf.append(getExtensionsXML());
		if (getError() != null) {
			buf.append(getError().toXML());
		}
		return buf.append("</presence>").toString();
	}

	private static void attribute(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
		}
	}

	public String toString() {
		StringBuilder buf = new StringBuilder(type.toString());
		if (mode != null) {
			buf.append(": ").append(mode);
		}
		if (status != null) {
			buf.append(" (").append(status).append(")");
		}
		return buf.toString();
	}

	/** Presence types; invisible is the project's own (sent as unavailable). */
	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error, invisible
	}

	/** The show element: chat, available (none), away, xa (extended away), dnd (do not disturb). */
	public enum Mode {
		chat, available, away, xa, dnd
	}
}
