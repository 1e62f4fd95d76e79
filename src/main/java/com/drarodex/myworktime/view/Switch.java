/*
 * Two-state switch that draws a background, a sliding thumb and a label in each half, placed at
 * the right end of a CompoundButton whose own text sits to its left. The constructor reads texts,
 * colors, paddings and drawables from styled attributes, and the height from the raw
 * layout_height. onMeasure builds and caches a StaticLayout per label and derives the switch
 * width. onDraw and getCompoundPaddingRight both use that width, so a measure pass must come
 * first. Pressing down toggles the checked state.
 */
package com.drarodex.myworktime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.Util;

public class Switch extends CompoundButton {

    private Drawable drawableBackground;
    private Drawable drawableSwitch;
    private CharSequence textLeft;
    private CharSequence textRight;

    private int innerPadding;
    private int switchPadding;
    private int switchMinWidth;
    private int textColorUnChecked;
    private int textColorChecked;
    /**
     * Width of the switch part alone, set in onMeasure.
     */
    private int width;
    /**
     * Height in pixels from layout_height; the height measure spec is not consulted.
     */
    private int height;
    /**
     * A null layout is rebuilt on the next measure.
     */
    private Layout layoutLeft;
    private Layout layoutRight;

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchStyle);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getPaint().setAntiAlias(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mSwitch, defStyle, 0);
        textLeft = a.getText(8);
        textRight = a.getText(9);
        switchMinWidth = a.getDimensionPixelSize(5, 150);
        textColorUnChecked = a.getColor(2, Color.WHITE);
        textColorChecked = a.getColor(1, Color.WHITE);
        drawableBackground = a.getDrawable(0);
        drawableSwitch = a.getDrawable(7);
        switchPadding = a.getDimensionPixelSize(6, 22);
        innerPadding = a.getDimensionPixelSize(3, 10);

        // layout_height must be a number of dp such as "40dp" or "40dip". The unit is stripped and
        // the number converted to pixels, so a value like "wrap_content" makes Float.parseFloat
        // throw.
        String heightStr = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android",
                "layout_height");
        heightStr = heightStr.replace("dip", "");
        heightStr = heightStr.replace("dp", "");
        height = Util.convertDpToPixel(Float.parseFloat(heightStr), context);

        setChecked(a.getBoolean(4, false));
        a.recycle();

        if (textLeft == null || textRight == null) {
            throw new IllegalStateException(
                    "Either textLeft or textRight is null. Please them via the attributes with the same name in the layout");
        }
    }

    /**
     * The cached layout is cleared, so the new text is re-measured on the next measure.
     */
    public void setTextLeft(CharSequence pTextLeft) {
        textLeft = pTextLeft;
        layoutLeft = null;
        requestLayout();
    }

    public void setTextRight(CharSequence pTextRight) {
        textRight = pTextRight;
        layoutRight = null;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutLeft == null) {
            layoutLeft = makeLayout(textLeft);
        }
        if (layoutRight == null) {
            layoutRight = makeLayout(textRight);
        }
        int maxTextWidth = Math.max(layoutLeft.getWidth(), layoutRight.getWidth());
        // Each half fits the wider label plus padding, and the total never drops below
        // switchMinWidth. Labels 40 and 60 pixels wide, with no padding and innerPadding 10, give
        // 60*2+40 = 160, above the default minimum of 150.
        width = Math.max(switchMinWidth, maxTextWidth * 2 + getPaddingLeft() + getPaddingRight() + innerPadding * 4);
        int newWidth = width;
        if (getText() != null) {
            Layout layout = makeLayout(getText());
            // The button's own text is measured again on every pass rather than cached, and sits
            // switchPadding away from the switch.
            newWidth += layout.getWidth() + switchPadding;
        }
        setMeasuredDimension(newWidth, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawableBackground == null) {
            return;
        }
        // Places the switch against the right padding, leaving the space to its left for the
        // button text.
        final int switchLeft = (getWidth() - getPaddingRight()) - width;
        drawableBackground.setBounds(switchLeft, 0, switchLeft + width, height);
        drawableBackground.draw(canvas);

        // The thumb covers the left half when checked and the right half when not.
        if (isChecked()) {
            drawableSwitch.setBounds(switchLeft, 0, switchLeft + width / 2, height);
        } else {
            drawableSwitch.setBounds(switchLeft + width / 2, 0, switchLeft + width, height);
        }

        drawableSwitch.draw(canvas);

        //Translate the canvas to avoid text overflow
        canvas.save();
        getPaint().setColor(isChecked() ? textColorChecked : textColorUnChecked);
        // Centers the left label inside the left half: half the width minus the label width,
        // halved again.
        float translateLeft = switchLeft + (width / 2 - layoutLeft.getWidth()) / 2;
        float translateTop = (height - layoutLeft.getHeight()) / 2;
        canvas.translate(translateLeft, translateTop);
        layoutLeft.draw(canvas);
        canvas.restore();

        // Together with the line above, this gives the label under the thumb textColorChecked and
        // the other label textColorUnChecked.
        getPaint().setColor(!isChecked() ? textColorChecked : textColorUnChecked);
        translateLeft = switchLeft + (width / 2 - layoutRight.getWidth()) / 2 + width / 2;
        translateTop = (height - layoutRight.getHeight()) / 2;
        canvas.translate(translateLeft, translateTop);
        layoutRight.draw(canvas);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            canvas.restore();
        }
    }

    @Override
    public int getCompoundPaddingRight() {
        // Reserving the switch width on the right keeps CompoundButton's text from being drawn
        // under the switch.
        int padding = super.getCompoundPaddingRight() + width;
        if (!TextUtils.isEmpty(getText())) {
            padding += switchPadding;
        }
        return padding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        // Only ACTION_DOWN toggles; other actions go to CompoundButton unchanged.
        if (action != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        setChecked(!isChecked());
        invalidate();
        return true;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] myDrawableState = getDrawableState();
        if (drawableSwitch != null) {
            // Passes the current drawable states on, so a state-list thumb drawable shows the
            // matching look.
            drawableSwitch.setState(myDrawableState);
        }
        invalidate();
    }

    private Layout makeLayout(CharSequence text) {
        // The layout is as wide as the text's desired width rounded up, so each label takes
        // exactly its own width.
        return new StaticLayout(text, getPaint(), (int) Math.ceil(Layout.getDesiredWidth(text, getPaint())), Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, true);
    }
}
