package com.oblezo.android.ucdc.app.data.conversationType;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.Log;

import java.util.List;

/**
 * A group chat in a room; it can be written to while the room is joined.
 */
public class ConferenceConversation extends ConversationType {

	private static final String TAG = "ConferenceConversation";

	private final Conference conference;

	/**
	 * conference may be null for a room that is not known; such a conversation has no id.
	 */
	public ConferenceConversation(Conference conference) {
		this.conference = conference;
	}

	@Override
	public String getId() {
		return conference != null ? conference.getName() : null;
	}

	@Override
	public String getName() {
		return getId();
	}

	@Override
	public boolean isValid() {
		return conference != null && conference.isJoind();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Drawable getShowType() {
		return AndroidAdapter.getContext().getResources()
				.getDrawable(isValid() ? R.drawable.status_available : R.drawable.status_offline);
	}

	@Override
	public void setImage(View row, int imageViewId) {
		((ImageView) row.findViewById(imageViewId)).setBackgroundResource(R.drawable.menu_conference);
	}

	/**
	 * Sends to the room; ConversationActivity stores the sent text itself.
	 */
	@Override
	public boolean sendMessage(String body) {
		return XMPPAdapter.sendGroupChatMessage(getId(), body);
	}

	public List<Contact> getParticipantsList(String filter) {
		return conference.getParticipantsList(filter);
	}

	/**
	 * Invites each contact to the room, off the calling thread.
	 */
	public void addPaticipantsList(final List<Contact> contacts) {
		final String room = getId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Contact contact : contacts) {
					try {
						XMPPAdapter.inviteFriend(room, contact.getJID(), "Please join");
					} catch (Throwable e) {
						Log.e(TAG, "Cannot invite " + contact.getJID(), e);
					}
				}
			}
		}).start();
	}
}
