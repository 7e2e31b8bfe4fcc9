/*
 * Parses one page of an enterprise directory search into a list of EnterpriseDirectoryEntry with
 * its paging counts, and lets later pages be merged in with add. Where the entries sit in the JSON
 * depends on the version string, which selects between two layouts.
 */
package com.oblezo.android.ucdc.xsi.data;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseDirectory extends BaseXsiObject {
	private static final String TAG = "EnterpriseDirectory";
	
	private final int startIndex;
	/**
	 * Not final because add adds each merged page's count to it.
	 */
	private int numberOfRecords;
	private final int totalAvailableRecords;
	
	private final List<EnterpriseDirectoryEntry> entries;

	public EnterpriseDirectory(JSONObject json, String version) throws JSONException {
		super(json, "Enterprise", version);
		
		JSONObject enterprise = getJsonObjectValue(json, "Enterprise");
		this.startIndex = Integer.valueOf(getJsonDollarValue(enterprise, "startIndex"));
		this.numberOfRecords = Integer.valueOf(getJsonDollarValue(enterprise, "numberOfRecords"));
		this.totalAvailableRecords = Integer.valueOf(getJsonDollarValue(enterprise, "totalAvailableRecords"));
		
		this.entries = new ArrayList<EnterpriseDirectoryEntry>();
		
		// Only "v1.0" and "v2.0" are recognised: v1.0 reads entries from Enterprise.entry and v2.0
		// from Enterprise.enterpriseDirectory.directoryDetails. Any other version leaves object
		// null, so the directory stays empty apart from a debug log. version must not be null,
		// because equals is called on it.
		Object object = null;
		if (version.equals("v1.0")) {
			object = getObjectValue(enterprise, "entry");
		} else if (version.equals("v2.0")) {
			JSONObject enterpriseDirectory = getJsonObjectValue(enterprise, "enterpriseDirectory");
			object = getObjectValue(enterpriseDirectory, "directoryDetails");
		}
		if (object != null) {
			// A single JSONObject gives one entry, and a JSONArray gives one entry per element in
			// array order.
			if (object instanceof JSONObject) {
				JSONObject entryGroup = (JSONObject) object;
				EnterpriseDirectoryEntry callLogsEntry = new EnterpriseDirectoryEntry(entryGroup, version);
				this.entries.add(callLogsEntry);
			} else {
				JSONArray callLogsEntryArray = (JSONArray) object;
				for (int i = 0; i < callLogsEntryArray.length(); ++i) {
					JSONObject entryGroup = callLogsEntryArray.getJSONObject(i);
					EnterpriseDirectoryEntry callLogsEntry = new EnterpriseDirectoryEntry(entryGroup, version);
					this.entries.add(callLogsEntry);
				}
			}
		} else {
			Log.d(TAG, "null enterpriseDirectory?!");
		}
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public int getTotalAvailableRecords() {
		return totalAvailableRecords;
	}

	/**
	 * Read-only view over the live list, so entries merged later by add show up in a view taken
	 * earlier.
	 */
	public List<EnterpriseDirectoryEntry> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	/**
	 * Merges a further page into this one: its record count is added and its entries are appended
	 * after the current ones, while startIndex and totalAvailableRecords keep this page's values.
	 * For example, a page with 50 records plus a page with 20 gives numberOfRecords 70, with the
	 * second page's entries after the first's.
	 */
	public void add(EnterpriseDirectory dir) {
		this.numberOfRecords += dir.getNumberOfRecords();
		this.entries.addAll(dir.getEntries());
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("EnterpriseDirectory");
		sb.append("{startIndex=").append(startIndex);
		sb.append(", numberOfRecords=").append(numberOfRecords);
		sb.append(", totalAvailableRecords=").append(totalAvailableRecords);
		sb.append(", entries.size=").append(entries.size());
		sb.append('}');
		return sb.toString();
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		throw new UnsupportedOperationException("toJsonObject is not supported");
	}
	
}
