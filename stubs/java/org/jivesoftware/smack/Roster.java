package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Replaces org.jivesoftware.smack.Roster of smack 3.2.1 (ahead of the jar on the class path), with
 * the members the jar's other classes (XMPPConnection, RosterEntry, RosterExchange) and the project
 * call on it. Adds setGroupsToJid, which puts a contact into exactly the given groups.
 * The roster (jabber:iq:roster results and pushes) and the presence of its contacts, keyed by bare
 * JID and resource, kept for one connection; changes go to the RosterListeners.
 */
public class Roster {

	/** How subscription requests (presence subscribe) are answered. */
	public enum SubscriptionMode {
		accept_all, reject_all, manual
	}

	private static SubscriptionMode defaultSubscriptionMode = SubscriptionMode.accept_all;

	private final Connection connection;
	private final SubscriptionMode subscriptionMode = defaultSubscriptionMode;
	private final Map<String, RosterEntry> entries = new ConcurrentHashMap<String, RosterEntry>();
	private final Map<String, RosterGroup> groups = new ConcurrentHashMap<String, RosterGroup>();
	private final Map<String, Map<String, Presence>> presenceMap = new ConcurrentHashMap<String, Map<String, Presence>>();
	private final List<RosterListener> rosterListeners = new CopyOnWriteArrayList<RosterListener>();
	private final PacketListener rosterListener = new RosterPacketListener();
	private final PacketListener presenceListener = new PresencePacketListener();
	// read by XMPPConnection.getRoster, which waits on this roster until it is true
	boolean rosterInitialized = false;

	public static SubscriptionMode getDefaultSubscriptionMode() {
		return defaultSubscriptionMode;
	}

	/** Mode of the rosters created after this call. */
	public static void setDefaultSubscriptionMode(SubscriptionMode mode) {
		defaultSubscriptionMode = mode;
	}

	Roster(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(rosterListener, new PacketTypeFilter(RosterPacket.class));
		connection.addPacketListener(presenceListener, new PacketTypeFilter(Presence.class));
	}

	/** Asks the server for the whole roster; the answer arrives through the roster listener. */
	public void reload() {
		connection.sendPacket(new RosterPacket());
	}

	public void addRosterListener(RosterListener listener) {
		rosterListeners.add(listener);
	}

	public void removeRosterListener(RosterListener listener) {
		rosterListeners.remove(listener);
	}

	/** Adds (or changes) the contact on the server, then asks it for a presence subscription. */
	public void createEntry(String user, String name, String[] groupNames) throws XMPPException {
		RosterPacket.Item item = new RosterPacket.Item(user, name);
		if (groupNames != null) {
			for (String group : groupNames) {
				item.addGroupName(group);
			}
		}
		setItem(item);
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(user);
		connection.sendPacket(subscribe);
	}

