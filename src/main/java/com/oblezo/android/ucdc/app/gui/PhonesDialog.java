/*
 * Activity base that picks one of a contact's phone numbers and starts a call to it. A subclass
 * sets contact and isClickToCall, then calls showPhoneDialog. With one number the call starts at
 * once; with several, a managed dialog lists them as rows. Choosing a row stores the number as the
 * selected number of Contact and then starts either a click-to-call or a call to the contact's JID
 * with that number. The dialog is created once and its rows are rebuilt each time it is shown.
 */
package com.oblezo.android.ucdc.app.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.phones.PhoneNumber;

public abstract class PhonesDialog extends BaseActivity {

    /**
     * The Constant DIALOG_SELECT_PHONE_NUMBER.
     */
    private static final int DIALOG_SELECT_PHONE_NUMBER = 10;
    
    /**
     * Contact whose numbers are offered; it must be set before showPhoneDialog runs, since it is
     * dereferenced without a check.
     */
    protected Contact contact;
    
    /**
     * Selects startClickToCall when true, or startCallToContact with the contact's JID when false.
     */
    protected boolean isClickToCall;
    
    

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_SELECT_PHONE_NUMBER:
                dialog = new Dialog(PhonesDialog.this);
                dialog.setContentView(R.layout.select_phone_number);
               
                dialog.setTitle(getString(R.string.phones));
                final Dialog dialog1 = dialog;
                
                Button cancelBtn =
                    (Button) dialog.findViewById(R.id.select_favorite_cancel_btn);
                cancelBtn.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        dialog1.cancel();
                    }
                });             
                
                // Rows are built here and built again in onPrepareDialog on the same first
                // display; removeAllViews in createSelectPhoneNrDialog keeps them from doubling.
                createSelectPhoneNrDialog(dialog);
                break;
        }
        return dialog;
        
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Android keeps a dialog created by showDialog and reuses it, so rows are rebuilt here to
        // reflect the contact's current numbers.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_SELECT_PHONE_NUMBER:
            	dialog.setTitle(getString(R.string.phones));
                createSelectPhoneNrDialog(dialog);
                break;
            
        }
    }
    

    private void createSelectPhoneNrDialog(final Dialog dialog)
    {

        LinearLayout numbersLayout =
            (LinearLayout) dialog.findViewById(R.id.select_favorite_list_layout);
        // Clears the rows of any earlier showing before the current numbers are added.
        numbersLayout.removeAllViews();

        LayoutInflater vi =
            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        
        for (final PhoneNumber phoneNumber : this.contact.getPhoneNumbers())
        {               
            LinearLayout homeLayout = (LinearLayout) vi
           .inflate(R.layout.select_number_row, null);
            
            TextView type = (TextView) homeLayout.findViewById(R.id.select_number_type); 
            type.setText(phoneNumber.getLocation()+" "+phoneNumber.getLable());
            
            TextView numberTv = (TextView) homeLayout.findViewById(R.id.select_number_tv);
            numberTv.setText(phoneNumber.getPhoneNumber());
            RadioButton homeBtn = (RadioButton) homeLayout.findViewById(R.id.select_number_btn);                
            // Each rebuild starts with every choice unchecked, because the click handler closes
            // the dialog and the choice is not kept.
            homeBtn.setChecked(false);
            // Shared by the radio button and the whole row so that a tap on either starts the
            // call. The number goes through Contact's selected number before the call starts, and
            // the dialog is then cancelled.
            View.OnClickListener homeListener = new View.OnClickListener()
            {
                public void onClick(View v) {
                    
                    Contact.setSelectedPhoneNumber(phoneNumber.getPhoneNumber());
                    
                    if(isClickToCall)
                    {
                        startClickToCall(Contact.getSelectedPhoneNumber());
                    }
                    else
                    {
                        startCallToContact(contact.getJID(), Contact.getSelectedPhoneNumber());
                    }                                               
                            
                    dialog.cancel();
                    
                    
                    }
                };
                
                homeBtn.setOnClickListener(homeListener);
                homeLayout.setOnClickListener(homeListener);
                
                numbersLayout.addView(homeLayout);
            }
    }
    
    /** Shows dialog for select call phone number. */
    protected void showPhoneDialog()
    {
        // An empty number list does nothing: no call is made and no dialog is shown.
        if (!this.contact.getPhoneNumbers().isEmpty())
        {            
          if(contact.getPhoneNumbers().size() == 1)
          {
              Contact.setSelectedPhoneNumber(this.contact.getPhoneNumbers().get(0).getPhoneNumber());
              
              if(isClickToCall)
              {
                  startClickToCall(Contact.getSelectedPhoneNumber());
              }
              else
              {
                  startCallToContact(contact.getJID(), Contact.getSelectedPhoneNumber());
              }
          }  
          else
          {
              showDialog(DIALOG_SELECT_PHONE_NUMBER);
          }
        }
    }

}
