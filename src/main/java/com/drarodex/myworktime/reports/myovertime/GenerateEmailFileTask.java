/*
 * Builds the overtime balance report in up to four formats (CSV, HTML, PDF, Excel) and then either
 * emails the files or tells the user they are ready. The constructor reads the preferences once:
 * heading names, time style, total value format and the enabled-format flags. doInBackground and
 * sendMail then use the same flags, so the attachment list matches the files written. onPreExecute
 * shows a spinner, doInBackground writes each enabled format into fileBasePath, and onPostExecute
 * dismisses the spinner and branches on isDroxboxTask. The PDF is handed to a separate DoPdf
 * object and is only produced, and only attached, when Util.hasKitkat() is true.
 */
package com.drarodex.myworktime.reports.myovertime;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import au.com.bytecode.opencsv.CSVWriter;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.reports.BaseGenerateEmailFileTask;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import jxl.write.WriteException;

class GenerateEmailFileTask extends BaseGenerateEmailFileTask {

    /**
     * Opens the document, declares UTF-8 and opens a bordered table; writeHtml appends the rows
     * and then closes the table, div, body and html tags itself.
     */
    public static final String HTML_HEAD = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"
            + "<html><head><META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body><div><table border=\"1\">";

    private ArrayList<MyOvertime> overtimes;
    private Context context;
    private String pdfFileName;
    private String htmlFileName;
    private String csvFileName;
    private String xlsFileName;
    /**
     * Indexed 0 = pdf, 1 = csv, 2 = html, 3 = excel, and read at all four indices, so the
     * preference array must have at least four entries.
     */
    private boolean[] enabledFileFormat;
    /**
     * File names are concatenated straight onto this value with no separator added, so it has to
     * end with a path separator; the Dropbox branch appends "/" for that reason.
     */
    private final String fileBasePath;
    // Progress Dialog
    private ProgressDialog progressDialog;
    // DateFormat
    private DateFormat format;
    private Date startDate;
    private Date endDate;
    private String companyName;
    private String userName;

    private String range = "";
    private String startRange = "0";
    private String endRange = "";
    /**
     * Chooses both the output directory in the constructor and what onPostExecute does once the
     * files exist: show an alert instead of sending mail.
     */
    private boolean isDroxboxTask;
    private String pdfFileNameDropbox;
    private String htmlFileNameDropbox;
    private String csvFileNameDropbox;
    private String xlsFileNameDropbox;
    private boolean isDecimal = false;
    private int totalValueFormat;

    /**
     * @param context       Context
     * @param overtimes     ArrayList<MyOvertime>
     */
    public GenerateEmailFileTask(Context context,
                                 ArrayList<MyOvertime> overtimes,
                                 String startRange, String endRange,
                                 String range, Date startDate, Date endDate,
                                 boolean isDroxboxTask) {

        this.isDroxboxTask = isDroxboxTask;
        // Dropbox reports go to the user's configured local report directory; email reports go to
        // FileUtil.fileDir().
        if (isDroxboxTask) {
            fileBasePath = PreferenceManager.getInstance(context).getReportLocalDirectory() + "/";
        } else {
            fileBasePath = FileUtil.fileDir();
        }

        userName = PreferenceManager.getInstance(context).getHeadingUserName();
        companyName = PreferenceManager.getInstance(context).getHeadingCompanyName();

        this.overtimes = overtimes;
        this.context = context;

        this.range = range;
        this.startRange = startRange;
        this.endRange = endRange;
        this.startDate = startDate;
        this.endDate = endDate;

        format = Util.getLongDateFormat(context);
        pdfFileName = context.getString(R.string.BALANCE_REPORT_EMAIL_ATTACHMENT_2);
        htmlFileName = context.getString(R.string.BALANCE_REPORT_EMAIL_ATTACHMENT_1);
        csvFileName = context.getString(R.string.BALANCE_REPORT_EMAIL_ATTACHMENT);
        // Derives the Excel name from the CSV name by replacing every "csv" substring, e.g.
        // "report.csv" becomes "report.xls".
        xlsFileName = csvFileName.replace("csv", "xls");
        // time style 2 means decimal
        isDecimal = PreferenceManager.getInstance(context).getTimeStyle() == 2;
        // Passed with isDecimal to Util.convertPeriodToString, so the formatted balance column
        // follows the user's display settings in the CSV and HTML output.
        totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();
        enabledFileFormat = PreferenceManager.getInstance(context).getDropboxReportEnabledFormat();
    }

