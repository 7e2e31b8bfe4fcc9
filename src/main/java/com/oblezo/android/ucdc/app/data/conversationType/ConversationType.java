package com.oblezo.android.ucdc.app.data.conversationType;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.oblezo.android.ucdc.app.data.ConversationsTable;
import com.oblezo.android.ucdc.app.data.messages.Message;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.engine.XMPPAdapter;

import java.util.List;

/**
 * A conversation of the local account: a 1:1 chat or a group chat, with the time of its last
 * message and its unread count.
 */
public abstract class ConversationType {

	private long time;
	private long unreadMessages;

	/**
	 * The bare JID of the remote user, or the lower-case room name without the MUC host.
	 */
	public abstract String getId();

	public abstract String getName();

	/**
	 * Whether messages can be sent now.
	 */
	public abstract boolean isValid();

	public abstract Drawable getShowType();

	public abstract void setImage(View row, int imageViewId);

	public abstract boolean sendMessage(String body);

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Long getUnreadMessages() {
		return unreadMessages;
	}

	public void setUnreadMessages(long unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	public boolean isUnread() {
		return unreadMessages > 0;
	}

	public List<Message> getConversation() {
		return MessageList.getInstance().getConversation(XMPPAdapter.getLocalJid(), getId());
	}

	public List<Message> deleteConversation() {
		ConversationsTable.clearUnread(getId(), XMPPAdapter.getLocalJid());
		unreadMessages = 0;
		return MessageList.getInstance().deleteConversation(getId());
	}

	public void markMessagesRead() {
		ConversationsTable.clearUnread(getId(), XMPPAdapter.getLocalJid());
		unreadMessages = 0;
		MessageList.getInstance().markMessagesRead(XMPPAdapter.getLocalJid(), getId());
	}

	/**
	 * Stores a message written by writerJid as outgoing and read.
	 */
	public void addMessage(String body, String writerJid, String groupChatNickname) {
		MessageList.getInstance().addMessage(getId(), body, true, true, writerJid, groupChatNickname, "");
	}
}
