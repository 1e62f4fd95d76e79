/*
 * Lays out an overtime statistics report as a paginated PDF and writes it to the given file path.
 * The constructor fixes page geometry, paints and column widths from the device country and the
 * user's time-format preferences. `execute` moves a vertical cursor, `texttHeight`, down each
 * page. It draws a heading, then a titled table for the "WEEKLY", "MONTHLY" and "YEARLY" lists in
 * turn. Whenever the next row would cross the bottom margin, it closes the page with a footer and
 * starts a new one. The private draw helpers paint at the cursor and return how far it should
 * advance. The instance is built for a single `execute` call.
 */
package com.drarodex.myworktime.reports.overtimestat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

class DoPdf {

    /**
     * Each table has four columns: the item title, then three formatted periods.
     */
    private static final int COL_NUM = 4;
    /**
     * Inset in points between a cell border and its text, applied on every side.
     */
    private static final int CELL_PADDING = 3;
    /**
     * Extra spacing that only the non-coloring `drawText` overload adds to the height it returns.
     */
    static final int TEXT_LINE_GAP = 3;
    /**
     * Page sizes are in PDF points. A4 is 595 by 842 and Letter is 612 by 792. The larger value is
     * used as the page height.
     */
    final int kPageHeight_A4_Landscape = 842;
    final int kPageWidth_A4_Landscape = 595;
    final int kPageHeight_LETTER_Landscape = 792;
    final int kPageWidth_LETTER_Landscape = 612;
    /**
     * Chosen once in the constructor: Letter for US and CA country codes, A4 for every other
     * locale.
     */
    final int kDefaultPageHeight;
    final int kDefaultPageWidth;
    /**
     * Passed unchanged to `Util.convertPeriodToString` for every period cell.
     */
    private int totalValueFormat;
    private boolean isDecimal = false;

    private Date fromDate;
    private Date toDate;

    /**
     * Five percent of the page width, used on all four sides. For A4 that is (int) 29.75, which
     * gives 29.
     */
    private int pageMargin;
    private Context context;

    private Paint textPaint;
    private Paint linePaint;

    /**
     * Content box corners. `startX`/`startY` are the top-left margin and `stopX`/`stopY` the
     * bottom-right. The footer sits below `stopY`.
     */
    private int startX, startY;
    private int stopX, stopY;
    /**
     * Must hold non-null lists under "WEEKLY", "MONTHLY" and "YEARLY", because `execute` iterates
     * each one without a null check.
     */
    HashMap<String,ArrayList<ReportItem>> dictionary = new HashMap<>();
    /**
     * Minimum height of a table row before padding. For A4 it is (int)(842 / 45) = 18.
     */
    private int rowHeight = 0;

    /**
     * Pixel width of each column, summed left to right to place cell text and borders.
     */
    private int[] tableColumnWidth = new int[COL_NUM];

    /**
     * Absolute or relative path of the output PDF, opened directly by `execute`.
     */
    private final String FILE;

    public DoPdf(Context context, HashMap<String,ArrayList<ReportItem>> dictionary, Date fromDate, Date toDate, String filePath) {
        if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("CA")) {
            kDefaultPageHeight = kPageHeight_LETTER_Landscape;
            kDefaultPageWidth = kPageWidth_LETTER_Landscape;
        } else {
            kDefaultPageHeight = kPageHeight_A4_Landscape;
            kDefaultPageWidth = kPageWidth_A4_Landscape;
        }

        PreferenceManager manager = PreferenceManager.getInstance(context);
        totalValueFormat = manager.getTotalValueFormat();
        isDecimal = manager.getTimeStyle() == 2;

        this.FILE = filePath;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.dictionary = dictionary;
        // For Letter: margin (int) 30.6 = 30 and row height (int)(792 / 45) = 17.
        this.pageMargin = ((int) (kDefaultPageWidth * 0.05f));
        this.rowHeight = ((int) (kDefaultPageHeight / 45f));
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(10);

