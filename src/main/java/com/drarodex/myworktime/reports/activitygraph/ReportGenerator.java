/*
 * Renders the same activity report as PNG page images instead of a PDF. Each page is a white 1654
 * x 2339 bitmap, laid out in points scaled by ppiFactor (200 / 72). generate draws the headings,
 * the table header and one row per ReportItem, each followed by a rule. It saves a page to disk
 * when the next row would not fit and returns the saved file paths in page order. Unlike the PDF
 * helpers, each drawing helper here returns the new y position rather than a height, and BarView
 * draws each bar into its own bitmap.
 */
package com.drarodex.myworktime.reports.activitygraph;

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

class ReportGenerator {

    /**
     * Bitmap size in pixels, used for every page.
     */
    final int w = 1654;
    final int h = 2339;
    final int ppi = 200;    //pixels per inch
    private Context context;
    private int maxRange;   //maximum value the total can have

    private int min, max;
    private ArrayList<ReportItem> reportItems;
    private boolean isDecimal=false;
    private int totalValueFormat;
    private final String fileBasePath;

    private int pageMargin;
    private int lineMargin = 10;
    private int lineWidth = 3;
    private int rowHeight = 0;
    private int startX, startY, stopX, stopY;
    private int graphWidth, textWidth;
    private DateFormat formatter = Util.getDateShortFormat();
    private Date fromDate;
    private Date toDate;
    private int barHeight = 0;
    /**
     * About 2.78 pixels per point, set in the constructor.
     */
    private float ppiFactor = 0;

    private Paint textPaint, linePaint;
    private boolean showNegative;

    //Heading
    private String companyName;
    private String userName;
    /**
     * Cleared at the start of each generate call, so the returned list holds only that run's
     * files.
     */
    private ArrayList<String> savedFileNames = new ArrayList<String>();

