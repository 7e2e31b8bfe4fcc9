package com.oblezo.android.infra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.R;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.persistence.LocalPersistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class InfraTest {

	@Test
	public void copiesRawFileToAppData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GeneralUtils.copyFileFromRawToData(app, "ringback.wav", R.raw.ringback);
		byte[] raw;
		try (InputStream in = app.getResources().openRawResource(R.raw.ringback)) {
			raw = in.readAllBytes();
		}
		assertTrue(raw.length > 0);
		assertArrayEquals(raw, Files.readAllBytes(app.getFileStreamPath("ringback.wav").toPath()));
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
	 * The device network the host gives names 127.0.0.1; SRV answers come from a DNS server there,
	 * the best record (lowest priority, then highest weight) wins, and a missing name gives null.
	 */
	@Test
	public void srvLookupThroughDeviceDns() throws Exception {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		assertTrue(AndroidAdapter.updateNetConfig());
		assertFalse(AndroidAdapter.updateNetConfig());
		NetConfig nc = AndroidAdapter.getNetConfig();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		assertEquals(NetConfig.Type.WIFI, nc.getType());
		assertEquals(loopback, nc.getLocalIP());
		assertEquals(loopback, nc.getDNS1());
		assertTrue(AndroidAdapter.isNetworkAvailable());
		assertFalse(AndroidAdapter.isNetwork3G());

		Name sip = Name.fromString("_sip._udp.example.test.");
		Record[] answers = {
				new SRVRecord(sip, DClass.IN, 60, 20, 90, 5080, Name.fromString("backup.example.test.")),
				new SRVRecord(sip, DClass.IN, 60, 10, 10, 5070, Name.fromString("light.example.test.")),
				new SRVRecord(sip, DClass.IN, 60, 10, 50, 5060, Name.fromString("sip.example.test.")) };
		try (DatagramSocket socket = new DatagramSocket(null)) {
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(loopback, 53));
			Thread server = new Thread(() -> serve(socket, sip, answers));
			server.setDaemon(true);
			server.start();

			SRVRecord best = DnsUtils.srvSip("example.test");
			assertEquals("sip.example.test.", best.getAdditionalName().toString());
			assertEquals(5060, best.getPort());
			assertNull(DnsUtils.srvXmpp("example.test"));
		}
	}

	private static void serve(DatagramSocket socket, Name name, Record[] answers) {
		byte[] buf = new byte[512];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				Message query = new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
				Message reply = new Message(query.getHeader().getID());
				reply.getHeader().setFlag(Flags.QR);
				reply.getHeader().setFlag(Flags.AA);
				reply.addRecord(query.getQuestion(), Section.QUESTION);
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
