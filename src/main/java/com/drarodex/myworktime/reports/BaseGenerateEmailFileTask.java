/*
 * Base AsyncTask for report tasks, with helpers that email generated files. sendEmail and
 * sendMultipleFile build FileProvider URIs for files under FileUtil.fileDir() and send them with
 * SEND_MULTIPLE. sendEmail aims at the mail app stored in preferences, while sendMultipleFile aims
 * at the last Gmail-like activity found; each falls back to a chooser. sendSingleFile sends one
 * given Uri through a chooser. All three address the mail to PreferenceManager.getEmail().
 */
package com.drarodex.myworktime.reports;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseGenerateEmailFileTask extends AsyncTask<Void, Integer, Void> {

    /**
     * The parameter named email becomes the subject and account becomes the body text.
     */
    protected void sendEmail(Context context, ArrayList<String> csvFiles, String email, String account) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance(context);
        Intent email_ = new Intent("android.intent.action.SEND_MULTIPLE");
        email_.setType("**/**");

        email_.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{preferenceManager.getEmail()});
        email_.putExtra(Intent.EXTRA_SUBJECT, email);

        ArrayList<Uri> uris = new ArrayList<>();
        for (String file : csvFiles) {
            // The name is appended straight to fileDir(), so fileDir() must end with a separator;
            // the authority string must match the provider declared in the manifest, or
            // getUriForFile throws IllegalArgumentException.
            File fileIn = new File(FileUtil.fileDir() + file);
            Uri uri = FileProvider.getUriForFile(context, "com.drarodex.myworktime.provider", fileIn);
            uris.add(uri);
        }

        email_.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        email_.putExtra(android.content.Intent.EXTRA_TEXT, account);
        String[] selectedMailApp = preferenceManager.getSelectedMailApp();
        // The stored array must hold at least three entries: index 1 is the package and index 2
        // the activity class, while index 0 is not read here.
        email_.setClassName(selectedMailApp[1], selectedMailApp[2]);
        if (isTargetAppExist(context, email_, selectedMailApp[1], selectedMailApp[2])) {
            context.startActivity(email_);
        } else {
            // Clearing the explicit component lets the chooser list every app that handles the
            // intent.
            email_.setComponent(null);
            context.startActivity(Intent.createChooser(email_, ""));
        }
    }

    /**
     * Returns true only if an activity resolving the intent has exactly the given package and
     * class name; an empty result list gives false.
     */
    public static boolean isTargetAppExist(Context act, Intent tempIntent, String packageName, String className) {
        List<ResolveInfo> resolveInfos = act.getPackageManager().queryIntentActivities(tempIntent, 0);
        for (ResolveInfo resInfo: resolveInfos) {
            if (resInfo.activityInfo.packageName.equals(packageName) && resInfo.activityInfo.name.equals(className))
                return true;
        }
        return false;
    }

    protected void sendSingleFile(Context context, Uri uri) {
        Intent email = new Intent(Intent.ACTION_SEND);
        // set the type to 'email'

        email.setType("message/rfc822");

        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{PreferenceManager.getInstance(context).getEmail()});
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.ACTIVITY_BALANCE_EMAIL_SUBJECT));
        email.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.ACTIVITY_BALANCE_EMAIL_CONTENT));
        // the attachment
        email.putExtra(Intent.EXTRA_STREAM, uri);
        // start the activity
        context.startActivity(Intent.createChooser(email, ""));
    }


    protected void sendMultipleFile(Context context, ArrayList<String> fileNames) {
        Intent email = new Intent("android.intent.action.SEND_MULTIPLE");
        email.setType("**/**");

        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{PreferenceManager.getInstance(context).getEmail()});
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.ACTIVITY_BALANCE_EMAIL_SUBJECT));

        ArrayList<Uri> uris = new ArrayList<>();
        for (String file : fileNames) {
            Uri uri;
            // Uses FileProvider URIs, like sendEmail.
            File fileIn = new File(FileUtil.fileDir() + file);
            uri = FileProvider.getUriForFile(context, "com.drarodex.myworktime.provider", fileIn);
            uris.add(uri);
        }

        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        email.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.ACTIVITY_BALANCE_EMAIL_CONTENT));
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(email, 0);
        // prefer the last matching Gmail activity, if any
        ResolveInfo gmailInfo = null;
        for (ResolveInfo info : resInfos) {
            // The loop keeps overwriting, so the last match wins; a package ending in ".gm" or a
            // class name containing "gmail" in any case counts as a match.
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                gmailInfo = info;
        }

        if (gmailInfo != null) {
            email.setClassName(gmailInfo.activityInfo.packageName, gmailInfo.activityInfo.name);
        }
        // With no match the component stays unset and a chooser is shown.
        if (gmailInfo == null) {
            context.startActivity(Intent.createChooser(email, ""));
        } else {
            context.startActivity(email);
        }
    }
}
