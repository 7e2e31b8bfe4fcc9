/*
 * Backs a drag-and-drop list of user codecs: each row shows a codec's MIME name and a check button
 * that toggles whether the codec is enabled. A drop reorders the backing list in place, and
 * saveCodecs later hands the enabled codecs, in their current list order, to the SIP layer and
 * then persists the user list.
 */
package com.oblezo.android.views.draganddrop;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.Cyvarel.android.uc.R;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.engine.MVCodecManager;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.UserSupportedCodec;
import com.oblezo.android.views.draganddrop.DragAndDropView.DropListener;
import com.oblezo.android.views.draganddrop.DragAndDropView.RemoveListener;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.ArrayList;

public class DragAndDropListAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Held by reference rather than copied, so drops and check toggles change the caller's list
	 * directly; the constructor does not refresh views, unlike setList.
	 */
	public ArrayList<UserSupportedCodec> codecList;

	public DragAndDropListAdapter(
			ArrayList<UserSupportedCodec> list) {
		codecList = list;
	}
	
	public void setList(ArrayList<UserSupportedCodec> list) {
		codecList = list;
		this.notifyDataSetChanged();
	}

	
	private DropListener onDrop = new DropListener() {
		@Override
		public void dropView(int from, int to) {
			// The item is removed before it is re-inserted, so 'to' is an index in the shortened
			// list; for [A,B,C] with from 0 and to 2, removal gives [B,C] and the insert gives
			// [B,C,A].
			UserSupportedCodec codec = codecList.get(from);
			codecList.remove(from);
			codecList.add(to, codec);
			DragAndDropListAdapter.this.notifyDataSetChanged();
		}
	};

	private RemoveListener onRemove = new RemoveListener() {
		@Override
		public void removeView(int which) {
		}
	};
	
	public DropListener getDropListener() {
		return onDrop;
	}

	public RemoveListener getRemoveListener() {
		return onRemove;
	}

	public View getView(final int position, View v, ViewGroup parent) {
		View view = v;
		
		// A recycled row from the ListView is reused as is, so every field below must be reset on
		// each call, not only when a new row is inflated.
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater)AndroidAdapter.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.draganddroprow, parent,false);
		}
		
		UserSupportedCodec entity = codecList.get(position);
		TextView name = (TextView)view.findViewById(R.id.draganddroplabel);
		name.setText(entity.getCodec().getMime());
		name.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("BBB","setOnClickListener: "+ codecList.get(position).getCodec().getMime());
			}
		});
		
		Button checkBox = (Button)view.findViewById(R.id.draganddropcheckbox);
		
		if (entity.isEnabled())
			checkBox.setBackgroundDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.btn_check_on));
		else
			checkBox.setBackgroundDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.btn_check_on_disable));
		
		// The position in the tag is rewritten each time a recycled row is bound, so onClick reads
		// the row's current position rather than one from an earlier binding.
		checkBox.setTag(position);
		checkBox.setOnClickListener(this);
		
		return view;
	}

	/**
	 * Only enabled codecs are passed on, in the order the user dragged them into; the codec list
	 * is pushed to SIPAdapter first and then saved.
	 */
	public void saveCodecs() {
		ArrayList<SupportedCodec> list = new ArrayList<SupportedCodec>();
		for(UserSupportedCodec ucdc : codecList){
			if(ucdc.isEnabled()){
				list.add(ucdc.getCodec());
			}
		}
		
		SIPAdapter.setCodecs(list);
		MVCodecManager.saveUserCodecList();
	}

	

	@Override
	public int getCount() {
		return codecList.size();
	}

	@Override
	public Object getItem(int position) {
		return codecList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onClick(View v) { //Checkbox
		// Flips the enabled flag and redraws this one button, using the same two drawables as
		// getView so the two stay in step.
		if(v instanceof Button){
			int pos=(Integer)(v.getTag());
			UserSupportedCodec codec = codecList.get(pos);
			codec.setEnabled(!codec.isEnabled());
			Button checkBox =(Button)v;
			
			if(codec.isEnabled())
				checkBox.setBackgroundDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.btn_check_on));
			else
				checkBox.setBackgroundDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.btn_check_on_disable));
		}
	}

}
