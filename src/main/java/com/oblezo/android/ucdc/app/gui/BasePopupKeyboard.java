/*
 * Shows a dialog that edits the text of a TextView in the calling activity. The constructor
 * resolves the target view, and a subclass's initGui picks the layout, sets the input type, copies
 * the current text in and wires the buttons. On OK the edit is written into the target view before
 * the optional ValidateListener runs, because validate takes no arguments and can only inspect
 * that view. A rejected value is put back and a toast is shown, while an accepted one leads
 * through done to OkListener and closing.
 */
package com.oblezo.android.ucdc.app.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.mvutil.ui.GUIUtils;

public class BasePopupKeyboard {

	protected Activity activity;
	protected String title;
	public enum Type
	{
		PHONE, NORMAL, EMAIL
	}
	public interface ValidateListener
	{
		boolean validate();
	}
	
	public interface OnOkListener {
		void okClicked();
	}
	
	protected ValidateListener validateListener;
	protected EditText et;
	protected View keyboardPopup;
	protected Dialog dialog;
	protected Type type;
	protected boolean password;
	/**
	 * Target view whose text is loaded into the editor and overwritten on OK; it is looked up once
	 * in the constructor.
	 */
	private final TextView tv;
	protected OnOkListener okListener;
	
	protected BasePopupKeyboard(OnOkListener okListener,
			Activity activity, int tv, String title, Type type,
			boolean password, ValidateListener validateListener)
	{
		this.title = title;
		this.activity = activity;
		this.type = type;
		this.okListener = okListener;
		this.password = password;
		this.validateListener = validateListener;
		// The id must exist in the activity's current content view, since findViewById runs here
		// and the cast result is used unchecked in initGui.
		this.tv = (TextView) activity.findViewById(tv);
		
	}
	
	/**
	 * The layout must contain EditText_popupkeyboard, popup_textview and both popup keyboard
	 * buttons, because each lookup result is used without a null check.
	 */
	protected void initGui(int layout)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater =
		    (LayoutInflater) activity.getSystemService("layout_inflater");
		keyboardPopup = inflater.inflate(layout, null);

		builder.setView(keyboardPopup);

		dialog = builder.create();

		et = (EditText) keyboardPopup.findViewById(R.id.EditText_popupkeyboard);
		// The password flag overrides the chosen Type, so a PHONE popup with password set still
		// gets a text password field.
		if (password)
		{
		    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    et.setTransformationMethod(new PasswordTransformationMethod());
		}
		else
		{
		    switch (type)
		    {
		        case PHONE:
		            et.setInputType(InputType.TYPE_CLASS_PHONE);
		            break;
		        case NORMAL:
		            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		            break;
		        case EMAIL:
		            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		            break;
		    }
		}
		    
		et.setText(tv.getText());

		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(
		    Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		// Forces the soft keyboard up, since the dialog edits text and has no other way to type
		// into it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		et.requestFocus();

		TextView tv2 = (TextView) keyboardPopup.findViewById(R.id.popup_textview);
		tv2.setText(title);
		
		
		final Button cancel = (Button) keyboardPopup.findViewById(
		        R.id.Button_popupKeyboard_cancel);		
		
		// Cancel only closes the keyboard and the dialog, leaving the target view untouched and
		// skipping OkListener.
		cancel.setOnClickListener(new View.OnClickListener()
		{

		    @Override
		    public void onClick(View v)
		    {
		    	GUIUtils.closeKeyBoard(activity, cancel);
		    	
		        dialog.cancel();

		    }
		});

		dialog.show();
		
		final Button ok =
		    (Button) keyboardPopup.findViewById(R.id.Button_popupKeyboard_ok);
		ok.setOnClickListener(new View.OnClickListener()
		{

		    @Override
		    public void onClick(View v)
		    {
		    	// Saved so that a value rejected by the validator can be put back into the target
		    	// view.
		    	String oldText = tv.getText().toString();
		        tv.setText(et.getText());

		        if(validateListener != null)
		        {
		        	if(validateListener.validate())
		        		done(ok);
		        	else
		        	{
		        		tv.setText(oldText);
		        		GUIUtils.createToast(activity, activity.getString(R.string.wrong_input));
		        	}
		        }
		        else
		        {
		        	done(ok);
		        }
		    }

		});
	}
	
	/**
	 * Closes the keyboard before notifying the listener, then dismisses the dialog; it runs only
	 * after the target view already holds the new text.
	 */
	protected void done(final Button ok)
	{		
	   
	    GUIUtils.closeKeyBoard(activity, ok);
	    	
	    if(okListener != null)
	    {
	    	okListener.okClicked();
	    }
	    
	    dialog.cancel();
	}

}
