/*
 * Holds a process-wide registry of conferences in a map keyed by Conference.getName, which is
 * already lowercased, so each name appears at most once. It also keeps a static listener list that
 * participantsChanged calls in turn; Conference calls that method after every participant add or
 * remove. Callers reach everything through getInstance, which creates the single instance lazily.
 */
package com.oblezo.android.ucdc.app.data.conferences;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceList {

    public interface GroupChatParticipantChangedListener {
        public void participantsChanged();
    }

    public static int conferenceDefultNameNumber = 0;
    private final Map<String, Conference> conferenceList;
    private static ConferenceList instance;
    /**
     * Static, so every registration lands in one list shared for the process, even though access
     * goes through the instance.
     */
    private static List<GroupChatParticipantChangedListener> participantsChangedListeners = new ArrayList<ConferenceList.GroupChatParticipantChangedListener>();

    private static final String TAG = "ConfList";

    public void registerParticipantsChangeListener(GroupChatParticipantChangedListener listener) {
        // No duplicate check; a listener registered twice is called twice per change.
        participantsChangedListeners.add(listener);
    }

    public void unregisterParticipantsChangeListener(GroupChatParticipantChangedListener listener) {
        // Removes only the first matching entry, so a doubly registered listener needs two calls.
        participantsChangedListeners.remove(listener);
    }

    public void participantsChanged() {
        // Listeners run in registration order on the caller's thread.
        for (GroupChatParticipantChangedListener listener : participantsChangedListeners) {
            listener.participantsChanged();
        }
    }

    private ConferenceList() {
        conferenceList = new HashMap<String, Conference>();
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized ConferenceList getInstance() {
        if (instance == null) {
            instance = new ConferenceList();
        }
        return instance;
    }

    /**
     * Add Conference to the available conference list
     * 
     * @param conference
     */
    public boolean addConference(Conference conference) {
    	boolean ret = false;
    	try{
    		// A duplicate name returns false and keeps the conference already stored.
    		if (!conferenceList.containsKey(conference.getName())) {
    			conferenceList.put(conference.getName(), conference);
    			ret = true;
    		}
    	}catch (Exception e) {
    		Log.d(TAG, "Cannot add conference");
    	}
        
        return ret;
    }

    public boolean checkIfCanBeAdded(Conference conference) {
        // Same duplicate test as addConference without inserting.
        if (!conferenceList.containsKey(conference.getName())) {
            return true;
        }else{
            return false;
        }
        
    }
    
    public Conference getConference(String conferenceName) {
        // Lowercases the lookup, so getConference("Room") finds a conference created as "room".
        return conferenceList.get(conferenceName.toLowerCase());
    }

    public List<Conference> getConferenceList() {
        // Returns a new list, so callers can change it without touching the map; order follows
        // HashMap iteration and is not fixed.
        List<Conference> confList = new ArrayList<Conference>();
        confList.addAll(conferenceList.values());
        return confList;
    }

}
