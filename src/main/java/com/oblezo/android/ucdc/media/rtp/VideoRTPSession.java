/*
 * Video session whose only effect is marking its type as VIDEO and logging. Start, close, mute and
 * DTMF do nothing.
 */
package com.oblezo.android.ucdc.media.rtp;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.UsingCodec;

public class VideoRTPSession extends RTPSession {

	private final static String TAG = "VideoRTPSession";
	
	public VideoRTPSession(){
	}
	
	public void init() {
		Log.d(TAG, "init VideoRTPSession");
		// Runs from the RTPSession constructor after the AUDIO default, so the type ends up as
		// VIDEO.
		rtpSessionType = RTPSessionType.VIDEO;
	}
	
	public void close() {
		
	};
	
	public void start(UsingCodec remoteCodec, UsingCodec dtmfCodec, DuplexMode mode, boolean isMultiCast) {
		Log.d(TAG, "start VideoRTPSession");
	};
	
	public void setMute(boolean mute) {
		
	}
	
	public void sendDtmf(int digit, boolean useOutDtmf2833) {
		
	}
}
