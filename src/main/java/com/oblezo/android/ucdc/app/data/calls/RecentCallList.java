/*
 * Builds the recent-calls list from either the local call history table or, when XSI is enabled,
 * call logs fetched from the server, and keeps missed-call counts and notifications in step.
 * setCalls loads the data (in a background task for XSI) and opens the recents screen.
 * makeCallList then gathers entries for one contact's numbers or for everyone, sorts them newest
 * first, collapses consecutive calls from the same number and numbers the remaining rows.
 * makeTmpList expands one collapsed row back into its original calls. It therefore must follow
 * makeCallList, which fills the shared callList, fullCallList, counts and positionsInFullList.
 */
package com.oblezo.android.ucdc.app.data.calls;

import android.content.Intent;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.calls.IncomingCallActivity;
import com.oblezo.android.ucdc.app.activities.calls.RecentsActivity;
import com.oblezo.android.ucdc.app.data.CallHistoryTable;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.notifications.BSNotifications;
import com.oblezo.android.ucdc.app.data.phones.PhoneNumber;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.data.CallLogsEntry;
import com.oblezo.android.ucdc.xsi.data.CallLogsInterface;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentCallList {
	protected final static String TAG = "RecentCallList";

	public static enum RecentCallType {
		CALL_MISSED, CALL_INCOMING, CALL_OUTGOING, ALL
	}

	private static RecentCallList instance;
	/**
	 * callList is the displayed, merged list; fullCallList keeps the sorted list before merging;
	 * tmpCalls holds one expanded row; tmpFilterCallList collects entries across a contact's
	 * numbers.
	 */
	private List<LocalLogsEntry> callList, tmpCalls, fullCallList,
			tmpFilterCallList;
	/**
	 * Parallel to callList: counts holds each row's group size and positionsInFullList holds the
	 * index of the group's last call in fullCallList.
	 */
	private List<Integer> counts, positionsInFullList;

	private final ComparatorDatesLocal comparatorDatesLocal = new ComparatorDatesLocal();
	private final ComparatorDatesXsi comparatorDatesXsi = new ComparatorDatesXsi();

	/**
	 * Set to true by addMissedCall only in XSI mode.
	 */
	public static boolean xsiMissedcalls = false;
	/**
	 * When true, addCall and addMissedCall do nothing unless
	 * IncomingCallActivity.clickToCallConversation is set.
	 */
	public static boolean clickToCallFakeMissed = false;

	public static synchronized RecentCallList getInstance() {
		if (instance == null) {
			instance = new RecentCallList();
		}
		return instance;
	}

	/**
	 * In local mode allCalls gets an empty source so it is never null, which lets
	 * mergeSimilarCalls and makeTmpList run without server data.
	 */
	private RecentCallList() {
		if (!Prefs.isXsiEnabled()) {
			try {
				allCalls = new CallLogsInterface() {
					@SuppressWarnings("unchecked")
					private final List<CallLogsEntry> empty = Collections.EMPTY_LIST;

					@Override
					public List<CallLogsEntry> getReceived() {
						return empty;
					}

					@Override
					public List<CallLogsEntry> getPlaced() {
						return empty;
					}

					@Override
					public List<CallLogsEntry> getMissed() {
						return empty;
					}

					@Override
					public int getNumberOfRecords() {
						return 0;
					}

				};
			} catch (Throwable e) {

			}
		}
	}

	/**
	 * These getters return read-only views of the current lists, so they throw if called before
	 * makeCallList or makeTmpList has created them.
	 */
	public List<LocalLogsEntry> getCallList() {
		return Collections.unmodifiableList(callList);
	}

	public List<Integer> getCounts() {
		return Collections.unmodifiableList(counts);
	}

	public List<LocalLogsEntry> getTmpCalls() {
		return Collections.unmodifiableList(tmpCalls);
	}

	/**
	 * If jid names a known contact, calls for each of its numbers are gathered and concatenated;
	 * otherwise all calls of the type are kept without filtering.
	 */
	public void makeCallList(final RecentCallType recentCallType,
			String jid) {
		Contact contact = ContactRoster.getInstance().getContact(jid);
		if (contact != null) {
			tmpFilterCallList = new ArrayList<LocalLogsEntry>();
			List<PhoneNumber> phoneNumbers = contact.getPhoneNumbers();
			for (PhoneNumber phoneNumber : phoneNumbers) {
				handleCalls(recentCallType, phoneNumber.getPhoneNumber());
				addToTmpCallList();
			}
			callList = tmpFilterCallList;
		} else {
			handleCalls(recentCallType, null);
		}
		// Sorting newest first must precede merging, because merging only joins neighbouring
		// entries.
		Collections.sort(callList, comparatorDatesLocal);
		mergeSimilarCalls(null);
		giveNumberToEntry();
	}

	private void giveNumberToEntry() {
		if (callList != null) {
			for (int i = 0; i < callList.size(); i++) {
				callList.get(i).setLocationInList(i);
			}
		}
	}

	/**
	 * Replaces callList with calls of the given type from the database or from allCalls, then
	 * narrows it to phoneNumber when one is given.
	 */
	private void handleCalls(final RecentCallType recentCallType,
			String phoneNumber) {
		if (!Prefs.isXsiEnabled()) {
			makeCallListDB(recentCallType, phoneNumber);
		} else {
			if (allCalls != null) {
				if (callList == null) {
					callList = new ArrayList<LocalLogsEntry>();
				}
				switch (recentCallType) {
				case CALL_MISSED:
					callList.clear();
					for (CallLogsEntry call : allCalls.getMissed()) {
						callList.add(new LocalLogsEntry(call));
					}
					break;
				case CALL_INCOMING:
					callList.clear();
					for (CallLogsEntry call : allCalls.getReceived()) {
						callList.add(new LocalLogsEntry(call));
					}
					break;
				case CALL_OUTGOING:
					callList.clear();
					for (CallLogsEntry call : allCalls.getPlaced()) {
						callList.add(new LocalLogsEntry(call));
					}
					break;
				// ALL concatenates received, placed and missed calls unsorted; makeCallList sorts
				// them afterwards.
				case ALL:
					callList = new ArrayList<LocalLogsEntry>();
					for (CallLogsEntry call : allCalls.getReceived()) {
						callList.add(new LocalLogsEntry(call));
					}
					for (CallLogsEntry call : allCalls.getPlaced()) {
						callList.add(new LocalLogsEntry(call));
					}
					for (CallLogsEntry call : allCalls.getMissed()) {
						callList.add(new LocalLogsEntry(call));
					}
					break;
				}
				filterCallList(phoneNumber);
			}
		}
	}

	private void addToTmpCallList() {
		if (callList != null) {
			for (LocalLogsEntry call : callList) {
				tmpFilterCallList.add(call);
			}
		}
	}

	/**
	 * Matches in both directions by substring, so "5551234" keeps both "5551234" and "+15551234".
	 */
	private void filterCallList(String phoneNumber) {
		if (phoneNumber != null) {
			List<LocalLogsEntry> tmpCallList = new ArrayList<LocalLogsEntry>();
			for (LocalLogsEntry call : callList) {
				if (call.getPhoneNumber().contains(phoneNumber)
						|| phoneNumber.contains(call.getPhoneNumber())) {
					tmpCallList.add(call);
				}
			}
			callList = tmpCallList;
		}
	}

	// Collapses consecutive calls with the same number, keeping the group
	// sizes and each group's last position in the full list.
	private void mergeSimilarCalls(String phoneNumber) {
		// Example with numbers A, A, B: callList becomes A, B, counts become 2, 1 and
		// positionsInFullList becomes 1, 2.
		if (allCalls != null) {
			if (callList != null){
				fullCallList = new ArrayList<LocalLogsEntry>();
				fullCallList.addAll(callList);
				counts = new ArrayList<Integer>();
				positionsInFullList = new ArrayList<Integer>();
				int i;
				int count = 1;
				int originalPosition = 0;
				counts.add(1);
				positionsInFullList.add(originalPosition);
				for (i = 1; i < callList.size(); i++) {
					if (phoneNumber == null) {
						originalPosition += 1;
						if (callList.get(i).getPhoneNumber()
								.equals(callList.get(i - 1).getPhoneNumber())) {
							count++;
							counts.remove(i - 1);
							callList.remove(i);
							positionsInFullList.remove(i - 1);
							// Steps back so the same index is compared again against the next
							// unmerged entry.
							i--;
						} else {
							count = 1;
						}
						counts.add(count);
						positionsInFullList.add(originalPosition);
					} else {
						// With a phone number given, no merging happens: every entry is its own
						// group of one at its own index.
						counts.add(1);
						positionsInFullList.add(i);
					}
				}

			}
		}
	}

	/**
	 * In XSI mode this expects getMissed() sorted newest first and counts entries newer than the
	 * last checked time; for times 300, 200, 100 and a last check of 200, the result is 1.
	 */
	public int getMissedCallsNumber() {
		int counter = 0;
		if (!Prefs.isXsiEnabled()) {
			counter = Prefs.getNumberOfLocalMissedCalls();
		} else {
			if (allCalls != null) {
				long lastTime = Prefs.getMissedLastTimeChecked();
				counter = allCalls.getMissed().size();
				for (int i = 0, j = allCalls.getMissed().size(); i < j; i++) {
					if (allCalls.getMissed().get(i).getDate().getTime() <= lastTime) {
						counter = i;
						break;
					}
				}
			}
		}
		return counter;
	}

	/**
	 * Stores the newest missed call's time, so the next getMissedCallsNumber returns 0 until newer
	 * misses arrive.
	 */
	public void updateMissedCalls() {
		if (!Prefs.isXsiEnabled()) {
			clearMissedCallsDB();
		} else {
			if (allCalls != null) {
				BSNotifications.getInstance().removeNotification(
						BSNotifications.NotificationInfoType.MISSED_CALL);
				if (!allCalls.getMissed().isEmpty()) {
					Prefs.setMissedLastTimeChecked(allCalls.getMissed().get(0)
							.getDate().getTime());
				}
			}
		}
	}

	/**
	 * Walks from the group's first call up to its last; for a row with count 2 and position 1 it
	 * copies fullCallList entries 0 and 1, oldest index first.
	 */
	public void makeTmpList(int position) {
		if (allCalls != null) {
			tmpCalls = new ArrayList<LocalLogsEntry>();
			int counter;
			int tmpPosition = positionsInFullList.get(position);
			for (int i = counts.get(position) - 1; i >= 0; i--) {
				counter = tmpPosition - i;
				tmpCalls.add(fullCallList.get(counter));
			}
		}
	}

	/**
	 * Requires callList to have been built by makeCallList.
	 */
	public boolean isNoCalls() {
		boolean noCalls = false;
		if (callList.isEmpty()) {
			noCalls = true;
		}
		return noCalls;
	}

	private CallLogsInterface allCalls;

	/**
	 * phoneNumber is passed on as the jid extra, which makeCallList later resolves to a contact.
	 */
	public void setCalls(final BaseActivity activity, final String phoneNumber) {
		if (!Prefs.isXsiEnabled()) {
			Intent myIntent = new Intent(activity, RecentsActivity.class);
			myIntent.putExtra("jid", phoneNumber);
			activity.startActivity(myIntent);
			activity.finish();
		} else {
			// Cleared first so a failed fetch leaves null and the post step shows the
			// connection-problem toast.
			allCalls = null;
			UcdcTask task = new UcdcTask(activity, new ExecuteFunction() {
				@Override
				public void executeBackgroundFunction() {
					try {
						allCalls = XsiManager.getInstance().getRecentCalls(1,
								20);
					} catch (XsiException e) {
						Log.d(TAG, "oOPS", e);
					}
				}

				@Override
				public void executePost() {
					if (allCalls != null) {
						// Must run before getMissedCallsNumber and updateMissedCalls, which both
						// rely on newest-first order.
						Collections.sort(allCalls.getMissed(), comparatorDatesXsi);
						final int missedNumber = getMissedCallsNumber();
						if (missedNumber > 0) {
							BSNotifications.getInstance().addNotification(
									BSNotifications.NotificationInfoType.MISSED_CALL);
						}
						updateMissedCalls();
						Intent myIntent = new Intent(activity,
								RecentsActivity.class);
						myIntent.putExtra("jid", phoneNumber);
						activity.startActivity(myIntent);
						activity.finish();
					} else {
						GUIUtils.createToast(activity,
								activity.getString(R.string.connection_problem));
					}
				}
			});
			task.execute();
		}
	}

	/**
	 * Only local mode stores calls.
	 */
	public void addCall(LocalLogsEntry call) {
		if (!Prefs.isXsiEnabled()) {
			if (!clickToCallFakeMissed
					|| IncomingCallActivity.clickToCallConversation) {
				CallHistoryTable.addCall(call, UserInfo.getAppUniqueId());
			}
		}
	}

	public void removeCallHistory(String phoneNumber,
			RecentCallList.RecentCallType recentCallType) {
		// ALL is passed on as null, the same mapping getCallsByPhoneNumberAndType uses.
		if (recentCallType == RecentCallType.ALL) {
			recentCallType = null;
		}
		if (phoneNumber == null) {
			CallHistoryTable.removeCallHistory(recentCallType, UserInfo
					.getAppUniqueId());
		} else {
			CallHistoryTable.removeCallHistory(phoneNumber, recentCallType,
					UserInfo.getAppUniqueId());
		}
	}

	public void removeRecentCall(LocalLogsEntry call) {
		CallHistoryTable.deleteCall(call, UserInfo.getAppUniqueId());
	}

	/**
	 * Without a phone number the whole history of that type for this app's unique id is returned.
	 */
	public List<LocalLogsEntry> getCallsByPhoneNumberAndType(
			String phoneNumber, RecentCallType recentCallType) {
		if (recentCallType == RecentCallType.ALL) {
			recentCallType = null;
		}
		return (phoneNumber == null ? CallHistoryTable.getCallHistory(
				recentCallType, UserInfo.getAppUniqueId()) : CallHistoryTable
				.getCallHistoryByPhoneNumber(phoneNumber, recentCallType,
						UserInfo.getAppUniqueId()));

	}

	public void makeCallListDB(final RecentCallType recentCallType,
			String phoneNumber) {
		callList = getCallsByPhoneNumberAndType(phoneNumber, recentCallType);
	}

	/**
	 * Resets the local missed-call counter and removes the missed-call notification.
	 */
	public static void clearMissedCallsDB() {
		BSNotifications.getInstance().removeNotification(
				BSNotifications.NotificationInfoType.MISSED_CALL);
		Prefs.setNumberOfLocalMissedCalls(0);
	}

	/**
	 * Shows the missed-call notification; in local mode it also increments the stored counter, and
	 * in XSI mode it only raises the flag.
	 */
	public static void addMissedCall() {
		if (!clickToCallFakeMissed
				|| IncomingCallActivity.clickToCallConversation) {
			BSNotifications.getInstance().addNotification(
					BSNotifications.NotificationInfoType.MISSED_CALL);
			if (Prefs.isXsiEnabled()) {
				xsiMissedcalls = true;
			} else {
				int missedCalls = Prefs.getNumberOfLocalMissedCalls();
				missedCalls += 1;
				Prefs.setNumberOfLocalMissedCalls(missedCalls);
			}
		}
	}

	/**
	 * Orders local entries newest first and puts nulls at the end.
	 */
	private static final class ComparatorDatesLocal implements
			Comparator<LocalLogsEntry> {
		@Override
		public int compare(LocalLogsEntry fb1, LocalLogsEntry fb2) {
			if (fb1 == null) {
				return 1;
			} else if (fb2 == null) {
				return -1;
			}
			return Long.compare(fb2.getTime(), fb1.getTime());
		}
	}

	private static final class ComparatorDatesXsi implements
			Comparator<CallLogsEntry> {
		@Override
		public int compare(CallLogsEntry fb1, CallLogsEntry fb2) {
			if (fb1 == null) {
				return 1;
			} else if (fb2 == null) {
				return -1;
			}
			// Orders server entries newest first by date and puts nulls at the end.
			return Long.compare(fb2.getDate().getTime(), fb1.getDate().getTime());
		}
	}
}
