/*
 * Declares a single callback for when the audio engine service starts.
 */
package com.oblezo.android.ucdc.media.service;

public interface AudioEngineListener {

	public void onServiceStart();
	
}
