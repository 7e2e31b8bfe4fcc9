/*
 * Holds one chat message, built either directly for a new one-to-one or group message or from a
 * stored history row read through a Cursor. All fields are final except the active and favorite
 * session flags, which the setters can change later. The direct constructors fix the group-chat
 * flag: it is true for the constructor taking a nickname and subject, and false for the one taking
 * a message id. Both direct constructors set the received flag to false, while the Cursor
 * constructor reads both flags from stored integer columns. getShortMessage and getTimeAsString
 * turn the body and the creation time into display text.
 */
package com.oblezo.android.ucdc.app.data.messages;

import android.database.Cursor;
import android.provider.Settings;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Message {
    protected static final String TAG = "BSMessage";
    protected final String id;
    protected final String localJid;
    protected final String conversationJid;
    protected final String body;
    /**
     * Milliseconds since the epoch, as getTimeAsString passes it straight to new Date.
     */
    protected final long createTime;
    protected final boolean outgoing;
    protected final boolean read;
    /**
     * Not final, so setActiveSession and setFavoriteSession can change them. The setters only
     * assign the field and write nothing back to storage.
     */
    protected boolean activeSession;
    protected boolean favoriteSession;
    protected final String writerJid;
    private final String groupChatNickname;
    private final String groupChatSubject;
    private final boolean isGroupChat;
    private final boolean isRecived;


    /**
     * Builds a group-chat message: isGroupChat is always true here and id is the empty string, so
     * getId gives no usable id for messages made this way.
     */
    public Message(String local_jid,
                   String conversation_id,
                   long create_time,
                   String body,
                   boolean outgoing,
                   boolean read,
                   boolean active_session,
                   boolean favorite_session,
                   String writerjid,
                   String grorpchatnickname,
                   String groupchatsubject) {
        this.localJid = local_jid;
        this.conversationJid = conversation_id;
        this.createTime = create_time;
        this.body = body;
        this.read = read;
        this.outgoing = outgoing;
        this.activeSession = active_session;
        this.favoriteSession = favorite_session;
        this.writerJid = writerjid;
        this.groupChatNickname = grorpchatnickname;
        this.groupChatSubject = groupchatsubject;
        isGroupChat = true;
        isRecived = false;
        id = "";

    }

    /**
     * Builds a one-to-one message that carries messageId. Nickname and subject become empty
     * strings rather than null, so their getters return empty text for these messages.
     */
    public Message(String localJID, String converstationJID, long timestamp, String body, boolean outgoing, boolean read,
                   boolean active_session, boolean favorite_session, String writerjid, String messageId) {

        this.localJid = localJID;
        this.conversationJid = converstationJID;
        this.createTime = timestamp;
        this.body = body;
        this.read = read;
        this.outgoing = outgoing;
        this.activeSession = active_session;
        this.favoriteSession = favorite_session;
        this.writerJid = writerjid;
        this.groupChatNickname = "";
        this.groupChatSubject = "";
        isGroupChat = false;
        isRecived = false;
        id = messageId;
         
    }

    /**
     * Reads the row the caller's cursor is currently on. Each column is looked up by name, and the
     * cursor is neither moved nor closed here, so its position and lifetime stay with the caller.
     */
    public Message(Cursor cursor) {
    	int columnIndex = cursor.getColumnIndex("id");
    	id = cursor.getString(columnIndex);    
        columnIndex = cursor.getColumnIndex("local_jid");
        localJid = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("conversation_id");
        conversationJid = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("create_time");
        createTime = cursor.getLong(columnIndex);

        columnIndex = cursor.getColumnIndex("read");
        int read_flag = cursor.getInt(columnIndex);

        // An integer flag maps to true only when it is exactly 1, so a stored 0, 2 or -1 all
        // become false. The outgoing, active, favorite, group-chat and received flags below follow
        // the same rule.
        if (read_flag == 1) {
            read = true;
        } else {
            read = false;
        }

        columnIndex = cursor.getColumnIndex("outgoing");
        int outfoing_flag = cursor.getInt(columnIndex);

        if (outfoing_flag == 1) {
            outgoing = true;
        } else {
            outgoing = false;
        }

        columnIndex = cursor.getColumnIndex("body");
        body = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("active_session");
        int active_session = cursor.getInt(columnIndex);

        if (active_session == 1) {
            activeSession = true;
        } else {
            activeSession = false;
        }

        columnIndex = cursor.getColumnIndex("favorite_session");
        int favorite_session = cursor.getInt(columnIndex);

        if (favorite_session == 1) {
            favoriteSession = true;
        } else {
            favoriteSession = false;
        }

        columnIndex = cursor.getColumnIndex("writer_jid");
        writerJid = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("groupChatNickname");
        groupChatNickname = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("groupChatSubject");
        groupChatSubject = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("is_group_chat");
        int is_group_chat = cursor.getInt(columnIndex);

        if (is_group_chat == 1) {
            isGroupChat = true;
        } else {
            isGroupChat = false;
        }


        columnIndex = cursor.getColumnIndex("recived");
        int resived = cursor.getInt(columnIndex);

        if (resived == 1) {
            isRecived = true;
        } else {
            isRecived = false;
        }
    }

    /**
     * True only for a message built from a row whose received column holds 1; both direct
     * constructors leave it false.
     */
    public boolean isRecived(){
    	return isRecived;
    }
    
    public boolean isRead() {
        return read;
    }
    
    public String getId() {
        return id;
    }

    public String getLocalJid() {
        return localJid;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public String getBody() {
        return body;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setActiveSession(boolean active_session) {
        this.activeSession = active_session;
    }

    public boolean isActiveSession() {
        return activeSession;
    }

    public boolean isFavoriteSession() {
        return favoriteSession;
    }

    public String getWriterJid() {
        return writerJid;
    }

    public void setFavoriteSession(boolean favorite_session) {
        this.favoriteSession = favorite_session;
    }

    /**
     * Cuts the body to its first 50 characters. An 80-character body yields characters 0 to 49, a
     * body of 50 or fewer is returned whole, and a null body returns null.
     */
    public String getShortMessage() {
        String message = body;
        if (body != null) {
            if (body.length() > 50) {
                message = body.substring(0, 50);
            }
        }
        return message;
    }

    public String getTimeAsString() {

        Date d = new Date(createTime);
        // The short time-only style in the default locale drops the date part of createTime, so
        // messages from different days with the same clock time give the same text.
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        String formatedTime = df.format(d);
        // The system 12/24h setting is only logged; the locale format is returned
        String timeformat = Settings.System.getString(AndroidAdapter.getContext().getContentResolver(),
                Settings.System.TIME_12_24);
        Log.d(TAG, "value = " + timeformat);
        
        return formatedTime;

    }

    public String getGroupChatNickname() {
        return groupChatNickname;
    }

    public String getGroupChatSubject() {
        return groupChatSubject;
    }

    public boolean isGroupChat() {
        return isGroupChat;
    }
}
