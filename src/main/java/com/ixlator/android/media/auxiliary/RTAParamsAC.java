package com.ixlator.android.media.auxiliary;

/**
 * Comfort noise payload settings (nSet/GetRTAConfig).
 */
public class RTAParamsAC {
}
