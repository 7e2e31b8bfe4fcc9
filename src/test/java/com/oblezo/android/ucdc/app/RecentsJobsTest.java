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
import com.oblezo.android.ucdc.app.data.calls.LocalLogsEntry;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.SessionCallInfo.CallState;
import com.oblezo.miniphone.SipPeers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

/** Recent calls from the Xsi stand-in's call logs, their filters, and calling back 1002 (the answering SIPp party). */
@RunWith(AppTestRunner.class)
public class RecentsJobsTest {

	/** The program registers 1001 with kamailio: one SIP test class at a time on the machine. */
	@BeforeClass
	public static void lockPeers() throws Exception {
		SipPeers.lock();
	}

	@AfterClass
	public static void unlockPeers() throws Exception {
		SipPeers.unlock();
	}

	@After
	public void exit() throws Exception {
		SIPAdapter.hangupAllCalls();
		StartJobsTest.exit();
	}

	/** Chooses the options-menu filter with that title and returns the numbers listed, newest first. */
	private static List<String> filter(Activity recents, int title) {
		RoboMenu menu = new RoboMenu(recents);
		recents.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(recents.getString(title))) {
				recents.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}
		}
		ExpandableListAdapter adapter = ((ExpandableListView) recents.findViewById(R.id.expandableListView1)).getExpandableListAdapter();
		List<String> numbers = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				String number = ((LocalLogsEntry) adapter.getChild(g, c)).getPhoneNumber();
				// XsiManagerTest's click-to-dial calls of alice on the shared stand-in are newer than its data
				if (!number.equals("+15551234"))
					numbers.add(number);
			}
		}
		return numbers;
	}

	@Test
	public void eachFilterListsItsCallsAndCallBackDials() throws Exception {
		Activity home = StartJobsTest.logIn();
		assertTrue(Host.waitFor(SIPAdapter::isRegistered, 60000));
		Activity recents = Host.press(home, R.id.home_layout_recents);
		assertEquals(RecentsActivity.class, recents.getClass());
		assertEquals(Arrays.asList("1003", "5559876"), filter(recents, R.string.incoming_calls_title));
		assertEquals(Arrays.asList("1004"), filter(recents, R.string.missed_calls_title));
		assertEquals(Arrays.asList("1004", "1003", "1002", "5559876"), filter(recents, R.string.all_calls_title));
		assertEquals(Arrays.asList("1002"), filter(recents, R.string.outgoing_calls_title));

		ExpandableListView list = (ExpandableListView) recents.findViewById(R.id.expandableListView1);
		int last = list.getExpandableListAdapter().getGroupCount() - 1;
		list.getExpandableListAdapter().getChildView(last, list.getExpandableListAdapter().getChildrenCount(last) - 1, true, null, list).performClick();
		Activity info = Host.follow(recents);
		assertEquals(RecentCallInfoActivity.class, info.getClass());
		info.findViewById(R.id.recente_call_button_call).performClick();
		assertEquals(OutGoingCallActivity.class.getName(), shadowOf(info.getApplication()).peekNextStartedActivity().getComponent().getClassName());
		Host.follow(info);
		assertTrue("answered", Host.waitFor(() -> SIPAdapter.getSessions().size() == 1
				&& SIPAdapter.getSessionCallInfo(SIPAdapter.getSessions().get(0)).getCallState() == CallState.CONNECTED, 20000));
		assertEquals("1002", SIPAdapter.getUserId(SIPAdapter.getSessions().get(0)));
	}
}
