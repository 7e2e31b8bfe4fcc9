/*
 * Callback that receives call information as a key array and a value array.
 */
package com.oblezo.android.ucdc.engine;

public interface CallInfoCallback
{
	public void callInfo(String[] key, String[] value);
}
