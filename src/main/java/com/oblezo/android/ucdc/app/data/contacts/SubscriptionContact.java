/*
 * Holds one pending subscription request, which is the requesting JID and its presence, plus
 * selected and rejected flags that start false and change only through their setters.
 */
package com.oblezo.android.ucdc.app.data.contacts;

import org.jivesoftware.smack.packet.Presence;

public class SubscriptionContact {

	private boolean isSelected;
	private boolean rejected;
	private String jid;
	private Presence presence;

	/**
	 * Both arguments are stored as given, with no null checks.
	 */
	public SubscriptionContact(String jid, Presence presence) {
		setJid(jid);
		setPresence(presence);
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setPresence(Presence presence) {
		this.presence = presence;
	}

	public Presence getPresence() {
		return presence;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	public boolean getRejected() {
		return rejected;
	}

}
