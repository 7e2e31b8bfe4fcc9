package com.ixlator.android.media.auxiliary;

/**
 * RTCP-XR alert thresholds (nSetRTCPXRAlerts).
 */
public class RtcpXrAlertsParamsAC {
}
