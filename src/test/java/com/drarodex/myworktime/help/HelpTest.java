/*
 * Tests of the Help drawer item and what it opens. Its rows start browser intents, mail choosers
 * or activities, the support page routes its links, and the FAQ loads a bundled page per language
 * and mails its PDF. Robolectric records started activities. tap, view, chosen and export take the
 * next recorded intent and unwrap it. Because getNextStartedActivity consumes each intent, every
 * tap is followed by exactly one read. asset and read load bundled files for byte comparisons.
 */
package com.drarodex.myworktime.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;


import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.settings.EditOvertimeActActivity;
import com.drarodex.myworktime.settings.OvertimeActListActivity;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The Help drawer item and what it opens: its rows, the support page and the FAQ with its PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpRowsOpenTheirPagesAndRatingMarksTheAppRated() throws Exception {
        MainActivity main = openHelp();
        // The help screen shows the app version and keeps the survey row hidden.
        assertEquals("Version 1.14", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.surveyMenu).getVisibility());

        assertEquals(Util.getFAQLangUrl(main), view(tap(main, R.id.tv_faq)));
        assertEquals(Util.getPrivacyLangUrl(main), view(tap(main, R.id.tv_privacy)));
        assertEquals(Util.getSTLink(main), view(tap(main, R.id.st_btn)));
        assertTrue(view(tap(main, R.id.visitFBMenu)).startsWith("https://www.facebook.com/"));

        PreferenceManager manager = PreferenceManager.getInstance(main);
        // The rated flag is false until the store row is tapped, and true after it.
        assertFalse(manager.isAppRated());
        assertEquals("https://play.google.com/store/apps/details?id=com.drarodex.myworktime",
                view(tap(main, R.id.tv_google_play)));
        assertTrue(manager.isAppRated());

        assertEquals(SupportActivity.class.getName(), tap(main, R.id.tv_support).getComponent().getClassName());
        assertEquals(PurchaseActivity.class.getName(), tap(main, R.id.tv_purchase).getComponent().getClassName());
    }

    @Test
    public void feedbackMailCarriesTheDeviceInfo() throws Exception {
        MainActivity main = openHelp();
        // The feedback row starts a chooser that wraps a SENDTO mail intent. The body carries the
        // API level Robolectric runs at and the app version.
        Intent mail = chosen(tap(main, R.id.emailMenu));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@app-support.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("OS API Level: 35") && body.contains("App Version:1.14"));
    }

    @Test
    public void supportPageLoadsTheSupportUrlAndTurnsMailLinksIntoAMail() throws Exception {
        MainActivity main = openHelp();
        main.findViewById(R.id.tv_support).performClick();
        SupportActivity support = AppLauncher.follow(main, SupportActivity.class);
        // On the support page the back button is shown and the done button is not.
        assertTrue(support.findViewById(R.id.backBtn).isShown());
        assertFalse(support.findViewById(R.id.doneBtn).isShown());
        WebView web = support.findViewById(R.id.supportWv);
        assertEquals(Util.getSupportLangUrl(support), shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A mail link is handled by the app: it returns true and starts a chooser with a SEND mail
        // that holds device info.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@myworktime.example.com"));
        Intent mail = chosen(shadowOf(support).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Debug-Device-info"));

        // Other links are handled too: they open through a view intent instead of inside the web
        // view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://myworktime.example.com/other"));
        assertEquals("https://myworktime.example.com/other", view(shadowOf(support).getNextStartedActivity()));

        support.findViewById(R.id.backBtn).performClick();
        // Back finishes the support activity.
        assertTrue(support.isFinishing());
    }

    @Test
    public void faqShowsTheBundledPageAndMailsItsPdf() throws Exception {
        MainActivity main = AppLauncher.start();
        // The FAQ is reached from settings: define activities, the first activity, then the info
        // label in its editor.
        AppLauncher.drawer(main, R.id.action_settings);
        main.findViewById(R.id.btn_define_activities).performClick();
        OvertimeActListActivity list = AppLauncher.follow(main, OvertimeActListActivity.class);
        ListView activities = list.findViewById(R.id.activityList);
        activities.performItemClick(activities.getChildAt(0), 0, activities.getItemIdAtPosition(0));
        EditOvertimeActActivity editor = AppLauncher.follow(list, EditOvertimeActActivity.class);
        withText(editor, R.string.lt_scr_info).performClick();
        NewFaqActivity faq = AppLauncher.follow(editor, NewFaqActivity.class);

        WebView web = faq.findViewById(R.id.supportWv);
        // For English the page loads from raw-en, and the asset check proves it holds the FAQ
        // text.
        assertEquals("file:///android_asset/raw-en/faq.htm", shadowOf(web).getLastLoadedUrl());
        assertTrue(new String(asset(faq, "raw-en/faq.htm"), "UTF-8").contains("<h3>How do I record my working time?</h3>"));

        // Export copies the bundled PDF to FAQ.PDF in the app folder and shares it as one content
        // URI in a chooser. The copy must match the asset byte for byte.
        Intent mail = export(faq);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(faq.getString(R.string.FAQ_EMAIL_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("content://com.drarodex.myworktime.provider/myworktime/FAQ.PDF", files.get(0).toString());
        assertArrayEquals(asset(faq, "FAQ.pdf"), read(new FileInputStream(FileUtil.fileDir() + "FAQ.PDF")));

        // With the chosen mail app installed, the mail goes straight to it.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // The ResolveInfo makes the selected mail app resolvable. The selected-mail preference
        // (name, package, class) then makes export start it directly, without a chooser.
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = mailApp.getPackageName();
        installed.activityInfo.name = mailApp.getClassName();
        shadowOf(faq.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("**/**").setComponent(mailApp), installed);
        PreferenceManager.getInstance(faq).setSelectedMailApp(
                new String[]{"Mail", mailApp.getPackageName(), mailApp.getClassName()});
        faq.findViewById(R.id.ib_faq_export).performClick();
        Intent direct = shadowOf(faq).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, direct.getAction());
        assertEquals(mailApp, direct.getComponent());
    }

    @Test
    public void eachAppLanguageGetsItsFaqPageAndPdf() throws Exception {
        // Each case gives the language, the expected page asset and the expected PDF asset.
        // Catalan and Japanese load the page at the asset root. Catalan has its own PDF. English
        // and Japanese share the PDF at the root.
        String[][] cases = {
                {"de", "raw-de/faq.htm", "raw-de/FAQ.pdf"},
                {"fr", "raw-fr/faq.htm", "raw-fr/FAQ.pdf"},
                {"it", "raw-it/faq.htm", "raw-it/FAQ.pdf"},
                {"es", "raw-es/faq.htm", "raw-es/FAQ.pdf"},
                {"ca", "faq.htm", "raw-ca/FAQ.pdf"},
                {"en", "raw-en/faq.htm", "FAQ.pdf"},
                {"ja", "faq.htm", "FAQ.pdf"},
        };
        for (String[] c : cases) {
            // The language is set before the activity is built, so the page is picked from it.
            // Every case builds a new activity.
            PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setAppLanguage(c[0]);
            NewFaqActivity faq = Robolectric.buildActivity(NewFaqActivity.class).setup().get();
            WebView web = faq.findViewById(R.id.supportWv);
            assertEquals(c[0], "file:///android_asset/" + c[1], shadowOf(web).getLastLoadedUrl());
            assertTrue(c[0], asset(faq, c[1]).length > 0);
            export(faq);
            // Each export overwrites FAQ.PDF, so the file must equal the current language's PDF.
            assertArrayEquals(c[0], asset(faq, c[2]), read(new FileInputStream(FileUtil.fileDir() + "FAQ.PDF")));
        }
    }

    private static MainActivity openHelp() throws InterruptedException {
        MainActivity main = AppLauncher.start();
        AppLauncher.drawer(main, R.id.action_help);
        return main;
    }

    /** Taps a row of the help screen and returns the intent it started. */
    private static Intent tap(MainActivity main, int id) {
        // The looper is idled so a start posted by the click is recorded. The result is null if
        // nothing started.
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The address of a browser intent. */
    private static String view(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** The intent inside a chooser. */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Taps the FAQ's export button and returns the mail intent (no mail app here: in a chooser). */
    private static Intent export(NewFaqActivity faq) {
        faq.findViewById(R.id.ib_faq_export).performClick();
        return chosen(shadowOf(faq).getNextStartedActivity());
    }

    private static View withText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view must show the text; none or duplicates fail the test.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static byte[] asset(Activity activity, String path) throws IOException {
        return read(activity.getAssets().open(path));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 (or 0), then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
