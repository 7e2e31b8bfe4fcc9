package com.ixlator.android.media.auxiliary;

/**
 * Receiver of the engine's RTCP-XR reports.
 */
public interface RtcpXrReportWrapperCallbackAC {
}
