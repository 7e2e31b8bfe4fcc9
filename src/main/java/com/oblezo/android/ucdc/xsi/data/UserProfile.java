/*
 * Parses the user's profile response by walking from Profile to details and reading six fields
 * from that inner object. Unlike EnterpriseDirectoryEntry, there is no second level to fall back
 * on, so keys outside details are never read. All fields are final, and toJsonObject always
 * throws, so a profile cannot be written back as JSON.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile details as the server returns them ({"Profile":{"details":{...}}}).
 */
public class UserProfile extends BaseXsiObject {
	private final String userId;
	private final String firstName;
	private final String lastName;
	private final String groupId;
	private final String number;
	private final String extension;

	public UserProfile(JSONObject json, String version) throws JSONException {
		super(json, "Profile", version);
		// Both object levels are looked up before any field is read, so all six fields come from
		// the same details object.
		JSONObject details = getJsonObjectValue(getJsonObjectValue(json, "Profile"), "details");
		userId = getJsonDollarValue(details, "userId");
		firstName = getJsonDollarValue(details, "firstName");
		lastName = getJsonDollarValue(details, "lastName");
		groupId = getJsonDollarValue(details, "groupId");
		number = getJsonDollarValue(details, "number");
		extension = getJsonDollarValue(details, "extension");
	}

	public String getUserId() {
		return userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getNumber() {
		return number;
	}

	public String getExtension() {
		return extension;
	}

	@Override
	public String toString() {
		// groupId is left out of the text form, the same as in EnterpriseDirectoryEntry.
		return "UserProfile{userId='" + userId + "', firstName='" + firstName + "', lastName='" + lastName
				+ "', number='" + number + "', extension='" + extension + "'}";
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		throw new UnsupportedOperationException("toJsonObject is not supported");
	}
}
