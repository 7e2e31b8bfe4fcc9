package com.oblezo.ws.manager;

/**
 * A CMS call failed; the message is a key such as "ws.login.failure.userIsLocked" or the reason's text.
 */
public class WsException extends Exception {

    public WsException(String message) {
        super(message);
    }
}
