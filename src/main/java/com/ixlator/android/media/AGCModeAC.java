package com.ixlator.android.media;

/**
 * Automatic gain control mode handed to the engine's AGC calls. The only caller passes null, which
 * leaves the engine's mode unchanged.
 */
public class AGCModeAC {
}
