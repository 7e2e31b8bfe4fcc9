/*
 * Queues contacts whose vCard and photo must be fetched, and drains the queue on a single
 * background worker. startDownloadingImage drops any pending entry for the same JID, appends the
 * contact with three attempts, and starts the worker if none is running. The worker takes entries
 * oldest first and calls downloadAndSaveImage, appending failures again while attempts remain.
 * When the queue is empty the worker stops itself through closePictureManagerThread, so the next
 * enqueue starts a fresh thread. The queue and the worker field are shared state, guarded by the
 * instance monitor on the synchronized paths.
 */
package com.oblezo.android.ucdc.app.data;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.Log;

import java.util.Stack;

// contact photo download queue
public class PictureManager {

	private volatile static PictureManager instance;
	/**
	 * The worker loops only while this field still names it, so setting it to null is how the
	 * worker is stopped.
	 */
	private volatile Thread downloadImagesthread;
	Stack<Contact> downloadStack = new Stack<Contact>();

	private static final String TAG = "MVPicMan";

	public synchronized static PictureManager getInstance() {
		if (instance == null) {
			instance = new PictureManager();
		}
		return instance;
	}

	public synchronized void startDownloadingImage(final Contact contact) {
		// check if already in queue
		check(contact.getJID());
		// Each enqueue resets the budget to three attempts. downloadAndSaveImage decrements it
		// before each try, so a contact that keeps failing is tried at 3, 2 and 1 and dropped once
		// it reaches 0.
		contact.setDownloadPictureCounter(3);
		downloadStack.add(contact);
		if (downloadImagesthread == null) {
			startDownloadingImagesThread();
		}
	}

	// search userJID for picture in stack of download
	private void check(final String jid) {
		for (int i = 0; i < downloadStack.size(); i++) {
			if (jid.equals(downloadStack.get(i).getJID())) {
				// Only the first match is removed. The caller then appends the new contact, so a
				// repeated request moves the JID to the end of the queue.
				downloadStack.remove(i);
				Log.d(TAG, "switch picture: " + jid);
				return;
			}
		}
		Log.d(TAG, "push userdetails " + jid);
	}

	public void closePictureManagerThread() {
		Log.d(TAG, "close picture manager");
		downloadStack.clear();
		// The field is read once so that the interrupt reaches the running thread even after the
		// field is cleared.
		Thread thread = downloadImagesthread;
		downloadImagesthread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void startDownloadingImagesThread() {
		downloadImagesthread = new Thread((new Runnable() {
			public void run() {
				Thread thisThread = Thread.currentThread();
				while (downloadImagesthread == thisThread) {
					while (downloadStack.size() > 0) {
						Contact contact;
						synchronized (PictureManager.this) {
							// Index 0 is the oldest entry, so the stack is used as a first-in,
							// first-out queue, and retries go to the back.
							contact = downloadStack.get(0);
							downloadStack.remove(0);
						}
						Log
								.d(TAG, "Downloading image for contact: "
										+ contact.getJID() + ". try number "
										+ contact.getDownloadPictureCounter());
						if (downloadAndSaveImage(contact)) {
							Log.d(TAG, "Download image finished for contact: "
									+ contact.getJID());
						} else {
							Log.d(TAG,
									"vcard problem - push again userdetails "
											+ contact.getJID());
							if (contact.getDownloadPictureCounter() > 0) {
								downloadStack.add(contact);
							} else {
								Log
										.d(TAG,
												"vcard problem - stop downloading - too much tries "
														+ contact.getJID());
							}
						}
					}
					// The empty check and the shutdown hold the same monitor as
					// startDownloadingImage. A contact added at this moment is either seen here,
					// or finds the field null and starts a new worker.
					synchronized (PictureManager.this) {
						if (downloadStack.isEmpty()) {
							closePictureManagerThread();
						}
					}
				}
				Log.d(TAG, "Download images task finished");
			}
		}));
		downloadImagesthread.start();
	}

	protected boolean downloadAndSaveImage(Contact contact) {
		boolean answer = false;
		try {
			int tries = contact.getDownloadPictureCounter();
			// The counter is decremented before the attempt, so a call that throws still uses up a
			// try.
			contact.setDownloadPictureCounter(tries - 1);
			if (contact.downloadVcard()) {
				// Save latest hash code of the downloaded image
				ContactsTable.setImageHash(contact, XMPPAdapter.getLocalJid());
				ContactsTable.setVcardTrue(contact.getJID(), XMPPAdapter
						.getLocalJid());
				ContactsTable.updateContactVCard(contact, XMPPAdapter
						.getLocalJid());
				// Refresh the cached picture of the contact
				ContactPhotoLoader.updateContactPicture(ContactRoster
						.getInstance().getContact(contact.getJID())
						.getRecordId());
				ContactRoster.getInstance().contactsChanged();
				answer = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Download image Error: ", e);
		}
		return answer;
	}

}
