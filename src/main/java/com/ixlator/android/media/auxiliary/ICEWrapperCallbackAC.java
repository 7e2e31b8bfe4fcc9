package com.ixlator.android.media.auxiliary;

/**
 * Receiver of the engine's ICE messages.
 */
public interface ICEWrapperCallbackAC {
}
