/*
 * Captures the device log by running logcat once, gzips its output into a file under the external
 * storage download folder, and hands that file to an email app through a send intent. One lazily
 * created instance is shared, and the file path is fixed once when the class loads. readAndSendLog
 * runs readLog first and starts the send activity only when the file was written.
 */
package com.oblezo.android.ucdc.app.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class DebugInstructions {
	private static final int BUFFER_SIZE = 1024;
	private static final String TAG = "MVdi";
	private static DebugInstructions instance;
	/**
	 * Computed at class load; if the download folder is missing and cannot be created, the path
	 * falls back to the bare name "mv_log.txt.gz" with no directory.
	 */
	private final static String LOGCAT_FILE = DebugInstructions.getLogFile();
	/**
	 * -d makes logcat dump the current buffer and exit, so the read loop below reaches end of
	 * stream instead of waiting for new lines.
	 */
	private final String[] LOGCAT_CMD = new String[] { "logcat", "-d", "-v", "time" };

	private DebugInstructions() {
	}

	private static String getLogFile() {
		StringBuilder fileName = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
		fileName.append("/download/");
		File file = new File(fileName.toString());
		if (!file.exists()) {
			boolean res = file.mkdir();
			if (!res)
				return "mv_log.txt.gz";
		}
		fileName.append("mv_log.txt.gz");
		Log.d(TAG, "logcat file = " + fileName.toString());
		return fileName.toString();
	}
	/**
	 * 
	 * @return DebugInstructions object.
	 */
	public synchronized static DebugInstructions getInstance() {
		if (instance == null) {

			instance = new DebugInstructions();
		}
		return instance;
	}

	/**
	 * Read device log and send it by email.
	 * @param emailFrom - the recipient address of the log email
	 * @param textToSend - text Info to send
	 * @param mailSubject - mail subject for emails.
	 * @return true if success send log
	 */
	public boolean readAndSendLog(String emailFrom, String textToSend, String mailSubject) {
		// Returns false when reading fails or when building or starting the send intent throws; a
		// started activity counts as sent.
		boolean isSent = true;
		if (!readLog()) {
			isSent = false;
		} else
			try {
				sendLog(emailFrom, textToSend, mailSubject);
			} catch (Exception e) {
				Log.e(TAG, "Oops", e);
				isSent = false;
			}
		return isSent;
	}

	private void sendLog(String from, String textToSend, String mailSubject) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { from });
		sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + LOGCAT_FILE));
		// NEW_TASK lets startActivity be called from a context that is not an activity.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidAdapter.getContext().startActivity(sendIntent);
	}
	private boolean readLog() {
		Process logprocess = null;
		try {
			logprocess = Runtime.getRuntime().exec(LOGCAT_CMD);
		} catch (IOException e) {
			Log.e(TAG, "Oops", e);
			return false;
		}

		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(logprocess.getInputStream());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Oops", e);
			return false;
		}

		if (bis == null) {
			Log.d(TAG, "couldn't get reader for logcat");
			return false;
		}

		FileOutputStream fos = null;
		GZIPOutputStream out = null;
		try {
			File checkFile = new File(LOGCAT_FILE);
			fos = new FileOutputStream(checkFile);
			out = new GZIPOutputStream(fos);
			byte[] buf = new byte[BUFFER_SIZE];
			int size = 0;
			Log.d(TAG, "start copy logcat");
			// Copies in chunks of up to 1024 bytes until the process output ends.
			while ((size = bis.read(buf, 0, BUFFER_SIZE)) != -1) {
				out.write(buf, 0, size);
			}
			Log.d(TAG, "end copy logcat");
			bis.close();
			out.flush();
			// Closing finishes the gzip stream and writes its trailer before the file is attached.
			out.close();

		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found. No SD card? Full SD card?", e);
			return false;
		} catch (Exception e) {
			Log.e(TAG, "Error sending the log", e);
			return false;
		} finally {
			closeQuietly(bis);
			closeQuietly(out);
			closeQuietly(fos);
			// The logcat process is destroyed on every path once it has started, on success or
			// failure.
			logprocess.destroy();
		}
		return true;
	}

	/**
	 * Null-tolerant close that logs an IOException instead of throwing, so a failure closing one
	 * stream does not stop the others.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			Log.e(TAG, "Oops", e);
		}
	}

}
