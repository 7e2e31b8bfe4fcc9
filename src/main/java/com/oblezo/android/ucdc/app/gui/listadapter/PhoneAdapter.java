package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.phones.PhoneNumber;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter used by the phone numbers list.
 */
public class PhoneAdapter extends BaseAdapter {
    private static final String TAG = "PhoneAdapter";

    /**
     * The constructor replaces this with the caller's list, so listItems must not be null or
     * getCount throws.
     */
    private List<PhoneNumber> phoneList = new ArrayList<PhoneNumber>();
    private final Context context;

    /**
     * Create a new instance of the adapter.
     *
     * @param context
     * @param listItems
     */
    public PhoneAdapter(
                    Context context,
                    List<PhoneNumber> listItems ) {
        this.context = context;
        this.phoneList = listItems;
    }

    /**
     * Gets the count.
     *
     * @return the count
     */
    public int getCount() {
        return phoneList.size();
    }

    /**
     * Gets the item.
     *
     * @param position the position
     *
     * @return the item
     */
    public Object getItem(int position) {
        return phoneList.get(position);
    }

    /**
     * Gets the item id.
     *
     * @param position the position
     *
     * @return the item id
     */
    public long getItemId(int position) {
        // The id is the row position, so it does not stay with a number when the list changes.
        return position;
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
        PhoneNumber phone = phoneList.get(position);

        if (phone == null) {
            Log.d(TAG, "Oops message is null");
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);

        // There is only one row layout, so any recycled view fits. Inflating with the parent but
        // attachToRoot false applies its layout params without adding it.
        if (convertView == null) 
            convertView = inflater.inflate(R.layout.phone_row, parent, false);

        TextView locationLable = (TextView)convertView.findViewById(R.id.phone_location_tv);
        TextView lableLable = (TextView)convertView.findViewById(R.id.phone_lable_tv);
        TextView phoneLable = (TextView)convertView.findViewById(R.id.phone_number_tv);
        
        // All three fields are overwritten on every bind, so a recycled row keeps no text from the
        // last number.
        locationLable.setText(phone.getLocation());
        lableLable.setText(phone.getLable());
        phoneLable.setText(phone.getPhoneNumber());

        return convertView;
    }
}
