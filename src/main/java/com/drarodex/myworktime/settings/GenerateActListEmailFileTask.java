/*
 * Builds an activity-list report in up to four formats (CSV, HTML, PDF and XLS) in the app's file
 * directory, then hands the chosen files to an email send. The task shows a spinner before work
 * starts and writes the files in doInBackground, with the PDF only on KitKat or later. In
 * onPostExecute it dismisses the spinner and picks attachments from the saved format flags. Every
 * format lays out the same 13 activity columns: CSV, PDF and XLS take their cells from
 * getHeaderDataArray and getActivityDataArray, while HTML builds matching cells inline. The inner
 * DoPdf draws a paginated landscape table on a Canvas, and WriteExcel fills one sheet through
 * BaseWriteExcel helpers.
 */
package com.drarodex.myworktime.settings;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import au.com.bytecode.opencsv.CSVWriter;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.reports.BaseGenerateEmailFileTask;
import com.drarodex.myworktime.utils.BaseWriteExcel;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Holds everything the report writers read, all fixed in the constructor, so the background
 * writers and the mail step see the same names, flags and activity list.
 */
class GenerateActListEmailFileTask extends BaseGenerateEmailFileTask {

    /**
     * Opens the document, body, a div and a bordered table; writeHtml appends the matching closing
     * tags after the last row.
     */
    public static final String HTML_HEAD = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body><div><table border=\"1\">";
    private ArrayList<OvertimeActivity> activities;
    private String companyName;
    private String userName;
    private String csvFileName;
    private String htmlFileName;
    private String xlsFileName;
    private String pdfFileName;
    /**
     * Four attachment flags indexed as PDF, CSV, HTML and XLS, as sendMail reads them; the files
     * are written whatever these flags say.
     */
    private boolean[] enabledReportFormat;
    /**
     * Passed to Util.convertPeriodToString to format each activity's allowance column.
     */
    private int totalValueFormat;
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * True when the time-style preference equals 2; only the private convertPeriodToString
     * overload reads it.
     */
    private boolean isDecimal = false;

    /**
     * Reads the two attachment names from resources and all preferences up front, so the writers
     * never touch preferences for these values later.
     */
    public GenerateActListEmailFileTask(Context context, String company, String username, ArrayList<OvertimeActivity> activities) {
        this.companyName = company;
        this.userName = username;
        this.activities = activities;
        this.context = context;
        htmlFileName = context.getString(R.string.ACTIVITY_LIST_EMAIL_ATTACHMENT_0);
        csvFileName = context.getString(R.string.ACTIVITY_LIST_EMAIL_ATTACHMENT_1);
        // The PDF and XLS names are derived from the CSV name by replacing every occurrence of
        // "csv", so a name such as "activities.csv" yields "activities.pdf" and "activities.xls".
        pdfFileName = csvFileName.replace("csv", "pdf");
        xlsFileName = csvFileName.replace("csv", "xls");
        isDecimal = PreferenceManager.getInstance(context).getTimeStyle() == 2;
        totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();
        enabledReportFormat = PreferenceManager.getInstance(context).getDropboxReportEnabledFormat();
    }

    /**
     * Creates a fresh indeterminate spinner each time; it is stored so dismissProgressDialog can
     * close it once the files are done.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.attachmentMsg));
        progressDialog.show();
    }

    /**
     * The null and isShowing checks let this run even if the dialog was never created or was
     * already closed.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs before doInBackground, so the spinner is visible for the whole time the files are being
     * written.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    /**
     * Writes all files one after another on the background thread; each writer catches its own
     * IOException, so one failing format does not stop the next. The return value is always null.
     */
    @Override
    protected Void doInBackground(Void... params) {
        writeCSV();
        writeHtml();
        // PdfDocument and the print classes DoPdf uses need KitKat, so on older devices no PDF is
        // written and sendMail leaves it out too.
        if (Util.hasKitkat()) {
            writePDF();
        }
        writeXLS();
        return null;
    }

