/*
 * Supplies contact-photo cursors for contacts by asking the contacts table for the requested photo
 * ids, scoped to the current local XMPP account id.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.ucdc.engine.XMPPAdapter;

import java.util.ArrayList;

public class BSPhotoLoader implements ContactPhotoLoader.PhotoLoader {
  
    @Override
    public Cursor loadPhoto(Context context, ArrayList<String> photoIds) {
        return ContactsTable.getPictures(photoIds, XMPPAdapter.getLocalJid());
    }
    
}
