package com.ixlator.android.media.auxiliary;

/**
 * RTP counters of a channel, filled by nGetNetworkStatistics.
 */
public class NetworkStatisticsAC {
	int ReceivePacketCount;
	int jitter;
	int ReceiveOctetCount;
	int roundTrip;
	int CumLost;
	int TransmitPacketCount;
	int TransmitOctetCount;
	int FractionLost;

	public int getReceivePacketCount() {
		return ReceivePacketCount;
	}

	public int getJitter() {
		return jitter;
	}

	public int getReceiveOctetCount() {
		return ReceiveOctetCount;
	}

	public int getRoundTrip() {
		return roundTrip;
	}

	public int getCumLost() {
		return CumLost;
	}

	public int getTransmitPacketCount() {
		return TransmitPacketCount;
	}

	public int getTransmitOctetCount() {
		return TransmitOctetCount;
	}

	public int getFractionLost() {
		return FractionLost;
	}
}
