/*
 * Asks for a new group name through a popup keyboard that writes into add_group_tv. The add button
 * checks the name against the groups GroupsTable holds for the local account. A duplicate name
 * shows a toast and the screen stays open. A new name is stored in the static
 * ContactGroupActivity.newGroup and the screen goes back; this code does not write it to
 * GroupsTable.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.GroupsTable;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.ui.GUIUtils;

public class NewGroupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	initGui();
    }

    @Override
    protected void initGui() {
	setContentView(R.layout.new_group);

	final TextView groupTv = (TextView) findViewById(R.id.add_group_tv);
	LinearLayout jidLayout = (LinearLayout) findViewById(R.id.add_group_layout);
	jidLayout.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// The popup is given the id of the text view it fills, so the typed name ends up in
		// groupTv, which the add button reads.
		PopupKeyboard.showPopupKeyboard(null, NewGroupActivity.this, R.id.add_group_tv, getString(R.string.add_new_group), BasePopupKeyboard.Type.NORMAL, false,
		        null);
	    }
	});

	Button addBtn = (Button) findViewById(R.id.add_group_btn);
	addBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		String groupName = groupTv.getText().toString();
		// The name is checked exactly as shown in groupTv.
		if (GroupsTable.isGroupExist(XMPPAdapter.getLocalJid(), groupName)) {
		    GUIUtils.createToast(NewGroupActivity.this, getString(R.string.group_exist));
		}
		else {
		    // The result is handed over through a static field, so it takes effect only once
		    // ContactGroupActivity reads it.
		    ContactGroupActivity.newGroup = groupName;
		    goBack();
		}
	    }
	});

    }

}
