/*
 * Renders one printable report page onto a canvas. The first page starts with a date-range line;
 * every page then has a header row with the activity column title and the min and max value
 * labels, one row per report item, and a zero-padded page number at the bottom centre. Each row
 * has the activity title on the left and a bar drawn by BarView on the right. The constructor
 * reads every setting from a Bundle through the KEY_ constants and turns the point-based layout
 * into pixels. onDraw then works down the page by adding each drawn height to a running y offset.
 */
package com.drarodex.myworktime.reports.activitygraph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

class ActivityGraphReportView extends View {
    private ArrayList<ReportItem> reportItems;
    private Context context;
    /**
     * max and min are used only as header labels; bar lengths are scaled against range instead.
     */
    private int max;
    private int min;
    /**
     * Magnitude that a full-length bar stands for, handed to each BarView as its maxRange.
     */
    private int range;
    private boolean showNegetive;
    private Date startDate, endDate;
    private int pageNumber;
    private int pageMargin;
    private int startX, startY;
    private int stopX, stopY;
    private int textWidth;
    private int graphWidth;
    private Paint textPaint;
    private Paint linePaint;
    private int lineMargin = 10;
    private int lineWidth = 3;
    private int rowHeight = 0;
    private boolean isDecimal;
    private int totalValueFormat;

    /**
     * Pixels per point; each layout size below is a point value multiplied by it.
     */
    private float ppiFactor = 0;
    private DateFormat formatter = Util.getDateShortFormat();
    private int barHeight = 0;

    private static final int PAGE_CONTENT_HEGHT = 842;
    private static final int PAGE_CONTENT_WIDTH = 595;
    private static final int LINE_HEIGHT = 40;
    private static final String KEY_PREFIX = "KEY_";

    public static final String KEY_RANGE = KEY_PREFIX + "RANGE";
    public static final String KEY_MAX = KEY_PREFIX + "MAX";
    public static final String KEY_MIN = KEY_PREFIX + "MIN";
    public static final String KEY_SHOW_NEGETIVE = KEY_PREFIX + "SHOW_NEGETIVE";
    public static final String KEY_START_DATE_MILLI = KEY_PREFIX + "START_DATE_MILLI";
    public static final String KEY_END_DATE_MILLI = KEY_PREFIX + "END_DATE_MILLI";
    public static final String KEY_ISDECIMAL = KEY_PREFIX + "ISDECIMAL";
    public static final String KEY_PPI = KEY_PREFIX + "PPI";
    public static final String KEY_PAGE_NUMBER = KEY_PREFIX + "PAGE_NUMBER";

