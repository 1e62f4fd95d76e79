/*
 * Writes the overtime summary as a single-sheet XLS workbook with jxl, using the same weekly,
 * monthly and yearly ReportItem map as the CSV and HTML writers. Values are formatted the same
 * way, from the PreferenceManager time style and total-value settings. Callers construct it, call
 * setOutputFile with the full path, and then call write(). write() creates the sheet "Report",
 * runs the base class's createLabel and then createContent, and saves the file. Any IOException or
 * WriteException from jxl is passed on to the caller.
 */
package com.drarodex.myworktime.reports.overtimestat;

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
import java.util.HashMap;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

class WriteExcel extends BaseWriteExcel {
	private Context context;
	private Date startDate;
	private Date endDate;
	private DateFormat format;
	
	/**
	 * This is the output path. write() needs it to be set first, because new File(null) throws
	 * NullPointerException.
	 */
	private String inputFile;
	private boolean isDecimal = false;
	private String userName;
	private String companyName;
	private int totalValueFormat;
	
	/**
	 * Replaced by the constructor argument. Each of the "WEEKLY", "MONTHLY" and "YEARLY" keys must
	 * map to a non-null list for createContent to iterate.
	 */
	HashMap<String,ArrayList<ReportItem>> dictionary = new HashMap<String,ArrayList<ReportItem>>();
	
	public void setOutputFile(String inputFile) {
		this.inputFile = inputFile;
	}
	
	public WriteExcel(Context context, HashMap<String, ArrayList<ReportItem>> dictionary,
			Date startDate, Date endDate) {
		this.context = context;
		this.startDate = startDate;
		this.endDate = endDate;
		this.dictionary = dictionary;
		
		format = Util.getDateShortFormat();
		// This is the same time-style rule the task itself uses: style 2 means decimal output.
		isDecimal = (PreferenceManager
                .getInstance(context).getTimeStyle() == 2 ? true : false);
		totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();
	
		companyName = PreferenceManager.getInstance(context).getHeadingCompanyName();
		userName = PreferenceManager.getInstance(context).getHeadingUserName();
	}
	
	public void write() throws IOException, WriteException {
		File file = new File(inputFile);
		WorkbookSettings wbSettings = new WorkbookSettings();

		// The workbook locale is fixed here rather than taken from the device, so the file's
		// settings do not change with the phone's language.
		wbSettings.setLocale(new Locale("en", "EN"));

		// createWorkbook only prepares the workbook. The file gets its content from the
		// workbook.write() call below.
		WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
		workbook.createSheet("Report", 0);
		WritableSheet excelSheet = workbook.getSheet(0);
		createLabel(excelSheet);
		createContent(excelSheet);

		// write() must come before close(), because close() alone does not save the cells added to
		// the sheet.
		workbook.write();
		workbook.close();
	}

	private void createContent(WritableSheet sheet) throws WriteException,
			RowsExceededException {
		
		// Index 0 holds the date-range label, which concatenates the formatted start and end dates
		// directly after the localized text.
		addLabel(sheet, 0, 0, context.getString(R.string.REPORT_MYDATERANGE) + 
					format.format(startDate) + " - " + format.format(endDate));
		
		ArrayList<ReportItem> itemsW = dictionary.get("WEEKLY");
		ArrayList<ReportItem> itemsM = dictionary.get("MONTHLY");
		ArrayList<ReportItem> itemsY = dictionary.get("YEARLY");

		// i starts at 1 and is pre-incremented, so the weekly header gets index 2 and index 1
		// stays empty. For example, with two weekly items, the header is at 2 and the items are at
		// 3 and 4.
		int i = 1;
		addArray(sheet, ++i,
				new String[] { context.getString(R.string.SEGMENT_WEEKLY),
						context.getString(R.string.INGOING),
						context.getString(R.string.INRANGE),
						context.getString(R.string.OUTGOING) });
		for (ReportItem item : itemsW) {
			addArray(
					sheet,
					++i,
					new String[] {
							item.getTitle() + ", " + item.getSubTitle(),
							Util.convertPeriodToString(item.getAtStart(),
									isDecimal, totalValueFormat),
							Util.convertPeriodToString(item.getRange(),
									isDecimal, totalValueFormat),
							Util.convertPeriodToString(item.getTotal(),
									isDecimal, totalValueFormat) });
		}

		// This extra increment leaves one empty index between sections. Continuing the example,
		// index 5 is skipped and the monthly header lands at 6.
		++i;
		addArray(sheet, ++i,
				new String[] { context.getString(R.string.SEGMENT_MONTHLY),
						context.getString(R.string.INGOING),
						context.getString(R.string.INRANGE),
						context.getString(R.string.OUTGOING) });
		for (ReportItem item : itemsM) {
			addArray(
					sheet,
					++i,
					new String[] {
							item.getTitle() + ", " + item.getSubTitle(),
							Util.convertPeriodToString(item.getAtStart(),
									isDecimal, totalValueFormat),
							Util.convertPeriodToString(item.getRange(),
									isDecimal, totalValueFormat),
							Util.convertPeriodToString(item.getTotal(),
									isDecimal, totalValueFormat) });
		}

		// The same gap separates the monthly and yearly sections, so each section starts two
		// indexes after the previous section's last item.
		++i;
		addArray(sheet, ++i,
				new String[] { context.getString(R.string.SEGMENT_YEARLY),
						context.getString(R.string.INGOING),
						context.getString(R.string.INRANGE),
						context.getString(R.string.OUTGOING) });
		for (ReportItem item : itemsY) {
			addArray(
					sheet,
					++i,
					new String[] {
							item.getTitle() + ", " + item.getSubTitle(),
							Util.convertPeriodToString(item.getAtStart(),
									isDecimal, totalValueFormat),
							Util.convertPeriodToString(item.getRange(),
									isDecimal, totalValueFormat),
							Util.convertPeriodToString(item.getTotal(),
									isDecimal, totalValueFormat) });
		}
	}
}
