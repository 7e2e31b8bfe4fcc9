package com.oblezo.android.ucdc.app.data.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.BSPresence;
import com.oblezo.android.ucdc.app.data.ContactsTable;
import com.oblezo.android.ucdc.app.data.UserInfoTable;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.android.ucdc.xsi.data.UserProfile;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

/**
 * LocalUser represent user that currently connected to the application
 * and provides methods for manipulations with local user.
 */
public final class UserInfo
{
    /**
     * Tag for logger.
     */
    private static final String TAG = "BSUserInfo";
    
    /**
     * Presence object of the local user.
     */
    private Presence presence;

    /**
     * If user is in a call.
     */
    private boolean isOnThePhone;
    
    /**
     * PresenceType object of the local user.
     */
    private BSPresence.PresenceType presenceType;
    
 
    /**
     * Singleton of the LocaUser.
     */
    private static UserInfo instance;

    /**
     * Flag used to restrict setting old presence on startup.
     */
    private boolean firstTimeFlag = true;

    /**
     * List of listeners for changes in local user info.
     */
    private final List<LocalUserChangedListener> localUserChangedListeners =
        new ArrayList
            <LocalUserChangedListener>();

    /**
     * Registers a listener for local user changes.
     *
     * @param listener
     *            the listener to be registered
     */
    public void registerLocalUserChangedListener(
        final LocalUserChangedListener listener)
    {
        localUserChangedListeners.add(listener);
    }

    /**
     * Unregisters a previously registered listener for local user changes.
     *
     * @param listener
     *            the listener to be unregistered
     */
    public void unregisterLocalUserChangedListener(
        final LocalUserChangedListener listener)
    {
        localUserChangedListeners.remove(listener);
    }
    

    /**
     * Gets the app unique id.
     *
     * @return the app unique id
     */
    public static String getAppUniqueId()
    {
        return Prefs.getSrw().getCmsUniqueID();
    }
    
    /**
     * Notifies every registered listener synchronously on the calling thread. This includes the
     * avatar download thread, so listeners must not assume the UI thread.
     */
    public void localUserChanged()
    {
        for (final LocalUserChangedListener listener :
            localUserChangedListeners)
        {
            listener.localUserChanged();
        }
    }
    
    /**
     * Interface for listening to changes in local user presence.
     */
    public interface LocalUserChangedListener
    {
        /**
         * Called when local user changes his presence info.
         */
        void localUserChanged();
    }
    

    /**
     * 
     * @return true if user is on the phone
     */
    public boolean isOnThePhone()
    {
        return this.isOnThePhone;
    }


    /**
     * Get show type of the local user.
     *
     * @return the show type of the local user.
     */
    public BSPresence.ShowType getShowType()
    {
        return BSPresence.getShowTypeFromPresence(presence, RosterPacket.ItemType.both);
    }
    /**
     * Get presence type of the local user.
     *
     * @return the presence type of the local user.
     */
    public BSPresence.PresenceType getPresenceType()
    {
        return presenceType;
    }
    /**
     * Set presence as unavailable for the local user.
     */
    public void setPresenceOffline()
    {
        presence = new Presence(Presence.Type.unavailable);
        
        localUserChanged();
    }
    /**
     * Set presence as available for the local user.
     *
     * @return the stored presence.
     */
    public Presence setPresenceOnline()
    {
        presence = Prefs.getPresence();
        
        localUserChanged();
        return presence;
    }

    /**
     * Get the singleton of the LocalUser.
     *
     * @return The singleton of the LocalUser.
     */
    public static synchronized UserInfo getLocalUser()
    {
        // Lazily creates the singleton under the class lock. The nested getLocalUser() call below
        // re-enters the same lock and returns the instance just assigned.
        if (instance == null)
        {
            instance = new UserInfo();
            // set presence offline as default when starting the user
            getLocalUser().setPresenceOffline();
        }
        return instance;
    }
    
