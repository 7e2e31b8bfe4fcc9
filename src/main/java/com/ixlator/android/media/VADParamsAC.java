package com.ixlator.android.media;

/**
 * Voice activity detection parameters for nSetVad. The engine's defaults are used, so no field is
 * read.
 */
public class VADParamsAC {
	public VADParamsAC() {
	}
}
