/*
 * Parses a call logs response into three lists of CallLogsEntry: placed, received and missed. The
 * constructor looks up each section under the "CallLogs" object and hands it to
 * parseCallLogsEntries together with the RecentCallType to stamp on every entry, so the list a
 * call lands in and its type always agree. After construction the lists are only read through the
 * CallLogsInterface getters; the object cannot be written back to json.
 */
package com.oblezo.android.ucdc.xsi.data;

import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for a json representation of the broadsoft xsi CallLogs complex type
 */
public class CallLogs extends BaseXsiObject implements CallLogsInterface {
    private static final String TAG = "CallLogs";

    /**
     * List of all of the placed calls
     */
    private final List<CallLogsEntry> placed;

    /**
     * List of all of the received calls
     */
    private final List<CallLogsEntry> received;

    /**
     * List of all of the missed calls
     */
    private final List<CallLogsEntry> missed;

    /**
     * Constructs this object from an incoming internal json object
     */
    public CallLogs(final JSONObject json, final String xsiVersionNumber) throws JSONException {
        // The base constructor reads active and @xmlns from the same "CallLogs" child that the
        // three sections are read from below.
        super(json, "CallLogs", xsiVersionNumber);
        final JSONObject callLogsObject = getJsonObjectValue(json, "CallLogs");

        placed = new ArrayList<CallLogsEntry>();
        final JSONObject placedArray = getJsonObjectValue(callLogsObject, "placed");
        // Entries under "placed" are tagged CALL_OUTGOING, received ones CALL_INCOMING and missed
        // ones CALL_MISSED.
        parseCallLogsEntries(placedArray, xsiVersionNumber, placed, RecentCallList.RecentCallType.CALL_OUTGOING);
        Log.d(TAG, "Parsed " + placed.size() + " placed calls");

        received = new ArrayList<CallLogsEntry>();
        final JSONObject receivedArray = getJsonObjectValue(callLogsObject, "received");
        parseCallLogsEntries(receivedArray, xsiVersionNumber, received, RecentCallList.RecentCallType.CALL_INCOMING);
        Log.d(TAG, "Parsed " + received.size() + " received calls");

        missed = new ArrayList<CallLogsEntry>();
        final JSONObject missedArray = getJsonObjectValue(callLogsObject, "missed");
        parseCallLogsEntries(missedArray, xsiVersionNumber, missed, RecentCallList.RecentCallType.CALL_MISSED);
        Log.d(TAG, "Parsed " + missed.size() + " missed calls");
    }

    /**
     * Parses a list of call log entries by looking for the given type within the given json object to list
     */
    private void parseCallLogsEntries(final JSONObject json, final String xsiVersionNumber,
                                      final List<CallLogsEntry> list, final RecentCallList.RecentCallType type) throws JSONException {
        // Both the lower-case and the upper-case key are tried, so either spelling is accepted;
        // when neither is present the list stays empty and only a debug line is logged.
        Object callLogsEntries = getObjectValue(json, "callLogsEntry");
        if (callLogsEntries == null) {
            callLogsEntries = getObjectValue(json, "CallLogsEntry");
        }

        if (callLogsEntries != null) {
            // A section holding one entry arrives as a single JSONObject rather than a one-element
            // array, so both shapes are handled; any other value is cast to JSONArray, and
            // getJSONObject throws JSONException for an element that is not an object.
            if (callLogsEntries instanceof JSONObject) {
                final JSONObject callLogsEntry = (JSONObject) callLogsEntries;
                final CallLogsEntry entry = new CallLogsEntry(callLogsEntry, xsiVersionNumber);
                entry.setType(type);
                list.add(entry);
            } else {
                final JSONArray callLogsEntryJsonArray = (JSONArray) callLogsEntries;

                for (int i = 0; i < callLogsEntryJsonArray.length(); i++) {
                    final JSONObject callLogsEntry = callLogsEntryJsonArray.getJSONObject(i);
                    final CallLogsEntry entry = new CallLogsEntry(callLogsEntry, xsiVersionNumber);
                    entry.setType(type);
                    list.add(entry);
                }
            }
        } else {
            Log.d(TAG, "null callLogsEntry?! Tried both callLogsEntry and CallLogsEntry keys");
        }
    }


    @Override
    public List<CallLogsEntry> getPlaced() {
        // Returns the internal list itself, so a caller that changes it changes this object.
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
    public int getNumberOfRecords() {
        // Total across the three lists; for example 3 placed, 2 received and 1 missed give 6.
        return placed.size() + received.size() + missed.size();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CallLogs");
        sb.append(", placed=").append(placed);
        sb.append(", received=").append(received);
        sb.append(", missed=").append(missed);
        sb.append('}');

        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Serialising is refused with UnsupportedOperationException, so this type only reads
        // server data.
        throw new UnsupportedOperationException("toJsonObject is not supported");
    }
}
