/*
 * Declares the audio engine's operations: volume, call channels, hold and mute, DTMF, echo, noise
 * and gain control, file playback and conference membership. It also declares a Stub base that the
 * engine extends. The Stub's constructor files the object under DESCRIPTOR. asInterface then finds
 * that same object by querying the binder with DESCRIPTOR, so the two must use the same string.
 */
package com.oblezo.android.ucdc.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of AudioEngineService. The service runs in the app's process, so clients get
 * the Stub itself from asInterface and calls go straight to it.
 */
public interface IAudioEngineService extends IInterface {
	int getMaxVolume() throws RemoteException;
	int getMinVolume() throws RemoteException;
	int getVolume(int channel) throws RemoteException;
	void setTOS(boolean diffservEnable, int diffservCode) throws RemoteException;
	void setVADStatus(int channel, boolean enable, int mode, boolean disableDTX) throws RemoteException;
	void setNSStatus(boolean enable, int mode) throws RemoteException;
	void setAGCStatus(boolean enable, int mode) throws RemoteException;
	void setECStatus(boolean enable, int ecMode, int aesMode, int aesAttenuation) throws RemoteException;
	boolean isFilePlaying() throws RemoteException;
	boolean isLoudspeaker() throws RemoteException;
	int playDtmf(int dtmfTone) throws RemoteException;
	int sendDtmf(int channel, int dtmfTone, boolean useOutOf2833) throws RemoteException;
	int setEncryption(boolean setOn) throws RemoteException;
	int setHold(int channel, boolean enableHold) throws RemoteException;
	int setLoudspeaker(boolean enable) throws RemoteException;
	int setMute(int channel, boolean enableMute) throws RemoteException;
	int setVolume(int volume) throws RemoteException;
	int startChannel(String remoteIpAddr, int rxPort, int txPort, int codec, int payloadType,
			boolean dtmfEnabled, int dtmf2833PayloadType, int ptime, boolean useVad) throws RemoteException;
	int startPlayFile(String wavFile, boolean loop) throws RemoteException;
	int stopChannel(int channel) throws RemoteException;
	int stopPlayFile() throws RemoteException;
	void addToConference(int channel) throws RemoteException;
	void removeFromConference(int channel) throws RemoteException;

	public static abstract class Stub extends Binder implements IAudioEngineService {
		/**
		 * The key used both when the Stub is attached and when it is looked up. Changing it on
		 * only one side makes asInterface return null.
		 */
		private static final String DESCRIPTOR = "com.oblezo.android.ucdc.media.service.IAudioEngineService";

		public Stub() {
			// Without this registration, queryLocalInterface on this binder finds nothing, and
			// every client would get null from asInterface.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service held by the binder, or null for a null binder or one of another process.
		 */
		public static IAudioEngineService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// instanceof is also false for a null lookup result, so one check covers both the
			// missing case and a wrong type.
			return (iin instanceof IAudioEngineService) ? (IAudioEngineService) iin : null;
		}

		@Override
		public IBinder asBinder() {
			// A Stub is its own binder, so the object clients call and the binder handed out are
			// one and the same.
			return this;
		}
	}
}
