/*
 * Holds the settings read from a BroadWorksAnywhere object: a flag for alerting all locations on
 * click-to-dial calls, and a set of LocationInfo keyed by phone number. The constructor parses the
 * locations. Callers can then look up, remove or clear locations and change the flag before
 * writing the settings back. toJsonObject writes the flag and every location, while toJsonString
 * writes only the flag.
 */
package com.oblezo.android.ucdc.xsi.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserServicesBroadWorksAnywhere extends BaseXsiObject {

	private boolean alertAllLocationsForClickToDialCalls;
	/**
	 * Keyed by each location's phone number, so two locations with the same number collapse to the
	 * last one read, and a location without a number is never added.
	 */
	private final Map<String,LocationInfo> locationMap;
	
	public UserServicesBroadWorksAnywhere(JSONObject json, String version) throws JSONException {
		super(json, "BroadWorksAnywhere", version);
		
		locationMap = new HashMap<String,LocationInfo>();
		
		JSONObject broadWorksAnyhwhere = getJsonObjectValue(json, "BroadWorksAnywhere");
		// Only the exact string "true" sets the flag; anything else, including a missing value,
		// leaves it false.
		alertAllLocationsForClickToDialCalls = "true".equals(getJsonDollarValue(broadWorksAnyhwhere, "alertAllLocationsForClickToDialCalls"));
		
		// populate locations
		JSONObject locations = getJsonObjectValue(broadWorksAnyhwhere, "locations");
		Object object = getObjectValue(locations, "location");
		if (object != null) {
			// A single location arrives as a JSONObject and several as a JSONArray; both paths
			// parse and key them the same way.
			if (object instanceof JSONObject) {
				JSONObject locationJsonObject = (JSONObject) object;
				LocationInfo location = new LocationInfo(locationJsonObject, version);
				String key = location.getPhoneNumber();
				if (key != null) {
					locationMap.put(key, location);
				}
			} else {
				JSONArray locationJsonArray = (JSONArray) object;
				for (int i = 0; i < locationJsonArray.length(); ++i) {
					JSONObject locationJsonObject = locationJsonArray.getJSONObject(i);
					LocationInfo location = new LocationInfo(locationJsonObject, version);
					String key = location.getPhoneNumber();
					if (key != null) {
						locationMap.put(key, location);
					}
				}				
			}
		}
	}

	public boolean isAlertAllLocationsForClickToDialCalls() {
		return alertAllLocationsForClickToDialCalls;
	}
	
	public void setAlertAllLocationsForClickToDialCalls(boolean alertAllLocationsForClickToDialCalls) {
		this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
	}

	
	/**
	 * Read-only view backed by the map, so later removeLocation or clearLocations calls show
	 * through it.
	 */
	public Collection<LocationInfo> getLocations() {
		return Collections.unmodifiableCollection(locationMap.values());
	}
	
	/**
	 * Returns the stored LocationInfo itself, so changes made through its setters appear in the
	 * next toJsonObject output.
	 */
	public LocationInfo getLocation(String phoneNumber) {
		return locationMap.get(phoneNumber);
	}

	public void removeLocation(String phoneNumber) {
		locationMap.remove(phoneNumber);
	}
	
	public void clearLocations() {
		locationMap.clear();
	}
	
	@Override
	public JSONObject toJsonObject() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("@xmlns", jsonDollarValue(xmlns));
		json.put("alertAllLocationsForClickToDialCalls", jsonDollarValue(alertAllLocationsForClickToDialCalls));
		JSONObject locations = new JSONObject();
		JSONArray list = new JSONArray();
		// Locations are written in the map's iteration order, which HashMap does not fix, so the
		// array order may differ from the order in which they were parsed.
		for (LocationInfo location : locationMap.values()) {
			list.put(location.toJsonObject());
		}
		locations.put("location", list);
		json.put("locations", locations);
		return json;
	}

	@Override
	public String toJsonString() throws JSONException {
		final StringBuilder sb = new StringBuilder();
		// This string carries only @xmlns and the flag inside a BroadWorksAnywhere wrapper.
		// Locations are not included, and every "/" is escaped as \/ at the end.
		sb.append("{\"BroadWorksAnywhere\":{");
		sb.append(jsonDollarValueStr("@xmlns", xmlns)).append(",");
		sb.append(jsonDollarValueStr("alertAllLocationsForClickToDialCalls", alertAllLocationsForClickToDialCalls));
		sb.append("}}");
		return sb.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("UserServicesBroadWorksAnywhere");
		sb.append("{alertAllLocationsForClickToDialCalls=").append(alertAllLocationsForClickToDialCalls);
		sb.append(", locationMap=").append(locationMap);
		sb.append('}');
		return sb.toString();
	}
}
