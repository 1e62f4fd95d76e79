/*
 * FragmentActivity counterpart of AbsActivity: the preferences are fetched before the framework's
 * onCreate, and each resume applies the chosen background to view through AbsActivity.updateBg,
 * which ignores a null view.
 */
package com.drarodex.myworktime;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.drarodex.myworktime.utils.PreferenceManager;

/**
 * Base of the screens that host androidx fragments; like AbsActivity.
 */
public class AbsFragmentActivity extends FragmentActivity {

	protected PreferenceManager manager;
	protected View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		manager = PreferenceManager.getInstance(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AbsActivity.updateBg(view, manager);
	}
}
