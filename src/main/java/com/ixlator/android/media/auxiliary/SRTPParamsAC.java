package com.ixlator.android.media.auxiliary;

/**
 * SRTP settings; the key is passed to the engine next to the object.
 */
public class SRTPParamsAC {
	public char[] key;
}
