package com.ixlator.android.media.auxiliary;

/**
 * A codec of a channel: MIME name, RTP payload type and packet time in ms. The engine reads the
 * fields.
 */
public class CodecAC {
	String codecName = "";
	int pt;
	int maxptime = 20;

	public void setCodecMIME(String name) {
		codecName = name;
	}

	public void setCodecPt(int pt) {
		this.pt = pt;
	}

	public void setPtime(int ptime) {
		maxptime = ptime;
	}
}
