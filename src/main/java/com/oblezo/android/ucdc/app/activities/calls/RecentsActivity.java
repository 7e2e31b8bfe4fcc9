/*
 * Lists recent calls grouped by time in an expandable list and lets the user filter them by
 * incoming, outgoing, missed or all. RecentCallList is a shared singleton. The activity first
 * fills it for the current filter and the "jid" value, and the RecentTimeGroupListAdapter then
 * builds its groups from it, so the list must always be rebuilt before the adapter is refreshed.
 * Tapping an entry stores it as a temporary list and replaces this screen with
 * RecentCallInfoActivity.
 */
package com.oblezo.android.ucdc.app.activities.calls;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.app.gui.listadapter.RecentTimeGroupListAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.ui.GUIUtils;

public class RecentsActivity extends BaseActivity {
	
	protected static final String TAG = "RecentsAct";
	
	/**
	 * Ids for the options menu items. They do not overlap with the context menu ids MENU_DELETE
	 * and MENU_CLEAR_ALL.
	 */
	private static final int INCOMING = 3;
	private static final int OUTGOING = 4;
	private static final int MISSED = 5;
	private static final int ALL = 6;
	private static final int CLEAR_ALL = 7;
	private static final int MENU_DELETE = 1;
	private static final int MENU_CLEAR_ALL = 2;
	
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
		// Missed calls are updated only after the list and adapter have been built by initGui.
		RecentCallList.getInstance().updateMissedCalls();
	}

	@Override
	public void initGui() {
		setContentView(R.layout.recents_list);
		
        // The filter value is read under the "jid" key. The same value is later forwarded to
        // RecentCallInfoActivity as "phoneNumber".
        phoneNumber = Prefs.getStringValueFromPrefsOrIntent(getIntent(), "jid", getClass());
        // recentCallType is already ALL here because field initializers run before onCreate, so
        // the first screen shows all calls.
        RecentCallList.getInstance().makeCallList(recentCallType, phoneNumber);
        
        rla = new RecentTimeGroupListAdapter(this, phoneNumber);
        
		listView = (ExpandableListView) findViewById(R.id.expandableListView1);
		listView.setAdapter(rla);
		
		// Every group is expanded so all calls are visible without tapping the time headers.
		for (int i = 0; i < rla.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
		
		// makes it possible to click on list item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is copied into RecentCallList's temporary list, which
				// RecentCallInfoActivity reads from index 0. This screen finishes, and that
				// screen's back key rebuilds the list.
				RecentCallList.getInstance().makeTmpList(position);

				Intent intent = new Intent(RecentsActivity.this, RecentCallInfoActivity.class);
				intent.putExtra("phoneNumber", phoneNumber);
				startActivity(intent);
				finish();
			}
		});
		
		// The empty-list text is toggled from the freshly built call list.
		setEmptyPhoneListTextView((RecentCallList.getInstance().getCallList()).isEmpty());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, INCOMING, 0, R.string.incoming_calls_title).setIcon(R.drawable.menu_incoming);
		menu.add(0, OUTGOING, 0, R.string.outgoing_calls_title).setIcon(R.drawable.menu_outgoing);
		menu.add(0, MISSED, 0, R.string.missed_calls_title).setIcon(R.drawable.menu_missed); 
        menu.add(0, ALL, 0, R.string.all_calls_title).setIcon(R.drawable.menu_call_all); 	
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch(item.getItemId()){
			case INCOMING:
				recentCallType = RecentCallList.RecentCallType.CALL_INCOMING;
				updateListAdapter();
				break;
			 case OUTGOING:
				 //show only outgoing calls
				recentCallType = RecentCallList.RecentCallType.CALL_OUTGOING;
				updateListAdapter();
				break;
			        
			 case MISSED:
				 //show only missed calls
				recentCallType = RecentCallList.RecentCallType.CALL_MISSED;
				updateListAdapter();
				break;
		        
			 case ALL:
				 //show all calls
				recentCallType = RecentCallList.RecentCallType.ALL;
				updateListAdapter();
				break;
				
			 case CLEAR_ALL:
				 GUIUtils.areYouSurePopup(this, getString(R.string.delete_title), getString(R.string.are_you_sure_you_want_to_clear_all_these_calls), new GUIUtils.ExecuteAreYouSure(){
						public void executeOnYes() {}
						public void executeOnNo() {}
					}, getString(R.string.yes), getString(R.string.no));
				 rla.setGroupsList();
				 rla.notifyDataSetChanged();
				 break;
		}        
		return super.onMenuItemSelected(featureId, item); 
	}
	
	/**
	 * The order matters: the shared list is rebuilt for the new filter first, then the adapter
	 * reloads its groups from it and is told to redraw. Groups are expanded again because the
	 * group count can change between filters.
	 */
	private void updateListAdapter() {

		RecentCallList.getInstance().makeCallList(recentCallType, phoneNumber);
		rla.setGroupsList();
		
		rla.notifyDataSetChanged();
		
		for (int i = 0; i < rla.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
		
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem aItem) {
		
		switch (aItem.getItemId()) {
			case MENU_DELETE:{
				GUIUtils.areYouSurePopup(this, getString(R.string.delete_title), getString(R.string.are_you_sure_you_want_to_delete_the_call), new GUIUtils.ExecuteAreYouSure(){
					public void executeOnYes() {}
					public void executeOnNo() {}
				}, getString(R.string.yes), getString(R.string.no));
				return true;
			}
			case MENU_CLEAR_ALL: {
				GUIUtils.areYouSurePopup(this, getString(R.string.delete_title), getString(R.string.are_you_sure_you_want_to_clear_all_these_calls), new GUIUtils.ExecuteAreYouSure(){
					public void executeOnYes() {}
					public void executeOnNo() {}
				}, getString(R.string.yes), getString(R.string.no));
				return true;
			}
			default: return false;
		}
	}
	
	private ExpandableListView listView;
	private RecentTimeGroupListAdapter rla;
	
	/**
	 * Holds the last chosen filter, so later rebuilds keep the user's choice.
	 */
	private RecentCallList.RecentCallType recentCallType = RecentCallList.RecentCallType.ALL;
}
