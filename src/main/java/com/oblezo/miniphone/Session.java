/*
 * Runs one SIP call from either side. The factories outgoing and incoming build the Dialog and the
 * INVITE transaction. An outgoing call then needs startCalling, and an incoming one needs ringing,
 * accept or reject. Stack callbacks (response, the timeouts, transportError) are routed by which
 * of inviteCT, reinviteCT or referCT they belong to, and requests inside the dialog arrive through
 * inDialogRequest. All descriptions share the SDP state (remote, the matched codecs, sdpVersion),
 * and negotiate then updateUsing refresh the current and previous codec lists reported to the
 * listener.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One call: its INVITE dialog, SDP offer/answer and media state, hold (re-INVITE), transfer
 * (REFER/NOTIFY), DTMF by INFO and the end (BYE, CANCEL or a refusal).
 */
public class Session implements ClientTransactionCallbacks, ServerTransactionCallbacks {
	private static final String TAG = "Session";
	/**
	 * One shared empty list stands for "no codec in use"; it is also the start value of every
	 * using list.
	 */
	private static final List<UsingCodec> NONE = Collections.emptyList();

	private final Phone phone;
	private final Account account;
	private final boolean incoming;
	private final Dialog dialog;
	private final SipRequest initialRequest;
	private ServerTransaction inviteST;
	private ClientTransaction inviteCT;
	private ClientTransaction reinviteCT;
	private ClientTransaction referCT;
	private ReinviteDoneCallback reinviteDone;
	/** The session that got the REFER this call was made for. */
	Session transferor;

	private final Map<String, Object> properties = new HashMap<String, Object>();
	private Object userData;
	private Object media;
	/**
	 * Reset to the answer time by accept and by the first accepted 2xx, so it measures talk time
	 * once answered.
	 */
	private long startTime = System.currentTimeMillis();
	private boolean answered;
	/**
	 * Only stored for the caller; the SDP direction follows localHold instead.
	 */
	private boolean holdFlag;
	/**
	 * What the last hold() asked for; it is flipped back when that re-INVITE gets a final error
	 * response.
	 */
	private boolean localHold;
	/**
	 * Volatile because the stack's callbacks read it on other threads while hangup or end set it.
	 */
	private volatile boolean closed;
	/**
	 * Used by hangup for an incoming call not yet answered; 486 also selects the reason phrase
	 * "Busy Here".
	 */
	private int closeStatusCode = 486;
	/**
	 * Set once a 1xx above 100 arrives, so a later response timeout reports reason 2 instead of 1.
	 */
	private boolean provisional;

	private final int rtpPort;
	/**
	 * Seconds at creation, fixed for the session; every description passes it with sdpVersion,
	 * which grows by one per description.
	 */
	private final long sdpId = System.currentTimeMillis() / 1000;
	private long sdpVersion = 1;
	/**
	 * Null until a remote description is accepted; for an incoming INVITE without body this null
	 * marks a late offer.
	 */
	private OfferAnswerUtil.Media remote;
	/**
	 * Empty until negotiation, which makes offer() fall back to all of the phone's supported
	 * codecs.
	 */
	private List<SupportedCodec> audioCodecs = new ArrayList<SupportedCodec>();
	private List<SupportedCodec> dtmfCodecs = new ArrayList<SupportedCodec>();
	private List<UsingCodec> audio = NONE, prevAudio = NONE, dtmf = NONE, prevDtmf = NONE;

	private Session(Phone phone, Account account, boolean incoming, Dialog dialog, SipRequest initialRequest) {
		this.phone = phone;
		this.account = account;
		this.incoming = incoming;
		this.dialog = dialog;
		this.initialRequest = initialRequest;
		this.rtpPort = phone.nextRtpPort();
	}

