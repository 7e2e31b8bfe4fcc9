package com.oblezo.mvutil.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Small helpers for toasts, dialogs, text and images on screen.
 */
public class GUIUtils {
	private static final String ELLIPSIS = "...";

	private static KeyguardManager.KeyguardLock keyguardLock = null;

	public interface ExecuteAreYouSure {
		void executeOnYes();
		void executeOnNo();
	}

	/**
	 * Shows a short toast; from another thread (XMPP, SIP and task callbacks) it is posted to the
	 * main thread.
	 */
	public static void createToast(final Context context, final String text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Asks a yes/no question; the answer runs the matching method of the callback. Backing out of
	 * the dialog counts as no.
	 */
	public static void areYouSurePopup(Context context, String title, String message,
			final ExecuteAreYouSure execute, String yes, String no) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						execute.executeOnYes();
					}
				})
				.setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						execute.executeOnNo();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						execute.executeOnNo();
					}
				})
				.show();
	}

	/**
	 * A message with one OK button; onCancel, when given, runs if the dialog is backed out of.
	 */
	public static void createAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setOnCancelListener(onCancel)
				.show();
	}

	/**
	 * Null in, null out.
	 */
	public static BitmapDrawable resizeBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	/**
	 * Cuts the shown text to maxChars characters followed by "...".
	 */
	public static void textLimit(TextView textView, int maxChars) {
		CharSequence text = textView.getText();
		if (text != null && text.length() > maxChars) {
			textView.setText(fixStringFormat(text.toString(), maxChars));
		}
	}

	/**
	 * Breaks the shown text into lines of at most maxChars characters.
	 */
	public static void textLineLimit(TextView textView, int maxChars) {
		CharSequence text = textView.getText();
		if (text == null || text.length() <= maxChars) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i += maxChars) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(text, i, Math.min(i + maxChars, text.length()));
		}
		textView.setText(sb.toString());
	}

	/**
	 * A string longer than maxChars becomes its first maxChars characters followed by "...";
	 * shorter strings and null are returned as they are.
	 */
	public static String fixStringFormat(String str, int maxChars) {
		if (str == null || str.length() <= maxChars) {
			return str;
		}
		return str.substring(0, maxChars) + ELLIPSIS;
	}

	public static void closeKeyBoard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static synchronized void disableKeyguard(Context context) {
		if (keyguardLock == null) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock("MVKeyguard");
			keyguardLock.disableKeyguard();
		}
	}

	public static synchronized void enableKeyguard(Context context) {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}
}
