/*
 * Loads the heading's user and company name into two fields on create, and stores both, trimmed,
 * on every pause.
 */
package com.drarodex.myworktime.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;

/**
 * My heading: the user and company name shown in the titles and on the reports. Both are saved
 * together in onPause.
 */
public class MyHeadingActivity extends AbsActivity {

    private EditText userNameEt;
    private EditText companyNameEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_heading);
        userNameEt = findViewById(R.id.userNameEt);
        companyNameEt = findViewById(R.id.companyNameEt);
        userNameEt.setText(manager.getHeadingUserName());
        companyNameEt.setText(manager.getHeadingCompanyName());
    }

    @Override
    protected void onResume() {
        // The root layout is set in the inherited view field before the base onResume runs.
        view = findViewById(R.id.rootlinear);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both names are saved in one call on every pause, so they are written together even when
        // only one changed.
        manager.setHeading(userNameEt.getText().toString().trim(),
                companyNameEt.getText().toString().trim());
    }

    public void onBackBtnClicked(View v) {
        finish();
    }
}
