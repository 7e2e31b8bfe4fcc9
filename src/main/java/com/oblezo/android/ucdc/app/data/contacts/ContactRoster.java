/*
 * Keeps the stored contact list for the logged-in XMPP account in step with the Smack roster and
 * with presence events, writing through ContactsTable, GroupsTable and PhonesTable, where every
 * call is scoped to XMPPAdapter.getLocalJid(). Roster and presence callbacks write to those tables
 * and then only raise a dirty flag. A timer checks that flag every PERIOD milliseconds; when the
 * flag is set, the timer clears it and calls each registered ContactChangedListener, so a burst of
 * events gives one notification per tick. Incoming subscribe requests are held in memory by JID
 * until that JID appears in the roster.
 */
package com.oblezo.android.ucdc.app.data.contacts;

import com.oblezo.android.ucdc.app.data.ContactsTable;
import com.oblezo.android.ucdc.app.data.GroupsTable;
import com.oblezo.android.ucdc.app.data.PhonesTable;
import com.oblezo.android.ucdc.app.data.PictureManager;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.app.data.notifications.BSNotifications;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class ContactRoster {

	private static final String TAG = "BSRoster";
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static ContactRoster instance;

	public enum SortOrder {
		SORTING_ABC, SORTING_ON_LINE
	}

	/**
	 * Non-null only between startTimer and closeTimer; startTimer's null check keeps a second
	 * timer from being scheduled.
	 */
	private Timer updateContactTime;

	/**
	 * Drops the timer so a later startTimer can build a new one; the dirty flag is not reset, so a
	 * change made while stopped is reported as soon as the timer restarts.
	 */
	public void closeTimer() {
		if (updateContactTime != null) {
			updateContactTime.cancel();
			updateContactTime.purge();
			updateContactTime = null;
		}
	}

	public void startTimer() {

		// Nothing is scheduled when XMPP is disabled in preferences, and in that case listeners
		// are never notified.
		if (Prefs.isXmppEnabled() && (updateContactTime == null)) {
			updateContactTime = new Timer();

			// Periodically notifies listeners if presence changed since the last tick
			updateContactTime.schedule(new TimerTask() {

				@Override
				public void run() {
					// The first run happens at once (delay 0), then every PERIOD ms on the timer's
					// own thread.
					if (isPresenceChanged) {
						changeContacts();
					}

				}

			}, 0, PERIOD);
		}

	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ContactRoster getInstance() {
		if (instance == null) {
			instance = new ContactRoster();
		}
		return instance;
	}

	private final List<ContactChangedListener> contactChangedListeners = new ArrayList<ContactChangedListener>();
	/**
	 * Pending subscribe requests by JID; filled by subscriptionRequest, emptied by contactsAdded
	 * or removeSubscribeContact.
	 */
	private final Map<String, SubscriptionContact> subscriptionContactMap = new HashMap<String, SubscriptionContact>();

	public synchronized void registerOnContactChangedListener(ContactChangedListener listener) {
		contactChangedListeners.add(listener);
	}

	public synchronized void unregisterOnContactChangedListener(ContactChangedListener listener) {
		contactChangedListeners.remove(listener);
	}

	/**
	 * Set by contactsChanged from any callback; cleared by changeContacts on the timer thread.
	 */
	private boolean isPresenceChanged = false;

	/**
	 * Only marks the list dirty; listeners hear of it at the next tick, up to PERIOD ms later.
	 */
	public void contactsChanged() {
		isPresenceChanged = true;
	}

	/**
	 * Three seconds between checks of the dirty flag.
	 */
	private final int PERIOD = 3000;

	private void changeContacts() {
		// Cleared before notifying, so a change that arrives while listeners run sets the flag
		// again and is reported on the next tick.
		isPresenceChanged = false;
		List<ContactChangedListener> listeners;
		synchronized (this) {
			// Copied under the lock so listeners can register or unregister during the callbacks
			// without a ConcurrentModificationException, and without holding the monitor while
			// they run.
			listeners = new ArrayList<ContactChangedListener>(contactChangedListeners);
		}
		for (ContactChangedListener listener : listeners) {
			listener.contactsChanged();
		}
	}

	/**
	 * Returns null when no row matches; callers treat that as an unknown contact.
	 */
	public synchronized Contact getContact(String jid) {
		return ContactsTable.getContact(jid, XMPPAdapter.getLocalJid());
	}

	public synchronized List<Contact> getContacts(SortOrder sortOrder, String filter, boolean showOffline) {
		// For example, "  Ann " becomes "ann", and null becomes "".
		String normalizedFilter = normalizeFilter(filter);
		boolean sortByOnlineStatus = false;

		if (sortOrder == SortOrder.SORTING_ON_LINE) {
			sortByOnlineStatus = true;
		}
		return ContactsTable.getContacts(normalizedFilter, showOffline, sortByOnlineStatus, XMPPAdapter.getLocalJid());
	}

	public void presenceChanged(String jid, String photoHash, Presence presence) {
		Contact contact = getContact(jid);
		if (contact == null) {
			// An unknown sender gets a contact whose display name is its JID.
			contact = new Contact(jid, jid);
		}
		contact.setPresence(presence, photoHash);
		contact.insertToDB();
		ConversationTypeList.getInstance().updateSingle(contact);
		contactsChanged();

	}

	private List<String> getGroups(Collection<RosterGroup> collection) {
		List<String> groups = new ArrayList<String>();
		for (RosterGroup rosterGroup : collection) {
			groups.add(rosterGroup.getName());
		}
		return groups;
	}

	/**
	 * Full roster sync: everything for this account is marked old first, then each entry is
	 * written, then the still-old rows are removed, so the marking must come before the loop and
	 * the sweep after it.
	 */
	public void newContacts(Collection<RosterEntry> newContacts) {
		ContactsTable.markAllAsOld(XMPPAdapter.getLocalJid());
		GroupsTable.markAllAsOld(XMPPAdapter.getLocalJid());
		for (RosterEntry entry : newContacts) {
			// Null entries in the collection are skipped.
			if (entry != null) {
				List<String> groupNames = getGroups(entry.getGroups());
				Contact c = new Contact(entry.getUser(), entry.getName(), entry.getType(), groupNames);
				c.insertToDB();
				// A picture download starts only when neither a vCard nor a photo hash is stored
				// for the contact.
				if ((ContactsTable.isGotVcard(entry.getUser(), XMPPAdapter.getLocalJid()) == false)
						&& (ContactsTable.isGotHash(entry.getUser(), XMPPAdapter.getLocalJid()) == false)) {
					PictureManager.getInstance().startDownloadingImage(c);
				}

				checkTypeNone(entry);
				Log.d(TAG, "added: user=" + entry.getUser() + " name=" + entry.getName() + " status="
						+ entry.getStatus() + " type=" + entry.getType());

			}
		}
		ContactsTable.removeAllOld(XMPPAdapter.getLocalJid());
		GroupsTable.removeAllOld(XMPPAdapter.getLocalJid());
	}

	/**
	 * Only JIDs that are found in the Smack roster and are not yet stored get inserted; the others
	 * are skipped.
	 */
	public void contactsAdded(Collection<String> newContacts) {
		Roster roster = XMPPAdapter.getRoster();
		for (String addr : newContacts) {
			RosterEntry entry = roster.getEntry(addr);
			if (entry == null) {
				continue;
			}
			if (getContact(entry.getUser()) == null) {
				Contact c = new Contact(entry.getUser(), entry.getName(), entry.getType(), getGroups(entry.getGroups()));
				c.insertToDB();

				if ((ContactsTable.isGotVcard(entry.getUser(), XMPPAdapter.getLocalJid()) == false)
						&& (ContactsTable.isGotHash(entry.getUser(), XMPPAdapter.getLocalJid()) == false)) {
					PictureManager.getInstance().startDownloadingImage(c);
				}

				Log.d(TAG, "added: user=" + entry.getUser() + " name=" + entry.getName() + " status="
						+ entry.getStatus() + " type=" + entry.getType());

				checkTypeNone(entry);

				// Adding the JID settles its pending request; once the map is empty, the
				// subscription-request notification is removed.
				SubscriptionContact contact = subscriptionContactMap.get(entry.getUser());
				if (contact != null) {
					subscriptionContactMap.remove(entry.getUser());
					if (subscriptionContactMap.isEmpty()) {
						BSNotifications.getInstance()
								.removeNotification(BSNotifications.NotificationInfoType.SUBSCRIPTION_REQUEST);
					}
				}
			}
		}
		// Raised even when nothing was inserted.
		contactsChanged();
	}

	private void checkTypeNone(RosterEntry entry) {
		if (entry.getType() == RosterPacket.ItemType.none) {
			RosterPacket.ItemStatus status = entry.getStatus();
			if ((status != null) && status.toString().equals(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.toString())) {
				entry.getUser();
			}
		}
	}

	public void contactsUpdated(Collection<String> contactsToUpdate) {
		Roster roster = XMPPAdapter.getRoster();
		for (String addr : contactsToUpdate) {
			RosterEntry entry = roster.getEntry(addr);
			if (entry != null) {
				Contact c = getContact(entry.getUser());
				// Only contacts that are already stored are updated; unknown JIDs are not inserted
				// here.
				if (c != null) {

					List<String> groupNames = getGroups(entry.getGroups());
					// Existing group links are deleted before updateContact gets the current group
					// names.
					GroupsTable.removeAllGroupsByContact(entry.getUser(), XMPPAdapter.getLocalJid());
					c.updateContact(entry.getName(), entry.getStatus(), entry.getType(), groupNames);
					Log.d(TAG, "updated: user=" + entry.getUser() + " name=" + entry.getName() + " status="
							+ entry.getStatus() + " type=" + entry.getType());

				}
				checkTypeNone(entry);
			}
		}
		contactsChanged();
	}

	public void contactsDeleted(Collection<String> contactsToDelete) {
		for (String addr : contactsToDelete) {
			// Each address has its own try, so a failure is logged and the remaining addresses are
			// still processed.
			try {
				ContactsTable.removeContact(addr, XMPPAdapter.getLocalJid());
				GroupsTable.removeAllGroupsByContact(addr, XMPPAdapter.getLocalJid());
			} catch (Exception e) {
				Log.e(TAG, "Oops ", e);
			}

		}
		contactsChanged();
	}

	public void contactUpdated() {
		contactsChanged();
	}

	/**
	 * Returns a new list in HashMap iteration order, not in the order the requests arrived.
	 */
	public List<SubscriptionContact> getSubscriptionList() {
		List<SubscriptionContact> list = new ArrayList<SubscriptionContact>();
		list.addAll(subscriptionContactMap.values());
		return list;
	}

	public void removeSubscribeContact(String jid) {
		subscriptionContactMap.remove(jid);
	}

	public void subscriptionRequest(String jid, Presence presence) {

		SubscriptionContact contact = subscriptionContactMap.get(jid);
		// A JID that is already pending is left unchanged; the new presence is only logged.
		if (contact == null) {

			if (presence.getType() == Presence.Type.subscribe) {

				SubscriptionContact subContact = new SubscriptionContact(jid, presence);
				subscriptionContactMap.put(jid, subContact);
			} else if (presence.getType() == Presence.Type.available && getContact(jid) == null) {
				Contact c = new Contact(jid, jid, RosterPacket.ItemType.both, new ArrayList<String>());
				c.setPresence(presence, "no hash");
				c.insertToDB();
				contactsChanged();
			}
		} else {
			Log.d(TAG, "subscriptionRequest, contact is not null?");
		}

	}

	/**
	 * The flag is raised even when the user is unknown and nothing was stored.
	 */
	public void setContactTyping(String user, boolean isTyping) {
		Contact c = getContact(user);
		if (c != null) {
			c.setTyping(isTyping);
			ContactsTable.setContactTyping(c, XMPPAdapter.getLocalJid());
		}
		contactsChanged();
	}

	public void setAllContactsOffline() {
		// Unlike the other table calls here, this one is not passed the local JID.
		ContactsTable.setAllContactsOffline();
		contactsChanged();
	}

	public boolean isAnyTmps() {
		return ContactsTable.isAnyTmps(XMPPAdapter.getLocalJid());
	}

	public List<String> getTmpNames() {
		return ContactsTable.getTmpNames(XMPPAdapter.getLocalJid());
	}

	public List<Contact> getAllTmpContacts() {
		return ContactsTable.getAllTmpContacts(XMPPAdapter.getLocalJid());
	}

	public void removeAllTmps() {
		ContactsTable.removeAllTmps(XMPPAdapter.getLocalJid());
	}

	public boolean isContactInTmp(Contact contact) {
		return ContactsTable.isContactInTmp(contact, XMPPAdapter.getLocalJid());
	}

	public void setContactAsTmp(Contact contact, boolean isTmp) {
		ContactsTable.setContactAsTmp(contact, isTmp, XMPPAdapter.getLocalJid());
	}

	public Contact getContactByPhoneNumber(String phoneNumber) {
		// Null or empty numbers return null without querying the table.
		if ((phoneNumber == null) || phoneNumber.equals("")) {
			return null;
		}
		return PhonesTable.getContactByPhoneNumber(phoneNumber, XMPPAdapter.getLocalJid());
	}

	/**
	 * Same filter and sort handling as getContacts, limited to groupName.
	 */
	public List<Contact> getContactsByGroup(SortOrder sortOrder, String filter, boolean showOffline, String groupName) {
		String normalizedFilter = normalizeFilter(filter);

		boolean sortByOnlineStatus = false;
		if (sortOrder == SortOrder.SORTING_ON_LINE) {
			sortByOnlineStatus = true;
		}
		return ContactsTable.getContactsByGroup(normalizedFilter, showOffline, sortByOnlineStatus, groupName,
				XMPPAdapter.getLocalJid());
	}

	public List<Contact> getContactsByClassification(SortOrder sortOrder, String filter, boolean showOffline) {
		String normalizedFilter = normalizeFilter(filter);

		boolean sortByOnlineStatus = false;
		if (sortOrder == SortOrder.SORTING_ON_LINE) {
			sortByOnlineStatus = true;
		}
		return ContactsTable.getContactsByClassification(normalizedFilter, showOffline, sortByOnlineStatus,
				XMPPAdapter.getLocalJid());
	}

	/**
	 * Never returns null: null or whitespace-only input gives "", and anything else is trimmed and
	 * lower-cased with the default locale.
	 */
	private String normalizeFilter(String filter) {
		String normalizedFilter = "";
		if (filter != null) {
			normalizedFilter = filter.trim();
			if (normalizedFilter.length() == 0) {
				normalizedFilter = "";
			} else {
				normalizedFilter = normalizedFilter.toLowerCase();
			}
		}
		return normalizedFilter;
	}

	/**
	 * Invoked on the timer thread, not on the thread that made the change.
	 */
	public interface ContactChangedListener {
		void contactsChanged();
	}

}
