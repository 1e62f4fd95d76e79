/*
 * Builds an activity report from a prepared list of ActivityReport rows and writes it in up to
 * four formats (CSV, HTML, PDF and Excel) under fileBasePath, choosing the formats from the
 * enabledReportFormat flags. The constructor reads every preference the writers need, so all
 * formats share one set of settings. The background step writes the enabled formats one after
 * another. The completion step closes the spinner and then either hands the file names to the mail
 * helper or shows a done dialog for a local backup. In every writer the optIndex flags pick the
 * optional columns, always in the same order. activityFilter swaps the balance header and columns
 * for a total-amount and filter header, and the last row can be a summary whose balance is shown
 * in days.
 */
package com.drarodex.myworktime.reports.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import au.com.bytecode.opencsv.CSVWriter;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.reports.BaseGenerateEmailFileTask;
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

import jxl.write.WriteException;

/**
 * Task that writes the report files and then mails them or confirms the backup. The fields are set
 * once in the constructor and only read afterwards, except progressDialog, which is created in
 * onPreExecute and closed in onPostExecute.
 */
class GenerateEmailFileTask extends BaseGenerateEmailFileTask {
    /**
     * Opens the HTML document, declares UTF-8 content and starts a bordered table. writeHtml
     * appends rows after it and closes the table, div, body and html tags itself, so the two must
     * stay paired.
     */
    public static final String HTML_HEAD = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" +
            "<html><head><META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body><div><table border=\"1\">";

    /**
     * Null until showProgressDialog runs; dismissProgressDialog checks for null so it is harmless
     * if the dialog was never shown.
     */
    private ProgressDialog progressDialog;

    /**
     * Activities the report is filtered by. It must not be null, because the constructor calls
     * size() on it; an empty list means the report is not filtered.
     */
    private ArrayList<OvertimeActivity> mActivities;
    /**
     * Column switches, read by index: 0 start, 1 end, 2 break, 3 multiplier, 4 to 6 condition 1
     * with its from and factor, 7 to 9 the same for condition 2, 10 bonus, 11 apply bonus, 12 own
     * account, 13 amount, 14 break minutes, 15 balance minutes, 16 comments. The array needs at
     * least 17 entries. Indexes 14 and 15 are used only by the HTML and CSV writers.
     */
    private boolean[] optIndex;
    /**
     * True when mActivities is non-empty. It replaces the range and balance header lines with a
     * total amount and filter line, and it removes the balance columns from every format.
     */
    private boolean activityFilter;
    /**
     * Passed to Util.convertPeriodToString whenever a break or balance is formatted as a period.
     */
    private boolean isDecimal;
    private String companyName, userName;
    /**
     * The three range strings are shown as given and are never parsed; the constructor overwrites
     * these defaults.
     */
    private String range = "";
    private String startRange = "0";
    private String endRange = "";
    private Context context;
    private Date startDate;
    private Date endDate;
    /**
     * Long date format from Util, used for the date-range line in the HTML and CSV headers.
     */
    private DateFormat format;
    /**
     * Report rows in display order. The last element may be a summary row, which is chosen by its
     * position and not by any field on the row.
     */
    private ArrayList<ActivityReport> activityReports;
    /**
     * The four names are relative. Each writer prefixes fileBasePath, while sendMail passes the
     * bare names.
     */
    private String htmlFileName;
    private String csvFileName;
    private String xlFileName;
    private String pdfFileName;

    /**
     * Format switches, read by index: 0 PDF, 1 CSV, 2 HTML, 3 Excel. doInBackground and sendMail
     * read the same indexes, so the files written and the files attached agree.
     */
    private boolean[] enabledReportFormat;
    private boolean isLocalBackupTask;
    /**
     * Prefix joined directly to the file names with no separator added, so it has to end with one.
     * The local-backup branch appends "/" for that reason.
     */
    private final String fileBasePath;
    /**
     * Display style for totals, passed through to Util.convertPeriodToString.
     */
    private int totalValueFormat;
    private PreferenceManager manager;

    /**
     * Day-rate divisor from preferences. A summary row divides the raw balance by it to show the
     * balance in days.
     */
    int formula;

    /**
     * Copies the report data and the range texts, then reads the preferences once so every writer
     * uses the same heading names, time style, day rate and enabled formats. The default values
     * set at the start are overwritten later in the constructor.
     */
    public GenerateEmailFileTask(Context context, ArrayList<ActivityReport> activityReports, String start, String end,
                                 String range, Date startDate, Date endDate,
                                 ArrayList<OvertimeActivity> mActivities, boolean[] optIndex,
                                 boolean isLocalBackupTask) {

        this.isLocalBackupTask = isLocalBackupTask;
        companyName = "";
        userName = "";
        isDecimal = false;

        // A local backup writes to the directory chosen in preferences; otherwise the files go to
        // FileUtil.fileDir(), where the mail step expects them.
        if (isLocalBackupTask) {
            fileBasePath = PreferenceManager.getInstance(context).getReportLocalDirectory() + "/";
        } else {
            fileBasePath = FileUtil.fileDir();
        }

        formula = PreferenceManager.getInstance(context).getFormulaDayRate();
        this.mActivities = mActivities;
        // Throws NullPointerException if mActivities is null; the filter mode is fixed for the
        // life of the task.
        activityFilter = mActivities.size() > 0;
        this.activityReports = activityReports;
        this.context = context;
        this.range = range;
        this.startRange = start;
        this.endRange = end;
        this.startDate = startDate;
        this.endDate = endDate;
        this.optIndex = optIndex;
        format = Util.getLongDateFormat(context);
        pdfFileName = context.getString(R.string.ACTIVITY_REPORT_EMAIL_ATTACHMENT_4);
        htmlFileName = context.getString(R.string.ACTIVITY_REPORT_EMAIL_ATTACHMENT_3);
        csvFileName = context.getString(R.string.ACTIVITY_REPORT_EMAIL_ATTACHMENT_0);
        // The Excel name comes from the CSV resource with every "csv" replaced by "xls". If the
        // resource name has no "csv", both formats get the same file name.
        xlFileName = context.getString(R.string.ACTIVITY_REPORT_EMAIL_ATTACHMENT_0).replace("csv", "xls");
        manager = PreferenceManager.getInstance(context);
        companyName = manager.getHeadingCompanyName();
        userName = manager.getHeadingUserName();
        // Time style 2 selects decimal output; any other value keeps the period style.
        isDecimal = (manager.getTimeStyle() == 2) ? true
                : false;
        totalValueFormat = manager.getTotalValueFormat();
        enabledReportFormat = PreferenceManager.getInstance(context).getDropboxReportEnabledFormat();
    }

