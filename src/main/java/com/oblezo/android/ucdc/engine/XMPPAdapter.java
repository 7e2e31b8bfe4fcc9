package com.oblezo.android.ucdc.engine;

import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.errors.ErrorManager;
import com.oblezo.android.ucdc.app.data.errors.MyXmppException;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.v5.CLRW;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;

/**
 * The XMPP side of the client on Smack: one connection for the user of the CLRW's XMPP settings,
 * with its roster, chats, presence and group chats. Events go to xmppCallbacks through the
 * listeners of this package. JIDs are used bare (user@domain) unless a method says otherwise;
 * group chats are kept by room name (the part before '@') and joined with the local bare JID as
 * nickname.
 */
public class XMPPAdapter {

	private static final String TAG = "XMPPAdapter";

	static final XMPPAdapter self = new XMPPAdapter();
	static XMPPCallbacks xmppCallbacks;
	static String mucHost;

	/** The logged-in connection, null while disconnected. */
	volatile XMPPConnection xmppConnection;
	/** Chats by the participant's full JID. */
	final Map<String, Chat> chatMap = new ConcurrentHashMap<String, Chat>();
	private final Map<String, MultiUserChat> rooms = new ConcurrentHashMap<String, MultiUserChat>();
	private volatile boolean connecting;
	private volatile boolean lostConnection;
	private static Timer timer;

