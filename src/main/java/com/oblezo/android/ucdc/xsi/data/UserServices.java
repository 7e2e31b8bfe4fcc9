/*
 * Builds a lookup from service name to service URI out of a Services listing, keeping only the
 * services that have a URI. The listing may hold several services as an array or a single one as
 * an object, and each form is handled in its own branch. Callers then ask getServiceUri for a
 * name, and toString lists the names in sorted order.
 */
package com.oblezo.android.ucdc.xsi.data;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserServices extends BaseXsiObject  {
	private static final String TAG = "UserServices";
	
	/**
	 * Holds only services that had a URI. A name seen twice keeps the URI of its last occurrence.
	 */
	private final Map<String, String> serviceMap;

	public UserServices(JSONObject json, String version) throws JSONException {
		super(json, "Services", version);

		final JSONObject services = getJsonObjectValue(json, "Services");
		final JSONArray serviceArray = getJsonArrayValue(services, "service");
		this.serviceMap = new HashMap<String, String>();

		// When no array is found, the else branch reads the same "service" key as a single object.
		if (serviceArray != null) {
			for (int i = 0; i < serviceArray.length(); i++) {
				final JSONObject service = serviceArray.getJSONObject(i);
				
				final String name = getJsonDollarValue(service, "name");
				final String uri = getJsonDollarValue(service, "uri");
				
				// A service with no URI is logged as not available and left out of the map, so
				// getServiceUri returns null for it just as for an unknown name. For example, five
				// services of which two lack a URI leave three in the map and log "3 services are
				// available out of 5".
				if (uri != null) {
					serviceMap.put(name, uri);
					Log.d(TAG, new StringBuilder().append(i).append(": ").append(name).toString());
				} else {
					Log.d(TAG, new StringBuilder().append(i).append(": (SERVICE IS NOT AVAILABLE) ").append(name).toString());
				}
			}
			Log.d(TAG, "--->>> "+serviceMap.size()+" services are available out of "+serviceArray.length());
		} else {
			final JSONObject service = getJsonObjectValue(services, "service");
			final String name = getJsonDollarValue(service, "name");
			final String uri = getJsonDollarValue(service, "uri");

			if (uri != null) {
				serviceMap.put(name, uri);
				Log.d(TAG, name);
			} else {
				Log.d(TAG, "(SERVICE IS NOT AVAILABLE) " + name);
			}
		}
	}

	/**
	 * Retrieve service URI given its name
	 */
	public String getServiceUri(String name) {
		return serviceMap.get(name);
	}

	@Override
	public String toString() {
		// Sort services before dumping string
		final StringBuilder sb = new StringBuilder();
		sb.append(serviceMap.size()).append(" UserServices");
		sb.append("{xmlns='").append(xmlns).append("'\n");

		int servicesCount = 0;
		// The names are copied into a list and sorted because HashMap iteration order is
		// unspecified; sorting keeps the dump in the same order between runs.
		final Set<String> services = serviceMap.keySet();
		final List<String> listOfservices = new ArrayList<String>(services) ;
		Collections.sort(listOfservices);
		for (final String service : listOfservices) {
			servicesCount++;
			sb.append(servicesCount).append(" -- '").append(service).append("' --> ");
			sb.append(getServiceUri(service)).append("\n");
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		throw new UnsupportedOperationException("toJsonObject is not supported");
	}
}
