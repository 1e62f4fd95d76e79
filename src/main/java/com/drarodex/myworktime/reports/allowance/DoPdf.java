package com.drarodex.myworktime.reports.allowance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import java.util.Locale;

/**
 * <h1>Generate pdf</h1>
 * Generates a pdf document listing the allowance balances.
 */

class DoPdf {
    /**
     * Drives both the equal column width and the count of vertical separators, which is COL_NUM +
     * 1.
     */
    private static final int COL_NUM = 5; // No. of columns
    private static final int CELL_PADDING = 3; // Padding

    private boolean isDecimal = false;
    private int totalValueFormat;

    /**
     * Values are in PostScript points; despite the names, height exceeds width, so pages are
     * portrait-shaped.
     */
    final int kPageHeight_A4_Landscape = 842;
    final int kPageWidth_A4_Landscape = 595;
    final int kPageHeight_LETTER_Landscape = 792;
    final int kPageWidth_LETTER_Landscape = 612;

    final int kDefaultPageHeight;
    final int kDefaultPageWidth;
    private int pageMargin;
    private String FILE;
    private Paint textPaint;
    private Paint linePaint;
    private int lineMargin = 10;
    private int lineWidth = 3;
    private int startX; // Table Start X-Axis
    private int startY; // Table Start Y-Axis (above the column headings)
    private int stopX; // For X-Axis
    private int stopY; // For Y-Axis
    private int tableColumnWidth; // To draw the column widths
    private int rowHeight = 0; // Default row height
    private Context context; // To get resources and strings
    private ArrayList<AllowanceBalance> allowanceBalances;

