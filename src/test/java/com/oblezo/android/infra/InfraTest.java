/*
 * Checks infrastructure pieces of the app under Robolectric: raw tone files copied at start,
 * object persistence, network change detection, SRV lookups against a DNS server run on loopback,
 * toasts from background threads, alarm-driven wake-up jobs and the contact photo loader's cache.
 * Polling helpers wait for work done on other threads and idle the main looper so posted UI work
 * runs, and serve answers DNS queries for the SRV test.
 */
package com.oblezo.android.infra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.R;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.mvutil.persistence.LocalPersistence;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.util.MVTimerJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Under AppTestRunner each test gets its own application with Host.device's media and
 * DeviceNetwork's loopback Wi-Fi.
 */
@RunWith(AppTestRunner.class)
public class InfraTest {

	/** The application's start copies the tones out of res/raw into the app's files. */
	@Test
	public void startCopiesRawFilesToAppData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof com.Cyvarel.android.uc.BrandApp);
		// names and ids are parallel arrays: the raw resource at ids[i] must be copied to the file
		// names[i].
		String[] names = { "ringback.wav", "toot_toot.wav", "wait_call.wav" };
		int[] ids = { R.raw.ringback, R.raw.toot_toot, R.raw.wait_call };
		for (int i = 0; i < names.length; i++) {
			byte[] raw;
			try (InputStream in = app.getResources().openRawResource(ids[i])) {
				raw = in.readAllBytes();
			}
			assertTrue(raw.length > 0);
			assertArrayEquals(raw, Files.readAllBytes(app.getFileStreamPath(names[i]).toPath()));
		}
	}

	@Test
	public void persistsObjectsUntilCleared() {
		Application app = RuntimeEnvironment.getApplication();
		assertNull(LocalPersistence.readObjectFromFile(app, "SRW"));
		ArrayList<String> value = new ArrayList<String>();
		value.add("x");
		LocalPersistence.writeObjectToFile(app, value, "SRW");
		assertEquals(value, LocalPersistence.readObjectFromFile(app, "SRW"));
		LocalPersistence.clearFile(app, "SRW");
		assertNull(LocalPersistence.readObjectFromFile(app, "SRW"));
	}

	/**
	 * updateNetConfig tells whether the network changed (here: Wi-Fi lost and back). The device
	 * network the host gives names 127.0.0.1; SRV answers come from a DNS server there,
	 * the best record (lowest priority, then highest weight) wins, and a missing name gives null.
	 */
	@Test
	public void srvLookupThroughDeviceDns() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, false);
		// The first call records the current configuration; a second call with nothing changed
		// returns false.
		AndroidAdapter.updateNetConfig();
		assertFalse(AndroidAdapter.updateNetConfig());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Replacing the Wi-Fi info with a disconnected one counts as a change and leaves no
		// network available; putting the saved info back is a change again.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertTrue(AndroidAdapter.updateNetConfig());
		assertFalse(AndroidAdapter.isNetworkAvailable());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		assertTrue(AndroidAdapter.updateNetConfig());
		NetConfig nc = AndroidAdapter.getNetConfig();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		assertEquals(NetConfig.Type.WIFI, nc.getType());
		assertEquals(loopback, nc.getLocalIP());
		assertEquals(loopback, nc.getDNS1());
		assertTrue(AndroidAdapter.isNetworkAvailable());
		assertFalse(AndroidAdapter.isNetwork3G());

		Name sip = Name.fromString("_sip._udp.example.test.");
		// Priority 20 loses to the two priority 10 records, and between those weight 50 beats
		// weight 10, so sip.example.test. on port 5060 must be picked.
		Record[] answers = {
				new SRVRecord(sip, DClass.IN, 60, 20, 90, 5080, Name.fromString("backup.example.test.")),
				new SRVRecord(sip, DClass.IN, 60, 10, 10, 5070, Name.fromString("light.example.test.")),
				new SRVRecord(sip, DClass.IN, 60, 10, 50, 5060, Name.fromString("sip.example.test.")) };
		// The socket is created unbound so address reuse can be switched on before binding to port
		// 53 on loopback, where the app's DNS queries go.
		try (DatagramSocket socket = new DatagramSocket(null)) {
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(loopback, 53));
			// The thread is a daemon so it never keeps the JVM alive; closing the socket at the
			// end of the try block makes receive throw, which ends serve.
			Thread server = new Thread(() -> serve(socket, sip, answers));
			server.setDaemon(true);
			server.start();

			SRVRecord best = DnsUtils.srvSip("example.test");
			assertEquals("sip.example.test.", best.getAdditionalName().toString());
			assertEquals(5060, best.getPort());
			// The XMPP lookup asks for a name other than the SIP one, so serve answers NXDOMAIN.
			assertNull(DnsUtils.srvXmpp("example.test"));
		}
	}

	/** A toast asked for on another thread (an XMPP callback, say) shows on the main thread. */
	@Test
	public void toastFromBackgroundThread() throws Exception {
		Thread t = new Thread(() -> GUIUtils.createToast(RuntimeEnvironment.getApplication(), "kicked"));
		t.start();
		// Joining makes sure the toast request was made before the main looper is idled to run it.
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("kicked", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A wake-up job waits for the alarm AlarmReceiver sets for its due time, and runs when the alarm
	 * is delivered.
	 */
	@Test
	public void wakeUpJobRunsOnAlarm() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, false);
		CountDownLatch ran = new CountDownLatch(1);
		MVTimerJob job = new MVTimerJob() {
			public boolean isWakeUp() { return true; }
			public void run() { ran.countDown(); }
		};
		AlarmScheduledExecutorService.getSelf().schedule(job, 200, TimeUnit.MILLISECONDS);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The alarm must be set for a time between 0 and 200 ms ahead of the current elapsed time,
		// matching the job's delay.
		long in = alarm.triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue(in > 0 && in <= 200);
		assertEquals(1, ran.getCount());
		// Sleeping past the 200 ms delay means the job is due by real time when the alarm is
		// delivered.
		Thread.sleep(250);
		alarms.fireAlarm(alarm);
		// Idling runs whatever the alarm delivery posted to the main looper; the job itself may
		// run on another thread, hence the wait on the latch.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	/**
	 * Id 0 and ids without a photo show the default picture; a read photo is kept until
	 * updateContactPicture drops it.
	 */
	@Test
	public void photosAreKeptUntilUpdated() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The bytes of a 4 by 4 PNG are the photo returned for id 7.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// The query function records every id asked for, as strings, and returns a row only for id
		// 7, so id 8 has no photo.
		ContactPhotoLoader cpl = new ContactPhotoLoader(app, R.drawable.img_contact_pic, (ctx, ids) -> {
			asked.addAll(ids);
			MatrixCursor c = new MatrixCursor(new String[] { "id", "photo" });
			c.addRow(new Object[] { 7L, png.toByteArray() });
			return c;
		});
		ImageView a = new ImageView(app), b = new ImageView(app), none = new ImageView(app);
		cpl.loadPhoto(a, 7);
		cpl.loadPhoto(b, 8);
		cpl.loadPhoto(none, 0);
		awaitPhoto(a);
		// Exactly two ids reach the query, 7 and 8; id 0 gets the default picture without a query.
		awaitCount(asked, 2);
		assertEquals(R.drawable.img_contact_pic, shadowOf(b.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.img_contact_pic, shadowOf(none.getDrawable()).getCreatedFromResId());

		ImageView again = new ImageView(app);
		cpl.loadPhoto(again, 7);
		// A second load of id 7 shows the cached photo at once and makes no query, so the count
		// stays at two.
		assertTrue(isPhoto(again));
		assertEquals(2, asked.size());

		ContactPhotoLoader.updateContactPicture(7);
		cpl.loadPhoto(again, 7);
		// After updateContactPicture(7) the loader shows the default picture first and reads id 7
		// again, making it the third id asked.
		assertFalse(isPhoto(again));
		awaitPhoto(again);
		assertEquals("7", asked.get(2));
		cpl.stop();
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 seconds in all, idling the main looper each round so
	 * the view update posted there can run.
	 */
	private static void awaitPhoto(ImageView v) throws InterruptedException {
		for (int i = 0; i < 500 && !isPhoto(v); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(isPhoto(v));
	}

	private static boolean isPhoto(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.img_contact_pic;
	}

	/**
	 * Waits up to about 5 seconds for n queries, then idles once so results posted to the main
	 * thread apply before the exact count is checked.
	 */
	private static void awaitCount(List<String> asked, int n) throws InterruptedException {
		for (int i = 0; i < 500 && asked.size() < n; i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, asked.size());
	}

	private static void serve(DatagramSocket socket, Name name, Record[] answers) {
		byte[] buf = new byte[512];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				Message query = new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
				// The reply echoes the query's ID and question and is flagged as an authoritative
				// response.
				Message reply = new Message(query.getHeader().getID());
				reply.getHeader().setFlag(Flags.QR);
				reply.getHeader().setFlag(Flags.AA);
				reply.addRecord(query.getQuestion(), Section.QUESTION);
				// Only the SIP SRV name gets the three records; every other name is answered with
				// NXDOMAIN.
				if (query.getQuestion().getName().equals(name)) {
					for (Record r : answers) {
						reply.addRecord(r, Section.ANSWER);
					}
				} else {
					reply.getHeader().setRcode(Rcode.NXDOMAIN);
				}
				byte[] out = reply.toWire();
				socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			}
		} catch (Exception e) {
			// socket closed at the end of the test
		}
	}
}
