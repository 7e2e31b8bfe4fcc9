/*
 * Handles messages in one-to-one chats. For normal and chat messages, it turns chat-state
 * extensions into typing callbacks, answers or records delivery receipts, and passes the body to
 * the incoming-message callback. Group chat, headline and error messages are only logged. A null
 * message is logged and otherwise ignored.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * Listens to XMPP chat messages.
 * 
 */
class MyMessageListener implements MessageListener {

	private static final String TAG = "XMPPMessage";

	@Override
	public void processMessage(final Chat chat, final Message message) {
		if (message == null) {
			Log.d(TAG, "Empty message received");
		} else {
			Message.Type type = message.getType();
			switch (type) {
			case normal:
			case chat:
				Log.d(TAG, type + " " + chat + " received message: " + message.getBody());
				// The state comes from the extension's element name. Active and paused report not
				// typing, composing reports typing, and gone and inactive change nothing.
				PacketExtension ext = message.getExtension("http://jabber.org/protocol/chatstates");
				if (ext != null) {
					Log.d(TAG, "Extension element name: " + ext.getElementName());
					Log.d(TAG, "Extension namespace: " + ext.getNamespace());
					if (ext instanceof ChatStateExtension) {
						try {
							String participant = chat.getParticipant();
							ChatState state = ChatState.valueOf(ext.getElementName()); // NOPMD
							switch (state) {
							case active:
								XMPPAdapter.xmppCallbacks.isTyping(XMPPAdapter.getShortJid(participant), false);
								break;
							case composing:
								XMPPAdapter.xmppCallbacks.isTyping(XMPPAdapter.getShortJid(participant), true);
								break;
							case paused:
								XMPPAdapter.xmppCallbacks.isTyping(XMPPAdapter.getShortJid(participant), false);
								break;
							case gone:
							case inactive:
								break;
							default:
								break;
							}
							Log.d(TAG, "chat state = " + state);
						} catch (Exception ex) {
							// A failure here, such as an element name that is no ChatState
							// constant, ends the outer switch case with break. Receipt handling
							// and the incoming-message callback are then skipped for this message.
							Log.e(TAG, "Chat state exception", ex);
							break;
						}
					}
				}

				// acknowledge delivery receipts, or mark our sent message as received
				PacketExtension pe = message.getExtension("urn:xmpp:receipts");
				// A receipt without an id is a request. A reply whose receipt carries the incoming
				// packet id is sent on a new thread, and a failed send is only logged. A receipt
				// with an id is an acknowledgement and marks that sent message as received.
				if (pe instanceof VerifyMessageExtension) {
					VerifyMessageExtension verifyMessageExtension = ((VerifyMessageExtension) pe);
					if (verifyMessageExtension.getId() == null) {
						Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Message answer = new Message(chat.getParticipant(), Message.Type.chat);
									VerifyMessageExtension verifyMessageExtension = new VerifyMessageExtension(false);
									verifyMessageExtension.setId(message.getPacketID());
									answer.addExtension(verifyMessageExtension);
									chat.sendMessage(answer);
								} catch (Throwable t) {
									Log.d(TAG, "cannot send message", t);
								}
							}
						});
						th.start();
					} else {
						MessageList.getInstance().markRecievedMessage(verifyMessageExtension.getId());
					}
				}

				String body = message.getBody(); // NOPMD
				String participant = chat.getParticipant();
				// Called for every normal or chat message that reaches this point, including ones
				// carrying only a chat state or a receipt.
				XMPPAdapter.xmppCallbacks.incomingMessage(participant, body);

				break;
			case groupchat:
				Log.d(TAG, "Groupchat message:\n" + message.getBody() + "\nIgnored!");
				break;
			case headline:
				Log.d(TAG, "Headline message:\n" + message.getBody() + "\nIgnored!");
				break;
			case error:
				Log.d(TAG, "Error message:\n" + message.getBody() + "\nIgnored!");
				break;
			default:
				break;
			}
		}

	}
}