    public ActivityGraphReportView(Context context, ArrayList<ReportItem> reportItems, Bundle bundle) {
        super(context);
        this.reportItems = reportItems;
        this.context = context;
        this.range = bundle.getInt(KEY_RANGE, 0);
        this.showNegetive = bundle.getBoolean(KEY_SHOW_NEGETIVE, false);
        this.min = bundle.getInt(KEY_MIN, 0);
        this.max = bundle.getInt(KEY_MAX, 0);;
        this.startDate = new Date(bundle.getLong(KEY_START_DATE_MILLI, 0));
        this.endDate =  new Date(bundle.getLong(KEY_END_DATE_MILLI, 0));
        this.isDecimal = bundle.getBoolean(KEY_ISDECIMAL, false);
        totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();
        pageNumber = bundle.getInt(KEY_PAGE_NUMBER, 1);

        // Page sizes are given in points (1/72 inch)
        this.ppiFactor = (bundle.getInt(KEY_PPI) / 72f);
        this.pageMargin = (int) (10 * ppiFactor);
        this.rowHeight = (int)(LINE_HEIGHT * ppiFactor);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.report_text_size));

        linePaint = new Paint();
        linePaint.setStrokeWidth(3);
        linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));

        startX = pageMargin;
        startY = startX;

        // The page width is split into thirds: two for the bar column and one for the title
        // column, each less one margin. At ppiFactor 2, graphWidth is (int)(793.3 - 20) = 773 and
        // textWidth is 396 - 20 = 376, so the bars span x 376 to 1149, inside stopX 1170.
        graphWidth = (int)((4 *(PAGE_CONTENT_WIDTH / 6f)) * ppiFactor - startY);
        textWidth = (int)((2 *(PAGE_CONTENT_WIDTH / 6f)) * ppiFactor) - startY;

        barHeight = rowHeight - 2 * startY;

        lineMargin = (int)(lineMargin * ppiFactor);
        lineWidth = (int)(lineWidth * ppiFactor);

        // stopX and stopY are the right and bottom content edges, each one margin in from the page
        // edge; stopY is also the baseline of the page number.
        stopX = (int)(PAGE_CONTENT_WIDTH * ppiFactor) - startY;
        stopY = (int)(PAGE_CONTENT_HEGHT * ppiFactor) - startY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);

        // Running top of the next thing to draw; each step adds the height just drawn plus the gap
        // below a separator line.
        int nextHeight = pageMargin;

        // Only page 1 carries the date range, so later pages start their header row at the top
        // margin.
        if(pageNumber == 1){
            String dateRangeText = context.getString(R.string.reportDateRange) + " " + formatter.format(startDate) + " - "
                    + formatter.format(endDate);
            drawText(dateRangeText, stopX, pageMargin, nextHeight, textPaint, canvas);
            nextHeight += rowHeight + lineMargin + lineWidth;
        }

        drawText(context.getString(R.string.ACTIVITIES_LIST_TITLE), textWidth, pageMargin, nextHeight, textPaint, canvas);

        // The min label starts where the bar column starts, and the max label is aligned against
        // stopX, so together they frame the bar scale.
        drawText(Util.convertPeriodToString(min, isDecimal, totalValueFormat), textWidth, textWidth, nextHeight, textPaint, canvas);

        // drawText copies this alignment into its own paint, so alignment must go back to LEFT
        // afterwards or every later title would be drawn right-aligned.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        drawText(Util.convertPeriodToString(max, isDecimal, totalValueFormat), textWidth, stopX, nextHeight, textPaint, canvas);
        textPaint.setTextAlign(Paint.Align.LEFT);

        nextHeight += rowHeight;

        canvas.drawLine(startX, nextHeight, stopX, nextHeight, linePaint);
        nextHeight += lineMargin + lineWidth;

        // Each row renders a new BarView into an off-screen bitmap of graphWidth by rowHeight. The
        // view is never measured or laid out, so its drawing takes its size from the bitmap
        // canvas.
        for(ReportItem item : reportItems){
            BarView barView = new BarView(context);
            barView.setTextSize(textPaint.getTextSize());
            barView.setData(range, item.getTotal(), showNegetive);
            // The title is moved down by one margin so that it sits inside the row rather than
            // against the separator above.
            drawText(item.getActivity().getTitle(), textWidth, pageMargin, nextHeight + pageMargin, textPaint, canvas);
            Bitmap graph = Bitmap.createBitmap(graphWidth, rowHeight, Bitmap.Config.ARGB_8888);
            Canvas canvasBmp = new Canvas(graph);
            barView.draw(canvasBmp);
            canvas.drawBitmap(graph, textWidth, nextHeight, null);
            // Advancing by the bitmap height puts the next separator directly under the bar.
            nextHeight += graph.getHeight();
            canvas.drawLine(startX, nextHeight, stopX, nextHeight, linePaint);
            nextHeight += lineMargin + lineWidth;
        }
        // Single digits get a leading zero: page 3 prints "03" and page 12 prints "12".
        canvas.drawText((pageNumber > 9 ? "" : "0") + pageNumber, ((startX + stopX) / 2), stopY, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Wraps the text to width with a StaticLayout whose top-left is at (x, y), taking colour, size
     * and alignment from the given paint. The canvas is moved there and back again so later
     * drawing keeps the original origin.
     */
    private void drawText(String text, int width, int x, int y, Paint textPaint, Canvas canvas) {
        TextPaint tPaint = new TextPaint();
        tPaint.setColor(textPaint.getColor());
        tPaint.setTextSize(textPaint.getTextSize());
        tPaint.setTextAlign(textPaint.getTextAlign());
        StaticLayout activityTitleStaticLayout = new StaticLayout(text, tPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(x,  y);
        activityTitleStaticLayout.draw(canvas);
        canvas.translate(-x,  -y);
    }
}
