package com.oblezo.android.ucdc.app.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs an ExecuteFunction on a worker thread behind a progress dialog, cancelling it on timeout or
 * back key.
 */
public class UcdcTask {
	private static final String TAG = "UcdcTask";
	private final ExecuteFunction function;
	private final boolean isGoBack;
	private int period;
	private final ProgressDialog pd;
	private final Activity activity;
	private final Timer timer;
	private Handler handler;
	private Thread worker;
	private static volatile Thread backgroundThread;
	/** Set while a back key press is being handled. */
	public static boolean isInGoBack;
	/**
	 * Constructor for execution thread with time out listener.
	 * @param activity The task's activity.
	 * @param fToExecute The System function to execute.
	 */
	public UcdcTask(final Activity activity, final ExecuteFunction fToExecute) {
		this(activity, fToExecute, false, -1);
	}
	/**
	 * Constructor for execution thread with time out listener.
	 * @param activity The task's activity.
	 * @param fToExecute The System function to execute.
	 * @param goBack True if the program should go back
	 */
	public UcdcTask(final Activity activity, final ExecuteFunction fToExecute, final boolean goBack) {
		this(activity, fToExecute, goBack, -1);
	}
	/**
	 * Constructor for execution thread with time out listener.
	 * @param activity The task's activity.
	 * @param fToExecute The System function to execute.
	 * @param timeout The time out for the task execution.
	 */
	public UcdcTask(final Activity activity, final ExecuteFunction fToExecute, final int timeout) {
		this(activity, fToExecute, false, timeout);
	}

	public UcdcTask(final Activity activity, final ExecuteFunction fToExecute, final boolean isGoBack, int timeout) {
		Log.d(TAG, "UCDC TASK constructor");
		this.activity = activity;
		function = fToExecute;
		this.isGoBack = isGoBack;
		timer = new Timer();
		pd = new ProgressDialog(activity);
		// -1 takes the timeout from a string resource, which must parse as an int; period is the
		// Timer delay in milliseconds.
		if (timeout == -1) {
			// in case we are using default value of timeout
			timeout = Integer.parseInt(activity.getString(R.string.ucdc_tasks_timeout));
		}
		period = timeout;

	}
	/**
	 * Do cancel in case of time out or back key.
	 */
	private void cancel() {
		stopThread();
		// When a BaseActivity is no longer running, the dialog and toast are skipped so no UI is
		// touched.
		if (activity instanceof BaseActivity && !((BaseActivity) activity).isRunning) {
			Log.d(TAG, "running = " + ((BaseActivity) activity).isRunning);
			timer.cancel();
		} else {
			if (pd != null) {
				pd.cancel();
			}
			GUIUtils.createToast(activity, activity.getString(R.string.time_out));
		}
	}
	protected void onPreExecute() {
		Log.d(TAG, "UCDC TASK onPreExecute");
		pd.setTitle(AndroidAdapter.getContext().getString(R.string.connecting));

		pd.setMessage(AndroidAdapter.getContext().getString(R.string.please_wait));
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				// Back cancels the task once; with isGoBack the flag stays set until the next back
				// press.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (!isInGoBack) {
						isInGoBack = true;
						cancel();
						// if we need to go back in case we are doing goBack
						// => back
						if (isGoBack) {
							if (activity instanceof BaseActivity) {
								((BaseActivity) activity).goBack();
							}
							return true;
						}
					}
					isInGoBack = false;
				}
				// Every key is consumed, so the dialog's own back handling never runs.
				return true;
			}
		});
		pd.show();

		// Cancelling the dialog, on completion or by cancel(), stops the timer so the timeout no
		// longer fires.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				Log.d(TAG, "Dialog cancelled");
				timer.cancel();
				timer.purge();
			}

		});

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, "timeout");
				// The timer runs on its own thread; posting moves cancel() onto the handler's
				// thread.
				handler.post(new Runnable() {
					public void run() {
						UcdcTask.this.cancel();
					}
				});
			}
		}, period);
	}
	protected Void doInBackground(final Void... params) {
		if (function != null) {
			Log.d(TAG, "UCDC TASK doInBackground");
			function.executeBackgroundFunction();
		}
		return null;
	}
	protected void onPostExecute(final Void result) {
		if (activity.isFinishing()) {
			return;
		}
		if (backgroundThread != worker) {
			return;
		}
		Log.d(TAG, "UCDC TASK onPostExecute");
		function.executePost();
		pd.cancel();
		// Clearing the static reference lets the next execute() start.
		backgroundThread = null;
	}

	/**
	 * Do the task execution .
	 */
	public void execute() {
		// Ignored while any task's worker is set, because backgroundThread is static.
		if (backgroundThread != null) {
			timer.cancel();
			return;
		}
		// Binds to the calling thread's Looper, so execute() must be called on a looper thread.
		handler = new Handler();
		onPreExecute();
		worker = backgroundThread = new Thread(new Runnable() {
			public void run() {
				doInBackground();
				// Set by stopThread(); an interrupted worker skips onPostExecute.
				if (!Thread.interrupted()) {
					if (activity instanceof BaseActivity && !((BaseActivity) activity).isRunning) {
						Log.d(TAG, "running = " + ((BaseActivity) activity).isRunning);
					} else {
						handler.post(new Runnable() {
							public void run() {
								onPostExecute(null);
							}
						});
					}
				}
			}
		});
		backgroundThread.start();
	}
	/**
	 * Stop a running Thread.
	 */
	private synchronized void stopThread() {
		if (backgroundThread != null) {
			Thread t = backgroundThread;
			// Cleared before the interrupt so a new execute() is not blocked by the stopped
			// worker.
			backgroundThread = null;
			t.interrupt();
		}
	}

}
