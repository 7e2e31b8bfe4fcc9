package com.ixlator.android.media.auxiliary;

import android.content.Context;

import com.ixlator.android.media.AGCModeAC;
import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ConferenceParamsAC;
import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.VADParamsAC;

/**
 * @ingroup group_phone_wrapper
 * @brief This class contains all of the functions required to operate ACMVE.
 * 
 *        Example application <code>
 *   	  
 *        //----------------------------------------------------------
 *        void View_Init()
 *        { 
 *         int res;
 *				
 *		   res = AcmveApi.init(MyContext);
 *
 *	       if (res < 0)
 *	       {  
 *             return;
 *           }
 *
 *         res = AcmveApi.createAudioChannel(ch1_index);
 *
 *         if (res < 0)
 *         {  
 *             return;
 *         }
 *
 *         res = AcmveApi.setLocalAddress(ch1_index, LocalAddress);
 *
 *         if (res < 0)
 *         {  
 *             return;
 *         }
 *	
 *         res = AcmveApi.setRemoteAddress(ch1_index, RemoteAddress);
 *
 *         if (res < 0)
 *         {  
 *             return;
 *         }
 *
 *         res = AcmveApi.setRecvAudioCodecList(ch1_index, Codec);
 *
 *         if (res < 0)
 *         {  
 *             return;
 *         }
 *	
 *	       res = AcmveApi.setSendAudioCodec(ch1_index, Codec);
 *
 *         if (res < 0)
 *         {  
 *             return;
 *         }
 *	
 *    	   res = AcmveApi.startAudioChannel(ch1_index);
 *
 *	       if (res < 0)
 *  	   {  
 *             return;
 *         }
 *		
 * 	       CurrentView = VIEWS.IP_CALL;			
 *        }
 *
 *         //----------------------------------------------------------
 *         void View_End()
 *	   {
 *    	  
 *          int res;
 *		
 *		   	
 *          res = AcmveApi.stopAudioChannel(ch1_index);
 *	
 *     		if (res < 0)
 *    		{  
 *      		    return;
 *     		}		
 *			
 *          res = AcmveApi.destroyAudioChannel(ch1_index);
 *	
 *     		if (res < 0)
 *    		{  
 *      		    return;
 *     		}			
 *				
 *    			AcmveApi.terminate();
 *			
 *  	        CurrentView = VIEWS.PSTN_CALL;
 *     }</code>
 * 
 * 
 * 
 */
