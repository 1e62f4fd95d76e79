/*
 * initView fills a form from PreferenceManager, and every onPause writes each field except the
 * mail app back, so leaving the screen in any way saves it. The mail-app chooser queries the
 * installed apps that handle a multiple send. It turns each into a PInfo with a label and an icon,
 * lists them with their icons and stores the pick right away. showMailApp then redraws the name
 * and icon from what was stored.
 */
package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.PInfo;
import com.drarodex.myworktime.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Export settings read by the report exports: the e-mail address, the enabled file formats (pdf,
 * csv, html, xls), saving locally instead of mailing, the signature block on PDFs, and the mail
 * app. The mail app is stored when picked, the rest in onPause. Always returns RESULT_OK so the
 * calling report redraws its e-mail button.
 */
public class ExportMailActivity extends AbsActivity {

    private EditText emailEt;
    private CheckBox pdfCb;
    private CheckBox csvCb;
    private CheckBox htmlCb;
    private CheckBox xlsCb;
    private CheckBox signatureCb;
    private CheckBox saveLocalCb;
    private ImageView mailAppIv;
    private TextView mailAppTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_mail);
        // Set before anything else, so the back button, the system back and any other exit all
        // report RESULT_OK.
        setResult(RESULT_OK);
        initView();
    }

    private void initView() {
        emailEt = findViewById(R.id.emailEt);
        pdfCb = findViewById(R.id.pdfCb);
        csvCb = findViewById(R.id.csvCb);
        htmlCb = findViewById(R.id.htmlCb);
        xlsCb = findViewById(R.id.xlsCb);
        signatureCb = findViewById(R.id.signatureCb);
        saveLocalCb = findViewById(R.id.saveLocalCb);
        mailAppIv = findViewById(R.id.mailAppIv);
        mailAppTv = findViewById(R.id.mailAppTv);

        emailEt.setText(manager.getEmail());
        // Order is pdf, csv, html, xls.
        boolean[] formats = manager.getDropboxReportEnabledFormat();
        pdfCb.setChecked(formats[0]);
        csvCb.setChecked(formats[1]);
        htmlCb.setChecked(formats[2]);
        xlsCb.setChecked(formats[3]);
        signatureCb.setChecked(manager.shouldAddSignatureToReport());
        saveLocalCb.setChecked(manager.isSaveReportToLocalEnabled());
        showMailApp();
    }

    /** Shows the stored mail app's name, and its icon when it is installed. */
    private void showMailApp() {
        // Element 0 is the app name and element 1 its package, as onMailAppClicked stores them;
        // element 2, the activity, is not needed here.
        String[] mailApp = manager.getSelectedMailApp();
        mailAppTv.setText(mailApp[0]);
        PInfo pInfo = Util.getPInfo(mailApp[1], this);
        // A null PInfo, when the stored package is not found, clears the icon so an old one is not
        // left showing.
        mailAppIv.setImageDrawable(pInfo != null ? pInfo.icon : null);
    }

    @Override
    protected void onResume() {
        view = findViewById(R.id.rootlinear);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Trimmed so that spaces typed around the address are not stored.
        manager.setEmail(emailEt.getText().toString().trim());
        manager.setDropboxReportEnabledFormat(pdfCb.isChecked(), csvCb.isChecked(),
                htmlCb.isChecked(), xlsCb.isChecked());
        manager.setAddSignatureToReport(signatureCb.isChecked());
        manager.setSaveReportToLocalEnabled(saveLocalCb.isChecked());
    }

    public void onBackBtnClicked(View v) {
        onBackPressed();
    }

    /**
     * Lists the apps that take ACTION_SEND_MULTIPLE, queried as SplashActivity does when it picks
     * the default, and stores the one chosen as {name, package, activity}.
     */
    public void onMailAppClicked(View v) {
        // The intent only serves the query: its action and plain-text type decide which activities
        // are listed.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_TEXT, "test");
        intent.setType("text/plain");

        PackageManager pm = getPackageManager();
        // Flag 0 lists every matching activity, so one package can appear more than once with
        // different activity names.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
        final List<PInfo> apps = new ArrayList<>();
        for (ResolveInfo ri : resInfos) {
            PInfo app = new PInfo();
            app.appname = ri.activityInfo.loadLabel(pm).toString();
            app.pname = ri.activityInfo.packageName;
            app.activityName = ri.activityInfo.name;
            app.icon = ri.activityInfo.loadIcon(pm);
            apps.add(app);
        }

        // Icon edge in pixels from the dimension resource, shared by every row.
        final int iconSize = getResources().getDimensionPixelSize(R.dimen.lt_em_app_icon);
        ArrayAdapter<PInfo> adapter = new ArrayAdapter<PInfo>(this,
                android.R.layout.select_dialog_item, android.R.id.text1, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the dialog row and fills text1; that text is
                // then replaced with the app name.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                PInfo app = getItem(position);
                tv.setText(app.appname);
                // setCompoundDrawables draws nothing without bounds, so each icon is sized to an
                // iconSize square first; for example, 48 px icons get 16 px of padding.
                app.icon.setBounds(0, 0, iconSize, iconSize);
                tv.setCompoundDrawables(app.icon, null, null, null);
                tv.setCompoundDrawablePadding(iconSize / 3);
                return tv;
            }
        };

        new AlertDialog.Builder(this)
                .setTitle(R.string.lt_em_choose_mail_app)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row position, the same as the index in apps because the
                        // adapter was built from that list.
                        PInfo app = apps.get(which);
                        manager.setSelectedMailApp(new String[]{app.appname, app.pname, app.activityName});
                        // Redrawn from the stored value, so the view shows exactly what was saved.
                        showMailApp();
                    }
                })
                .show();
    }
}
