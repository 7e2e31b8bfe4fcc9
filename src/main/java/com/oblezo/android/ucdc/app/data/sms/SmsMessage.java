/*
 * Immutable record of one SMS message: the local and remote parties, record id, date, new and
 * incoming flags, and body, all set once in the constructor. The Date is stored and returned as
 * the same object, so changing it from outside also changes this message's date.
 */
package com.oblezo.android.ucdc.app.data.sms;

import java.util.Date;

public class SmsMessage {
	private final String local;

	private final String remote;

	private final long recordId;

	private final Date date;

	private final boolean isNew;

	private final boolean isIncoming;

	private final String message;

	public SmsMessage(String local, String remote, long recordId, Date date, boolean isNew, boolean isIncoming, String message) {
		super();
		this.local = local;
		this.remote = remote;
		this.recordId = recordId;
		this.date = date;
		this.isNew = isNew;
		this.isIncoming = isIncoming;
		this.message = message;
	}

	public String getLocal() {
		return local;
	}

	public String getRemote() {
		return remote;
	}

	public String getMessage() {
		return message;
	}

	public long getRecordId() {
		return recordId;
	}

	public Date getDate() {
		return date;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean isIncoming() {
		return isIncoming;
	}

}
