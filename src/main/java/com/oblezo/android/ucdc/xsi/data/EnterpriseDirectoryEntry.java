/*
 * Holds one enterprise directory entry, built either from a server JSON object or from the values
 * of a stored row. The JSON constructor fetches additionalDetails once and passes it with the
 * entry to value for each field, so a key at the top level wins over the same key in
 * additionalDetails. The row constructor keeps only the slots it has fields for and sets
 * department to null. As a result, getDepartment can be non-null only for entries parsed from
 * JSON. All fields are final, and toJsonObject always throws, so an entry cannot be written back
 * as JSON.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One enterprise directory entry. Each field is read from the entry itself, else from its
 * additionalDetails.
 */
public class EnterpriseDirectoryEntry extends BaseXsiObject {
	private final String userId;
	private final String firstName;
	private final String lastName;
	private final String groupId;
	private final String number;
	private final String extension;
	private final String emailAddress;
	private final String mobile;
	private final String department;

	public EnterpriseDirectoryEntry(JSONObject json, String version) throws JSONException {
		super(json, "EnterpriseDirectoryEntry", version);
		// Read once before the fields are filled, so every value call below shares this same
		// details object.
		JSONObject details = getJsonObjectValue(json, "additionalDetails");
		userId = value(json, details, "userId");
		firstName = value(json, details, "firstName");
		lastName = value(json, details, "lastName");
		groupId = value(json, details, "groupId");
		number = value(json, details, "number");
		extension = value(json, details, "extension");
		emailAddress = value(json, details, "emailAddress");
		mobile = value(json, details, "mobile");
		department = value(json, details, "department");
	}

	/**
	 * The fields in the order of the stored rows (EnterpriseDirectoryTable); the slots the table
	 * never fills (s9, s10, s12-s15, s17-s23) are not kept.
	 */
	public EnterpriseDirectoryEntry(String version, boolean active, String userId, String firstName, String lastName,
			String groupId, String number, String extension, String s9, String s10, String emailAddress,
			String s12, String s13, String s14, String s15, String mobile, String s17, String s18, String s19,
			String s20, String s21, String s22, String s23) {
		super("EnterpriseDirectoryEntry", version, active);
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.groupId = groupId;
		this.number = number;
		this.extension = extension;
		this.emailAddress = emailAddress;
		this.mobile = mobile;
		// A stored row has no department slot, so an entry rebuilt from storage always reports
		// null here.
		this.department = null;
	}

	private String value(JSONObject json, JSONObject details, String key) {
		// Example: for the key number, a top-level number gives that value and additionalDetails
		// is not read; if the top-level lookup gives null, the number under additionalDetails is
		// returned instead.
		String value = getJsonDollarValue(json, key);
		return value != null ? value : getJsonDollarValue(details, key);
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

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getMobile() {
		return mobile;
	}

	public String getDepartment() {
		return department;
	}

	@Override
	public String toString() {
		// groupId, emailAddress, mobile and department are left out of the text form.
		return "EnterpriseDirectoryEntry{userId='" + userId + "', firstName='" + firstName + "', lastName='" + lastName
				+ "', number='" + number + "', extension='" + extension + "'}";
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		throw new UnsupportedOperationException("toJsonObject is not supported");
	}
}
