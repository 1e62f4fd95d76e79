/*
 * Restores a saved Dropbox credential from shared preferences and, if one is found, passes it to
 * DropboxClientFactory so the client is ready after the app resumes. dropBoxCheckOnResume calls
 * getLocalCredential and initializes the client only when the result is not null.
 */
package com.drarodex.myworktime.utils.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;

public class DropboxFactoryHelper {
    public static void dropBoxCheckOnResume(Context context) {
        DbxCredential localCredential = getLocalCredential(context);
        if (localCredential != null) {
            initAndLoadData(localCredential);
        }
    }

    private static void initAndLoadData(DbxCredential localCredential) {
        DropboxClientFactory.init(localCredential);
    }

    public static DbxCredential getLocalCredential(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("dropbox-myovertime", 0);
        String credential = sharedPreferences.getString("credential", null);
        // A missing preference returns null, and so does a stored string that fails to parse. In
        // both cases dropBoxCheckOnResume skips initialization.
        if (credential == null) {
            return null;
        }
        try {
            return DbxCredential.Reader.readFully(credential);
        } catch (JsonReadException e) {
            e.printStackTrace();
            return null;
        }
    }

}
