package com.oblezo.android.infra.codec;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.ArrayList;
import java.util.List;

public class CodecUtils {
	private static final String TAG = "Codecs";
	
	public static void setCodecsForStandAlone(int resId) {
		setCodecsForStandAlone(resId, false);
	}
	
	public static void setCodecsForStandAlone(int resId, boolean rtpCompression) {
		setCodecsForStandAlone(resId, rtpCompression, false);
	}
	
	public static void setCodecsForStandAlone(int resId, boolean rtpCompression, boolean setSDPpTime) {
		Phone phone = Phone.instance();
		// Runs only once. If the phone already has audio codecs, nothing changes, whatever the
		// arguments.
		if (!phone.hasSupportedAudioCodecs()) {
			int sdpDefaultpTime = -1;
			phone.clearSupportedAudioCodecs();
			phone.clearSupportedDtmfCodecs();
			
			// in this type of compression negotiation we currently support only
			// - building codecs manually
			if (rtpCompression) {
				// add only g729 codec (will be negotiated in rtp compressed
				// mode)
				int pTime = 20;
				// Compression mode offers only G729 as payload 18 and DTMF as payload 101 with
				// events 0-15, both at 20 ms ptime.
				SupportedCodec g729Codec = new SupportedCodec("G729/8000", 8000, 1, 18, "annexb=no", true);
				g729Codec.setPTime(pTime);

				sdpDefaultpTime = pTime;

				phone.addSupportedAudioCodec(g729Codec);
				// add dtmf codec
				SupportedCodec sc = new SupportedCodec("telephone-event/8000", 101);
				sc.setPTime(pTime);
				sc.setFmtp("0-15");
				phone.addSupportedDtmfCodec(sc);
			} else {
				// build codecs from codecs configuration file
				List<SupportedCodec> supportedCodecs = parseSupportedCodecList(resId);
				for (SupportedCodec supportedCodec : supportedCodecs) {
					String fullMime = supportedCodec.getFullMimeName();
					if (fullMime.contains("telephone-event")) {
						Log.d(TAG, "Adding supported DTMF codec: " + supportedCodec.toString());
						phone.addSupportedDtmfCodec(supportedCodec);
					}
					else {
						Log.d(TAG, "Adding supported Audio codec: " + supportedCodec.toString());
						phone.addSupportedAudioCodec(supportedCodec);
						// The default ptime comes from the first non-DTMF codec in resource order.
						if (sdpDefaultpTime == -1) {
							sdpDefaultpTime = supportedCodec.getPTime();
						}
					}
					
					// Checked for every entry, so ISAC in the list turns on the engine's ISAC use.
					if (fullMime.equalsIgnoreCase("ISAC/16000")) {
						AudioEngine.useCodecISAC(true);
					}
				}
			}

			// A ptime of -1 means no audio codec was added. In that case, or when not requested,
			// the phone's ptime is left alone.
			if (setSDPpTime && sdpDefaultpTime != -1) {
				Log.d(TAG, "SDP default ptime is set to: " + sdpDefaultpTime);
				phone.setSupportedAudioPTime(sdpDefaultpTime);
			}
		}
	}

	/**
	 * The input string is read from the codecs resource in the following format:
	 * <mime full name>,<preferred payload type>,<packetization time>,<format parameters>
	 * 
	 * The returned object is equivalent to the configuration passed in the string
	 *
	 * PAY_ATTENSION: this method return only the codec data as saved in the resource.
	 * I.e. it does not update any data from external info!
	 * 
	 * @param resId
	 */
	public static List<SupportedCodec> parseSupportedCodecList(int resId) {
		List<SupportedCodec> res = new ArrayList<SupportedCodec>();
		String[] supportedCodecList = AndroidAdapter.getContext().getResources().getStringArray(resId);
		for (String supportedCodecStr : supportedCodecList) {
			// check parameters count
			String[] supportedCodecFields = supportedCodecStr.split(",");
			// Fields are split on commas, so an fmtp that contains a comma gives more than 4
			// fields and its line is skipped. For example, "PCMU/8000, 0, 20, null" gives mime
			// PCMU/8000, payload 0, ptime 20 and no fmtp. A non-numeric payload or ptime throws
			// NumberFormatException out of this method.
			if (supportedCodecFields.length != 4) {
			    Log.w(TAG, "Skipped invalid codec configuration line: " + supportedCodecStr);
			}
			else {
				String fullMime = supportedCodecFields[0].trim(); 
				int preferredPt = Integer.parseInt(supportedCodecFields[1].trim());
				int pTime = Integer.parseInt(supportedCodecFields[2].trim());
				String fmtp = supportedCodecFields[3].trim();
				
				SupportedCodec sc = new SupportedCodec(fullMime, preferredPt);
				sc.setPTime(pTime);
				// The literal text "null" means no fmtp is set.
				if (!fmtp.equals("null")) {
					sc.setFmtp(fmtp);
				}

				res.add(sc);
			}
		}
		
		return res;
	}
	
	/**
	 * Returns the SupportedCodec instance with the given fullMiME name as stored
	 * in the configuration file.
	 * 
	 * @param fullMime
	 */
	public static SupportedCodec getDefaultSupportedCodec(List<SupportedCodec> supportedCodecs, String fullMime) {
		SupportedCodec result = null;
		// The first case-insensitive match wins. Returns null when nothing matches.
		for (SupportedCodec sc : supportedCodecs) {
			if (sc.getFullMimeName().equalsIgnoreCase(fullMime)) {
				result = sc;
				break;
			}
		}
		
		return result;
	}

	
	/**
	 * Verifies if a codec with the given mime type is supported by the Phone Engine.
	 *  
	 * @param mimeName
	 */
	public static boolean isSupportedByEngine(String mimeName, boolean rtpCompression) {
		//without rtp compression every codec is assumed to be supported
		return 	!rtpCompression ? true :
				mimeName.contains("G729") ||  
				mimeName.equalsIgnoreCase("telephone-event/8000");
	}

}