    /**
     * Spinner with the attachment message. It is stored in the field so that onPostExecute can
     * close it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.attachmentMsg));
        progressDialog.show();
    }

    /**
     * Checks for null and for isShowing so that a dialog that was never shown, or was already
     * closed, is skipped.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Completion notice for a local backup, shown in place of the mail step. OK only closes the
     * dialog.
     */
    private void showDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.alert));
        dialogBuilder.setMessage(context.getString(R.string.DB_REPORT_DONE_MSG));
        dialogBuilder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Shows the spinner before any file is written. onPostExecute closes it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if(enabledReportFormat[1]) {
            writeCSV();
        }
        if(enabledReportFormat[2]) {
            writeHtml();
        }
        // The PDF is written only when Util.hasKitkat() holds. sendMail applies the same test, so
        // a PDF that was skipped is never attached.
        if (Util.hasKitkat() && enabledReportFormat[0]) {
            // DoPdf.execute runs in this thread, so the PDF is finished before the Excel step
            // starts. The path it returns, or null on failure, is not used.
            new DoPdf(pdfFileName).execute();
        }
        if (enabledReportFormat[3]) {
            try {
                // WriteExcel gets the same rows, range texts, filter list and column switches as
                // the other writers, so the spreadsheet has the same content.
                WriteExcel excel = new WriteExcel(context, activityReports, startRange, endRange, range, startDate, endDate, mActivities, optIndex);
                excel.setOutputFile(fileBasePath + xlFileName);
                excel.write();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dismissProgressDialog();
        if(!isLocalBackupTask) {
            sendMail();
        } else {
            showDialog();
        }
    }

    /**
     * Writes the HTML table: heading rows, a column header row, then one row per report. Every
     * cell is plain string concatenation. An IOException leaves the file missing or partial, and
     * nothing is reported.
     */
    private void writeHtml() {
        String fileName = fileBasePath + htmlFileName;
        PreferenceManager.getInstance(context).getFormulaDayRate();
        try {
            FileOutputStream fstream = new FileOutputStream(new File(fileName));
            // OutputStreamWriter with no charset argument, so the platform default encoding is
            // used.
            OutputStreamWriter out = new OutputStreamWriter(fstream);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(HTML_HEAD);
            // Heading rows hold one or two cells, so they are narrower than the data rows below
            // them.
            stringBuilder.append("<tr><td>" + userName + " </td> <td>" + companyName
                    + "</td></tr>");
            stringBuilder.append("<tr><td>" + context.getString(R.string.REPORT_MYDATERANGE) + ": " + format.format(startDate) + " - "
                    + format.format(endDate) + "</td></tr>");

            // Unfiltered reports show the balance for the range and the start and end balances.
            // Filtered reports show the total amount and the list of filter activities.
            if (!activityFilter) {
                stringBuilder.append("<tr><td>" + context.getString(R.string.REPORT_BALANCE_FOR_RANGE) + " : " + range + "</td></tr>");
                stringBuilder.append("<tr><td>" + context.getString(R.string.REPORT_BALANCE_RANGE_START) + " : " + startRange + "</td></tr>");
                stringBuilder.append("<tr><td>" + context.getString(R.string.REPORT_BALANCE_RANGE_END) + " : " + endRange + "</td></tr>");
            } else {
                String totalBalance;
                // Takes the total from the last row's amount. When filtering, activityReports must
                // have at least one element, or get(size - 1) throws IndexOutOfBoundsException,
                // which the IOException handler does not catch.
                ActivityReport report = activityReports.get(activityReports.size() - 1);
                totalBalance = "0";
                if (report != null) {
                    totalBalance = report.getAmount();
                }
                String filter = "";
                // Joins the titles with ", " after each one, including the last. For example, two
                // activities A and B give "A, B, ".
                for (OvertimeActivity activity : mActivities) {
                    filter = filter + activity.getTitle() + ", ";
                }
                stringBuilder.append("<tr><td>" + context.getString(R.string.TOTAL_AMOUNT_HEADER) + " : " + totalBalance + "</td></tr>");
                stringBuilder.append("<tr><td>" + context.getString(R.string.FILTER_HEADER) + " " + filter + "</td></tr>");
            }


            // Weekday, date and activity are always present; each flag then adds its column. This
            // order must match the data rows below and the CSV and PDF writers.
            stringBuilder.append("<tr><td>" + context.getString(R.string.BALANCE_REPORT_HEADER_WEEKDAY) + "</td>" + "<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_DATE)
                    + "</td>" + "<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_ACTIVITY) + "</td>" );
            if (optIndex[0]) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_START) + "</td>");
            }
            if (optIndex[1]) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_END) + "</td>");
            }

            if (optIndex[2]) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_BREAK) + "</td>");
            }

            if (optIndex[3]) {
                stringBuilder.append("<td>" + context.getString(R.string.MULTIPLIER_REPORT_TITLE) + "</td>");
            }

            if (optIndex[4]) {
                stringBuilder.append("<td>");
                stringBuilder.append(context.getString(R.string.condition_1));
                stringBuilder.append("</td>");
            }

            if (optIndex[5]) {
                stringBuilder.append("<td>");
                stringBuilder.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FROM));
                stringBuilder.append("</td>");
            }

            if (optIndex[6]) {
                stringBuilder.append("<td>");
                stringBuilder.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FACTOR));
                stringBuilder.append("</td>");
            }

            if (optIndex[7]) {
                stringBuilder.append("<td>");
                stringBuilder.append(context.getString(R.string.condition_2));
                stringBuilder.append("</td>");
            }

            if (optIndex[8]) {
                stringBuilder.append("<td>");
                stringBuilder.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FROM));
                stringBuilder.append("</td>");
            }

            if (optIndex[9]) {
                stringBuilder.append("<td>");
                stringBuilder.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FACTOR));
                stringBuilder.append("</td>");
            }

            if (optIndex[10]) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_BONUS) + "</td>");
            }

            if (optIndex[11]) {
                stringBuilder.append("<td>" + context.getString(R.string.Apply_Bonus) + "</td>");
            }

            if (optIndex[12]) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_OWN_ACCOUNT) + "</td>");
            }

            // The balance column depends only on activityFilter and has no flag, so it appears in
            // every unfiltered report.
            if (!activityFilter) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE) + "</td>");
            }

            if (optIndex[13]) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_AMOUNT) + "</td>");
            }

            if (optIndex[16]) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS) + "</td>");
            }

            if (optIndex[14]) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_BREAK_MIN) + "</td>");
            }

            // The balance-minutes column needs both an unfiltered report and flag 15.
            if (!activityFilter && optIndex[15]) {
                stringBuilder.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE_MIN) + "</td>");
            }
            stringBuilder.append("</tr>");

            // 1-based counter, so that i equals size() exactly on the last row.
            int i = 0;
            for (ActivityReport reportData: activityReports) {
                i++;
                // The last row becomes a summary row only when the hour-to-day option is on.
                // Otherwise it is written like every other row.
                if ((i == activityReports.size()) && manager.isShowHourToDayReportEnable()) {
                    stringBuilder.append("<tr><td>" + reportData.getDayName() + "</td>" + "<td>" + reportData.getDate()
                            + "</td>" + "<td>" + reportData.getActivityName() + "</td>" );

                    if (optIndex[0]) {
                        stringBuilder.append("<td>" + reportData.getStartTime() + "</td>");
                    }
                    if (optIndex[1]) {
                        stringBuilder.append("<td>" + reportData.getEndTime() + "</td>");
                    }

                    if (optIndex[2]) {
                        // The break is formatted as a period with the same style and total format
                        // as the balance.
                        stringBuilder.append("<td>" + Util.convertPeriodToString(reportData.getBreakTime(), isDecimal, totalValueFormat) + "</td>");
                    }
                    if (optIndex[3]) {
                        stringBuilder.append("<td>" + reportData.multiPlier + "</td>");
                    }

                    if (optIndex[4]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition1());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[5]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition1From());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[6]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition1Factor());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[7]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition2());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[8]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition2From());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[9]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition2Factor());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[10]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getBonus());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[11]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getApplyBonus());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[12]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getOwnAccountS());
                        stringBuilder.append("</td>");
                    }

                    // The balance in days, as the screen and the PDF show it.
                    if (!activityFilter) {
                        // Example: a raw balance of 960 with formula 480 prints 2.00. The division
                        // is done in float, so a formula of 0 prints Infinity or NaN rather than
                        // throwing, and the default locale sets the decimal separator.
                        stringBuilder.append("<td>" + String.format("%.02f", (float) reportData.getBalance() / formula) + "</td>");
                    }

                    // After the day balance, the summary row writes empty cells instead of values
                    // for the amount and minute columns, and it writes no comments cell.
                    if (optIndex[13]) {
                        stringBuilder.append("<td></td>");
                    }

                    if (optIndex[14]) {
                        stringBuilder.append("<td></td>");
                    }

                    if (optIndex[15]) {
                        stringBuilder.append("<td></td>");
                    }

                    if (!activityFilter && optIndex[15]) {
                        stringBuilder.append("<td></td>");
                    }
                    stringBuilder.append("</tr>");
                } else {
                    // Regular row: the same columns as the header, with the values from the row.
                    stringBuilder.append("<tr><td>" + reportData.getDayName() + "</td>" + "<td>" + reportData.getDate()
                            + "</td>" + "<td>" + reportData.getActivityName() + "</td>" );
                    if (optIndex[0]){
                        stringBuilder.append("<td>" + reportData.getStartTime() + "</td>");
                    }

                    if (optIndex[1]){
                        stringBuilder.append("<td>" + reportData.getEndTime() + "</td>");
                    }

                    if (optIndex[2]) {
                        stringBuilder.append("<td>" + Util.convertPeriodToString(reportData.getBreakTime(), isDecimal, totalValueFormat) + "</td>");
                    }

                    if (optIndex[3]) {
                        stringBuilder.append("<td>" + reportData.multiPlier + "</td>");
                    }

                    if (optIndex[4]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition1());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[5]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition1From());
                        stringBuilder.append("</td>");
                    }
                    if (optIndex[6]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition1Factor());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[7]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition2());
                        stringBuilder.append("</td>");
                    }
                    if (optIndex[8]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition2From());
                        stringBuilder.append("</td>");
                    }
                    if (optIndex[9]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getCondition2Factor());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[10]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getBonus());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[11]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getApplyBonus());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[12]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getOwnAccountS());
                        stringBuilder.append("</td>");
                    }

                    if (!activityFilter) {
                        // The balance is formatted as a period here, unlike the day figure on the
                        // summary row.
                        stringBuilder.append("<td>" + Util.convertPeriodToString(reportData.getBalance(), isDecimal, totalValueFormat) + "</td>");
                    }

                    if (optIndex[13]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getAmount());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[16]) {
                        stringBuilder.append("<td>");
                        stringBuilder.append(reportData.getComments());
                        stringBuilder.append("</td>");
                    }

                    if (optIndex[14]) {
                        // A break time of -1 means there is no break value, so the minutes cell is
                        // left empty and does not show -1.
                        if(reportData.getBreakTime() == -1) {
                            stringBuilder.append("<td></td>");
                        } else {
                            stringBuilder.append("<td>");
                            stringBuilder.append(reportData.getBreakTime());
                            stringBuilder.append("</td>");
                        }
                    }

                    if (!activityFilter && optIndex[15]) {
                        stringBuilder.append("<td>");
                        // Raw balance number with no period formatting, unlike the balance column
                        // above.
                        stringBuilder.append(reportData.getBalance());
                        stringBuilder.append("</td>");
                    }
                    stringBuilder.append("</tr>");

                }

            }

            // Closes the tags opened by HTML_HEAD.
            stringBuilder.append("</table></div></body></html>");
            String text = stringBuilder.toString();

            // The page is built in memory and written in one call. close() flushes the writer and
            // closes the file stream under it.
            out.write(text);

            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * Writes the same report as CSV through CSVWriter. Each row is first built as one string with
     * " # " between the values and then split into cells. Because of that, a value that contains "
     * # " is split into two cells and moves the later columns one place right.
     */
    private void writeCSV() {
        String fileName = fileBasePath + csvFileName;
        try {
            // FileWriter creates or truncates the target and uses the platform default encoding.
            FileWriter fileWriter = new FileWriter(new File(fileName));
            CSVWriter writer = new CSVWriter(fileWriter);
            // The user and company share one cell, separated by a space, where the HTML puts them
            // in two cells.
            String header = userName + " " + companyName;
            String headerArr[] = { header };
            writer.writeNext(headerArr);
            String dateRange = context.getString(R.string.REPORT_MYDATERANGE) + ": " + format.format(startDate) + " - "
                    + format.format(endDate);
            String headerArr2[] = { dateRange };
            writer.writeNext(headerArr2);
            // Same choice of heading lines as the HTML: range balances when unfiltered, total
            // amount and filter list when filtered.
            if (!activityFilter){

                String rangeStringArr[] = { context.getString(R.string.REPORT_BALANCE_FOR_RANGE) + " : " + range };

                String startRangeStringArr[] = { context.getString(R.string.REPORT_BALANCE_RANGE_START) + " : " + startRange} ;

                String totalRangeStringArr[] = { context.getString(R.string.REPORT_BALANCE_RANGE_END) + " : " + endRange};

                writer.writeNext(rangeStringArr);
                writer.writeNext(startRangeStringArr);
                writer.writeNext(totalRangeStringArr);
            } else {
                String totalBalance;
                // Same rule as the HTML: the list must not be empty when filtering, or get(size -
                // 1) throws.
                ActivityReport report = activityReports.get(activityReports.size() - 1);
                totalBalance = "0";
                if (report != null) {
                    totalBalance = report.getAmount();
                }
                String filter = "";
                for (OvertimeActivity activity : mActivities) {
                    filter = filter + activity.getTitle() + ", ";
                }
                String strings[] = { context.getString(R.string.TOTAL_AMOUNT_HEADER) + " : " + totalBalance };
                String strings2[] = { context.getString(R.string.FILTER_HEADER) + " " + filter };

                writer.writeNext(strings);
                writer.writeNext(strings2);
            }
            // Each header name is followed by " # " and the whole string is split later, which
            // keeps the column order the same as in the HTML header.
            StringBuilder headerString = new StringBuilder();
            headerString.append(context.getString(R.string.BALANCE_REPORT_HEADER_WEEKDAY) + " # " + context.getString(R.string.ACTIVITY_REPORT_HEADER_DATE)
                    + " # " + context.getString(R.string.ACTIVITY_REPORT_HEADER_ACTIVITY) + " # ");

            if (optIndex[0]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_START) + " # ");
            }

            if (optIndex[1]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_END) + " # ");
            }

            if (optIndex[2]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BREAK) + " # ");
            }

            if (optIndex[3]) {
                headerString.append(context.getString(R.string.MULTIPLIER_REPORT_TITLE) + " # ");
            }

            if (optIndex[4]) {
                headerString.append(context.getString(R.string.condition_1));
                headerString.append(" # ");
            }

            if (optIndex[5]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FROM));
                headerString.append(" # ");
            }

            if (optIndex[6]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FACTOR));
                headerString.append(" # ");
            }

            if (optIndex[7]) {
                headerString.append(context.getString(R.string.condition_2));
                headerString.append(" # ");
            }

            if (optIndex[8]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FROM));
                headerString.append(" # ");
            }

            if (optIndex[9]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FACTOR));
                headerString.append(" # ");
            }

            if (optIndex[10]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BONUS) + " # ");
            }

            if (optIndex[11]) {
                headerString.append(context.getString(R.string.Apply_Bonus) + " # ");
            }

            if (optIndex[12]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_OWN_ACCOUNT) + " # ");
            }

            if (!activityFilter) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE) + " # ");
            }

            if (optIndex[13]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_AMOUNT) + " # ");
            }

            if (optIndex[16]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS) + " # ");
            }

            if (optIndex[14]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BREAK_MIN) + " # ");
            }

            if (!activityFilter && optIndex[15]) {
                // The last possible column has no trailing separator. Trailing separators on other
                // columns are harmless, because the split removes trailing empty strings.
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE_MIN));
            }

            // String.split treats " # " as a regular expression with no special characters. It
            // drops trailing empty strings, so the header never ends with a blank cell.
            String headerArr5[] = headerString.toString().split(" # ");

            writer.writeNext(headerArr5);

            int i = 0;
            // i counts from 1, so i == size() selects the last row, in the same way as the HTML
            // writer.
            for (ActivityReport reportData: activityReports) {
                String strings3[];
                i++;
                // The summary row ends after the balance column, so it has fewer cells than the
                // data rows above it.
                if ((i == activityReports.size()) && manager.isShowHourToDayReportEnable()) {
                    StringBuilder lastDayResult = new StringBuilder();
                    lastDayResult.append(reportData.getDayName() + " # " + reportData.getDate()
                            + " # " + reportData.getActivityName() + " # ");

                    if (optIndex[0]){
                        lastDayResult.append(reportData.getStartTime() + " # ");
                    }

                    if (optIndex[1]) {
                        lastDayResult.append(reportData.getEndTime() + " # ");
                    }

                    if (optIndex[2]) {
                        // In the CSV a break of -1 becomes an empty cell; the HTML instead passes
                        // -1 to the period formatter.
                        if(reportData.getBreakTime() == -1) {
                            lastDayResult.append(" # ");
                        } else {
                            lastDayResult.append(Util.convertPeriodToString(reportData.getBreakTime(), isDecimal, totalValueFormat) + " # ");
                        }
                    }

                    if (optIndex[3]) {
                        lastDayResult.append(reportData.multiPlier + " # ");
                    }

                    if (optIndex[4]) {
                        lastDayResult.append(reportData.getCondition1());
                        lastDayResult.append(" # ");
                    }

                    if (optIndex[5]) {
                        lastDayResult.append( reportData.getCondition1From());
                        lastDayResult.append(" # ");
                    }

                    if (optIndex[6]) {
                        lastDayResult.append(reportData.getCondition1Factor());
                        lastDayResult.append(" # ");
                    }

                    if (optIndex[7]) {
                        lastDayResult.append(reportData.getCondition2());
                        lastDayResult.append(" # ");
                    }

                    if (optIndex[8]) {
                        lastDayResult.append(reportData.getCondition2From());
                        lastDayResult.append(" # ");
                    }

                    if (optIndex[9]) {
                        lastDayResult.append(reportData.getCondition2Factor());
                        lastDayResult.append(" # ");
                    }

                    if (optIndex[10]) {
                        lastDayResult.append(reportData.getBonus());
                        lastDayResult.append(" # ");
                    }
                    if (optIndex[11]) {
                        lastDayResult.append(reportData.getApplyBonus());
                        lastDayResult.append(" # ");
                    }

                    if (optIndex[12]) {
                        lastDayResult.append(reportData.getOwnAccountS());
                        lastDayResult.append(" # ");
                    }

                    // The balance in days, as the screen and the PDF show it.
                    if (!activityFilter) {
                        // Same day conversion as the HTML summary row. The trailing separator is
                        // removed by the split.
                        lastDayResult.append(String.format("%.02f", (float) reportData.getBalance() / formula) + " # ");
                    }

                    strings3 = lastDayResult.toString().split(" # ");
                } else {
                    StringBuilder result = new StringBuilder();

                    result.append(reportData.getDayName() + " # " + reportData.getDate()
                            + " # " + reportData.getActivityName() + " # ");

                    if (optIndex[0]){
                        result.append(reportData.getStartTime() + " # ");
                    }

                    if (optIndex[1]) {
                        result.append(reportData.getEndTime() + " # ");
                    }

                    if (optIndex[2]) {
                        if(reportData.getBreakTime() == -1) {
                            result.append(" # ");
                        } else {
                            result.append(Util.convertPeriodToString(reportData.getBreakTime(), isDecimal, totalValueFormat) + " # ");
                        }

                    }

                    if (optIndex[3]) {
                        result.append(reportData.multiPlier + " # ");
                    }

                    if (optIndex[4]) {
                        result.append(reportData.getCondition1());
                        result.append(" # ");
                    }

                    if (optIndex[5]) {
                        result.append( reportData.getCondition1From());
                        result.append(" # ");
                    }

                    if (optIndex[6]) {
                        result.append(reportData.getCondition1Factor());
                        result.append(" # ");
                    }

                    if (optIndex[7]) {
                        result.append(reportData.getCondition2());
                        result.append(" # ");
                    }

                    if (optIndex[8]) {
                        result.append(reportData.getCondition2From());
                        result.append(" # ");
                    }

                    if (optIndex[9]) {
                        result.append(reportData.getCondition2Factor());
                        result.append(" # ");
                    }

                    if (optIndex[10]) {
                        result.append(reportData.getBonus() + " # ");
                    }

                    if (optIndex[11]) {
                        result.append(reportData.getApplyBonus() + " # ");
                    }

                    if (optIndex[12]) {
                        result.append(reportData.getOwnAccountS() + " # ");
                    }

                    if (!activityFilter) {
                        // Regular rows show the balance as a period, not in days.
                        result.append(Util.convertPeriodToString(reportData.getBalance(), isDecimal, totalValueFormat) + " # ");
                    }

                    if (optIndex[13]) {
                        result.append(reportData.getAmount() + " # ");
                    }

                    if (optIndex[16]) {
                        result.append(reportData.getComments() + " # ");
                    }

                    if (optIndex[14]) {
                        // The -1 sentinel gives an empty cell here too. If that cell ends the row,
                        // the split drops it, so the row is one cell shorter.
                        if(reportData.getBreakTime() == -1) {
                            result.append(" # ");
                        } else {
                            result.append(reportData.getBreakTime() + " # ");
                        }
                    }

                    if (!activityFilter && optIndex[15]) {
                        // Raw balance number, the CSV counterpart of the HTML balance-minutes
                        // cell.
                        result.append(reportData.getBalance() + " # ");
                    }

                    strings3 = result.toString().split(" # ");
                }

                // CSVWriter quotes each cell and ends the line, so commas inside values stay
                // within their cell.
                writer.writeNext(strings3);

            }
            // close() flushes the buffered CSV text to the file. If an exception is thrown before
            // this line, the writer is not closed.
            writer.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Lists the attachment names in the order PDF, CSV, HTML, Excel, using the same
     * enabledReportFormat tests and the same KitKat check as doInBackground, so only files that
     * were written are attached.
     */
    private void sendMail() {
        ArrayList<String> attachmentList = new ArrayList<String>();
        if (Util.hasKitkat() && enabledReportFormat[0]) {
            attachmentList.add(pdfFileName);
        }
        if (enabledReportFormat[1]) {
            attachmentList.add(csvFileName);
        }
        if (enabledReportFormat[2]) {
            attachmentList.add(htmlFileName);
        }
        if (enabledReportFormat[3]) {
            attachmentList.add(xlFileName);
        }
        // Only bare file names are passed. BaseGenerateEmailFileTask.sendEmail receives them with
        // the subject and body strings.
        sendEmail(context, attachmentList,
                context.getString(R.string.ACTIVITY_REPORT_EMAIL_SUBJECT),
                context.getString(R.string.ACTIVITY_REPORT_EMAIL_CONTENT));
    }

    /**
     * Draws the report as a paged PDF table. The constructor sets the page size and paints.
     * execute sizes the columns from the measured text, draws the heading lines, the table header
     * and the rows, starts a new page when the space runs out, optionally adds a signature block,
     * and writes the file. The minute columns 14 and 15 are not part of this layout.
     */
    public class DoPdf {
        /**
         * Inner padding on each side of a cell. It is added twice to measured widths and to row
         * heights.
         */
        private final int CELL_PADDING = 3;
        /**
         * Cell separator used to build and split rows, in the same way as the CSV writer.
         */
        final String SEP = " # ";

        /**
         * Page sizes in PDF points: A4 is 595 by 842 and Letter is 612 by 792. The constructor
         * chooses one pair and swaps it for landscape.
         */
        final int kPageHeight_A4_Landscape = 842;
        final int kPageHeight_LETTER_Landscape = 792;
        final int kPageWidth_A4_Landscape = 595;
        final int kPageWidth_LETTER_Landscape = 612;
        private int kDefaultPageHeight = kPageHeight_LETTER_Landscape;
        private int kDefaultPageWidth = kPageWidth_LETTER_Landscape;

        private int pageMargin;
        private int startX;
        private int startY;
        private int stopX;
        private int stopY;
        private Paint textPaint;

        private Paint linePaint;

        /**
         * Minimum text height of a row before padding, and the unit the page-break and signature
         * checks use to reserve space.
         */
        private int rowHeight = 20;
        /**
         * Starts as the shared base path. The constructor appends the file name to it.
         */
        private String FILE = fileBasePath;

        /**
         * US and Canada get Letter and every other country gets A4, both in landscape. On Letter
         * the page is 792 wide and 612 high.
         */
        public DoPdf(String fileName) {
            FILE = FILE + fileName;
            // Pages are laid out in landscape: width and height are swapped
            if (Locale.getDefault().getCountry().equals("US")
                    || Locale.getDefault().getCountry().equals("CA")) {
                kDefaultPageHeight = kPageWidth_LETTER_Landscape;
                kDefaultPageWidth = kPageHeight_LETTER_Landscape;
            } else {
                kDefaultPageHeight = kPageWidth_A4_Landscape;
                kDefaultPageWidth = kPageHeight_A4_Landscape;
            }

            // Five percent of the page width, truncated. For example, Letter gives 792 × 0.05 =
            // 39.6, so the margin is 39, and A4 gives 842 × 0.05 = 42.1, so the margin is 42.
            pageMargin = (int) (kDefaultPageWidth * 0.05f);

            textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            // Text size 10. Every measured width and wrapped height depends on it, so changing it
            // changes the column layout.
            textPaint.setTextSize(10);

            linePaint = new Paint();
            linePaint.setStrokeWidth(1);
            // Grid and rule colour, read from resources once for the whole document.
            linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));

            // The printable box. On Letter it runs from 39 to 753 horizontally and from 39 to 573
            // vertically. stopY also places the footer.
            startX = startY = pageMargin;
            stopX = kDefaultPageWidth - pageMargin;
            stopY = kDefaultPageHeight - pageMargin;

        }

        /**
         * Lays out and writes the whole PDF. It returns the absolute path of the file, or null if
         * writing fails. The columns start equal and are then adjusted to fit the measured text,
         * but their total always stays equal to the printable width. That keeps the last grid line
         * at stopX.
         */
        public String execute() {

            // Weekday, date and activity are always present. The flags below must match the column
            // order used by updateMaxMinColumnSize, drawTableHeader, drawRow and drawLastRow, or
            // the cells fall into the wrong columns.
            int totalColumnCount = 3;
            if (optIndex[0]) {
                totalColumnCount = totalColumnCount + 1;
            }
            if (optIndex[1]) {
                totalColumnCount = totalColumnCount + 1;
            }
            if (optIndex[2]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[3]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[4]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[5]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[6]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[7]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[8]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[9]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[10]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[11]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[12]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (!activityFilter) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[13]) {
                totalColumnCount = totalColumnCount + 1;
            }

            if (optIndex[16]) {
                totalColumnCount = totalColumnCount + 1;
            }

            // Equal share of the printable width. For example, on Letter with 8 columns: (792 − 2
            // × 39) / 8 = 714 / 8 = 89.25.
            float columnWidth = ((float) (kDefaultPageWidth - pageMargin * 2)) / totalColumnCount;
            float columns[] = new float[totalColumnCount];
            float minColumnWidth[] = new float[totalColumnCount];

            for (int i = 0; i < totalColumnCount; i++) {
                columns[i] = columnWidth;
            }

            // Fills minColumnWidth with the widest measured header or cell text of each column,
            // plus padding on both sides.
            updateMaxMinColumnSize(minColumnWidth);

            float excessSize = 0;
            int remainingColumns = 0;
            // Only the middle columns, from the fourth to the one before last, are shrunk. Each
            // one wider than its text is cut down to its minimum, and the space freed is pooled in
            // excessSize. remainingColumns counts the columns that were shrunk.
            for (int i = 3; i < totalColumnCount - 1; i++) {
                if (columns[i] > minColumnWidth[i]) {
                    remainingColumns++;
                    excessSize = excessSize + columns[i] - minColumnWidth[i];
                    columns[i] = minColumnWidth[i];
                }
            }


            /*
            * Adjust other larger column width
            * */
            if (excessSize > 0) {
                // With a comments column, the pooled width goes first to the weekday column, up to
                // its minimum. The activity column and the last column (comments) then each get up
                // to 40% of what is left. Each stops at its minimum or takes the whole rest if
                // that is smaller.
                if (optIndex[16]) {
                    // Weekday column: it grows to its minimum if the pool covers the difference;
                    // otherwise it takes the whole pool.
                    if (minColumnWidth[0] > columns[0]) {
                        float temp = minColumnWidth[0] - columns[0];
                        if (temp <= excessSize) {
                            columns[0] = minColumnWidth[0];
                            excessSize = excessSize - temp;
                        } else {
                            columns[0] = columns[0] + excessSize;
                            excessSize = 0;
                        }
                    }

                    if (minColumnWidth[2] > columns[2]) {
                        if (excessSize > 0) {
                            // If 40% of the pool does not yet reach the activity column's minimum,
                            // that 40% is given and 60% stays in the pool. Otherwise the column
                            // grows only to its minimum.
                            float temp = (columns[2]) + 0.4f * excessSize;
                            if (minColumnWidth[2] >= temp) {
                                columns[2] = temp;
                                excessSize = excessSize - 0.4f * excessSize;
                            } else {
                                temp = minColumnWidth[2] - columns[2];
                                if (temp <= excessSize) {
                                    columns[2] = minColumnWidth[2];
                                    excessSize = excessSize - temp;
                                } else {
                                    columns[2] = columns[2] + excessSize;
                                    excessSize = 0;
                                }
                            }
                        }
                    }

                    // The last column uses the same 40% rule, applied to what the activity column
                    // left.
                    if (minColumnWidth[totalColumnCount - 1] > columns[totalColumnCount - 1]) {
                        if (excessSize > 0) {
                            float temp = (columns[totalColumnCount - 1]) + 0.4f * excessSize;
                            if (minColumnWidth[totalColumnCount - 1] >= temp) {
                                columns[totalColumnCount - 1] = temp;
                                excessSize = excessSize - 0.4f * excessSize;
                            } else {
                                temp = minColumnWidth[totalColumnCount - 1] - columns[totalColumnCount - 1];
                                if (temp <= excessSize) {
                                    columns[totalColumnCount - 1] = minColumnWidth[totalColumnCount - 1];
                                    excessSize = excessSize - temp;
                                } else {
                                    columns[totalColumnCount - 1] = columns[totalColumnCount - 1] + excessSize;
                                    excessSize = 0;
                                }
                            }
                        }
                    }
                } else {
                    // Without comments, the last column is not widened. The activity column gets
                    // up to 80% of the pool instead. Example: a pool of 117.75, an activity width
                    // of 89.25 and a minimum of 150 give 89.25 + 94.2 = 183.45, which exceeds 150.
                    // So the column becomes 150 and 57 is left in the pool.
                    if (minColumnWidth[0] > columns[0]) {
                        float temp = minColumnWidth[0] - columns[0];
                        if (temp <= excessSize) {
                            columns[0] = minColumnWidth[0];
                            excessSize = excessSize - temp;
                        } else {
                            columns[0] = columns[0] + excessSize;
                            excessSize = 0;
                        }
                    }

                    if (minColumnWidth[2] > columns[2]) {
                        if (excessSize > 0) {
                            float temp = (columns[2]) + 0.8f * excessSize;
                            if (minColumnWidth[2] >= temp) {
                                columns[2] = temp;
                                excessSize = excessSize - 0.8f * excessSize;
                            } else {
                                if (minColumnWidth[2] > columns[2]) {
                                    temp = minColumnWidth[2] - columns[2];
                                    if (temp <= excessSize) {
                                        columns[2] = minColumnWidth[2];
                                        excessSize = excessSize - temp;
                                    } else {
                                        columns[2] = columns[2] + excessSize;
                                        excessSize = 0;
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // Any width left in the pool is shared equally among the columns shrunk earlier. A
            // pool above zero implies at least one shrink happened, so remainingColumns is at
            // least 1 here. Continuing the example: 57 / 3 = 19 each.
            if (excessSize > 0) {
                float extraSize = excessSize / remainingColumns;
                for (int i = 3; i < totalColumnCount - 1; i++) {
                    // Only the shrunk columns are below columnWidth, because a shrunk column's
                    // minimum was below it. Middle columns wider than their share are left as they
                    // are, and the total width stays unchanged.
                    if (columns[i] < columnWidth) {
                        columns[i] = columns[i] + extraSize;
                    }
                }
            }

            DateFormat getFormat = Util.getLongDateFormat(context);

            // Attributes for the PrintedPdfDocument. The size of each page comes from the PageInfo
            // built in startNewPage.
            PrintAttributes printAttrs = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                    .setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE,
                            300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

            PdfDocument document = new PrintedPdfDocument(context, printAttrs);
            // Starting a page resets startX and startY. y is the running vertical position on the
            // current page.
            PdfDocument.Page page = startNewPage(document);
            Canvas canvas = page.getCanvas();
            int y = pageMargin;


            // Width 0 means full printable width. Each line moves y down by its wrapped height, so
            // long headings take more space.
            y = y + drawText(userName + " " + companyName, 0, startX, y, textPaint, canvas);

            y = y + drawText(getString(R.string.mydateRange) + " " + getFormat.format(startDate) + " - " + getFormat.format(endDate), 0, startX, y, textPaint, canvas);

            if (!activityFilter) {
                y = y + drawText(getString(R.string.REPORT_BALANCE_FOR_RANGE) + " : " + range, 0, startX, y, textPaint, canvas);

                y = y + drawText(context.getString(R.string.REPORT_BALANCE_RANGE_START) + " : " + startRange, 0, startX, y, textPaint, canvas);

                y = y + drawText(context.getString(R.string.REPORT_BALANCE_RANGE_END) + " : " + endRange, 0, startX, y, textPaint, canvas);
            } else {
                String totalBalance;
                // Same total-amount rule as the other writers. An empty list throws
                // IndexOutOfBoundsException here, and nothing in this method catches it.
                ActivityReport report = activityReports.get(activityReports.size() - 1);
                totalBalance = "0";
                if (report != null) {
                    totalBalance = report.getAmount();
                }
                String filter = "";
                for (OvertimeActivity activity : mActivities) {
                    filter = filter + activity.getTitle() + ", ";
                }
                y = y + drawText(getString(R.string.TOTAL_AMOUNT_HEADER) + " : " + totalBalance, 0, startX, y, textPaint, canvas);

                y = y + drawText(getString(R.string.FILTER_HEADER) + " : " + filter, 0, startX, y, textPaint, canvas);
            }

            // Adds one rowHeight of blank space between the heading lines and the table.
            y = y + drawEmptyRow(y);

            // The column header is drawn only on the first page. Later pages start with a single
            // top rule.
            y = y + drawTableHeader(y, canvas, columns);

            int pageNumber = 1;
            // Today's date, taken once, so every footer shows the same date.
            String currentDate = getFormat.format(new Date());
            for (int i = 0; i < activityReports.size(); i++) {
                ActivityReport report = activityReports.get(i);
                // The last two rows go through drawLastRow, which bolds their first cell. The
                // summary form applies only to the final one.
                if (i >= activityReports.size() - 2) {
                    y = y + drawLastRow(report, y, canvas, i, columns);
                } else {
                    y = y + drawRow(report, y, canvas, columns);
                }
                // Breaks the page when no room is left for another minimum row. On Letter with a
                // margin of 39, a y of 560 gives 39 + 560 + 20 = 619, which is above 612, so a new
                // page starts.
                if (pageMargin + y + rowHeight > kDefaultPageHeight) {
                    finishPage(document, page, canvas, pageNumber, currentDate);
                    pageNumber = pageNumber + 1;
                    page = startNewPage(document);
                    canvas = page.getCanvas();
                    y = pageMargin;
                    // Rule at the top of the new page, so the first row on it has an upper border.
                    drawLine(y, canvas);
                }
            }

            if (PreferenceManager.getInstance(context).shouldAddSignatureToReport()) {
                // The signature block needs nine rows (180 points) of room below y. On Letter that
                // means y below 393. In that case it is drawn after a three-row gap; otherwise it
                // starts at the top of a new page.
                if (pageMargin + y + rowHeight * 9 < kDefaultPageHeight) {
                    y = y + rowHeight * 3;
                } else {
                    finishPage(document, page, canvas, pageNumber, currentDate);
                    pageNumber = pageNumber + 1;
                    page = startNewPage(document);
                    canvas = page.getCanvas();
                    y = pageMargin;
                }

                drawSignature(canvas, y);
            }

            // Every page, including the last one, gets its footer and must be finished before the
            // document is written.
            finishPage(document, page, canvas, pageNumber, currentDate);

            try {
                // Creates a "pdfs" folder under the app's files directory. The PDF itself is
                // written to FILE.
                new File(context.getFilesDir(), "pdfs").mkdirs();
                File targetFile = new File(FILE);
                OutputStream outputStream = new FileOutputStream(targetFile);
                // The document is closed after it is written and before the stream is closed.
                // After close(), the PdfDocument can no longer be used.
                document.writeTo(outputStream);
                document.close();
                outputStream.close();
                return targetFile.getAbsolutePath();
            } catch (IOException e) {
                // A write failure is only logged, and the other formats are still produced.
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Fills minColumnWidth[i] with the widest text in column i, from both the header and every
         * row, plus 2 × CELL_PADDING. The column order here must match drawRow. The balance is
         * always measured in its period form, even for a summary row.
         */
        private void updateMaxMinColumnSize(float[] minColumnWidth) {
            StringBuilder headerString = new StringBuilder();
            headerString.append(context.getString(R.string.BALANCE_REPORT_HEADER_WEEKDAY) + SEP + context.getString(R.string.ACTIVITY_REPORT_HEADER_DATE)
                    + SEP + context.getString(R.string.ACTIVITY_REPORT_HEADER_ACTIVITY) + SEP);

            if (optIndex[0]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_START) + SEP);
            }

            if (optIndex[1]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_END) + SEP);
            }

            if (optIndex[2]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BREAK) + SEP);
            }

            if (optIndex[3]) {
                headerString.append(context.getString(R.string.MULTIPLIER_REPORT_TITLE) + SEP);
            }

            if (optIndex[4]) {
                headerString.append(context.getString(R.string.condition_1));
                headerString.append(SEP);
            }

            if (optIndex[5]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FROM));
                headerString.append(SEP);
            }

            if (optIndex[6]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FACTOR));
                headerString.append(SEP);
            }

            if (optIndex[7]) {
                headerString.append(context.getString(R.string.condition_2));
                headerString.append(SEP);
            }

            if (optIndex[8]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FROM));
                headerString.append(SEP);
            }

            if (optIndex[9]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FACTOR));
                headerString.append(SEP);
            }

            if (optIndex[10]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BONUS) + SEP);
            }

            if (optIndex[11]) {
                headerString.append(context.getString(R.string.Apply_Bonus) + SEP);
            }

            if (optIndex[12]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_OWN_ACCOUNT) + SEP);
            }

            if (!activityFilter) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE) + SEP);
            }

            if (optIndex[13]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_AMOUNT) + SEP);
            }

            if (optIndex[16]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS) + SEP);
            }

            // The split drops the trailing empty string, so there is one header name for each
            // column.
            String headerArr5[] = headerString.toString().split(SEP);

            for (int i = 0; i < headerArr5.length; i++) {
                minColumnWidth[i] = textPaint.measureText(headerArr5[i]) + CELL_PADDING * 2;
            }

            // For each row, columnIndex moves forward only for columns that are present, which
            // keeps it aligned with the header positions.
            for (int i = 0; i < activityReports.size(); i++) {
                int columnIndex = 0;
                ActivityReport reportData = activityReports.get(i);

                float width = textPaint.measureText(reportData.getDayName())
                        + CELL_PADDING * 2;
                if (width > minColumnWidth[columnIndex]) {
                    minColumnWidth[columnIndex] = width;
                }
                columnIndex++;

                width = textPaint.measureText(reportData.getDate())
                        + CELL_PADDING * 2;
                if (width > minColumnWidth[columnIndex]) {
                    minColumnWidth[columnIndex] = width;
                }
                columnIndex++;

                width = textPaint.measureText(reportData.getActivityName())
                        + CELL_PADDING * 2;
                if (width > minColumnWidth[columnIndex]) {
                    minColumnWidth[columnIndex] = width;
                }
                columnIndex++;

                if (optIndex[0]) {
                    width = textPaint.measureText(reportData.getStartTime())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[1]) {
                    width = textPaint.measureText(reportData.getEndTime())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }
                if (optIndex[2]) {
                    width = textPaint.measureText(Util.convertPeriodToString(reportData.getBreakTime(), isDecimal, totalValueFormat))
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[3]) {
                    width = textPaint.measureText(reportData.multiPlier)
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[4]) {
                    width = textPaint.measureText(reportData.getCondition1())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[5]) {
                    width = textPaint.measureText(reportData.getCondition1From())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[6]) {
                    width = textPaint.measureText(reportData.getCondition1Factor())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[7]) {
                    width = textPaint.measureText(reportData.getCondition2())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[8]) {
                    width = textPaint.measureText(reportData.getCondition2From())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[9]) {
                    width = textPaint.measureText(reportData.getCondition2Factor())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[10]) {
                    width = textPaint.measureText(reportData.getBonus())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[11]) {
                    width = textPaint.measureText(reportData.getApplyBonus())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[12]) {
                    width = textPaint.measureText(reportData.getOwnAccountS())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (!activityFilter) {
                    // The balance is measured as the period text that drawRow prints.
                    width = textPaint.measureText(Util.convertPeriodToString(reportData.getBalance(), isDecimal, totalValueFormat))
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[13]) {
                    width = textPaint.measureText(reportData.getAmount())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                    columnIndex++;
                }

                if (optIndex[16]) {
                    // The last column. No columnIndex increment is needed after it.
                    width = textPaint.measureText(reportData.getComments())
                            + CELL_PADDING * 2;
                    if (width > minColumnWidth[columnIndex]) {
                        minColumnWidth[columnIndex] = width;
                    }
                }
            }
        }

        /**
         * Draws an optional signature image with a rule, a label and a name-and-date line under
         * it, starting at y. The text widths are fixed at 120 points, and the date column is
         * placed 240 points to the right.
         */
        private void drawSignature(Canvas canvas, int y) {
            TextPaint tPaint = new TextPaint(textPaint);
            tPaint.setColor(Color.LTGRAY);

            int imageHeight = 0;
            // decodeFile returns null when the image is missing or cannot be read. In that case no
            // image is drawn and the rule moves up to y.
            Bitmap bitmap = BitmapFactory.decodeFile(FileUtil.fileDir() + "signature.png");
            if(bitmap != null) {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The image is scaled into a 120 × 60 box at the left margin, whatever its own
                // size.
                Rect des = new Rect(startX, y, startX + 120, y + 60);
                canvas.drawBitmap(bitmap, src, des, new Paint());
                imageHeight = des.height();
            }

            y = y + imageHeight;
            TextPaint rp = new TextPaint(linePaint);
            rp.setTextSize(10);
            // The dashed rule is drawn in the grid colour at text size 10. y then moves down 8
            // points, so the label sits just under the rule.
            drawText("----------------------------------------", 120f, startX, y, rp, canvas);
            y = y + 8;

            y = y + drawText(context.getString(R.string.signature_view_title), 120f, startX, y, tPaint, canvas);

            // One rowHeight gap before the name and date line.
            y = y + rowHeight;
            DateFormat format = Util.getLongDateFormat(context);
            drawText(userName, 120f, startX, y, textPaint, canvas);

            // Only the date's height moves y. The name is assumed to be no taller than the date.
            y = y + drawText(format.format(new Date()), 120f, startX + 240, y, textPaint, canvas);

            drawText("----------------------------------------", 120f, startX, y, rp, canvas);
            drawText("----------------------------------------", 120f, startX + 240, y, rp, canvas);
            y = y + 8;


            // Labels under the two lower rules: name on the left and date on the right.
            drawText(context.getString(R.string.name_s), 120f, startX, y, tPaint, canvas);
            drawText(context.getString(R.string.BALANCE_REPORT_HEADER_DATE), 120f, startX + 240, y, tPaint, canvas);
        }

        /**
         * Draws the page number and the print date in the bottom margin, then closes the page. For
         * Letter the baseline is 573 + 19 = 592. The number's text starts at the horizontal middle
         * (396) rather than being centred on it.
         */
        private void finishPage(PdfDocument document, PdfDocument.Page page, Canvas canvas, int pageNumber, String currentDate) {
            canvas.drawText(context.getString(R.string.kPDF_PageNumber) + " " + pageNumber, (startX + stopX) / 2, stopY + pageMargin / 2, textPaint);
            canvas.drawText(currentDate, startX + 3, stopY + pageMargin / 2, textPaint);
            document.finishPage(page);
        }

        /**
         * Every PageInfo is created with page number 1. The footer uses the caller's counter
         * instead.
         */
        private PdfDocument.Page startNewPage(PdfDocument document) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(kDefaultPageWidth, kDefaultPageHeight, 1).create();
            startX = startY = pageMargin;
            return document.startPage(pageInfo);
        }

       private String getString(int resId) {
            return context.getString(resId);
       }

        /**
         * Returns one rowHeight of spacing and draws nothing.
         */
        private int drawEmptyRow(int height) {
            return rowHeight;
        }

        /**
         * Draws the text at its left edge, half a row below the given height, and returns
         * rowHeight.
         */
        private int drawReportTitle(String date, int height, Canvas canvas) {
            canvas.drawText(date, startX, height
                            + rowHeight / 2,
                    textPaint);
            return rowHeight;
        }

        /**
         * Returns 0 so that callers can add the result to y without moving down.
         */
        private int drawLine(int height, Canvas canvas) {
            canvas.drawLine(startX, height, stopX, height, linePaint);
            return 0;

        }

        /**
         * Draws one regular row and returns its height. Each cell wraps within its column width
         * minus padding, the row takes the height of its tallest cell, and then the grid lines for
         * the row are drawn.
         */
        private int drawRow(ActivityReport reportData, int height, Canvas canvas, float[] columns) {

            StringBuilder result = new StringBuilder();
            result.append(reportData.getDayName() + SEP + reportData.getDate() + SEP + reportData.getActivityName() + SEP);

            if (optIndex[0]){
                result.append(reportData.getStartTime() + SEP);
            }

            if (optIndex[1]) {
                result.append(reportData.getEndTime() + SEP);
            }

            if (optIndex[2]) {
                result.append(Util.convertPeriodToString(reportData.getBreakTime(), isDecimal, totalValueFormat) + SEP);
            }

            if (optIndex[3]) {
                result.append(reportData.multiPlier + SEP);
            }

            if (optIndex[4]) {
                result.append(reportData.getCondition1());
                result.append(SEP);
            }

            if (optIndex[5]) {
                result.append(reportData.getCondition1From());
                result.append(SEP);
            }

            if (optIndex[6]) {
                result.append(reportData.getCondition1Factor());
                result.append(SEP);
            }

            if (optIndex[7]) {
                result.append(reportData.getCondition2());
                result.append(SEP);
            }

            if (optIndex[8]) {
                result.append(reportData.getCondition2From());
                result.append(SEP);
            }

            if (optIndex[9]) {
                result.append(reportData.getCondition2Factor());
                result.append(SEP);
            }

            if (optIndex[10]) {
                result.append(reportData.getBonus() + SEP);
            }

            if (optIndex[11]) {
                result.append(reportData.getApplyBonus() + SEP);
            }

            if (optIndex[12]) {
                result.append(reportData.getOwnAccountS() + SEP);
            }

            if (!activityFilter) {
                result.append(Util.convertPeriodToString(reportData.getBalance(), isDecimal, totalValueFormat) + SEP);
            }

            if (optIndex[13]) {
                result.append(reportData.getAmount() + SEP);
            }

            if (optIndex[16]) {
                result.append(reportData.getComments() + SEP);
            }

            // The extra separator does nothing, because split drops trailing empty strings. A
            // trailing empty value, such as empty comments, gives one cell fewer, and its column
            // is left blank.
            String[] reportCell = result.append(SEP).toString().split(SEP);

            // Top padding of 3 points. The grid uses height − CELL_PADDING, which is the original
            // top of the row.
            height = height + 3;
            int maxHeight = 0;
            float x = pageMargin + CELL_PADDING;
            for (int i = 0; i < reportCell.length; i++) {

                // Highlighting is on, so cell text that starts with "-", such as a negative
                // balance, is drawn in red.
                int assistHeight = drawText(reportCell[i], true, columns[i] - CELL_PADDING * 2, x, height, textPaint, canvas);
                x = x + columns[i];
                if (assistHeight > maxHeight) {
                    maxHeight = assistHeight;
                }
            }

            // Example: cells wrapped to a height of 36 give a row of 36 + 6 = 42. Short
            // single-line cells are raised to the 20-point minimum, which gives 26.
            maxHeight = rowHeight > maxHeight ? rowHeight : maxHeight;
            maxHeight = maxHeight + 2 * CELL_PADDING;

            drawRowHorizontalLines(height - CELL_PADDING, maxHeight, canvas, columns);

            drawLine(height - CELL_PADDING + maxHeight, canvas);

            return maxHeight;
        }

        /**
         * Draws one of the last two rows, like drawRow but with the first cell in bold. Only the
         * final row, when hour-to-day is on, becomes the summary form, which ends at the balance
         * shown in days.
         */
        private int drawLastRow(ActivityReport reportData, int height, Canvas canvas, int index, float[] columns) {

            StringBuilder result;
            String[] reportCell;
            TextPaint tPaint = new TextPaint(textPaint);
            // index is the position in activityReports. The row before the last always takes the
            // else branch and is drawn with all its columns.
            if ((index == activityReports.size() - 1) && manager.isShowHourToDayReportEnable()) {
                result = new StringBuilder();
                result.append(reportData.getDayName() + SEP + reportData.getDate() + SEP + reportData.getActivityName() + SEP);
                if (optIndex[0]){
                    result.append(reportData.getStartTime() + SEP);
                }

                if (optIndex[1]) {
                    result.append(reportData.getEndTime() + SEP);
                }

                if (optIndex[2]) {
                            result.append(Util.convertPeriodToString(reportData.getBreakTime(), isDecimal, totalValueFormat) + SEP);
                }

                if (optIndex[3]) {
                    result.append(reportData.multiPlier + SEP);
                }

                if (optIndex[4]) {
                    result.append(reportData.getCondition1());
                    result.append(SEP);
                }

                if (optIndex[5]) {
                    result.append(reportData.getCondition1From());
                    result.append(SEP);
                }

                if (optIndex[6]) {
                    result.append(reportData.getCondition1Factor());
                    result.append(SEP);
                }

                if (optIndex[7]) {
                    result.append(reportData.getCondition2());
                    result.append(SEP);
                }

                if (optIndex[8]) {
                    result.append(reportData.getCondition2From());
                    result.append(SEP);
                }

                if (optIndex[9]) {
                    result.append(reportData.getCondition2Factor());
                    result.append(SEP);
                }

                if (optIndex[10]) {
                    result.append(reportData.getBonus());
                    result.append(SEP);
                }

                if (optIndex[11]) {
                    result.append(reportData.getApplyBonus());
                    result.append(SEP);
                }

                if (optIndex[12]) {
                    result.append(reportData.getOwnAccountS());
                    result.append(SEP);
                }

                if (!activityFilter) {
                    // Raw balance divided by the day rate in float, to two decimals. For example,
                    // 960 / 480 gives 2.00.
                    result.append(String.format("%.02f", (float) reportData.getBalance() / formula));
                    result.append(SEP);
                }

                reportCell = result.toString().split(SEP);

            } else {
                result = new StringBuilder();
                result.append(reportData.getDayName() + SEP + reportData.getDate() + SEP + reportData.getActivityName() + SEP);

                if (optIndex[0]){
                    result.append(reportData.getStartTime() + SEP);
                }

                if (optIndex[1]) {
                    result.append(reportData.getEndTime() + SEP);
                }

                if (optIndex[2]) {
                    result.append(Util.convertPeriodToString(reportData.getBreakTime(), isDecimal, totalValueFormat) + SEP);
                }

                if (optIndex[3]) {
                    result.append(reportData.multiPlier + SEP);
                }

                if (optIndex[4]) {
                    result.append(reportData.getCondition1());
                    result.append(SEP);
                }

                if (optIndex[5]) {
                    result.append(reportData.getCondition1From());
                    result.append(SEP);
                }

                if (optIndex[6]) {
                    result.append(reportData.getCondition1Factor());
                    result.append(SEP);
                }

                if (optIndex[7]) {
                    result.append(reportData.getCondition2());
                    result.append(SEP);
                }

                if (optIndex[8]) {
                    result.append(reportData.getCondition2From());
                    result.append(SEP);
                }

                if (optIndex[9]) {
                    result.append(reportData.getCondition2Factor());
                    result.append(SEP);
                }

                if (optIndex[10]) {
                    result.append(reportData.getBonus());
                    result.append(SEP);
                }

                if (optIndex[11]) {
                    result.append(reportData.getApplyBonus());
                    result.append(SEP);
                }

                if (optIndex[12]) {
                    result.append(reportData.getOwnAccountS());
                    result.append(SEP);
                }

                if (!activityFilter) {
                    result.append(Util.convertPeriodToString(reportData.getBalance(), isDecimal, totalValueFormat));
                    result.append(SEP);
                }

                if (optIndex[13]) {
                    result.append(reportData.getAmount());
                    result.append(SEP);
                }

                if (optIndex[16]) {
                    result.append(reportData.getComments());
                    result.append(SEP);
                }

                reportCell = result.toString().split(SEP);
            }

            height = height + 3;
            int maxHeight = 0;
            float x = pageMargin + CELL_PADDING;
            for (int i = 0; i < reportCell.length; i++) {

                // First cell is drawn in bold
                if (i == 0) {
                    tPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else {
                    tPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
                // drawText copies tPaint into a new TextPaint, so the bold or normal typeface
                // chosen for this cell carries over, while the red highlight is set only on that
                // copy.
                int assistHeight = drawText(reportCell[i], true, columns[i] - CELL_PADDING * 2, x, height, tPaint, canvas);

                x = x + columns[i];
                if (assistHeight > maxHeight) {
                    maxHeight = assistHeight;
                }
            }

            maxHeight = rowHeight > maxHeight ? rowHeight : maxHeight;
            maxHeight = maxHeight + 2 * CELL_PADDING;

            drawRowHorizontalLines(height - CELL_PADDING, maxHeight, canvas, columns);

            drawLine(height - CELL_PADDING + maxHeight, canvas);

            return maxHeight;
        }

        /**
         * Draws the column header row at the given height and returns its height. It starts with a
         * top rule, and it wraps and grows the same way as a data row but with no red
         * highlighting.
         */
        private int drawTableHeader(int height, Canvas canvas, float[] columns) {

            StringBuilder headerString = new StringBuilder();
            headerString.append(context.getString(R.string.BALANCE_REPORT_HEADER_WEEKDAY) + SEP + context.getString(R.string.ACTIVITY_REPORT_HEADER_DATE)
                    + SEP + context.getString(R.string.ACTIVITY_REPORT_HEADER_ACTIVITY) + SEP);

            if (optIndex[0]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_START) + SEP);
            }

            if (optIndex[1]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_END) + SEP);
            }

            if (optIndex[2]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BREAK) + SEP);
            }

            if (optIndex[3]) {
                headerString.append(context.getString(R.string.MULTIPLIER_REPORT_TITLE) + SEP);
            }

            if (optIndex[4]) {
                headerString.append(context.getString(R.string.condition_1));
                headerString.append(SEP);
            }

            if (optIndex[5]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FROM));
                headerString.append(SEP);
            }

            if (optIndex[6]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FACTOR));
                headerString.append(SEP);
            }

            if (optIndex[7]) {
                headerString.append(context.getString(R.string.condition_2));
                headerString.append(SEP);
            }

            if (optIndex[8]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FROM));
                headerString.append(SEP);
            }

            if (optIndex[9]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FACTOR));
                headerString.append(SEP);
            }

            if (optIndex[10]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BONUS) + SEP);
            }

            if (optIndex[11]) {
                headerString.append(context.getString(R.string.Apply_Bonus) + SEP);
            }

            if (optIndex[12]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_OWN_ACCOUNT) + SEP);
            }

            if (!activityFilter) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE) + SEP);
            }

            if (optIndex[13]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_AMOUNT) + SEP);
            }

            if (optIndex[16]) {
                headerString.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS) + SEP);
            }

            // Built with the same flag order as updateMaxMinColumnSize, so reportCell[i] fits
            // columns[i].
            String reportCell[] = headerString.toString().split(SEP);

            drawLine(height, canvas);

            height = height + 3;
            int maxHeight = 0;
            float x = pageMargin + CELL_PADDING;
            for (int i = 0; i < reportCell.length; i++) {

                int assistHeight = drawText(reportCell[i], columns[i] - CELL_PADDING * 2, x, height, textPaint, canvas);

                x = x + columns[i];
                if (assistHeight > maxHeight) {
                    maxHeight = assistHeight;
                }
            }

            //Set minimum height of row
            maxHeight = rowHeight > maxHeight ? rowHeight : maxHeight;
            maxHeight = maxHeight + 2 * CELL_PADDING;

            drawRowHorizontalLines(height - CELL_PADDING, maxHeight, canvas, columns);

            drawLine(height - CELL_PADDING + maxHeight, canvas);

            return maxHeight;
        }

        /**
         * Draws the vertical lines of one row: one at startX, one after each column, and one at
         * stopX. The column widths add up to the printable width, so the last column line falls on
         * stopX.
         */
        private void drawRowHorizontalLines(float y, float rowHeight, Canvas canvas, float[] columns) {
            int x = startX;
            canvas.drawLine(x, y, x, y + rowHeight, linePaint);

            float columnX = startX;
            for (int i = 0; i < columns.length; i++) {
                columnX = columnX + columns[i];
                canvas.drawLine(columnX, y, columnX, y + rowHeight, linePaint);
            }

            x = stopX;
            canvas.drawLine(x, y, x, y + rowHeight, linePaint);
        }

        /**
         * Draws without highlighting. Used for headings, labels and the table header.
         */
        private int drawText(String text, float width, float x, float y, Paint paint, Canvas canvas) {
            return drawText(text, false, width, x, y, paint, canvas);
        }

        /**
         * Wraps the text into a StaticLayout of the given width, draws it with its top-left corner
         * at (x, y), and returns the layout height so that callers can move y down.
         */
        private int drawText(String text, boolean highlight, float width, float x, float y, Paint paint, Canvas canvas) {
            // A width of 0 means the full printable width, 714 points on Letter.
            if (width == 0) {
                width = kDefaultPageWidth - pageMargin * 2;
            }

            TextPaint tPaint = new TextPaint(paint);
            // Highlighting applies only to text that starts with "-". The colour is changed on the
            // copy, so the caller's paint is not changed.
            if (highlight && text.startsWith("-")) {
                tPaint.setColor(context.getResources().getColor(R.color.red));
            }
            // Normal alignment, line spacing multiplier 1, no extra spacing and no font padding,
            // so the height returned is just the text lines.
            StaticLayout staticLayout = new StaticLayout(text, tPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            canvas.translate(x, y); // Sets start position of text
            staticLayout.draw(canvas);
            // Undoes the translation, so later drawing on this canvas uses page coordinates again.
            canvas.translate(-x, -y);

            return staticLayout.getHeight();
        }
    }

}
