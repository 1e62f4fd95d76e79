/*
 * Writes the allowance balances into a single-sheet Excel workbook for GenerateEmailFileTask. The
 * caller sets the target path with setOutputFile and then calls write. That creates a sheet named
 * "Report", adds the base-class labels, fills the title rows and one row per balance, then writes
 * and closes the workbook. Values follow the same day-total rule and preferences used for the CSV
 * and HTML output.
 */
package com.drarodex.myworktime.reports.allowance;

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

	private ArrayList<AllowanceBalance> balances;
	private String inputFile;
	private String userName;
	private Context context;
	private String companyName;
	private boolean isDecimal = false;
	private Date startDate;
	private Date endDate;
	private DateFormat format;
	/**
	 * Read from preferences in the constructor together with isDecimal, so cell text matches the
	 * other report formats.
	 */
	private int totalValueFormat;

	public WriteExcel(Context context, String companyName, String userName,
			ArrayList<AllowanceBalance> balances, Date startDate, Date endDate) {
		super();
		this.userName = userName;
		this.companyName = companyName;
		this.balances = balances;
		this.context = context;
		this.startDate = startDate;
		this.endDate = endDate;
		format = Util.getLongDateFormat(context);
		isDecimal = PreferenceManager.getInstance(context).getTimeStyle() == 2 ? true
				: false;
		totalValueFormat = PreferenceManager.getInstance(context)
				.getTotalValueFormat();
	}

	/**
	 * Must be called before write(), which builds a File from this path; despite the parameter
	 * name, it is the file the workbook is created at.
	 */
	public void setOutputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public void write() throws IOException, WriteException {
		File file = new File(inputFile);
		WorkbookSettings wbSettings = new WorkbookSettings();

		// A fixed English locale is used for the workbook settings, whatever the device locale is.
		wbSettings.setLocale(new Locale("en", "EN"));

		WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
		workbook.createSheet("Report", 0);
		WritableSheet excelSheet = workbook.getSheet(0);
		// Base-class labels are added first, then the title rows and data rows.
		createLabel(excelSheet);
		createContent(excelSheet);

		// write() must come before close(); otherwise the built sheet is not saved to the file.
		workbook.write();
		workbook.close();
	}

	private void createContent(WritableSheet sheet) throws WriteException,
			RowsExceededException {

		// The first two entries hold user and company, then the date range in the long date
		// format; index 2 stays blank, the titles sit at 3 and the data starts at 4.
		addLabel(sheet, 0, 0, userName + " " + companyName);
		addLabel(sheet, 0, 1,
				context.getString(R.string.REPORT_MYDATERANGE) + ": "
						+ format.format(startDate) + " - "
						+ format.format(endDate));
		addLabel(sheet, 0, 3, context.getString(R.string.ACTIVITY_BALANCE_HEADER_ACTIVITY));
		addLabel(sheet, 1, 3, context.getString(R.string.ACTIVITY_BALANCE_HEADER_ALLOWANCE));
		addLabel(sheet, 2, 3, context.getString(R.string.ACTIVITY_BALANCE_HEADER_DATE));
		addLabel(sheet, 3, 3, context.getString(R.string.ACTIVITY_BALANCE_HEADER_APPLIED));
		addLabel(sheet, 4, 3, context.getString(R.string.ACTIVITY_BALANCE_HEADER_BALANCE));
		addLabel(sheet, 5, 3,
				context.getString(R.string.ACTIVITY_BALANCE_HEADER_ALLOWANCE_MIN));
		addLabel(sheet, 6, 3,
				context.getString(R.string.ACTIVITY_BALANCE_HEADER_APPLIED_MIN));
		addLabel(sheet, 7, 3,
				context.getString(R.string.ACTIVITY_BALANCE_HEADER_BALANCE_MIN));

		// Each balance takes the next row from 4 on; an empty list leaves only the title rows.
		int row = 4;
		for (AllowanceBalance ab : balances) {
			String[] r = null;
			// Same split as the CSV and HTML: day totals get two decimals plus ×60 columns, and
			// other rows go through convertPeriodToString after truncation.
			if (ab.isDaysTotal) {
				r = new String[] { ab.getActivityName(),
						String.format("%.2f", ab.getAllowance()),
						ab.getDate(),
						String.format("%.2f", ab.getApplied()),
						String.format("%.2f", ab.getBalance()),
						"" + String.format("%.2f", ab.getAllowance() * 60f),
						"" + String.format("%.2f", ab.getApplied() * 60f),
						"" + String.format("%.2f", ab.getBalance() * 60f) };
			} else {
				r = new String[] {
						ab.getActivityName(),
						convertPeriodToString((int) ab.getAllowance()),
						ab.getDate(),
						convertPeriodToString((int) ab.getApplied()),
						convertPeriodToString((int) ab.getBalance()),
						"" + ab.getAllowance(),
						"" + ab.getApplied(),
						"" + ab.getBalance() };
			}

			addArray(sheet, row++, r);
		}
	}

	/**
	 * The int casts happen at the call sites, so any fraction is dropped before Util formats the
	 * value.
	 */
	private String convertPeriodToString(int milis) {
		return Util.convertPeriodToString(milis, isDecimal, totalValueFormat);
	}
}
