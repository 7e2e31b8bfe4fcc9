/*
 * Contact record that adds split name parts, phone and e-mail lists that start empty rather than
 * null, and the raw contact id and account to NativeContactSimple.
 */
package com.oblezo.android.infra.nativecontacts;

import java.util.ArrayList;
import java.util.List;

public class NativeContact extends NativeContactSimple {
	
	public String lastName;
	public String middleName;
	public String firstName;
	public List<NativeContactAdapter.PhoneNumber> phones = new ArrayList<NativeContactAdapter.PhoneNumber>();	
	public List<NativeContactAdapter.Email> emails = new ArrayList<NativeContactAdapter.Email>();
	
	public long rawId;
	public String accountName;
	public String accountType;
	public NativeContact(){

	}
	
}
