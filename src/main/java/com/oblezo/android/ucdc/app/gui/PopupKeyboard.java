/*
 * Builds and shows the keyboard popup in one static call, using the keyboard_popup layout with all
 * the behaviour of the base class.
 */
package com.oblezo.android.ucdc.app.gui;

import android.app.Activity;

import com.oblezo.android.ucdc.R;

public class PopupKeyboard extends BasePopupKeyboard {

	/**
	 * Private, so instances come only from showPopupKeyboard, which shows the dialog right after
	 * construction.
	 */
	private PopupKeyboard(OnOkListener okListener, Activity activity,
			int tv, String title, Type type, boolean password,
			ValidateListener validateListener)
	{
		super(okListener, activity, tv, title, type, password, validateListener);
	}

	public static void showPopupKeyboard(OnOkListener okListener, 
			Activity activity, int tv, String title, Type type, boolean password,
			ValidateListener validateListener)
	{
		PopupKeyboard k = new PopupKeyboard(okListener, activity, tv, title, type, password,
				validateListener);
		// Building the GUI also shows the dialog, so no reference is kept; buttons and listeners
		// hold the instance.
		k.initGui();
	}
	
	protected void initGui()
	{
		super.initGui(R.layout.keyboard_popup);
	}
}
