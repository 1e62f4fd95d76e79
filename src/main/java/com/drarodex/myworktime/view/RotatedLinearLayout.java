/*
 * Linear layout that draws its content rotated 90 degrees when the portrait_only resource is true
 * and the API level is Honeycomb or above. init rotates it about the top-left corner. onMeasure
 * swaps the width and height specs and shifts the view right, so the rotated content fills the
 * space the parent gave it.
 */
package com.drarodex.myworktime.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.Util;

public class RotatedLinearLayout extends LinearLayout {
    private int orientation;


    public RotatedLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public RotatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Configuration config = context.getResources().getConfiguration();
        orientation = config.orientation;
        if (Util.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB && getResources().getBoolean(R.bool.portrait_only)) {
            setPivotX(0);
            setPivotY(0);
            // Rotating about (0,0) swings the content to the left of the view's origin. The
            // translation in onMeasure moves it back.
            setRotation(90);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (Util.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB && getResources().getBoolean(R.bool.portrait_only)) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            // After the swap the measured height is the content's horizontal extent on screen, so
            // shifting by it puts the left edge back at zero.
            setTranslationX(getMeasuredHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
