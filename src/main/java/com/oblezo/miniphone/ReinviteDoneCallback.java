package com.oblezo.miniphone;

/**
 * Told when a re-INVITE (hold/resume) of the session got its final response.
 */
public interface ReinviteDoneCallback {
	void reinviteDone(Session session);
}
