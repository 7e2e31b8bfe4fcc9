package com.ixlator.android.media;

/**
 * Conference parameters for nSetConference. The engine mixes the channels of a conference itself
 * (RTP mixer), so no field is read.
 */
public class ConferenceParamsAC {
	public ConferenceParamsAC() {
	}
}
