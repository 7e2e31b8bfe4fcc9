/*
 * Starts a chat with a JID that does not have to be in the contact list. Tapping the JID area
 * opens a popup keyboard that writes into the JID text view; the chat button then passes that text
 * to ConversationActivity under the "notInListName" extra and finishes this screen.
 */
package com.oblezo.android.ucdc.app.activities.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;

public class NotInListConversationActivity extends BaseActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initGui();
	}

	@Override
	protected void initGui() {
		
		setContentView(R.layout.not_in_list_conversation);

		final Button chatBtn = (Button) findViewById(R.id.not_in_list_btn_chat);
		chatBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The text is read at click time, so it holds whatever the popup keyboard last
				// wrote.
				final TextView jidTv = (TextView) findViewById(R.id.not_in_list_jid_tv);
				final Intent intent = new Intent(NotInListConversationActivity.this, ConversationActivity.class);
				final Bundle bundle = new Bundle();
				bundle.putString("notInListName", jidTv.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});

		final LinearLayout jidLayout = (LinearLayout) findViewById(R.id.not_in_list_jid_layout);
		jidLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The popup keyboard gets the JID text view's id to write into, the JID title as
				// its heading, and the normal keyboard type.
				PopupKeyboard.showPopupKeyboard(null, NotInListConversationActivity.this, R.id.not_in_list_jid_tv,
						getString(R.string.jid_title), BasePopupKeyboard.Type.NORMAL, false, null);
			}
		});
	}
}
