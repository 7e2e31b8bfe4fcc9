package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows contact photos in image views: the default picture at once, the photo when a background
 * thread has read it through the PhotoLoader. Photos wanted at the same time are read in one batch;
 * read photos (and ids without one) are kept until updateContactPicture drops them.
 */
public class ContactPhotoLoader {
	private static final String TAG = "MVContactPhotoLoader";
	private static final int MSG_LOAD = 1;

	public interface PhotoLoader {
		/** Rows of (photo id, photo blob) for the given ids; may return null. */
		Cursor loadPhoto(Context ctx, ArrayList<String> photoIds);
	}

	private static ContactPhotoLoader instance = null;
	private static final Map<ContactPhotoLoader, Boolean> loaders =
			Collections.synchronizedMap(new WeakHashMap<ContactPhotoLoader, Boolean>());

	private final Context context;
	private final int defaultResId;
	private final PhotoLoader loader;
	/** Photo per id; a null value means the id has no photo. */
	private final Map<Long, Bitmap> cache = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
	/** The photo id each view waits for. */
	private final Map<ImageView, Long> pending = new ConcurrentHashMap<ImageView, Long>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread thread = null;
	private Handler loaderHandler = null;

	public ContactPhotoLoader(Context ctx, int defaultResId, PhotoLoader loader) {
		this.context = ctx;
		this.defaultResId = defaultResId;
		this.loader = loader;
		loaders.put(this, Boolean.TRUE);
		instance = this;
	}

	/**
	 * The loader made last, or null.
	 */
	public static ContactPhotoLoader getInstance() {
		return instance;
	}

	/**
	 * Drops the kept photo of an id from every loader, so it is read again.
	 */
	public static void updateContactPicture(long recordId) {
		synchronized (loaders) {
			for (ContactPhotoLoader l : loaders.keySet()) {
				l.cache.remove(recordId);
			}
		}
	}

	public void loadPhoto(ImageView view, long photoId) {
		if (photoId != 0 && cache.containsKey(photoId)) {
			pending.remove(view);
			show(view, cache.get(photoId));
			return;
		}
		view.setImageResource(defaultResId);
		if (photoId == 0) {
			pending.remove(view);
			return;
		}
		pending.put(view, photoId);
		synchronized (this) {
			if (thread == null) {
				thread = new HandlerThread(TAG);
				thread.start();
				loaderHandler = new Handler(thread.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						loadPending();
					}
				};
			}
			loaderHandler.removeMessages(MSG_LOAD);
			loaderHandler.sendEmptyMessage(MSG_LOAD);
		}
	}

	/**
	 * Ends the loading thread and forgets the waiting views.
	 */
	public synchronized void stop() {
		pending.clear();
		if (thread != null) {
			thread.quit();
			thread = null;
			loaderHandler = null;
		}
	}

	private void show(ImageView view, Bitmap bitmap) {
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageResource(defaultResId);
		}
	}

	private void loadPending() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Long id : pending.values()) {
			if (!cache.containsKey(id) && !ids.contains(String.valueOf(id))) {
				ids.add(String.valueOf(id));
			}
		}
		if (!ids.isEmpty()) {
			Map<Long, Bitmap> read = new HashMap<Long, Bitmap>();
			Cursor c = null;
			try {
				c = loader.loadPhoto(context, ids);
				while (c != null && c.moveToNext()) {
					byte[] blob = c.getBlob(1);
					if (blob != null) {
						read.put(c.getLong(0), BitmapFactory.decodeByteArray(blob, 0, blob.length));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "cannot load photos " + ids, e);
				ids.clear();
			} finally {
				if (c != null) {
					c.close();
				}
			}
			for (String id : ids) {
				Long key = Long.valueOf(id);
				cache.put(key, read.get(key));
			}
		}
		mainHandler.post(new Runnable() {
			public void run() {
				for (Iterator<Map.Entry<ImageView, Long>> it = pending.entrySet().iterator(); it.hasNext();) {
					Map.Entry<ImageView, Long> e = it.next();
					if (cache.containsKey(e.getValue())) {
						show(e.getKey(), cache.get(e.getValue()));
						it.remove();
					}
				}
			}
		});
	}
}
