/*
 * Dropbox sign-in bookkeeping for subclasses. onResume stores any credential the sign-in returned
 * and starts the shared client with it. hasToken reads the stored credential back through
 * DropboxFactoryHelper, and unlink clears both the stored credential and the client.
 */
package com.drarodex.myworktime;

import com.drarodex.myworktime.utils.dropbox.DropboxClientFactory;
import com.drarodex.myworktime.utils.dropbox.DropboxFactoryHelper;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;

/**
 * Base of the Dropbox screen: keeps the credential that Dropbox's sign-in hands back (prefs
 * "dropbox-myovertime", key "credential", as JSON) and tells whether one is stored.
 */
public abstract class BaseDropboxActivity extends AbsFragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Non-null once the user has come back from a successful sign-in.
        DbxCredential credential = Auth.getDbxCredential();
        if (credential != null) {
            // commit writes synchronously, unlike apply, so the credential is on disk before the
            // client is built from it.
            getSharedPreferences("dropbox-myovertime", MODE_PRIVATE).edit()
                    .putString("credential", DbxCredential.Writer.writeToString(credential)).commit();
            DropboxClientFactory.init(credential);
        }
    }

    protected boolean hasToken() {
        // Only checks that a credential is stored, not that Dropbox still accepts it.
        return DropboxFactoryHelper.getLocalCredential(this) != null;
    }

    /** Forgets the account on this device only; the token is not revoked at Dropbox. */
    protected void unlink() {
        getSharedPreferences("dropbox-myovertime", MODE_PRIVATE).edit().remove("credential").commit();
        DropboxClientFactory.clear();
        // The sign-in result stays in this static field, and would otherwise be stored again on
        // the next onResume.
        AuthActivity.result = null;
    }
}
