/*
 * Exports an activity report to a one-sheet Excel workbook with the jxl library. The constructor
 * takes the report rows, the balance range texts, the date range, an activity filter and one flag
 * per optional column. It also reads heading names, time style, value format and a day-rate
 * divisor from preferences. setOutputFile must be called before write, which creates the workbook,
 * fills the sheet through createLabel and createContent, then writes and closes it. createContent
 * builds each row as a ' # '-separated string and splits it into cells, so header and data rows
 * must append their columns in the same order to stay aligned.
 */
package com.drarodex.myworktime.reports.activity;

import android.content.Context;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.utils.BaseWriteExcel;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.IOException;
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

class WriteExcel extends BaseWriteExcel {

    private String inputFile;
    private String range = ""; // balance
    private String startRange = "0"; // balance
    private String endRange = ""; // balance
    private Context context;
    private String companyName = "";
    private String userName = "";
    private DateFormat format;
    /**
     * One flag per optional column, read at indices 0 to 16, so the array needs at least 17
     * entries: 0 start, 1 end, 2 break, 3 multiplier, 4 to 6 condition 1, 7 to 9 condition 2, 10
     * bonus, 11 apply bonus, 12 own account, 13 amount, 14 raw break value, 15 raw balance value,
     * 16 comments.
     */
    private boolean[] optIndex;
    private Date startDate;
    private Date endDate;
    private ArrayList<ActivityReport> activityReports;
    private ArrayList<OvertimeActivity> mActivities;
    PreferenceManager manager;
    private boolean isDecimal = false;
    private int totalValueFormat;
    private boolean activityFilter;
    /**
     * Day rate from preferences. The reduced total row divides the balance by this value to show
     * it in days.
     */
    int formula;

    /**
     * Only stores the report inputs and preference values that createContent needs. Nothing
     * touches the file until write.
     */
    public WriteExcel(Context ctx, ArrayList<ActivityReport> activityReports, String startRange, String endRange, String range, Date startDate, Date endDate, ArrayList<OvertimeActivity> activities, boolean[] optIndex) {
        formula = PreferenceManager.getInstance(ctx).getFormulaDayRate();
        this.mActivities = activities;
        // A non-empty list switches the report to filter mode. The balance header lines and
        // balance columns are then replaced by a total amount and the filter titles. The list must
        // not be null, since size() is called on it.
        this.activityFilter = activities.size() > 0;
        this.activityReports = activityReports;
        context = ctx;
        this.range = range;
        this.startRange = startRange;
        this.endRange = endRange;
        this.startDate = startDate;
        this.endDate = endDate;
        this.optIndex = optIndex;
        format = Util.getLongDateFormat(ctx);

        manager = PreferenceManager.getInstance(ctx);
        companyName = manager.getHeadingCompanyName();
        userName = manager.getHeadingUserName();
        // Time style 2 is passed on to Util.convertPeriodToString as its decimal flag.
        isDecimal = manager.getTimeStyle() == 2;
        totalValueFormat = manager.getTotalValueFormat();
    }

