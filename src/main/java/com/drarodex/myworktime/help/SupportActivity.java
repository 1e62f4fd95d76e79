/*
 * Shows a localized support page in a WebView and sends its links out of the app. mailto: links
 * become an ACTION_SEND feedback email prefilled with a prompt plus device and app details; it
 * goes straight to a Gmail activity when one is found, otherwise through a chooser. Every other
 * link opens in an external viewer. When launched with KEY_FROM_SPLASH, a Done button replaces
 * Back and leads on to MainActivity, passing along the timeSheet_deleted flag it received.
 */
package com.drarodex.myworktime.help;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.Util;

import java.util.List;

public class SupportActivity extends AbsActivity {
  public static final String KEY_FROM_SPLASH = "key_splash";
  /**
   * Read from the launching intent and handed on unchanged to MainActivity when Done is pressed.
   */
  private boolean timeSheetDeleted = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.support);
    Bundle data = getIntent().getExtras();
    boolean fromSplash = false;
    if (data != null) {
      fromSplash = data.getBoolean(KEY_FROM_SPLASH);
      timeSheetDeleted = data.getBoolean("timeSheet_deleted", false);
    }
    View backBtn = findViewById(R.id.backBtn);
    View doneBtn = findViewById(R.id.doneBtn);
    // Without extras fromSplash stays false, so Back is shown.
    if (fromSplash) {
      doneBtn.setVisibility(View.VISIBLE);
      backBtn.setVisibility(View.GONE);
    } else {
      doneBtn.setVisibility(View.GONE);
      backBtn.setVisibility(View.VISIBLE);
    }
    final WebView supportWv = findViewById(R.id.supportWv);
    supportWv.loadUrl(Util.getSupportLangUrl(this));
    // Fully transparent, so the layout behind the page shows through.
    supportWv.setBackgroundColor(0x00000000);
    WebSettings supportWs = supportWv.getSettings();
    // textSizeMid comes back in pixels and is converted to dp before it becomes the page's minimum
    // font size.
    supportWs.setMinimumFontSize(dpFromPx(getResources().getDimensionPixelSize(R.dimen.textSizeMid)));
    supportWv.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true in both branches keeps the WebView from loading any link itself. The
        // feedback email's recipient and subject are set in code, not taken from the link. The
        // body leaves blank lines for the user's text, then appends OS, device and app version
        // details.
        if (url.startsWith("mailto:")) {
          final PackageManager pm = getPackageManager();
          String emailBody = " \n" + getString(R.string.kSuuportUserInputText) + "\n \n\n \n \n \n";
          emailBody += "\n -------------------------------- \n";
          emailBody += "\n Debug-Device-info:";
          // Android OS INFO
          emailBody += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
          emailBody += "\n OS API Level: " + Build.VERSION.SDK_INT;
          emailBody += "\n Device: " + Build.DEVICE;
          emailBody += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
          // Application INFO
          try {
            // If the lookup fails, the app version lines are simply left out of the body.
            PackageInfo appInfo = pm.getPackageInfo(getPackageName(), 0);
            emailBody += "\n App Version:" + appInfo.versionName + "\n VersionCode:" + appInfo.versionCode;
          } catch (NameNotFoundException e) {
            e.printStackTrace();
          }

          Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
          String[] recipients = { "feedback@support.example" };
          emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Feedback (Android)");
          emailIntent.setType("message/rfc822");

          // start the app with setClassName().
          ResolveInfo gmail = null;
          // Looks among the activities able to send the email for one whose package ends in ".gm"
          // or whose name contains "gmail"; the last match wins and the intent is made explicit
          // for it.
          List<ResolveInfo> resInfos = pm.queryIntentActivities(emailIntent, 0);
          for (ResolveInfo resInfo : resInfos) {
            if (resInfo.activityInfo.packageName.endsWith(".gm") ||
                    resInfo.activityInfo.name.toLowerCase().contains("gmail")) {
              gmail = resInfo;
            }
          }
          if (gmail != null) {
            emailIntent.setClassName(gmail.activityInfo.packageName, gmail.activityInfo.name);
          }
          if (gmail == null) {
            startActivity(Intent.createChooser(emailIntent, emailBody));
          } else {
            startActivity(emailIntent);
          }

          return true;
        } else {
          // Any other link goes to whatever app handles ACTION_VIEW for it.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
          return true;
        }
      }
    });
    backBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackBtnClicked(backBtn);

      }
    });
    doneBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        // Finishing first removes this screen from the back stack, so Back from MainActivity won't
        // return here.
        finish();
        Intent intent = new Intent(SupportActivity.this, MainActivity.class);
        intent.putExtra("timeSheet_deleted", timeSheetDeleted);
        startActivity(intent);
      }
    });
  }

  /**
   * Divides by the display density and rounds half up: 42 px at density 3.0 gives 14.0 + 0.5,
   * truncated to 14.
   */
  private int dpFromPx(float px) {
    return (int) (px / getResources().getDisplayMetrics().density + 0.5);
  }

  @Override protected void onResume() {
    // Assigned before super.onResume(), as on the purchase screens.
    view = findViewById(R.id.rootlinear);
    super.onResume();

  }

  public void onBackBtnClicked(View view) {
    onBackPressed();
  }
}
