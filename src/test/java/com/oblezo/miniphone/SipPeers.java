package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * SIPp parties (stubs/sip/*.xml) for the SIP tests, on fixed ports 5071-5077 of 127.0.0.1 and
 * talking to kamailio: one test class using them at a time on the machine (file lock). The notifier
 * on 5078 is a standing server (.ci/servers).
 */
public class SipPeers {
	private static final List<Process> parties = new ArrayList<Process>();
	private static FileChannel lockFile;
	private static FileLock lock;

	public static void lock() throws Exception {
		lockFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "sip-jobs-test.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		lock = lockFile.lock();
	}

	public static void unlock() throws Exception {
		lock.release();
		lockFile.close();
	}

	/** A party on 127.0.0.1:port as service, for one call. */
	public static Process start(String scenario, int port, String service) throws Exception {
		new File("target/sipp").mkdirs();
		List<String> cmd = new ArrayList<String>(Arrays.asList("sipp", "-sf", "stubs/sip/" + scenario, "-i", "127.0.0.1",
				"-p", Integer.toString(port), "-mp", Integer.toString(7000 + 4 * (port - 5070)), "-s", service, "-nostdin",
				"-trace_msg", "-message_file", "target/sipp/" + port + ".log"));
		cmd.addAll(Arrays.asList("-m", "1"));
		if (scenario.equals("call.xml") || scenario.equals("transfer.xml") || scenario.equals("cancel.xml"))
			cmd.add("127.0.0.1:5060"); // callers send through kamailio
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true).redirectOutput(new File("target/sipp/" + port + ".out"));
		Process p = pb.start();
		parties.add(p);
		Thread.sleep(300);
		return p;
	}

	/** The party's scenario ran to its end. */
	public static void done(Process p) throws Exception {
		assertTrue("SIPp did not end", p.waitFor(20, TimeUnit.SECONDS));
		assertEquals("SIPp scenario failed", 0, p.exitValue());
	}

	/** The messages the party on port sent and got. */
	public static String log(int port) throws Exception {
		return new String(Files.readAllBytes(new File("target/sipp/" + port + ".log").toPath()), "UTF-8");
	}

	/** Kills the parties still running (after each test). */
	public static void stopAll() throws Exception {
		for (Process p : parties) {
			p.destroyForcibly();
			p.waitFor(5, TimeUnit.SECONDS);
		}
		parties.clear();
	}
}
