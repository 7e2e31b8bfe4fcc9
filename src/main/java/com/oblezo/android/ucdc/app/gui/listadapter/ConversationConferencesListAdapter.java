package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.messages.Message;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * list adapter for the conference conversations, showing the unread message count of each
 *
 */
public class ConversationConferencesListAdapter extends BaseAdapter {
    private List<Message> convList = new ArrayList<Message>();
    private final Context context;
    private static final String TAG = "ConversationConferencesListAdapter";

    /**c'tor*/
    public ConversationConferencesListAdapter(Context context, List<Message> list) {
        this.context = context;
        convList = list;
    }

    /** adds an item to the list*/
    public void addItem(Message it) {
        convList.add(it);
    }

    /** clears the list*/
    public void clearList() {
        convList.clear();
    }

    /** sets all the list items*/
    public void setListItems(List<Message> list) {
        if (list != null) {
            convList = list;
        }
    }

    /** gets the count of the items in the list*/
    public int getCount() {
        return convList.size();
    }

    /** gets the Message item at a specific index*/
    public Message getItem(int position) {
        return convList.get(position);
    }

    /**
     * @return true if all items in the list are selectable, false otherwise.
     */
    public boolean areAllItemsSelectable() {
        return false;
    }

    /**
     * @return true if the specified item is selectable, false otherwise.
     */
    public boolean isSelectable(int position) {
        return false;
    }

    /** gets the item id*/
    public long getItemId(int position) {
        return position;
    }

    /**@see android.widget.Adapter
     * @param position - the index where the view is located at
     * @param convertView - the view located in the specified position
     * @param parent - the view parent
     * @return the inflated view
     * */
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        Message message = convList.get(position);

        if (message == null) {
            Log.d(TAG, "Oops message is null");
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null) {
                view = inflater.inflate(R.layout.conversations_list_row, parent, false);
            } else {
                view = convertView;
            }

            ImageView statusPic = (ImageView) view.findViewById(R.id.conversations_status_pic);
            statusPic.setVisibility(View.GONE);

            TextView nameTv = (TextView) view.findViewById(R.id.conversations_list_row_name_tv);
            LinearLayout avatar = (LinearLayout) view.findViewById(R.id.conversations_list_row_avatar_layout);
            nameTv.setText(message.getConversationJid());
            GUIUtils.textLimit(nameTv, 11);
            avatar.setBackgroundResource(R.drawable.img_contact_pic);

            String localId = XMPPAdapter.getLocalJid();
            long count = MessageList.getInstance().getUnreadMessages(localId, message.getConversationJid());
            TextView newMsgTv = (TextView) view.findViewById(R.id.conversations_list_row_new_mess_tv);
            if (count > 0) {
                newMsgTv.setBackgroundResource(R.drawable.btn_new_mess);
                newMsgTv.setText("" + count);
                newMsgTv.setVisibility(View.VISIBLE);
            } else {
                newMsgTv.setVisibility(View.INVISIBLE);
            }

            view.setBackgroundResource(R.drawable.btn_conv_online);
        }

        return view;
    }
}
