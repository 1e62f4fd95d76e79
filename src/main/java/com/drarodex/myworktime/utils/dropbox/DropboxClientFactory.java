/*
 * Builds the one Dropbox client the app uses and keeps it in a static field. init replaces any
 * earlier client and clear drops it again. Requests go through OkHttp, and when the server
 * preference is set an interceptor sends every request to another host and port.
 */
package com.drarodex.myworktime.utils.dropbox;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Holds the app's one Dropbox client, built from the stored credential. getClient() is null until
 * init() has run.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(DbxCredential credential) {
        // Starts from the Dropbox SDK's own default builder, so its settings stay in place under
        // the added interceptor.
        OkHttpClient.Builder httpClient = OkHttp3Requestor.defaultOkHttpClientBuilder();
        // Without the "server" preference requests go to Dropbox's own hosts. A value such as
        // "127.0.0.1:8443" sends every request (api and content host alike) to that one server
        // instead, a stand-in for tests.
        String server = MyOvertimeApplication.get().getSharedPreferences("dropbox-myovertime", 0).getString("server", null);
        if (server != null) {
            // The https scheme is fixed and a trailing "/" is added, so the preference holds only
            // a host and an optional port. HttpUrl.get throws on a malformed value.
            HttpUrl to = HttpUrl.get("https://" + server + "/");
            // Only host and port are rewritten; the scheme, path, query and headers stay as the
            // SDK built them.
            httpClient.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder().host(to.host()).port(to.port()).build()).build()));
        }
        DbxRequestConfig config = DbxRequestConfig.newBuilder("My Worktime/1.08")
                .withHttpRequestor(new OkHttp3Requestor(httpClient.build())).build();
        // Replaces any earlier client. Code that still holds the old client keeps using it and its
        // credential.
        sDbxClient = new DbxClientV2(config, credential);
    }

    public static DbxClientV2 getClient() {
        return sDbxClient;
    }

    /** Forgets the client, so nothing is uploaded with an unlinked account. */
    public static void clear() {
        sDbxClient = null;
    }
}
