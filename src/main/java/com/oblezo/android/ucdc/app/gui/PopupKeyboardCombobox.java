/*
 * Shows a popup keyboard built from a spinner layout and records which row the user picks. The
 * static factory builds the popup and calls initGui, which inflates the layout through the base
 * class, applies the start index and attaches a listener that writes into a static field. Because
 * that field is static, getSelectedItem reports the last pick of the most recently built popup.
 */
package com.oblezo.android.ucdc.app.gui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.oblezo.android.ucdc.R;

/**
 * Popup keyboard window with a combobox (spinner) for choosing an item.
 */


public class PopupKeyboardCombobox extends BasePopupKeyboard {

	private static int selectedItem;
	private Spinner spinner;
	
	private final int startIndex;
	
	public PopupKeyboardCombobox(OnOkListener listener, Activity activity, int titleId,String txt, Type inputType, boolean password, ValidateListener validateListener, int startItem ) {

		super(listener, activity, titleId, txt, inputType, password, validateListener);
		this.startIndex = startItem;
		// Each new popup resets the shared value, so a pick left by an earlier popup does not
		// carry over.
		selectedItem = 0;
	}
	
	
	public static void showPopupKeyboard(OnOkListener listener, Activity activity, int titleId,String txt, Type type, boolean password, ValidateListener validateListener, int startItem ) {

		PopupKeyboardCombobox k = new PopupKeyboardCombobox(listener, activity, titleId, txt, type, password, validateListener, startItem);
		k.initGui();
	}
	

	protected void initGui() {
		super.initGui(R.layout.keyboard_popup_combobox);
		spinner = (Spinner)keyboardPopup.findViewById(R.id.Keyboard_spinner);
		spinner.setSelection(startIndex);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
				{
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						int position = spinner.getSelectedItemPosition();
						// Written into the static field, so the value outlives this popup.
						selectedItem = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}

				} );
	}
	
	public static int getSelectedItem(){
		return selectedItem;
	}
	
}
