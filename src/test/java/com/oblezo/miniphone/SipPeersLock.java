package com.oblezo.miniphone;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the test classes whose program registers 1001 with kamailio: one such class at a time on the machine. */
public abstract class SipPeersLock {

	@BeforeClass
	public static void lockPeers() throws Exception {
		SipPeers.lock();
	}

	@AfterClass
	public static void unlockPeers() throws Exception {
		SipPeers.unlock();
	}
}
