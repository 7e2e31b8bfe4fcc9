package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;

/**
 * Events of the phone: registration, calls and their media.
 * terminated reasons: 1 no response, 2 no final response, 3 bad response, 4 remote hangup,
 * 5 local hangup, 6 local reject, 7 no common codecs.
 */
public interface PhoneListener {
	void callProgress(Session session, int statusCode, SipResponse response);

	void changedRTP(Session session, int oldDefaultGateway, boolean isInitialInvite);

	void incomingPRACK(Session session, SipRequest prack, SipResponse ok);

	void incomingReinvite(Session session, boolean isOnHold);

	void incomingSession(Session session, Session replacedSession);

	void loginInProgress(Account account);

	void loginStateChanged(Account account, int newState, int oldState, int reason, SipResponse response);

	int redirectConfirmation(Session session, String[] remoteURICandidates);

	void terminated(Session session, int reason, SipMessage message);

	void reinviteFail(Session session, boolean isReinvite, int reason, SipResponse response);
}
