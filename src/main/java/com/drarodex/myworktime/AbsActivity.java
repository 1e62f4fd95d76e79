/*
 * Shared base for plain activities: onCreate fetches the PreferenceManager before the framework's
 * own onCreate, and onResume paints the subclass's root view with the stored background. The
 * fragment and fragment-activity bases reuse the same step through the static updateBg.
 */
package com.drarodex.myworktime;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

/**
 * Base of the app's plain screens: the preferences, and the root view (assigned by subclasses
 * before super.onResume()) that gets the background the user chose.
 */
public class AbsActivity extends Activity {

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
		// view is null unless the subclass assigned it before calling super.onResume(); updateBg
		// then returns without touching anything.
		updateBg(view, manager);
	}

	/** Shows the chosen background image on the view, or the theme's background by default. */
	static void updateBg(View view, PreferenceManager manager) {
		if (view == null) {
			return;
		}
		// A missing bitmap takes the same path as the default setting, so a chosen image that is
		// not loaded leaves the view with no background of its own.
		if (manager.isDefaultBackground() || Util.getBGBitmap() == null) {
			view.setBackground(null);
		} else {
			view.setBackground(new BitmapDrawable(view.getResources(), Util.getBGBitmap()));
		}
	}
}
