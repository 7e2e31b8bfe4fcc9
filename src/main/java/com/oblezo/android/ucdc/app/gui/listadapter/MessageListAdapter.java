package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.conferences.ConferenceList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.messages.Message;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * List adapter used by the message list view.
 */
public class MessageListAdapter extends BaseAdapter {
    private static final String TAG = "MesListAdp";
    private static final int LIMIT_NAME_TEXT = 12; // number of chars allowed for the name 

    /**
     * The constructor replaces this list with the caller's own list, so addItem, removeItem and
     * clearList change that list directly.
     */
    private List<Message> messageList = new ArrayList<Message>();
    private final Context context;

    /**
     * Create a new instance of the adapter.
     *
     * @param context
     * @param listItems
     */
    public MessageListAdapter(
                    Context context,
                    List<Message> listItems ) {
        this.context = context;
        this.messageList = listItems;
    }

    /**
     * Add a new item to the list.
     *
     * @param item
     */
    public void addItem(Message item){
        // The list view does not redraw until notifyDataSetChanged is called after this.
        messageList.add(item);
    }

    /**
     * Remove an item from the list.
     *
     * @param position
     */
    public void removeItem(int position){
        // Removes by index, so position must be from 0 to size - 1 or List.remove throws.
        messageList.remove(position);
    }

    /**
     * Clear all the items.
     */
    public void clearList(){
        messageList.clear();
    }

    /**
     * Sets the list items.
     *
     * @param listItems the list items
     */
    public void setListItems(List<Message> listItems) {
        // A null argument keeps the current list.
        if(listItems != null)
            this.messageList = listItems;
    }

    /**
     * Gets the count.
     *
     * @return the count
     */
    public int getCount() {
        return messageList.size();
    }

    /**
     * Gets the item.
     *
     * @param position the position
     *
     * @return the item
     */
    public Object getItem(int position) {
        return messageList.get(position);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isSelectable(int position) {
        return false;
    }

    /**
     * Gets the item id.
     *
     * @param position the position
     *
     * @return the item id
     */
    public long getItemId(int position) {
        // The id is the row position, so an id stops matching its message once items are added or
        // removed before it.
        return position;
    }

    // this enum is used to identify the views of the incomming row and outgoing row
    // when converting a view.
    private enum ViewType {
        INCOMING,
        OUTGOING
    }

    /**
     * Gets the view.
     *
     * @param position the position
     * @param convertView the convert view
     * @param parent the parent
     *
     * @return the view
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = messageList.get(position);

        if (message == null) {
            Log.d(TAG, "Oops message is null");
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);

        // A recycled row may come from either layout, so the ViewType tag records which layout it
        // was inflated from.
        if (convertView == null) {
            // if the view is empty then set the appropriate row type
            if (message.isOutgoing()) {
                // Passing the parent with attachToRoot false applies the row's layout params but
                // leaves adding the row to the ListView.
                convertView = inflater.inflate(R.layout.conversation_outgoing_row, parent, false);
                convertView.setTag(ViewType.OUTGOING);
            } else {
                convertView = inflater.inflate(R.layout.conversation_incoming_row, parent, false);
                convertView.setTag(ViewType.INCOMING);
            }
        } else {
            // if the view is not empty then get the view type that is was previously set
            // and check if it is the same as the one we are about to create.
            ViewType viewType = (ViewType)convertView.getTag();

            // A recycled row of the matching type is kept and only its fields are refilled below;
            // a mismatched one is replaced, because the two layouts differ.
            if (message.isOutgoing() && viewType == ViewType.INCOMING) {
                convertView = inflater.inflate(R.layout.conversation_outgoing_row, parent, false);
                convertView.setTag(ViewType.OUTGOING);
            } else if (!message.isOutgoing() && viewType == ViewType.OUTGOING) {
                convertView = inflater.inflate(R.layout.conversation_incoming_row, parent, false);
                convertView.setTag(ViewType.INCOMING);
            }
        }

        // create the date (between milliseconds of "message.getCreateTime()" and Jan 1, 1970)
        Date date = new Date(message.getCreateTime());
        // set the date time in the appropriate locale
        String time = DateFormat.getTimeInstance( DateFormat.SHORT,
                                                  Locale.getDefault() ).format(date);

        // Outgoing rows show the local user's avatar but the writer JID as the name. Incoming rows
        // look the name and picture up.
        if (message.isOutgoing()) {
            UserInfo localUser = UserInfo.getLocalUser();

            ImageView avatarContact =
                (ImageView)convertView.findViewById(R.id.conversation_row_avatar_icon);
            // The avatar is scaled to 50 by 50 before it is set as the background.
            avatarContact.setBackgroundDrawable(
                            GUIUtils.resizeBitmap(localUser.getAvatar(), 50, 50) );

            TextView nameTextView =
                (TextView)convertView.findViewById(R.id.conversation_row_contact_name_tv);
            nameTextView.setText(message.getWriterJid());
            GUIUtils.textLimit(nameTextView, LIMIT_NAME_TEXT); // limit the amount of chars in the name string

            TextView messageTextView =
                (TextView)convertView.findViewById(R.id.conversation_row_message_tv);
            messageTextView.setText(message.getBody());

            TextView timeTextView =
                (TextView)convertView.findViewById(R.id.conversation_row_time_tv);
            timeTextView.setText(time);

            ImageView recivedImageView =
                (ImageView)convertView.findViewById(R.id.recived_icon);

            // Both branches are needed because a recycled row keeps the visibility from the
            // message it last showed.
            if (message.isRecived()) {
                recivedImageView.setVisibility(View.VISIBLE);
            } else {
                recivedImageView.setVisibility(View.GONE);
            }
        } else {
            TextView timeTextView =
                (TextView)convertView.findViewById(R.id.conversation_row_time_tv);

            TextView messageTextView =
                (TextView)convertView.findViewById(R.id.conversation_row_message_tv);

            TextView nameTextView =
                (TextView)convertView.findViewById(R.id.conversation_row_contact_name_tv);

            ImageView avatarContact =
                (ImageView)convertView.findViewById(R.id.conversation_row_avatar_icon);

            // Lookup order: roster contact by writer JID, then a participant of the conversation's
            // conference with the writer JID as nickname, then the default picture and the raw
            // writer JID.
            Contact contact = ContactRoster.getInstance().getContact(message.getWriterJid());
            if(contact == null){
            		Conference conf = ConferenceList.getInstance().getConference(message.getConversationJid());
            		if(conf != null){
            			contact = conf.getParticipantByNickName(message.getWriterJid());
            			if(contact == null){
            			    // The default picture is set explicitly so a recycled row does not
            			    // keep another contact's image.
            			    avatarContact.setBackgroundResource(R.drawable.img_contact_pic);

                            nameTextView.setText(message.getWriterJid());
            			} else {
            			    avatarContact.setBackgroundDrawable(
                                            GUIUtils.resizeBitmap(contact.getImage(), 50, 50) );

            	            nameTextView.setText(contact.getName());
            			}
            		} else {
		                avatarContact.setBackgroundResource(R.drawable.img_contact_pic);

		                nameTextView.setText(message.getWriterJid());
            		}
            } else {
                    avatarContact.setBackgroundDrawable(
                                    GUIUtils.resizeBitmap(contact.getImage(), 50, 50) );

                    nameTextView.setText(contact.getName());
            }

            // The limit runs after setText so it applies to whichever name was chosen above.
            GUIUtils.textLimit(nameTextView, LIMIT_NAME_TEXT); // limit the amount of chars in the name string

            messageTextView.setText(message.getBody());
            timeTextView.setText(time);
        }

        return convertView;
    }
}
