/*
 * Robolectric tests of the recent-calls screen and of the call history table. The main test logs
 * in through StartJobsTest and waits for SIP registration. It then opens the recents screen from
 * Home and selects each options-menu filter with filter, while numbers checks the type of every
 * listed entry. Last, it taps the oldest outgoing entry, presses call on the info screen and waits
 * for a connected session. The second test writes rows for two accounts straight into
 * CallHistoryTable.
 */
package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.calls.OutGoingCallActivity;
import com.oblezo.android.ucdc.app.activities.calls.RecentCallInfoActivity;
import com.oblezo.android.ucdc.app.activities.calls.RecentsActivity;
import com.oblezo.android.ucdc.app.data.CallHistoryTable;
import com.oblezo.android.ucdc.app.data.calls.LocalLogsEntry;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList.RecentCallType;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.SessionCallInfo.CallState;
import com.oblezo.miniphone.SipPeersLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

/** Recent calls from the Xsi stand-in's call logs, their filters, and calling back 1002 (the answering SIPp party). */
@RunWith(AppTestRunner.class)
public class RecentsJobsTest extends SipPeersLock {

	/**
	 * Runs after each test. It hangs up open calls only when the phone layer is initialized, and
	 * then exits the program, so the next test finds it stopped.
	 */
	@After
	public void exit() throws Exception {
		if (SIPAdapter.isPhoneInitialized())
			SIPAdapter.hangupAllCalls();
		StartJobsTest.exit();
	}

	/** Chooses the options-menu filter with that title and returns the calls listed, newest first. */
	private static List<LocalLogsEntry> filter(Activity recents, int title) {
		// A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu. The item whose
		// title equals the resource text goes to onMenuItemSelected, as the options panel would
		// send it. When no title matches, nothing is selected and the list keeps the previous
		// filter.
		RoboMenu menu = new RoboMenu(recents);
		recents.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(recents.getString(title))) {
				recents.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}
		}
		// Flattens the list group by group and child by child, so the result keeps the on-screen
		// order.
		ExpandableListAdapter adapter = ((ExpandableListView) recents.findViewById(R.id.expandableListView1)).getExpandableListAdapter();
		List<LocalLogsEntry> calls = new ArrayList<LocalLogsEntry>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				calls.add((LocalLogsEntry) adapter.getChild(g, c));
			}
		}
		return calls;
	}

	/**
	 * The numbers of the calls, which must all be of that type (the Xsi stand-in's data file; other
	 * tests' click-to-dial calls add placed ones).
	 */
	private static List<String> numbers(List<LocalLogsEntry> calls, RecentCallType type) {
		List<String> numbers = new ArrayList<String>();
		for (LocalLogsEntry call : calls) {
			// ALL accepts every entry. For any other type, the first entry of a different type
			// fails the test.
			assertTrue(type == RecentCallType.ALL || call.getType() == type);
			numbers.add(call.getPhoneNumber());
		}
		return numbers;
	}

	@Test
	public void eachFilterListsItsCallsAndCallBackDials() throws Exception {
		Activity home = StartJobsTest.logIn();
		assertTrue(Host.waitFor(SIPAdapter::isRegistered, 60000));
		Activity recents = Host.press(home, R.id.home_layout_recents);
		assertEquals(RecentsActivity.class, recents.getClass());
		List<LocalLogsEntry> incoming = filter(recents, R.string.incoming_calls_title);
		assertEquals(Arrays.asList("1003", "5559876"), numbers(incoming, RecentCallType.CALL_INCOMING));
		List<LocalLogsEntry> missed = filter(recents, R.string.missed_calls_title);
		assertEquals(Arrays.asList("1004"), numbers(missed, RecentCallType.CALL_MISSED));
		List<LocalLogsEntry> all = filter(recents, R.string.all_calls_title);
		List<String> allNumbers = numbers(all, RecentCallType.ALL);
		// Entries newer than 1004 come from other tests' click-to-dial calls, so only the tail
		// from 1004 on is fixed. For example, with six entries and two placed calls on top,
		// indexOf gives 2 and subList(2, 6) must be exactly these four numbers.
		assertEquals(Arrays.asList("1004", "1003", "1002", "5559876"), allNumbers.subList(allNumbers.indexOf("1004"), all.size()));
		List<LocalLogsEntry> outgoing = filter(recents, R.string.outgoing_calls_title);
		assertTrue(numbers(outgoing, RecentCallType.CALL_OUTGOING).contains("1002"));
		// Every call must fall under exactly one of the three filters, so their sizes sum to the
		// unfiltered count.
		assertEquals(all.size(), incoming.size() + missed.size() + outgoing.size());

		ExpandableListView list = (ExpandableListView) recents.findViewById(R.id.expandableListView1);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The outgoing filter chosen last is still in effect. So the last child of the last group
		// is the oldest outgoing entry, the 1002 call that placed calls sit above.
		int group = adapter.getGroupCount() - 1;
		adapter.getChildView(group, adapter.getChildrenCount(group) - 1, true, null, list).performClick();
		Activity info = Host.follow(recents);
		assertEquals(RecentCallInfoActivity.class, info.getClass());
		info.findViewById(R.id.recente_call_button_call).performClick();
		// peek leaves the started intent queued, so the next line can still follow it to the call
		// screen.
		assertEquals(OutGoingCallActivity.class.getName(), shadowOf(info.getApplication()).peekNextStartedActivity().getComponent().getClassName());
		Host.follow(info);
		assertTrue("answered", Host.waitFor(() -> SIPAdapter.getSessions().size() == 1
				&& SIPAdapter.getSessionCallInfo(SIPAdapter.getSessions().get(0)).getCallState() == CallState.CONNECTED, 20000));
		assertEquals("1002", SIPAdapter.getUserId(SIPAdapter.getSessions().get(0)));
	}

	/** The cap on a number's stored history trims only the account's own calls. */
	@Test
	public void historyCapKeepsAnotherAccountsCalls() throws Exception {
		CallHistoryTable.addCall(new LocalLogsEntry("1002", "Bob", 1, RecentCallType.CALL_INCOMING), "other");
		for (int i = 0; i < 22; i++)
			CallHistoryTable.addCall(new LocalLogsEntry("1002", "Bob", 2 + i, RecentCallType.CALL_INCOMING), "mine");
		assertEquals(1, CallHistoryTable.getCallHistoryByPhoneNumber("1002", null, "other").size());
	}
}
