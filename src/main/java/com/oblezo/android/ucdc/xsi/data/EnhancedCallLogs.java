/*
 * Parses a call-history response into three lists of CallLogsEntry, one each for placed, received
 * and missed calls, plus the paging values startIndex and numberOfRecords. The constructor does
 * all the work. It reads each group in turn and hands it to parseCallLogsEntries, which tags every
 * entry with its group's call type so callers can merge the lists and still tell the entries
 * apart. Objects only go from JSON to Java, since toJsonObject always throws.
 */
package com.oblezo.android.ucdc.xsi.data;

import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnhancedCallLogs extends BaseXsiObject implements CallLogsInterface {
	private static final String TAG = "EnhancedCallLogs";
	
	private final int startIndex;
	private final int numberOfRecords;
	
	/**
	 * Filled once in the constructor and returned as is by the getters, so a caller that changes a
	 * returned list changes this object.
	 */
	private final List<CallLogsEntry> placed;
	private final List<CallLogsEntry> received;
	private final List<CallLogsEntry> missed;
	

	public EnhancedCallLogs(JSONObject json, String version) throws JSONException {
		super(json, "EnhancedCallLogs", version);
		
		JSONObject enhancedCallLogs = getJsonObjectValue(json, "EnhancedCallLogs");
		this.startIndex = Integer.valueOf(getJsonDollarValue(enhancedCallLogs, "startIndex"));
		this.numberOfRecords = Integer.valueOf(getJsonDollarValue(enhancedCallLogs, "numberOfRecords"));
		
		// Each list is created before its group is parsed because parseCallLogsEntries only
		// appends to the list it is given.
		this.placed = new ArrayList<CallLogsEntry>();
		JSONObject placed = getJsonObjectValue(enhancedCallLogs, "placed");
		parseCallLogsEntries(placed, version, this.placed, RecentCallList.RecentCallType.CALL_OUTGOING);
		Log.d(TAG, "Parsed " + this.placed.size() + " placed calls");
		
		this.received = new ArrayList<CallLogsEntry>();
		JSONObject received = getJsonObjectValue(enhancedCallLogs, "received");
		parseCallLogsEntries(received, version, this.received, RecentCallList.RecentCallType.CALL_INCOMING);
		Log.d(TAG, "Parsed " + this.received.size() + " received calls");
		
		this.missed = new ArrayList<CallLogsEntry>();
		JSONObject missed = getJsonObjectValue(enhancedCallLogs, "missed");
		parseCallLogsEntries(missed, version, this.missed, RecentCallList.RecentCallType.CALL_MISSED);
		Log.d(TAG, "Parsed " + this.missed.size() + " missed calls");
	}

	/**
	 * Appends to callLogs one CallLogsEntry per entry in callLogsGroup, each set to callType. The
	 * first key that yields a non-null value wins, in the order callLogsEntry,
	 * enhancedCallLogsEntry, enhancedCallLogsExtendedEntry, so a group holding more than one of
	 * them only contributes the first. If none is present, only a debug line is logged and the
	 * list is left as it was.
	 */
	private void parseCallLogsEntries(JSONObject callLogsGroup, String version, List<CallLogsEntry> callLogs, RecentCallList.RecentCallType callType) throws JSONException {
		// the entry key name varies; try each known key in turn
		Object object = getObjectValue(callLogsGroup, "callLogsEntry");
		if (object == null) {
			object = getObjectValue(callLogsGroup, "enhancedCallLogsEntry");
		}
		if (object == null) {
			object = getObjectValue(callLogsGroup, "enhancedCallLogsExtendedEntry");
		}
		if (object != null) {
			// A value that is a single JSONObject becomes one entry, and a JSONArray becomes one
			// entry per element, in array order. For example, an array of length 3 in the missed
			// group adds three entries tagged CALL_MISSED.
			if (object instanceof JSONObject) {
				JSONObject callLogsEntryGroup = (JSONObject) object;
				CallLogsEntry callLogsEntry = new CallLogsEntry(callLogsEntryGroup, version);
				callLogsEntry.setType(callType);
				callLogs.add(callLogsEntry);
			} else {
				JSONArray callLogsEntryArray = (JSONArray) object;
				for (int i = 0; i < callLogsEntryArray.length(); ++i) {
					JSONObject callLogsEntryGroup = callLogsEntryArray.getJSONObject(i);
					CallLogsEntry callLogsEntry = new CallLogsEntry(callLogsEntryGroup, version);
					callLogsEntry.setType(callType);
					callLogs.add(callLogsEntry);
				}
			}
		} else {
			Log.d(TAG, "null callLogsEntry?! Tried both callLogsEntry and enhancedCallLogsEntry keys");
		}
	}

	public int getStartIndex() {
		return startIndex;
	}

	@Override
	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	@Override
	public List<CallLogsEntry> getPlaced() {
		return placed;
	}
	
	@Override
	public List<CallLogsEntry> getReceived() {
		return received;
	}
	
	@Override
	public List<CallLogsEntry> getMissed() {
		return missed;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("EnhancedCallLogs");
		sb.append("{startIndex=").append(startIndex);
		sb.append(", numberOfRecords=").append(numberOfRecords);
		sb.append(", placed=").append(placed);
		sb.append(", received=").append(received);
		sb.append(", missed=").append(missed);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Serialising back is not supported, so this object must not be passed where its JSON form is
	 * needed.
	 */
	@Override
	public JSONObject toJsonObject() throws JSONException {
		throw new UnsupportedOperationException("toJsonObject is not supported");
	}
	
}
