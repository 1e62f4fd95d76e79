/*
 * Writes the overtime balance report as a one-sheet Excel workbook using JExcelAPI. The
 * constructor captures the entries, the range texts and the display preferences, and setOutputFile
 * must be called before write. write creates the workbook, adds a sheet named "Report", fills it
 * through the inherited createLabel and then createContent, and writes and closes the file. In the
 * sheet, column 0 holds the information lines in rows 0 to 3, row 4 stays blank, headings sit in
 * row 5 and one entry per row follows.
 */
package com.drarodex.myworktime.reports.myovertime;

import android.content.Context;

import com.drarodex.myworktime.R;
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

    /**
     * Despite its name this is the destination path. It stays null until setOutputFile is called,
     * and new File(null) in write would then throw a NullPointerException.
     */
    private String inputFile;
    private Context context;
    private String companyName;
    private String userName;
    private ArrayList<MyOvertime> overtimes;
    private DateFormat format;
    private Date startDate;
    private Date endDate;

    private String range = "";
    private String startRange = "0";
    private String endRange = "";
    private boolean isDecimal = false;
    /**
     * Passed with isDecimal to Util.convertPeriodToString, so the formatted balance column matches
     * the CSV and HTML output.
     */
    private int totalValueFormat;

    public WriteExcel(Context context, ArrayList<MyOvertime> overtimes,
                      String startRange, String endRange, String range, Date startDate, Date endDate) {
        super();

        this.context = context;
        this.overtimes = overtimes;
        this.range = range;
        this.startRange = startRange;
        this.endRange = endRange;
        this.startDate = startDate;
        this.endDate = endDate;

        userName = PreferenceManager.getInstance(context).getHeadingUserName();
        companyName = PreferenceManager.getInstance(context).getHeadingCompanyName();
        format = Util.getLongDateFormat(context);
        // time style 2 means decimal
        isDecimal = PreferenceManager.getInstance(context).getTimeStyle() == 2;
        totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();
    }

    public void setOutputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    /**
     * The steps run in order: the sheet must exist before getSheet(0) and the cell calls, and
     * cells only reach the file on workbook.write(), before close() releases it.
     */
    public void write() throws IOException, WriteException {
        File file = new File(inputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();

        // Sets the workbook's locale explicitly instead of relying on the device locale.
        wbSettings.setLocale(new Locale("en", "EN"));

        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet("Report", 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        createLabel(excelSheet);
        createContent(excelSheet);

        workbook.write();
        workbook.close();
    }

    /**
     * The first two numeric arguments are column then row, as the heading calls show: columns 0 to
     * 4 all on row 5.
     */
    private void createContent(WritableSheet sheet) throws WriteException, RowsExceededException {

        addLabel(sheet, 0, 0, context.getString(R.string.REPORT_MYDATERANGE)
                + format.format(startDate) + " - " + format.format(endDate));
        addLabel(sheet, 0, 1, context.getString(R.string.REPORT_BALANCE_FOR_RANGE)
                + " : " + range);
        addLabel(sheet, 0, 2, context.getString(R.string.REPORT_BALANCE_RANGE_START)
                + " : " + startRange);
        addLabel(sheet, 0, 3, context.getString(R.string.REPORT_BALANCE_RANGE_END)
                + " : " + endRange);

        addLabel(sheet, 0, 5, context.getString(R.string.BALANCE_REPORT_HEADER_WEEKDAY));
        addLabel(sheet, 1, 5, context.getString(R.string.BALANCE_REPORT_HEADER_DATE));
        addLabel(sheet, 2, 5, context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE));
        addLabel(sheet, 3, 5, context.getString(R.string.ACTIVITY_REPORT_HEADER_CUMULATIVE));
        addLabel(sheet, 4, 5, context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE) + " "
                + context.getString(R.string.min));

        int index = 6; // content start from (0, 6)
        for (MyOvertime ot : overtimes) {
            String[] array = new String[]{ot.getWeekday(),
                    ot.getDate(),
                    Util.convertPeriodToString(ot.getBalance(), isDecimal, totalValueFormat),
                    ot.getCumulativeString(),
                    "" + ot.getBalance()};
            // Writes the entry's five values across row index, so the third entry in overtimes
            // lands in row 8.
            addArray(sheet, index, array);
            index++;
        }
    }

}