        linePaint = new Paint();
        linePaint.setStrokeWidth(1);
        linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));

        startX = startY = pageMargin;
        // The content width is split into four units, then weighted 1.9/0.7/0.7/0.7. For A4: (595
        // − 58) / 4 = 134, giving widths 254, 93, 93 and 93. Their total is 533 of the 537
        // available because of truncation.
        int columnSize = (kDefaultPageWidth - pageMargin * 2) / COL_NUM;
        tableColumnWidth[0]=((int) (columnSize * 1.9f));
        tableColumnWidth[1]=((int) (columnSize * 0.7f));
        tableColumnWidth[2]=((int) (columnSize * 0.7f));
        tableColumnWidth[3]=((int) (columnSize * 0.7f));


        // For A4 this gives stopX = 566 and stopY = 813.
        stopX = kDefaultPageWidth - startX;
        stopY = kDefaultPageHeight - startY;
    }

    /**
     * Draws every page and writes the document. It returns the file's absolute path, or null if
     * writing throws an IOException.
     */
    public String execute()  {
        DateFormat formatter = Util.getLongDateFormat(context);
        PrintAttributes attributes = new PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER).setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        PdfDocument document = new PrintedPdfDocument(context, attributes);

        PdfDocument.Page page = this.startNewPage(document);
        Canvas canvas = page.getCanvas();
        // Running y position in points on the current page. Every draw call adds its returned
        // height to it.
        int texttHeight = this.pageMargin;
        texttHeight += this.drawText(PreferenceManager.getInstance(context).getHeadingUserName() + " " + PreferenceManager.getInstance(context).getHeadingCompanyName(), 0, startX, texttHeight, textPaint, canvas);
        texttHeight += this.drawText(this.getString(R.string.mydateRange) + " " + formatter.format(fromDate) + " - " + formatter.format(toDate), 0, startX, texttHeight, textPaint, canvas);
        // Adds one blank row of vertical space under the header lines.
        texttHeight += this.drawEmptyRow(texttHeight);
        ArrayList<ReportItem>  weeklyItems = dictionary.get("WEEKLY");
        ArrayList<ReportItem>  monthlyItems = dictionary.get("MONTHLY");
        ArrayList<ReportItem>  yearlyItems = dictionary.get("YEARLY");

        // Copy of the text paint at size 18, used only for the three section titles.
        Paint headingPaint = new Paint(textPaint);
        headingPaint.setTextSize(18);
        texttHeight += this.drawText(this.getString(R.string.SEGMENT_WEEKLY), 0, startX, texttHeight, headingPaint, canvas);
        texttHeight += this.drawTableHeader(R.string.SEGMENT_WEEKLY, texttHeight, canvas);
        int pageNumber = 1;
        // Today's date, formatted once and repeated in every page footer.
        String formattedDate = formatter.format(new Date());
        for (ReportItem item :weeklyItems) {

            texttHeight += this.drawRow(item, texttHeight, canvas);

            // Checks whether one more minimum-height row still fits above the bottom margin. For
            // A4 a new page starts once the cursor passes 842 − 29 − 18 = 795.
            if (texttHeight + this.pageMargin + this.rowHeight > kDefaultPageHeight) {

                this.finishPage(document, page, canvas, pageNumber, formattedDate);
                pageNumber++;
                // new page
                page = this.startNewPage(document);
                canvas = page.getCanvas();
                texttHeight = this.pageMargin;
                // Draws a top border for the first row on the new page, since the previous row's
                // closing line stayed on the old page.
                drawLine(texttHeight, canvas);
            }
        }


        texttHeight += this.drawEmptyRow(texttHeight);
        // Before a new section, space for the title, the table header and a first row is reserved
        // (three row heights). For A4 a break happens when the cursor is past 842 − 29 − 54 = 759.
        if (texttHeight + this.pageMargin + this.rowHeight + 2*this.rowHeight > kDefaultPageHeight) {
            this.finishPage(document, page, canvas, pageNumber, formattedDate);
            pageNumber++;
            // new page
            page = this.startNewPage(document);
            canvas = page.getCanvas();
            texttHeight = this.pageMargin;
        }


        //drawing monthlyItems
        texttHeight += this.drawText(this.getString(R.string.SEGMENT_MONTHLY), 0, startX, texttHeight, headingPaint, canvas);
        texttHeight += this.drawTableHeader(R.string.SEGMENT_MONTHLY, texttHeight, canvas);



        // Monthly rows paginate exactly like the weekly loop above.
        for (ReportItem item :monthlyItems) {

            texttHeight += this.drawRow(item, texttHeight, canvas);

            if (texttHeight + this.pageMargin + this.rowHeight > kDefaultPageHeight) {

                this.finishPage(document, page, canvas, pageNumber, formattedDate);
                pageNumber++;
                // new page
                page = this.startNewPage(document);
                canvas = page.getCanvas();
                texttHeight = this.pageMargin;
                drawLine(texttHeight, canvas);
            }
        }


        texttHeight += this.drawEmptyRow(texttHeight);
        if (texttHeight + this.pageMargin + this.rowHeight + 2*this.rowHeight > kDefaultPageHeight) {
            this.finishPage(document, page, canvas, pageNumber, formattedDate);
            pageNumber++;
            // new page
            page = this.startNewPage(document);
            canvas = page.getCanvas();
            texttHeight = this.pageMargin;
        }
        texttHeight += this.drawText(this.getString(R.string.SEGMENT_YEARLY), 0, startX, texttHeight, headingPaint, canvas);
        texttHeight += this.drawTableHeader(R.string.SEGMENT_YEARLY, texttHeight, canvas);




        // Yearly rows paginate the same way. The last page is closed after the loop, even when a
        // break has just opened a blank page.
        for (ReportItem item :yearlyItems) {

            texttHeight += this.drawRow(item, texttHeight, canvas);

            if (texttHeight + this.pageMargin + this.rowHeight > kDefaultPageHeight) {

                this.finishPage(document, page, canvas, pageNumber, formattedDate);
                pageNumber++;
                // new page
                page = this.startNewPage(document);
                canvas = page.getCanvas();
                texttHeight = this.pageMargin;
                drawLine(texttHeight, canvas);
            }
        }
        // Every page opened must be finished before `writeTo`, so the last open page is closed
        // here.
        this.finishPage(document, page, canvas, pageNumber, formattedDate);
        File file = null;
        try {
            // Ensures a "pdfs" folder exists in the app's private files directory. The output
            // itself goes to `FILE`.
            final File dir = new File(this.context.getFilesDir(), "pdfs");
            dir.mkdirs();
            file = new File(FILE);
            OutputStream outputStream = new FileOutputStream(file);

            // The document is closed after writing, releasing its pages, and then the stream is
            // closed.
            document.writeTo(outputStream);
            document.close();
            outputStream.close();

            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Draws the localized page label and number centered below the content box, and the generation
     * date at its left edge. Both use the baseline stopY + margin / 2, for example 813 + 14 = 827
     * on A4. Then it hands the page back to the document.
     */
    private void finishPage(PdfDocument document, PdfDocument.Page page, Canvas canvas, int pageNumber, String formattedDate) {
        canvas.drawText(this.context.getString(R.string.kPDF_PageNumber) + " " + pageNumber, ((this.startX+this.stopX)/2), this.stopY + this.pageMargin / 2, textPaint);
        canvas.drawText(formattedDate, this.startX+3, this.stopY + this.pageMargin / 2, textPaint);
        document.finishPage(page);
    }

    /**
     * Every page gets the same size. The margin-based origin is reset so drawing restarts at the
     * top-left corner.
     */
    private PdfDocument.Page startNewPage(PdfDocument document) {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(kDefaultPageWidth, kDefaultPageHeight, 1).create();
        startX = startY = this.pageMargin;
        return document.startPage(pageInfo);
    }

    private String getString(int kPdf_Segment_ItemDeclaration) {
        return this.context.getString(kPdf_Segment_ItemDeclaration);
    }

    /**
     * Draws nothing. It only returns one row height so the caller's cursor moves down by that
     * amount.
     */
    private int drawEmptyRow(int texttHeight) {
        return this.rowHeight;
    }

    /**
     * Draws a single line of text with its baseline half a row below the cursor, and reports one
     * row height consumed.
     */
    private int drawReportTitle(String string, int texttHeight, Canvas canvas) {
        canvas.drawText(string, startX, texttHeight + this.rowHeight / 2, textPaint);
        return this.rowHeight;
    }

    /**
     * Draws a full-width rule across the content box at the given y. Callers ignore its return
     * value.
     */
    private int drawLine(int texttHeight, Canvas canvas) {
        canvas.drawLine(startX, texttHeight, stopX, texttHeight, linePaint);
        return 13;
    }

    /**
     * Draws one table row and returns its height. The row height is the tallest cell's wrapped
     * text or `rowHeight`, whichever is larger, plus padding top and bottom. For example, a
     * one-line cell 12 points tall on A4 gives max(12, 18) + 6 = 24.
     */
    private int drawRow(ReportItem item, int texttHeight, Canvas canvas) {
        String[] arr = new String[COL_NUM];
        // The first column joins title and subtitle with a comma. The other three columns are
        // periods formatted with the user's decimal and total-value settings.
        arr[0] = item.getTitle() + ", " + item.getSubTitle();
        arr[1] = Util.convertPeriodToString(item.getAtStart(), isDecimal,totalValueFormat);
        arr[2] = Util.convertPeriodToString(item.getRange(), isDecimal, totalValueFormat);
        arr[3] = Util.convertPeriodToString(item.getTotal(),isDecimal, totalValueFormat);


        int minHeight = 0;

        int startTextX = this.pageMargin + CELL_PADDING;
        int startTextY = texttHeight + CELL_PADDING;
        int currentTextHeight = 0;

        for (int i = 0; i < COL_NUM; i++) {

            // Uses the coloring overload, so a period whose text starts with "-" is drawn in red.
            currentTextHeight = this.drawText(arr[i],true, tableColumnWidth[i] - CELL_PADDING * 2, startTextX, startTextY, textPaint, canvas);

            startTextX += tableColumnWidth[i];
            if (currentTextHeight > minHeight) {
                minHeight = currentTextHeight;
            }
        }

        if (this.rowHeight > minHeight) {
            minHeight = this.rowHeight;
        }
        minHeight = minHeight + CELL_PADDING * 2;

        // Column borders are drawn after the height is known, so every cell shares the row's full
        // height.
        this.drawRowHorizontalLines(texttHeight, minHeight, canvas);
        // corresponding to actual text height + padding + bottom line will be this height
        texttHeight += minHeight;
        this.drawLine(texttHeight, canvas);

        return minHeight;
    }

    /**
     * Same layout as `drawRow`, but with localized column captions in bold. It also draws its own
     * top rule, because it starts a table.
     */
    private int drawTableHeader(int tableTitle, int texttHeight, Canvas canvas) {
        String[] arr = new String[COL_NUM];
        arr[0] = this.context.getString(tableTitle);
        arr[1] = this.context.getString(R.string.INGOING);
        arr[2] = this.context.getString(R.string.INRANGE);
        arr[3] = this.context.getString(R.string.OUTGOING);
        this.drawLine(texttHeight, canvas);
        int minHeight = 0;
        int startTextX = this.pageMargin + CELL_PADDING;
        int startTextY = texttHeight + CELL_PADDING;
        int currentTextHeight = 0;

        Paint boldTextPaint = new Paint(textPaint);

        boldTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        for (int i = 0; i < COL_NUM; i++) {

            currentTextHeight = this.drawText(arr[i], tableColumnWidth[i] - CELL_PADDING * 2, startTextX, startTextY, boldTextPaint, canvas);

            startTextX += tableColumnWidth[i];
            if (currentTextHeight > minHeight) {
                minHeight = currentTextHeight;
            }
        }

        if (this.rowHeight > minHeight) {
            minHeight = this.rowHeight;
        }
        // corresponding to actual text height + padding + bottom line will be this height
        minHeight = minHeight + CELL_PADDING * 2;

        this.drawRowHorizontalLines(texttHeight, minHeight, canvas);
        texttHeight += minHeight;
        this.drawLine(texttHeight, canvas);

        return minHeight;
    }

    /**
     * Draws vertical borders at each column boundary from the row's top to its bottom. The loop
     * draws the left edge of each column and the final call draws the right edge of the last one,
     * five lines in all.
     */
    private void drawRowHorizontalLines(int texttHeight, int height, Canvas canvas) {
        int startLineX = pageMargin;
        for (int i = 0; i < COL_NUM; i++) {

            canvas.drawLine(startLineX, texttHeight, startLineX, texttHeight + height, linePaint);
            startLineX += tableColumnWidth[i];
        }
        //draw last line
        canvas.drawLine(startLineX, texttHeight, startLineX, texttHeight + height, linePaint);
    }

    /**
     * Wraps text with a `StaticLayout` to the given width, or to the full content width when width
     * is 0. It draws the text with its top-left corner at the given point, then undoes the
     * translation so later absolute coordinates still apply.
     */
    private int drawText(String text, int width, int startTextX, int startTextY, Paint paintText, Canvas canvas) {

        width = (width == 0) ? (this.kDefaultPageWidth - this.pageMargin * 2) : width;

        TextPaint _TextPaint = new TextPaint(paintText);
        StaticLayout mTextLayout = new StaticLayout(text, _TextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.translate(startTextX, startTextY);
        mTextLayout.draw(canvas);
        canvas.translate(-startTextX, -startTextY);

        return mTextLayout.getHeight() + TEXT_LINE_GAP;
    }
    /**
     * Like the overload above but returns the bare layout height, with no line gap added. When
     * asked, it colors text that begins with a minus sign red.
     */
    private int drawText(String text, boolean paintForNegative, int width, int startTextX, int startTextY, Paint paintText, Canvas canvas) {

        width = (width == 0) ? (this.kDefaultPageWidth - this.pageMargin * 2) : width;

        TextPaint _TextPaint = new TextPaint(paintText);
        if (paintForNegative && text.startsWith("-")){
                _TextPaint.setColor(context.getResources().getColor(R.color.red));
        }
        StaticLayout mTextLayout = new StaticLayout(text, _TextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.translate(startTextX, startTextY);
        mTextLayout.draw(canvas);
        canvas.translate(-startTextX, -startTextY);

        return mTextLayout.getHeight();
    }

    /**
     * Builds a view intent typed as a PDF, with the URI attached as the stream extra, and launches
     * it from the stored context.
     */
    private void shareDocument(Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_VIEW);

        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here is a PDF from PdfSend");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(shareIntent);
    }

}
