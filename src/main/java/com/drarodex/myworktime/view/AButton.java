/*
 * Image view that paints a translucent dark rectangle over its image while a finger is down on it,
 * as press feedback. onTouchEvent sets the selected flag on down, clears it on up and invalidates
 * each time; onDraw reads that flag after the image is drawn.
 */
package com.drarodex.myworktime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class AButton extends ImageView {
    private Paint paint;
    private boolean selected;
    /**
     * Inset of the overlay from each edge. It is 0, so the rectangle covers the whole view.
     */
    private final int overlayPadding;
    public AButton(Context context) {
        this(context, null);
    }

    public AButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        overlayPadding = 0;
        selected = false;
        paint = null;
        paint = new Paint();
        // Alpha 155 of 255 leaves the image visible under the overlay.
        paint.setColor(Color.argb(155, 42, 47, 51));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        default:
            break;
        case MotionEvent.ACTION_DOWN:
            // Start gesture
            selected = true;
            invalidate();
            break;

        case MotionEvent.ACTION_UP:
            selected = false;
            invalidate();
            break;
        }
        // The event is still passed to ImageView, so click listeners and the rest of touch
        // handling keep working.
        return super.onTouchEvent(event);
    }

    public boolean isInEditMode() {
        return super.isInEditMode();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the overlay is painted on top of it.
        super.onDraw(canvas);
        canvas.save();
        if (selected) {
            int h = getHeight() - overlayPadding;
            int w = getWidth() - overlayPadding;
            canvas.drawRect(new Rect(overlayPadding + 0, overlayPadding + 0, w, h), paint);
        }
        canvas.restore();
    }
}
