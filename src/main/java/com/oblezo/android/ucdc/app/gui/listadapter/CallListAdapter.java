/*
 * Binds a list of call contacts to a ListView through a private ArrayAdapter subclass, one row per
 * contact. The outer class creates the row adapter with the call_top_row layout and attaches it to
 * the given ListView. Later, setListItems pushes the public timeStr into the adapter and swaps in
 * the new list. Each row shows status, name and photo, and shows the time text only for an active
 * call.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.BSConferencePhotoLoader;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.Log;

import java.util.List;


public class CallListAdapter {
	private static final String TAG = "CallListAdapter";
	private CallRowAdapter adapter;
	/**
	 * Read only when setListItems runs, so a caller sets it before calling setListItems for the
	 * new time to appear.
	 */
	public String timeStr="";
	public static int position = 0;

	
	public CallListAdapter(Activity v, ListView lv, List<Contact> contactList) 
	{
		// timeStr is still empty here, so rows drawn before the first setListItems show no time.
		adapter = new CallRowAdapter(v, R.layout.call_top_row, contactList, timeStr );
		lv.setAdapter(adapter);
	}
	
	
	
	
	public void setListItems(List<Contact> list) 
	{
		// Copied before the refresh so the redrawn rows pick up the current time.
		adapter.timeStr = timeStr;
		adapter.setListItems(list);
	}
	
	private static class CallRowAdapter extends ArrayAdapter<Contact>{

	     private final Context context;
	     private List<Contact> contactList; 
	     private final int textViewResourceId;
	     public String timeStr;
		 private ContactPhotoLoader cpl;

	     public CallRowAdapter(Context context, int textViewResourceId, List<Contact> items, String time) 
	     {
	         super(context, textViewResourceId, items);
	         this.context = context;
	         this.contactList = items;
	         this.textViewResourceId = textViewResourceId;
	         timeStr = time;
	         // One photo loader serves every row and is set up with img_contact_pic and a
	         // BSConferencePhotoLoader.
	         cpl = new ContactPhotoLoader(context, R.drawable.img_contact_pic, new BSConferencePhotoLoader() );
	     }
	     
	 	public void setListItems(List<Contact> list) 
	 	{
	 		// A null list keeps the previous one, but the view is still told to redraw.
	 		if (list != null) {
	 			contactList = list;
	 		}
	 		notifyDataSetChanged();
	 	}

	 	@Override
	 	public int getCount() 
	 	{
	 		// getCount and getItem read contactList rather than ArrayAdapter's own storage, so
	 		// they follow whatever setListItems last stored.
	 		return contactList.size();
	 	}

	 	@Override
	 	public Contact getItem(int position) 
	 	{
	 		return contactList.get(position);
	 	}
	 	
	     public View getView(int position, View convertView, ViewGroup parent) 
	     {
	    	
	         View view = null;
			 Contact contact = contactList.get(position);
	         if (contact == null) 
	         {
	             Log.d(TAG, "Oops contact is null");
	         } 
	         else 
	         {
	             // A recycled row is reused as is; only a missing row is inflated from
	             // textViewResourceId.
	             if (convertView == null) 
	             {
	                 LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                 convertView = vi.inflate(textViewResourceId, null);
	             }
	             
	             if (convertView != null) 
	             {
	            	TextView statusTv = (TextView)convertView.findViewById(R.id.call_top_status);
		            TextView time = (TextView)convertView.findViewById(R.id.call_top_time);
		            // Cleared first because a recycled row may still show the time from another
		            // contact.
		            time.setText("");
		            if (contact.isActiveCall)
		            {
		            	time.setText(timeStr);
		            }
		            
		            // callStatus holds a string resource id, which is resolved to text here.
		            statusTv.setText(this.context.getString(contact.callStatus));
		            TextView nameTv = (TextView)convertView.findViewById(R.id.call_top_name);
		            // The shown name is getName passed through XMPPAdapter.getNameFromJid.
		            nameTv.setText(XMPPAdapter.getNameFromJid(contact.getName()));
		            
		            ImageView image = (ImageView)convertView.findViewById(R.id.call_top_picture);
		            cpl.loadPhoto(image, contact.getRecordId());             
	            }
	             view = convertView;
	         }
	         return view;
	     }
	 }
}
