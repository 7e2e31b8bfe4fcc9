/*
 * Holds one call log entry, read either from a server json entry or from explicit values. Number
 * and name are chosen from a chain of fallback keys and default to an empty string, the id
 * defaults to "N/A", and the time string is parsed once into a Date while constructing. The list
 * type is not in the json; the owning CallLogs sets it with setType after construction.
 */
package com.oblezo.android.ucdc.xsi.data;

import com.oblezo.android.infra.json.Jsonable;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.mvutil.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields corresponding to the broadsoft xsi CallLogsEntry complex type (once you get all of
 * the parent xsi fields / tags fields).
 */
public class CallLogsEntry extends BaseXsiObject implements Jsonable {
    private static final String TAG = "CallLogsEntry";

    /**
     * Country code associated to this call
     */
    private final String countryCode;

    /**
     * Phone number
     */
    private String phoneNumber;

    /**
     * Name associated to this call
     */
    private String name;

    /**
     * Raw server time such as 2011-01-31T17:35:45.474-05:00; parseTime expects exactly this
     * layout, since the offset is taken from character 23 on.
     */
    private final String timeStr;

    /**
     * This is the incoming, outgoing, etc. status for this call log entry based upon where we got this entry from.
     */
    private RecentCallList.RecentCallType type;

    /**
     * The call log id
     */
    private final String callLogId;

    /**
     * Instant derived from timeStr by parseTime; stays null when no time string was given.
     */
    private Date date;

    /**
     * Constructs this object from a json object
     */
    public CallLogsEntry(final JSONObject json, final String xsiVersionNumber) throws JSONException {
        super(json, "CallLogsEntry", xsiVersionNumber);

        // Entry fields are read straight from this json object, not from a "CallLogsEntry" child
        // as the base constructor does for active and @xmlns.
        countryCode = getJsonDollarValue(json, "countryCode");
        makePhoneNumber(json);

        makeName(json);

        timeStr = getJsonDollarValue(json, "time");
        parseTime();

        // An absent id becomes "N/A", which toJsonObject treats as having no id.
        final String callLogIdStr = getJsonDollarValue(json, "callLogId");
        if (callLogIdStr == null) {
            this.callLogId = "N/A";
        } else {
            this.callLogId = callLogIdStr;
        }
    }

    private void makePhoneNumber(JSONObject json) {
        // Tries phoneNumber, then dialedNumber, then callingPresentationNumber, taking the first
        // one present, so the stored number is never null.
        phoneNumber = getJsonDollarValue(json, "phoneNumber");
        if (phoneNumber == null) {
            phoneNumber = getJsonDollarValue(json, "dialedNumber");
        }
        if (phoneNumber == null) {
            phoneNumber = getJsonDollarValue(json, "callingPresentationNumber");
        }
        if (phoneNumber == null) {
            phoneNumber = "";
        }
    }

    private void makeName(JSONObject json) {
        // Same first-present order for the name: name, calledDirectoryName, then
        // callingPresentationName, falling back to an empty string.
        name = getJsonDollarValue(json, "name");
        if (name == null) {
            name = getJsonDollarValue(json, "calledDirectoryName");
        }
        if (name == null) {
            //Additional name check, similar to phone number chain of possibilities
            name = getJsonDollarValue(json, "callingPresentationName");
        }
        if (name == null) {
            name = "";
        }
    }

    /**
     * Constructor to construct this object from supplied parameters
     */
    public CallLogsEntry(final String xsiVersionNumber, final boolean active, final String countryCode,
                         final String phoneNumber, final String name, final String timeStr,
                         final RecentCallList.RecentCallType type, final String callLogId) {
        super("CallLogsEntry", xsiVersionNumber, active);
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.timeStr = timeStr;
        parseTime();
        this.type = type;
        this.callLogId = callLogId;
    }

    private void parseTime() {
        if (timeStr == null) {
            Log.e(TAG, "No timeStr set in this call log entry");
        } else {
            /*
            2011-01-31T17:35:45.474-05:00
            012345678901234567890123456789           
                      1                 2
             */

            final StringTokenizer st = new StringTokenizer(timeStr, "-T:.");
            // Splitting on the characters - T : . gives 2011, 01, 31, 17, 35, 45 for the sample;
            // the month is reduced by one because Calendar months start at zero, and the remaining
            // millisecond and offset tokens are not read.
            final int year = Integer.valueOf(st.nextToken());
            final int month = Integer.valueOf(st.nextToken()) - 1;
            final int dayOfMonth = Integer.valueOf(st.nextToken());
            final int hourOfDay = Integer.valueOf(st.nextToken());
            final int minute = Integer.valueOf(st.nextToken());
            final int second = Integer.valueOf(st.nextToken());
            
            final GregorianCalendar cal =
                    new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute, second);
            
            // substring(23) skips the 23 characters of date, time and milliseconds, leaving
            // "-05:00" for the sample and the zone id "GMT-05:00".
            final String offset = timeStr.substring(23);
            final String tzStr = "GMT" + offset;

            final TimeZone timezone = TimeZone.getTimeZone(tzStr);
            // The calendar has not computed its time yet, so setting the zone here makes the
            // fields count as local to that offset: 17:35:45 at GMT-05:00 becomes 22:35:45 UTC,
            // with milliseconds zero.
            cal.setTimeZone(timezone);

            // The parsed time is already an absolute instant, so no device offset is added
            final long fixedTime = cal.getTimeInMillis();
            date = new Date(fixedTime);
        }
    }

    public RecentCallList.RecentCallType getType() {
        return type;
    }

    public void setType(final RecentCallList.RecentCallType type) {
        this.type = type;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getName() {
        // A name of "Unavailable" is replaced by the phone number; this reads the entry's own name
        // field, not the inherited one holding "CallLogsEntry".
        return name.equals("Unavailable") ? phoneNumber : name;
    }

    public Date getDate() {
        return date;
    }

    public String getCallLogId() {
        return callLogId;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Each value is wrapped as {"$": value}; a null value gives a null wrapper, and org.json's
        // put removes the key for null, so absent fields are left out. Type, date and active are
        // not written.
        final JSONObject json = new JSONObject();
        json.put("@xmlns", jsonDollarValue(xmlns));
        json.put("countryCode", jsonDollarValue(countryCode));
        json.put("phoneNumber", jsonDollarValue(phoneNumber));
        json.put("name", jsonDollarValue(name));
        json.put("timeStr", jsonDollarValue(timeStr));

        // An id equal to "N/A" in any letter case is omitted.
        if (!callLogId.equalsIgnoreCase("N/A")) {
            json.put("callLogId", jsonDollarValue(callLogId));
        }

        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CallLogsEntry");
        sb.append("{countryCode='").append(countryCode).append('\'');
        sb.append(", phoneNumber='").append(phoneNumber).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", timeStr='").append(timeStr).append('\'');
        sb.append(", callLogId='").append(callLogId).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", date='").append(date).append('\'');
        sb.append('}');

        return sb.toString();
    }

    /**
     * For testing
     */
    public static void main(final String[] args) {
        // Builds an entry from the sample time so parseTime can be exercised; the result is
        // discarded.
        new CallLogsEntry("v2.0", true, "1", "1039", "Sample Caller",
                "2011-01-31T17:35:45.474-05:00", RecentCallList.RecentCallType.CALL_INCOMING,
                "17");
    }

}
