package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationType;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class ConversationTypeAdapter extends BaseAdapter 
{
	private List<ConversationType> conversations = new ArrayList<ConversationType>();
	private Context context;
	public View currentView;
	
	private static final String TAG = "ConversationTypeAdapter";
	
	/**c'tor*/
	public ConversationTypeAdapter(Context context, List<ConversationType> list) 
	{
		this.context = context;
		conversations = list;
	}

    /**@see  BaseAdapter
     * @return the amount of conversations*/
	public int getCount() 
	{
		return conversations.size();
	}

	 /**@see  BaseAdapter
     * @param position - the index of the ConversationType item location.
     * @return the ConversationType item*/
    public ConversationType getItem(int position) {
        return conversations.get(position);
    }

    /** @see  BaseAdapter, currently not supported. */
    public long getItemId(int i) {
        return 0;
    }

    /**
     * sets the conversation list items
     * @param list - the conversations list
     */
    public void setList(List<ConversationType> list) {
        this.conversations = list;
        notifyDataSetChanged();
    }

    /**
     * @see  BaseAdapter
     * @param position - the index of the view in the list
     * @param convertView - the inflated view
     * @param parent - the view parent
     * @return the inflated view
     * */
    public View getView(int position, View convertView, ViewGroup parent) 
    {

		View view = null;

        ConversationType conversation = this.conversations.get(position);
		if (conversation == null)  
		{
			Log.d(TAG, "Oops conversation is null");
		} 
		else 
		{
            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null ) 
			{
                view = inflater.inflate(R.layout.active_dialog, parent, false);
            }
			else 
			{
                view = convertView;
            }

			conversation.setImage( view, R.id.gallery_pic);

	    	if (position != ConversationTypeList.getInstance().getSelectedIndex())
            {
	    		ImageView chosen = (ImageView) view.findViewById(R.id.ImageView02);
	    		chosen.setVisibility(View.INVISIBLE);
            }
            else
            {
            	currentView = view;
            	
            }
            
            ImageView statusIcon = (ImageView) view.findViewById(R.id.gallery_status);			
            statusIcon.setBackgroundDrawable(conversation.getShowType());

            TextView t = (TextView) view.findViewById(R.id.TextView01);
            t.setText( conversation.getName() );

            if ( conversation.isUnread() ) {
                t.setTextColor(0xffff0000);
            } else {
                t.setTextColor(0xffffffff);
            }
            GUIUtils.textLimit(t,8);
        }
		return view;
	}
}
