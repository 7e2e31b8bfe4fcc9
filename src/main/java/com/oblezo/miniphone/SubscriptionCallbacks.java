/*
 * Receives a SubscriptionClient's events: each incoming NOTIFY, and each change of its subscribed
 * state with a Reason naming the cause.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipRequest;

/**
 * Events of a SubscriptionClient.
 */
public interface SubscriptionCallbacks {
	enum Reason {
		SUBSCRIBE_OK, SUBSCRIBE_AUTH_FAILED, SUBSCRIBE_BAD_ANSWER, SUBSCRIBE_NO_ANSWER, SUBCRRIBE_TRANSPORT_ERROR,
		NOTIFY_SUBSCRIPTION_TERMINATED
	}

	void incomingNOTIFY(SubscriptionClient client, SipRequest notify);

	void subscriptionChanged(SubscriptionClient client, boolean subscribed, Reason reason);
}
