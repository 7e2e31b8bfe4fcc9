package com.ixlator.android.media;

/**
 * Echo control parameters for nSetEC. The engine's defaults are used, so no field is read.
 */
public class ECParamsAC {
	public ECParamsAC() {
	}
}
