/*
 * Shows the local user's own profile on the contact-details layout: name, status text, a 50 by 50
 * avatar and a presence icon, with the unsubscribe row hidden. onCreate loads the local user and
 * then calls initGui, which registers a change listener and fills the views. onDestroy removes
 * that listener again. Each change notification re-runs setData through the activity's handler, so
 * all views are refreshed together.
 */
package com.oblezo.android.ucdc.app.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.BSPresence;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.mvutil.ui.GUIUtils;

public class MyProfileDetailsActivity extends BaseActivity {

	private UserInfo localUser_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_details);
		// Must be set before initGui, which registers the listener on this object and reads from
		// it in setData.
		localUser_ = UserInfo.getLocalUser();
		initGui();
	}

	@Override
	protected void initGui() {
		localUser_.registerLocalUserChangedListener(userChanged_);
		setData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		localUser_.unregisterLocalUserChangedListener(userChanged_);
	}

	private void setData() {
		TextView name = (TextView) findViewById(R.id.contacts_details_textview_name);
		name.setText(localUser_.getFullName());

		TextView status = (TextView) findViewById(R.id.contacts_details_textview_status);
		status.setText(localUser_.getStatusText());

		LinearLayout unsubscribeContact = (LinearLayout) findViewById(R.id.contacts_details_layout_unsubscribeContact);
		// The contacts_details layout carries an unsubscribe row; it is hidden again on every
		// refresh because this screen shows the local user.
		unsubscribeContact.setVisibility(View.GONE);

		ImageView image = (ImageView) findViewById(R.id.contacts_details_ImageView_picture);
		Bitmap bitmap = localUser_.getAvatar();
		image.setBackgroundDrawable(GUIUtils.resizeBitmap(bitmap, 50, 50));

		setStatusText(localUser_.getShowType());
	}
	
	private void setStatusText(BSPresence.ShowType status) {
		ImageView statusIcon = (ImageView) findViewById(R.id.contacts_details_Image_status);
		// Only five show types have a case; any other, such as INVISIBLE, leaves the icon with
		// whatever background it had before.
		switch (status) {
		case AVAILABLE:
			statusIcon.setBackgroundResource(R.drawable.status_available);
			break;
		case BRB:
			statusIcon.setBackgroundResource(R.drawable.status_brb);
			break;
		case AWAY:
			statusIcon.setBackgroundResource(R.drawable.status_away);
			break;
		case DND:
			statusIcon.setBackgroundResource(R.drawable.status_dnd);
			break;
		case OFFLINE:
			statusIcon.setBackgroundResource(R.drawable.status_offline);
			break;
		}
	}

	private final UserInfo.LocalUserChangedListener userChanged_ = new UserInfo.LocalUserChangedListener() {
		public void localUserChanged() {
			// The listener does not touch views itself; it posts setData to the handler, so the
			// refresh runs on the handler's thread.
			handler.post(
				new Runnable() {
					public void run() {
						setData();
					}
				}
			);
		}
	};

}
