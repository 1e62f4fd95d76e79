/*
 * Fragment counterpart of AbsActivity: the preferences are fetched on attach, and every resume
 * reapplies the chosen background to view through AbsActivity.updateBg.
 */
package com.drarodex.myworktime;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.drarodex.myworktime.utils.PreferenceManager;

/**
 * Base of the app's fragments: the preferences, and the root view (assigned by subclasses) that
 * gets the background the user chose.
 */
public class AbsFragment extends Fragment {

	protected PreferenceManager manager;
	protected View view;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		manager = PreferenceManager.getInstance(context);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateBg(view);
	}

	/**
	 * Takes any view, not only the field, so callers can repaint other views by the same rule.
	 */
	public void updateBg(View view) {
		AbsActivity.updateBg(view, manager);
	}
}
