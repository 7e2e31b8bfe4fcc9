package com.oblezo.android.ucdc.app.activities.settings;

import android.os.Bundle;
import android.view.View;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.engine.MVCodecManager;
import com.oblezo.android.views.draganddrop.DragAndDropListAdapter;
import com.oblezo.android.views.draganddrop.DragAndDropView;

/**
 * The codec order: rows dragged into order and switched on or off; save hands the enabled codecs
 * to the SIP layer and stores them, reset goes back to the default list.
 */
public class CodecSettingsActivity extends BaseActivity {

	private DragAndDropListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.codecsettings);
		DragAndDropView codecs = (DragAndDropView) findViewById(R.id.codecsLV);
		adapter = new DragAndDropListAdapter(MVCodecManager.getUserCodecList());
		codecs.setAdapter(adapter);
		codecs.setDropListener(adapter.getDropListener());
		codecs.setRemoveListener(adapter.getRemoveListener());
		findViewById(R.id.codec_settings_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adapter.saveCodecs();
				goBack();
			}
		});
		findViewById(R.id.codec_settings_reset).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MVCodecManager.resetList();
				adapter.setList(MVCodecManager.getUserCodecList());
			}
		});
	}
}
