package com.ixlator.android.media.auxiliary;

/**
 * Multi-level redundancy settings (nSet/GetMLRedundancy).
 */
public class MLRParamsAC {
}