    /**
     * Write and workbook exceptions are only printed, so a failed XLS leaves the task running and
     * sendMail still lists the file name if its flag is set.
     */
    private void writeXLS() {
        try {
            WriteExcel excelWriter = new WriteExcel();
            excelWriter.setOutputFile(FileUtil.fileDir() + xlsFileName);
            excelWriter.write();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs DoPdf synchronously on the calling thread; the path that execute returns, or null on
     * failure, is discarded here.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void writePDF() {
        new DoPdf().execute();
    }

    /**
     * Writes one HTML table in three parts: a row with user and company, a row of 13 column
     * titles, then one row per activity. Any IOException is caught and ignored, so no HTML is
     * produced on failure.
     */
    private void writeHtml() {
        String path = FileUtil.fileDir() + htmlFileName;
        // Write the stream to the file
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(new File(path));
            OutputStreamWriter out = new OutputStreamWriter(fos);
            // Builds the whole page in memory before a single write, so the file content is
            // written in one call at the end.
            StringBuilder sb = new StringBuilder(HTML_HEAD);
            sb.append("<tr><td>");
            sb.append(userName);
            sb.append("</td>");
            sb.append("<td>");
            sb.append(companyName);
            sb.append("</td>");
            sb.append("</tr>");
            sb.append("<tr><td>");
            sb.append(context.getString(R.string.ACTIVITY_DETAIL_TITLE));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.against_offset));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.BREAK_FLAT_HOURS));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.OWN_ACCOUNT));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.show_amount));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.amount_type));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.amount));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.allowance_bank));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.MULTIPLIER_REPORT_TITLE));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.flat_time));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.offset));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.user_default));
            sb.append("</td>");
            sb.append("<td>");
            sb.append(context.getString(R.string.overtime_reducer));
            sb.append("</td>");
            sb.append("</tr>");
            // These cells repeat getActivityDataArray's logic in the same order; a column changed
            // there must be changed here too, or the HTML will not match the CSV, PDF and XLS
            // output.
            for (OvertimeActivity activity : activities) {
                int[] pauseTime = Util.getHourMinute(activity.getOffsetValue());
                String userDefault;
                String offset;
                // In flat mode the user-default cell shows the hour and minute pair from
                // Util.getHourMinute, without zero padding (a pair of 1 and 5 prints "1:5"), and
                // offset is NO; without user default it shows N/A and offset YES. Outside flat
                // mode both cells are N/A.
                if (activity.isFlatMode()) {
                    userDefault = activity.isUserDefault() ? (pauseTime[0] + ":" + pauseTime[1]) : context.getString(R.string.NOT_APPLICABLE);
                    offset = activity.isUserDefault() ? context.getString(R.string.NO) : context.getString(R.string.YES);
                } else {
                    userDefault = context.getString(R.string.NOT_APPLICABLE);
                    offset = context.getString(R.string.NOT_APPLICABLE);
                }

                sb.append("<tr><td>");
                sb.append(activity.getTitle());
                sb.append("</td>");
                sb.append("<td>");
                sb.append(activity.isEstimateMode() ? context.getString(R.string.count) : context.getString(R.string.not_count));
                sb.append("</td>");
                sb.append("<td>");
                sb.append(activity.isBreakFlatHours() ? context.getString(R.string.on) : context.getString(R.string.off));
                sb.append("</td>");
                sb.append("<td>");
                sb.append(activity.isOwnAccount() ? context.getString(R.string.on) : context.getString(R.string.off));
                sb.append("</td>");
                sb.append("<td>");
                sb.append(activity.isShowAmount() ? context.getString(R.string.on) : context.getString(R.string.off));
                sb.append("</td>");
                sb.append("<td>");
                sb.append(activity.getAmountStyle() == OvertimeActivity.AmountStyle.HOURLY ? context.getString(R.string.hourly) : context.getString(R.string.lump_sum));
                sb.append("</td>");
                sb.append("<td>");
                sb.append(activity.getAmount());
                sb.append("</td>");
                sb.append("<td>");
                // The allowance is cast to int before formatting, so any fractional part is
                // dropped.
                sb.append(Util.convertPeriodToString((int) activity.getAllowance(), totalValueFormat));
                sb.append("</td>");
                sb.append("<td>");
                sb.append(Util.formatFloat(activity.getHourlyRate()));
                sb.append("</td>");
                sb.append("<td>");
                sb.append(activity.isFlatMode() ? context.getString(R.string.on) : context.getString(R.string.off));
                sb.append("</td>");
                sb.append("<td>");
                sb.append(offset);
                sb.append("</td>");
                sb.append("<td>");
                sb.append(userDefault);
                sb.append("</td>");
                sb.append("<td>");
                sb.append(activity.isOvertimeReduce() ? context.getString(R.string.YES) : context.getString(R.string.NO));
                sb.append("</td>");
                sb.append("</tr>");
            }
            // Closes the tags opened by HTML_HEAD; closing the writer flushes the text to the
            // file.
            sb.append("</table></div></body></html>");
            out.write(sb.toString());
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * Writes the CSV as a user/company line, then the 13 header cells, then one line per activity;
     * an empty activity list gives just the first two lines.
     */
    private void writeCSV() {
        String path = FileUtil.fileDir() + csvFileName;
        try {
            FileWriter fileWriter = new FileWriter(new File(path));
            CSVWriter writer = new CSVWriter(fileWriter);
            // Unlike the PDF and XLS headings, which read the heading names from preferences, the
            // CSV's first line uses the names passed to the constructor.
            writer.writeNext(new String[]{userName, companyName});
            // header
            String[] array = getHeaderDataArray();
            writer.writeNext(array);
            // content
            for (OvertimeActivity activity : activities) {
                array = getActivityDataArray(activity);
                writer.writeNext(array);
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Column titles in the order shared by the CSV, the XLS sheet and getActivityDataArray; the
     * PDF header and the HTML header list the same strings separately.
     */
    private String[] getHeaderDataArray() {
        return new String[]{
                context.getString(R.string.ACTIVITY_DETAIL_TITLE),
                context.getString(R.string.against_offset),
                context.getString(R.string.BREAK_FLAT_HOURS),
                context.getString(R.string.OWN_ACCOUNT),
                context.getString(R.string.show_amount),
                context.getString(R.string.amount_type),
                context.getString(R.string.amount),
                context.getString(R.string.allowance_bank),
                context.getString(R.string.MULTIPLIER_REPORT_TITLE),
                context.getString(R.string.flat_time),
                context.getString(R.string.offset),
                context.getString(R.string.user_default),
                context.getString(R.string.overtime_reducer)};
    }

    /**
     * Turns one activity into 13 display strings in header order. It is the single source of cells
     * for the CSV, the PDF rows and the XLS rows.
     */
    private String[] getActivityDataArray(OvertimeActivity activity) {
        int[] pauseTime = Util.getHourMinute(activity.getOffsetValue());
        String userDefault;
        String offset;
        // Offset and user default only carry values in flat mode. For a flat-mode activity with
        // user default set, offset is NO and user default is the hour:minute text; for one without
        // it, offset is YES and user default is N/A.
        if (activity.isFlatMode()) {

            // Minutes are not zero-padded, so a pair of 2 and 30 prints "2:30" but 2 and 5 prints
            // "2:5".
            userDefault = activity.isUserDefault() ? (pauseTime[0] + ":" + pauseTime[1]) : context.getString(R.string.NOT_APPLICABLE);
            offset = activity.isUserDefault() ? context.getString(R.string.NO) : context.getString(R.string.YES);
        } else {
            userDefault = context.getString(R.string.NOT_APPLICABLE);
            offset = context.getString(R.string.NOT_APPLICABLE);
        }
        ArrayList<String> list = new ArrayList<>();
        list.add(activity.getTitle());
        list.add(activity.isEstimateMode() ? context.getString(R.string.count) : context.getString(R.string.not_count));
        list.add(activity.isBreakFlatHours() ? context.getString(R.string.on) : context.getString(R.string.off));
        list.add(activity.isOwnAccount() ? context.getString(R.string.on) : context.getString(R.string.off));
        list.add(activity.isShowAmount() ? context.getString(R.string.on) : context.getString(R.string.off));
        list.add(activity.getAmountStyle() == OvertimeActivity.AmountStyle.HOURLY ? context.getString(R.string.hourly) : context.getString(R.string.lump_sum));
        list.add(activity.getAmount() + "");
        // Same formatting as the HTML allowance cell: the value is cast to int, dropping any
        // fraction, before formatting with totalValueFormat.
        list.add(Util.convertPeriodToString((int) activity.getAllowance(), totalValueFormat));
        list.add(Util.formatFloat(activity.getHourlyRate()));
        list.add(activity.isFlatMode() ? context.getString(R.string.on) : context.getString(R.string.off));
        list.add(offset);
        list.add(userDefault);
        list.add(activity.isOvertimeReduce() ? context.getString(R.string.YES) : context.getString(R.string.NO));
        // Sizing the target array to the list returns exactly 13 entries, which drawRow indexes by
        // column.
        return list.toArray(new String[list.size()]);
    }


    /**
     * Runs after doInBackground has returned, so every file the flags select has already been
     * written before sendMail lists it.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dismissProgressDialog();
        sendMail();
    }

    /**
     * Collects attachment file names in the order PDF, CSV, HTML, XLS, keeping only those whose
     * flag is set; if no flag is set the mail goes out with an empty list.
     */
    private void sendMail() {
        ArrayList<String> paths = new ArrayList<>();
        // The PDF also needs KitKat because doInBackground only writes it there, so an enabled PDF
        // flag on an older device adds nothing.
        if (Util.hasKitkat() && enabledReportFormat[0]) {
            paths.add(pdfFileName);
        }
        if (enabledReportFormat[1]) {
            paths.add(csvFileName);
        }
        if (enabledReportFormat[2]) {
            paths.add(htmlFileName);
        }
        if (enabledReportFormat[3]) {
            paths.add(xlsFileName);
        }
        sendEmail(context, paths, context.getString(R.string.ACTIVITY_LIST_EMAIL_SUBJECT), context.getString(R.string.ACTIVITY_LIST_EMAIL_CONTENT));
    }

    /**
     * Formats a period using both the decimal time style and the total-value format, unlike the
     * direct Util calls in the row builders, which pass only the format.
     */
    private String convertPeriodToString(int period) {
        return Util.convertPeriodToString(period, isDecimal, totalValueFormat);
    }

    /**
     * Draws the activity table into a PrintedPdfDocument: a bold heading, a wrapped header row,
     * then one row per activity, starting a new page when the next row may not fit. Each page gets
     * a page number and print date in the bottom margin.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    class DoPdf {

        /**
         * Page sizes in PDF points. The constructor assigns the larger number to the page width
         * and the smaller to the height, giving a landscape page.
         */
        final int kPageHeight_A4_Landscape = 842;
        final int kPageWidth_A4_Landscape = 595;
        final int kPageHeight_LETTER_Landscape = 792;
        final int kPageWidth_LETTER_Landscape = 612;
        final int kDefaultPageHeight;
        final int kDefaultPageWidth;
        /**
         * Inner spacing in points on each side of a cell; text width is the column width minus
         * twice this, and row height adds twice this.
         */
        private static final int CELL_PADDING = 3;
        /**
         * Column count shared by the width array, the header loop and the row loop; it must match
         * the 13 cells from getActivityDataArray, or drawRow reads past the data array.
         */
        private int COL_NUM = 13;
        private float pageMargin;
        private int rowHeight = 0;
        private Paint textPaint;
        private Paint linePaint;
        private int startX;
        private int startY;
        private int stopX;
        private int stopY;

        public DoPdf() {
            // US and Canada use Letter (792 by 612 landscape); every other country uses A4 (842 by
            // 595).
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("CA")) {
                // handle US and Canada here.
                kDefaultPageHeight = kPageWidth_LETTER_Landscape;
                kDefaultPageWidth = kPageHeight_LETTER_Landscape;
            } else {
                kDefaultPageHeight = kPageWidth_A4_Landscape;
                kDefaultPageWidth = kPageHeight_A4_Landscape;
            }
            // Margin is 4% of page width, truncated: 33 points on A4 (842 × 0.04 = 33.68) and 31
            // on Letter.
            pageMargin = (int) (kDefaultPageWidth * 0.04f);
            // Minimum row height is one thirtieth of the page height, truncated: 19 on A4 (595 /
            // 30 = 19.83) and 20 on Letter.
            rowHeight = (int) (kDefaultPageHeight / 30f);
            textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(10f);
            linePaint = new Paint();
            linePaint.setStrokeWidth(1);
            linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));
            startX = (int) (pageMargin);
            startY = (int) pageMargin;
            stopX = kDefaultPageWidth - (int) pageMargin;
            stopY = kDefaultPageHeight - (int) (pageMargin);
        }

        /**
         * Builds the whole document in one pass and writes it to FileUtil.fileDir() under the PDF
         * name, returning its absolute path or null on an IO error.
         */
        public String execute() {
            DateFormat df = Util.getLongDateFormat(context);
            PrintAttributes printAttrs = new PrintAttributes.Builder().
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMediaSize(PrintAttributes.MediaSize.NA_LETTER).
                    setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300)).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();
            PrintedPdfDocument document = new PrintedPdfDocument(context, printAttrs);
            PdfDocument.Page page = startNewPage(document);
            Canvas canvas = page.getCanvas();
            int pageNum = 1;
            // This local startY tracks the pen position down the page, separate from the startY
            // field that startNewPage resets.
            int startY = (int) pageMargin;
            Paint p = new Paint(textPaint);
            p.setTextSize(16f);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            String headingText =
                    PreferenceManager.getInstance(context).getHeadingUserName() + " "
                            + PreferenceManager.getInstance(context).getHeadingCompanyName();
            // A width of 0 makes drawText use the full content width, so the heading wraps across
            // the page; its height moves the pen down, followed by one blank row height.
            int pixelUsed = drawText(headingText, 0, startX, startY, p, canvas);
            startY += pixelUsed;
            startY += drawEmptyRow(startY);
            float[] colWidth = new float[COL_NUM];
            // On A4 each column starts at (842 − 66) / 13 ≈ 59.7 points. The four adjustments
            // below add 10 and 5 and take 10 and 5 away, so the total still equals the content
            // width.
            float colWidthDefault = (kDefaultPageWidth - (pageMargin * 2)) / (float)COL_NUM;
            for (int i=0; i<colWidth.length; i++) {
                colWidth[i] = colWidthDefault;
            }
            // The title column grows by 10 at the cost of column 8, and column 5 grows by 5 at the
            // cost of column 11.
            colWidth[8] -= 10f;
            colWidth[0] += 10f;
            colWidth[5] += 5f;
            colWidth[11] -= 5f;

            // The header row is drawn only on the first page; later pages start with a top rule
            // and the remaining rows.
            startY += drawTableHeader(startY, canvas, colWidth);
            String printDate = df.format(new Date());
            int activityTableEnds = 0;
            // Each row is drawn first and then its height is added, so a row whose wrapped text is
            // tall can run into the bottom margin before the page-break test runs.
            for (int i = 0; i < activities.size(); i++) {
                OvertimeActivity activity = activities.get(i);
                activityTableEnds = drawRow(activity, startY, canvas, colWidth);
                startY += activityTableEnds;
                // Breaks when one more minimum-height row would reach past the page edge; on A4
                // that is when startY + 33 + 19 > 595, that is startY above 543.
                if (startY + pageMargin + rowHeight > kDefaultPageHeight) {
                    finishPage(document, page, canvas, pageNum++, printDate);
                    // new page and canvas
                    page = startNewPage(document);
                    canvas = page.getCanvas();
                    startY = (int) pageMargin;
                    drawLine(startY, canvas);
                }
            }

            // The last page, even a partly filled one, must be finished before writeTo, since
            // PdfDocument only writes finished pages.
            finishPage(document, page, canvas, pageNum, printDate);
            // Writing the PDF file when it's done.
            try {
                // Creates a pdfs folder under the app's files directory; the output itself goes to
                // FileUtil.fileDir(), not to this folder.
                File file = new File(context.getFilesDir(), "pdfs");
                file.mkdirs();
                File outputFile = new File(FileUtil.fileDir() + pdfFileName);
                OutputStream outputStream = new FileOutputStream(outputFile);
                // The document is written before it is closed. An IO failure is only logged.
                document.writeTo(outputStream);
                document.close();
                outputStream.close();
                return outputFile.getAbsolutePath();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return null;
            }
        }

        /**
         * Adds the footer and closes the page; it must run before startNewPage, since PdfDocument
         * accepts only one open page at a time.
         */
        private void finishPage(PdfDocument document,
                                PdfDocument.Page page, Canvas canvas, int pageNum,
                                String printDate) {
            String txtPage = getString(R.string.kPDF_PageNumber) + " " + pageNum;
            // The footer baseline sits halfway into the bottom margin (562 + 16.5 on A4); the page
            // number starts at the horizontal centre and the print date at the left margin.
            canvas.drawText(txtPage, (startX + stopX)/2, stopY + pageMargin/2f, textPaint);
            canvas.drawText(printDate, startX + CELL_PADDING, stopY + pageMargin/2f, textPaint);
            document.finishPage(page);
        }

        /**
         * Header cells wrap within their column, and the row takes the tallest cell's height or
         * rowHeight, whichever is larger, plus padding above and below. It returns that height so
         * the caller can move the pen down.
         */
        private int drawTableHeader(int startY, Canvas canvas, float[] colWidths) {
            Paint p = new Paint(textPaint);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setTextSize(13f);
            String[] headerArray = new String[13];
            headerArray[0] = context.getString(R.string.ACTIVITY_DETAIL_TITLE);
            headerArray[1] = context.getString(R.string.against_offset);
            headerArray[2] = context.getString(R.string.BREAK_FLAT_HOURS);
            headerArray[3] = context.getString(R.string.OWN_ACCOUNT);
            headerArray[4] = context.getString(R.string.show_amount);
            headerArray[5] = context.getString(R.string.amount_type);
            headerArray[6] = context.getString(R.string.amount);
            headerArray[7] = context.getString(R.string.allowance_bank);
            headerArray[8] = context.getString(R.string.MULTIPLIER_REPORT_TITLE);
            headerArray[9] = context.getString(R.string.flat_time);
            headerArray[10] = context.getString(R.string.offset);
            headerArray[11] = context.getString(R.string.user_default);
            headerArray[12] = context.getString(R.string.overtime_reducer);
            // Resets the column count to 13 so the loops here and in drawRow match the 13 header
            // strings and the width array.
            COL_NUM = 13;
            float realStartX = pageMargin + CELL_PADDING;

            drawLine(startY, canvas);
            int maxHeight = 0;
            for (int i = 0; i < COL_NUM; i++) {
                float realWidth = colWidths[i] - CELL_PADDING * 2;
                int textHeight = drawText(headerArray[i], realWidth, realStartX, startY + CELL_PADDING, textPaint,
                        canvas);
                realStartX += colWidths[i];
                if (textHeight > maxHeight) {
                    maxHeight = textHeight;
                }
            }
            // This minimum keeps short rows at a uniform height; a cell that wraps to several
            // lines makes its row taller.
            if (rowHeight > maxHeight) {
                maxHeight = rowHeight;
            }
            maxHeight = maxHeight + CELL_PADDING * 2;
            drawRowHorizontalLines(startY, maxHeight, canvas, colWidths);
            // bottom line
            drawLine(startY + maxHeight, canvas);
            return maxHeight;
        }

        /**
         * Same layout as drawTableHeader but with one activity's cells and red text for values
         * starting with a minus sign. It returns the row height including padding.
         */
        private int drawRow(OvertimeActivity activity,
                            int startY,
                            Canvas canvas,
                            float[] colWidths) {
            String[] data = getActivityDataArray(activity);
            float realStartX = pageMargin + CELL_PADDING;
            int maxHeight = 0;
            for (int i = 0; i < COL_NUM; i++) {
                float realWidth = colWidths[i] - CELL_PADDING * 2;
                int realStartY = startY + CELL_PADDING;
                // Every cell starts at the same padded top edge, so cells in a row share a top
                // line however many lines each wraps to.
                int textHeight = drawText(data[i],true, realWidth, realStartX, realStartY, textPaint, canvas);
                realStartX += colWidths[i];
                if (textHeight > maxHeight) {
                    maxHeight = textHeight;
                }
            }
            if (rowHeight > maxHeight) {
                maxHeight = rowHeight;
            }
            maxHeight = maxHeight + CELL_PADDING * 2;
            drawRowHorizontalLines(startY, maxHeight, canvas, colWidths);
            // bottom line
            drawLine(startY + maxHeight, canvas);
            return maxHeight;
        }

        /**
         * Despite the name, draws the vertical cell borders: one at the left margin, one at each
         * column's right edge, and one at stopX. Since the widths add up to the content width, the
         * last column edge lands on stopX, up to float rounding.
         */
        private void drawRowHorizontalLines(int startY, int maxHeight, Canvas canvas, float[] colWidth) {
            float xStart;
            // first vertical line
            xStart = startX;
            canvas.drawLine(xStart, startY,
                    xStart, startY + maxHeight, linePaint);
            // vertical line
            for (int i = 0; i < colWidth.length; i++) {
                xStart += colWidth[i];
                canvas.drawLine(xStart, startY,
                        xStart, startY + maxHeight, linePaint);
            }
            xStart = stopX;
            // last vertical line
            canvas.drawLine(xStart, startY,
                    xStart, startY + maxHeight, linePaint);
        }

        /**
         * Draws single-line text at half a row height below startY and reports one rowHeight as
         * used.
         */
        private int drawReportTitle(String text, int startY, Canvas canvas) {
            int startX = (int) pageMargin;
            int y = startY + rowHeight / 2;
            canvas.drawText(text, startX, y, textPaint);
            return rowHeight;
        }

        /**
         * Draws nothing; it only returns rowHeight, so the caller can leave a blank gap.
         */
        private int drawEmptyRow(int startY) {
            return rowHeight;
        }

        /**
         * Draws a full-width horizontal rule from the left margin to stopX at the given y; callers
         * ignore the fixed return value.
         */
        private int drawLine(int startY, Canvas canvas) {
            int startX = (int) pageMargin;
            canvas.drawLine(startX, startY, stopX, startY, linePaint);
            return 13;
        }

        /**
         * Wraps the text with a StaticLayout at the given width and draws it with its top-left
         * corner at x, y. It returns the laid-out height, which callers use to size rows.
         */
        private int drawText(String s, float maxWidth, float x, int y, Paint p, Canvas canvas) {
            if (maxWidth == 0) {
                maxWidth = kDefaultPageWidth - pageMargin * 2;
            }
            TextPaint tp = new TextPaint(p);
            StaticLayout sl = new StaticLayout(s, tp, (int) maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0,
                    false);
            // Translating, drawing and translating back leaves the canvas origin where it was, so
            // later drawing on the page keeps using page coordinates.
            canvas.translate(x, y);
            sl.draw(canvas);
            canvas.translate(-x, -y);
            return sl.getHeight();
        }

        // Negative values are drawn in red when color is set
        private int drawText(String txt, boolean color, float maxWidth, float x, int y, Paint paint, Canvas canvas) {
            if (maxWidth == 0) {
                maxWidth = kDefaultPageWidth - pageMargin * 2;
            }
            TextPaint tp = new TextPaint(paint);
            // The colour is set on a copy of the paint, so the shared textPaint stays black for
            // the other cells.
            if (color && txt.startsWith("-")) {
                tp.setColor(context.getResources().getColor(R.color.red));
            }
            StaticLayout sl = new StaticLayout(txt, tp, (int) maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0,
                    false);
            canvas.translate(x, y);
            sl.draw(canvas);
            canvas.translate(-x, -y);
            return sl.getHeight();
        }

        private int measureTextW(String txt, Paint p) {
            return (int) p.measureText(txt);
        }

        /**
         * Each page is the same landscape size and numbered 1 in its PageInfo; the visible page
         * number comes from finishPage instead.
         */
        private PdfDocument.Page startNewPage(PdfDocument document) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(kDefaultPageWidth,
                    kDefaultPageHeight, 1)
                    .create();
            // Resets the field coordinates to the top-left margin for the new page; execute tracks
            // its own local startY.
            startX = (int) pageMargin;
            startY = (int) pageMargin;
            return document.startPage(pageInfo);
        }

        private String getString(int id) {
            return context.getString(id);
        }
    }

    /**
     * Writes the XLS as one sheet named "Report": createLabel from the base class runs first, then
     * createContent adds the heading, header and activity rows.
     */
    class WriteExcel extends BaseWriteExcel {
        private String outputFile;

        /**
         * Must be called before write, which builds its File from this name.
         */
        public void setOutputFile(String fileName) {
            this.outputFile = fileName;
        }

        /**
         * @throws IOException    when the file can't be created
         * @throws WriteException when the content can't be written
         */
        public void write() throws IOException, WriteException {
            File file = new File(outputFile);
            WorkbookSettings wbSettings = new WorkbookSettings();
            // The workbook locale is fixed to an English setting instead of following the device
            // locale.
            wbSettings.setLocale(new Locale("en", "EN"));

            WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
            // The sheet is created at index 0 and fetched back by that index, so createLabel and
            // createContent both fill this one sheet.
            workbook.createSheet("Report", 0);
            WritableSheet excelSheet = workbook.getSheet(0);
            createLabel(excelSheet);
            createContent(excelSheet);

            workbook.write();
            workbook.close();
        }


        /**
         * Row layout: the heading from preferences goes in row 0 (passed as the third and fourth
         * arguments of addLabel), row 1 stays empty, the column titles go in row 2 and each
         * activity follows from row 3.
         */
        private void createContent(WritableSheet sheet) throws WriteException, RowsExceededException {
            String headingText =
                    PreferenceManager.getInstance(context).getHeadingUserName() + " "
                            + PreferenceManager.getInstance(context).getHeadingCompanyName();
            // Sheet layout: the heading is in row 0, row 1 is empty, and the column header is in
            // row 2. Activity rows start at row 3.
            addLabel(sheet, 0, 0, headingText);

            String[] header = getHeaderDataArray();
            // Header rows start at 2, so with three activities the data fills rows 3 to 5.
            int y = 2;
            addArray(sheet, y, header);
            y++;
            for (int i=0; i<activities.size(); i++) {
                OvertimeActivity activity = activities.get(i);
                String[] data = getActivityDataArray(activity);
                addArray(sheet, y, data);
                y++;
            }
        }
    }
}
