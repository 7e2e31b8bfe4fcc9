/*
 * Keeps an ordered list of RTP sessions, guarded by this object's lock for add, get and close.
 * reinitSessions swaps each entry for a new session of the same type. It does not close the old
 * ones first.
 */
package com.oblezo.android.ucdc.media.rtp;

import java.util.ArrayList;
import java.util.List;

public class MediaRTPSessions {

	private List<RTPSession> mediaRTPSessionsList = new ArrayList<RTPSession>();
	
	public synchronized void addRTPSession(RTPSession rtpSession) {
		mediaRTPSessionsList.add(rtpSession);
	}

	public synchronized List<RTPSession> getRTPSessionsList() {
		// Returns the live list, not a copy, so changes made by callers show up here.
		return mediaRTPSessionsList;
	}

	public synchronized void closeAllSessions() {
		for (RTPSession rtpSession : mediaRTPSessionsList) {
			rtpSession.close();
		}
	}
	
	public void reinitSessions() {
		for (int i = 0; i < mediaRTPSessionsList.size(); i++) {
			RTPSession rtpSession = mediaRTPSessionsList.get(i);
			// AUDIO entries become a new AudioRTPSession, and every other type becomes a new
			// VideoRTPSession.
			if(rtpSession.rtpSessionType == RTPSession.RTPSessionType.AUDIO) {
				mediaRTPSessionsList.set(i, new AudioRTPSession());
			}
			else {
				mediaRTPSessionsList.set(i, new VideoRTPSession());
			}
		}
	}
	
}
