/*
 * Shows one roster contact, looked up by the JID taken from the intent or preferences, and offers
 * chat, calls, call history, group and phone editing, a nickname change, an authorization
 * re-request and unsubscribe. initGui rebuilds the whole screen from ContactRoster, and it runs
 * again through the inherited handler whenever the roster reports a change; if the contact is
 * gone, the screen closes instead. The isMore flag survives these rebuilds and decides, through
 * setMoreLayout, whether the six detail rows are hidden. Network actions run in UcdcTask objects
 * whose background callback leaves a result flag that executePost turns into a toast.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.chat.ConversationActivity;
import com.oblezo.android.ucdc.app.data.PresenceTable;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PhonesDialog;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Activity which show details for specific user
 */
public class ContactDetailsActivity extends PhonesDialog {

    private static final String TAG = "CDActivity";
    /**
     * True means the detail rows are collapsed and the toggle reads "more"; false means they are
     * shown and it reads "less". Because it is a field and not part of the layout, it keeps the
     * user's choice when initGui rebuilds the screen.
     */
    private boolean isMore = true;
    private String jid;

    /**
     * These are the rows that setMoreLayout shows or hides together; initGui assigns all of them
     * before loadFromXmpp calls setMoreLayout, which needs every one to be set.
     */
    private LinearLayout jidLayout, groupsLayout, phonesLayout, rerequestAuthorization, nicknameLayout,
            moreLayout, unsubscribeGone;

    /**
     * The rebuild is posted to the inherited handler instead of running inside the roster
     * callback, so initGui, which replaces the content view, runs on the thread that handler
     * serves.
     */
    private final ContactRoster.ContactChangedListener contactChangedListener = new ContactRoster.ContactChangedListener() {
        @Override
        public void contactsChanged() {
            handler.post(new Runnable() {
                public void run() {
                    initGui();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "jid" key matches the one this screen itself puts into the extras it sends to
        // ContactGroupActivity and ContactPhonesActivity.
        jid = Prefs.getStringValueFromPrefsOrIntent(getIntent(), "jid", getClass());
        initGui();
        // Registered after the first initGui so that later roster changes rebuild the screen;
        // onDestroy removes it again.
        ContactRoster.getInstance().registerOnContactChangedListener(contactChangedListener);
    }

    /**
     * Fills the header from the contact field that initGui has just set, scaling the picture to 50
     * by 50. It also applies the current isMore state, so a rebuild keeps the detail rows expanded
     * or collapsed as the user left them.
     */
    private void loadFromXmpp() {
        TextView name = (TextView) findViewById(R.id.contacts_details_textview_name);
        name.setText(contact.getName());
        TextView status = (TextView) findViewById(R.id.contacts_details_textview_status);
        status.setText(contact.getStatusStr());

        ImageView image = (ImageView) findViewById(R.id.contacts_details_ImageView_picture);
        Bitmap bitmap = contact.getImage();
        image.setBackgroundDrawable(GUIUtils.resizeBitmap(bitmap, 50, 50));

        setMoreLayout();

        ImageView statusIcon = (ImageView) findViewById(R.id.contacts_details_Image_status);
        statusIcon.setBackgroundDrawable(contact.getIconMode());
    }

    @Override
    protected void initGui() {
        // The contact is read again on every rebuild, so changes made elsewhere show up after the
        // roster reports them; if the contact has been removed, the screen closes.
        contact = ContactRoster.getInstance().getContact(jid);
        if (contact == null) {
            Log.d(TAG, "Contact for contact details not found");
            goBack();
        } else {
            setContentView(R.layout.contacts_details);

            unsubscribeGone = (LinearLayout) findViewById(R.id.contacts_details_layout_unsubscribeContact);
            // Starts hidden; setMoreLayout later shows or hides it along with the other detail
            // rows.
            unsubscribeGone.setVisibility(View.GONE);

            TextView jidTv = (TextView) findViewById(R.id.contact_details_jid_tv);
            // The JID row shows the resource that PresenceTable returns for this contact and the
            // local account, not the bare JID.
            String resource = PresenceTable.getResourceByContact(jid, XMPPAdapter.getLocalJid());
            jidTv.setText(resource);
            jidLayout = (LinearLayout) findViewById(R.id.contacts_details_layout_jid);

            groupsLayout = (LinearLayout) findViewById(R.id.contacts_details_layout_groups);
            groupsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The group, phones and chat rows each pass the contact's JID in the extras
                    // and finish this activity instead of keeping it on the stack.
                    Intent intent = new Intent(ContactDetailsActivity.this,
                            ContactGroupActivity.class);
                    Bundle b = new Bundle();
                    b.putString("jid", contact.getJID());
                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                }
            });

            phonesLayout = (LinearLayout) findViewById(R.id.contacts_details_layout_phones);
            phonesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(ContactDetailsActivity.this,
                            ContactPhonesActivity.class);
                    Bundle b = new Bundle();
                    b.putString("jid", contact.getJID());
                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                }
            });

