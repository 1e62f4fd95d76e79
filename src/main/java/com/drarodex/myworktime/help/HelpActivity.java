/*
 * Hosts HelpFragment in the activity's content area.
 */
package com.drarodex.myworktime.help;

import android.os.Bundle;

import com.drarodex.myworktime.AbsFragmentActivity;

/**
 * The help screen (HelpFragment) on its own, opened from the settings' info button.
 */
public class HelpActivity extends AbsFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start: after recreation the fragment manager restores the existing
		// fragment by itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new HelpFragment()).commit();
		}
	}
}
