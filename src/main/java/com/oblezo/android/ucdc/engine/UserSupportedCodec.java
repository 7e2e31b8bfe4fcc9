/*
 * Pairs an SDP supported codec with a user on/off flag; a new instance starts enabled and holds no
 * codec until setCodec.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.sdp.util.SupportedCodec;

public class UserSupportedCodec {
	private SupportedCodec codec;
	private boolean enabled = true;

	public UserSupportedCodec() {
	}

	public void setCodec(SupportedCodec codec) {
		this.codec = codec;
	}

	public SupportedCodec getCodec() {
		return codec;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
