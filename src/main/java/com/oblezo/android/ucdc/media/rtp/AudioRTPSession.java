/*
 * Audio RTP session that drives a channel in the audio engine service. It fetches the engine proxy
 * from AudioEngineConnection on every call and never caches it. start resolves the codec index and
 * the VAD flag, then opens a channel and stores its id. The mute, DTMF, volume and conference
 * calls pass that id along. close stops the channel and then restores the phone's audio settings.
 * Engine errors are caught and logged, so a failed call becomes a no-op, or -1 from getVolume.
 */
package com.oblezo.android.ucdc.media.rtp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.ucdc.media.AudioEngineConnection;
import com.oblezo.android.ucdc.media.service.IAudioEngineService;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.UsingCodec;

import java.util.List;

public class AudioRTPSession extends RTPSession {

    private static final String TAG = "MVRTP";
    
    /**
     * Engine channel id, where -1 means no channel. start sets it and a successful close resets
     * it.
     */
    private int channel = -1;
    /**
     * start sets this only to true, so once a DTMF codec has been seen it stays true for this
     * instance.
     */
    private boolean useOutDtmf2833;
    
    /**
     * Static, so it is shared by all sessions and call-mode settings are applied or restored once,
     * not per session.
     */
    public static boolean audioInCall ; 
    
    public static void close(Object session) {
        // instanceof already rejects null. Anything that is not an AudioRTPSession is ignored.
        if( session != null && session instanceof AudioRTPSession ) {
            ((AudioRTPSession)session).close();
        }
    }
    
    public synchronized void setAudioInCall() {
        // The flag is set before the AudioManager calls, so if one of them throws, later calls
        // will not retry.
        if( !audioInCall ) {
            // Disable vibration while in call :
            audioInCall = true ;
            AudioManager am = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,AudioManager.VIBRATE_SETTING_OFF);
            
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,AudioManager.VIBRATE_SETTING_OFF);
            am.setRingerMode( AudioManager.RINGER_MODE_NORMAL );
            