	/**
	 * Builds, but does not send, the INVITE: new From tag and Call-ID, CSeq 1 and any extra
	 * headers. The session must exist before the body is made, because the offer uses its rtpPort
	 * and sdpVersion.
	 */
	static Session outgoing(Phone phone, Account account, SipURL target, String displayName,
			Map<String, List<SipHeader>> headers) throws SipException {
		SipRequest invite = new SipRequest("INVITE", target);
		From from = new From(new NameAddress(account.getDisplayName(), Phone.ownURL(account)));
		from.setTag(MiniphoneUtils.generateTag());
		invite.setFrom(from);
		invite.setTo(new To(new NameAddress(displayName, (SipURL) target.clone())));
		invite.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));
		invite.setCSeq(new CSeq(1, "INVITE"));
		if (headers != null) {
			for (List<SipHeader> l : headers.values())
				for (SipHeader h : l)
					invite.addHeader(h, false);
		}
		Session s = new Session(phone, account, false, Dialog.createClientDialog(invite), invite);
		s.useOutboundProxy();
		invite.setBody("application/sdp", s.offer(OfferAnswerUtil.SENDRECV).getBytes());
		Phone.addUserAgent(invite);
		// The transport info returned here serves both the Contact and the INVITE transaction.
		TransportInfo ti = account.usePreconfRoutes(invite);
		invite.setContact(TransportManager.getLocalContact(ti, account.getUserName()));
		// Created but not started; startCalling sends it.
		s.inviteCT = ClientTransaction.create(invite, ti, s, false, null);
		s.dialog.setInitialTransaction(s.inviteCT);
		return s;
	}

	static Session incoming(Phone phone, Account account, ServerTransaction st, SipRequest invite) {
		// The server dialog gets a freshly generated local tag; the stack's later events for this
		// INVITE come back to this session through setCallbacks.
		Session s = new Session(phone, account, true, Dialog.createServerDialog(invite, MiniphoneUtils.generateTag()), invite);
		s.inviteST = st;
		s.dialog.setInitialTransaction(st);
		s.useOutboundProxy();
		st.setCallbacks(s);
		if (invite.hasBody())
			s.remote = OfferAnswerUtil.parse(invite.getBodyAsString());
		return s;
	}

	/**
	 * A failure is only logged, and the call goes on without the outbound proxy.
	 */
	private void useOutboundProxy() {
		try {
			if (account.isUseOutboundProxy())
				dialog.setOutboundProxy(account.getTI());
		} catch (SipException e) {
			Log.e(TAG, "no outbound proxy", e);
		}
	}

	public Dialog getDialog() {
		return dialog;
	}

	public DialogState getState() {
		return dialog.getState();
	}

	public SipRequest getInitialRequest() {
		return initialRequest;
	}

	public Account getAccount() {
		return account;
	}

	boolean isIncoming() {
		return incoming;
	}

	boolean isAnswered() {
		return answered;
	}

	/** The call is established (and not ended). */
	public boolean isActive() {
		return !closed && dialog.getState() == DialogState.CONFIRMED;
	}

	public boolean isHoldFlag() {
		return holdFlag;
	}

	public void setHoldFlag(boolean holdFlag) {
		this.holdFlag = holdFlag;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public Object getMedia() {
		return media;
	}

	public void setMedia(Object media) {
		this.media = media;
	}

	/** When the call was answered (until then when it began). */
	public long getStartTime() {
		return startTime;
	}

	public void setCloseStatusCode(int code) {
		closeStatusCode = code;
	}

	public List<UsingCodec> getUsingAudioCodecs(boolean current) {
		return current ? audio : prevAudio;
	}

	public List<UsingCodec> getUsingDtmfCodecs(boolean current) {
		return current ? dtmf : prevDtmf;
	}

	/** No video is offered. */
	public List<UsingCodec> getUsingVideoCodecs(boolean current) {
		return NONE;
	}

	// ---------------------------------------------------------------- SDP

	private String localHost() {
		// The UDP listen point's host is used in the SDP whatever the account's transport is.
		return TransportManager.getListenPoint(Transport.UDP).getHost();
	}

	private String offer(String direction) {
		// Before negotiation all supported codecs are offered; afterwards only the matched ones,
		// so a hold re-offer keeps the agreed set. The DTMF list follows the same test on
		// audioCodecs.
		List<SupportedCodec> codecs = new ArrayList<SupportedCodec>(audioCodecs.isEmpty() ? phone.supportedAudioCodecs : audioCodecs);
		codecs.addAll(audioCodecs.isEmpty() ? phone.supportedDtmfCodecs : dtmfCodecs);
		// Post-increment: the first description carries version 1, the next 2, and so on.
		return OfferAnswerUtil.create(localHost(), rtpPort, sdpId, sdpVersion++, codecs, phone.audioPTime, direction, phone.zeroHostHold);
	}

	/** Takes the other side's description; false if no audio codec is common. */
	private boolean negotiate(String sdp) {
		// On no common audio codec it returns early, so remote and the codec lists keep their
		// earlier values.
		OfferAnswerUtil.Media m = OfferAnswerUtil.parse(sdp);
		List<SupportedCodec> a = OfferAnswerUtil.match(m, phone.supportedAudioCodecs);
		if (a.isEmpty())
			return false;
		remote = m;
		audioCodecs = a;
		dtmfCodecs = OfferAnswerUtil.match(m, phone.supportedDtmfCodecs);
		updateUsing();
		return true;
	}

	private void updateUsing() {
		// The old lists move to prev* so the listener can compare before and after a change.
		prevAudio = audio;
		prevDtmf = dtmf;
		// While we hold, no audio is in use; DTMF is in use only when audio is.
		audio = localHold ? NONE : OfferAnswerUtil.using(remote, audioCodecs, rtpPort, phone.audioPTime);
		dtmf = audio.isEmpty() ? NONE : OfferAnswerUtil.using(remote, dtmfCodecs, rtpPort, phone.audioPTime);
	}

	private String answer() {
		List<SupportedCodec> codecs = new ArrayList<SupportedCodec>(audioCodecs);
		codecs.addAll(dtmfCodecs);
		// The answer's direction comes from the remote direction and our own hold state.
		String dir = OfferAnswerUtil.answerDirection(remote.direction, localHold);
		return OfferAnswerUtil.create(localHost(), rtpPort, sdpId, sdpVersion++, codecs, phone.audioPTime, dir, phone.zeroHostHold);
	}

	// ---------------------------------------------------------------- outgoing call

	/** Sends the prepared INVITE. */
	public void startCalling() throws SipException {
		// The state is set before transmission, because responses may come on another thread.
		dialog.setState(DialogState.OPENING);
		inviteCT.startInitialRequestTransmission();
	}

	private void sendAck(SipResponse ok) throws SipException {
		// The ACK goes out through the INVITE transaction the 2xx belongs to, as chosen by
		// inviteOf.
		SipRequest ack = dialog.createAck(ok);
		Phone.addUserAgent(ack);
		((ClientInviteTransaction) inviteOf(ok)).sendAck(ack, dialog.getNextHopTI());
	}

	/**
	 * A response whose CSeq number equals the pending re-INVITE's belongs to reinviteCT; any other
	 * goes to the initial INVITE.
	 */
	private ClientTransaction inviteOf(SipResponse r) {
		return reinviteCT != null && r.getCSeq().getSequenceNumber() == reinviteCT.getInitialRequest().getCSeq().getSequenceNumber()
				? reinviteCT : inviteCT;
	}

	public boolean preSend(ClientTransaction ct, SipRequest request, TransportInfo ti) {
		return true;
	}

	public void response(ClientTransaction ct, SipResponse r, TransportInfo ti) {
		// Exceptions are logged so the stack's response path never sees them; for REFER only final
		// responses on an open call are reported.
		try {
			if (ct == inviteCT)
				inviteResponse(r);
			else if (ct == reinviteCT)
				reinviteResponse(r);
			else if (ct == referCT && r.getStatusCode() >= 200 && !closed) {
				if (r.isStatusCode2xx())
					phone.transferCallbacks.transferProgressCallback(this, r.getStatusCode(), true, r);
				else
					phone.transferCallbacks.transferFailedCallback(this, r.getStatusCode(), true, r);
			}
		} catch (Throwable e) {
			Log.e(TAG, "error in response " + r.getStatusCode(), e);
		}
	}

	private void inviteResponse(SipResponse r) throws SipException {
		int code = r.getStatusCode();
		// Closed here means we hung up or cancelled; a 2xx that still arrives is acknowledged and
		// then ended with BYE.
		if (closed) {
			// answered after our CANCEL: end it
			if (r.isStatusCode2xx()) {
				dialog.responseReceived(r);
				sendAck(r);
				sendBye();
			}
			return;
		}
		dialog.responseReceived(r);
		if (code < 200) {
			// A plain 100 is dropped, while 180 or 183 report progress to the listener and to any
			// transferor.
			if (code > 100) {
				provisional = true;
				phone.phoneListener.callProgress(this, code, r);
				notifyTransferor(code, r);
			}
			return;
		}
		// Any final error ends the session with reason 3, for example a 486 from the callee.
		if (code >= 300) {
			notifyTransferor(code, r);
			end(3, r);
			return;
		}
		// Once answered, a further 2xx for this INVITE is not handled again.
		if (answered)
			return;
		sendAck(r);
		// A 2xx without SDP or without a common audio codec is still acknowledged, then ended by
		// BYE with reason 7, and the transferor is told 488.
		if (!r.hasBody() || !negotiate(r.getBodyAsString())) {
			sendBye();
			notifyTransferor(488, null);
			end(7, r);
			return;
		}
		answered = true;
		startTime = System.currentTimeMillis();
		phone.phoneListener.callProgress(this, 200, r);
		phone.phoneListener.changedRTP(this, 0, true);
		notifyTransferor(200, r);
	}

	/**
	 * Provisional codes keep the link so later NOTIFYs follow, but a final code clears it, so the
	 * transferor gets only one final NOTIFY.
	 */
	private void notifyTransferor(int code, SipResponse r) {
		if (transferor != null) {
			transferor.sendReferNotify(code, r);
			if (code >= 200)
				transferor = null;
		}
	}

	public void responseTimeout(ClientTransaction ct) {
		// Reason 2 if a provisional response had come, otherwise 1.
		failed(ct, provisional ? 2 : 1);
	}

	public void proceedingTimeout(ClientTransaction ct) {
		// A stuck initial INVITE is cancelled before the session is failed with reason 2.
		if (ct == inviteCT)
			((ClientInviteTransaction) ct).cancel();
		failed(ct, 2);
	}

	public void transportError(ClientTransaction ct, Throwable error) {
		Log.e(TAG, "transport error " + this, error);
		failed(ct, 1);
	}

	/**
	 * The effect depends on the transaction: the initial INVITE ends the call, a re-INVITE only
	 * reports reinviteFail, and a REFER reports a 408 transfer failure.
	 */
	private void failed(ClientTransaction ct, int reason) {
		if (closed)
			return;
		if (ct == inviteCT) {
			notifyTransferor(408, null);
			end(reason, null);
		} else if (ct == reinviteCT) {
			reinviteCT = null;
			phone.phoneListener.reinviteFail(this, true, reason, null);
		} else if (ct == referCT) {
			phone.transferCallbacks.transferFailedCallback(this, 408, true, null);
		}
	}

	/** The call ended from the far side or the network: freed, then reported. */
	private void end(int reason, SipMessage m) {
		if (closed)
			return;
		// closed is set before anything else, so a nested or repeated end returns at once.
		closed = true;
		dialog.terminate();
		phone.freeSession(this);
		phone.phoneListener.terminated(this, reason, m);
	}

	// ---------------------------------------------------------------- incoming call

	public void ringing() throws SipException {
		respond(180, "Ringing", null);
	}

	/** Answers with 200 and our SDP answer (or offer, when the INVITE had none). */
	public void accept() throws SipException {
		String body;
		// With no remote description (INVITE without body) we send an offer, and the answer is
		// expected in the ACK.
		if (remote == null) {
			body = offer(OfferAnswerUtil.SENDRECV);
		} else {
			// Negotiates from the INVITE's body; with no common codec the call is refused with 488
			// and ended with reason 7.
			if (!negotiate(initialRequest.getBodyAsString())) {
				respond(488, "Not Acceptable Here", null);
				end(7, null);
				return;
			}
			body = answer();
		}
		answered = true;
		startTime = System.currentTimeMillis();
		respond(200, "OK", body);
		// For a late offer, changedRTP waits for ackReceived.
		if (remote != null)
			phone.phoneListener.changedRTP(this, 0, true);
	}

	/** Refuses the incoming call with code; the session ends (reason 6). */
	public void reject(int code) throws SipException {
		// Maps the phrase from the code: 486 gives "Busy Here", 603 gives "Decline", any other
		// code, e.g. 480, gives "Rejected".
		respond(code, code == 486 ? "Busy Here" : code == 603 ? "Decline" : "Rejected", null);
		end(6, null);
	}

	private void respond(int code, String reason, String sdp) throws SipException {
		SipResponse r = SipUtil.createResponse(initialRequest, code, reason, dialog.getLocalTag());
		// Contact is added only to 1xx and 2xx responses.
		if (code < 300)
			r.setContact(TransportManager.getLocalContact(TransportManager.getListenPoint(account.getTransport()), account.getUserName()));
		if (sdp != null)
			r.setBody("application/sdp", sdp.getBytes());
		Phone.addUserAgent(r);
		inviteST.sendResponse(r);
		// The dialog state follows what was sent.
		dialog.responseSent(r);
	}

	void ackReceived(SipRequest ack) {
		// late offer: the answer comes in the ACK
		if (remote == null && ack.hasBody() && !closed) {
			if (negotiate(ack.getBodyAsString()))
				phone.phoneListener.changedRTP(this, 0, true);
			else
				hangupWith(7);
		}
	}

	public void incomingCancel(ServerTransaction st, SipMessage cancel, TransportInfo ti) {
		end(4, cancel);
	}

	public void transportError(ServerTransaction st, Throwable error) {
		Log.e(TAG, "no ACK " + this, error);
		// Only an answered incoming call is hung up here, with reason 1.
		if (st == inviteST && answered)
			hangupWith(1);
	}

	private void hangupWith(int reason) {
		try {
			// A BYE that cannot be sent is only logged, and the session still ends.
			sendBye();
		} catch (SipException e) {
			Log.e(TAG, "cannot send BYE", e);
		}
		end(reason, null);
	}

	// ---------------------------------------------------------------- in the call

	void inDialogRequest(ServerTransaction st, SipRequest req) throws SipException {
		String m = req.getMethod();
		// BYE ends with reason 4. INFO, MESSAGE, OPTIONS and UPDATE get 200 with no other effect,
		// and any other method gets 405.
		if (m.equals("BYE")) {
			Phone.respond(st, req, 200, "OK");
			end(4, req);
		} else if (m.equals("INVITE")) {
			reinvite(st, req);
		} else if (m.equals("REFER")) {
			incomingRefer(st, req);
		} else if (m.equals("NOTIFY") && req.getEvent() != null && "refer".equals(req.getEvent().getEventType())) {
			Phone.respond(st, req, 200, "OK");
			referNotify(req);
		} else if (m.equals("INFO") || m.equals("MESSAGE") || m.equals("OPTIONS") || m.equals("UPDATE")) {
			Phone.respond(st, req, 200, "OK");
		} else {
			Phone.respond(st, req, 405, "Method Not Allowed");
		}
	}

	private void reinvite(ServerTransaction st, SipRequest req) throws SipException {
		String body;
		boolean newRemote = req.hasBody();
		// A re-INVITE with a body is answered from it; one without a body gets our offer, sendonly
		// while we hold.
		if (newRemote) {
			if (!negotiate(req.getBodyAsString())) {
				// On 488 the earlier negotiated state is kept, since negotiate changed nothing.
				Phone.respond(st, req, 488, "Not Acceptable Here");
				return;
			}
			body = answer();
		} else {
			body = offer(localHold ? OfferAnswerUtil.SENDONLY : OfferAnswerUtil.SENDRECV);
		}
		SipResponse r = SipUtil.createResponse(req, 200, "OK", null);
		r.setContact(TransportManager.getLocalContact(dialog.getNextHopTI(), account.getUserName()));
		r.setBody("application/sdp", body.getBytes());
		Phone.addUserAgent(r);
		st.sendResponse(r);
		// The listener hears of a change only when the far side sent a new description.
		if (newRemote) {
			phone.phoneListener.incomingReinvite(this, remote.isHold());
			phone.phoneListener.changedRTP(this, 0, false);
		}
	}

	/** Puts the call on hold (sendonly, 0.0.0.0 with zero-host hold) or back (sendrecv) by re-INVITE. */
	public void hold(boolean hold, ReinviteDoneCallback cb) throws SipException {
		// localHold is set before the offer so its direction and the later updateUsing see the new
		// state.
		localHold = hold;
		reinviteDone = cb;
		SipRequest r = dialog.createRequest("INVITE");
		r.setBody("application/sdp", offer(hold ? OfferAnswerUtil.SENDONLY : OfferAnswerUtil.SENDRECV).getBytes());
		// The transaction is stored before it starts, so its response, coming on another thread,
		// matches reinviteCT.
		reinviteCT = send(r, this);
		reinviteCT.startInitialRequestTransmission();
	}

	private void reinviteResponse(SipResponse r) throws SipException {
		int code = r.getStatusCode();
		// Provisional responses and responses after the session closed are ignored.
		if (code < 200 || closed)
			return;
		dialog.responseReceived(r);
		// The callback is cleared before it is called, so a hold() started from within it keeps
		// its own callback.
		ReinviteDoneCallback cb = reinviteDone;
		reinviteDone = null;
		if (r.isStatusCode2xx()) {
			sendAck(r);
			// When the 2xx has no usable SDP, the using lists are recomputed from the earlier
			// remote description under the new localHold.
			if (r.hasBody() && negotiate(r.getBodyAsString())) {
				phone.phoneListener.changedRTP(this, 0, false);
			} else {
				updateUsing();
				phone.phoneListener.changedRTP(this, 0, false);
			}
		} else {
			// The hold state returns to what it was before, and reinviteFail reports reason 3.
			localHold = !localHold;
			phone.phoneListener.reinviteFail(this, true, 3, r);
		}
		if (cb != null)
			cb.reinviteDone(this);
	}

	/** DTMF by INFO (application/dtmf-relay); digit 0-9, 10 = *, 11 = #. */
	public void sendInfoDtmf(int digit, int durationMs) throws SipException {
		// For example, digit 10 with 160 ms gives the body "Signal=*\r\nDuration=160\r\n".
		String signal = digit == 10 ? "*" : digit == 11 ? "#" : Integer.toString(digit);
		SipRequest r = dialog.createRequest("INFO");
		r.setBody("application/dtmf-relay", ("Signal=" + signal + "\r\nDuration=" + durationMs + "\r\n").getBytes());
		send(r, null);
	}

	/** Ends the call: BYE when established, CANCEL while calling, closeStatusCode while ringing here. */
	public void hangup(boolean reserved) {
		if (closed)
			return;
		// Marked closed first, so a 2xx arriving after the CANCEL is acknowledged and ended with
		// BYE by inviteResponse. Unlike end, this path does not call freeSession or terminated.
		closed = true;
		try {
			DialogState st = dialog.getState();
			if (st == DialogState.CONFIRMED) {
				sendBye();
			} else if (st != DialogState.TERMINATED) {
				if (incoming)
					respond(closeStatusCode, closeStatusCode == 486 ? "Busy Here" : "Terminated", null);
				else if (inviteCT instanceof ClientInviteTransaction)
					((ClientInviteTransaction) inviteCT).cancel();
			}
		} catch (Throwable e) {
			Log.e(TAG, "hangup error", e);
		}
		dialog.terminate();
	}

	/**
	 * The BYE goes through the dialog's next hop with no callbacks, so its response is not
	 * followed.
	 */
	private void sendBye() throws SipException {
		send(dialog.createRequest("BYE"), null);
	}

	/** Sends r; with callbacks the caller starts it once it has kept the transaction (answers come on another thread). */
	private ClientTransaction send(SipRequest r, ClientTransactionCallbacks cb) throws SipException {
		// Every request inside the dialog gets a Contact for the next hop's transport and the
		// User-Agent.
		TransportInfo ti = dialog.getNextHopTI();
		r.setContact(TransportManager.getLocalContact(ti, account.getUserName()));
		Phone.addUserAgent(r);
		return ClientTransaction.create(r, ti, cb, cb == null, null);
	}

	// ---------------------------------------------------------------- transfer

	void refer(String referTo) throws SipException {
		// The response to the REFER reaches response() through referCT; the transfer's progress
		// comes later in NOTIFYs handled by referNotify.
		SipRequest r = dialog.createRequest("REFER");
		r.setHeader(new SipHeader("Refer-To", referTo));
		r.setHeader(new SipHeader("Referred-By", new NameAddress(account.getDisplayName(), Phone.ownURL(account)).toString()));
		referCT = send(r, this);
		referCT.startInitialRequestTransmission();
	}

	private void referNotify(SipRequest notify) {
		// The body is a sipfrag status line: "SIP/2.0 180 Ringing" splits to code 180, which is
		// progress. A body that cannot be parsed leaves code 0, which is also reported as
		// progress.
		String frag = notify.hasBody() ? notify.getBodyAsString().trim() : "";
		int code = 0;
		try {
			code = Integer.parseInt(frag.split(" ")[1]);
		} catch (Exception e) {
			Log.w(TAG, "bad sipfrag: " + frag);
		}
		if (code < 200)
			phone.transferCallbacks.transferProgressCallback(this, code, false, notify);
		else if (code < 300)
			phone.transferCallbacks.transferSuccessCallback(this, notify);
		else
			phone.transferCallbacks.transferFailedCallback(this, code, false, notify);
	}

	private void incomingRefer(ServerTransaction st, SipRequest req) throws SipException {
		// Without Refer-To the REFER gets 400. Otherwise it gets 202 and a NOTIFY with 100, and
		// the application gets the target with the URI headers of Refer-To moved into a header
		// map.
		String referTo = req.getHeaderValue("Refer-To");
		if (referTo == null) {
			Phone.respond(st, req, 400, "Missing Refer-To");
			return;
		}
		NameAddress na = NameAddress.parse(referTo);
		Phone.respond(st, req, 202, "Accepted");
		sendReferNotify(100, null);
		Map<String, List<SipHeader>> headers = new HashMap<String, List<SipHeader>>();
		String uri = na.getAddress().toString();
		Phone.addUriHeaders(referTo, headers);
		phone.transferCallbacks.transferIncomingREFERCallback(this, uri, na.getDisplayName(), headers, req);
	}

	/** NOTIFY (Event refer) with the status of the call made for a REFER we got. */
	public void sendReferNotify(int code, SipResponse response) {
		try {
			// Without a response the phrase is derived: 100 gives "Trying", 200 gives "OK",
			// anything else "Error".
			String reason = response != null ? response.getReasonPhrase() : code == 100 ? "Trying" : code == 200 ? "OK" : "Error";
			SipRequest n = dialog.createRequest("NOTIFY");
			n.setEvent(new Event("refer"));
			// A final code ends the implicit subscription; a provisional one keeps it active for
			// 60 seconds.
			n.setHeader(new SipHeader("Subscription-State", code >= 200 ? "terminated;reason=noresource" : "active;expires=60"));
			n.setBody("message/sipfrag", ("SIP/2.0 " + code + " " + reason).getBytes());
			send(n, null);
		} catch (Throwable e) {
			Log.e(TAG, "cannot send NOTIFY", e);
		}
	}

	public String toFullString() {
		return toString() + " audio=" + audio + " dtmf=" + dtmf + " hold=" + holdFlag + " closed=" + closed;
	}

	@Override
	public String toString() {
		return "Session " + dialog.getCallId() + (incoming ? " in " : " out ") + dialog.getState();
	}
}
