package com.oblezo.android.media;

/**
 * Told when a channel has received no RTP for the given time (AudioEngine.setChannelNotActive).
 */
public interface RTPChannelNotActive {
}
