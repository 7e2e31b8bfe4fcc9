/*
 * Lets the user name a multi-user chat room, review the temporary participants held in the contact
 * roster and create the room. The typed name is kept in a static field while the user leaves to
 * pick participants, and initGui puts it back when the screen is built again. Creation runs in a
 * background task: it creates the room through XMPPAdapter and, if the room was joined, invites
 * each temporary contact. The post step then clears the temporary state, registers the conference
 * and opens the conversation screen. Pressing back also clears the temporary name and contacts
 * through resetSettings.
 */
package com.oblezo.android.ucdc.app.activities.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.conferences.ConferenceList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Conference creation screen
 */
public class ConferenceActivity extends BaseActivity
{
    protected static final String TAG = "ConferenceActivity";
    /**
     * Name for the conference
     */
    private TextView tv;

    /**
     * If this is in invite mode
     */
    public static boolean isInvite = false;

    /**
     * Static so it outlives this activity instance, which finishes when the user goes to pick
     * participants; null means no name is waiting to be restored.
     */
    private static String tmpName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.conference);
        super.onCreate(savedInstanceState);
        initGui();
    }

    @Override
    protected void initGui()
    {
        tv = (TextView)findViewById(R.id.conference_tv_name);

        // Restores the name saved before leaving for the participant picker, so a name typed
        // earlier survives the round trip.
        if (tmpName != null)
        {
            tv.setText(tmpName);
        }

        // Create the list of participants
        List<String> participantsList = new ArrayList<String>();
        // The list stays empty unless the roster holds temporary contacts, and an empty list makes
        // hideEmptyList receive true.
        if (ContactRoster.getInstance().isAnyTmps())
        {
            participantsList = ContactRoster.getInstance().getTmpNames();
        }

        // hide empty list text
        hideEmptyList(participantsList.isEmpty());

        // Create adapter for the activity
        final ListView listView = (ListView)findViewById(R.id.ListView_conference);
        // Each participant name is shown in the simple_text_row layout, inside its
        // simple_text_row_tv text view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_text_row, R.id.simple_text_row_tv, participantsList);
        listView.setAdapter(adapter);

        final LinearLayout nameLayout = (LinearLayout)findViewById(R.id.conference_layout_name);
        nameLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Validate listener for the popup keyboard
                BasePopupKeyboard.ValidateListener listener =  new BasePopupKeyboard.ValidateListener()
                {
                    @Override
                    public boolean validate()
                    {
                        String name = tv.getText().toString();
                        // The current text is checked as a full room address, so a name such as
                        // "team" is validated as "team@" followed by the MUC host.
                        return GeneralUtils.validateJid(name + "@" + XMPPAdapter.getMucHost());
                    }
                };
                // The popup keyboard gets the id of the name view and the validate listener above,
                // which checks the text on that same view.
                PopupKeyboard.showPopupKeyboard(null, ConferenceActivity.this, R.id.conference_tv_name, getString(R.string.conference_name_title),
                    BasePopupKeyboard.Type.NORMAL, false, listener);
            }
        });

        // Keep the typed name while more participants are picked
        final LinearLayout addParticipants = (LinearLayout)findViewById(R.id.conference_layout_add);
        addParticipants.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saves the name before finish(), because the new instance started after picking
                // only gets the name back through this static field.
                tmpName = tv.getText().toString();
                Intent intent = new Intent(ConferenceActivity.this, PeekParticipantsActivity.class);
                intent.putExtra("invite", false);
                startActivity(intent);
                // Finishing here means returning from the picker builds a fresh instance, whose
                // initGui reloads the name and the participant list.
                finish();
            }
        });

        // Create the button click listener
        final Button create = (Button)findViewById(R.id.conference_button_create);
        create.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Without a connection no task starts and only the connection-problem toast is
                // shown.
                if (XMPPAdapter.isConnected())
                {
                    // Create a conference from the tv name
                    final Conference conference = new Conference(tv.getText().toString());
                    // An empty name fails here and shows the could-not-create toast without
                    // starting the task; a name made only of spaces is not empty and gets past
                    // this check.
                    if (!conference.getName().equals(""))
                    {
                        // Execute a task for creating the conference and adding the participants
                        UcdcTask task = new UcdcTask(ConferenceActivity.this, new ExecuteFunction()
                        {
                            /**
                             * Whether the conference was created and joined
                             */
                            boolean flag = true;

                            // Runs off the UI thread and only records the outcome in flag; a null
                            // room, a room that was not joined or any thrown error sets flag to
                            // false for executePost to read.
                            @SuppressWarnings("null")
                            @Override
                            public void executeBackgroundFunction()
                            {
                                try
                                {
                                    MultiUserChat muc = XMPPAdapter.createChatRoom(conference.getName());
                                    if(muc == null)
                                    {
                                        flag = false;
                                    }
                                    else
                                    {
                                        // The joined state is stored on the conference so
                                        // executePost can check it as well as flag.
                                        conference.setJoind(muc.isJoined());
                                        // The conference was created, check that it was joined
                                        if (muc.isJoined())
                                        {
                                            // For each Contact that the conference is made from invite them to the conference!
                                            List<Contact> contacts = ContactRoster.getInstance().getAllTmpContacts();
                                            for (Contact contact : contacts)
                                            {
                                                // Invitations go out only after the room is joined,
                                                // one per temporary contact, to that contact's JID
                                                // with the fixed reason text "Please join".
                                                XMPPAdapter.inviteFriend(conference.getName(), contact.getJID(), "Please join");
                                            }
                                        }
                                        else
                                        {
                                            flag = false;
                                        }
                                    }
                                }
                                catch (Throwable e)
                                {
                                    // Catching Throwable keeps any failure in room creation or
                                    // invitation from escaping the task; the user sees the toast
                                    // from executePost instead.
                                    Log.e(TAG, "Oops ", e);
                                    flag = false;
                                }
                            }

                            @Override
                            public void executePost()
                            {
                                Log.d(TAG, "executePost");
                                // Both checks must pass, so a room that was created but not joined
                                // still counts as a failure and shows the toast.
                                if (flag && conference.isJoind())
                                {
                                    //Reset tmp name and All participants
                                    resetSettings();

                                    // The conference is added to the shared list before the
                                    // conversation screen opens, and that screen is given only the
                                    // name.
                                    ConferenceList.getInstance().addConference(conference);

                                    // Remove from history stack
                                    if (isInvite)
                                    {
                                        // In invite mode two history entries are removed, and
                                        // isInvite is cleared so the next creation starts in
                                        // normal mode.
                                        removeFromHistoryStack();
                                        removeFromHistoryStackNoChecking();
                                        isInvite = false;
                                    }

                                    Intent intent = new Intent(ConferenceActivity.this, ConversationActivity.class);
                                    // The conversation screen is given the conference name under
                                    // the "conferenceName" key.
                                    intent.putExtra("conferenceName", conference.getName());
                                    startActivity(intent);
                                    finish();
                                }
                                else
                                {
                                    // Shown when flag is false or the room was not joined; the
                                    // temporary name and contacts are left in place, so the user
                                    // can try again.
                                    GUIUtils.createToast(ConferenceActivity.this, getString(R.string.could_not_create_conference));
                                }
                            }
                        });
                        task.execute();
                    }
                    else
                    {
                        GUIUtils.createToast(ConferenceActivity.this, getString(R.string.could_not_create_conference));
                    }
                }
                else
                {
                    GUIUtils.createToast(ConferenceActivity.this, getString(R.string.connection_problem));
                }
            }
        });
    }

    /**
     * Resets tmp name and delete all the tmp contacts
     */
    public static  void resetSettings()
    {
        // Static so it can clear the shared temporary state whether or not an instance is alive;
        // this class calls it after a successful creation and when back is pressed.
        ContactRoster.getInstance().removeAllTmps();
        tmpName = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        // Back clears the pending name and participants before leaving, so the next visit starts
        // empty, and returning true means the base handler does not also run.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            resetSettings();
            goBack();
            handled = true;
        }
        else
        {
            // Keys other than back are passed to the base activity, and its result is returned.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
