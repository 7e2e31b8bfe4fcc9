/*
 * Holds one call-log entry (contact name, phone number, call time in epoch milliseconds and call
 * type) built from a local database cursor row, from a server call-log entry, or from raw values.
 * Every field except locationInList is fixed at construction; locationInList is the entry's index
 * in the displayed list.
 */
package com.oblezo.android.ucdc.app.data.calls;

import android.database.Cursor;

import com.oblezo.android.ucdc.xsi.data.CallLogsEntry;

import java.util.Date;

public class LocalLogsEntry {

	private final RecentCallList.RecentCallType type;
	private final long time;
	private final String phoneNumber;
	/**
	 * The only mutable field; RecentCallList writes it after sorting and merging so an entry knows
	 * its row index.
	 */
	private int locationInList;
	private final String name;

	/**
	 * Reads the current cursor row by column name. The call_type column must hold an exact
	 * RecentCallType constant name, or valueOf throws IllegalArgumentException.
	 */
	public LocalLogsEntry(Cursor callsEvent) {
		int i = callsEvent.getColumnIndex("contact_name");
		this.name = callsEvent.getString(i);

		i = callsEvent.getColumnIndex("call_type");
		this.type = RecentCallList.RecentCallType.valueOf(callsEvent
				.getString(i));

		i = callsEvent.getColumnIndex("call_time");
		this.time = callsEvent.getLong(i);

		i = callsEvent.getColumnIndex("phone_number");
		this.phoneNumber = callsEvent.getString(i);
	}

	public LocalLogsEntry(CallLogsEntry callLogsEntry) {
		this.name = callLogsEntry.getName();
		this.type = callLogsEntry.getType();
		// Converts the server Date to epoch milliseconds so both sources store time the same way.
		this.time = callLogsEntry.getDate().getTime();
		this.phoneNumber = callLogsEntry.getPhoneNumber();
	}

	public LocalLogsEntry(String phoneNumber, String name, long time,
			RecentCallList.RecentCallType type) {
		this.name = name;
		this.type = type;
		this.time = time;
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Formats the stored milliseconds with the deprecated Date.toLocaleString, so the text follows
	 * the device's default locale and time zone.
	 */
	public CharSequence getDateAsString() {
		Date tempDate = new Date(this.time);
		final String dateString = tempDate.toLocaleString();
		return dateString;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public long getTime() {
		return time;
	}

	public RecentCallList.RecentCallType getType() {
		return type;
	}

	public int getLocationInList() {
		return locationInList;
	}

	public void setLocationInList(int locationInList) {
		this.locationInList = locationInList;
	}

}