    /**
     * Constructor
     *
     * @param context Context
     */
    public DoPdf(Context context, String FILE, ArrayList<AllowanceBalance> allowanceBalances, boolean isDecimal) {
        // US and Canada use Letter size; every other country uses A4.
        if(Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("CA")) {
           kDefaultPageHeight = kPageHeight_LETTER_Landscape;
           kDefaultPageWidth = kPageWidth_LETTER_Landscape;
        }else {
            kDefaultPageHeight = kPageHeight_A4_Landscape;
            kDefaultPageWidth = kPageWidth_A4_Landscape;
        }
        this.FILE = FILE;
        this.context = context;
        this.allowanceBalances = allowanceBalances;

        this.context = context;
        this.isDecimal = isDecimal;

        totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();


        this.context = context;

        // Page start and stop co-ordinates
        pageMargin = (int) (kDefaultPageWidth * 0.05f);

        // Default row height
        rowHeight = (int) (kDefaultPageHeight / 45f);

        // Paint for the chart
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(10f);

        // Paint for the lines
        linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));

        // Set the start and stop positions
        startX = pageMargin;
        startY = pageMargin;

        // On A4 this gives (595 - 58) / 5 = 107 points per column.
        tableColumnWidth = (kDefaultPageWidth - (pageMargin * 2)) / COL_NUM;
        stopX = kDefaultPageWidth - pageMargin;
        stopY = kDefaultPageHeight - pageMargin;
    }

    /**
     * To generate the pdf
     *
     * @return Returns the absolute path of the written file
     */

    public String execute() {
        // These print attributes only serve the document constructor; each page size comes from
        // startNewPage.
        PrintAttributes attributes = new PrintAttributes.Builder().setColorMode(
                PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300)) // dpi
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        PdfDocument doc = new PrintedPdfDocument(context, attributes);
        PdfDocument.Page page = startNewPage(doc);
        Canvas canvas = page.getCanvas();

        int currentHeight = pageMargin;

        //Write Headline
        currentHeight += drawText(
                PreferenceManager.getInstance(context).getHeadingUserName() + " " +
                        PreferenceManager.getInstance(context).getHeadingCompanyName(),
                0,
                startX,
                pageMargin,
                textPaint,
                canvas);

        currentHeight += drawEmptyRow(currentHeight);

        DateFormat longDateFormat = Util.getLongDateFormat(context);
        String currentDayString = longDateFormat.format(new Date());

        currentHeight += drawTableHeader(currentHeight,canvas);

        int pageNumber = 1;

        // Loop through each item and write them in the chart
        for (int i = 0; i < allowanceBalances.size(); i++) {
            AllowanceBalance allowanceBalance = allowanceBalances.get(i);

            currentHeight += drawRow(allowanceBalance, currentHeight, canvas);

            // Generate a new page when the current one if full
            if (pageMargin + currentHeight + rowHeight > kDefaultPageHeight) {
                finishPage(doc, page, canvas, pageNumber, currentDayString);

                pageNumber++;
                page = startNewPage(doc);
                canvas = page.getCanvas();
                currentHeight = pageMargin;

                drawLine(currentHeight,canvas);
            }
        }

        finishPage(doc,page,canvas,pageNumber, currentDayString);

        // Saving the file
        try {
            File root = new File(context.getFilesDir(), "pdfs");
            root.mkdirs();
            File pdfFile = new File(FILE);
            OutputStream outStream = new FileOutputStream(pdfFile);
            doc.writeTo(outStream);
            doc.close();
            outStream.close();
            return pdfFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void finishPage(PdfDocument doc, PdfDocument.Page page, Canvas canvas, int pageNumber, String currentDayString ){
        // Draw the footer
        canvas.drawText(
                getString(R.string.kPDF_PageNumber) + " " + pageNumber,
                (startX + stopX) / 2,
                stopY + (pageMargin/2),
                textPaint);
        canvas.drawText(
                currentDayString,
                startX+ 3,
                stopY + (pageMargin/2),
                textPaint);
        // Finish the page
        doc.finishPage(page);
    }

    private PdfDocument.Page startNewPage(PdfDocument doc) {

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(kDefaultPageWidth, kDefaultPageHeight, 1).create();
        PdfDocument.Page page = doc.startPage(pageInfo);

        //Reset Y axis as the start position for the next page
        startY = startX = pageMargin;
        return page;
    }

    private String getString(int resId) {
        return context.getString(resId);
    }

    private int drawEmptyRow(int LastHeight){
        return rowHeight;
    }

    private int drawReportTitle(String reportTitle, int LastHeight, Canvas canvas) {
        canvas.drawText(
                reportTitle,
                startX,
                LastHeight + rowHeight / 2,
                textPaint);
        return rowHeight;
    }

    /**
     * Method to draw lines on the chart
     *
     * @param startY   The y-axis starting position
     * @param canvas The canvas on which the lines are to be drawn
     * @return Returns the vertical space taken by the line
     */
    private int drawLine(int startY, Canvas canvas) {
        canvas.drawLine(startX, startY, stopX, startY, linePaint);
        // The reported height includes a margin below the line, but drawRow and drawTableHeader
        // ignore this return value.
        return lineMargin + lineWidth;
    }

    private String convertPeriodToString(int time) {
        return Util.convertPeriodToString(time, isDecimal,totalValueFormat);
    }

    /**
     * Here the values are assigned to the columns each time it reaches
     * the end of the row (from left to right)
     *
     * @param currentBalanceEntry The items used to populate the chart
     * @param startYAxis The y-axis starting position
     * @param canvas The canvas on which the rows are drawn
     * @return Returns the height of the row
     */
    private int drawRow(AllowanceBalance currentBalanceEntry, int startYAxis, Canvas canvas) {
        String[] rowValues;
        if (currentBalanceEntry.isDaysTotal){
            rowValues = new String[]{currentBalanceEntry.getActivityName(),
                    currentBalanceEntry.getAllowance()>0?String.format("%.2f",currentBalanceEntry.getAllowance()):"",
                    currentBalanceEntry.getDate(),
                    currentBalanceEntry.getApplied()>0?String.format("%.2f",currentBalanceEntry.getApplied()):"",
                    currentBalanceEntry.getBalance()!=0?String.format("%.2f",currentBalanceEntry.getBalance()):""
            };
        }else {
            rowValues = new String[]{currentBalanceEntry.getActivityName(),
                    currentBalanceEntry.getAllowance() > 0 ? convertPeriodToString((int) currentBalanceEntry.getAllowance()) : "",
                    currentBalanceEntry.getDate(),
                    currentBalanceEntry.getApplied() > 0 ? convertPeriodToString((int) currentBalanceEntry.getApplied()) : "",
                    currentBalanceEntry.getBalance() != 0 ? convertPeriodToString((int) currentBalanceEntry.getBalance()) : ""
            };
        }

        int maxHight = 0;
        for (int iteration = 0; iteration < rowValues.length; iteration++) {// Column Values
            int charHeight = drawText(rowValues[iteration],
                    true,
                    tableColumnWidth - (CELL_PADDING * 2),
                    startX + (tableColumnWidth * iteration) + CELL_PADDING,
                    startYAxis + CELL_PADDING,
                    textPaint,
                    canvas);
            if (charHeight > maxHight) {
                maxHight = charHeight;
            }
        }
        // Use at least the default row height
        if (rowHeight > maxHight) {
            maxHight = rowHeight;
        }

        // Add the cell padding
        maxHight = maxHight + (2*CELL_PADDING);

        // Draw lines
        drawRowHorizontalLines(startYAxis,maxHight,canvas);

        drawLine(startYAxis+maxHight,canvas);

        // Finally return the height of the row
        return maxHight;
    }

    /**
     * Drawing the column headings
     *
     * @param startY   The y-axis starting position
     * @param canvas The canvas on which the column titles are be drawn
     * @return Returns the height of the header row
     */
    private int drawTableHeader(int startY, Canvas canvas) {
        String[] rowString = {
                context.getString(R.string.ACTIVITY_BALANCE_HEADER_ACTIVITY),
                context.getString(R.string.ACTIVITY_BALANCE_HEADER_ALLOWANCE),
                context.getString(R.string.ACTIVITY_BALANCE_HEADER_DATE),
                context.getString(R.string.ACTIVITY_BALANCE_HEADER_APPLIED),
                context.getString(R.string.ACTIVITY_BALANCE_HEADER_BALANCE)};

        drawLine(startY,canvas);
        int maxHight = 0;
        for (int iteration = 0; iteration < rowString.length; iteration++) {
            int charHeight = drawText(rowString[iteration],
                    tableColumnWidth
                            - (CELL_PADDING * 2),
                    startX + (tableColumnWidth * iteration) + CELL_PADDING,
                    startY + CELL_PADDING,
                    textPaint,
                    canvas);
            if (charHeight > maxHight) {
                maxHight = charHeight;
            }
        }
        // Use at least the default row height
        if (rowHeight > maxHight) {
            maxHight = rowHeight;
        }
        // Add the cell padding
        maxHight = maxHight + (2*CELL_PADDING);

        // Draw lines
        drawRowHorizontalLines(startY,maxHight,canvas);

        drawLine(startY+maxHight,canvas);
        return maxHight;
    }

    private void drawRowHorizontalLines(int startY, int rowHeight, Canvas canvas){
        // Vertical column separators
        for (int i = 0; i < COL_NUM + 1; i++) {
            canvas.drawLine(startX + (tableColumnWidth * i),
                    startY,
                    startX + (tableColumnWidth * i),
                    startY + rowHeight,
                    linePaint);
        }
    }

    /**
     * Writing the text on the chart.
     *
     * @param gText  The string of text
     * @param textWidth text width
     * @param textX x-axis starting position
     * @param textY y-axis starting position
     * @param textPaint The text paint
     * @param canvas The canvas on which the text is to be drawn
     * @return Returns the height of the text
     */
    private int drawText(String gText,
                         int textWidth,
                         int textX,
                         int textY,
                         Paint textPaint,
                         Canvas canvas) {
        int finalTextWidth;
        // A width of 0 means the full space between the page margins.
        if (textWidth == 0) {
            finalTextWidth = kDefaultPageWidth - pageMargin*2;
        } else {
            finalTextWidth = textWidth;
        }

        TextPaint mTextPaint = new TextPaint(textPaint);
        StaticLayout mTextLayout = new StaticLayout(
                gText,
                mTextPaint,
                finalTextWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0F,
                false);


        // StaticLayout draws at the origin, so the canvas is shifted to the cell and shifted back
        // so later drawing keeps absolute coordinates.
        canvas.translate(textX, textY);
        mTextLayout.draw(canvas);
        canvas.translate(-textX, -textY);

        // Return text height
        return mTextLayout.getHeight();
    }

    private int drawText(String gText, boolean colorNegative,
                         int textWidth,
                         int textX,
                         int textY,
                         Paint textPaint,
                         Canvas canvas) {
        int finalTextWidth;
        if (textWidth == 0) {
            finalTextWidth = kDefaultPageWidth - pageMargin*2;
        } else {
            finalTextWidth = textWidth;
        }

        TextPaint mTextPaint = new TextPaint(textPaint);
        // Only text beginning with a minus sign is coloured red; all other text keeps the paint
        // colour.
        if (colorNegative){
            if (gText.startsWith("-"))
            mTextPaint.setColor(context.getResources().getColor(R.color.red));
        }
        StaticLayout mTextLayout = new StaticLayout(
                gText,
                mTextPaint,
                finalTextWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0F,
                false);

        canvas.translate(textX, textY);
        mTextLayout.draw(canvas);
        canvas.translate(-textX, -textY);

        // Return text height
        return mTextLayout.getHeight();
    }

    private void shareDocument(Uri uri){
        Intent share = new Intent();
        share.setAction(Intent.ACTION_VIEW);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_SUBJECT,
                "Here is a PDF from PdfSend");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(share);
    }

}
