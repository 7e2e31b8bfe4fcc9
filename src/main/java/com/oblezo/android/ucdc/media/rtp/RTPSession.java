/*
 * Base type for media sessions. Subclasses set their own type and behaviour in init, which the
 * constructor calls before any subclass field initializers run.
 */
package com.oblezo.android.ucdc.media.rtp;

import com.oblezo.sdp.util.UsingCodec;

public abstract class RTPSession {

	public enum RTPSessionType {AUDIO,VIDEO}
	public enum DuplexMode {
		SEND(1),
		RECEIVE(2),
		BOTH(3);
		
		int mode;
		
		DuplexMode(int mode) {
			this.mode = mode;
		}
		
		public int value(){
			return mode;
		};
	}
	

	/**
	 * Defaults to AUDIO. The value set here is in place before init runs, so subclasses may change
	 * it there.
	 */
	public RTPSessionType rtpSessionType = RTPSessionType.AUDIO;

	public RTPSession() {
		init();
	}
	
	public abstract void start(UsingCodec remoteCodec, UsingCodec dtmfCodec, DuplexMode mode, boolean isMultiCast);
	public abstract void init();
	public abstract void sendDtmf(int digit, boolean useOutDtmf2833);
	public abstract void setMute(boolean mute);
	public abstract void close();
}
