package com.oblezo.android.media;

/**
 * State record of one engine channel, kept by AudioChannelManager. A new record is STOPPED, so it
 * is free for the next call.
 */
public class AudioChannel {
	int channel;
	ChannelMode mode = ChannelMode.STOPPED;

	enum ChannelMode {
		STARTED,
		STOPPED
	}
}
