/*
 * Renders an overtime report as a series of A4-sized PNG pages and returns their file paths in
 * page order. generate walks three sections in turn (weekly, monthly, yearly), each starting on a
 * fresh page with a title and a min/max scale header, then one row per ReportItem pairing a
 * wrapped label with a BarView bar. A shared currentY cursor is threaded through every draw
 * helper, and each helper returns the cursor moved down past what it drew. After each row the
 * cursor is checked against the bitmap height, and a full page is numbered, saved and replaced.
 * Page numbers run on across sections, so every saved file name is distinct.
 */
package com.drarodex.myworktime.reports.ovetimegraph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class ReportGenerator {

    private Context context;
    private final String fileBasePath;

    /**
     * Bitmap size of an A4 page (595 x 842 points) at 200 pixels per inch.
     */
    final int w = 1654;
    final int h = 2339;
    final int ppi = 200;

    /**
     * The maxRange, min, max and showNegative arrays are each indexed 0 for weekly, 1 for monthly
     * and 2 for yearly; generate and the row helpers pick the slot for the section being drawn.
     */
    private int[] maxRange = new int[3];
    private int [] min = new int[3];
    private int [] max = new int[3];
    private boolean[] showNegative = new boolean[]{false,false,false};
    /**
     * generate reads the keys WEEKLY, MONTHLY and YEARLY from this map.
     */
    HashMap<String, ArrayList<ReportItem>> dictionary = new HashMap<>();

    private Paint textPaint, linePaint;
    private int startX,startY;
    private int stopX,stopY;
    private int graphWidth,textWidth;
    private int lineMargin = 10;
    private int lineWidth = 3;
    private int rowHeight = 0;
    private float ppiFactor = 0;

    private int pageMargin;
    private DateFormat formatter = Util.getDateShortFormat();
    private Date fromDate;
    private Date toDate;
    private boolean isDecimal = false;

    private int totalValueFormat;
    private String companyName;
    private String userName;

    /**
     * Reused across calls: generate clears it first and returns this same list.
     */
    private ArrayList<String> savedFileNames = new ArrayList<>();

    /**
     * Layout values are given in points and scaled by ppiFactor to pixels; for example pageMargin
     * is (int)(20 * 200/72) = 55, which also becomes startX and startY.
     */
    public ReportGenerator (Context context, int[] maxRange, int[] min, int[] max, boolean[] showNegative, Date from, Date to, HashMap<String, ArrayList<ReportItem>> dic, boolean isDecimal) {
        if(PreferenceManager.getInstance(context).isSaveReportToLocalEnabled()) {
            fileBasePath = PreferenceManager.getInstance(context) .getReportLocalDirectory() + "/";
        } else {
            fileBasePath = FileUtil.fileDir();
        }
        this.context = context;
        this.maxRange = maxRange;
        this.min = min;
        this.max = max;
        this.showNegative = showNegative;
        this.fromDate = from;
        this.toDate = to;
        this.dictionary = dic;
        this.isDecimal = isDecimal;

        this.context = context;
        totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();

        ppiFactor = ppi / 72f;
        pageMargin = (int) (20 * ppiFactor);
        rowHeight = (int) (45 * ppiFactor);


        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.report_text_size));

        linePaint = new Paint();
        linePaint.setStrokeWidth(3);
        linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));

        startX = pageMargin;
        startY = startX;
        // Splits the 595-point width so the label column takes a third and the bar two thirds,
        // each less the margin: textWidth = (int)(550.9 - 55) = 495, graphWidth = (int)(1101.9 -
        // 55) = 1046.
        graphWidth = (int) (ppiFactor * 595 *(2f/3f) -  startY);
        textWidth  = (int) (ppiFactor * 595 *(1f/3f) -  startY);
        barHeight = rowHeight - startY * 2;
        // Scaled from 10 and 3 points to 27 and 8 pixels, so each separator advances the cursor by
        // 35.
        lineMargin = (int) (lineMargin * ppiFactor);
        lineWidth = (int) (lineWidth * ppiFactor);
        // Right and bottom content edges: (int)1652.8 - 55 = 1597 and (int)2338.9 - 55 = 2283,
        // where the page number is drawn.
        stopX = (int) (595 * ppiFactor) - startY;
        stopY = (int) (842 * ppiFactor) - startY;

        companyName = PreferenceManager.getInstance(context).getHeadingCompanyName();
        userName = PreferenceManager.getInstance(context).getHeadingUserName();
    }

    /**
     * The dictionary must hold non-null lists under all three keys, since each is iterated
     * directly; the first page also carries the user/company line and the date range above the
     * weekly section.
     */
    public ArrayList<String> generate () {
        savedFileNames.clear();

        ArrayList<ReportItem> weeklyItems = dictionary.get("WEEKLY");
        ArrayList<ReportItem> monthlyItems = dictionary.get("MONTHLY");
        ArrayList<ReportItem> yearlyItems = dictionary.get("YEARLY");

        // index selects the min/max/maxRange/showNegative slot: 0 here, then 1 for monthly and 2
        // for yearly.
        int currentY = 0;
        int index = 0;
        int pageNumber = 1;

        currentY = pageMargin;

        Bitmap bitmap = createBitmap();
        Canvas  canvas = prepareCanvas(bitmap);

        currentY = drawReportTitle(userName + " " + companyName, currentY, canvas);
        currentY = drawReportTitle(context.getString(R.string.reportDateRange) + " " + formatter.format(fromDate) + "-" + formatter.format(toDate), currentY, canvas);
        currentY = drawWeeklyTitle(context.getString(R.string.SEGMENT_WEEKLY), currentY, canvas );
        currentY = drawLine(currentY, canvas);

        currentY = drawTableHeader(currentY, min[index], max[index], canvas);
        currentY = drawLine(currentY, canvas);

        for (ReportItem item: weeklyItems) {
            currentY = drawWeeklyRow(item ,currentY, canvas );
            currentY = drawLine(currentY, canvas);

            //New page needed
            if(currentY + pageMargin + rowHeight > h) {
                drawPageNumber(pageNumber, canvas);
                savedFileNames.add(saveBitmap(pageNumber, bitmap));

                bitmap = createBitmap();
                canvas = prepareCanvas(bitmap);
                pageNumber ++;

                currentY = pageMargin;
                currentY = drawTableHeader(currentY, min[index], max[index], canvas);
                currentY = drawLine(currentY, canvas);
            }
        }
        // The weekly section ends by saving its last page, even if it holds only a header left
        // over from a break on the final row.
        drawPageNumber(pageNumber, canvas);
        savedFileNames.add(saveBitmap(pageNumber, bitmap));
        bitmap.recycle();

        index = 1;
        bitmap = createBitmap();
        canvas = prepareCanvas(bitmap);
        pageNumber ++;

        currentY = pageMargin;
        currentY = drawMonthlyTitle(context.getString(R.string.SEGMENT_MONTHLY), currentY, canvas );
        currentY = drawLine(currentY, canvas);

        currentY = drawTableHeader(currentY, min[index], max[index], canvas);
        currentY = drawLine(currentY, canvas);

        for(ReportItem item: monthlyItems) {
            currentY = drawMonthlyRow(item ,currentY, canvas );
            currentY = drawLine(currentY, canvas);

            //New page needed
            if(currentY + pageMargin + rowHeight > h) {
                drawPageNumber(pageNumber, canvas);
                savedFileNames.add(saveBitmap(pageNumber, bitmap));
                bitmap.recycle();

                bitmap = createBitmap();
                canvas = prepareCanvas(bitmap);
                pageNumber ++;

                currentY = pageMargin;
                currentY = drawTableHeader(currentY, min[index], max[index], canvas);
                currentY = drawLine(currentY, canvas);
            }
        }
        drawPageNumber(pageNumber, canvas);
        savedFileNames.add(saveBitmap(pageNumber, bitmap));
        bitmap.recycle();

        index = 2;
        bitmap = createBitmap();
        canvas = prepareCanvas(bitmap);
        pageNumber ++;

        currentY = pageMargin;
        currentY = drawYearTitle(context.getString(R.string.SEGMENT_YEARLY), currentY, canvas );
        currentY = drawLine(currentY, canvas);

        currentY = drawTableHeader(currentY, min[index], max[index], canvas);
        currentY = drawLine(currentY, canvas);

        // Records whether the most recent yearly row stayed on the current page; the closing save
        // below runs only then, so it depends on at least one row being drawn after the last
        // break.
        boolean newPageNeeded = false;

        for (ReportItem item: yearlyItems) {

            currentY = drawYearlyRow(item ,currentY, canvas );
            currentY = drawLine(currentY, canvas);

            if(currentY + pageMargin + rowHeight > h) {
                drawPageNumber(pageNumber, canvas);
                savedFileNames.add(saveBitmap(pageNumber, bitmap));
                bitmap.recycle();

                bitmap = createBitmap();
                canvas = prepareCanvas(bitmap);
                pageNumber ++;

                currentY = pageMargin;
                currentY = drawTableHeader(currentY, min[index], max[index], canvas);
                currentY = drawLine(currentY, canvas);

                newPageNeeded = false;

            } else {
                newPageNeeded = true;
            }

        }

        if(newPageNeeded) {
            drawPageNumber(pageNumber, canvas);
            savedFileNames.add(saveBitmap(pageNumber, bitmap));
        }

        return savedFileNames;
    }

    /**
     * Fills the new page with opaque white, since a new ARGB_8888 bitmap starts transparent and a
     * saved PNG would otherwise have a clear background.
     */
    private Canvas prepareCanvas(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        //make the canvas completely white
        canvas.drawColor(0xffffffff);


        return canvas;
    }

    private int drawEmptyRow(int currentY) {
        return currentY + rowHeight;
    }

    private Bitmap createBitmap() {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * File names combine the base directory chosen in the constructor, a localized report name and
     * the page number, e.g. base + name + "_3.png". Write errors are printed and the path is still
     * returned, so callers get one entry per page either way.
     */
    private String saveBitmap(int pageNumber, Bitmap bitmap) {
        String filePath = fileBasePath + context.getString(R.string.MY_OVERTIME_GRAPH) + "_" + pageNumber +".png";

        try {
            FileOutputStream fos = new FileOutputStream(new File(filePath));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    private int drawReportTitle(String text, int currentY, Canvas canvas) {
        // The baseline sits half a row below the cursor, and the cursor advances one full
        // rowHeight.
        canvas.drawText(text, startX, currentY + (rowHeight/2), textPaint);
        return currentY + rowHeight;
    }

    private int drawWeeklyTitle(String text, int currentY, Canvas canvas) {
        canvas.drawText(text, startX, currentY + (rowHeight/2), textPaint);
        return currentY + rowHeight;
    }

    private int drawMonthlyTitle(String text, int currentY, Canvas canvas) {
        canvas.drawText(text, startX, currentY + (rowHeight/2), textPaint);
        return currentY + rowHeight;
    }

    private int drawYearTitle(String text, int currentY, Canvas canvas) {
        canvas.drawText(text, startX, currentY + (rowHeight/2), textPaint);
        return currentY + rowHeight;
    }

    private int barHeight = 0;
    /**
     * Draws a full-width separator between startX and stopX at the cursor, then moves the cursor
     * below it by lineMargin + lineWidth.
     */
    private int drawLine(int currentY, Canvas canvas) {
        canvas.drawLine(startX, currentY, stopX, currentY, linePaint);

        return currentY + (lineMargin + lineWidth);
    }

    /**
     * The label ("title \nsubTitle", wrapped to textWidth) goes in the left column; the bar is
     * drawn by a BarView into its own graphWidth x rowHeight bitmap and pasted at x = textWidth on
     * the same row.
     */
    private int drawWeeklyRow(ReportItem item, int currentY, Canvas canvas) {
        BarView bar = new BarView(context);
        bar.setTextSize(textPaint.getTextSize());
        // maxRange and showNegative come from slot 0; drawMonthlyRow and drawYearlyRow are
        // identical except they use slots 1 and 2.
        bar.setData(maxRange[0], item.getRange(), showNegative[0]);
        drawText(item.getTitle() + " \n" + item.getSubTitle(), textWidth, startX, currentY, textPaint, canvas);

        Bitmap bitmap = Bitmap.createBitmap(graphWidth, rowHeight, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        canvas.drawBitmap(bitmap,textWidth,currentY,null);

        return currentY + rowHeight;
    }

    private int drawMonthlyRow(ReportItem item, int currentY, Canvas canvas) {
        BarView bar = new BarView(context);
        bar.setTextSize(textPaint.getTextSize());
        bar.setData(maxRange[1], item.getRange(), showNegative[1]);

        drawText(item.getTitle() + " \n" + item.getSubTitle(), textWidth, startX, currentY, textPaint, canvas);

        Bitmap bitmap = Bitmap.createBitmap(graphWidth, rowHeight, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        canvas.drawBitmap(bitmap,textWidth,currentY,null);

        return currentY + rowHeight;
    }

    private int drawYearlyRow(ReportItem item, int currentY, Canvas canvas) {

        BarView bar = new BarView(context);
        bar.setTextSize(textPaint.getTextSize());
        bar.setData(maxRange[2], item.getRange(), showNegative[2]);

        drawText(item.getTitle() + " \n" + item.getSubTitle(), textWidth, startX, currentY, textPaint, canvas);

        Bitmap bitmap = Bitmap.createBitmap(graphWidth, rowHeight, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        canvas.drawBitmap(bitmap,textWidth,currentY,null);

        return currentY + rowHeight;
    }

    /**
     * Lays out one header row: the balance label in the left column, the min value at the start of
     * the bar column (x = textWidth), and the max value right-aligned to stopX by starting it at
     * stopX minus its measured width.
     */
    private int drawTableHeader(int currentY, int min, int max, Canvas canvas) {
        drawText(context.getString(R.string.BALANCE_REPORT_HEADER_BALANCE), textWidth, startX, currentY, textPaint, canvas);

        double minStartingPoint = textWidth;

        String minStr = Util.convertPeriodToString(min, isDecimal, totalValueFormat);
        drawText(minStr, textWidth, (int)minStartingPoint, currentY, textPaint, canvas);

        double maxWidth = textPaint.measureText(Util.convertPeriodToString(max, isDecimal, totalValueFormat));
        // Rounding the measured width up before the int cast keeps the layout as wide as the text,
        // so the right-aligned max text does not overrun stopX.
        maxWidth = Math.ceil(maxWidth);
        double maxStartingPoint = stopX - (int) maxWidth;
        String maxStr = Util.convertPeriodToString(max, isDecimal, totalValueFormat);
        drawText(maxStr, (int)maxWidth, (int)maxStartingPoint, currentY, textPaint, canvas);

        return currentY + rowHeight;
    }

    private void drawPageNumber(int pageNumber, Canvas canvas) {
        // Pads to two digits: page 3 becomes "03", page 12 stays "12".
        String pageNumberText = pageNumber > 9 ? "" + pageNumber : "0" + pageNumber;
        // With the paint's default left alignment the text starts at the centre x, (55 + 1597) / 2
        // = 826, rather than being centred on it.
        int pageX = (startX + stopX) / 2;
        canvas.drawText(pageNumberText, pageX, stopY, textPaint);
    }

    /**
     * StaticLayout draws at the canvas origin and wraps to width, so the canvas is shifted to the
     * target point and shifted back afterwards; skipping the reverse translate would offset every
     * later draw on this page.
     */
    private void drawText(String text, int width, int startingPointX, int startingPointY, Paint paint, Canvas canvas) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(paint.getColor());
        textPaint.setTextSize(paint.getTextSize());
        textPaint.setTextAlign(paint.getTextAlign());

        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        canvas.translate(startingPointX, startingPointY);
        staticLayout.draw(canvas);
        canvas.translate(-startingPointX, -startingPointY);
    }
}
