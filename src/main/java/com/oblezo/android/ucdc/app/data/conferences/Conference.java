/*
 * Represents one group chat by a lowercased name and keeps only its joined and locked flags in
 * memory. Participant reads and writes go to ConferencesTable, keyed by that name plus the local
 * account jid from XMPPAdapter. After each add or remove it calls the ConferenceList singleton so
 * registered listeners are notified. The subject is set once in the constructor and never changed.
 */
package com.oblezo.android.ucdc.app.data.conferences;

import com.oblezo.android.ucdc.app.data.ConferencesTable;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.engine.XMPPAdapter;

import java.util.List;

public class Conference {

    private final String conferenceName;
    private final String subject;
    private boolean isJoind;
    private boolean isLocked = false;


    public Conference(String name) {
        // Lowercasing makes names case-insensitive, so "Room" and "room" give the same key,
        // matching ConferenceList.getConference, which lowercases its argument; a null name throws
        // here.
        this.conferenceName = name.toLowerCase();
        subject = "";

    }


    public List<Contact> getParticipantsList(String filter) {
        // The filter is passed through unchanged; the local jid scopes results to the signed-in
        // account.
        return ConferencesTable.getContacts(conferenceName, filter, XMPPAdapter.getLocalJid());
    }

    /**
     * @return the conferenceName
     */
    public String getName() {
        return conferenceName;
    }
    
    public Contact getParticipantByJid(String jid){
        return ConferencesTable.getContact(jid,conferenceName,XMPPAdapter.getLocalJid());
    }

    public Contact getParticipantByNickName(String nickName){
        return ConferencesTable.getContactByName(nickName, conferenceName, XMPPAdapter.getLocalJid());
    }


    public void addParticipant(Contact contact, byte[] imageBuffer) {
        ConferencesTable.setContact(contact, conferenceName, XMPPAdapter.getLocalJid(), imageBuffer);
        // Notification comes after the table write so listeners that re-query participants already
        // see the new contact.
        ConferenceList.getInstance().participantsChanged();
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }
    public void removeParticpant(String participantJid){
        // Same order as addParticipant: remove first, then notify.
        ConferencesTable.removeContact(participantJid, conferenceName, XMPPAdapter.getLocalJid());
        ConferenceList.getInstance().participantsChanged();
    }

    /**
     * @return the isJoind
     */
    public boolean isJoind() {
        return isJoind;
    }

    /**
     * @param value the isJoind to set
     */
    public void setJoind(boolean value) {
        this.isJoind = value;
    }
    /**
     * @return the isLocked
     */
    public boolean isLocked() {
        return isLocked;
    }

    /**
     * @param isLocked the isLocked to set
     */
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }
}
