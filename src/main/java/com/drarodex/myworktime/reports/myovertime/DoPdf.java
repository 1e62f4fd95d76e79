/*
 * Renders a list of MyOvertime entries as a paged PDF table and saves it to the path given to the
 * constructor. The constructor fixes the page size by locale and derives the margin, row height
 * and column width from it. execute() draws the header lines and then one table row per entry,
 * opening a new page whenever the next row would cross the bottom margin. It may then add a
 * signature block, finishes every page with a footer and writes the document out. The drawing
 * helpers share the current canvas and return the height they used, so callers advance their y
 * position by the returned value.
 */
package com.drarodex.myworktime.reports.myovertime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

    /**
     * Page sizes in PDF points (1/72 inch); the constructor copies one width/height pair into
     * kDefaultPageWidth and kDefaultPageHeight.
     */
    final int kPageHeight_A4_Landscape = 842;
    final int kPageWidth_A4_Landscape = 595;
    final int kPageHeight_LETTER_Landscape = 792;
    final int kPageWidth_LETTER_Landscape = 612;
    final int kDefineMaxRowStartPage = 20;
    final int kDefineMaxRowNormalPage = kDefineMaxRowStartPage + 3;
    final int kHeaderPosition = 60;
    final int kTopHeaderPosition = 120;
    final int kMargin = 30;
    final int kTextMargin = kMargin - 10;
    final int kTextMarginAdjust = 2;
    final int kRowHeight = 10;
    final int kTableRowHeight = kRowHeight+6;
    final int kMaximumLimit = 200;
    final int kGraphStart = 140;
    final int kGraphArea = 400;
    final int kYAxisPosition = 350;
    final float kScaleX = 0.2f;
    final int kTableGap = 200;
    final int kXOrigin = 305;
    final int kResultRowHeight = 60;
    final int kPageGap = 30;
    final int kMaximum = 480;
    final int kDefaultPageHeight;
    final int kDefaultPageWidth;
    private final String FILE;
    private Context context;
    private ArrayList<MyOvertime> myOvertimes;
    private final String range;
    private final String startRange;
    private final String endRange;
    private Date fromDate;
    private Date toDate;
    private boolean isDecimal=false;
    private Paint linePaint;
    private Paint textPaint;
    /**
     * drawLine returns lineMargin + lineWidth, which is 13.
     */
    private int lineMargin=10;
    private int lineWidth=3;
    /**
     * Minimum height of a table cell's content, set in the constructor from the page height.
     */
    private int rowHeight=0;
    /**
     * Drawing bounds inside the page margin; startNewPage resets startX and startY for every new
     * page.
     */
    private int startX;
    private int startY;
    private int stopX;
    private int stopY;
    private DateFormat formatter= Util.getDateShortFormat();
    private ArrayList<String> savedFileNames = new ArrayList<>();
    private String userName;
    private String companyName;
    private int totalValueFormat;
    private int pageMargin;
    /**
     * Width of each of the COL_NUM table columns, so the four columns span exactly the space
     * between the left and right margins.
     */
    private int tableColumnWidth;
    private static final int COL_NUM = 4;
    /**
     * Inset of cell text from the grid lines; it is added on both sides, so a cell is 6 points
     * wider and taller than its text area.
     */
    private static final int CELL_PADDING = 3;

    public DoPdf(Context c, String filePath, ArrayList<MyOvertime> list, boolean decimal, String start, String end, String range, Date from, Date to){
        // US and Canada use the Letter size (612 x 792); every other country gets A4 (595 x 842).
        if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("CA")) {
            kDefaultPageHeight = kPageHeight_LETTER_Landscape;
            kDefaultPageWidth = kPageWidth_LETTER_Landscape;
        } else {
            kDefaultPageHeight = kPageHeight_A4_Landscape;
            kDefaultPageWidth = kPageWidth_A4_Landscape;
        }
        this.FILE = filePath;
        this.context=c;
        this.myOvertimes =list;
        this.range=range;
        this.startRange=start;
        this.endRange=end;
        this.context =c;
        fromDate=from;
        toDate=to;
        isDecimal=decimal;
        totalValueFormat = PreferenceManager.getInstance(c).getTotalValueFormat();
        this.context =c;
        // A4 example: 595 * 0.05 = 29.75, truncated to a 29-point margin; Letter gives 30.
        pageMargin = (int) (kDefaultPageWidth * 0.05f);
        // A4: 842 / 45 = 18.7, truncated to 18; Letter: 792 / 45 gives 17.
        rowHeight = (int) (kDefaultPageHeight / 45f);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(10f);
        linePaint = new Paint();
        linePaint.setStrokeWidth(1.0f);
        linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));
        startX = pageMargin;
        startY = pageMargin;
        // A4: (595 - 58) / 4 = 134 points per column, with the remainder dropped.
        tableColumnWidth = (kDefaultPageWidth - (pageMargin * 2)) / COL_NUM;
        // stopY marks the bottom margin, and finishPage draws the footer below it.
        stopX = (kDefaultPageWidth - pageMargin);
        stopY = (kDefaultPageHeight - pageMargin);
        companyName = PreferenceManager.getInstance(c).getHeadingCompanyName();
        userName = PreferenceManager.getInstance(c).getHeadingUserName();
    }

    /**
     * Builds the whole document and returns the saved file's absolute path, or null if writing
     * fails.
     */
    public String execute() {
        // This local long-date formatter shadows the short-format field, so the header dates, the
        // footer print date and the signature date all use the long format.
        DateFormat formatter= Util.getLongDateFormat(context);

        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        PdfDocument document = new PrintedPdfDocument(context, printAttributes);
        // Each page gets its size from startNewPage, so the pages follow the locale-chosen size.
        PdfDocument.Page page = startNewPage(document);
        Canvas canvas = page.getCanvas();
        int currPageYpos = startY;
        int pageCount = 1;
        // Each header line may wrap over the full content width, so y advances by the measured
        // text height rather than a fixed step.
        currPageYpos += drawText(userName + " " + companyName, 0, startX, currPageYpos, textPaint, canvas);
        currPageYpos += drawText(getString(R.string.mydateRange)+ " " + formatter.format(fromDate) + " - " + formatter.format(toDate), 0, startX, currPageYpos, textPaint, canvas);
        currPageYpos += drawText(getString(R.string.REPORT_BALANCE_FOR_RANGE) + " : " + range, 0, startX, currPageYpos, textPaint, canvas);
        currPageYpos += drawText(context.getString(R.string.REPORT_BALANCE_RANGE_START) + " : " + startRange, 0, startX, currPageYpos, textPaint, canvas);
        currPageYpos += drawText(context.getString(R.string.REPORT_BALANCE_RANGE_END) + " : " + endRange, 0, startX, currPageYpos, textPaint, canvas);
        // Two blank rows of rowHeight each separate the header lines from the table.
        currPageYpos += drawEmptyRow(currPageYpos);
        currPageYpos += drawEmptyRow(currPageYpos);

        // Computed once so every page footer shows the same print date.
        String printDate = formatter.format(new Date());
        currPageYpos += drawTableHeader(currPageYpos, canvas);
        for (int i = 0; i < myOvertimes.size(); i++) {
            MyOvertime myOvertime = myOvertimes.get(i);
            // Only the final entry goes through drawLastRow, which shows a bold weekday and a
            // blank cumulative cell.
            currPageYpos += i == myOvertimes.size() - 1 ? drawLastRow(myOvertime, currPageYpos, canvas) : drawRow(myOvertime, currPageYpos, canvas);
            // A new page starts once there is no room for another row above the bottom margin; on
            // A4 that is when y passes 842 - 29 - 18 = 795. The row just drawn stays on the old
            // page, so the check runs after drawing.
            if ((pageMargin + currPageYpos + rowHeight) > kDefaultPageHeight) {
                finishPage(document, page, canvas, pageCount, printDate);
                pageCount++;
                page = startNewPage(document);
                canvas = page.getCanvas();
                // The continuation page starts at the top margin with a top border line, but no
                // repeated column headings.
                currPageYpos = pageMargin;
                drawLine(currPageYpos, canvas);
            }
        }

        // The signature block needs about nine row heights; if that fits below the table it is
        // drawn three rows down, otherwise it goes at the top of a fresh page.
        if (PreferenceManager.getInstance(context).shouldAddSignatureToReport()) {
            int drawY = pageMargin + currPageYpos;
            // A4 example: 29 + y + 162 < 842 means y must be below 651.
            if (drawY + (rowHeight * 9) < kDefaultPageHeight) {
                drawSignature(canvas, currPageYpos + rowHeight * 3);
            } else {
                finishPage(document, page, canvas, pageCount, printDate);
                pageCount++;
                page = startNewPage(document);
                canvas = page.getCanvas();
                drawSignature(canvas, pageMargin);
            }
        }

        // The open page must be finished before writeTo, which is why the last page is always
        // closed here, even when it holds only the signature.
        finishPage(document, page, canvas, pageCount, printDate);

        OutputStream fos;
        try {
            File pdfs = new File(context.getFilesDir(), "pdfs");
            pdfs.mkdirs();
            // The file is written at the constructor's path; the "pdfs" directory above is created
            // independently of that path.
            File file = new File(FILE);
            fos = new FileOutputStream(file);
            document.writeTo(fos);
            document.close();
            fos.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the optional signature image, a dashed line with a gray caption, and then the user's
     * name and today's date side by side, each above its own dashed line and gray label.
     */
    private void drawSignature(Canvas canvas, int y) {
        TextPaint textColorGray = new TextPaint(textPaint);
        textColorGray.setColor(Color.LTGRAY);
        // decodeFile yields null when the image is missing or unreadable; the image is then
        // skipped and the lines start at y.
        Bitmap signatureBitmap = BitmapFactory.decodeFile(FileUtil.fileDir() + "signature.png");
        if (signatureBitmap != null) {
            Rect src = new Rect(0, 0, signatureBitmap.getWidth(), signatureBitmap.getHeight());
            Rect dst = new Rect(startX, y, startX + 120, y + 60);
            canvas.drawBitmap(signatureBitmap, src, dst, new Paint());
            y += dst.height();
        }

        TextPaint dashTextPaint = new TextPaint(linePaint);
        dashTextPaint.setTextSize(10f);
        // The dashed line does not advance y; only the fixed 8-point step below moves the caption
        // beneath it.
        drawText("----------------------------------------", 120, startX, y, dashTextPaint, canvas);
        y += 8;
        y += drawText(context.getString(R.string.signature_view_title), 120, startX, y, textColorGray, canvas) + rowHeight;
        DateFormat formatter = Util.getLongDateFormat(context);
        // The name and the date share one baseline, 240 points apart, and y advances only by the
        // date's height.
        drawText(userName, 120, startX, y, textPaint, canvas);
        y += drawText(formatter.format(new Date()), 120, startX + 120 * 2, y, textPaint, canvas);
        drawText("----------------------------------------", 120, startX, y, dashTextPaint, canvas);
        drawText("----------------------------------------", 120, startX + 120 * 2, y, dashTextPaint, canvas);
        y += 8;
        drawText(context.getString(R.string.name_s), 120, startX, y, textColorGray, canvas);
        drawText(context.getString(R.string.BALANCE_REPORT_HEADER_DATE), 120, startX + 120 * 2, y, textColorGray, canvas);
    }

    private void finishPage(PdfDocument document, PdfDocument.Page page, Canvas canvas, int pageCount, String printDate) {
        // Footer below the bottom margin. On A4 the page number starts at x = (29 + 566) / 2 = 297
        // and y = 813 + 14 = 827, and the print date sits at the left margin.
        canvas.drawText(context.getString(R.string.kPDF_PageNumber) + " " + pageCount, (startX + stopX) / 2, stopY + pageMargin / 2, textPaint);
        canvas.drawText(printDate, startX + 3, stopY + pageMargin / 2, textPaint);
        document.finishPage(page);
    }

    private PdfDocument.Page startNewPage(PdfDocument document) {
        // The page number argument is always 1 here; the visible numbering comes from the
        // pageCount passed to finishPage.
        PdfDocument.PageInfo.Builder newPageInfo =
                new PdfDocument.PageInfo.Builder(kDefaultPageWidth, kDefaultPageHeight, 1);
        PdfDocument.PageInfo pageInfo = newPageInfo.create();
        startX = pageMargin;
        startY = pageMargin;
        return document.startPage(pageInfo);
    }

    private String getString(int id) {
        return context.getString(id);
    }

    /**
     * Draws nothing; it only reserves one rowHeight of vertical space.
     */
    private int drawEmptyRow(int y) {
        return rowHeight;
    }

    /**
     * Places the title half a row below y and consumes one rowHeight.
     */
    private int drawReportTitle(String text, int y, Canvas canvas) {
        canvas.drawText(text, startX, y + rowHeight/2, textPaint);
        return rowHeight;
    }

    /**
     * Full-width rule between the margins; the returned spacing is a fixed 13 regardless of the
     * line's thickness.
     */
    private int drawLine(int y, Canvas canvas) {
        canvas.drawLine(startX, y, stopX, y, linePaint);
        return lineMargin + lineWidth;
    }

    /**
     * Draws one data row of four wrapped cells, then its column separators and bottom rule. It
     * returns the row height, which comes from the tallest cell.
     */
    private int drawRow(MyOvertime myOvertime, int y, Canvas canvas) {
        int maxHeight = 0;
        String[] columns = new String[4];
        columns[0] = myOvertime.getWeekday();
        columns[1] = myOvertime.getDate();
        columns[2] = Util.convertPeriodToString(myOvertime.getBalance(), isDecimal, totalValueFormat);
        columns[3] = myOvertime.getCumulativeString();
        for (int i = 0; i < columns.length; i++) {
            String text = columns[i];
            // Column i starts at pageMargin + i * tableColumnWidth; on A4, column 2's text begins
            // at 29 + 268 + 3 = 300.
            int textHeight = drawText(text, true, tableColumnWidth - CELL_PADDING * 2, pageMargin + i * tableColumnWidth + CELL_PADDING, y + CELL_PADDING, textPaint, canvas);
            if (textHeight > maxHeight) {
                maxHeight = textHeight;
            }
        }
        // A single-line cell is usually shorter than rowHeight, so rows keep a uniform minimum
        // height; on A4 that is 18 + 6 = 24 points.
        if (rowHeight > maxHeight) {
            maxHeight = rowHeight;
        }
        int cellHeight = maxHeight + CELL_PADDING * 2;
        drawRowHorizontalLines(y, cellHeight, canvas);
        drawLine(y + cellHeight, canvas);
        return cellHeight;
    }

    /**
     * Same layout as drawRow for the final entry, with a bold weekday and an empty cumulative
     * cell.
     */
    private int drawLastRow(MyOvertime myOvertime, int y, Canvas canvas) {
        int maxHeight = 0;
        String[] columns = new String[4];
        columns[0] = myOvertime.getWeekday();
        columns[1] = myOvertime.getDate();
        columns[2] = Util.convertPeriodToString(myOvertime.getBalance(), isDecimal, totalValueFormat);
        columns[3] = "";
        TextPaint textBoldPaint = new TextPaint(textPaint);
        for (int i = 0; i < columns.length; i++) {
            // The TextPaint is reused across cells, so the typeface must be reset to normal after
            // the bold first column.
            if (i == 0) {
                textBoldPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                textBoldPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            String text = columns[i];
            int textHeight = drawText(text, true, tableColumnWidth - CELL_PADDING * 2, pageMargin + i * tableColumnWidth + CELL_PADDING, y + CELL_PADDING, textBoldPaint, canvas);
            if (textHeight > maxHeight) {
                maxHeight = textHeight;
            }
        }
        if (rowHeight > maxHeight) {
            maxHeight = rowHeight;
        }
        int cellHeight = maxHeight + CELL_PADDING * 2;
        drawRowHorizontalLines(y, cellHeight, canvas);
        drawLine(y + cellHeight, canvas);
        return cellHeight;
    }

    /**
     * Draws a top rule, the column headings and the grid for the header row, and returns its
     * height.
     */
    private int drawTableHeader(int y, Canvas canvas) {
        int maxHeight = 0;
        String[] columns = new String[5];
        columns[0] = context.getString(R.string.BALANCE_REPORT_HEADER_WEEKDAY);
        columns[1] = context.getString(R.string.BALANCE_REPORT_HEADER_DATE);
        columns[2] = context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE);
        columns[3] = context.getString(R.string.ACTIVITY_REPORT_HEADER_CUMULATIVE);
        columns[4] = context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE) + " " + context.getString(R.string.min);
        drawLine(y, canvas);
        // The loop stops one short of the array length, so it draws exactly COL_NUM headings and
        // the fifth string is left out.
        for (int i = 0; i < columns.length - 1; i++) {
            String text = columns[i];
            int textHeight = drawText(text, tableColumnWidth - CELL_PADDING * 2, pageMargin + i * tableColumnWidth + CELL_PADDING, y + CELL_PADDING, textPaint, canvas);
            if (textHeight > maxHeight) {
                maxHeight = textHeight;
            }
        }

        if (rowHeight > maxHeight) {
            maxHeight = rowHeight;
        }
        int cellHeight = maxHeight + CELL_PADDING * 2;
        drawRowHorizontalLines(y, cellHeight, canvas);
        drawLine(y + cellHeight, canvas);
        return cellHeight;
    }

    /**
     * Draws COL_NUM + 1 vertical separators spanning the row's height, including the outer left
     * and right borders.
     */
    private void drawRowHorizontalLines(int y, int height, Canvas canvas) {
        for (int i = 0; i < COL_NUM + 1; i++) {
            canvas.drawLine(pageMargin + i * tableColumnWidth, y, pageMargin + i * tableColumnWidth, y + height, linePaint);
        }
    }

    /**
     * Draws text wrapped to the given width, or to the full content width when width is 0, and
     * returns the laid-out height.
     */
    private int drawText(String text, int width, int x, int y, Paint paint, Canvas canvas) {
        if (width == 0) {
            width = kDefaultPageWidth - (pageMargin * 2);
        }
        TextPaint textPaint = new TextPaint(paint);
        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // StaticLayout draws at the canvas origin, so the canvas is shifted to (x, y) and then
        // shifted back so later drawing is not offset.
        canvas.translate(x, y);
        staticLayout.draw(canvas);
        canvas.translate(-x, -y);
        return staticLayout.getHeight();
    }

    // When isRight is set, negative values ("-" prefix) are drawn in red.
    private int drawText(String text, boolean isRight, int width, int x, int y, Paint paint, Canvas canvas) {
        if (width == 0) {
            width = kDefaultPageWidth - (pageMargin * 2);
        }
        TextPaint textPaint = new TextPaint(paint);
        if (isRight) {
            if (text.startsWith("-")) {
                textPaint.setColor(context.getResources().getColor(R.color.red));
            }
        }
        StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(x, y);
        staticLayout.draw(canvas);
        canvas.translate(-x, -y);
        return staticLayout.getHeight();
    }

    /**
     * Opens a viewer for the PDF at the given URI, attaching it as a stream extra.
     */
    private void shareDocument(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Here is a PDF from PdfSend");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(intent);
    }
}