    public String getStatusText()
    {
    	return this.presence.getStatus();
    }


    public void setUserProfile(UserProfile userProfile)
    {
        this.userProfile = userProfile;
        
    }
    
    public Presence getPresence()
    {
        return presence;
    }
    
    /**
     * Sets a new presence for the user.
     *
     * @param type the show type to set
     * @param statusTxt the status message
     */
    public void setStatus(final BSPresence.ShowType type, final String statusTxt)
    {
        // INVISIBLE and OFFLINE leave mode null and change only the presence type. OFFLINE also
        // marks every contact offline in the contacts table.
        Presence.Mode mode = null;
        Presence.Type prType = Presence.Type.available;         
        switch (type)
        {
            case AVAILABLE:
                mode = Presence.Mode.available;
                break;
            case CHAT:
                mode = Presence.Mode.chat;
                break;
            case BRB:
                mode = Presence.Mode.xa;                
                break;
            case AWAY:
                mode = Presence.Mode.away;
                presence.setStatus(null);
                break;
            case DND:
                mode = Presence.Mode.dnd;
                break;
            case INVISIBLE:
                prType = Presence.Type.invisible;
                break;
            case OFFLINE:
                prType = Presence.Type.unavailable;
                ContactsTable.setAllContactsOffline();
                break;
            default:
                break;
        }

        // Priority is fixed at 24 here, while setOnPhoneStatus takes its priority from the
        // preferences.
        presence =
            new Presence(prType, statusTxt,
                24, mode);

        // Checking if the current presence is busy on the phone
        setPresence(presence); 

        // The field was already replaced above. While on the phone, setPresence neither saves it
        // to Prefs nor notifies, and nothing is sent, so the pre-call presence stays stored.
        if (!isOnThePhone())
        {
            setPresenceTask();
        }

    }
    

    
    /**
     * Ignored while on the phone, so Prefs keeps the presence from before the call for
     * setOldStatus to restore. Otherwise this stores the presence, derives presenceType and
     * notifies listeners.
     */
    public void setPresence(Presence presence)
    {
        if(!isOnThePhone)
        {
            this.presence = presence;
            this.presenceType = BSPresence
                .getPresenceTypeFromPresence(this.presence, RosterPacket.ItemType.both);
            Prefs.setPresence(this.presence);
            localUserChanged();
        }
    }
    
    

    
    /**
     * Restores the saved presence after a call. Does nothing when XMPP is disabled. The first call
     * after the singleton is created is always swallowed and only clears firstTimeFlag.
     */
    public void setOldStatus()
    {
    	if(!Prefs.isXmppEnabled())
    		return;
    	
        if(firstTimeFlag) // the code should not run the first time after set the presence at the app bootup
        {
            firstTimeFlag = false;
            return;
        }

        if (isOnThePhone)
        {
            // Must be cleared before setPresence, which does nothing while this flag is set.
            isOnThePhone = false;
            Presence p = Prefs.getPresence();
            setPresence(p);
            
            if(XMPPAdapter.isConnected())
            {
                setPresenceTask();
            }
        }
    }
    
    /**
     * Switches to a "do not disturb" presence with the on-the-phone text. Does nothing if the
     * feature is not allowed, XMPP is disabled, or the flag is already set, so repeated calls send
     * only once.
     */
    public void setOnPhoneStatus()
    {
        if(!Prefs.getClrw().isOnThePhoneAllowd())
        {
            com.oblezo.mvutil.Log.e(TAG, "on the phone is " +
                        "not allowed!");

            return;
        }
        
        if(!Prefs.isXmppEnabled())
        	return;
        
        if(isOnThePhone) // already on the phone: avoid re-sending the presence and status message
            return;
        
        isOnThePhone = true;
        
        int prio = Prefs.getClrw().getPresencePriority();
        
        String msg = AndroidAdapter.getContext().getString(R.string.on_the_phone);
        // Assigned directly rather than through setPresence, so the presence saved in Prefs stays
        // the one from before the call.
        presence = new Presence(Presence.Type.available, msg, prio, Presence.Mode.dnd);
        
        localUserChanged();
        
        if(XMPPAdapter.isConnected())
        {
            setPresenceTask();
        }
    }
    
