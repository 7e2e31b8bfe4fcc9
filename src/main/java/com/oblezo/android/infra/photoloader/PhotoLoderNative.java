/*
 * Queries the native contacts data table for the photo id and photo columns of the given photo
 * ids, and returns the resulting cursor. The ids are passed as selection arguments, and any
 * exception from the query is swallowed.
 */
package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.ArrayList;

public class PhotoLoderNative implements ContactPhotoLoader.PhotoLoader {

	private final String[] COLUMNS = { NativeContactAdapter.getInstance().DATA_PHOTO_ID,
		NativeContactAdapter.getInstance().PHOTO
	};

	@Override
	public Cursor loadPhoto(Context context,ArrayList<String> mPhotoIds) {
		
		ContentResolver mResolver = context.getContentResolver();
		Cursor c = null;

		StringBuilder mStringBuilder = new StringBuilder();

		mStringBuilder.setLength(0);
		mStringBuilder.append(NativeContactAdapter.getInstance().DATA_PHOTO_ID + " IN(");
		// Adds one comma-separated placeholder per id, so three ids give "IN(?,?,?)". These match
		// the selection arguments built from the same list. An empty list gives "IN()".
		for (int i = 0; i < mPhotoIds.size(); i++) {
			if (i != 0)
				mStringBuilder.append(',');

			mStringBuilder.append('?');
		}

		mStringBuilder.append(')');

		try {
			c = mResolver.query(NativeContactAdapter.getInstance().DATA_CONTENT_URI, COLUMNS, mStringBuilder.toString(), mPhotoIds.toArray(EMPTY_STRING_ARRAY), null);

		} catch (Exception e) {

		}
		// Null if the query threw.
		return c;
	}

	private static final String[] EMPTY_STRING_ARRAY = new String[0];

}
