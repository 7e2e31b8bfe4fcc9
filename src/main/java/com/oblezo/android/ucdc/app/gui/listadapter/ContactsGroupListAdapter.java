/*
 * Feeds an expandable list of contact groups, each group being a titled list of contacts.
 * setGroupsList rebuilds the internal GroupItem list by pairing each contact list with the name at
 * the same index, then asks the view to redraw. The expandable list then calls the counting and
 * view methods below. Group rows show only the title. Child rows are filled by fillContactView,
 * which loads pictures through a shared ContactPhotoLoader. Tapping a child stops the activity's
 * photo loader, opens ContactDetailsActivity and finishes the current activity.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.contacts.ContactDetailsActivity;
import com.oblezo.android.ucdc.app.data.BSPhotoLoader;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * this adapter is used for contacts list screen .
 * it holds the group list and fill the list children data.
 */

public class ContactsGroupListAdapter extends BaseExpandableListAdapter 
{
	/**
	 * Filled only by setLists, so getGroupCount returns 0 until setGroupsList is first called.
	 */
	private List<GroupItem> groupList = new ArrayList<GroupItem>();
	private Context context;
	private static final String TAG = "groupAdpt";
	private ContactPhotoLoader cpl;


	/**
	 * c'tor
	 * @param context - the context
	 */
	public ContactsGroupListAdapter(Context context){
		this.context = context;

		// One loader serves all child rows and is set up with img_contact_pic and a BSPhotoLoader.
		cpl = new ContactPhotoLoader(context, R.drawable.img_contact_pic, new BSPhotoLoader() );
	}
	
	/**
	 * initializes the groups list data
	 * @param lists
	 * @param names
	 */
	private void setLists(List<List<Contact>> lists, List<String> names)
	{
		// Cleared first so each call replaces the groups instead of appending to them.
		groupList.clear();
		// The loop runs over lists, so names needs at least as many entries. With 3 lists and 2
		// names, names.get(2) throws IndexOutOfBoundsException.
		for (int i=0; i<lists.size(); i++)
		{
			GroupItem group  = new GroupItem(lists.get(i), names.get(i));
			groupList.add(group);
		}
	}

		
	/**
	 * @see android.widget.ExpandableListAdapter
	 */
	@Override
	public int getGroupCount() 
	{
		return groupList.size();
	}

	/**
	 * @see android.widget.ExpandableListAdapter
	 */
	@Override
	public int getChildrenCount(int groupPosition) 
	{
		return groupList.get(groupPosition).getList().size();
	}

	@Override
	public Object getGroup(int groupPosition) 
	{
		// Returns the contact list rather than the GroupItem; getChildView relies on this when it
		// casts the result.
		return groupList.get(groupPosition).getList();
	}

	/**
	 * @see android.widget.ExpandableListAdapter
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groupList.get(groupPosition).getList().get(childPosition);
	}

	/**
	 * @see android.widget.ExpandableListAdapter
	 */
	@Override
	public long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}

	/**
	 * @see android.widget.ExpandableListAdapter
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		// Child ids repeat across groups, so the first child of every group has id 0; hasStableIds
		// reports false accordingly.
		return childPosition;
	}

	/**
	 * @see android.widget.ExpandableListAdapter
	 */
	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	/**
	 * @see android.widget.ExpandableListAdapter
	 * gets the view of a group
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) 
	{

		// convertView is ignored here, and a new group row is inflated on every call.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v =inflater.inflate(R.layout.contact_list_group_cell, null);

		TextView title = (TextView)v.findViewById(R.id.contacc_list_group_cell_tv);
		title.setText(groupList.get(groupPosition).getTitle() );	

		return v;
	}

	/**
	 * @see android.widget.ExpandableListAdapter
	 * called whenever a list child needs to be shown.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{
		// Child rows are recycled, and fillContactView overwrites each field so no earlier
		// contact's data remains.
		if ( convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contact_list_cell_new, null);
		}						
		// The cast holds because getGroup returns the group's List of Contact.
		List<Contact> contacts = (List<Contact>) getGroup(groupPosition);
		fillContactView(convertView, childPosition,contacts);
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{		 
		return true;
	}

	
	/**
	 * this is a contact item that will be used as a group
	 *
	 */
	private class GroupItem
	{
		private List<Contact> list;
		private String title;

		public GroupItem(List<Contact> list, String title)
		{
			this.list = list;
			this.title = title;
		}
		
		public List<Contact> getList(){
			return list;
		}
		
		public String getTitle()
		{
			return title;
		}
	}
	
	/**
	 * inits the contact list data 
	 * @param convertView
	 * @param childPosition
	 * @param contacts
	 */
	private void fillContactView(View convertView, int childPosition, List<Contact> contacts) 
	{
		final Contact contact = contacts.get(childPosition);
		if (contact == null) {
			// the list may hold a null object
			Log.d(TAG, "Contact is null in listview?");
			// Clearing the listener keeps a tap on an empty row from opening an earlier contact.
			convertView.setOnClickListener(null);
			((TextView)convertView.findViewById(R.id.contacts_list_textview_status)).setText("");
			((TextView)convertView.findViewById(R.id.contacts_list_textview_name)).setText("");
			((ImageView)convertView.findViewById(R.id.contacts_list_Image_status)).setBackgroundDrawable(null);
			// For an empty row the picture is set through the loader with record id 0.
			cpl.loadPhoto((ImageView)convertView.findViewById(R.id.contacts_list_ImageView_picture), 0);
		}else{

			convertView.setOnClickListener(new View.OnClickListener(){

				// The constructor's context must be a BaseActivity, because this handler casts it
				// both to stop the photo loader and to finish the activity. The current screen
				// closes right after the details screen is started.
				public void onClick(View v) 
				{
					((BaseActivity)context).stopContactPhotoLoader();
					Log.d(TAG, "contact item clicked: "+ contact.getName() );
					Intent i = new Intent(context, ContactDetailsActivity.class);
					Bundle b = new Bundle();
					b.putString("jid",contact.getJID());
					i.putExtras(b);
					context.startActivity(i);
					((Activity)context).finish();
				}

			});

			TextView statusTv = (TextView)convertView.findViewById(R.id.contacts_list_textview_status);
			statusTv.setText(contact.getStatusStr() );

			TextView nameTv = (TextView)convertView.findViewById(R.id.contacts_list_textview_name);
			// The name is passed through GUIUtils.fixStringFormat with 15 before display.
			nameTv.setText( GUIUtils.fixStringFormat(contact.getName(),15) );

			ImageView statusIcon = (ImageView) convertView.findViewById(R.id.contacts_list_Image_status);			
			statusIcon.setBackgroundDrawable(contact.getIconMode());

			ImageView image = (ImageView)convertView.findViewById(R.id.contacts_list_ImageView_picture);
			// The picture is loaded by record id through the shared loader, not from the contact's
			// bitmap.
			cpl.loadPhoto(image, contact.getRecordId());

		}


	}
	
	public void setGroupsList(List<List<Contact>> lists, List<String> names) 
	{
		setLists(lists, names);
		// setLists alone does not redraw; this notification makes the view query counts and rows
		// again.
		notifyDataSetChanged();
	}

}
