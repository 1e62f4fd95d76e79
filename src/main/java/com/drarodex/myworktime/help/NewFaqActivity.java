/*
 * Activity showing the FAQ as a local HTML page in a WebView and letting the user mail a PDF copy
 * of it. onCreate resolves the language, loads the matching asset page and records which asset PDF
 * to export. It also shows the icon of the preferred mail app on the export button. Tapping that
 * button copies the PDF from assets into the app's file directory and hands it to sendEmail.
 * sendEmail turns file names into FileProvider URIs and aims the intent at the mail app stored in
 * preferences, falling back to a chooser when that app doesn't resolve.
 */
package com.drarodex.myworktime.help;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.PInfo;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class NewFaqActivity extends AbsActivity implements View.OnClickListener {

    private String pdfFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_faq);
        WebView wv = findViewById(R.id.supportWv);
        String lang = manager.getAppLanguage();
        // The stored value do_nothing means no language was picked in the app, so the device
        // locale is used.
        if (lang.equals("do_nothing")) {
            lang = Locale.getDefault().getLanguage();
        }
        pdfFilePath = "FAQ.pdf";
        // PDF translations exist for de, fr, it, es and ca; any other language uses the root
        // FAQ.pdf. The HTML list below adds en and omits ca, so a ca user gets a localized PDF but
        // the default page.
        if (lang.equals("de") || lang.equals("fr") || lang.equals("it") || lang.equals("es") || lang.equals("ca")) {
            pdfFilePath = "raw-" + lang + "/FAQ.pdf";
        }


        ImageButton ib = findViewById(R.id.ib_faq_export);


        if (lang.equals("de") || lang.equals("en") || lang.equals("es") || lang.equals("fr") || lang.equals("it")) {
            wv.loadUrl("file:///android_asset/raw-" + lang + "/faq.htm");
        } else {
            wv.loadUrl("file:///android_asset/faq.htm");
        }

        wv.setBackgroundColor(0x00000000);
        WebSettings webSettings = wv.getSettings();
        // The pixel dimension is converted back to density-independent units before it is used as
        // the minimum font size.
        webSettings.setMinimumFontSize(dpFromPx(this.getResources().getDimensionPixelSize(R.dimen.textSizeMid)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setBuiltInZoomControls(true);
        }

        // Index 1 of the stored mail app entry is its package and index 2 its activity class, as
        // sendEmail also uses. With no matching PInfo the button keeps its layout icon.
        PInfo pinfo = Util.getPInfo(manager.getSelectedMailApp()[1], this);

        if (pinfo != null)
            ib.setImageDrawable(pinfo.icon);

        ib.setOnClickListener(this);
    }

    private int dpFromPx(float px) {
        // Divides by screen density and rounds half up: 27 px at density 2.0 gives 13.5 + 0.5 =
        // 14.0, cast to 14.
        return (int) (px / this.getResources().getDisplayMetrics().density + 0.5);
    }



    @Override
    protected void onResume() {
        view = findViewById(R.id.rootlinear);
        super.onResume();
    }

    public void onBackBtnClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ib_faq_export:
                sendMail();
                break;
        }
    }

    private void sendMail() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("**/**");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{PreferenceManager.getInstance(this).getEmail()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.FAQ_EMAIL_SUBJECT));

        try {
            InputStream inputStream = getResources().getAssets().open(pdfFilePath);


            // FileProvider shares only files on disk, so the asset is copied out first; the name
            // must match the one added to the list below.
            File outfile = new File(FileUtil.fileDir() + "FAQ.PDF");
            outfile.createNewFile();
            OutputStream output = new FileOutputStream(outfile);

            byte[] buffer = new byte[1024];
            int size = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((size = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            inputStream.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ArrayList<String> files = new ArrayList<String>();
        files.add("FAQ.PDF");
        sendEmail(this, files, getString(R.string.FAQ_EMAIL_SUBJECT),getString(R.string.FAQ_EMAIL_CONTENT)  );
    }
    protected void sendEmail(Context mContext, ArrayList<String> filesPath, String subject, String content) {
        PreferenceManager manager = PreferenceManager.getInstance(mContext);
        Intent intentMail = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intentMail.setType("**/**");
        intentMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{manager.getEmail()});
        intentMail.putExtra(Intent.EXTRA_SUBJECT,  subject);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        //convert from paths to Android friendly Parcelable Uri's
        for (String file : filesPath) {
            // Each name is resolved inside FileUtil.fileDir(). getUriForFile throws
            // IllegalArgumentException if the file lies outside the paths configured for that
            // provider authority.
            File attachmentFile = new File(FileUtil.fileDir() + "/" + file);
            Uri uri = FileProvider.getUriForFile(mContext, "com.drarodex.myworktime.provider", attachmentFile);
            uris.add(uri);
        }
        intentMail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        intentMail.putExtra(android.content.Intent.EXTRA_TEXT, content);
        String[] mailInfo = manager.getSelectedMailApp();
        // Naming the component sends straight to the preferred mail app; when isTargetAppExist
        // finds no match, a chooser is shown instead.
        intentMail.setClassName(mailInfo[1], mailInfo[2]);

        if (isTargetAppExist(mContext, intentMail, mailInfo[1], mailInfo[2])) {
            mContext.startActivity(intentMail);
        } else {
            mContext.startActivity(Intent.createChooser(intentMail, ""));
        }
    }
    /**
     * Queries the activities that can handle the intent and returns true only when one matches
     * both package and class name; an empty result gives false.
     */
    public static boolean isTargetAppExist(Context mContext, Intent intent, String packName, String className) {

        for (ResolveInfo info : mContext.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.equals(packName) && info.activityInfo.name.equals(className)) {
                return true;
            }
        }

        return false;
    }
}
