package com.oblezo.mvutil.persistence;

import android.content.Context;

import com.oblezo.mvutil.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serializable objects in the app's private files, one file per name.
 */
public class LocalPersistence {
	private static final String TAG = "MVLocalPersistence";

	/**
	 * Returns null when the file is absent or cannot be read back.
	 */
	public static Object readObjectFromFile(Context context, String fileName) {
		if (!context.getFileStreamPath(fileName).exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
			return in.readObject();
		} catch (Exception e) {
			Log.e(TAG, "cannot read " + fileName, e);
			return null;
		}
	}

	public static void writeObjectToFile(Context context, Object object, String fileName) {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			out.writeObject(object);
		} catch (Exception e) {
			Log.e(TAG, "cannot write " + fileName, e);
		}
	}

	public static void clearFile(Context context, String fileName) {
		context.deleteFile(fileName);
	}
}
