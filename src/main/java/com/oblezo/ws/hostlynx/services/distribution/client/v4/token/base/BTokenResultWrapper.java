package com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

/**
 * 
 * Wrapper class (object) used to obtain the possible results of an operation if result is false a possible failure reason is returned as well
 *
 */
public class BTokenResultWrapper {

    /**
     * the authorization token provided once the authenticate method has succeed
     */
    private String at;

    /**
     * integer used to specify to the server what data is required for identifying the current device
     */
    private int af;

    /**
     * a boolean {@code true} if the operation succeeded and {@code false} if the operation has not succeeded
     */
    private boolean or;

    /**
     * reason of the failure (if operation fail)
     */
    private OperationFailureReasons fr;

    /**
     * The no-argument constructor leaves every field at its Java default. The token and fr are
     * null, af is zero and or is false, so a fresh wrapper reads as an unsuccessful result.
     */
    public BTokenResultWrapper() {
    }

    /**
     * 
     * @param authorizationToken
     *            is a unique string that is to be used in every service method that will be invoked
     */
    public BTokenResultWrapper(String authorizationToken) {
	// Only Object's constructor runs here, so af, or and fr keep their defaults and only the token
	// is set.
	super();
	this.at = authorizationToken;
    }

    /**
     * 
     * @return the value of the authorization token field
     */
    public String getAt() {
	return at;
    }

    /**
     * @param at
     *            is a unique string that is to be used in every service method that will be invoked
     */
    public void setAt(String at) {
	this.at = at;
    }

    /**
     * 
     * @return the value of the authorization field
     */
    public int getAf() {
	return af;
    }

    /**
     * @param af
     *            specifies by what data identifying the device the token is to be returned
     */
    public void setAf(int af) {
	this.af = af;
    }

    /**
     * 
     * @return the value of the operation result field
     */
    public boolean isOr() {
	return or;
    }

    /**
     * 
     * @param or
     *            is the result (true/false) of the current invoked method
     */
    public void setOr(boolean or) {
	this.or = or;
    }

    /**
     * 
     * @return the value of the failure reason field
     */
    public OperationFailureReasons getFr() {
	return fr;
    }

    /**
     * @param fr
     *            - describes the reason of the failure. This status is taken into consideration only if the operation result above is false
     */
    public void setFr(OperationFailureReasons fr) {
	// Nothing here ties fr to or. Callers should read isOr() first, because fr may be null or
	// stale when or is true.
	this.fr = fr;
    }

    /**
     * method used to return current wrapper as a string
     * 
     * @return a string represents the current wrapper
     */
    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder();
	// The label is TokenResultWrapper, not the class name, so log searches must use that text.
	sb.append("TokenResultWrapper");
	// The token is wrapped in quotes so an empty token prints as '' and a null one as 'null'.
	sb.append("{authorizationToken='").append(this.at)
		.append('\'');
	sb.append(", authorizationField=").append(this.af);
	sb.append(", operationResult=").append(this.or);
	sb.append(", failureReason=").append(this.fr);
	sb.append('}');
	return sb.toString();
    }
}
