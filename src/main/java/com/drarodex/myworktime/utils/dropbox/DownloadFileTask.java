/*
 * Runs one Dropbox download off the UI thread. doInBackground streams the requested revision into
 * a temporary file in the app folder and renames it over the target; onPostExecute then reports
 * the outcome on the UI thread. The two methods share mException, so the error path is chosen by
 * whether an exception was stored, not by whether the result is null.
 */
package com.drarodex.myworktime.utils.dropbox;

import android.os.AsyncTask;

import com.drarodex.myworktime.utils.FileUtil;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads a Dropbox file into the app folder (FileUtil.fileDir(), same name) in the background
 * and hands the local file, or the error, to the callback on the UI thread.
 */
public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Written in the background and read in onPostExecute. AsyncTask runs these two in order, one
     * after the other.
     */
    private Exception mException;

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    public DownloadFileTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        // Only the first metadata is used; any further ones are ignored.
        FileMetadata metadata = params[0];
        File file = new File(FileUtil.fileDir(), metadata.getName());
        // An existing file of the same name is replaced.
        File tmp = null;
        try {
            // The temporary file sits in the same folder, so the final rename stays on one file
            // system. A failed download never leaves a half-written file under the real name.
            tmp = File.createTempFile("download", ".tmp", new File(FileUtil.fileDir()));
            try (OutputStream outputStream = new FileOutputStream(tmp)) {
                // The download is by lower-case path and revision, so the bytes are exactly the
                // listed revision even if the file has changed since.
                mDbxClient.files().download(metadata.getPathLower(), metadata.getRev()).download(outputStream);
            }
            // renameTo reports failure only by returning false. Turning that into an IOException
            // sends it through the same cleanup and error callback.
            if (!tmp.renameTo(file)) {
                throw new IOException("Could not replace " + file);
            }
            return file;
        } catch (DbxException | IOException e) {
            mException = e;
            if (tmp != null) {
                tmp.delete();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }
}
