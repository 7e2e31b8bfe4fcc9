/*
 * Immutable holder for one phone number with its label and location, all fixed at construction and
 * exposed through getters.
 */
package com.oblezo.android.ucdc.app.data.phones;

public class PhoneNumber {
	
	final String phoneNumber;
	final String lable;
	final String location;
	
	public PhoneNumber(String phoneNumber, String lable, 
			String location){
		
		this.phoneNumber = phoneNumber;
		this.lable = lable;
		this.location = location;
		
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getLable() {
		return lable;
	}

	public String getLocation() {
		return location;
	}

}
