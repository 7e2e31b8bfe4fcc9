/*
 * Identifies a dialog by value, as Dialog.getDialogId builds it from the Call-ID and both tags.
 */
package com.oblezo.sip.stack.dialog;

/**
 * Dialog identifier (RFC 3261 §12): Call-ID, local tag, remote tag (null until known).
 */
public class DialogId {
	private final String callId;
	private final String localTag;
	private final String remoteTag;

	public DialogId(String callId, String localTag, String remoteTag) {
		this.callId = callId;
		this.localTag = localTag;
		this.remoteTag = remoteTag;
	}

	public String getCallId() {
		return callId;
	}

	public String getLocalTag() {
		return localTag;
	}

	public String getRemoteTag() {
		return remoteTag;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DialogId)) {
			return false;
		}
		DialogId d = (DialogId) o;
		// A null tag matches only another null, so an id taken before the remote tag is known
		// differs from one taken after.
		return callId.equals(d.callId) && eq(localTag, d.localTag) && eq(remoteTag, d.remoteTag);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Hashing the Call-ID alone keeps equal ids in one bucket whatever their tags.
		return callId.hashCode();
	}

	@Override
	public String toString() {
		return callId + ";local=" + localTag + ";remote=" + remoteTag;
	}
}
