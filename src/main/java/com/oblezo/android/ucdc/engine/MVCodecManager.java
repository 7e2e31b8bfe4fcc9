/*
 * Keeps an ordered, user-editable list of codecs, each a SupportedCodec with an enabled flag. The
 * list is stored in a private SharedPreferences file, and the enabled codecs are pushed to
 * SIPAdapter. It exists both as the static userCodecList and in preferences. In preferences, each
 * field sits under a key name followed by the codec's index, and NR_OF_CODECS gives how many
 * indices are valid. A dirty flag records that the list was saved through saveUserCodecList.
 * mergeAvailableCodecs uses that flag to either reconcile the saved list with SIPAdapter's current
 * codecs or discard it.
 */
package com.oblezo.android.ucdc.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to obtain and save to the shared preferences the available codec.
 */

public class MVCodecManager {

    private static final String USERCODEC_LIST = "usercodec_list";
    /**
     * Governs reads. Only indices 0 to this count minus one are loaded, whatever else remains in
     * the file.
     */
    private static final String NR_OF_CODECS = "NR_OF_CODECS";

    /**
     * Per-codec key prefixes with the codec's position appended: the first codec's MIME is stored
     * under MIME0, the second under MIME1.
     */
    private static final String MIME = "MIME";
    private static final String CLOCK_RATE = "CLOCK_RATE";
    private static final String CHANNELS = "CHANNELS";
    private static final String PREFERRED_PT = "PREFERRED_PT";
    private static final String FMTP = "FMTP";
    private static final String IS_OPTIONAL_FMTP = "IS_OPTIONAL_FMTP";
    private static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
    private static final String ATTRIBUTE_VALUE = "ATTRIBUTE_VALUE";
    private static final String PTIME = "PTIME";
    private static final String TCP_SETUP = "TCP_SETUP";
    private static final String IS_NEW_TCP_CONNECTION = "IS_NEW_TCP_CONNECTION";
    private static final String IS_ENABLED = "IS_ENABLED";
    /**
     * Set true only by saveUserCodecList and set false only by resetList. A missing key reads as
     * false.
     */
    private static final String DIRTY = "dirty";

    /**
     * Created when the class is first loaded, so AndroidAdapter must already hold a context by
     * then. A single editor serves every write, and each method commits its own changes.
     */
    private static SharedPreferences sharedPreferences = AndroidAdapter.getContext().getSharedPreferences(USERCODEC_LIST, Context.MODE_PRIVATE);
    private static SharedPreferences.Editor editor = sharedPreferences.edit();
    /**
     * getUserCodecList returns this same object, so callers see it cleared and refilled by later
     * calls, until mergeAvailableCodecs replaces it with a new list.
     */
    private static ArrayList<UserSupportedCodec> userCodecList = new ArrayList<UserSupportedCodec>();

    // this method will populate the list with the codecs available if
    // nothing is pre-saved in shared preferences (manually or otherwise).
    public static ArrayList<UserSupportedCodec> getUserCodecList() {
        // retrieve list from 'sharedPreferences'
        retrieveCodecList(userCodecList);

        // in here we populate the list in the same order the codecs are prioritized in SIP Adapter.
        if (userCodecList.size() <= 0) {
            // every available codec starts enabled
            for (int i = 0; i < SIPAdapter.getCodecList().size(); i++) {
                // Reached when nothing is saved (count zero). Each SIPAdapter codec is wrapped in
                // SIPAdapter's order, enabled, and persisted through saveList only, so
                // SIPAdapter's codecs and the dirty flag are left untouched.
                UserSupportedCodec tempCodec = new UserSupportedCodec();
                tempCodec.setCodec(SIPAdapter.getCodecList().get(i));
                tempCodec.setEnabled(true);

                userCodecList.add(tempCodec);
            }
            
            // save fresh array
            saveList();
        }

        // This is the shared static list, not a copy.
        return userCodecList;
    }

    private static boolean isDirty() {
        return sharedPreferences.getBoolean(DIRTY, false);
    }