    public void setOutputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    public void write() throws IOException, WriteException {
        // inputFile is set only by setOutputFile, and new File throws NullPointerException if that
        // was never called.
        File file = new File(inputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        // The workbook settings use a fixed English locale rather than the device locale.
        wbSettings.setLocale(new Locale("en", "EN"));

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet("Report", 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        createLabel(excelSheet);
        createContent(excelSheet);

        // Cells reach the file on write, and close then releases the workbook, so both calls are
        // needed and in this order.
        workbook.write();
        workbook.close();
    }

    private void createContent(WritableSheet sheet)
            throws WriteException, RowsExceededException {
        int currentRow = 0;

        // Rows 0 and 1 hold the heading names and the date range. Both dates use the long date
        // format picked in the constructor.
        addLabel(sheet, 0, currentRow++, userName + " " + companyName);
        addLabel(sheet, 0, currentRow++, context.getString(R.string.REPORT_MYDATERANGE) + ": " + format.format(startDate) + " - " + format.format(endDate));

        // Without a filter, three balance lines fill rows 2 to 4. With a filter, the total and
        // filter lines fill rows 2 and 3.
        if(!activityFilter) {

            addLabel(sheet, 0, currentRow++, context.getString(R.string.REPORT_BALANCE_FOR_RANGE) + " : " + range);
            addLabel(sheet, 0, currentRow++, context.getString(R.string.REPORT_BALANCE_RANGE_START) + " : " + startRange);
            addLabel(sheet, 0, currentRow++, context.getString(R.string.REPORT_BALANCE_RANGE_END) + " : " + endRange);
        } else {
            String totalAmount = "0";

            // The last entry of activityReports supplies the total amount, so the list must not be
            // empty here or get throws IndexOutOfBoundsException.
            ActivityReport dailyReport = activityReports.get(activityReports.size() - 1);
            if (dailyReport != null) {
                totalAmount = dailyReport.getAmount();
            }

            String activity = "";

            // Each title is followed by a separator, so titles A and B give 'A, B, '.
            for (final OvertimeActivity item : mActivities) {

                activity += item.getTitle() + ", ";
            }

            addLabel(sheet, 0, currentRow++, context.getString(R.string.TOTAL_AMOUNT_HEADER) + " : " +totalAmount); // amount for current report
            addLabel(sheet, 0, currentRow++, context.getString(R.string.FILTER_HEADER) + " "+ activity);
        }
        // Column order is weekday, date and activity, then the optional columns in the order the
        // data rows use. The balance column sits between own account and amount, and only outside
        // filter mode.
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.BALANCE_REPORT_HEADER_WEEKDAY) + " # " + context.getString(R.string.ACTIVITY_REPORT_HEADER_DATE) + " # "
                + context.getString(R.string.ACTIVITY_REPORT_HEADER_ACTIVITY) + " # ");
        if (optIndex[0])
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_START) + " # ");

        if (optIndex[1])
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_END) + " # ");

        if (optIndex[2])
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BREAK) + " # ");

        if (optIndex[3])
            sb.append(context.getString(R.string.MULTIPLIER_REPORT_TITLE) + " # ");

        if (optIndex[4]) {
            sb.append(context.getString(R.string.condition_1));
            sb.append(" # ");
        }

        if (optIndex[5]) {
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FROM));
            sb.append(" # ");
        }

        if (optIndex[6]) {
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_1_FACTOR));
            sb.append(" # ");
        }

        if (optIndex[7]) {
            sb.append(context.getString(R.string.condition_2));
            sb.append(" # ");
        }

        if (optIndex[8]) {
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FROM));
            sb.append(" # ");
        }

        if (optIndex[9]) {
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_CONDITION_2_FACTOR));
            sb.append(" # ");
        }

        if (optIndex[10])
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BONUS) + " # ");

        if (optIndex[11])
            sb.append(context.getString(R.string.Apply_Bonus) + " # ");

        if (optIndex[12])
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_OWN_ACCOUNT) + " # ");

        if(!activityFilter)
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE)+" # ");

        if (optIndex[13])
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_AMOUNT) + " # ");
        if (optIndex[16])
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS) + " # ");
        if (optIndex[14])
            sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BREAK_MIN) + " # ");
        if(!activityFilter) {
            if (optIndex[15])
                sb.append(context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE_MIN));
        }
        // The pre-increment leaves one blank row. Without a filter, rows 0 to 4 are used,
        // currentRow is 5 and the header goes to row 6. String.split drops trailing empty strings,
        // so the missing separator after the last header has no effect.
        addArray(sheet, ++currentRow, sb.toString().split(" # "));

        int index = 0;
        // Data starts on the row after the header, which is row 7 in the unfiltered case.
        currentRow++;
        for (ActivityReport report : activityReports) {
            // index counts from 1, so index == activityReports.size() marks the last report.
            index++;
            // The last row is written in the reduced total form only if isShowHourToDayReportEnable is set
            if (index == activityReports.size() && manager.isShowHourToDayReportEnable())// BALANCE TOTAL row
            {
                // Columns up to own account are built exactly as in the full row below, so they
                // line up under the header.
                sb = new StringBuilder();
                sb.append(report.getDayName() + " # " + report.getDate() + " # " + report.getActivityName() + " # ");
                if (optIndex[0])
                    sb.append(report.getStartTime() + " # ");

                if (optIndex[1])
                    sb.append(report.getEndTime() + " # ");

                if (optIndex[2]) {
                    if (report.getBreakTime() == -1)
                        sb.append(" # "); // if there is no break time set - do not show the default -1
                    else
                        sb.append(Util.convertPeriodToString(report.getBreakTime(), isDecimal, totalValueFormat) + " # ");
                }

                if (optIndex[3]) {
                    sb.append(report.multiPlier + " # ");
                }

                if (optIndex[4]) {
                    sb.append(report.getCondition1());
                    sb.append(" # ");
                }

                if (optIndex[5]) {
                    sb.append(report.getCondition1From());
                    sb.append(" # ");
                }

                if (optIndex[6]) {
                    sb.append(report.getCondition1Factor());
                    sb.append(" # ");
                }

                if (optIndex[7]) {
                    sb.append(report.getCondition2());
                    sb.append(" # ");
                }

                if (optIndex[8]) {
                    sb.append(report.getCondition2From());
                    sb.append(" # ");
                }

                if (optIndex[9]) {
                    sb.append(report.getCondition2Factor());
                    sb.append(" # ");
                }

                if (optIndex[10])
                    sb.append(report.getBonus() + " # ");

                if (optIndex[11])
                    sb.append(report.getApplyBonus() + " # ");

                if (optIndex[12])
                    sb.append(report.getOwnAccountS() + " # ");

                // The balance in days, as the screen and the PDF show it.
                if (!activityFilter)
                    sb.append(String.format("%.02f", (float) report.getBalance() / formula) + " # ");

                // The reduced total row ends after the balance, even when flags 13 to 16 are set,
                // so amount, comments and the raw columns are not written. Its balance is shown in
                // days: a balance of 960 with a formula of 480 prints 2.00, and the decimal
                // separator follows the device's default locale.
                addArray(sheet, currentRow++, sb.toString().split(" # "));
            }//if row for total row end
            else
                {
                // Full row, used for every report and also for the last one when the day-total
                // option is off.
                sb = new StringBuilder();
                sb.append(report.getDayName() + " # " + report.getDate() + " # " + report.getActivityName() + " # ");
                if (optIndex[0])
                    sb.append(report.getStartTime() + " # ");

                if (optIndex[1])
                    sb.append(report.getEndTime() + " # ");

                if (optIndex[2]) {
                    if (report.getBreakTime() == -1)
                        sb.append(" # "); // if there is no break time set - do not show the default -1
                    else
                        sb.append(Util.convertPeriodToString(report.getBreakTime(), isDecimal, totalValueFormat) + " # ");
                }

                if (optIndex[3]) {
                    sb.append(report.multiPlier + " # ");
                }

                if (optIndex[4]) {
                    sb.append(report.getCondition1());
                    sb.append(" # ");
                }

                if (optIndex[5]) {
                    sb.append(report.getCondition1From());
                    sb.append(" # ");
                }

                if (optIndex[6]) {
                    sb.append(report.getCondition1Factor());
                    sb.append(" # ");
                }

                if (optIndex[7]) {
                    sb.append(report.getCondition2());
                    sb.append(" # ");
                }

                if (optIndex[8]) {
                    sb.append(report.getCondition2From());
                    sb.append(" # ");
                }

                if (optIndex[9]) {
                    sb.append(report.getCondition2Factor());
                    sb.append(" # ");
                }

                if (optIndex[10])
                    sb.append(report.getBonus() + " # ");

                if (optIndex[11])
                    sb.append(report.getApplyBonus() + " # ");

                if (optIndex[12])
                    sb.append(report.getOwnAccountS() + " # ");

                // Outside filter mode the balance comes between own account and amount, the same
                // position as in the header.
                if(!activityFilter)
                    sb.append(Util.convertPeriodToString(report.getBalance(), isDecimal, totalValueFormat) + " # ");

                if (optIndex[13])
                    sb.append(report.getAmount() + " # ");

                if (optIndex[16])
                    sb.append(report.getComments() + " # ");

                // Unlike column 2, this column prints the break value unformatted. A value of -1
                // still yields an empty cell.
                if (optIndex[14]) {
                    if (report.getBreakTime() == -1)
                        sb.append(" # "); // if there is no break time set - do not show the default -1
                    else
                        sb.append(report.getBreakTime() + " # ");
                }
                // The raw balance column is written only outside filter mode, matching the header.
                if(!activityFilter) {
                    if (optIndex[15])
                        sb.append(report.getBalance() + " # ");
                }
                // An empty value in the last column leaves a trailing empty string, which split
                // drops, so that cell is simply not written.
                addArray(sheet, currentRow++, sb.toString().split(" # "));
            }
        }
    }
}
