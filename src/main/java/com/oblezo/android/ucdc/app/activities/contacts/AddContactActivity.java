/*
 * Adds a contact to the roster. Two tappable rows open a popup keyboard that edits the JID and
 * nickname text views. The add button reads both, rejects a JID that ContactRoster already holds,
 * and otherwise sends the request to the XMPP server in a UcdcTask. The jid and nickname fields
 * carry the entered values from the click into the background callback. That callback leaves its
 * outcome in a result flag, which executePost turns into a toast and, on success, a return to the
 * previous screen.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Activity which adds new contact to roster
 */
public class AddContactActivity extends BaseActivity {

    private static final String TAG = "AddContactAct";

    private TextView jidTv;
    private TextView nicknameTv;

    /**
     * Set from the trimmed text view on every add click, so the background callback uses the value
     * seen at click time; nickname is set only after the duplicate check passes.
     */
    private String jid;
    private String nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGui();
    }

    @Override
    protected void initGui() {
        setContentView(R.layout.add_contact);

        jidTv = (TextView) findViewById(R.id.add_contact_jid_tv);
        nicknameTv = (TextView) findViewById(R.id.add_contact_nickname_tv);

        LinearLayout jidLayout = (LinearLayout) findViewById(R.id.add_contact_jid_layout);
        jidLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard accepts the JID only when GeneralUtils.validateJid passes on the
                // trimmed text, so surrounding spaces are ignored here just as they are when the
                // add button reads the value.
                BasePopupKeyboard.ValidateListener val = new BasePopupKeyboard.ValidateListener() {
                    @Override
                    public boolean validate() {
                        return GeneralUtils.validateJid(jidTv.getText().toString().trim());
                    }
                };
                PopupKeyboard.showPopupKeyboard(null, AddContactActivity.this,
                        R.id.add_contact_jid_tv, getString(R.string.jid_title), BasePopupKeyboard.Type.NORMAL, false,
                        val);
            }
        });

        LinearLayout nicknameLayout = (LinearLayout) findViewById(R.id.add_contact_nickname_layout);
        nicknameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No validator is passed for the nickname, so an empty nickname can be submitted.
                PopupKeyboard.showPopupKeyboard(null, AddContactActivity.this,
                        R.id.add_contact_nickname_tv, getString(R.string.nickname), BasePopupKeyboard.Type.NORMAL,
                        false, null);
            }
        });

        Button addBtn = (Button) findViewById(R.id.add_contact_add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jid = jidTv.getText().toString().trim();

                // The duplicate check runs locally against ContactRoster before any network work,
                // so an existing JID gets a toast and no task is started.
                if (ContactRoster.getInstance().getContact(jid) != null) {
                    GUIUtils.createToast(AddContactActivity.this,
                            getString(R.string.contact_already_exists));
                } else {
                    nickname = nicknameTv.getText().toString().trim();
                    UcdcTask task = new UcdcTask(AddContactActivity.this, new ExecuteFunction() {
                        boolean result;

                        @Override
                        public void executePost() {
                            if (!result) {
                                GUIUtils.createToast(AddContactActivity.this,
                                        getString(R.string.connection_problem));
                            } else {
                                GUIUtils.createToast(AddContactActivity.this,
                                        getString(R.string.contact_added));
                                // Only a successful add leaves the screen; after a failure the
                                // entered values stay in place for another try.
                                goBack();
                            }
                        }

                        @Override
                        public void executeBackgroundFunction() {

                            // With no connection the user sees the same connection_problem toast
                            // as for a failed addUser call, since both cases leave result false.
                            if (!XMPPAdapter.isConnected()) {
                                result = false;
                            } else {
                                result = XMPPAdapter.addUser(jid, nickname);
                            }
                        }
                    });

                    task.execute();
                }
            }
        });
    }
}
