package com.oblezo.uri;

/**
 * A URI or a location that can't be used (unsupported scheme or transport).
 */
public class UriException extends Exception {
	private static final long serialVersionUID = 1L;

	public UriException(String message) {
		super(message);
	}
}
