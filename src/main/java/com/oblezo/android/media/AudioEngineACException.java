package com.oblezo.android.media;

import com.ixlator.android.media.AudioEngineAC;

/**
 * A non-zero status of the AC engine. -1 also stands for "no free channel".
 */
public class AudioEngineACException extends Exception {
	private final int errorCode;

	public AudioEngineACException(int code) {
		super(AudioEngineAC.ErrorCodeToString(code));
		errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return AudioEngineAC.ErrorCodeToString(errorCode);
	}
}
