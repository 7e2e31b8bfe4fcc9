/*
 * Models either a roster contact (four-argument constructor) or a conference participant
 * (two-argument constructor, which sets participant so avatars come from ConferencesTable).
 * Incoming presence updates show type, presence type, status, resource and priority. An avatar
 * hash drives picture downloads or avatar removal, and going offline drops that resource's
 * presence row. insertToDB writes presence, contact and group rows, each keyed by the local
 * account jid. downloadVcard refreshes stored phone numbers, but the in-memory list only changes
 * when setPhoneNumbers reloads it.
 */
package com.oblezo.android.ucdc.app.data.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.BSPresence;
import com.oblezo.android.ucdc.app.data.BSPresence.PresenceType;
import com.oblezo.android.ucdc.app.data.BSPresence.ShowType;
import com.oblezo.android.ucdc.app.data.ConferencesTable;
import com.oblezo.android.ucdc.app.data.ContactsTable;
import com.oblezo.android.ucdc.app.data.GroupsTable;
import com.oblezo.android.ucdc.app.data.PhonesTable;
import com.oblezo.android.ucdc.app.data.PictureManager;
import com.oblezo.android.ucdc.app.data.PresenceTable;
import com.oblezo.android.ucdc.app.data.phones.PhoneNumber;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.RosterPacket.ItemStatus;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.packet.VCard;

public class Contact  {

    private static final String TAG = "BSContact";

    /**
     * Marker resource kept until a presence with a from address replaces it.
     */
    public static final String DEFAULT_RESOURCE = "DEFAULT_RESOURCE";

    public int callStatus;

    public boolean isActiveCall;

    private String jid;

    private byte[] avatar;

    private String name;

    private String statusStr;

    private List<String> groups;

    private ShowType showType;

    private boolean isTyping;

    private String resource;

    private int presencePriority;

    private ItemType type;
    
    private boolean participant;

    private List<PhoneNumber> phoneNumbers;

    private String imageHash;

    private PresenceType presenceType;

    private long recordId;

    private Date presenceTimeStamp;

    private int downloadPictureCounter;
    
    /**
     * Static, so one selected number is shared by all Contact instances.
     */
    private static String selectedPhoneNumber;

    /**
     * Groups are stored by reference, not copied; insertToDB later calls isEmpty on them, so they
     * must not be null.
     */
    public Contact(String jid, String name, ItemType type, List<String> groups) {
        this.jid = jid;
        this.name = name;
        this.showType = ShowType.OFFLINE;
        this.imageHash = null;
        this.groups = groups;
        this.type = type;
        this.resource = DEFAULT_RESOURCE;
        // Lowest possible priority, so any priority a real presence carries is at least as high.
        presencePriority = Integer.MIN_VALUE;
        // Subscription both or to counts as AVAILABLE and anything else as UNAVAILABLE;
        // updateContact repeats this rule.
        if (type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.to) {
            this.presenceType = PresenceType.AVAILABLE;
        }
        else {
            this.presenceType = PresenceType.UNAVAILABLE;
        }
        phoneNumbers = new ArrayList<PhoneNumber>();
    }

    public Contact(String fullJid, String nickName) {

        this.jid = fullJid;
        this.name = nickName;
        // A participant's resource is its full jid; roster type and groups stay null.
        this.resource = fullJid;
        this.presenceType = PresenceType.AVAILABLE;
        this.showType = ShowType.AVAILABLE;
        phoneNumbers = new ArrayList<PhoneNumber>();
        participant = true;

    }
    
    public void setPresence(Presence presence, String hash) {
        // Both values are mapped from the stanza together with the roster subscription type.
        showType = BSPresence.getShowTypeFromPresence(presence, type);
        presenceType = BSPresence.getPresenceTypeFromPresence(presence, type);
        // An error presence forces ERROR and keeps the previous status string.
        if (presence.getType() == Presence.Type.error) {
            showType = ShowType.ERROR;
        } else {
            statusStr = presence.getStatus();
        }

        // A presence without a from address leaves the current resource unchanged.
        if (presence.getFrom() != null) {
            resource = presence.getFrom();
        }

        presencePriority = presence.getPriority();
        
        // A null hash changes nothing. "NO_HASH" clears the stored hash and avatar. Any other
        // value starts a download only when it differs: stored "a1" with incoming "a1" does
        // nothing, while incoming "b2" sets the hash first and then starts the download.
        if(hash!=null){
	    	if(!hash.equals("NO_HASH")){
		        if(!hash.equals(imageHash)){
		        	imageHash = hash;
		        	PictureManager.getInstance().startDownloadingImage(this);
		        }
	    	}else{
	    		//remove the avatar
	    		imageHash = null;
	    		ContactsTable.setImageHash(this, XMPPAdapter.getLocalJid());
	    		ContactsTable.removeAvater(this, XMPPAdapter.getLocalJid());
	    	}
        }
        // Going offline deletes the presence row for the current resource and passes the bare jid
        // as both jid arguments of setLastMessageResource.
        if (showType == ShowType.OFFLINE) {
            PresenceTable.removePresenceByResource(resource, XMPPAdapter.getLocalJid());
            ContactsTable.setLastMessageResource(jid, jid, XMPPAdapter.getLocalJid());
        }
    }

