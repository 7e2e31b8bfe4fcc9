package com.ixlator.android.media.auxiliary;

/**
 * Socket settings of an ICE transaction (nSetICETransaction).
 */
public class SocketParamsAC {
}
