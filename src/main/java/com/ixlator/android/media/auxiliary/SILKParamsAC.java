package com.ixlator.android.media.auxiliary;

/**
 * SILK codec settings (nSet/GetSILKConfig).
 */
public class SILKParamsAC {
}