            // Build.VERSION.SDK is parsed as an integer. Only API levels below 5 get the explicit
            // in-call mode.
            if( Integer.parseInt(Build.VERSION.SDK) < 5 ) // For Cupcake !!
                am.setMode(AudioManager.MODE_IN_CALL);
            // Routes audio to the earpiece for both the normal and the in-call mode.
            am.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            am.setRouting(AudioManager.MODE_IN_CALL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        }
    }
    
    public synchronized void setAudioNormal() {
        // Turns ringer and notification vibration back on. It leaves the ringer mode and routing
        // as setAudioInCall set them.
        if( audioInCall ) {
            // Restore vibration :
            audioInCall = false ;
            AudioManager am = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);    
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,AudioManager.VIBRATE_SETTING_ON);
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,AudioManager.VIBRATE_SETTING_ON);
            if( Integer.parseInt(Build.VERSION.SDK) < 5 ) // For Cupcake !!
                am.setMode(AudioManager.MODE_NORMAL);
        }
    }
    
    /**
     * Called from the RTPSession constructor before this class's field initializers run, so fields
     * assigned here would be overwritten, for example channel is set to -1 afterwards.
     */
    public void init() {
    }   
    
    public void sendDtmf(int digit, boolean useOutDtmf2833 ) {
        try {
            // The proxy is null while the service is not connected. The channel id is sent as is,
            // even -1.
            IAudioEngineService mAudioService = AudioEngineConnection.getService();
            if(mAudioService != null) {
                mAudioService.sendDtmf(channel, digit, useOutDtmf2833);
            } else {
                Log.e(TAG, "Cannot send the DTMF. The Audio service is not running.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Cannot send the DTMF!", t);
        }
    }
    
    public void sendDtmf(int digit) {
        // Uses the DTMF mode chosen by the latest start.
        sendDtmf(digit,useOutDtmf2833);
    }
    
    
    public synchronized void start(UsingCodec remoteCodec, UsingCodec dtmfCodec,List audioConfInConfigurations) {
        // The DTMF payload type stays 0 when there is no DTMF codec. The channel then starts with
        // out-of-band DTMF off, unless an earlier start turned it on.
        int dtmfPt = 0;
        if(dtmfCodec != null) {
            useOutDtmf2833 = true;
            dtmfPt = dtmfCodec.getSendPt();
        }
        int indx;
        String _codecName = remoteCodec.getMime();
        try {
            // The codec is looked up by its MIME name. If that fails, start returns without
            // touching channel or the engine.
            indx = AudioEngine.getCodecIndex( _codecName);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Could not get codex index for " + _codecName,e ) ;
            return ;
        }

        boolean vadOn = false;
        try {
            String fmtp = remoteCodec.getRemoteFmtp();

            // VAD is on only when both tests pass. For example, G729 with fmtp "annexb=yes" gives
            // true, while PCMU with the same fmtp, or G729 with no fmtp, gives false.
            if ((fmtp != null) && (fmtp.contains("annexb=yes"))) {
                if (_codecName.contains("G729")) {
                    vadOn = true;
                    Log.d(TAG,"Setting VAD to ON with G729, since remote fmtp is \"annexb=yes\"" );
                }
            }

            IAudioEngineService mAudioService = AudioEngineConnection.getService();
            
            if(mAudioService  == null)
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?!)");      
            
            // Without the service, channel keeps its previous value, so a fresh session stays at
            // -1 and reaches the failure log below.
            if(mAudioService != null) {

                Log.d(TAG, "--->>> Calling startChannel with " + remoteCodec.toString());
                channel = mAudioService.startChannel(
                        remoteCodec.getRemoteHost(),
                        remoteCodec.getRemotePort(),
                        remoteCodec.getLocalPort(),
                        indx,
                        remoteCodec.getSendPt(),
                        useOutDtmf2833,
                        dtmfPt,
                        remoteCodec.getSendPTime(),vadOn );

                Log.d(TAG, "--->>> Channel " + channel + " started");
            }
            
            // A single retry: it stops channel ids 0 and 1, then calls startChannel again with the
            // same arguments. The second result is kept even if it is also -1.
            if (channel ==-1 && mAudioService != null) {
                Log.e(TAG, "startChannel returned -1, close channel and retry");
                mAudioService.stopChannel(0);
                mAudioService.stopChannel(1);

                channel = mAudioService.startChannel(
                        remoteCodec.getRemoteHost(),
                        remoteCodec.getRemotePort(),
                        remoteCodec.getLocalPort(),
                        indx,
                        remoteCodec.getSendPt(),
                        useOutDtmf2833,
                        dtmfPt,
                        remoteCodec.getSendPTime(),vadOn);
            }
        } catch(Exception e) {
            Log.e(TAG, "cannot start channel", e);
            // Any exception from the engine leaves the session with no channel.
            channel = -1;
            return;
        }

        // Failure is only logged. Callers learn of it only through later calls acting on channel
        // -1.
        if (channel == -1) {
            Log.e(TAG, "start channel failed");
        }
    }
    
    public synchronized void close() {
        try {
            IAudioEngineService mAudioService = AudioEngineConnection.getService();
            // The warning also fires when the service is up but no channel was started.
            if( mAudioService != null && channel != -1 ) {
                Log.d(TAG,  "Calling stopChannel on " + channel);
                mAudioService.stopChannel(channel);
                channel = -1 ;
            } else {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
            }
        } catch(Exception e) {
            Log.e(TAG, "stop channel failed", e);
            // Returning here skips setAudioNormal, so the phone stays in call mode if stopChannel
            // throws.
            return;
        } 
        
        // Stop voice call mode :
        setAudioNormal() ;
   }

    public void setMute(boolean mute) {
        try {
            Log.d(TAG, "setMute channel=" + channel + " mute=" + mute);
            IAudioEngineService mAudioService = AudioEngineConnection.getService();
            if(mAudioService != null) {
                // Forwards the current channel id, which may be -1 if start failed.
                mAudioService.setMute(channel, mute);
            } else {
                Log.e(TAG, "Cannot mute/unmute. The Audio service is not running.");
            }
        } catch(Exception e) {
            Log.e(TAG, "Could not set mute", e);
            return;
        }
    }

    public void start(UsingCodec remoteCodec, UsingCodec dtmfCodec, DuplexMode mode, boolean isMultiCast) {
        // mode and isMultiCast are not used. It goes to the three-argument start with a null
        // configuration list.
        start(remoteCodec, dtmfCodec,null);
    }

    public void setVolume(int level) {
        try {
            Log.d(TAG, "setVolume " + level);
            IAudioEngineService mAudioService = AudioEngineConnection.getService();
            if(mAudioService != null) {
                // Unlike the other engine calls, this one takes no channel id.
                mAudioService.setVolume(level);
            } else {
                Log.w(TAG,  "The Audio Engine Service is unavailable (crashed?)");
            }
        } catch(Exception e) {
            Log.e(TAG, "Could not use setVolume", e);
            return;
        }
    }

    public int getVolume() {
        try {
            Log.d(TAG, "get current volume ");
            IAudioEngineService mAudioService = AudioEngineConnection.getService();
            if(mAudioService != null) {
                // The engine's value is returned. -1 stands for a missing service or a thrown
                // exception.
                return mAudioService.getVolume(channel);
            } else {
                Log.w(TAG,  "The Audio Engine Service is unavailable (crashed?)");
            }
        } catch(Exception e) {
            Log.e(TAG, "Could not use setVolume", e);
            return -1;
        }
        return -1; 
    }

    public void addToConference() {
        try {
            Log.d(TAG, "addToConference");
            IAudioEngineService mAudioService = AudioEngineConnection.getService();
            if(mAudioService != null) {
                // Joins the current channel to the engine's conference. It needs a started channel
                // to have effect.
                mAudioService.addToConference(channel);
            } else {
                Log.w(TAG,  "The Audio Engine Service is unavailable (crashed?)");
            }
        } catch(Exception e) {
            Log.e(TAG, "Could not use setVolume", e);
            return;
        }
    }
    public void removeFromConference() {
        try {
            Log.d(TAG, "addToConference");
            IAudioEngineService mAudioService = AudioEngineConnection.getService();
            if(mAudioService != null) {
                // Removes the current channel from the engine's conference, using the same error
                // handling as addToConference.
                mAudioService.removeFromConference(channel);
            } else {
                Log.w(TAG,  "The Audio Engine Service is unavailable (crashed?)");
            }
        } catch(Exception e) {
            Log.e(TAG, "Could not use setVolume", e);
            return;
        }
    }
    
}
