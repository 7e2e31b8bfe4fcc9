package com.ixlator.android.media;

/**
 * Receiver of the engine's external encryption calls (nRegisterEncryptionCallbacks).
 */
public interface EncryptionCallbacksAC {
}
