package com.oblezo.android.ucdc.app.data.conversationType;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * A 1:1 chat with a contact, identified by the contact's bare JID.
 */
public class SingleConversation extends ConversationType {

	private Contact contact;

	public SingleConversation(Contact contact) {
		this.contact = contact;
	}

	public Contact getContact() {
		return contact;
	}

	void setContact(Contact contact) {
		this.contact = contact;
	}

	@Override
	public String getId() {
		return contact.getJID().toLowerCase();
	}

	@Override
	public String getName() {
		return contact.getName();
	}

	@Override
	public boolean isValid() {
		return XMPPAdapter.isConnected();
	}

	@Override
	public Drawable getShowType() {
		return contact.getIconMode();
	}

	@Override
	public void setImage(View row, int imageViewId) {
		ImageView image = (ImageView) row.findViewById(imageViewId);
		image.setBackgroundDrawable(GUIUtils.resizeBitmap(contact.getImage(), 50, 50));
	}

	/**
	 * Sends the message to the contact and stores it with its packet id, so the receipt can mark it.
	 */
	@Override
	public boolean sendMessage(String body) {
		String messageId = XMPPAdapter.sendMessage(getId(), body);
		if (messageId == null) {
			return false;
		}
		MessageList.getInstance().addMessage(getId(), body, true, true, XMPPAdapter.getLocalJid(), messageId);
		return true;
	}
}
