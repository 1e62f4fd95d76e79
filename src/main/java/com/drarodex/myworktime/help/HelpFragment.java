/*
 * Help screen fragment that inflates the help layout, shows a version label and sends taps on its
 * entries through a single click listener. From there each handler opens a web page, a child
 * activity or a feedback email. Most handlers start an ACTION_VIEW intent, using either a fixed
 * address or a language-specific one from Util. The store-page handler also records in the
 * inherited preference manager that the app was rated. onResume sets the inherited view field
 * before the superclass runs.
 */
package com.drarodex.myworktime.help;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarodex.myworktime.AbsFragment;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.Util;

import java.util.Locale;

public class HelpFragment extends AbsFragment
        implements View.OnClickListener {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv_version = view.findViewById(R.id.tv_version);


        // The version number is fixed text appended to the localized prefix, not read from the
        // package info.
        tv_version.setText(getString(R.string.version) + " 1.14");

        view.findViewById(R.id.tv_support).setOnClickListener(this);
        view.findViewById(R.id.tv_faq).setOnClickListener(this);
        view.findViewById(R.id.tv_google_play).setOnClickListener(this);
        view.findViewById(R.id.tv_purchase).setOnClickListener(this);
        view.findViewById(R.id.surveyMenu).setOnClickListener(this);
        view.findViewById(R.id.emailMenu).setOnClickListener(this);
        view.findViewById(R.id.visitFBMenu).setOnClickListener(this);
        view.findViewById(R.id.tv_privacy).setOnClickListener(this);
        view.findViewById(R.id.st_btn).setOnClickListener(this);

        // The survey entry keeps its click listener but is hidden, so its handler can't be reached
        // while it stays GONE.
        view.findViewById(R.id.surveyMenu).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // getView() is set once onCreateView has returned, which holds by onResume. The root
        // layout is stored in the inherited field before super.onResume runs so the superclass
        // sees it.
        view = getView().findViewById(R.id.rootlinear);
        super.onResume();
    }

    /**
     * The title argument has no effect; the intent is started unchanged.
     */
    private void startChildActivity(Intent intent, String activityTitle) {
        startActivity(intent);
    }

    public void onFawBtnClicked(View view) {
        // Util supplies the FAQ address matching the app's language.
        String helpUrl = Util.getFAQLangUrl(getActivity());
        Intent helpIntent = new Intent(Intent.ACTION_VIEW);
        helpIntent.setData(Uri.parse(helpUrl));
        startActivity(helpIntent);
    }

    public void onSupportBtnClicked(View view) {
        startChildActivity(new Intent(getActivity(), SupportActivity.class), "SupportActivity");
    }


    public void onPlayPageBtnClicked(View view) {
        Intent playPageIntent = new Intent(Intent.ACTION_VIEW);
        playPageIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.drarodex.myworktime"));
        startActivity(playPageIntent);
        // The rated flag is set once the store intent starts, whether or not the user actually
        // leaves a rating.
        manager.setAppRated(true);
    }

    public void onPrivacyPolicyBtnClicked(View view) {
        String privacy = Util.getPrivacyLangUrl(getActivity());
        Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
        privacyIntent.setData(Uri.parse(privacy));
        startActivity(privacyIntent);
    }

    public void onPurchaseBtnClicked(View view) {
        startChildActivity(new Intent(getActivity(), PurchaseActivity.class), "PurchaseActivity");
    }

    public void onSTBtnClicked(View view) {
        Intent helpIntent = new Intent(Intent.ACTION_VIEW);
        helpIntent.setData(Uri.parse(Util.getSTLink(getContext())));
        startActivity(helpIntent);
    }

    public void onSurveyMenuClicked(View view) {
        Intent survPageIntent = new Intent(Intent.ACTION_VIEW);
        survPageIntent.setData(Uri.parse("http://freeonlinesurveys.com/s.asp?sid=SURVEY_ID"));
        startActivity(survPageIntent);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; any id without a case is ignored.
        switch (view.getId()) {
            case R.id.tv_faq:
                onFawBtnClicked(view);
                break;
            case R.id.tv_google_play:
                onPlayPageBtnClicked(view);
                break;
            case R.id.tv_purchase:
                onPurchaseBtnClicked(view);
                break;
            case R.id.tv_support:
                onSupportBtnClicked(view);
                break;
            case R.id.surveyMenu:
                onSurveyMenuClicked(view);
                break;
            case R.id.emailMenu:
                sendEmail(view);
                break;
            case R.id.visitFBMenu:
                visitFBPager(view);
                break;
            case R.id.tv_privacy:
                onPrivacyPolicyBtnClicked(view);
                break;
            case R.id.st_btn:
                // This branch passes the inherited root view instead of the tapped one;
                // onSTBtnClicked does not read its argument.
                onSTBtnClicked(this.view);
                break;
        }
    }

    private void sendEmail(View v) {
        // The body has a localized prompt, blank lines for the user's own text, then a separator
        // and device details: OS version and build, API level, device, and model with product.
        String sugg_text = " \n" + getString(R.string.kSuuportUserInputText);
        sugg_text = sugg_text + "\n \n\n \n \n \n" + "\n -------------------------------- \n" + "\n Debug-Device-info:";
        sugg_text = sugg_text + "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        sugg_text = sugg_text + "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
        sugg_text = sugg_text + "\n Device: " + android.os.Build.DEVICE;
        sugg_text = sugg_text + "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";


        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pi;
        try {
            // Flag 0 asks for basic package info only. If the lookup fails, the app version lines
            // are left out and the email is still composed.
            pi = pm.getPackageInfo(getActivity().getPackageName(), 0);

            sugg_text = sugg_text + "\n App Version:" + pi.versionName + "\n VersionCode:" + pi.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail addresses.
        Intent intentMail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "feedback@app-support.example"));
        intentMail.putExtra(Intent.EXTRA_TEXT, sugg_text);
        intentMail.putExtra(Intent.EXTRA_SUBJECT, "App Feedback (Android)");
        startActivity(Intent.createChooser(intentMail, sugg_text));


    }

    private void visitFBPager(View view) {
        Intent fbIntent = new Intent(Intent.ACTION_VIEW);
        // Only the German language code selects the German page; every other language gets the
        // default page.
        if (Locale.getDefault().getLanguage().equals("de")) {
            fbIntent.setData(Uri.parse("https://www.facebook.com/example-page-de/?fref=ts"));
        } else {
            fbIntent.setData(Uri.parse("https://www.facebook.com/example-page/?fref=ts"));
        }
        startActivity(fbIntent);

    }

}