public class AcmveApi
{
	/** Convert integer error code to an error string */
	public static String ErrorCodeToString(int retCode)
	{
		// Every method in this class passes its arguments unchanged to AudioEngineAC and returns
		// that method's code. None of them checks ranges, nulls or channel IDs, so the limits in
		// the notes are enforced, if at all, only by the engine. The example treats any negative
		// code as failure; use this method to turn such a code into text.
		return AudioEngineAC.ErrorCodeToString(retCode);
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Initializes the media engine.
	 *
	 *   @param auxData Android context.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	public static int init(Context auxData)
	{
	      /* Print version info */
		  AudioEngineAC.nInfoPrint(new String("**** ACMVE - Auxiliary\t3.10.0.2\t****") );
		  
	      /* Return init status */
		  return(   AudioEngineAC.init(auxData)  );
	}
	 	
	//----------------------------------------------------------
	/**
	 *   @brief Terminates the media engine.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */
	synchronized public static int terminate()
	{
		// A synchronized static method locks AcmveApi.class. terminate therefore excludes only
		// createAudioChannel, destroyAudioChannel, setLoudspeaker and getLoudspeakerMode.
		// Unsynchronized calls such as init, startAudioChannel or playFile are not serialized with
		// it. In the example it runs only after every channel is stopped and destroyed.
		return(   AudioEngineAC.terminate()   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Creates an audio channel for Voice Engine Send and Receive.
	 *
	 *   @param  channel Channel ID.
	 *
	 *   @return Error code - 0 for success and error code for failure.
	 *   <br />
	 */
	synchronized public static int createAudioChannel(Integer channel)
	{
		// The channel must exist before any address, codec or start call uses it, as in the
		// example. Here the ID is a boxed Integer, while every other channel method takes a plain
		// int.
		return(   AudioEngineAC.createAudioChannel(channel)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Destroys an audio channel.
	 *
	 *   @param channel Channel ID.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	synchronized public static int destroyAudioChannel(int channel)
	{
		// In the example's teardown, stopAudioChannel comes first, then this call, then terminate.
		// Create and destroy share the class lock, so through this class they cannot interleave
		// with each other or with terminate.
		return(   AudioEngineAC.destroyAudioChannel(channel)   );
	}

	//----------------------------------------------------------
	/**
	 *   @brief Sets the local address in the Voice Engine.
	 *
	 *   @param channel Channel ID.
	 *   <br />localAddress :     <br />
	 *					int    struct_size;  Current length in bytes of this AddressAC class.<br />
     *					char   ip[46];       Null-terminated ipv4 or ipv6 IP string.<br />
     *					int    port;         Port number.<br />
     *					int    addressAcType;Select AC_VAL_AF_INET or AC_VAL_AF_INET6(Enumerators in AddressAC class).<br /><br />
     *						
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int setLocalAddress(int channel, AddressAC localAddress)
	{
		// The example sets the local and remote addresses after the channel is created and before
		// startAudioChannel. The AddressAC instance is passed on by reference; this method makes
		// no copy.
		return(   AudioEngineAC.setLocalAddress(channel, localAddress)   );
	}	

	//----------------------------------------------------------
	/**
	 *   @brief Gets the local address from the Voice Engine.
	 *
	 *   @param channel Channel ID.
	 *   <br />localAddress:                  <br />
	 *					int    struct_size;  Current length in bytes of this AddressAC class.<br />
     *					char   ip[46];       Null-terminated ipv4 or ipv6 IP string.<br />
     *					int    port;         Port number.<br />
     *					int    addressAcType;Select AC_VAL_AF_INET or AC_VAL_AF_INET6(Enumerators in AddressAC class).<br /><br />
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int getLocalAddress(int channel, AddressAC localAddress)
	{
		// The caller supplies the AddressAC instance for the result. This method passes that same
		// object through and allocates nothing.
		return(   AudioEngineAC.getLocalAddress(channel, localAddress)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Sets the remote address in the Voice Engine.
	 *
	 *   @param channel Channel ID.
	 *   <br />remoteAddress:                 <br />
	 *					int    struct_size;  Current length in bytes of this AddressAC class.<br />
     *					char   ip[46];       Null-terminated ipv4 or ipv6 IP string.<br />
     *					int    port;         Port number.<br />
     *					int    addressAcType;Select AC_VAL_AF_INET or AC_VAL_AF_INET6(Enumerators in AddressAC class).<br /><br />
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	public static int setRemoteAddress(int channel, AddressAC remoteAddress)
	{
		// Set together with the local address, before startAudioChannel, following the example's
		// order.
		return(   AudioEngineAC.setRemoteAddress(channel, remoteAddress)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Gets the remote address that was configured.
	 *
	 *   @param channel Channel ID.
	 *   <br />remoteAddress:                 <br />
	 *					int    struct_size;  Current length in bytes of this AddressAC class.<br />
     *					char   ip[46];       Null-terminated ipv4 or ipv6 IP string.<br />
     *					int    port;         Port number.<br />
     *					int    addressAcType;Select AC_VAL_AF_INET or AC_VAL_AF_INET6(Enumerators in AddressAC class).<br /><br />
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */
	
	public static int getRemoteAddress(int channel, AddressAC remoteAddress)
	{
		// As with getLocalAddress, the caller's AddressAC instance is passed through as is.
		return(   AudioEngineAC.getRemoteAddress(channel, remoteAddress)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Enables/disabled RTCP mode.
	 *
	 *   @param channel     Channel ID.
	 *   @param RTCPMeanInterval    Mean time between RTCP reports messages (in seconds).
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int enableRTCP(int channel, int RTCPMeanInterval)
	{
		// The interval is handed over without validation, so zero or negative seconds reach the
		// engine unchanged.
		return(   AudioEngineAC.enableRTCP(channel, RTCPMeanInterval)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Gets RTCP mode.
	 *
	 *   @param channel     Channel ID.
	 *   @param RTCPMeanInterval    Mean time between RTCP reports messages (in seconds).
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	public static int getRTCPMode(int channel, Integer RTCPMeanInterval)
	{
		// The returned int is only the status code, not the interval.
		return(   AudioEngineAC.getRTCPMode(channel, RTCPMeanInterval)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Start send and receive channel.
	 *
	 *   @param channel     Channel ID.
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int startAudioChannel(int channel)
	{
		// This starts send and receive at once. The example configures both addresses, the receive
		// codec list and the send codec before reaching this call.
		return(   AudioEngineAC.startAudioChannel(channel)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stop send and receive channel.
	 *
	 *   @param channel     Channel ID.
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	
	public static int stopAudioChannel(int channel)
	{
		// This call precedes destroyAudioChannel in the example's teardown.
		return(   AudioEngineAC.stopAudioChannel(channel)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Set hold state of channel.
	 *
	 *   @param channel     Channel ID.
	 *   @param holdMode	  Channel hold mode.
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	
	public static int holdAudioChannel(int channel, EnumsAC.HoldMode holdMode)
	{
		// The HoldMode constant is passed as an enum object. Its numeric values 0 to 3 come from
		// EnumsAC.HoldMode.getValue.
		return(   AudioEngineAC.holdAudioChannel(channel, holdMode)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Get the current audio channel hold mode.
	 *
	 *   @param channel     Channel ID.
	 *   @param holdMode	  Channel hold mode.
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	
	public static int getHoldAudioChannelMode(int channel, Integer holdMode)
	{
		return(   AudioEngineAC.getHoldAudioChannelMode(channel, holdMode)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Set the audio channel to conference mode
	 *
	 *   @param channel     Channel ID.
	 *   @param enable	  ON/OFF.
	 *   <br />ConferenceParams:    Conference parameters struct <br />
	 *					int    struct_size;    Current length in bytes of this ConferenceParams.<br />
     *					int    conferenceType; Type of conference AC_VAL_CONFERENCE_RTP_MIXER/AC_VAL_CONFERENCE_RTP_MULTICAST. NOTE: if struct_size is 4 bytes, equal to AC_VAL_CONFERENCE_RTP_MIXER. <br />
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */
        
    public static int setConference(int channel, boolean enable, ConferenceParamsAC ConferenceParams)
	{
		// The enable flag and the parameter object go to the engine in one call. Nothing here
		// reads struct_size or conferenceType.
		return(   AudioEngineAC.setConference(channel, enable, ConferenceParams)   );
	}	

	//----------------------------------------------------------
	/**
	 *   @brief Gets conference settings of the channel.
	 *
	 *   @param channel     Channel ID.
	 *   @param enable	  ON/OFF.
	 *   <br />ConferenceParams:     Conference parameters struct <br />
	 *					int    struct_size;    Current length in bytes of this ConferenceParams.<br />
     *					int    conferenceType; Type of conference AC_VAL_CONFERENCE_RTP_MIXER/AC_VAL_CONFERENCE_RTP_MULTICAST. NOTE: if struct_size is 4 bytes, equal to AC_VAL_CONFERENCE_RTP_MIXER. <br />
	 *  
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int getConference(int channel, Boolean enable, ConferenceParamsAC ConferenceParams)
	{
		return(   AudioEngineAC.getConference(channel, enable, ConferenceParams)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Sets receive audio codec/s.
	 *
	 *   @param channel     Channel ID.
	 *   @param codecData codec definition list (contain only one-codec/all supported codecs).
	 *   <br /> Codec: <br />
	 *    int		struct_size;				
	 *	  char     	codecName[32];	           - Supported codecs:
	 *                                           AC_SIREN: SIREN_G722.1
	 *                                           AC_G722: G722_48000
	 *                                           AC_EG711: EG711_64000    
     *                                           AC_G711: G711_64000
     *                                           AC_PCM: L16_128000     
     *                                           AC_G729E: G729E_8000
	 *		                                     AC_G729: G729_8000
	 *	                                		   AC_G723: G723_8000     
	 *                                           AC_AMR: AMR_8000
	 *                                           AC_AMR_WB: AMR_WB_16000    
	 *                                           AC_GSM: GSM_13000
	 *                                           AC_EAMR: EAMR_8000
	 *                                           AC_EAMR_WB: EAMR_WB_16000
     *                                           AC_TELEPHONE_EVENT: TEL_EVE_8000
     *                                           AC_CN: CN_8000
     *                                           AC_RED: RED_8000
     *                                           AC_USER1: USER1_8000.
     *                                           AC_USER2: USER2_8000.
     *                                           AC_USER3: USER3_8000.
     *                                           AC_USER4: USER4_8000.
     *                                           AC_T140: T140_1000.		       
	 *                                           AC_SILK_CODEC_NB: SILK_CODEC_NB_16000. 
	 *                                           AC_SILK_CODEC_WB: SILK_CODEC_WB_16000. 
	 *                                           AC_SILK_CODEC_SWB: SILK_CODEC_SWB_16000.   
	 *	  int	   pt;                              - Dynamic payload type:
	 *	                                			Payload type range: 96 - 127. Leave any value for static payload type codecs. 
	 *	  int	   maxptime;                        - Max ptime (milliseconds): 
     *               			                    Supported only in following codecs:  
     *                         			            (AC_G711),(AC_PCM),(AC_G722),(AC_G729E),(AC_EG711).  
     *                                              Ignored if not in use.
	 *	  int	   fmtp[10];					       - FMTP. For SIREN codec set fmtp[i]=x, where x is 2 byte bitrate for the required codec. 
	 *                                              For AMR codec:  Set fmtp[0]=octet align (0,1).<br /><br />
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	
	public static int setRecvAudioCodecList(int channel, CodecAC codecData)
	{
		// The example calls this before setSendAudioCodec, and both before startAudioChannel. The
		// CodecAC is passed by reference, unchanged.
		return(   AudioEngineAC.setRecvAudioCodecList(channel, codecData)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Gets receive audio codec/s.
	 *
	 *   @param channel     Channel ID.
	 *   @param codecData codec definition (only the currently selected codec is loaded).
	 *   <br /> Codec:                               <br />
	 *    int		struct_size;				
	 *	  char     	codecName[32];	           - Supported codecs:
	 *                                           AC_SIREN: SIREN_G722.1
	 *                                           AC_G722: G722_48000
	 *                                           AC_EG711: EG711_64000    
     *                                           AC_G711: G711_64000
     *                                           AC_PCM: L16_128000     
     *                                           AC_G729E: G729E_8000
	 *		                                     AC_G729: G729_8000
	 *	                                	 	AC_G723: G723_8000     
	 *                                           AC_AMR: AMR_8000
	 *                                           AC_AMR_WB: AMR_WB_16000    
	 *                                           AC_GSM: GSM_13000
	 *                                           AC_EAMR: EAMR_8000
	 *                                           AC_EAMR_WB: EAMR_WB_16000
     *                                           AC_TELEPHONE_EVENT: TEL_EVE_8000
     *                                           AC_CN: CN_8000
     *                                           AC_RED: RED_8000
     *                                           AC_USER1: USER1_8000.
     *                                           AC_USER2: USER2_8000.
     *                                           AC_USER3: USER3_8000.
     *                                           AC_USER4: USER4_8000.
     *                                           AC_T140: T140_1000.		       
	 *                                           AC_SILK_CODEC_NB: SILK_CODEC_NB_16000. 
	 *                                           AC_SILK_CODEC_WB: SILK_CODEC_WB_16000. 
	 *                                           AC_SILK_CODEC_SWB: SILK_CODEC_SWB_16000.   
	 *	  int	   pt;                              - Dynamic payload type:
	 *	                                			Payload type range: 96 - 127. Leave any value for static payload type codecs. 
	 *	  int	   maxptime;                        - Max ptime (milliseconds): 
     *               			                    Supported only in following codecs:  
     *                         			            (AC_G711),(AC_PCM),(AC_G722),(AC_G729E),(AC_EG711).  
     *                                              Ignored if not in use.
	 *	  int	   fmtp[10];					       - FMTP. For SIREN codec set fmtp[i]=x, where x is 2 byte bitrate for the required codec. 
	 *                                              For AMR codec:  Set fmtp[0]=octet align (0,1).<br /><br />
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	
	public static int getRecvAudioCodec(int channel, CodecAC codecData)
	{
		return(   AudioEngineAC.getRecvAudioCodec(channel, codecData)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Sets the send audio codec.
	 *
	 *   @param channel     Channel ID.
	 *   @param sndData send codec definition (only the send codec is updated).
	 *   <br /> Codec:                               <br />
	 *    int		struct_size;				
	 *	  char     	codecName[32];	           - Supported codecs:
	 *                                           AC_SIREN: SIREN_G722.1
	 *                                           AC_G722: G722_48000
	 *                                           AC_EG711: EG711_64000    
     *                                           AC_G711: G711_64000
     *                                           AC_PCM: L16_128000     
     *                                           AC_G729E: G729E_8000
	 *		                                     AC_G729: G729_8000
	 *	                                		   AC_G723: G723_8000     
	 *                                           AC_AMR: AMR_8000
	 *                                           AC_AMR_WB: AMR_WB_16000    
	 *                                           AC_GSM: GSM_13000
	 *                                           AC_EAMR: EAMR_8000
	 *                                           AC_EAMR_WB: EAMR_WB_16000
     *                                           AC_TELEPHONE_EVENT: TEL_EVE_8000
     *                                           AC_CN: CN_8000
     *                                           AC_RED: RED_8000
     *                                           AC_USER1: USER1_8000.
     *                                           AC_USER2: USER2_8000.
     *                                           AC_USER3: USER3_8000.
     *                                           AC_USER4: USER4_8000.
     *                                           AC_T140: T140_1000.		       
	 *                                           AC_SILK_CODEC_NB: SILK_CODEC_NB_16000. 
	 *                                           AC_SILK_CODEC_WB: SILK_CODEC_WB_16000. 
	 *                                           AC_SILK_CODEC_SWB: SILK_CODEC_SWB_16000.   
	 *	  int	   pt;                              - Dynamic payload type:
	 *	                                			Payload type range: 96 - 127. Leave any value for static payload type codecs. 
	 *	  int	   maxptime;                        - Max ptime (milliseconds): 
     *               			                    Supported only in following codecs:  
     *                         			            (AC_G711),(AC_PCM),(AC_G722),(AC_G729E),(AC_EG711).  
     *                                              Ignored if not in use.
	 *	  int	   fmtp[10];					       - FMTP. For SIREN codec set fmtp[i]=x, where x is 2 byte bitrate for the required codec. 
	 *                                              For AMR codec:  Set fmtp[0]=octet align (0,1).<br /><br />
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	
	public static int setSendAudioCodec(int channel, CodecAC sndData)
	{
		// In the example, the same CodecAC instance used for the receive list is passed here as
		// the send codec.
		return(   AudioEngineAC.setSendAudioCodec(channel, sndData)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Gets the current send codec setting.
	 *
	 *   @param channel  Channel ID.
	 *   @param sndData send codec definition (only the currently selected send codec is loaded).
	 *   <br /> Codec:                               <br />
	 *    int		struct_size;				
	 *	  char     	codecName[32];	           - Supported codecs:
	 *                                           AC_SIREN: SIREN_G722.1
	 *                                           AC_G722: G722_48000
	 *                                           AC_EG711: EG711_64000    
     *                                           AC_G711: G711_64000
     *                                           AC_PCM: L16_128000     
     *                                           AC_G729E: G729E_8000
	 *		                                     AC_G729: G729_8000
	 *	                                	 	AC_G723: G723_8000     
	 *                                           AC_AMR: AMR_8000
	 *                                           AC_AMR_WB: AMR_WB_16000    
	 *                                           AC_GSM: GSM_13000
	 *                                           AC_EAMR: EAMR_8000
	 *                                           AC_EAMR_WB: EAMR_WB_16000
     *                                           AC_TELEPHONE_EVENT: TEL_EVE_8000
     *                                           AC_CN: CN_8000
     *                                           AC_RED: RED_8000
     *                                           AC_USER1: USER1_8000.
     *                                           AC_USER2: USER2_8000.
     *                                           AC_USER3: USER3_8000.
     *                                           AC_USER4: USER4_8000.
     *                                           AC_T140: T140_1000.		       
	 *                                           AC_SILK_CODEC_NB: SILK_CODEC_NB_16000. 
	 *                                           AC_SILK_CODEC_WB: SILK_CODEC_WB_16000. 
	 *                                           AC_SILK_CODEC_SWB: SILK_CODEC_SWB_16000.   
	 *	  int	   pt;                              - Dynamic payload type:
	 *	                                			Payload type range: 96 - 127. Leave any value for static payload type codecs. 
	 *	  int	   maxptime;                        - Max ptime (milliseconds): 
     *               			                    Supported only in following codecs:  
     *                         			            (AC_G711),(AC_PCM),(AC_G722),(AC_G729E),(AC_EG711).  
     *                                              Ignored if not in use.
	 *	  int	   fmtp[10];					       - FMTP. For SIREN codec set fmtp[i]=x, where x is 2 byte bitrate for the required codec. 
	 *                                              For AMR codec:  Set fmtp[0]=octet align (0,1).<br /><br />
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	
	public static int getSendAudioCodec(int channel, CodecAC sndData)
	{
		return(   AudioEngineAC.getSendAudioCodec(channel, sndData)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Set Silence Suppression to RFC3389.
	 *
	 *   @param channel     Channel ID.
	 *   @param RTAParams RTA parameters struct.
	 *   <br /> RTAParams:                  <br />
	 *    int		struct_size;				
	 *	  int		RTA_Active;						 - Disable (0), Enable (1) RTA,
	 *	  int		RTA_Send_ID;					 - Set Payload Type of Comfort Noise packets send to the network (9/13). 
     *    int		RTA_Recv_ID;					 - Set Payload Type of Comfort Noise packets receive from the network (9/13). 
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	
	public static int SetRTAConfig(int channel, RTAParamsAC RTAParams)
	{
		// RTA_Send_ID and RTA_Recv_ID are separate fields, so the send and receive directions may
		// carry different comfort-noise payload types.
		return(   AudioEngineAC.SetRTAConfig(channel, RTAParams)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Get Silence Suppression configuration.
	 *
	 *   @param channel     Channel ID.
	 *   @param RTAParams RTA parameters struct.
	 *   <br /> RTAParams:                  <br />
	 *    int		struct_size;				
	 *	  int		RTA_Active;						 - Disable (0), Enable (1) RTA,
	 *	  int		RTA_Send_ID;					 - Set Payload Type of Comfort Noise packets send to the network (9/13). 
     *    int		RTA_Recv_ID;					 - Set Payload Type of Comfort Noise packets receive from the network (9/13). 
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */
	
	
	public static int GetRTAConfig(int channel, RTAParamsAC RTAParams)
	{
		return(   AudioEngineAC.GetRTAConfig(channel, RTAParams)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief This function sets up an encoding scheme for the SILK codec (SILK_CODEC_NB, SILK_CODEC_WB, SILK_CODEC_SWB)
	 *
	 *   @param channel     Channel ID.
	 *   @param SILKParams    SILK codec parameter definition.
	 *   <br /> SILKParams: <br />
	 *					int	   struct_size;                      - Current length in bytes in this struct.   
     *					int    loss_rate;				         - Expected packet loss percentage (0-100) - in encoder.
     *					int    complexity;				         - Complexity (0-2) - in decoder and encoder.
     *					int    PLC;				   	             - Disable(0)/Enable(1) PLC - in decoder.
     *					int    FEC;				   	             - Disable(0)/Enable(1) FEC - in encoder.
     *					int    DTX;					             - Disable(0)/Enable(1) DTX - in encoder.
     *					int    bandwith;		      		         - 0:Auto / -1:NB(8kHz) / 0:MB(12kHz) / 1:WB(16kHz) / 2:SWB(24kHz) - in decoder..<br /><br />   
	 *
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */
    
	public static int SetSILKConfig(int channel, SILKParamsAC SILKParams)
	{
		// Every field of SILKParamsAC is passed as the caller filled it, and this method checks
		// none of the listed ranges.
		return(   AudioEngineAC.SetSILKConfig(channel, SILKParams)   );
	}	


    //----------------------------------------------------------
    /**
     *   @brief This function gets configuration for the SILK codec (SILK_CODEC_NB, SILK_CODEC_WB, SILK_CODEC_SWB)
     *
     *   @param channel     Channel ID.
     *   @param SILKParams    SILK codec parameter definition.
     *   <br /> SILKParams: <br />
     *					int	   struct_size;                      - Current length in bytes in this struct.
     *					int    loss_rate;				         - Expected packet loss percentage (0-100) - in encoder.
     *					int    complexity;				         - Complexity (0-2) - in decoder and encoder.
     *					int    PLC;				   	             - Disable(0)/Enable(1) PLC - in decoder.
     *					int    FEC;				   	             - Disable(0)/Enable(1) FEC - in encoder.
     *					int    DTX;					             - Disable(0)/Enable(1) DTX - in encoder.
     *					int    bandwith;		      		         - 0:Auto / -1:NB(8kHz) / 0:MB(12kHz) / 1:WB(16kHz) / 2:SWB(24kHz) - in decoder.<br /><br />
     *
     *
     *   @return Error code - 0 for success and error code for failure.<br />
     *
     */


    public static int GetSILKConfig(int channel, SILKParamsAC SILKParams)
    {
        return(   AudioEngineAC.GetSILKConfig(channel, SILKParams)   );
    }
	
	//----------------------------------------------------------
	/**
	 *   @brief Creates a UDP socket or a TCP socket that client can connect to use for ICE negotiation
	 *
	 *   @param channel     Channel ID.
	 *   @param transactionIndex Index of ICE transaction, used by ICE negotiations to allow multiple negotiations to work independently.
	 *   @param transportAddress Remote address to bind to.
	 *   @param socketParams Any socket options that should be set on the new socket.
	 *   @param externalSocket Whether an external socket is used.
	 *   <br /> TransportAddressAC:    <br />
	 *    int		struct_size;			 - Current length in bytes in this struct.			
	 *	  char     	transportAddress[46];	 - Default local transport address.
	 *	  String    label;		             - For use by ICE negotiation routine.
	 *	  int		port;					 - Default port.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	
	public static int setICETransaction(int channel, Integer transactionIndex, TransportAddressAC transportAddress, SocketParamsAC socketParams, boolean externalSocket)
	{
		// The same transaction index links this call to sendICEMessage, setICECandidate and
		// closeICETransaction. Here it is a boxed Integer; in those three methods it is a plain
		// int.
		return(   AudioEngineAC.setICETransaction(channel, transactionIndex, transportAddress, socketParams, externalSocket)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Sends an ICE message to the other party.
	 *
	 *   @param channel     Channel ID.
	 *   @param transactionIndex Index of ICE transaction, used by ICE negotiations to allow multiple negotiations to work independently.
	 *   @param message Buffer containing message to send.
	 *   @param messageSizeBytes Size of the message in bytes.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	
	public static int sendICEMessage(int channel, int transactionIndex, short[] message, int messageSizeBytes)
	{
		// messageSizeBytes counts bytes while message holds 16-bit shorts. For example, a full
		// array of 80 shorts is 160 bytes. Nothing here compares the size with message.length.
		return(   AudioEngineAC.sendICEMessage(channel, transactionIndex, message, messageSizeBytes)   );
	}		
	
	/**
	 *   @brief If an ICE negotiation is done, keep this transaction for future use.
	 *
	 *   @param channel     Channel ID.
	 *   @param transactionIndex Index of ICE transaction, used by ICE negotiations to allow multiple negotiations to work independently.
	 *   @param useAsRTP Whether to assign this transaction to the RTP socket.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	
	public static int setICECandidate(int channel, int transactionIndex, int useAsRTP)
	{
		// useAsRTP is an int flag here, unlike the boolean flags used elsewhere in this class.
		return(   AudioEngineAC.setICECandidate(channel, transactionIndex, useAsRTP)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stops ongoing negotiation and clean resources.
	 *
	 *   @param channel     Channel ID.
	 *   @param transactionIndex Index of ICE transaction, used by ICE negotiations to allow multiple negotiations to work independently.
	 *   @param enableCloseSocket Whether to close the transaction socket.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	public static int closeICETransaction(int channel, int transactionIndex, boolean enableCloseSocket)
	{
		// The transaction index must be one opened by setICETransaction on the same channel.
		// enableCloseSocket decides whether the socket goes with it.
		return(   AudioEngineAC.closeICETransaction(channel, transactionIndex, enableCloseSocket)   );
	}	
	
	/**
	 *   @brief Register an ICE wrapper callback object.
	 * 
	 *   @ Note: ICE wrapper callback functions will be called from a different thread.
	 *
	 *   @param callback ICEWrapperCallbackAC callback handle.
	 *   
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int registerICEWrapperCallback(ICEWrapperCallbackAC callback)
	{
		// Callbacks arrive on another thread, so callback code must guard any state it shares with
		// the thread that registered it. Registration takes no channel ID.
		return(   AudioEngineAC.registerICEWrapperCallback(callback)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Remove an ICE wrapper callback object.
	 * 
	 *   @ Note: ICE wrapper callback functions will be called from a different thread
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int removeICEWrapperCallback()
	{
		// This takes no argument, so it removes whatever ICE callback is registered rather than a
		// chosen object.
		return(   AudioEngineAC.removeICEWrapperCallback()   );
	}			
	
	//----------------------------------------------------------
	/**
	 *   @brief Mute/Unmute input audio signal.
	 *
	 *   @param channel    Channel ID.
	 *   @param muteState  State (ON/OFF).
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */			
	
	public static int muteAudio(int channel, boolean muteState)
	{
		// Mute is set per channel, unlike setVolumeTX, which takes no channel ID.
		return(   AudioEngineAC.muteAudio(channel, muteState)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Get mute/unmute state.
	 *
	 *   @param channel    Channel ID.
	 *   @param muteState  State (ON/OFF).
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	public static int getMuteAudioState(int channel, Boolean muteState)
	{
		// The returned int is the status code, not the mute state.
		return(   AudioEngineAC.getMuteAudioState(channel, muteState)   );
	}				
	
	//----------------------------------------------------------
	/**
	 *   @brief Set Gain for internal PCM microphone signal.
	 *
	 *   @param gain Legal range: 0 - 100.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */			
	
	public static int setVolumeTX(int gain)
	{
		// There is no channel argument: the gain is set once, not per call. The range 0 to 100 is
		// not checked here.
		return(   AudioEngineAC.setVolumeTX(gain)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Get microphone gain value.
	 *
	 *   @param gain Returned Gain.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	public static int getVolumeTX(Integer gain)
	{
		// The returned int is the status code, not the gain.
		return(   AudioEngineAC.getVolumeTX(gain)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Set Gain for internal PCM playout signal.
	 *
	 *   @param gain Legal range: 0 - 100.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	public static int setVolumeRX(int gain)
	{
		// Like setVolumeTX this takes no channel ID, and 0 to 100 is not enforced here.
		return(   AudioEngineAC.setVolumeRX(gain)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Get Gain for internal PCM playout signal.
	 *
	 *   @param gain Returned Gain.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */					
	
	public static int getVolumeRX(Integer gain)
	{
		return(   AudioEngineAC.getVolumeRX(gain)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Enables/disables the loudspeaker.
	 *
	 *   @param enable  State (ON/OFF).
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */					
	
	synchronized public static int setLoudspeaker(boolean enable)
	{
		// This shares the AcmveApi.class lock with getLoudspeakerMode, terminate and the channel
		// create and destroy calls. Other audio calls in this class are not locked against it.
		return(   AudioEngineAC.setLoudspeaker(enable)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Get loudspeaker status.
	 *   
	 *   @param enable  State (ON/OFF).
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	synchronized public static int getLoudspeakerMode(Boolean enable)
	{
		// Synchronized with setLoudspeaker, so through this class a read never overlaps a change.
		return(   AudioEngineAC.getLoudspeakerMode(enable)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Enable/Disable local tone feedback.
	 *
	 *   @param channel  Channel ID.
	 *   @param feedbackStatus  Disable (false), Enable (true).
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	public static int setToneFeedback(int channel, boolean feedbackStatus)
	{
		// Local feedback is switched per channel.
		return(   AudioEngineAC.setToneFeedback(channel, feedbackStatus)   );
	}
	
	//----------------------------------------------------------
	/**
	 *   @brief Configure DTMF tone type.
	 *
	 *   @param channel  Channel ID.
	 *   @param mode     OUTOFBAND or INBAND event.
	 *   @param DTMFPt   RTP Payload type. Legal ranges [0 - 127].
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */			
	
	public static int setToneSendMode(int channel, EnumsAC.DtmfMode mode, int DTMFPt)
	{
		// The DtmfMode constant is passed as an enum. OUTOFBAND is 0 and INBAND is 1 in EnumsAC.
		// DTMFPt is passed even in INBAND mode.
		return(   AudioEngineAC.setToneSendMode(channel, mode, DTMFPt)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Send tone on RTP stream.
	 *
	 *   @param channel    Channel ID
	 *   @param toneId     Tone ID. Legal ranges [0-15]: 0-9->0-9, 10->* 11->#, 12->A, 13->B, 14->C, 15->D 
	 *   @param timeMs     Tone duration.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int sendTone(int channel, int toneId, int timeMs)
	{
		// toneId and timeMs go to the engine unchecked. stopSendTone on the same channel ends a
		// tone early.
		return(   AudioEngineAC.sendTone(channel, toneId, timeMs)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stop the send tone on RTP stream.
	 *
	 *   @param channel  Channel ID.
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */			
	
	public static int stopSendTone(int channel)
	{
		// This takes only the channel, so it stops whatever tone that channel is sending.
		return(   AudioEngineAC.stopSendTone(channel)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Starts playing the local tone.
	 *
	 *   @param toneId     Tone ID.
	 *   @param timeMs     Tone duration.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	public static int playTone(int toneId, int timeMs)
	{
		// This takes no channel ID, unlike sendTone, and stopPlayTone takes no tone ID.
		return(   AudioEngineAC.playTone(toneId, timeMs)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stops playing the local tone.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	public static int stopPlayTone()
	{
		// Stops the local tone started by playTone. It needs no argument because playTone takes no
		// channel.
		return(   AudioEngineAC.stopPlayTone()   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Starts a local file player.
	 *
	 *   @param path          Path to file.
	 *   @param fileType      PCM_8k(0), PCM_16k(1), WAV(2), AU(3), MP3(4) or THREE_GPP(5).
	 *   @param mixOption     Mute, Mix, Whisper and Whisper File.
	 *   @param playOption    Loop count (0 = looping forever, 1 = play once, 2 = play twice etc.).
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int playFile(String path, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int playOption)
	{
		// The numbers in the note match EnumsAC.FileType.getValue: PCM_8k is 0 through THREE_GPP
		// 5. With playOption 0 the file loops until stopPlayFile.
		return(   AudioEngineAC.playFile(path, fileType, mixOption, playOption)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Pause/Unpause the local file player.
	 *
	 *   @param state Pause/Unpause the local file player.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */			
	
	public static int pausePlayFile(boolean state)
	{
		return(   AudioEngineAC.pausePlayFile(state)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stops the local file player.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	public static int stopPlayFile()
	{
		// This takes no argument, matching playFile, which takes no channel or handle.
		return(   AudioEngineAC.stopPlayFile()   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Is local file player active.
	 *
	 *   @param active Local file player status.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	
	public static int isPlayFileActive(Boolean active)
	{
		return(   AudioEngineAC.isPlayFileActive(active)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Starts send a file to the RTP stream.
	 *
	 *   @param channel       Channel ID.
	 *   @param path          Path to file.
	 *   @param fileType      PCM_8k(0), PCM_16k(1), WAV(2), AU(3), MP3(4) or THREE_GPP(5).
	 *   @param mixOption     Mute, Mix, Whisper and Whisper file.
	 *   @param playOption    Loop count (0 = looping forever, 1 = play once, 2 = play twice etc.).
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	
	public static int sendFile(int channel, String path, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int playOption)
	{
		// This takes the same file types, mix options and loop count as playFile, but is tied to a
		// channel. Pause, stop and the status query all take that same channel.
		return(   AudioEngineAC.sendFile(channel, path, fileType, mixOption, playOption)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Pause/Unpause a file sent to the RTP stream.
	 *
	 *   @param channel     Channel ID.
	 *   @param state		  Pause/Unpause.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int pauseSendFile(int channel, boolean state)
	{
		return(   AudioEngineAC.pauseSendFile(channel, state)   );
	}			
	
	//----------------------------------------------------------
	/**
	 *   @brief Stop and close a file sent to the RTP stream.
	 *
	 *   @param channel     Channel ID.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	
	public static int stopSendFile(int channel)
	{
		return(   AudioEngineAC.stopSendFile(channel)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Is the file active (sending file is still active).
	 *
	 *   @param channel     Channel ID.
	 *   @param active		  File status.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	public static int isSendFileActive(int channel, Boolean active)
	{
		return(   AudioEngineAC.isSendFileActive(channel, active)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Starts recording of the playout.
	 *
	 *   @param path          Path to output file.
	 *   @param fileType      PCM_8k(0), PCM_16k(1), WAV(2), AU(3), MP3(4) or THREE_GPP(5).
	 *   @param fileSr        Sample rate of the file.
	 *   @param maxFileSize   Limit for the file size.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int startRecordingPlayout(String path, EnumsAC.FileType fileType, int fileSr, int maxFileSize)
	{
		// fileSr is given apart from fileType, and this method does not compare the two. Neither
		// this call nor stopRecordingPlayout takes a channel or handle.
		return(   AudioEngineAC.startRecordingPlayout(path, fileType, fileSr, maxFileSize)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stop recording of the playout.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	public static int stopRecordingPlayout()
	{
		return(   AudioEngineAC.stopRecordingPlayout()   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Starts recording of the microphone.
	 *
	 *   @param path          Path to output file.
	 *   @param fileType      PCM_8k(0), PCM_16k(1), WAV(2), AU(3), MP3(4) or THREE_GPP(5).
	 *   @param fileSr        Sample rate of the file.
	 *   @param maxFileSize   Limit for the file size.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	
	public static int startRecordingMicrophone(String path, EnumsAC.FileType fileType, int fileSr, int maxFileSize)
	{
		// This has the same argument layout as startRecordingPlayout, and is paired with
		// stopRecordingMicrophone, which takes no argument.
		return(   AudioEngineAC.startRecordingMicrophone(path, fileType, fileSr, maxFileSize)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stop microphone recording.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	public static int stopRecordingMicrophone()
	{
		return(   AudioEngineAC.stopRecordingMicrophone()   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Start recording of the incoming RTP packets.
	 *
	 *   @param channel       Channel ID.
	 *   @param path          Path to output file.
	 *   @param maxFileSize   Limit for the file size.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	
	public static int startRecordingRxRTP(int channel, String path, int maxFileSize)
	{
		// Unlike the playout and microphone recordings, this one is per channel. Stop it with
		// stopRecordingRxRTP on the same channel.
		return(   AudioEngineAC.startRecordingRxRTP(channel, path, maxFileSize)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stops recording of the incoming RTP packets.
	 *
	 *   @param channel     Channel ID.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	public static int stopRecordingRxRTP(int channel)
	{
		return(   AudioEngineAC.stopRecordingRxRTP(channel)   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Creates file for capturing call details.
	 *
	 *   @param path          Path to output file.
	 *   @param maxFileSize   Limit for the file size.
	 *   
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 *
	 */	
	
	public static int startRecordingCallData(String path, int maxFileSize)
	{
		// No channel is named here, and stopRecordingCallData takes no argument.
		return(   AudioEngineAC.startRecordingCallData(path, maxFileSize)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stop recording of call data.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	public static int stopRecordingCallData()
	{
		return(   AudioEngineAC.stopRecordingCallData()   );
	}		
	
	//----------------------------------------------------------
	/**
	 *   @brief Start recording of the outgoing RTP packets.
	 *
	 *   @param channel       Channel ID.
	 *   @param path          Path to output file.
	 *   @param maxFileSize   Limit for the file size.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	public static int startRecordingTxRTP(int channel, String path, int maxFileSize)
	{
		// Per channel, mirroring startRecordingRxRTP for the outgoing direction.
		return(   AudioEngineAC.startRecordingTxRTP(channel, path, maxFileSize)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Stop recording of the outgoing RTP packets.
	 *
	 *   @param channel     Channel ID.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */	
	
	public static int stopRecordingTxRTP(int channel)
	{
		return(   AudioEngineAC.stopRecordingTxRTP(channel)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Enable sending of SRTP packets.
	 *
	 *   @param channel     Channel ID.
	 *   @param SRTPParams  SRTP parameters.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */				
	
	
	public static int SetTxSRTP(int channel, SRTPParamsAC SRTPParams)
	{
		// Transmit and receive SRTP have separate Set and Stop calls. This method touches only the
		// transmit call path, and the SRTPParamsAC is passed by reference.
		return(   AudioEngineAC.SetTxSRTP(channel, SRTPParams)   );
	}	
	
	//----------------------------------------------------------
	/**
	 *   @brief Enables receiving of encrypted RTP packets. 
	 *
	 *   @param channel     Channel ID.
	 *   @param SRTPParams  SRTP parameters.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */			
	
	
	public static int SetRxSRTP(int channel, SRTPParamsAC SRTPParams)
	{
		// The receive counterpart of SetTxSRTP, with its own stop call, StopRxSRTP.
		return(   AudioEngineAC.SetRxSRTP(channel, SRTPParams)   );
	}			
	
	//----------------------------------------------------------
	/**
	 *   @brief Disables SRTP Tx packets on a specific channel.
	 *
	 *   @param channel     Channel ID.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */		
	
	public static int StopTxSRTP(int channel)
	{
		return(   AudioEngineAC.StopTxSRTP(channel)   );
	}			
	
	//----------------------------------------------------------
	/**
	 *   @brief Disables SRTP Rx packets on a specific channel.
	 *
	 *   @param channel     Channel ID.
	 *
	 *   @return Error code - 0 for success and error code for failure.<br />
	 *
	 */			
	
	public static int StopRxSRTP(int channel)
	{
		return(   AudioEngineAC.StopRxSRTP(channel)   );
	}	
	
	/**
	 * Sets echo cancellation with its parameters. It takes no channel ID, unlike setVad and
	 * setRxAGC.
	 */
	public static int setEC(boolean enable, ECParamsAC ECParams)
	{
		return(   AudioEngineAC.setEC(enable, ECParams)   );
	}	
	
	/**
	 * Reads echo-cancellation settings. The caller supplies the ECParamsAC instance, which is
	 * passed through by reference.
	 */
	public static int getEC(Boolean enable, ECParamsAC ECParams)
	{
		return(   AudioEngineAC.getEC(enable, ECParams)   );
	}	
	
	/**
	 * Voice activity detection is set per channel. The enable flag and VADParams go to the engine
	 * in one call.
	 */
	public static int setVad(int channel, boolean enable, VADParamsAC VADParams)
	{
		return(   AudioEngineAC.setVad(channel, enable, VADParams)   );
	}	
	
	/**
	 * Per-channel read of the VAD settings, using the caller's VADParamsAC instance.
	 */
	public static int getVad(int channel, Boolean enable, VADParamsAC VADParams)
	{
		return(   AudioEngineAC.getVad(channel, enable, VADParams)   );
	}	
	
	/**
	 * Transmit AGC takes no channel ID, while receive AGC (setRxAGC) is per channel.
	 */
	public static int setTxAGC(boolean enable, AGCModeAC AGCMode)
	{
		return(   AudioEngineAC.setTxAGC(enable, AGCMode)   );
	}	
	
	/**
	 * The caller supplies the AGCModeAC instance; this method makes no copy.
	 */
	public static int getTxAGC(Boolean enable, AGCModeAC AGCMode)
	{
		return(   AudioEngineAC.getTxAGC(enable, AGCMode)   );
	}	
	
	/**
	 * Per-channel receive AGC switch and mode.
	 */
	public static int setRxAGC(int channel, boolean enable, AGCModeAC AGCMode)
	{
		return(   AudioEngineAC.setRxAGC(channel, enable, AGCMode)   );
	}	
	
	/**
	 * Per-channel read of the receive AGC switch and mode.
	 */
	public static int getRxAGC(int channel, Boolean enable, AGCModeAC AGCMode)
	{
		return(   AudioEngineAC.getRxAGC(channel, enable, AGCMode)   );
	}	
	
	/**
	 * AGC tuning is set through a separate call from setTxAGC's enable flag and mode.
	 */
	public static int setTxAGCConfig(AGCParamsAC AGCParams)
	{
		return(   AudioEngineAC.setTxAGCConfig(AGCParams)   );
	}	
	
	/**
	 * Reads the transmit AGC tuning into the caller's AGCParamsAC.
	 */
	public static int getTxAGCConfig(AGCParamsAC AGCParams)
	{
		return(   AudioEngineAC.getTxAGCConfig(AGCParams)   );
	}	
	
	/**
	 * Per-channel receive AGC tuning, separate from setRxAGC.
	 */
	public static int setRxAGCConfig(int channel, AGCParamsAC AGCParams)
	{
		return(   AudioEngineAC.setRxAGCConfig(channel, AGCParams)   );
	}	
	
	/**
	 * Reads the receive AGC tuning for the channel into the caller's object.
	 */
	public static int getRxAGCConfig(int channel, AGCParamsAC AGCParams)
	{
		return(   AudioEngineAC.getRxAGCConfig(channel, AGCParams)   );
	}	
	
	/**
	 * A newly built AJBParamsAC holds optimizationFactor 7 and minDelay 30. Those values are
	 * applied unless its setters or fields were changed first.
	 */
	public static int setAJB(int channel, AJBParamsAC AJBParams)
	{
		return(   AudioEngineAC.setAJB(channel, AJBParams)   );
	}	
	
	/**
	 * The caller's AJBParamsAC is passed through by reference for the result.
	 */
	public static int getAJB(int channel, AJBParamsAC AJBParams)
	{
		return(   AudioEngineAC.getAJB(channel, AJBParams)   );
	}	
	
	/**
	 * Per-channel redundancy settings, passed as the caller's MLRParamsAC instance.
	 */
	public static int SetMLRedundancy(int channel, MLRParamsAC MLRParams)
	{
		return(   AudioEngineAC.SetMLRedundancy(channel, MLRParams)   );
	}	
	
	/**
	 * Reads the channel's redundancy settings into the caller's MLRParamsAC.
	 */
	public static int GetMLRedundancy(int channel, MLRParamsAC MLRParams)
	{
		return(   AudioEngineAC.GetMLRedundancy(channel, MLRParams)   );
	}	
	
	/**
	 * The returned int is the status code, not the QoS status.
	 */
	public static int getQoSStatus(int channel, Integer QoSStatus)
	{
		return(   AudioEngineAC.getQoSStatus(channel, QoSStatus)   );
	}	
	
	/**
	 * The caller supplies the NetworkStatisticsAC instance for the statistics.
	 */
	public static int getNetworkStatistics(int channel, NetworkStatisticsAC NetParams)
	{
		return(   AudioEngineAC.getNetworkStatistics(channel, NetParams)   );
	}	
	
	/**
	 * Reports and packets are two independent flags for the channel.
	 */
	public static int SetRTCPXR(int channel, boolean enableReports, boolean enablePackets)
	{
		return(   AudioEngineAC.SetRTCPXR(channel, enableReports, enablePackets)   );
	}	
	
	/**
	 * The enable flag and the alert parameters go to the engine in one call.
	 */
	public static int SetRTCPXRAlerts(int channel, boolean enable, RtcpXrAlertsParamsAC RTCPXRAlertsParams)
	{
		return(   AudioEngineAC.SetRTCPXRAlerts(channel, enable, RTCPXRAlertsParams)   );
	}
	
	
	/**
	 * One alert callback object is registered with no channel ID. The matching removal takes no
	 * argument.
	 */
	public static int RegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC callbacks)
	{
		return(   AudioEngineAC.RegisterRtcpXrAlertWrapperCallback(callbacks)   );
	}			
	
	/**
	 * Report callbacks are registered separately from alert callbacks and removed by their own
	 * method.
	 */
	public static int RegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC callbacks)
	{
		return(   AudioEngineAC.RegisterRtcpXrReportWrapperCallback(callbacks)   );
	}			
	
	/**
	 * This takes no argument, so it drops whatever alert callback is registered.
	 */
	public static int RemoveRtcpXrAlertWrapperCallback()
	{
		return(   AudioEngineAC.RemoveRtcpXrAlertWrapperCallback()   );
	}			
	
	/**
	 * This delegates to AudioEngineAC.RemoveRtcpXrReportWrapperCallback. Callers must use the
	 * public name exactly as spelled here, which differs from the engine method.
	 */
	public static int RemoveRtcpXrReportWrapperCrallback()
	{
		return(   AudioEngineAC.RemoveRtcpXrReportWrapperCallback()   );
	}	
}