            rerequestAuthorization = (LinearLayout) findViewById(R.id.contacts_details_layout_rerequest);
            rerequestAuthorization.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Re-requesting authorization sends the same addUser call used when a contact
                    // is first added, with the current roster name as the nickname.
                    UcdcTask task = new UcdcTask(ContactDetailsActivity.this, new ExecuteFunction() {
                        boolean result;

                        @Override
                        public void executePost() {
                            if (!result) {
                                GUIUtils.createToast(ContactDetailsActivity.this,
                                        getString(R.string.connection_problem));
                            } else {
                                GUIUtils.createToast(ContactDetailsActivity.this,
                                        getString(R.string.request_authorization_sent));
                            }
                        }

                        @Override
                        public void executeBackgroundFunction() {
                            if (!XMPPAdapter.isConnected()) {
                                result = false;
                            } else {
                                result = XMPPAdapter.addUser(jid, contact.getName());
                            }
                        }
                    });
                    task.execute();
                }
            });

            final TextView nicknameTv = (TextView) findViewById(R.id.contact_details_nickname_tv);
            nicknameTv.setText(contact.getName());
            nicknameLayout = (LinearLayout) findViewById(R.id.contact_details_nickname_layout);
            // Hidden at first; it appears only when the detail rows are expanded.
            nicknameLayout.setVisibility(View.GONE);

            nicknameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The connection is checked before the keyboard opens, so an offline user gets
                    // a toast instead of editing a nickname that cannot be sent.
                    if (!XMPPAdapter.isConnected()) {
                        GUIUtils.createToast(ContactDetailsActivity.this,
                                getString(R.string.server_is_unreachable));
                    } else {
                        BasePopupKeyboard.OnOkListener okListener = new BasePopupKeyboard.OnOkListener() {
                            @Override
                            public void okClicked() {
                                // Sends whatever text the keyboard left in nicknameTv, the view
                                // whose id is passed to showPopupKeyboard; executePost is empty,
                                // so no toast follows.
                                UcdcTask task = new UcdcTask(ContactDetailsActivity.this, new ExecuteFunction() {
                                    @Override
                                    public void executePost() {
                                    }

                                    @Override
                                    public void executeBackgroundFunction() {
                                        XMPPAdapter.updateUser(jid, nicknameTv.getText().toString());
                                    }
                                });
                                task.execute();
                            }
                        };

                        BasePopupKeyboard.ValidateListener val = new BasePopupKeyboard.ValidateListener() {
                            @Override
                            public boolean validate() {
                                // Only a completely empty text fails; the value is not trimmed, so
                                // a nickname made only of spaces passes.
                                return !nicknameTv.getText().toString().equals("");
                            }
                        };
                        PopupKeyboard.showPopupKeyboard(okListener, ContactDetailsActivity.this,
                                R.id.contact_details_nickname_tv, getString(R.string.nickname),
                                BasePopupKeyboard.Type.NORMAL, false, val);
                    }
                }
            });

            Button clickToCall = (Button) findViewById(R.id.contact_details_button_clickToCall);
            clickToCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inherited isClickToCall flag records which of the two buttons opened the
                    // shared phone dialog, so it has to be set before showPhoneDialog.
                    isClickToCall = true;
                    showPhoneDialog();
                }
            });

            Button callBtn = (Button) findViewById(R.id.contact_details_button_call);
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isClickToCall = false;
                    showPhoneDialog();
                }
            });

            Button chatBtn = (Button) findViewById(R.id.contact_details_button_chat);
            chatBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ContactDetailsActivity.this,
                            ConversationActivity.class);
                    Bundle b = new Bundle();
                    // The JID goes in under the singleChatName key, not the jid key used by the
                    // group and phone screens.
                    b.putString("singleChatName", contact.getJID());
                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                }
            });

            LinearLayout callHistory = (LinearLayout) findViewById(R.id.contacts_details_layout_callHistory);
            callHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecentCallList.getInstance().setCalls(ContactDetailsActivity.this, jid);
                }
            });

            // Click-to-call is offered only when XSI is enabled in Prefs.
            if (!Prefs.isXsiEnabled()) {
                clickToCall.setVisibility(View.GONE);
            }

            final TextView moreTv = (TextView) findViewById(R.id.more_tv);
            // The toggle label is set from isMore because initGui may be running as a rebuild
            // after the user has already expanded the rows.
            if (isMore) {
                moreTv.setText(getString(R.string.more_title));
            } else {
                moreTv.setText(getString(R.string.less_title));
            }

            moreLayout = (LinearLayout) findViewById(R.id.contacts_details_layout_more);
            moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping isMore and calling setMoreLayout updates the rows at once, without
                    // a full initGui.
                    isMore = !isMore;
                    setMoreLayout();
                    if (isMore) {
                        moreTv.setText(getString(R.string.more_title));
                    } else {
                        moreTv.setText(getString(R.string.less_title));
                    }
                }
            });

            LinearLayout unsubscribe = (LinearLayout) findViewById(R.id.contacts_details_layout_unsubscribeContact);
            unsubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!XMPPAdapter.isConnected()) {
                        GUIUtils.createToast(ContactDetailsActivity.this,
                                getString(R.string.server_is_unreachable));
                    } else {
                        GUIUtils.areYouSurePopup(ContactDetailsActivity.this,
                                getString(R.string.unsubscribe_contact_title),
                                getString(R.string.are_you_sure_you_want_to_unsubscribe_this_user),
                                new GUIUtils.ExecuteAreYouSure() {
                                    @Override
                                    public void executeOnNo() {
                                    }

                                    @Override
                                    public void executeOnYes() {
                                        // Unsubscribing takes two server calls: removeUser runs
                                        // only if unsubscribeContact succeeded, so result is true
                                        // only when both did.
                                        UcdcTask task = new UcdcTask(ContactDetailsActivity.this, new ExecuteFunction() {
                                            private boolean result;

                                            @Override
                                            public void executePost() {
                                                if (result) {
                                                    GUIUtils.createToast(ContactDetailsActivity.this,
                                                            getString(R.string.contact_removed));
                                                    goBack();
                                                } else {
                                                    ContactRoster.getInstance().registerOnContactChangedListener(contactChangedListener);
                                                    GUIUtils.createToast(ContactDetailsActivity.this,
                                                            getString(R.string.connection_problem));
                                                }
                                            }

                                            @Override
                                            public void executeBackgroundFunction() {
                                                // The change listener is removed before the server
                                                // calls, so the roster update they cause does not
                                                // rebuild this screen while the task runs. On
                                                // success the screen closes with goBack; on failure
                                                // executePost registers the listener again so the
                                                // screen follows roster changes once more.
                                                ContactRoster.getInstance().unregisterOnContactChangedListener(contactChangedListener);
                                                result = XMPPAdapter.unsubscribeContact(jid);
                                                if (result) {
                                                    result = XMPPAdapter.removeUser(jid);
                                                }
                                            }
                                        });
                                        task.execute();
                                    }
                                }, getString(R.string.yes), getString(R.string.no));
                    }
                }
            });
            loadFromXmpp();
        }
    }

    /**
     * When isMore is true, the unsubscribe, nickname, JID, groups, phones and re-request rows are
     * hidden and the toggle gets the arrow background; when false, all six rows are shown and the
     * toggle gets the list-top background.
     */
    protected void setMoreLayout() {
        if (isMore) {
            moreLayout.setBackgroundResource(R.drawable.btn_white_arrow);
            unsubscribeGone.setVisibility(View.GONE);
            nicknameLayout.setVisibility(View.GONE);
            jidLayout.setVisibility(View.GONE);
            groupsLayout.setVisibility(View.GONE);
            phonesLayout.setVisibility(View.GONE);
            rerequestAuthorization.setVisibility(View.GONE);
        } else {
            moreLayout.setBackgroundResource(R.drawable.btn_list_top);
            unsubscribeGone.setVisibility(View.VISIBLE);
            nicknameLayout.setVisibility(View.VISIBLE);
            jidLayout.setVisibility(View.VISIBLE);
            groupsLayout.setVisibility(View.VISIBLE);
            phonesLayout.setVisibility(View.VISIBLE);
            rerequestAuthorization.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops roster changes from posting initGui for an activity that is being destroyed.
        ContactRoster.getInstance().unregisterOnContactChangedListener(contactChangedListener);
    }
}
