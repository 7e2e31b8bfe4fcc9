package com.ixlator.android.media.auxiliary;

/**
 * Automatic gain control settings (nSet/GetTx/RxAGCConfig).
 */
public class AGCParamsAC {
}
