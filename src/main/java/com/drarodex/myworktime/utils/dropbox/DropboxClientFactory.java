package com.drarodex.myworktime.utils.dropbox;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the app's one Dropbox client, built from the stored credential. getClient() is null until
 * init() has run.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(DbxCredential credential) {
        DbxRequestConfig config = DbxRequestConfig.newBuilder("My Worktime/1.08")
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
        // Without the "host" preference the client talks to Dropbox's own hosts. A value such as
        // "127.0.0.1:8443" sends every request to that one server instead (a stand-in for tests).
        // Only the Dropbox-host client can refresh an expiring token, because the SDK offers no
        // public constructor taking both a credential and a host.
        String host = MyOvertimeApplication.get().getSharedPreferences("dropbox-myovertime", 0).getString("host", null);
        if (host == null) {
            sDbxClient = new DbxClientV2(config, credential);
        } else {
            sDbxClient = new DbxClientV2(config, credential.getAccessToken(), new DbxHost(host, host, host, host));
        }
    }

    public static DbxClientV2 getClient() {
        return sDbxClient;
    }

    /** Forgets the client, so nothing is uploaded with an unlinked account. */
    public static void clear() {
        sDbxClient = null;
    }
}
