/*
 * Draws one horizontal bar for a value measured against a maximum, with the formatted value beside
 * it and a thin gray zero line. setData supplies the maximum, the value and whether negative
 * values are shown. onDraw sizes everything from the canvas it receives, so the same code works
 * when drawn straight onto a bitmap. The formatting preferences and text metrics are read once, at
 * construction.
 */
package com.drarodex.myworktime.reports.activitygraph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

public class BarView extends View {
    private Paint paint;
    private Paint barpaint;
    private Paint textPaint;
    /**
     * maxRange is the value that fills a full bar and range is the value being drawn; maxRange
     * stays -1 until setData is called.
     */
    private int maxRange = -1;
    private int range;
    private boolean isDecimal;
    private int totalValueFormat;
    private int textWidth = 0;
    boolean showNegetive = false;
    private float textSize = 12;
    private int barWidth = 0;

    public BarView(Context context) {
        super(context);
        initialize(context);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * All three constructors share this setup. The first textWidth is the measured width of
     * "-888:888", which reserves label space for the first draw.
     */
    private void initialize(Context context) {
        textSize = context.getResources().getDimensionPixelSize(R.dimen.report_text_size);
        barWidth =  Util.convertDpToPixel(1,context);

        paint = new Paint();
        barpaint= new Paint();
        barpaint.setColor(Color.GRAY);

        // Vertical gradient from dark green to green over 100 pixels, mirrored so that taller bars
        // keep alternating.
        paint.setShader(new LinearGradient(0, 0, 0, 100, context.getResources().getColor(R.color.dark_green),
                Color.GREEN, Shader.TileMode.MIRROR));

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);

        float measureText = textPaint.measureText("-888:888");

        textWidth = (int)measureText;
        totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();
        isDecimal = PreferenceManager.getInstance(context).getTimeStyle() == 2;
    }

    public void setData(int range, int total, boolean showNegetive) {
        this.maxRange = range;
        this.range = total;
        this.showNegetive = showNegetive;
        invalidate();
    }

    /**
     * Changes only the label paint; the vertical text position in onDraw still uses the size read
     * from resources at construction.
     */
    public void setTextSize(float textSize){
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses textWidth from the previous draw or from construction; textWidth is measured again
        // further down and used for the bar lengths.
        int width = canvas.getWidth() - (2 * textWidth);
        // Zero line: after the label space, or centred when negative values are shown
        int offsetX = textWidth;
        if (showNegetive) {
            offsetX = canvas.getWidth() / 2;
        }

        // The bar fills the middle 60% of the height; on an 80 pixel canvas that is y 16 to 64.
        int rectangleTop = (int) (canvas.getHeight() * .2);
        int rectangleBottom = (int) (canvas.getHeight() * .8);
        float textY = (canvas.getHeight() / 2) + textSize / 2;

        Rect totalRect;

        // Fraction of the maximum, kept as a magnitude; the sign of range decides which side the
        // bar goes on.
        float oneRangeWidth = (range / (float)maxRange);

        if (oneRangeWidth < 0) {
            oneRangeWidth *= -1;
        }

        String valueText = Util.convertPeriodToString(range, isDecimal, totalValueFormat);
        // Label space is the value text plus the width of two digits as padding.
        float width1 = textPaint.measureText(valueText + "88");
        textWidth = (int)width1;
        int textSpacePoint = 0;

        // A zero value draws an empty rectangle on the zero line. A negative value grows left from
        // the zero line, with its text placed before the bar. A positive value grows right, with
        // its text starting at the bar's end. For example, a canvas 773 wide with a prior
        // textWidth of 100 gives width 573 and offsetX 100. With a new textWidth of 90 and a value
        // of 30 out of 60, the bar ends at (int)(100 + 563 * 0.5) = 381.
        if (range == 0) {
            totalRect = new Rect(offsetX, rectangleTop, offsetX,
                    rectangleBottom);
            textSpacePoint = offsetX;
        } else if (range < 0) {
            totalRect = new Rect((int)((width - offsetX + textWidth )*(1-oneRangeWidth))  + textWidth,
                    rectangleTop, offsetX - barWidth, rectangleBottom);
            textSpacePoint = totalRect.left - textWidth;
        } else {
            textSpacePoint = (int) (offsetX + ((width - offsetX + textWidth) * (oneRangeWidth)));
            totalRect = new Rect(barWidth + offsetX, rectangleTop,
                    textSpacePoint, rectangleBottom);
        }

        canvas.save();

        canvas.drawRect(totalRect, paint);

        canvas.drawText(Util.convertPeriodToString(range, isDecimal, totalValueFormat),
                textSpacePoint, textY, textPaint);

        // A 1dp gray strip marks the zero line over the full height; it is drawn after the bar so
        // that it stays visible.
        Rect formatBoundRect = new Rect(offsetX, 0, offsetX + barWidth,
                canvas.getHeight());

        canvas.drawRect(formatBoundRect, barpaint);

        canvas.restore();
        super.onDraw(canvas);
    }
}
