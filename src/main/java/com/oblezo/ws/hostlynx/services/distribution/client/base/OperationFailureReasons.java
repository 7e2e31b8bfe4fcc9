package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * Why a distribution or integration service operation failed; NONE when it did not.
 */
public enum OperationFailureReasons {
    NONE, WRONG_VERSION, LOGIN_REQUIRED, TEMPORARILY_NOT_AVAILABLE, NOT_IMPLEMENTED, AUTHORIZATION_REQUIRED,
    WRONG_AUTHORIZATION_TOKEN, WRONG_DEVICE, BILLING_REJECT, SMSC_REJECT, USER_DOES_NOT_EXIST, USER_HAS_EXPIRED,
    INTERNAL_SERVER_ERROR, ACCESS_DENIED, GEOLOCATION_IS_NOT_ALLOWED, USER_IS_LOCKED, PLATFORM_NOT_ALLOWED,
    MOBILE_OPERATOR_IS_NOT_ALLOWED, TOO_MANY_ONLINE_IDENTIFIERS, AMBIGUOUS_RESULTS, PASSWORD_CHANGED_NEED_ACTIVATE;

    /**
     * The reason in words, e.g. "user is locked".
     */
    public String getMessage() {
        return name().toLowerCase().replace('_', ' ');
    }
}
