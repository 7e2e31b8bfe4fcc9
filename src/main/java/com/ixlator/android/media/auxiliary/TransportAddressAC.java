package com.ixlator.android.media.auxiliary;

/**
 * Transport address of an ICE transaction (nSetICETransaction).
 */
public class TransportAddressAC {
}