    public ReportGenerator(Context context,
                           int maxRange,
                           int min, int max,
                           Date fromDate,
                           Date toDate,
                           ArrayList<ReportItem> reportItems,
                           boolean isDecimal) {

        if (PreferenceManager.getInstance(context).isSaveReportToLocalEnabled()) {
            fileBasePath = PreferenceManager.getInstance(context).getReportLocalDirectory() + "/";
        }
        else {
            fileBasePath = FileUtil.fileDir();
        }

        this.context = context;
        this.maxRange = maxRange;
        this.min = min;
        this.max = max;
        this.showNegative = min < 0;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.isDecimal = isDecimal;
        this.totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();

        this.reportItems = reportItems;

        /** calculate screens and resolution */
        ppiFactor = ppi / 72f;

        // 20 points gives 55 px; 45 points gives a rowHeight of 125 px.
        pageMargin = (int) (20 * ppiFactor);

        rowHeight = (int) (45 * ppiFactor);

        // initialise some styles
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.report_text_size));
        linePaint = new Paint();
        linePaint.setStrokeWidth(3);
        linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));

        startX = pageMargin;
        startY = startX;

        // With startY = 55: graphWidth = (int)(1101.85 - 55) = 1046, and textWidth = 550 - 55 =
        // 495.
        graphWidth = (int) ((0.6666667f * ppiFactor * 595f) - startY);
        textWidth = (int) ((ppiFactor * 595f * 0.33333334f)) - startY;

        barHeight = rowHeight - (startY * 2);
        // Compound assignment casts back to int, so lineMargin becomes 27 and lineWidth 8, and
        // drawLine advances y by 35.
        lineMargin *= ppiFactor;
        lineWidth *= ppiFactor;

        // stopX = 1652 - 55 = 1597 and stopY = 2338 - 55 = 2283; stopY is the page-number
        // baseline.
        stopX = (int) (595f * ppiFactor) - startY;
        stopY = (int) (ppiFactor * 842f) - startY;

        //Heading
        companyName = PreferenceManager.getInstance(context).getHeadingCompanyName();
        userName = PreferenceManager.getInstance(context).getHeadingUserName();

    }

    public ArrayList<String> generate() {

        savedFileNames.clear();
        int pageCount = 1;

        int curY = pageMargin;
        Bitmap image = createBitmap();
        Canvas canvas = prepareCanvas(image);

        //Draw the company heading
        curY = drawReportTitle(userName + " " + companyName, curY, canvas);

        //Draw the headings
        curY = drawReportTitle(context.getString(R.string.reportDateRange) + " " + formatter.format(fromDate) + "-" + formatter.format(toDate), curY, canvas);
        curY = drawLine(curY, canvas);
        curY = drawTableHeader(curY, min, max, canvas);
        curY = drawLine(curY, canvas);

        //Draw the rows
        boolean isNewPage = false;
        // With no items the loop is skipped and a single page holding only the headings is saved.
        for (ReportItem item : reportItems) {
            curY = drawRow(item, curY, canvas);
            curY = drawLine(curY, canvas);

            // Breaks when curY + 55 + 125 > 2339, that is once curY passes 2159. The full page is
            // numbered and saved, and a fresh page gets the table header and a rule.
            if ((curY + pageMargin + rowHeight) > h) {

                drawPageNumber(pageCount, canvas);
                savedFileNames.add(saveBitmap(pageCount, image));


                pageCount++;
                //reset canvas to new page
                image = createBitmap();
                canvas = prepareCanvas(image);
                curY = pageMargin;

                //draw heading on new page
                drawTableHeader(curY, min, max, canvas);
                // drawTableHeader's result is discarded and rowHeight is added here, which gives
                // the same y.
                curY += rowHeight;
                curY = drawLine(curY, canvas);

                // Records whether the last row ended a page; if it did, the fresh page holds only
                // the header and is not saved below.
                isNewPage = true;
            }
            else {
                isNewPage = false;
            }
        }

        // Saves the last page unless the final row just triggered a break.
        if (isNewPage == false) {
            drawPageNumber(pageCount, canvas);
            savedFileNames.add(saveBitmap(pageCount, image));
        }

        return savedFileNames;
    }

    private Canvas prepareCanvas(Bitmap image) {
        Canvas canvas = new Canvas(image);
        // New ARGB_8888 bitmaps are transparent, so filling them white gives the PNG a solid
        // background.
        canvas.drawColor(0xffffffff);
        return canvas;
    }

    /**
     * Returns y one rowHeight lower without drawing anything.
     */
    private int drawEmptyRow(int curY) {
        return curY + rowHeight;
    }

    private Bitmap createBitmap() {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    private String saveBitmap(int counter, Bitmap image) {
        // One file per page: base path, report name, "_", page counter and ".png".
        String imageFilePath = fileBasePath + context.getString(R.string.ACTIVITY_GRAPH_REPORT_ATTACHMENT)
                + "_" + counter + ".png";

        try {
            FileOutputStream out = new FileOutputStream(new File(imageFilePath));
            // PNG is lossless, so the quality value 100 is ignored.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e1) {
            // On either exception the stack trace is printed and the path is still returned.
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFilePath;
    }

    /**
     * Draws one unwrapped line with its baseline at mid-row and returns y advanced by rowHeight.
     */
    private int drawReportTitle(String title, int curY, final Canvas canvas) {
        canvas.drawText(title, startX, curY + rowHeight/2, textPaint);
        curY += rowHeight;
        return curY;
    }

    /**
     * Draws a rule across the content width and returns y moved past it by lineMargin + lineWidth
     * (35 px at 200 ppi).
     */
    private int drawLine(int curY, final Canvas canvas) {
        canvas.drawLine(startX, curY, stopX, curY, linePaint);
        curY += lineMargin + lineWidth;
        return curY;
    }


    /**
     * The title wraps within textWidth at startX, and the graphWidth x rowHeight bar bitmap is
     * drawn at x = textWidth. y always advances by exactly rowHeight, whatever the title's height.
     */
    private int drawRow(ReportItem item, int curY, final Canvas canvas) {

        BarView barView = new BarView(context);
        barView.setTextSize(textPaint.getTextSize());

        // BarView receives maxRange, this item's total and the negative-mode flag, and draws the
        // bar itself.
        barView.setData(maxRange, item.getTotal(), showNegative);

        drawText(item.getActivity().getTitle(), textWidth, startX, curY, textPaint, canvas);

        //draw the barView on its own bitmap
        int curTextW = graphWidth;

        Bitmap barImage = Bitmap.createBitmap(curTextW, rowHeight, Bitmap.Config.ARGB_8888);

        Canvas barViewCanvas = new Canvas(barImage);
        barView.draw(barViewCanvas);

        //draw the barView to the canvas
        canvas.drawBitmap(barImage, textWidth, curY, null);

        curY += rowHeight;

        return curY;
    }

    /**
     * Header row: the label in the text column, the min label from x = textWidth and the max label
     * right-aligned to stopX; returns y advanced by rowHeight.
     */
    private int drawTableHeader(int curY, int min, int max, Canvas canvas) {

        drawText(context.getString(R.string.BALANCE_REPORT_HEADER_BALANCE), textWidth, startX, curY, textPaint, canvas);
        String minText = Util.convertPeriodToString(min, isDecimal, totalValueFormat);
        drawText(minText, textWidth, textWidth, curY, textPaint, canvas);

        String maxText = Util.convertPeriodToString(max, isDecimal, totalValueFormat);
        //textPaint.measureText() returns a float. We just need to cast it to an int, but that would truncate the decimal digits. Therefore, we need to add 0.5 for rounding prior to the cast.
        double textWidth = textPaint.measureText(maxText) + 0.5;
        int maxTextW = (int) textWidth;
        drawText(maxText, maxTextW, stopX - maxTextW, curY, textPaint, canvas);

        curY += rowHeight;
        return curY;
    }

    private void drawPageNumber(int pageCount, Canvas canvas) {
        // Pads to two digits: 3 becomes "03" and 12 stays "12".
        String pageNumber = (pageCount > 9 ? "" : "0") + pageCount;
        // The text starts at the horizontal centre, with stopY as its baseline.
        canvas.drawText(pageNumber, (startX + stopX) / 2, stopY, textPaint);
    }

    /**
     * Only colour, size and alignment are copied, so a bold or other typeface set on paint is not
     * applied; the canvas origin is restored after drawing.
     */
    private void drawText(String text, int paintWidth, int startX, int curY, Paint paint, Canvas canvas) {
        TextPaint textPaint = new TextPaint();

        textPaint.setColor(paint.getColor());
        textPaint.setTextSize(paint.getTextSize());
        textPaint.setTextAlign(paint.getTextAlign());
        StaticLayout myStaticLayout = new StaticLayout(
                text, textPaint, paintWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // draw static layout on canvas, with a canvas.translate to the desired insertion point.
        canvas.translate(startX, curY);
        myStaticLayout.draw(canvas);
        canvas.translate(-startX, -curY);
    }
}
