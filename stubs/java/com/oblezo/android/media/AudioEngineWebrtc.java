package com.oblezo.android.media;

import android.content.Context;

/**
 * Stand-in for the front end of the third-party WebRTC voice engine, which can't be had. It is
 * used only when ve_type names WEBRTC (the program runs with AC); init answers failure (-1).
 */
public class AudioEngineWebrtc {
	public static int init(Context context, String key, boolean debug) { return -1; }
}
