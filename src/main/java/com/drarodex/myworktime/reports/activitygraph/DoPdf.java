/*
 * Renders the activity report as a multi-page PDF. It draws a bold heading with user, company and
 * date range, then a header row with the min and max labels, then one row per ReportItem with the
 * activity title on the left and a horizontal bar scaled by total / maxRange. The constructor
 * fixes the page size (Letter for US and CA locales, A4 otherwise), the margins, the column widths
 * and the paints. execute then walks down each page with a running y offset and starts a new page
 * when the next row would not fit. The drawing helpers return the height they used, and execute
 * adds it to that offset.
 */
package com.drarodex.myworktime.reports.activitygraph;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class DoPdf {

    final int kPageHeight_A4_Landscape = 842;   //A4 (595 x 842), US-Letter (612 x 792)
    final int kPageWidth_A4_Landscape = 595;
    final int kPageHeight_LETTER_Landscape = 792;   //A4 (595 x 842), US-Letter (612 x 792)
    final int kPageWidth_LETTER_Landscape = 612;
    /**
     * Set once in the constructor from the default locale, and used both for the PdfDocument page
     * size and for every layout measure below.
     */
    final int kDefaultPageHeight;   //A4 (595 x 842), US-Letter (612 x 792)
    final int kDefaultPageWidth;

    private Context context;
    private int maxRange;   //maximum value the total can have
    /**
     * A negative min switches rows into negative mode; the width of max's formatted label becomes
     * barTextW, the room kept free at the bar end.
     */
    private int min, max;
    private ArrayList<ReportItem> reportItems;
    private Date fromDate;
    private Date toDate;
    private boolean isDecimal=false;
    private int totalValueFormat;
    /**
     * Replaced in the constructor by the chosen directory plus the report name and ".pdf".
     */
    private String FILE = FileUtil.fileDir();

    private int pageMargin;
    private int rowHeight = 0;
    private Paint textPaint, linePaint, barPaint;
    private static final int COL_NUM = 5;
    /**
     * Content box inside the page margin; startX and startY are reset to pageMargin on every new
     * page.
     */
    private int startX, startY, stopX, stopY;
    private int tableColumnWidth;
    /**
     * graphWidth and textWidth split the content width 70/30; barTextW is the pixel width of the
     * formatted max value.
     */
    private int graphWidth, barTextW, textWidth;
    private static final int CELL_PADDING = 3;
    private final String fileBasePath;
    /**
     * True when min is below zero, which moves the zero line to the middle of the graph so bars
     * can extend left.
     */
    private boolean showNegative;

    public DoPdf(
            Context context,
            int maxRange,
            int min, int max,
            Date fromDate,
            Date toDate,
            ArrayList<ReportItem> reportItems,
            boolean isDecimal) {

        // Reports go to the user's chosen directory when local saving is enabled, otherwise to the
        // default FileUtil directory.
        if (PreferenceManager.getInstance(context).isSaveReportToLocalEnabled()) {
            fileBasePath = PreferenceManager.getInstance(context).getReportLocalDirectory() + "/";
        }
        else {
            fileBasePath = FileUtil.fileDir();
        }

        /** set size of the pdf */
        String country = Locale.getDefault().getCountry();
        // US and CA get Letter (612 x 792); every other country gets A4 (595 x 842).
        if (country.equals("US") || country.equals("CA")) {
            kDefaultPageHeight = kPageHeight_LETTER_Landscape;
            kDefaultPageWidth = kPageWidth_LETTER_Landscape;
        }
        else {
            kDefaultPageHeight = kPageHeight_A4_Landscape;
            kDefaultPageWidth = kPageWidth_A4_Landscape;

        }

        FILE = fileBasePath;
        FILE += context.getString(R.string.ACTIVITY_GRAPH_REPORT_ATTACHMENT) + ".pdf";

        this.context = context;
        this.showNegative = min < 0;
        this.maxRange = maxRange;
        this.min = min;
        this.max = max;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.isDecimal=isDecimal;
        totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();

        this.context = context;
        this.reportItems = reportItems;
        // 5% of the width: 29 on A4 (595 * 0.05 = 29.75), 30 on Letter.
        pageMargin = (int) (kDefaultPageWidth * 0.05f);

        // Thirty rows per page height: 842 / 30 gives 28 on A4, and 792 / 30 gives 26 on Letter.
        rowHeight = (int) (kDefaultPageHeight/30f);
        
        // initialise some styles
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(10);
        // Measured at text size 10, so it must come after setTextSize.
        barTextW = measureTextW(Util.convertPeriodToString(max, isDecimal, totalValueFormat), textPaint);
        linePaint = new Paint();
        linePaint.setStrokeWidth(1);
        linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));

        barPaint = new Paint();
        barPaint.setColor(context.getResources().getColor(R.color.dark_green));

        startX = pageMargin;
        startY = pageMargin;

        // On A4: (595 - 58) / 5 = 107 units per column, stopX = 566 and stopY = 813.
        tableColumnWidth = (kDefaultPageWidth - pageMargin * 2) / COL_NUM;
        stopX = kDefaultPageWidth - pageMargin;
        stopY = kDefaultPageHeight - pageMargin;

        // On A4 the content width is 537, giving graphWidth 375 and textWidth 161.
        graphWidth = (int) ((stopX - startX) * 0.7f);
        textWidth = (int) ((stopX - startX) * 0.3f);
    }

    /**
     * Builds every page, writes the PDF to FILE and returns its absolute path. A write failure is
     * logged and null returned.
     */
    public String execute() {

        DateFormat formatter = Util.getLongDateFormat(context);

        /** create a document, set its page size, and start a page */
        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // The print attributes name Letter, but each page gets its own size through PageInfo in
        // startNewPage, so the locale choice decides the page dimensions.
        PrintedPdfDocument document = new PrintedPdfDocument(context, printAttributes);
        
        PdfDocument.Page page = startNewPage(document);
        Canvas canvas = page.getCanvas();
        
        // 1-based, printed in each page footer.
        int pageNumber = 1;

        int curY = pageMargin;

        Paint titlePaint = new Paint(textPaint);
        titlePaint.setTextSize(16);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        // drawText with width 0 wraps to the full content width and returns the laid-out height,
        // so a long heading pushes later content down.
        curY += drawText(PreferenceManager.getInstance(context).getHeadingUserName() + " " + PreferenceManager.getInstance(context).getHeadingCompanyName(), 0, startX, curY, titlePaint, canvas);
        curY += drawText(getString(R.string.mydateRange) + " " + formatter.format(fromDate) + " - " + formatter.format(toDate), 0, startX, curY, titlePaint, canvas);
        // Adds a blank gap of rowHeight; nothing is drawn.
        curY += drawEmptyRow(curY);
        curY += drawTableHeader(curY, canvas);


        // Taken once so every page footer shows the same date.
        String generationDate = formatter.format(new Date());

        // The line's returned spacing is not added, so the first row starts right on this rule.
        drawLine(curY, canvas);
        for(int i=0;i < reportItems.size();i++) {

            ReportItem reportItem = reportItems.get(i);
            curY += drawRow(reportItem, curY, canvas);

            // Breaks once the next row plus the bottom margin would pass the page height; on A4
            // that happens when curY exceeds 842 - 29 - 28 = 785. Later pages start with a rule at
            // the top margin and get no headings or table header.
            if ((curY + pageMargin + rowHeight) > kDefaultPageHeight) {

                finishPage(document, page, canvas, pageNumber, generationDate);

                pageNumber++;
                page = startNewPage(document);
                canvas = page.getCanvas();

                curY = pageMargin;
                drawLine(curY, canvas);

            }
        }

        // The open page must be finished here, because PdfDocument.writeTo refuses to run while a
        // page is still open.
        finishPage(document, page, canvas, pageNumber, generationDate);

        File dir = new File(context.getFilesDir(), "pdfs");
        dir.mkdirs();
        File file = new File(FILE);
        try {
            OutputStream out =  new FileOutputStream(file);
            // Serialises all finished pages; the document is closed before the stream and cannot
            // be written again afterwards.
            document.writeTo(out);
            document.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Draws the footer half a margin below stopY, inside the bottom margin: the page number
     * starting at the horizontal centre and the generation date at the left edge. Finishing the
     * page must come last, because its canvas is no longer usable afterwards.
     */
    private void finishPage(PdfDocument document, PdfDocument.Page page, Canvas canvas, int pageNumber, String generationDate) {

      //draw page number
      canvas.drawText(context.getString(R.string.kPDF_PageNumber) + " " + pageNumber, ((startX + stopX) / 2), (stopY + (pageMargin/2)),
              textPaint);

        canvas.drawText(generationDate, startX + 3, (stopY + (pageMargin/2)),
                textPaint);
        // finish the page
      document.finishPage(page);
    }

    private PdfDocument.Page startNewPage(PdfDocument document) {
        // Each page uses the locale page size, and starting one resets the content origin to the
        // margin.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(kDefaultPageWidth, kDefaultPageHeight, 1).create();
        startY = startX = pageMargin;
        return document.startPage(pageInfo);
    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Draws nothing and returns rowHeight, so the caller leaves a blank gap.
     */
    private int drawEmptyRow(int curY) {

        return rowHeight;
    }

    /**
     * Draws a single unwrapped line with its baseline at mid-row and reports one rowHeight used.
     */
    private int drawReportTitle(final String title, int curY, Canvas canvas) {

        canvas.drawText(title, startX, curY + rowHeight/2, textPaint);

        return rowHeight;
    }

    /**
     * Draws a rule across the content width at the given y and returns a spacing of 13 (10 margin
     * + 3 width) that a caller may add; the callers in this class ignore it.
     */
    private int drawLine(int startY, Canvas canvas) {

        int lineMargin = 10;
        int lineWidth = 3;

        canvas.drawLine(startX, startY, stopX, startY, linePaint);
        return lineMargin + lineWidth;
    }

    /**
     * Draws one table row starting at curY and returns the row height to add to curY. The row
     * holds the wrapped activity title in the left column, a bar from the zero line proportional
     * to abs(total) / maxRange, the formatted total beside the bar's far end, a one-unit zero line
     * and a bottom rule.
     */
    private int drawRow(ReportItem item, int curY, Canvas canvas) {

        int totalForActivity = item.getTotal();

        int textHeight = drawText(item.getActivity().getTitle(), textWidth, startX, curY + CELL_PADDING, textPaint, canvas);

        // barTextW is subtracted so the value label printed after the longest bar still fits in
        // the graph.
        int curTextW = barTextW;
        int barWidth = graphWidth - curTextW;
        // The bar spans roughly the middle of the row, from 20% of rowHeight (plus padding) to
        // 80%.
        int barStartY = (int) (curY + (rowHeight * 0.2f) + CELL_PADDING);
        int barStopY = (int) (curY + (rowHeight * 0.8f));


        // txtWidth is the zero line's x, measured from the page edge rather than from startX.
        int txtWidth = textWidth;
        if (showNegative) {
            // In negative mode the zero line moves half the graph width to the right, and each half
            // of the graph reserves a text width for its value label.
            txtWidth += graphWidth / 2;
            barWidth = graphWidth / 2 - curTextW;
        }

        //get the bar width given max range
        float percentage = (float)totalForActivity / (float)maxRange;
        if (percentage < 0)
            percentage = -percentage;
        String text = Util.convertPeriodToString(totalForActivity, isDecimal, totalValueFormat);
        int valueTextH = drawText(text, 0, 0, 0, textPaint, new Canvas());

        Rect rect;
        int textStartX;

        // lets find the startX for the bar
        if (totalForActivity == 0) {
            //just draw a line that stick out vertically
            rect = new Rect(txtWidth, barStartY, txtWidth, barStopY);
            textStartX = txtWidth;

        } else if (totalForActivity < 0) {
            int barStartX2 = txtWidth;

            // barWidth is reused as the bar's left x. Example in negative mode on A4 with barTextW
            // 30: the zero line is at 161 + 187 = 348 and the bar length is 157, so a total of -60
            // against maxRange 120 gives a left x of 269 (348 - 78.5, truncated). The label then
            // ends two paddings to the left of that.
            barWidth = (int) (barStartX2 - (barWidth * percentage));
            textStartX = barWidth - measureTextW(text, textPaint) - CELL_PADDING * 2;
            rect = new Rect(barWidth, barStartY, barStartX2 - 1, barStopY);

        } else {
            int barStartX2 = txtWidth;

            // barWidth becomes the bar's right x. Example on A4 without negative mode and with
            // barTextW 30: the bar length is 375 - 30 = 345, so a total of 60 against maxRange 120
            // gives 161 + 172.5, truncated to 333, and the label starts there.
            barWidth = (int) (barStartX2 + ((barWidth) * (percentage)));
            rect = new Rect(barStartX2 + 1, barStartY, barWidth, barStopY);
            textStartX = barWidth;
        }


        // draw actual bar
        canvas.drawRect(rect, barPaint);
        // show balance number
        canvas.drawText(Util.convertPeriodToString(totalForActivity, isDecimal, totalValueFormat), textStartX + CELL_PADDING, curY + rowHeight / 2 + textPaint.getTextSize() / 2f, textPaint);
        // draw center line
        canvas.drawRect(txtWidth, curY + CELL_PADDING, txtWidth + 1, curY + rowHeight, linePaint);

        // The row grows to fit a wrapped title: a 40-unit title on a 28-unit row gives 40 + 6 =
        // 46.
        int height = rowHeight > textHeight ? rowHeight : textHeight;
        height += CELL_PADDING * 2;

        //draw horizontal line
        drawLine(curY + height, canvas);


        return height;
    }

    /**
     * Draws the bold header row and returns rowHeight whatever height the texts take.
     */
    private int drawTableHeader(int curY, Canvas canvas) {
        // Headline
        Paint lablePaint = new Paint(textPaint);
        lablePaint.setTypeface(Typeface.DEFAULT_BOLD);
        lablePaint.setTextSize(13);

        drawText(context.getString(R.string.BALANCE_REPORT_HEADER_BALANCE), textWidth, startX, curY, lablePaint, canvas);

        String minText = Util.convertPeriodToString(min, isDecimal, totalValueFormat);

        // The min label starts at x = textWidth, where non-negative bars begin, and wraps within
        // startX + textWidth.
        int minTextStartX = (textWidth);
        int minTextW = startX + textWidth;

        drawText(minText, minTextW, minTextStartX, curY, lablePaint, canvas);

        String maxText = Util.convertPeriodToString(max, isDecimal, totalValueFormat);

        int maxTextW = measureTextW(maxText, lablePaint);

        // Right-aligns the max label so it ends at stopX, using its own measured width as the wrap
        // width.
        int maxTextStartX = stopX - maxTextW;
        drawText(maxText, maxTextW, maxTextStartX, curY, lablePaint, canvas);

        return rowHeight;
    }

    /**
     * Draws COL_NUM + 1 vertical rules between startY and stopY, tableColumnWidth apart, starting
     * from the left margin.
     */
    private void drawRowHorizontalLines(int startY, int stopY, Canvas canvas) {
        for (int i = 0; i < COL_NUM + 1; i++) {
            canvas.drawLine(pageMargin + i * tableColumnWidth, startY, pageMargin + i
                    * tableColumnWidth, stopY, linePaint);
        }
    }

    /**
     * @return the height of the drawn text
     */
    private int drawText(String text, int paintWidth, int startX, int curY, Paint paint, Canvas canvas) {
        // 0 means the full content width, which is 537 on A4.
        if (paintWidth == 0) {
            paintWidth = kDefaultPageWidth - (2 * pageMargin);
        }

        TextPaint textPaint = new TextPaint(paint);


        StaticLayout myStaticLayout = new StaticLayout(
                text, textPaint, paintWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
// draw static layout on canvas, with a canvas.translate to the desired insertion point.
        canvas.translate(startX, curY);
        myStaticLayout.draw(canvas);
        canvas.translate(-startX, -curY);
        // Height of all the wrapped lines, which callers use to advance y.
        return myStaticLayout.getHeight();
    }

    /**
     * Truncates the float width, so the result can be up to one unit short.
     */
    private int measureTextW(String text, Paint paint) {
        return (int) paint.measureText(text);
    }

    private int drawText(String text, boolean colorNegative, int paintWidth, int startX, int curY, Paint paint, Canvas canvas) {
        if (paintWidth == 0) {
            paintWidth = kDefaultPageWidth - (2 * pageMargin);
        }

        TextPaint textPaint = new TextPaint(paint);

        // With colorNegative set, text beginning with a minus sign is drawn red; otherwise this
        // behaves like the other drawText.
        if (colorNegative) {
            if (text.startsWith("-"))
                textPaint.setColor(context.getResources().getColor(R.color.red));
        }

        StaticLayout myStaticLayout = new StaticLayout(
                text, textPaint, paintWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
// draw static layout on canvas, with a canvas.translate to the desired insertion point.
        canvas.translate(startX, curY);
        myStaticLayout.draw(canvas);
        canvas.translate(-startX, -curY);
        return myStaticLayout.getHeight();
    }

    private void shareDocument(Uri documentUri) {
        // Opens the PDF at documentUri in a viewer through an ACTION_VIEW intent that carries the
        // URI as EXTRA_STREAM.
        Intent share = new Intent();
        share.setAction(Intent.ACTION_VIEW);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_SUBJECT, "Here is a PDF from PdfSend");
        share.putExtra(Intent.EXTRA_STREAM, documentUri);
        context.startActivity(share);
    }
}
