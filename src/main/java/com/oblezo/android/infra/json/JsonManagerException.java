package com.oblezo.android.infra.json;

/**
 * A failed json request: the HTTP status of the reply (-1 when there was none) and its body, or the
 * cause, an IOException when the server could not be reached.
 */
public class JsonManagerException extends Exception {
	private final int httpStatusCode;
	private final String body;

	public JsonManagerException(String msg) {
		this(msg, -1, null);
	}

	public JsonManagerException(String msg, int httpStatusCode) {
		this(msg, httpStatusCode, null);
	}

	public JsonManagerException(String msg, int httpStatusCode, String body) {
		super(msg);
		this.httpStatusCode = httpStatusCode;
		this.body = body;
	}

	public JsonManagerException(String msg, Throwable cause) {
		super(msg, cause);
		this.httpStatusCode = -1;
		this.body = null;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getBody() {
		return body;
	}
}
