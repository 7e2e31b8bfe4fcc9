/*
 * Holds the stack's settings in static fields, so one set of values serves the whole process. Each
 * setter stores its argument and each getter returns it. The fields are plain statics without
 * synchronization or volatile, so values are meant to be set before other threads start reading
 * them. SipTimer reads the timer thread count once, when it first builds its executor.
 */
package com.oblezo.sip.stack.util;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stack-wide settings, set before the listen points are opened. The TLS values are only kept
 * (keystore resource id, passwords and formats as given).
 */
public class SipConfiguration {
	private static Context androidContext;
	private static String tlsKeyStore;
	private static String tlsKeyStorePass;
	private static String tlsKeyPass;
	/**
	 * Keyed by host. LinkedHashMap keeps hosts in the order they were added, and adding a host
	 * again replaces its password but keeps its first position.
	 */
	private static final Map<String, String> tlsTrusted = new LinkedHashMap<String, String>();
	private static String tlsKeyStoreFormat;
	private static String tlsCertStoreFormat;
	private static boolean tlsNeedClientAuth;
	/**
	 * Defaults used when no setter is called: a queue of 200 datagrams, 1 to 4 UDP parsers, 10 TCP
	 * and 10 TLS connections, 2 timer threads and rport handling on; udpTrafficClass starts at 0.
	 */
	private static int udpQueueMaxSize = 200;
	private static int minUdpParsers = 1;
	private static int maxUdpParsers = 4;
	private static int maxTcpConnections = 10;
	private static int maxTlsConnections = 10;
	private static int timerThreads = 2;
	private static boolean viaRPortCheck = true;
	private static int udpTrafficClass;

	public static void setAndroidContext(Context context) {
		androidContext = context;
	}

	public static Context getAndroidContext() {
		return androidContext;
	}

	public static void setTlsKeyStore(String keyStore, String storePass, String keyPass) {
		tlsKeyStore = keyStore;
		tlsKeyStorePass = storePass;
		tlsKeyPass = keyPass;
	}

	public static String getTlsKeyStore() {
		return tlsKeyStore;
	}

	public static String getTlsKeyStorePass() {
		return tlsKeyStorePass;
	}

	public static String getTlsKeyPass() {
		return tlsKeyPass;
	}

	/**
	 * Neither host nor pass is checked. getTlsTrusted returns this live map, so its callers see
	 * later additions and can change it too.
	 */
	public static void addTlsTrusted(String host, String pass) {
		tlsTrusted.put(host, pass);
	}

	public static Map<String, String> getTlsTrusted() {
		return tlsTrusted;
	}

	public static void setTlsKeyStoreFormat(String format) {
		tlsKeyStoreFormat = format;
	}

	public static String getTlsKeyStoreFormat() {
		return tlsKeyStoreFormat;
	}

	public static void setTlsCertStoreFormat(String format) {
		tlsCertStoreFormat = format;
	}

	public static String getTlsCertStoreFormat() {
		return tlsCertStoreFormat;
	}

	public static void setTlsNeedClientAuth(boolean need) {
		tlsNeedClientAuth = need;
	}

	public static boolean isTlsNeedClientAuth() {
		return tlsNeedClientAuth;
	}

	/** Size of the queue of received UDP datagrams waiting for a parser. */
	public static void setUdpQueueMaxSize(int size) {
		udpQueueMaxSize = size;
	}

	public static int getUdpQueueMaxSize() {
		return udpQueueMaxSize;
	}

	/**
	 * There is no range check, and nothing keeps minUdpParsers at or below maxUdpParsers; the
	 * values are stored as given.
	 */
	public static void setMinUdpParsers(int n) {
		minUdpParsers = n;
	}

	public static int getMinUdpParsers() {
		return minUdpParsers;
	}

	public static void setMaxUdpParsers(int n) {
		maxUdpParsers = n;
	}

	public static int getMaxUdpParsers() {
		return maxUdpParsers;
	}

	public static void setMaxTcpConnections(int n) {
		maxTcpConnections = n;
	}

	public static int getMaxTcpConnections() {
		return maxTcpConnections;
	}

	public static void setMaxTlsConnections(int n) {
		maxTlsConnections = n;
	}

	public static int getMaxTlsConnections() {
		return maxTlsConnections;
	}

	/** Threads of SipTimer; read when the timer starts. */
	public static void setTimerThreads(int n) {
		// Setting this after the first SipTimer call has no effect, since the executor is created
		// once with the count read at that time.
		timerThreads = n;
	}

	public static int getTimerThreads() {
		return timerThreads;
	}

	/** true: add rport to our Via and answer requests to their source port (RFC 3581). */
	public static void setViaRPortCheck(boolean check) {
		viaRPortCheck = check;
	}

	public static boolean isViaRPortCheck() {
		return viaRPortCheck;
	}

	public static void setUdpTrafficClass(int tos) {
		udpTrafficClass = tos;
	}

	public static int getUdpTrafficClass() {
		return udpTrafficClass;
	}
}