    // this method will merge the available codecs differences.
    public static void mergeAvailableCodecs() {
        // Dirty: the saved list is rebuilt against SIPAdapter's current codecs, matching by MIME
        // string only. For example, saved [A off, B on] with available [B, C] gives [B on, C on].
        // A is dropped because no available codec has its MIME, B keeps its saved settings and
        // position, and C is appended enabled.
        if (isDirty()) {
            ArrayList<UserSupportedCodec> mergedList = new ArrayList<UserSupportedCodec>();
            retrieveCodecList(userCodecList);

            // retain the codecs still available.
            for (UserSupportedCodec codec : userCodecList) {
                if ((availableCodecListContainsCodec(codec))) {
                    mergedList.add(codec);
                }
            }
            // scan available codecs for any new items
            // add elements to the mergedList
            for (int nr = 0; nr < SIPAdapter.getCodecList().size(); nr++) {
                SupportedCodec tempCodec = SIPAdapter.getCodecList().get(nr);
                boolean doesContain = userCodecListContainsCodec(tempCodec);

                if (!doesContain) {
                    UserSupportedCodec fillCodec = new UserSupportedCodec();
                    fillCodec.setCodec(tempCodec);
                    fillCodec.setEnabled(true);
                    mergedList.add(fillCodec);
                }
            }

            // Saving through saveUserCodecList also pushes the merged enabled codecs to SIPAdapter
            // and leaves the dirty flag set.
            userCodecList = mergedList;
            saveUserCodecList();
        }
        // user codec list was not manually modified.
        else {
            // Not dirty: the saved count is zeroed and the in-memory list emptied, so the next
            // getUserCodecList reseeds from SIPAdapter's current codecs. Old per-index entries
            // stay in the file but are never read.
            editor.putInt(NR_OF_CODECS, 0);
            editor.commit();
            userCodecList.clear();
        }
    }

    /**
     * Linear search by MIME over SIPAdapter's codecs. An empty available list gives false.
     */
    private static boolean availableCodecListContainsCodec(UserSupportedCodec codec) {
        boolean method_result_p = false;
        for (SupportedCodec availableCodec : SIPAdapter.getCodecList()) {
            if (codec.getCodec().getMime().equals(availableCodec.getMime())) {
                method_result_p = true;
                break;
            }
        }

        return method_result_p;
    }

    /**
     * Searches the static userCodecList, which during a merge still holds the saved list rather
     * than mergedList.
     */
    private static boolean userCodecListContainsCodec(SupportedCodec codec) {
        boolean method_result_p = false;
        for (UserSupportedCodec userCodec : userCodecList) {
            if (userCodec.getCodec().getMime().equals(codec.getMime())) {
                method_result_p = true;
                break;
            }
        }

        return method_result_p;
    }

    private static void setDirty(boolean dirty) {
        editor.putBoolean(DIRTY, dirty);
        editor.commit();
    }

    // this method will reset the existing list to its default values
    public static void resetList() {
        // clear user codec list
        editor.putInt(NR_OF_CODECS, 0);
        editor.commit();
        // Unlike the non-dirty path in mergeAvailableCodecs, this also resets SIPAdapter's codecs
        // and clears the dirty flag, so the next getUserCodecList seeds from whatever SIPAdapter
        // reports afterwards.
        userCodecList.clear();
        // reset available codecs as well
        SIPAdapter.setCodecs();
        setDirty(false);
    }

    /**
     * Writes the count and then every field of each codec under keys indexed from 0. When the list
     * has shrunk, entries at higher indices stay in the file unread.
     */
    private static void saveList() {
        editor.putInt(NR_OF_CODECS, userCodecList.size());

        int index = 0;
        for (UserSupportedCodec tempCodec : userCodecList) {
            editor.putString(MIME + index, tempCodec.getCodec().getMime());
            editor.putInt(CLOCK_RATE + index, tempCodec.getCodec().getClockRate());
            editor.putInt(CHANNELS + index, tempCodec.getCodec().getChannels());
            editor.putInt(PREFERRED_PT + index, tempCodec.getCodec().getPreferredPt());
            editor.putString(FMTP + index, tempCodec.getCodec().getFmtp());
            editor.putBoolean(IS_OPTIONAL_FMTP + index, tempCodec.getCodec().isOptionalFmtp());
            editor.putString(ATTRIBUTE_NAME + index, tempCodec.getCodec().getAttributeName());
            editor.putString(ATTRIBUTE_VALUE + index, tempCodec.getCodec().getAttributeValue());
            editor.putInt(PTIME + index, tempCodec.getCodec().getPTime());
            // Putting a null string removes the key in SharedPreferences, so a missing TCP setup
            // leaves no entry.
            if (tempCodec.getCodec().getTCPSetup() != null) {
                editor.putString(TCP_SETUP + index, tempCodec.getCodec().getTCPSetup().toString());
            } else {
                editor.putString(TCP_SETUP + index, null);
            }
            editor.putBoolean(IS_NEW_TCP_CONNECTION + index, tempCodec.getCodec().isNewTcpConnection());
            editor.putBoolean(IS_ENABLED + index, tempCodec.isEnabled());

            index++;
        }

		// commit the changes
        editor.commit();
    }