    /**
     * Stores the dialog in a field so dismissProgressDialog can close the same instance from
     * onPostExecute.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.attachmentMsg));
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The null and isShowing checks make dismissal harmless if the dialog was never created or
        // has already been closed.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Used only on the Dropbox path to confirm the report files were written; the OK button just
     * closes the alert.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.alert));
        builder.setMessage(context.getString(R.string.DB_REPORT_DONE_MSG));
        builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Assembles the whole page in a StringBuilder and writes it in one call. The rows are: user
     * and company, date range, range balance, range start, range end, column headings, then one
     * row per overtime entry.
     */
    private void writeHtml() {

        String fileName = fileBasePath + htmlFileName;
        try {

            File file = new File(fileName);
            FileOutputStream fo = new FileOutputStream(file);
            // No charset is given, so the platform default is used; on Android that is UTF-8,
            // which matches the meta tag in HTML_HEAD.
            OutputStreamWriter osw = new OutputStreamWriter(fo);

            StringBuilder sb = new StringBuilder();
            sb.append(HTML_HEAD);
            // Table : content
            sb.append("<tr><td>" + userName + "</td><td>"
                    + companyName + "</td></tr>");

            sb.append("<tr><td>" + context.getString(R.string.REPORT_MYDATERANGE)
                    + format.format(startDate) + " - " + format.format(endDate)
                    + "</td></tr>");
            sb.append("<tr><td>" + context.getString(R.string.REPORT_BALANCE_FOR_RANGE)
                    + " : " + range + "</td></tr>");
            sb.append("<tr><td>" + context.getString(R.string.REPORT_BALANCE_RANGE_START)
                    + " : " + startRange + "</td></tr>");
            sb.append("<tr><td>" + context.getString(R.string.REPORT_BALANCE_RANGE_END)
                    + " : " + endRange + "</td></tr>");

            sb.append("<tr>");
            sb.append("<td>" + context.getString(R.string.BALANCE_REPORT_HEADER_WEEKDAY) + "</td>");
            sb.append("<td>" + context.getString(R.string.BALANCE_REPORT_HEADER_DATE) + "</td>");
            sb.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE) + "</td>");
            sb.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_CUMULATIVE) + "</td>");
            sb.append("<td>" + context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE) + " "
                    + context.getString(R.string.min) + "</td>");
            sb.append("</tr>");

            // Each entry's balance appears twice: first formatted by convertPeriodToString, then
            // as the raw getBalance() value under the heading suffixed with the "min" string.
            for (MyOvertime ot : overtimes) {
                sb.append("<tr><td>" + ot.getWeekday() + "</td><td>"
                        + ot.getDate() + "<td>"
                        + Util.convertPeriodToString(ot.getBalance(), isDecimal, totalValueFormat) + "</td><td>"
                        + ot.getCumulativeString() + "</td><td>"
                        + ot.getBalance() + "</td>");
                sb.append("</tr>");
            }

            sb.append("</table>");
            sb.append("</div></body></html>");

            osw.write(sb.toString());

            osw.close();
        } catch (IOException e) {

        }

    }

    /**
     * Writes the same report as writeHtml except for the user/company row; each information line
     * is a single-cell row, and CSVWriter quotes any cell containing separators.
     */
    private void writeCSV() {
        String fileName = fileBasePath + csvFileName;
        try {
            FileWriter fw = new FileWriter(new File(fileName));
            CSVWriter writer = new CSVWriter(fw);

            writer.writeNext(new String[]{context.getString(R.string.REPORT_MYDATERANGE) + format.format(startDate)
                    + " - " + format.format(endDate)});
            writer.writeNext(new String[]{context.getString(R.string.REPORT_BALANCE_FOR_RANGE)
                    + " : " + range});
            writer.writeNext(new String[]{context.getString(R.string.REPORT_BALANCE_RANGE_START)
                    + " : " + startRange});
            writer.writeNext(new String[]{context.getString(R.string.REPORT_BALANCE_RANGE_END)
                    + " : " + endRange});
            writer.writeNext(new String[]{context.getString(R.string.BALANCE_REPORT_HEADER_WEEKDAY),
                    context.getString(R.string.BALANCE_REPORT_HEADER_DATE),
                    context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE),
                    context.getString(R.string.ACTIVITY_REPORT_HEADER_CUMULATIVE),
                    context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE) + " " + context.getString(R.string.min)});

            for (MyOvertime ot : overtimes) {
                writer.writeNext(new String[]{ot.getWeekday(),
                        ot.getDate(),
                        Util.convertPeriodToString(ot.getBalance(), isDecimal, totalValueFormat),
                        ot.getCumulativeString(),
                        "" + ot.getBalance()});
            }

            // Closing the CSVWriter also closes the underlying FileWriter, which flushes the
            // buffered rows to disk.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The spinner is shown before any file work starts and stays up until onPostExecute.
        showProgressDialog();
    }

    /**
     * Each enabled format is produced independently in the order CSV, HTML, PDF, Excel, so a
     * failure in one leaves the others unaffected.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // enabled formats: 0 = pdf, 1 = csv, 2 = html, 3 = excel
        if (enabledFileFormat[1]) {
            writeCSV();
        }
        if (enabledFileFormat[2]) {
            writeHtml();
        }
        // The same Kitkat check guards the PDF attachment in sendMail, so a PDF skipped here is
        // never listed as an attachment.
        if (Util.hasKitkat() && enabledFileFormat[0]) {
            DoPdf pdf = new DoPdf(context, fileBasePath + pdfFileName, overtimes, isDecimal,
                    startRange, endRange, range, startDate, endDate);
            pdf.execute();
        }
        if (enabledFileFormat[3]) {
            WriteExcel excel;
            try {
                excel = new WriteExcel(context, overtimes, startRange, endRange,
                        range, startDate, endDate);
                // setOutputFile must run before write, because write builds its File from this
                // path.
                excel.setOutputFile(fileBasePath + xlsFileName);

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
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        dismissProgressDialog();
        // Dropbox tasks only confirm completion; all other tasks continue to the email step.
        if (!isDroxboxTask) {
            sendMail();
        } else {
            showDialog();
        }
    }

    /**
     * Builds the attachment list from bare file names, not fileBasePath-prefixed paths, using the
     * same enabled flags and Kitkat check that controlled file creation.
     */
    private void sendMail() {
        //send mail
        ArrayList<String> attachments = new ArrayList<String>();
        if (Util.hasKitkat() && enabledFileFormat[0]) {
            attachments.add(pdfFileName);
        }
        if (enabledFileFormat[1]) {
            attachments.add(csvFileName);
        }
        if (enabledFileFormat[2]) {
            attachments.add(htmlFileName);
        }
        if (enabledFileFormat[3]) {
            attachments.add(xlsFileName);
        }

        // Subject and body come from string resources; sending itself is handled by the inherited
        // sendEmail.
        sendEmail(context, attachments, context.getString(R.string.BALANCE_REPORT_EMAIL_SUBJECT),
                context.getString(R.string.BALANCE_REPORT_EMAIL_CONTENT));
    }

}
