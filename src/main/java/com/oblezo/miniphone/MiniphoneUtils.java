/*
 * Small helpers for calls: random Call-ID and tag tokens, an SDP body check, and call-state
 * questions asked over Phone's session list or of one finished Session.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.SipUtil;

public class MiniphoneUtils {
	/** Kind of a finished call for the call log. */
	public enum CallType {
		DIALED, MISSED, RECEIVED
	}

	public static String generateCallId(String signature) {
		return SipUtil.randomToken(10) + "@" + signature;
	}

	public static String generateTag() {
		return SipUtil.randomToken(6);
	}

	public static boolean hasSDPBody(SipMessage message) throws SipException {
		if (message == null)
			throw new SipException("no message");
		String type = message.getContentType();
		// Matched by prefix and case-insensitively, so "Application/SDP; charset=x" counts as SDP,
		// but a body of that type is still required.
		return message.hasBody() && type != null && type.toLowerCase().startsWith("application/sdp");
	}

	/** True if a call other than session (null = any) is still ringing, incoming or outgoing. */
	public static boolean hasOtherNotAnsweredSession(Session session) {
		for (Session s : Phone.instance().getSessions()) {
			if (s == session)
				continue;
			DialogState st = s.getState();
			// Any state other than CONFIRMED or TERMINATED counts as not answered.
			if (st != DialogState.CONFIRMED && st != DialogState.TERMINATED)
				return true;
		}
		return false;
	}

	public static CallType getTerminatedCallType(Session session) {
		// Outgoing calls are DIALED whether or not they were answered; only incoming ones are
		// split by isAnswered.
		if (!session.isIncoming())
			return CallType.DIALED;
		return session.isAnswered() ? CallType.RECEIVED : CallType.MISSED;
	}
}
