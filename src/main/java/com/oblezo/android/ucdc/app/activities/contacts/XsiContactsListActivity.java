package com.oblezo.android.ucdc.app.activities.contacts;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.EnterpriseDirectoryTable;
import com.oblezo.android.ucdc.app.gui.listadapter.XsiContactsListAdapter;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectoryEntry;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists directory entries stored locally for the current XSI user and pages through the server
 * directory 50 entries at a time.
 */
public class XsiContactsListActivity extends BaseActivity {
	private static final String TAG = "XsiContactsListActivity";
	private List<EnterpriseDirectoryEntry> contactList;
	private XsiContactsListAdapter xcla;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String extension;
	private String department;
	private Button nextBtn;
	private Button previousBtn;
	//Paging state, kept across instances until back is pressed.
	private static int totalAvailableRecords = -1;
	/**
	 * 1-based index of the first entry of the current page.
	 */
	private static int startIndex = 1 ;
	/**
	 * Index of the page shown before the last paging request.
	 */
	private int previousStartIndex = startIndex;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		firstName = Prefs.getStringValueFromPrefsOrIntent(getIntent(), "firstName",getClass());
		lastName = Prefs.getStringValueFromPrefsOrIntent(getIntent(), "lastName",getClass());
		phoneNumber= Prefs.getStringValueFromPrefsOrIntent(getIntent(), "phoneNumber",getClass());
		extension= Prefs.getStringValueFromPrefsOrIntent(getIntent(), "extension",getClass());
		department= Prefs.getStringValueFromPrefsOrIntent(getIntent(), "department",getClass());
		// Read from the intent only while the static count is unset, so a recreated activity keeps
		// the count of the first search.
		if(totalAvailableRecords == -1){
			totalAvailableRecords = getIntent().getIntExtra("getTotalAvailableRecords", -1);
		}
		if(totalAvailableRecords == -1){
			goBackError();
		}

		initGui();