	/** Sets the contact's groups on the server to exactly the given names (none: no group). */
	public void setGroupsToJid(RosterEntry entry, Collection<String> groupNames) throws XMPPException {
		RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), entry.getName());
		for (String group : groupNames) {
			item.addGroupName(group);
		}
		setItem(item);
	}

	/** Removes the contact from the server's roster (which also ends both subscriptions). */
	public void removeEntry(RosterEntry entry) throws XMPPException {
		if (!entries.containsKey(key(entry.getUser()))) {
			return;
		}
		RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), entry.getName());
		item.setItemType(RosterPacket.ItemType.remove);
		setItem(item);
	}

	public Collection<RosterEntry> getEntries() {
		return Collections.unmodifiableCollection(new ArrayList<RosterEntry>(entries.values()));
	}

	public RosterEntry getEntry(String user) {
		return user == null ? null : entries.get(key(user));
	}

	public RosterGroup getGroup(String name) {
		return groups.get(name);
	}

	public Collection<RosterGroup> getGroups() {
		return Collections.unmodifiableCollection(new ArrayList<RosterGroup>(groups.values()));
	}

	/**
	 * The user's available presence of highest priority (the freer mode on a tie), else an
	 * unavailable presence from the bare JID.
	 */
	public Presence getPresence(String user) {
		Map<String, Presence> resources = presenceMap.get(key(user));
		Presence best = null;
		if (resources != null) {
			for (Presence p : resources.values()) {
				if (best == null || p.getPriority() > best.getPriority()
						|| (p.getPriority() == best.getPriority() && rank(p.getMode()) < rank(best.getMode()))) {
					best = p;
				}
			}
		}
		if (best == null) {
			best = new Presence(Presence.Type.unavailable);
			best.setFrom(StringUtils.parseBareAddress(user));
		}
		return best;
	}

	/** Called by XMPPConnection on disconnect: forgets the presences and leaves the connection. */
	void cleanup() {
		connection.removePacketListener(rosterListener);
		connection.removePacketListener(presenceListener);
		presenceMap.clear();
	}

	private static int rank(Presence.Mode mode) {
		return mode == null ? Presence.Mode.available.ordinal() : mode.ordinal();
	}

	private static String key(String user) {
		return StringUtils.parseBareAddress(user).toLowerCase();
	}

	/** Sends a roster set with one item and waits for the server's answer. */
	private void setItem(RosterPacket.Item item) throws XMPPException {
		RosterPacket set = new RosterPacket();
		set.setType(IQ.Type.SET);
		set.addRosterItem(item);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(set.getPacketID()));
		connection.sendPacket(set);
		IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (answer == null) {
			throw new XMPPException("No response from the server.");
		}
		if (answer.getType() == IQ.Type.ERROR) {
			throw new XMPPException(answer.getError());
		}
	}

	/** Roster results (the whole roster) and pushes (changed items): updates entries and groups. */
	private class RosterPacketListener implements PacketListener {

		public void processPacket(Packet packet) {
			RosterPacket roster = (RosterPacket) packet;
			List<String> added = new ArrayList<String>();
			List<String> updated = new ArrayList<String>();
			List<String> deleted = new ArrayList<String>();
			Set<String> listed = new HashSet<String>();
			for (RosterPacket.Item item : roster.getRosterItems()) {
				String user = item.getUser();
				listed.add(key(user));
				RosterEntry entry = entries.get(key(user));
				if (item.getItemType() == RosterPacket.ItemType.remove) {
					if (entry != null) {
						remove(entry);
						deleted.add(user);
					}
					continue;
				}
				if (entry == null) {
					entry = new RosterEntry(user, item.getName(), item.getItemType(), item.getItemStatus(), Roster.this,
							connection);
					entries.put(key(user), entry);
					added.add(user);
				} else {
					entry.updateState(item.getName(), item.getItemType(), item.getItemStatus());
					updated.add(user);
				}
				for (RosterGroup group : groups.values()) {
					if (!item.getGroupNames().contains(group.getName())) {
						group.removeEntryLocal(entry);
					}
				}
				for (String name : item.getGroupNames()) {
					RosterGroup group = groups.get(name);
					if (group == null) {
						group = new RosterGroup(name, connection);
						groups.put(name, group);
					}
					group.addEntryLocal(entry);
				}
			}
			if (roster.getType() == IQ.Type.RESULT) {
				// the whole roster: what it does not list is gone
				for (RosterEntry entry : entries.values()) {
					if (!listed.contains(key(entry.getUser()))) {
						remove(entry);
						deleted.add(entry.getUser());
					}
				}
			} else if (roster.getType() == IQ.Type.SET) {
				connection.sendPacket(IQ.createResultIQ(roster));
			}
			for (RosterGroup group : groups.values()) {
				if (group.getEntryCount() == 0) {
					groups.remove(group.getName());
				}
			}
			synchronized (Roster.this) {
				rosterInitialized = true;
				Roster.this.notifyAll();
			}
			for (RosterListener listener : rosterListeners) {
				if (!added.isEmpty()) {
					listener.entriesAdded(added);
				}
				if (!updated.isEmpty()) {
					listener.entriesUpdated(updated);
				}
				if (!deleted.isEmpty()) {
					listener.entriesDeleted(deleted);
				}
			}
		}

		private void remove(RosterEntry entry) {
			entries.remove(key(entry.getUser()));
			for (RosterGroup group : groups.values()) {
				group.removeEntryLocal(entry);
			}
		}
	}

	/**
	 * Keeps the presence per resource and tells the listeners when a roster contact's presence
	 * changes; answers subscription requests as the subscription mode says.
	 */
	private class PresencePacketListener implements PacketListener {

		public void processPacket(Packet packet) {
			Presence presence = (Presence) packet;
			String from = presence.getFrom();
			if (from == null) {
				return;
			}
			String user = key(from);
			String resource = String.valueOf(StringUtils.parseResource(from));
			switch (presence.getType()) {
			case available:
				Map<String, Presence> resources = presenceMap.get(user);
				if (resources == null) {
					resources = new ConcurrentHashMap<String, Presence>();
					presenceMap.put(user, resources);
				}
				resources.put(resource, presence);
				break;
			case unavailable:
			case error:
				Map<String, Presence> left = presenceMap.get(user);
				if (left != null) {
					left.remove(resource);
					if (left.isEmpty()) {
						presenceMap.remove(user);
					}
				}
				break;
			case subscribe:
				if (subscriptionMode != SubscriptionMode.manual) {
					Presence answer = new Presence(subscriptionMode == SubscriptionMode.accept_all
							? Presence.Type.subscribed : Presence.Type.unsubscribed);
					answer.setTo(from);
					connection.sendPacket(answer);
				}
				return;
			default:
				return;
			}
			if (entries.containsKey(user)) {
				for (RosterListener listener : rosterListeners) {
					listener.presenceChanged(presence);
				}
			}
		}
	}
}
