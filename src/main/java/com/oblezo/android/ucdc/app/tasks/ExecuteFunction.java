package com.oblezo.android.ucdc.app.tasks;

/**
 * Work for UcdcTask: background step on a worker thread, then post step.
 */
public interface ExecuteFunction {
	/**
	 * Execute method with potential long time.
	 */
	public void executeBackgroundFunction();
	/**
	 * Execute method for post execute time
	 */
	public void executePost();
}
