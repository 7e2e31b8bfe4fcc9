/*
 * Holds four enums used as arguments to AcmveApi for mixing, file type, DTMF mode and hold mode.
 * Each constant carries a fixed numeric code read through getValue; MixOption and FileType store
 * it as short, the others as int.
 */
package com.ixlator.android.media.auxiliary;

/**
 * @ingroup group_phone_wrapper
 * @brief Enumeration definitions.
 */

public class EnumsAC {
	
	public enum MixOption
	{
		MUTE_VOICE(0), 
		MIX_WITH_VOICE(1), 
		WHISPER_VOICE(2), 
		WHISPER_FILE(3);
		
		private final short value;
		
		MixOption(int value) {
			// The narrowing cast keeps the codes 0 to 3 unchanged.
			this.value = (short)value;
		}

		public short getValue() {
			return value;
		}	
	}

	public enum FileType
	{
		/**
		 * These codes match the PCM_8k(0) to THREE_GPP(5) numbering documented on AcmveApi's file
		 * methods, so renumbering would break that contract.
		 */
		PCM_8k(0), 
		PCM_16k(1), 
		WAV(2), 
		AU(3), 
		MP3(4), 
		THREE_GPP(5);
		
		private final short value;
		
		FileType(int value) {
			this.value = (short)value;
		}

		public short getValue() {
			return value;
		}	
	}	

	public enum DtmfMode
	{
		OUTOFBAND(0), 
		INBAND(1);
		
		private final int value;
		
		DtmfMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}	
	}
	
	public enum HoldMode
	{
		HOLD_SND_AND_RCV(0), 
		HOLD_SND_ONLY(1), 
		HOLD_RCV_ONLY(2), 
		HOLD_INACTIVE(3);
		
		private final int value;
		
		HoldMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}	
	}
}
