package com.ixlator.android.media.auxiliary;

/**
 * Receiver of the engine's RTCP-XR alerts.
 */
public interface RtcpXrAlertWrapperCallbackAC {
}