		// A null filter loads every entry stored for this user.
		contactList = EnterpriseDirectoryTable.getAllEntries(null, Prefs.getSrw().getXsiUsername());
		ListView listView = (ListView)findViewById(R.id.search_listview);
		xcla = new XsiContactsListAdapter(XsiContactsListActivity.this,contactList);
		listView.setAdapter(xcla);
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.xsi_contacts_list);
		final EditText searchEt = (EditText)findViewById(R.id.search_edittext);
		//Add TextWatcher to handle the filter on listview
		searchEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				// Filters the local table only, which holds just the current page.
				String filter = searchEt.getText().toString();
				contactList = EnterpriseDirectoryTable.getAllEntries(filter,
						Prefs.getSrw().getXsiUsername());
				xcla.setListItems(contactList);
				xcla.notifyDataSetChanged();
			}
		});
		//Attach listener when clicking on the delete button.
		ImageButton deleteBtn = (ImageButton) findViewById(R.id.search_delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// setText("") fires afterTextChanged first, which reloads the unfiltered list into
				// contactList before it is set here.
				searchEt.setText("");
				xcla.setListItems(contactList);
				xcla.notifyDataSetChanged();
			}
		});

		//Add Listener for previous and next
		previousBtn = (Button)findViewById(R.id.btn_previous);
		previousBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Steps by 50, matching the startIndex + 49 page end used in getContacts.
				previousStartIndex = startIndex;
				startIndex = startIndex - 50;
				getContacts();
			}
		});
		nextBtn = (Button)findViewById(R.id.btn_next);
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				previousStartIndex = startIndex;
				startIndex = startIndex + 50;
				getContacts();
			}
		});
		//Set TextView of how much out of
		setOutOfTV();
		checkButtons();
	}
	/** This method is responsible for the out of text view.
	 * Make sure startIndex and totalAvailableRecords has values.
	 *
	 */
	private void setOutOfTV() {
		TextView tv = (TextView)findViewById(R.id.tv_out_of);
		// Last index of the page. For startIndex 51 this is 100; with 73 records the label shows
		// "51 - 73 out of 73".
		int top = startIndex + 49;
		if(top < totalAvailableRecords){
			tv.setText(startIndex + " - " + top + " " + getString(R.string.out_of) + " " + totalAvailableRecords);
		} else {
			tv.setText(startIndex  + " - " + totalAvailableRecords + " " + getString(R.string.out_of) + " " + totalAvailableRecords);
		}
	}
	/**
	 * This method will check when we should show/hide the previous, next buttons.
	 */
	private void checkButtons() {
		// Counts hidden buttons; both hidden means a single page, so the whole bar is hidden.
		int counter = 0;
		if(startIndex == 1){
			previousBtn.setVisibility(View.GONE);
			counter++;
		} else {
			previousBtn.setVisibility(View.VISIBLE);
		}
		// For example, startIndex 51 with 100 records gives 100 >= 100, so next is hidden.
		if((startIndex + 49) >= totalAvailableRecords){
			nextBtn.setVisibility(View.GONE);
			counter++;
		} else {
			nextBtn.setVisibility(View.VISIBLE);
		}
		if(counter == 2){
			LinearLayout btns = (LinearLayout)findViewById(R.id.btns_layout);
			btns.setVisibility(View.GONE);
		}
	}
	/**
	 * Fetches the current page of the XSI enterprise directory on a UcdcTask and stores it locally.
	 */
	private void getContacts() {
		final String xsiUserName = Prefs.getSrw().getXsiUsername();

		UcdcTask task = new UcdcTask(this,new ExecuteFunction() {
			private boolean isFaild;
			// Shadows the activity's contactList; the fetched page reaches the adapter through
			// setContactList only.
			private List<EnterpriseDirectoryEntry> contactList = new ArrayList<EnterpriseDirectoryEntry>();
			private String xsiErrorMessage;
			@Override
			public void executeBackgroundFunction() {
				try {
					// Requests indexes startIndex to startIndex + 49, one page of 50.
					contactList  = XsiManager.getInstance().getEnterpriseDirectory(firstName, lastName,
							phoneNumber, extension, department, startIndex,startIndex + 49).getEntries();
				} catch (XsiException e) {
					isFaild = true;
					xsiErrorMessage = e.getMessage();
					Log.d(TAG, "Oops",e);
				}
			} //end background
			@Override
			public void executePost() {
				String msg;
				if(isFaild){
					// The server's own message is preferred over the generic text.
					if(xsiErrorMessage != null){
						msg = xsiErrorMessage;
					} else {
						msg = getString(R.string.connection_problem);
					}
					GUIUtils.createToast(XsiContactsListActivity.this, msg);
					startIndex = previousStartIndex;
				} else {
					if(!contactList.isEmpty()){
						//clean the previous entries from the db
						EnterpriseDirectoryTable.removeAllEntries(xsiUserName);
						for(EnterpriseDirectoryEntry entry : contactList){
							// Stored so the search filter, which reads the table, sees this page.
							EnterpriseDirectoryTable.setEntry(entry, xsiUserName);
						}
						//update the UI and notify
						xcla.setContactList(contactList);
						xcla.notifyDataSetChanged();
					} else {
						GUIUtils.createToast(XsiContactsListActivity.this,
								getString(R.string.no_results));
						startIndex = previousStartIndex;
					}
				}
				// Runs on failure too, with startIndex restored to the page still shown.
				setOutOfTV();
				checkButtons();
			} //end post
		},true,120000);
		task.execute();
	}

	/**
	 * Resets the paging state when the back key is pressed.
	 * @param keyCode The key code of the event.
	 * @param event The data of what happened.
	 * @return the result of the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Resets the static paging so the next search starts at 1 and reads its count from the
			// intent.
			totalAvailableRecords = -1;
			startIndex = 1;
		}
		return super.onKeyDown(keyCode, event);
	}
}