    public void setName(String nickName) {
        this.name = nickName;
    }

    /**
     * Order is presence row, then contact row, then group rows.
     */
    public void insertToDB() {
        PresenceTable.setPresence(this, XMPPAdapter.getLocalJid());
        ContactsTable.addContactToDB(this, XMPPAdapter.getLocalJid());
        setGroupsToDB();

    }

    private void setGroupsToDB() {
        // An empty group list still writes one row under the localized "other contacts" group.
        if (!groups.isEmpty()) {
            for (String group : groups) {
                GroupsTable.setGroup(jid, group, XMPPAdapter.getLocalJid());

            }
        } else {
            GroupsTable.setGroup(jid, AndroidAdapter.getContext().getString(R.string.other_contacts), XMPPAdapter.getLocalJid());
        }

    }

    public String getJID(){
        return jid;
    }

    public String getName() {
        // A null or empty name falls back to the jid.
        return name!=null&&!name.equals("") ? name : jid;
    }

    public Bitmap getImage() {
        String localJid = XMPPAdapter.getLocalJid();
        // The default picture is chosen whenever the table holding this contact's picture
        // (ConferencesTable for participants, ContactsTable otherwise) has no avatar for this jid.
        if ((participant ? ConferencesTable.getAvatar(jid) : ContactsTable.getAvatar(jid, localJid)) == null) {
            return BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), R.drawable.img_contact_pic);
        }
        else {
            // The avatar is read a second time from the same table rather than reusing the first
            // result.
            if(participant){
            	return ConferencesTable.getAvatar(jid);
            }
        	return ContactsTable.getAvatar(jid, localJid);
        }
    }

    public String getStatusStr() {
        // A null or empty status falls back to the show type's own text; getCleanStatus returns
        // the raw value, which may be null.
        return statusStr!=null&&!statusStr.equals("")?statusStr:showType.getStatusTypeAsString();
    }

    public String getCleanStatus() {
        return statusStr;
    }

    public ShowType getShowType() {
        return showType;
    }

    public PresenceType getPresenceType() {
        return presenceType;
    }

    public ItemType getType() {
        return type;
    }

    /**
     * Recomputes presence type from the new subscription type with the constructor's rule, then
     * rewrites presence, contact and group rows.
     */
    public void updateContact(String nickName, ItemStatus status, ItemType type, List<String> groups) {
        this.name = nickName;
        this.type = type;
        if (type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.to) {
            this.presenceType = PresenceType.AVAILABLE;
        }
        else {
            this.presenceType = PresenceType.UNAVAILABLE;
        }

        this.groups = groups;
        insertToDB();

    }
   
    public void setImageHash(String hash) {
        imageHash = hash;
    }

    public String getImageHash() {
        return imageHash;
    }

    public void setTyping(boolean isTyping){
       this.isTyping = isTyping;
    }
    
    public boolean isTyping(){
       return isTyping;
    }

    public void setStatusStr(String status) {
        statusStr = status;
    }

    public void setShowType(ShowType showtype) {
        showType = showtype;
    }

    public boolean downloadVcard() {
        // download the vCard; if found, store its phone numbers and keep its avatar
        VCard vCard = XMPPAdapter.downloadVCard(jid);
        // Each label is tried as both home and work, so up to 22 numbers can be written.
        final String[] labels = { "VOICE", "FAX", "PAGER", "MSG", "CELL", "VIDEO", "BBS", "MODEM", "ISDN", "PCS", "PREF" };
        if (vCard != null) {
            Log.d(TAG, jid + ": vCard not null");
            // Old phones are deleted only when a vCard arrived; on null, stored phones stay and
            // false is returned.
            PhonesTable.removeAllPhonesByContact(jid, XMPPAdapter.getLocalJid());
            for (String lable : labels) {
                // home
                setPhone(vCard, lable, true);

                // work
                setPhone(vCard, lable, false);

            }
            // The avatar bytes are kept only in this field; nothing here writes them to a table.
            avatar = vCard.getAvatar();
        }
        else {
            Log.d(TAG, jid + ": vCard null");
            return false;
        }
        return true;
    }

    private void setPhone(VCard vCard, String lable, boolean home) {
        String phoneNumber;
        String location;
        if (home) {
            phoneNumber = vCard.getPhoneHome(lable);
            location = "Home";
        }
        else {
            phoneNumber = vCard.getPhoneWork(lable);
            location = "Work";
        }

        // A missing number for a label and location is skipped rather than stored.
        if (phoneNumber != null) {
            PhonesTable.setPhone(jid, phoneNumber, lable, location, XMPPAdapter.getLocalJid());
        }

    }

    public List<PhoneNumber> getPhoneNumbers() {
        // With no numbers, a fresh one-item list offers the jid labelled "Jid"; the field stays
        // empty, so getRealPhoneNumbers still returns an empty list.
        if (phoneNumbers.isEmpty()) {
            List<PhoneNumber> tmp = new ArrayList<PhoneNumber>();
            tmp.add(new PhoneNumber(jid, "Jid", ""));
            return tmp;
        }
        return phoneNumbers;
    }
    
    public List<PhoneNumber> getRealPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers() {
        // Until this runs, the list is the empty one from the constructor, even after
        // downloadVcard.
        phoneNumbers = PhonesTable.getPhonesBycontact(jid, XMPPAdapter.getLocalJid());
    }

    public byte[] getAvatar() {
        return avatar;
    }

    public List<String> getGroups() {
        return groups;
    }

	public static String getSelectedPhoneNumber() {
		return selectedPhoneNumber;
	}

	public static void setSelectedPhoneNumber(String selectedPhoneNumber) {
		Contact.selectedPhoneNumber = selectedPhoneNumber;
	}

    /**
     * Each listed show type maps to its status drawable. OFFLINE and ERROR, which the switch does
     * not list, leave isRangeMode false. For roster type from or none, ERROR gives icon_error and
     * anything else icon_unknown: OFFLINE with type none shows icon_unknown, but with type to it
     * keeps status_offline. A null show type shows status_offline.
     */
    public Drawable getIconMode() {
		Drawable img = null;
        boolean isRangeMode = false;
        if (getShowType() != null) {
            switch (getShowType()) {
                case AVAILABLE:
                    img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_available);
                    isRangeMode = true;
                    break;
                case CHAT:
                    img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_available);
                    isRangeMode = true;
                    break;
                case BRB:
                    img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_brb);
                    isRangeMode = true;
                    break;
                case AWAY:
                    img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_away);
                    isRangeMode = true;
                    break;
                case DND:
                    img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_dnd);
                    isRangeMode = true;
                    break;
                case OFFLINE:
                    img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_offline);
                    isRangeMode = false;
                    break;
                case INVISIBLE:
                    img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_invisible);
                    isRangeMode = true;
                    break;
            }
            if (!isRangeMode) {
                if (getType() == ItemType.from || getType() == ItemType.none) {
                    if (showType == ShowType.ERROR) {
                        img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.icon_error);
                    }
                    else {
                        img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.icon_unknown);
                    }
                }

            }
        }
        else {
            img = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.status_offline);
        }
		return img;
	}

    public Presence getPresence() {
            ShowType showType = getShowType();
            Mode mode = BSPresence.getModeFromShowType(showType);
            Type type = BSPresence.getTypeFromShowType(showType);
            String status = getStatusStr();
            // Priority comes from preferences, not from the presencePriority field.
            int priority = Prefs.getClrw().getPresencePriority();
            return new Presence(type, status, priority, mode);
        	
        }

    public int getDownloadPictureCounter() {
        return downloadPictureCounter;
    }

    public void setDownloadPictureCounter(int downloadPictureCounter) {
        this.downloadPictureCounter = downloadPictureCounter;
    }

    public int getPresencePriority() {
        return presencePriority;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getResource() {
        return resource;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public Date getPresenceTimeStamp() {
        return presenceTimeStamp;
    }

    /**
     * Unlike updateContact, this does not recompute presence type.
     */
    public void setType(RosterPacket.ItemType type) {
        this.type = type;
    }

}
