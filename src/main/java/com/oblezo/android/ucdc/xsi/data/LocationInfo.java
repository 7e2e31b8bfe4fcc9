/*
 * Describes one location: a phone number with its URI, description, active flag and a list of
 * CriteriaActivation, and converts it to and from JSON. It is built either from plain values, with
 * criteria added one at a time through addCriteriaActivation, or by parsing a JSON object whose
 * fields sit directly on that object rather than under a LocationInfo key.
 * UserServicesBroadWorksAnywhere stores these objects keyed by phone number.
 */
package com.oblezo.android.ucdc.xsi.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo extends BaseXsiObject {
	private final List<CriteriaActivation> criteriaActivationList;
	private String locationUri;
	private String description;
	/**
	 * Final with no setter, unlike locationUri and description, so it stays fixed for the life of
	 * the object. UserServicesBroadWorksAnywhere keys its location map by this value.
	 */
	private final String phoneNumber;

	public LocationInfo(String version, boolean active, String locationUri, String phoneNumber, String description) {
		super("LocationInfo", version, active);
		this.criteriaActivationList = new ArrayList<CriteriaActivation>();
		this.locationUri = locationUri;
		this.phoneNumber = phoneNumber;
		this.active = active;
		this.description = description;
	}
	
	public LocationInfo(JSONObject json, String version) throws JSONException {
		super(json, "LocationInfo", version);
		this.criteriaActivationList = new ArrayList<CriteriaActivation>();
		
		this.locationUri = getJsonDollarValue(json, "locationUri");
		this.phoneNumber = getJsonDollarValue(json, "phoneNumber");
		// Only the exact string "true" makes the location active; a missing value, "false" or
		// "TRUE" all give false.
		this.active = "true".equals(getJsonDollarValue(json, activeKey));
		this.description = getJsonDollarValue(json, "description");
		
		// The criteria may come as one JSONObject or as a JSONArray of several. Either way they
		// are appended in order to the list created empty above.
		JSONObject criteriaActivations = getJsonObjectValue(json, "criteriaActivations");
		Object object = getObjectValue(criteriaActivations, "criteriaActivation");
		if (object != null) {
			if (object instanceof JSONObject) {
				JSONObject criteriaActivationJson = (JSONObject) object;
				CriteriaActivation criteriaActivation = new CriteriaActivation(criteriaActivationJson, version);
				this.criteriaActivationList.add(criteriaActivation);
			} else {
				JSONArray criteriaActivationArray = (JSONArray) object;
				for (int i = 0; i < criteriaActivationArray.length(); ++i) {
					JSONObject criteriaActivationJson = criteriaActivationArray.getJSONObject(i);
					CriteriaActivation criteriaActivation = new CriteriaActivation(criteriaActivationJson, version);
					this.criteriaActivationList.add(criteriaActivation);
				}
			}
		}
	}

	public String getLocationUri() {
		return locationUri;
	}
	
	public void setLocationUri(String locationUri) {
		this.locationUri = locationUri;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Read-only view, so addCriteriaActivation is the only way to add criteria from outside.
	 */
	public List<CriteriaActivation> getCriteriaActivationList() {
		return Collections.unmodifiableList(criteriaActivationList);
	}
	
	public void addCriteriaActivation(String version, boolean active, String criteriaName, String uri) {
		CriteriaActivation criteriaActivation = new CriteriaActivation(version, active, criteriaName, uri);
		this.criteriaActivationList.add(criteriaActivation);
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("locationUri", jsonDollarValue(locationUri));
		json.put("phoneNumber", jsonDollarValue(phoneNumber));
		json.put(activeKey, jsonDollarValue(active));
		json.put("description", jsonDollarValue(description));
		
		// criteriaActivations is always written here, as an empty array when there are no
		// criteria, whereas toJsonString leaves the block out in that case.
		JSONObject criteriaActivations = new JSONObject();
		JSONArray list = new JSONArray();
		for (CriteriaActivation criteriaActivation : criteriaActivationList) {
			list.put(criteriaActivation.toJsonObject());
		}
		criteriaActivations.put("criteriaActivation", list);
		json.put("criteriaActivations", criteriaActivations);
		
		return json;
	}

        @Override
	public String toJsonString() throws JSONException {
		final StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(jsonDollarValueStr("locationUri", locationUri)).append(",");
		sb.append(jsonDollarValueStr("phoneNumber", phoneNumber)).append(",");
		sb.append(jsonDollarValueStr(activeKey,active)).append(",");
		sb.append(jsonDollarValueStr("description", description));
		// The criteria block is written only when at least one criterion exists, so an empty list
		// gives just the four scalar fields.
		if (!criteriaActivationList.isEmpty()) {
			sb.append(",\"criteriaActivations\":{")
				.append("\"criteriaActivation\":")
				.append(jsonCollectionStr(criteriaActivationList))
			.append("}");
		}
		sb.append("}");
		// Every forward slash in the finished string, including those inside the nested criteria,
		// is written as \/. For example, a locationUri of /user/loc becomes \/user\/loc; both
		// forms are valid JSON for the same text.
		return sb.toString().replace("/", "\\/");
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Location");
		sb.append("{locationUri='").append(locationUri).append('\'');
		sb.append(", phoneNumber='").append(phoneNumber).append('\'');
		sb.append(", ").append(activeKey).append('=').append(active);
		sb.append(", description='").append(description).append('\'');
		sb.append(", criteriaActivations=").append(criteriaActivationList);
		sb.append('}');
		return sb.toString();
	}
}