    /**
     * Saves first, then hands SIPAdapter only the enabled codecs in list order. For example, [A
     * on, B off, C on] gives [A, C]. The DTMF list is copied before setCodecs and passed back
     * after it, so the values restored are those from before the codec change.
     */
    public static void saveUserCodecList() {
        // update saved entries
        saveList();
        // now send the new 'rtp codec list' to 'com.oblezo.sdp'
        ArrayList<SupportedCodec> codecs = new ArrayList<SupportedCodec>();
        for (UserSupportedCodec tempCodec : userCodecList) {
            if (tempCodec.isEnabled()) {
                codecs.add(tempCodec.getCodec());
            }
        }

        // keep dtmf codecs same as it currently is
        List<SupportedCodec> dtmfCodecs = SIPAdapter.getDtmfCodecList();
        List<SupportedCodec> tempDtmfList = new ArrayList<SupportedCodec>();
        for (SupportedCodec tc : dtmfCodecs) {
            tempDtmfList.add(tc);
        }

        SIPAdapter.setCodecs(codecs);
        SIPAdapter.setDtmfCodecs(tempDtmfList);
        // mark the list as manually modified
        setDirty(true);
    }

    /**
     * Clears the given list, which callers pass as the static field, and refills it from
     * preferences. Missing entries fall back to null strings, zero numbers, a ptime of 20 and
     * enabled true.
     */
    private static void retrieveCodecList(ArrayList<UserSupportedCodec> userCodecList) {
        userCodecList.clear();
        String mime;
        int clockRate, channels, preferredPt, ptime;
        String fmtp;
        boolean isOptionalFmtp;
        String attributeName;
        String attributeValue;
        SupportedCodec tempCodec;
        UserSupportedCodec wrapCodec;
        boolean enabled;
        int nrOfCodecs = sharedPreferences.getInt(NR_OF_CODECS, 0);
        for (int nr = 0; nr < nrOfCodecs; nr++) {
            wrapCodec = new UserSupportedCodec();

            mime = sharedPreferences.getString(MIME + nr, null);
            clockRate = sharedPreferences.getInt(CLOCK_RATE + nr, 0);
            channels = sharedPreferences.getInt(CHANNELS + nr, 0);
            preferredPt = sharedPreferences.getInt(PREFERRED_PT + nr, 0);
            fmtp = sharedPreferences.getString(FMTP + nr, null);
            isOptionalFmtp = sharedPreferences.getBoolean(IS_OPTIONAL_FMTP + nr, false);
            attributeName = sharedPreferences.getString(ATTRIBUTE_NAME + nr, null);
            attributeValue = sharedPreferences.getString(ATTRIBUTE_VALUE + nr, null);
            ptime = sharedPreferences.getInt(PTIME + nr, 20);

            tempCodec = new SupportedCodec(mime, clockRate, channels, preferredPt, fmtp, isOptionalFmtp);
            tempCodec.setAttribute(attributeName, attributeValue);
            tempCodec.setPTime(ptime);

            wrapCodec.setCodec(tempCodec);
            // read codec state
            enabled = sharedPreferences.getBoolean(IS_ENABLED + nr, true);
            wrapCodec.setEnabled(enabled);

            userCodecList.add(wrapCodec);
        }
    }
}
