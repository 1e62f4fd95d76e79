/*
 * Adds no behaviour to ScrollView. The two-argument constructor is the one layout inflation calls;
 * the other is for building the view in code.
 */
package com.drarodex.myworktime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The settings screen's scrolling root; SettingsFragment saves and restores its scroll position.
 */
public class AScrollView extends ScrollView {

	public AScrollView(Context context) {
		super(context);
	}

	public AScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
