package com.oblezo.ws.hostlynx.services.integration.client.v2;

/**
 * Failure reasons of the first activation service.
 */
public enum OperationFailureReason {
    NONE, USER_DOES_NOT_EXIST, ACCESS_DENIED, INTERNAL_SERVER_ERROR
}
