/*
 * Robolectric tests of the SMS thread screen and its list adapter. The first test logs in, waits
 * for SIP registration and opens a thread with 1002 directly. It sends a message and checks the
 * list, the SmsTable row and the cleared input field. The second test drives
 * SmsMessagesListAdapter alone, rebinding a row it has already built.
 */
package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.sms.SmsMessagesActivity;
import com.oblezo.android.ucdc.app.data.SmsTable;
import com.oblezo.android.ucdc.app.data.sms.SmsMessage;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.app.gui.listadapter.SmsMessagesListAdapter;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.miniphone.SipPeersLock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** An SMS thread with 1002 (the answering SIPp party behind kamailio). */
@RunWith(AppTestRunner.class)
public class SmsJobsTest extends SipPeersLock {

	/**
	 * Exits the program after each test, so no test finds it running.
	 */
	@After
	public void exit() throws Exception {
		StartJobsTest.exit();
	}

	@Test
	public void sentSmsIsStoredInTheThread() throws Exception {
		StartJobsTest.logIn();
		assertTrue(Host.waitFor(SIPAdapter::isRegistered, 60000));
		// The sms extra names the other party, so the thread opens without going through the SMS
		// list.
		Activity thread = Robolectric.buildActivity(SmsMessagesActivity.class, new Intent().putExtra("sms", "1002")).setup().get();
		ListView list = (ListView) thread.findViewById(R.id.new_sms_listview);
		assertEquals(0, list.getAdapter().getCount());
		((TextView) thread.findViewById(R.id.new_sms_message_et)).setText("see you at 5");
		thread.findViewById(R.id.new_sms_send_btn).performClick();
		// The row shows up asynchronously after sending, so the count is polled for up to 20
		// seconds.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 20000));
		assertEquals("see you at 5", SmsTable.getSmsHistoryByUser(UserInfo.getAppUniqueId(), "1002").get(0).getMessage());
		assertEquals("", ((TextView) thread.findViewById(R.id.new_sms_message_et)).getText().toString());
	}

	@Test
	public void recycledIncomingRowDropsItsOldPicture() {
		List<SmsMessage> thread = new ArrayList<SmsMessage>();
		thread.add(new SmsMessage("1001", "1002", 1, new Date(), false, true, "hi"));
		SmsMessagesListAdapter adapter = new SmsMessagesListAdapter(RuntimeEnvironment.getApplication(), thread);
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// The row is built once, its avatar changed by hand, and then passed back as the recycled
		// view for the same message. Binding must reset the avatar to the default contact picture
		// rather than keep the stale one.
		View row = adapter.getView(0, null, list);
		ImageView avatar = (ImageView) row.findViewById(R.id.conversation_row_avatar_icon);
		avatar.setImageResource(R.drawable.icon_missed);
		adapter.getView(0, row, list);
		assertEquals(R.drawable.img_contact_pic, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}
}
