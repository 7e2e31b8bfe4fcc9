/*
 * A mutable per-call record identified by its dialog id, the only field that cannot change after
 * construction. It holds the user id, original phone number, display name and call state, plus
 * flags for conference membership, placing the call and placing the hold. All other fields are
 * changed through unsynchronized setters.
 */
package com.oblezo.android.ucdc.engine;

public class SessionCallInfo {
    // region Fields
    public static final String SESSION_KEY = "SESSION_KEY";
    /**
     * The dialogId of the session, used to get the session instance.
     */
    private final String dialogId;
    private String userId;
    private String originalPhoneNumber;
    private String displayName;
    private CallState callState;
    private boolean isInConference;
    private boolean iMakeTheCall;
    private boolean iMakeTheHold;
    // endregion fields


    public SessionCallInfo(final String dialogId) {
        // With this constructor, the strings and the call state stay null and every flag stays
        // false until a setter is called.
        this.dialogId = dialogId;
    }

    /**
     * The full constructor sets identity, name and state, and starts with the conference flag
     * cleared. The number parameter is not stored, and both iMake flags keep their default of
     * false.
     */
    public SessionCallInfo(final String dialogId,
                           final String userId,
                           final String number,
                           final String originalPhoneNumber,
                           final String displayName,
                           final CallState callState) {

        this.dialogId = dialogId;
        this.userId = userId;
        this.originalPhoneNumber = originalPhoneNumber;
        this.displayName = displayName;
        this.callState = callState;
        isInConference = false;
    }


    /* Getters and Setters region */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOriginalPhoneNumber() {
        return originalPhoneNumber;
    }

    public void setOriginalPhoneNumber(String originalPhoneNumber) {
        this.originalPhoneNumber = originalPhoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public CallState getCallState() {
        return callState;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setInConference(boolean isInConference) {
        this.isInConference = isInConference;
    }

    public boolean isInConference() {
        return isInConference;
    }

    public boolean isiMakeTheCall() {
        return iMakeTheCall;
    }

    public void setiMakeTheCall(boolean iMakeTheCall) {
        this.iMakeTheCall = iMakeTheCall;
    }

    public boolean isiMakeTheHold() {
        return iMakeTheHold;
    }

    public void setiMakeTheHold(boolean iMakeTheHold) {
        this.iMakeTheHold = iMakeTheHold;
    }

    /* Getters and Setters endregion */

    public static enum CallState { OUTGOING_RING, INCOMING_RING, CONNECTED, TRANSFER }

}