	static {
		ProviderManager providers = ProviderManager.getInstance();
		providers.addExtensionProvider("invisible", "invisibleFlag", new PacketExtensionProvider() {
			@Override
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				boolean flag = "true".equals(parser.getAttributeValue("", "flag"));
				while (parser.next() != XmlPullParser.END_TAG || !"invisible".equals(parser.getName())) {
					// skip to the end of the element
				}
				return new InvisibleFlagExtension(flag);
			}
		});
		providers.addExtensionProvider("request", "urn:xmpp:receipts", new VerifyMessageExtension.Provider());
		providers.addExtensionProvider("received", "urn:xmpp:receipts", new VerifyMessageExtension.Provider());
	}

	public static void setCallbacks(XMPPCallbacks callbacks) {
		xmppCallbacks = callbacks;
	}

	/**
	 * Connects and logs in on a thread of its own. Failure: the error toast (1 connection, 2 user
	 * or password) and setConnectionState(false).
	 */
	public static void start(final String host, final String domain, final int port, final String user,
			final String password) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				self.connect(host, domain, port, user, password);
			}
		}, "XMPP login").start();
	}

	private void connect(String host, String domain, int port, String user, String password) {
		synchronized (this) {
			if (connecting) {
				return;
			}
			connecting = true;
		}
		closeConnection(false);
		try {
			CLRW clrw = Prefs.getClrw();
			ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
			config.setSecurityMode(clrw.xmppTLSEnale() ? ConnectionConfiguration.SecurityMode.enabled
					: ConnectionConfiguration.SecurityMode.disabled);
			config.setSendPresence(false);
			config.setReconnectionAllowed(false);
			// subscription requests go to MyPresenceSubscribeListener
			Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
			final XMPPConnection conn = new XMPPConnection(config);
			try {
				conn.connect();
			} catch (XMPPException e) {
				Log.e(TAG, "cannot connect to " + host + ":" + port, e);
				throw new MyXmppException(1);
			}
			conn.getChatManager().addChatListener(new MyChatListener());
			conn.addPacketListener(new MyPresenceSubscribeListener(), new PresenceSubscribeFilter());
			MultiUserChat.addInvitationListener(conn, new MyInvitationListener());
			conn.addConnectionListener(new ConnectionListener() {
				public void connectionClosed() {
				}

				public void connectionClosedOnError(Exception e) {
					Log.e(TAG, "connection lost", e);
					if (xmppConnection == conn) {
						lostConnection = true;
						stop(false);
					}
				}

				public void reconnectingIn(int seconds) {
				}

				public void reconnectionSuccessful() {
				}

				public void reconnectionFailed(Exception e) {
				}
			});
			String resource = Prefs.getXmppResource();
			if (resource == null) {
				resource = "android-" + StringUtils.randomString(6);
				Prefs.setXmppResource(resource);
			}
			try {
				conn.login(user, password, resource);
			} catch (XMPPException e) {
				Log.e(TAG, "cannot log in as " + user, e);
				conn.disconnect();
				throw new MyXmppException(2);
			}
			xmppConnection = conn;
			lostConnection = false;
			mucHost = findMucHost(conn, domain);
			Prefs.setMucHost(mucHost);
			Roster roster = conn.getRoster();
			ContactRoster.getInstance().newContacts(roster.getEntries());
			roster.addRosterListener(new MyRosterListener());
			xmppCallbacks.setConnectionState(true);
			setMyPresence(UserInfo.getLocalUser().getPresence(), false);
		} catch (MyXmppException e) {
			ErrorManager.setTempMessageXmpp(e.getXmppCode());
			ErrorManager.printTempMessageXmpp();
			xmppCallbacks.setConnectionState(false);
		} finally {
			connecting = false;
		}
	}

	private static String findMucHost(XMPPConnection conn, String domain) {
		try {
			Collection<String> services = MultiUserChat.getServiceNames(conn);
			if (!services.isEmpty()) {
				return services.iterator().next();
			}
		} catch (XMPPException e) {
			Log.e(TAG, "no group chat service found", e);
		}
		return "conference." + domain;
	}

	/** Disconnects and reports the state as disconnected (on exit and when XMPP is turned off). */
	public static void stop(boolean exit) {
		self.closeConnection(exit);
		if (xmppCallbacks != null) {
			xmppCallbacks.setConnectionState(false);
		}
	}

	/**
	 * Drops the connection with its chats and rooms; nothing happens if there is none. The flag
	 * (no network) makes no difference.
	 */
	void closeConnection(boolean noNetwork) {
		final XMPPConnection conn = xmppConnection;
		xmppConnection = null;
		chatMap.clear();
		rooms.clear();
		if (conn != null) {
			new Thread(new Runnable() {
				public void run() {
					conn.disconnect();
				}
			}, "XMPP logout").start();
		}
	}

	public static boolean isConnected() {
		XMPPConnection conn = self.xmppConnection;
		return conn != null && conn.isConnected() && conn.isAuthenticated();
	}

	/** The user's bare JID from the CLRW, lower case; "" without one. */
	public static String getLocalJid() {
		CLRW clrw = Prefs.getClrw();
		String jid = clrw == null ? null : clrw.getXmppJid();
		return jid == null ? "" : getShortJid(jid).toLowerCase();
	}

	/** a@b/res gives a@b. */
	public static String getShortJid(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/** The bare JID of a full one; null gives null. */
	public static String getJidFromResource(String jid) {
		return jid == null ? null : getShortJid(jid);
	}

	/** The part before '@', else the whole string. */
	public static String getNameFromJid(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? jid : jid.substring(0, at);
	}

	/** The part after '/' (the nickname in a room), else the whole string. */
	public static String getNameFromSlash(String from) {
		int slash = from.indexOf('/');
		return slash < 0 ? from : from.substring(slash + 1);
	}

	/** team@conference.host/nick gives team. */
	public static String getRoomNameFromJid(String jid) {
		return getNameFromJid(getShortJid(jid));
	}

	public static String getJidFromRoomName(String room) {
		return room + "@" + getMucHost();
	}

	/** The group chat domain found at login, else the one stored from an earlier login. */
	public static String getMucHost() {
		if (mucHost == null) {
			mucHost = Prefs.getMucHost();
		}
		return mucHost;
	}

	/** The avatar hash of the presence (vcard-temp:x:update): null if none, "NO_HASH" if empty. */
	public static String getAvatarHash(Presence presence) {
		PacketExtension ext = presence.getExtension("x", "vcard-temp:x:update");
		if (!(ext instanceof DefaultPacketExtension)) {
			return null;
		}
		String photo = ((DefaultPacketExtension) ext).getValue("photo");
		if (photo == null) {
			return null;
		}
		return photo.length() == 0 ? "NO_HASH" : photo;
	}

	/**
	 * Sends the user's presence. Invisible goes out as unavailable with the invisible flag, which
	 * the user's other resources read.
	 */
	public static void setMyPresence(Presence presence, boolean flag) {
		XMPPConnection conn = self.xmppConnection;
		if (conn == null) {
			return;
		}
		if (presence.getType() == Presence.Type.invisible) {
			Presence invisible = new Presence(Presence.Type.invisible, presence.getStatus(), presence.getPriority(),
					presence.getMode());
			invisible.addExtension(new InvisibleFlagExtension(true));
			presence = invisible;
		}
		conn.sendPacket(presence);
	}

	/**
	 * Presence from the user's own JID: the echo of this resource is ignored; a changed status
	 * from another resource becomes this one's, as does going invisible there.
	 */
	public static void setSelfPresence(Presence presence, String from) {
		if (from.equals(getLocalJid() + "/" + Prefs.getXmppResource())) {
			return;
		}
		Presence current = UserInfo.getLocalUser().getPresence();
		if (presence.getType() == Presence.Type.available) {
			String status = presence.getStatus();
			if (presence.getMode() != current.getMode()
					|| (status == null ? current.getStatus() != null : !status.equals(current.getStatus()))) {
				presence.setFrom(null);
				UserInfo.getLocalUser().setPresence(presence);
				setMyPresence(presence, false);
			}
		} else if (presence.getType() == Presence.Type.unavailable) {
			PacketExtension ext = presence.getExtension("invisibleFlag");
			if (ext instanceof InvisibleFlagExtension && ((InvisibleFlagExtension) ext).isInvisible()) {
				Presence invisible = new Presence(Presence.Type.invisible, current.getStatus(), current.getPriority(),
						Presence.Mode.available);
				UserInfo.getLocalUser().setPresence(invisible);
				setMyPresence(invisible, false);
			}
		}
	}

	public static boolean isInvisibleAllowd() {
		return true;
	}

	/** Grants (subscribed) or denies (unsubscribed) a subscription request; a grant asks back. */
	public static void enableSubscription(Presence request, boolean accept) {
		XMPPConnection conn = self.xmppConnection;
		if (conn == null) {
			return;
		}
		String jid = getShortJid(request.getFrom());
		Presence answer = new Presence(accept ? Presence.Type.subscribed : Presence.Type.unsubscribed);
		answer.setTo(jid);
		conn.sendPacket(answer);
		RosterEntry entry = conn.getRoster().getEntry(jid);
		if (accept && (entry == null || entry.getType() == RosterPacket.ItemType.none
				|| entry.getType() == RosterPacket.ItemType.from)) {
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(jid);
			conn.sendPacket(subscribe);
		}
	}

	/** Adds the contact to the roster and asks for its presence; a contact already there keeps its groups. */
	public static boolean addUser(String jid, String nickname) {
		try {
			Roster roster = getRoster();
			RosterEntry entry = roster.getEntry(jid);
			String[] groups = null;
			if (entry != null) {
				List<String> names = new ArrayList<String>();
				for (RosterGroup group : entry.getGroups()) {
					names.add(group.getName());
				}
				groups = names.toArray(new String[names.size()]);
			}
			roster.createEntry(jid, nickname, groups);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot add " + jid, e);
			return false;
		}
	}

	public static boolean removeUser(String jid) {
		try {
			Roster roster = getRoster();
			RosterEntry entry = roster.getEntry(jid);
			if (entry == null) {
				return false;
			}
			roster.removeEntry(entry);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot remove " + jid, e);
			return false;
		}
	}

	/** Ends both subscriptions with the contact. */
	public static boolean unsubscribeContact(String jid) {
		XMPPConnection conn = self.xmppConnection;
		if (conn == null) {
			return false;
		}
		Presence unsubscribe = new Presence(Presence.Type.unsubscribe);
		unsubscribe.setTo(jid);
		conn.sendPacket(unsubscribe);
		Presence unsubscribed = new Presence(Presence.Type.unsubscribed);
		unsubscribed.setTo(jid);
		conn.sendPacket(unsubscribed);
		return true;
	}

	/** Renames the contact on the server. */
	public static void updateUser(String jid, String nickname) {
		try {
			getRoster().getEntry(jid).setName(nickname);
		} catch (Exception e) {
			Log.e(TAG, "cannot rename " + jid, e);
		}
	}

	public static Roster getRoster() {
		XMPPConnection conn = self.xmppConnection;
		return conn == null ? null : conn.getRoster();
	}

	/** The user's vCard, null if there is none or on any error. */
	public static VCard downloadVCard(String jid) {
		try {
			VCard vCard = new VCard();
			vCard.load(self.xmppConnection, jid);
			return vCard;
		} catch (Throwable e) {
			Log.d(TAG, "no vCard for " + jid + ": " + e);
			return null;
		}
	}

	/** The vCard of a room occupant (room@host/nick); null where the room gives none. */
	public static VCard downloadConferenceVCard(String occupantJid) {
		return downloadVCard(occupantJid);
	}

	/** The chat with the contact: by full JID, else one with any of its resources, else a new one. */
	private static Chat getChat(XMPPConnection conn, String jid) {
		Chat chat = self.chatMap.get(jid);
		if (chat == null) {
			for (Chat c : self.chatMap.values()) {
				if (getShortJid(c.getParticipant()).equals(jid)) {
					chat = c;
				}
			}
		}
		if (chat == null) {
			// MyChatListener keeps it in chatMap
			chat = conn.getChatManager().createChat(jid, null);
		}
		return chat;
	}

	/** Chat state (XEP-0085): composing while typing, else paused. */
	public static void sendTypingMessage(String jid, boolean typing) {
		XMPPConnection conn = self.xmppConnection;
		if (conn == null) {
			return;
		}
		try {
			ChatStateManager.getInstance(conn).setCurrentState(typing ? ChatState.composing : ChatState.paused,
					getChat(conn, jid));
		} catch (XMPPException e) {
			Log.e(TAG, "cannot send chat state to " + jid, e);
		}
	}

	/** Sends a chat message asking for a receipt; its packet id, null if not sent. */
	public static String sendMessage(String jid, String body) {
		XMPPConnection conn = self.xmppConnection;
		if (conn == null) {
			return null;
		}
		try {
			Message message = new Message(jid, Message.Type.chat);
			message.setBody(body);
			message.addExtension(new VerifyMessageExtension(true));
			getChat(conn, jid).sendMessage(message);
			return message.getPacketID();
		} catch (XMPPException e) {
			Log.e(TAG, "cannot send to " + jid, e);
			return null;
		}
	}

	/** Sends a message to a joined room. */
	public static boolean sendGroupChatMessage(String roomName, String body) {
		MultiUserChat muc = self.rooms.get(roomName);
		if (muc == null) {
			return false;
		}
		try {
			muc.sendMessage(body);
			return true;
		} catch (XMPPException e) {
			Log.e(TAG, "cannot send to room " + roomName, e);
			return false;
		}
	}

	private static MultiUserChat newRoom(String roomJid) {
		MultiUserChat muc = new MultiUserChat(self.xmppConnection, roomJid);
		muc.addMessageListener(new GroupChatMessageListener());
		muc.addParticipantListener(new GroupChatParticipantsListener());
		return muc;
	}

	/** Creates the room (an instant room, owned by the user) and joins it. */
	public static MultiUserChat createChatRoom(String roomName) throws XMPPException {
		MultiUserChat muc = newRoom(roomName + "@" + getMucHost());
		muc.join(getLocalJid());
		muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		self.rooms.put(roomName, muc);
		return muc;
	}

	public static void inviteFriend(String roomName, String jid, String reason) {
		self.rooms.get(roomName).invite(jid, reason);
	}

	/** Joins the room (room@host) unless already in it. */
	public static void joinRoom(String roomJid) {
		String roomName = getRoomNameFromJid(roomJid);
		MultiUserChat muc = self.rooms.get(roomName);
		if (muc != null && muc.isJoined()) {
			return;
		}
		try {
			muc = newRoom(getShortJid(roomJid));
			muc.join(getLocalJid());
			self.rooms.put(roomName, muc);
		} catch (Throwable e) {
			Log.e(TAG, "cannot join " + roomJid, e);
		}
	}

	public static boolean kickUserFromGroupChat(String roomName, String nickName) {
		try {
			self.rooms.get(roomName).kickParticipant(nickName, "");
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "cannot kick " + nickName + " from " + roomName, e);
			return false;
		}
	}

	/** Leaves the room and forgets it. */
	public static void removeMuc(String roomName) {
		MultiUserChat muc = self.rooms.remove(roomName);
		if (muc != null && muc.isJoined()) {
			muc.leave();
		}
	}

	public static void removeAllMucs() {
		for (String roomName : self.rooms.keySet()) {
			removeMuc(roomName);
		}
	}

	/**
	 * Every xmpp_socket_keep_alive seconds: logs in again after the connection was lost. Smack
	 * itself keeps the socket alive meanwhile.
	 */
	public static synchronized void startTimer() {
		if (timer != null) {
			return;
		}
		long period = UcdcApplication.getXmppSocketKeppAlive() * 1000L;
		timer = new Timer("XMPP keep-alive", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (self.lostConnection && !isConnected()) {
					BSService.initXMPP();
				}
			}
		}, period, period);
	}

	public static synchronized void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
