package com.oblezo.mvutil;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Shared helpers: raw resource copies, time and date texts, address checks and key tones.
 */
public class GeneralUtils {
	private static final String TAG = "MVGeneralUtils";

	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	// node@domain[/resource]; the node may not hold the characters XMPP forbids there.
	private static final Pattern JID = Pattern.compile("[^\\s\"&'/:<>@]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(/\\S+)?");

	private static final int TONE_DURATION_MS = 150;

	private static ToneGenerator toneGenerator = null;
	private static int toneVolume = ToneGenerator.MAX_VOLUME;
	private static int toneStream = -1;

	/**
	 * Copies a raw resource into the app's private files under fileName (read back through
	 * getFileStreamPath), replacing an older copy.
	 */
	public static void copyFileFromRawToData(Context context, String fileName, int rawResId) {
		try (InputStream in = context.getResources().openRawResource(rawResId);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot copy raw resource to " + fileName, e);
		}
	}

	/**
	 * Duration text "mm:ss", or "h:mm:ss" from one hour on; a negative time gets a leading "-".
	 */
	public static String convertTime(long millis) {
		String sign = millis < 0 ? "-" : "";
		long secs = Math.abs(millis) / 1000;
		long hours = secs / 3600;
		long mins = (secs / 60) % 60;
		secs = secs % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, mins, secs);
		}
		return String.format(Locale.US, "%s%02d:%02d", sign, mins, secs);
	}

	/**
	 * "dd/MM/yyyy" in the local time zone.
	 */
	public static String getDate(Date date) {
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
	}

	/**
	 * "HH:mm" of the time in GMT.
	 */
	public static String getHourInGMT(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * Calendar days (local time zone) from one date to a later one: 0 the same day, 1 the day
	 * before, whatever the hours.
	 */
	public static long daysBetween(Date from, Date to) {
		Calendar a = startOfDay(from);
		Calendar b = startOfDay(to);
		long days = 0;
		while (a.before(b)) {
			a.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		}
		return days;
	}

	private static Calendar startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public static boolean validateJid(String jid) {
		return jid != null && JID.matcher(jid).matches();
	}

	/**
	 * Makes the key tone generator. volume -1 keeps the last volume; streamType 0 means the voice
	 * call stream. An existing generator with the same settings is kept.
	 */
	public static synchronized void setToneGenerator(Context context, int volume, int streamType) {
		int stream = streamType == 0 ? AudioManager.STREAM_VOICE_CALL : streamType;
		int vol = volume == -1 ? toneVolume : volume;
		if (toneGenerator != null && vol == toneVolume && stream == toneStream) {
			return;
		}
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
		toneVolume = vol;
		toneStream = stream;
		try {
			toneGenerator = new ToneGenerator(stream, vol);
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot create tone generator", e);
		}
	}

	/**
	 * Plays the DTMF tone of a digit 0-9.
	 */
	public static synchronized void playTone(int digit) {
		if (toneGenerator != null) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_0 + digit, TONE_DURATION_MS);
		}
	}

	public static int getToneGeneratorVolume() {
		return toneVolume;
	}
}
