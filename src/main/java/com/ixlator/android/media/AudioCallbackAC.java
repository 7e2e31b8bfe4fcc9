package com.ixlator.android.media;

/**
 * Receiver of the engine's audio events (nRegisterAudioCallback).
 */
public interface AudioCallbackAC {
}
