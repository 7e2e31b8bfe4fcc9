/*
 * Holds call-quality and transport counters as package-private static fields, all starting at
 * zero, and exposes most of them through synchronized static getters that lock on the class.
 * Nothing here computes or updates a value; writes can only come from code with package access.
 */
package com.ixlator.android.media;

public class StatisticsAC  {
	/**
	 * Of this first group only jitter has a getter; the others are reachable only through package
	 * access.
	 */
	static int ReceivePacketCount;	
	static int jitter;
	static int ReceiveOctetCount;	
	static int roundTrip;
	static int CumLost;
	static int TransmitPacketCount;
	static int TransmitOctetCount;
	static int FractionLost;		

	static int bytesSnt;
	static int bytesRcv;
	static int jbInCnt;
	static int jbOutCnt;
	static double bfiPercentageShort;
	static double bfiPercentageLong;
	static double cpuUsage;
	static int UnderrunCount;
	static int OverrunCount;
	static int SteadyStateDelay;
	static int DecoderBfiCount;
	static int PacketDropedByJBCount;
	static int NetPacketLossCount;
	static int PacketCount;
	static int BrokenConection;
	static int OptimalDelay;
	static int DecoderNob;

	/**
	 * Each construction runs init, which zeroes every shared static field, so creating a new
	 * instance discards values already stored.
	 */
	public StatisticsAC() {
		init();
	}

	private static void init() {		
		ReceivePacketCount=0;	
		jitter=0;
		ReceiveOctetCount=0;	
		roundTrip=0;
		CumLost=0;
		TransmitPacketCount=0;
		TransmitOctetCount=0;
		FractionLost=0;		

		bytesSnt=0;
		bytesRcv=0;
		jbInCnt=0;
		jbOutCnt=0;
		bfiPercentageShort=0;
		bfiPercentageLong=0;
		cpuUsage=0;
		UnderrunCount=0;
		OverrunCount=0;
		SteadyStateDelay=0;
		DecoderBfiCount=0;
		PacketDropedByJBCount=0;
		NetPacketLossCount=0;
		PacketCount=0;
		BrokenConection=0;
		OptimalDelay=0;
		DecoderNob=0;


	}

	/**
	 * Getters return stored values as is; getbfiPercentageShort, getbfiPercentageLong and
	 * getcpuUsage return doubles, and every other getter returns an int.
	 */
	public static synchronized int getBytesSnt() {
		return bytesSnt;
	}

	public static synchronized int getBytesRcv() {
		return bytesRcv;
	}

	public static synchronized int getJbInCnt() {
		return jbInCnt;
	}

	public static synchronized int getJbOutCnt() {
		return jbOutCnt;
	}

	public static synchronized double getbfiPercentageShort() {
		return bfiPercentageShort;
	}

	public static synchronized double getbfiPercentageLong() {
		return bfiPercentageLong;
	}

	public static synchronized double getcpuUsage() {
		return cpuUsage;
	}

	public static synchronized int getUnderrunCount() {
		return UnderrunCount;
	}

	public static synchronized int getOverrunCount() {
		return OverrunCount;
	}

	public static synchronized int getSteadyStateDelay() {
		return SteadyStateDelay;
	}

	public static synchronized int getDecoderBfiCount() {
		return DecoderBfiCount;
	}

	public static synchronized int getPacketDropedByJBCount() {
		return PacketDropedByJBCount;
	}

	public static synchronized int getNetPacketLossCount() {
		return NetPacketLossCount;
	}

	public static synchronized int getPacketCount() {
		return PacketCount;
	}

	public static synchronized int getBrokenConection() {
		return BrokenConection;
	}

	public static synchronized int getOptimalDelay() {
		return OptimalDelay;
	}

	public static synchronized int getDecoderNob() {
		return DecoderNob;
	}

	public static synchronized int getJitter() {
		return jitter;
	}

}
