package com.oblezo.android.infra.nativecontacts;

/**
 * A phone-book contact as lists show it: its id, name and photo id (0 for none).
 */
public class NativeContactSimple {
	public long id;
	public String displayName;
	public long photoId;

	public NativeContactSimple() {
	}
}
