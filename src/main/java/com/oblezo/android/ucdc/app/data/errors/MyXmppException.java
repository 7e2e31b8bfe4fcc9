/*
 * Checked exception carrying an integer XMPP error code that callers read back through
 * getXmppCode.
 */
package com.oblezo.android.ucdc.app.data.errors;

public class MyXmppException extends Exception {
	
	final int xmppCode;
	
	public MyXmppException(int xmppCode) {
		super();
		this.xmppCode = xmppCode;
	}
	
	public int getXmppCode() {
		return xmppCode;
	}
	
}