    /**
     * The worker reads the presence field when it runs, not when it is started. A change made in
     * between is what gets sent. Failures are only logged.
     */
    private void setPresenceTask()
    {
        // sends the presence on a separate thread
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {

                    XMPPAdapter.setMyPresence(presence, false);                            
                } catch (Exception e)
                {
                    com.oblezo.mvutil.Log.e(TAG, "Oops ", e);
                }
            }
        });

        t.start();
    }

    /**
     * User's personal information.
     */
    private UserProfile userProfile;

    public UserProfile getUserProfile()
    {
        return userProfile;
    }
    

    /**
     * Gets full name of the local user.
     *
     * @return full name of the user
     */
    public String getFullName()
    {
        // Returns "" when there is no profile, and the last name alone when the first name is null
        // or empty. For example, "Ann" and "Lee" give "Ann Lee".
        String firstName;
        String lastName;
        String fullName;

        if (userProfile == null)
        {
            fullName = "";
        }
        else
        {
            firstName = userProfile.getFirstName();
            lastName = userProfile.getLastName();
            if (firstName == null || firstName.equals(""))
            {
                fullName = lastName;
            }
            else
            {
                fullName = firstName + " " + lastName;
            }
        }
        return fullName;
    }



    
    /**
     * Returns null when XMPP is disabled. Otherwise returns the stored avatar for the local JID,
     * falling back to the default contact picture.
     */
    public Bitmap getAvatar()
    {
    	Bitmap image = null;
    	
    	if(!Prefs.isXmppEnabled())
    		return image;
    	
    	Bitmap tmpAvatar = UserInfoTable.getAvatar(XMPPAdapter.getLocalJid());

        if (tmpAvatar == null)
        {
            tmpAvatar = BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(),
                    R.drawable.img_contact_pic);            
        }
        
        return tmpAvatar;
    }
    
    private volatile Thread downloadAvatarThread;
    
    /**
     * Runs at most one download at a time. A call made while a download is running is dropped
     * along with its hash. Nothing is stored unless connected and a vCard is returned.
     */
    public void downloadPicture(final String hash)
    {
    	if(!Prefs.isXmppEnabled())
    		return;
    	
        if(downloadAvatarThread == null)
        {
            downloadAvatarThread = new Thread(new Runnable()
            {
                public void run()
                {
                    if (XMPPAdapter.isConnected())
                    {
                        com.oblezo.mvutil.Log.e(TAG, "Downloading self vCard");
                        VCard vCard = XMPPAdapter
                            .downloadVCard(XMPPAdapter.getLocalJid());
                        if (vCard != null)
                        {
                            Log.e(TAG, "self vCard is not null!");
                            byte[] vCardAvatar = vCard.getAvatar();                            
                            if (vCardAvatar != null)
                            {
                                Log.e(TAG, "self vCard have an image!");
                            }
                            else
                            {
                                Log.e(TAG, "self vCard have no image!");
                            }

                            final String firstName = vCard.getFirstName();
                            Log.e(TAG, "self vCard first name: "+firstName);
                            UserInfoTable.updateUserVCard(XMPPAdapter.getLocalJid(),
                            		vCardAvatar, firstName);
                            
                            // The hash is recorded only after the vCard data has been written.
                            UserInfoTable.updateHash(XMPPAdapter.getLocalJid(),
                 		    	   hash);
                            localUserChanged();
                        }
                    }

                    // Cleared on every path, including when not connected, so the next call can
                    // start a new download.
                    downloadAvatarThread = null;
                }
            });
            downloadAvatarThread.start();
        }
    }
    
}
