package com.oblezo.android.media;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class manages the AudioChannels as far as their status is concerned. The object is static.
 *
 */
public class AudioChannelManager {

	/**
	 * Channel records in insertion order. The list has no locking of its own.
	 */
	private static ArrayList<AudioChannel> channelList = new ArrayList<AudioChannel>();

	/**
	 * Resets the manager. This removes any channels that might still exist.
	 */
	public static void reset() {
		channelList.clear();
	}

	/**
	 * Ids are not checked for duplicates. Adding the same id twice stores two records.
	 */
	public static void addAudioChannel(int channel) {
		AudioChannel ch = new AudioChannel();
		ch.channel = channel;

		channelList.add(ch);
	}

	/**
	 * Unknown ids are ignored, and so are they in stopChannel and startChannel.
	 */
	public static void removeChannel(int channel) {
		AudioChannel ch = getAudioChannel(channel);
		if (ch != null) {
			channelList.remove(ch);
		}
	}

	/**
	 * Call this to indicate that a channel should not be used anymore. This will only update the internal state.
	 * 
	 * @param channel	The channel to stop
	 */
	public static void stopChannel(int channel) {
		AudioChannel ch = getAudioChannel(channel);
		if (ch != null)
			ch.mode = AudioChannel.ChannelMode.STOPPED;
	}

	public static void startChannel(int channel) {
		AudioChannel ch = getAudioChannel(channel);
		if (ch != null)
			ch.mode = AudioChannel.ChannelMode.STARTED;
	}

	/**
	 * Returns the AudioChannel object that matches the given channel id
	 * @param channel	The id of the requested AudioChannel object
	 * @return	The AudioChannel object or null if it could not be found
	 */
	public static AudioChannel getAudioChannel(int channel) {
		// Linear scan where the first match wins, so with duplicate ids the earliest record is
		// used.
		for (AudioChannel ch : channelList) {
			if (ch.channel == channel) {
				return ch;
			}
		}

		return null;
	}

	/**
	 * Returns the id of the first STOPPED record in insertion order, or -1 when there is none. A
	 * STARTED channel is never returned.
	 */
	public static int getFreeChannel() {
		for (AudioChannel ch : channelList) {
			Log.d("BBB", "Checking for free channels: channel = " + ch.mode);
		}

		for (AudioChannel ch : channelList) {
			if (ch.mode == AudioChannel.ChannelMode.STOPPED) {
				return ch.channel;
			}
		}

		return -1;
	}
}
