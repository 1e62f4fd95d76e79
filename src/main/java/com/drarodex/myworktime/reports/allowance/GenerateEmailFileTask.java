/*
 * Builds an allowance-balance report as CSV, HTML, XLS and PDF files, then either emails them or
 * confirms a local save. The constructor fixes the output folder, the file names and the
 * number-format settings from preferences. onPreExecute shows a spinner, and doInBackground writes
 * each format whose flag is set in enabledFileFormat. onPostExecute closes the spinner and,
 * depending on isLocalBackupTask, calls sendMail or shows a completion alert. The same flag array,
 * and the same hasKitkat check for PDF, decide both which files are written and which names are
 * attached, so the two steps match.
 */
package com.drarodex.myworktime.reports.allowance;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jxl.write.WriteException;

class GenerateEmailFileTask extends BaseGenerateEmailFileTask {

	/**
	 * Opens the document, declares UTF-8 and starts a bordered table; writeHtml appends the rows
	 * and the closing tags.
	 */
	public static final String HTML_HEAD = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body><div><table border=\"1\">";

	private Context context;
	private ProgressDialog progressDialog;
	private ArrayList<AllowanceBalance> balances;
	private String userName;
	private String companyName;
	private Date startDate;
	private Date endDate;
	private DateFormat format;
	private boolean isDecimal = false;
	private String csvFileName;
	private String htmlFileName;
	private String pdfFileName;
	private String xlsFileName;
	/**
	 * Read once from preferences and passed with isDecimal to Util.convertPeriodToString for every
	 * value that is not a day total.
	 */
	private int totalValueFormat;

	/**
	 * Timestamped names under the Report_MyWorktime_Android folder, built in the constructor; the
	 * plain names above are the ones written and attached here.
	 */
	private String pdfFileNameDropbox;
	private String csvFileNameDropbox;
	private String xlsFileNameDropbox;
	private String htmlFileNameDropbox;

	private final String fileBasePath;
	// Index 0: PDF, 1: CSV, 2: HTML, 3: XLS
	private boolean[] enabledFileFormat;
	/**
	 * When true, files go to the user's report directory and a done alert is shown instead of the
	 * mail step.
	 */
	private boolean isLocalBackupTask;

	public GenerateEmailFileTask(Context context,
			String companyName, String userName,
			ArrayList<AllowanceBalance> balances, Date startDate, Date endDate, boolean isLocalBackupTask) {
		super();
		this.isLocalBackupTask = isLocalBackupTask;
		
		if (isLocalBackupTask){
			// A "/" is appended so the file names below can be concatenated directly; the other
			// branch uses FileUtil.fileDir() as it is returned.
			this.fileBasePath = PreferenceManager.getInstance(context).getReportLocalDirectory()+"/";
		} else {
			this.fileBasePath = FileUtil.fileDir();
		}
		
		this.companyName = companyName;
		this.userName = userName;
		this.balances = balances;
		this.context = context;
		this.startDate = startDate;
		this.endDate = endDate;
		format = Util.getLongDateFormat(context);
		pdfFileName = context
				.getString(R.string.ACTIVITY_BALANCE_EMAIL_ATTACHMENT_4);
		htmlFileName = context
				.getString(R.string.ACTIVITY_BALANCE_EMAIL_ATTACHMENT_3);
		csvFileName = context
				.getString(R.string.ACTIVITY_BALANCE_EMAIL_ATTACHMENT_0);
		// The XLS name reuses the CSV resource string with every "csv" replaced, so "report.csv"
		// becomes "report.xls"; a "csv" elsewhere in the name is replaced too.
		xlsFileName = context
				.getString(R.string.ACTIVITY_BALANCE_EMAIL_ATTACHMENT_0)
				.replace("csv", "xls");
		// Time style 2 turns on the decimal flag used by convertPeriodToString; the same
		// preference picks the timestamp pattern below.
		isDecimal = (PreferenceManager.getInstance(context).getTimeStyle() == 2) ? true
				: false;
		totalValueFormat = PreferenceManager.getInstance(context)
				.getTotalValueFormat();

		String date = DateFormat.getDateInstance(DateFormat.SHORT,
				Locale.getDefault()).format(new Date());
		// Style 1 gives a 24-hour pattern; any other value gives a 12-hour pattern with an am/pm
		// marker.
		String time = PreferenceManager.getInstance(context).getTimeStyle() == 1 ? "HH:mm:ss"
				: "hh:mm:ss aa";
		String dateTime = date + " " + new SimpleDateFormat(time).format(new Date());
		// Only the part after the folder prefix is cleaned: "/" becomes ".", spaces become "_" and
		// ":" becomes ".", so a time like "14:05:09" ends up as "14.05.09" while the folder slash
		// is kept.
		pdfFileNameDropbox = "Report_MyWorktime_Android/"
				+ (context.getString(
						R.string.ACTIVITY_BALANCE_EMAIL_ATTACHMENT_4).replace(
						".pdf", "") + "_" + dateTime + ".pdf")
						.replace("/", ".").replace(" ", "_").replace(":", ".");
		csvFileNameDropbox = "Report_MyWorktime_Android/"
				+ (context.getString(
						R.string.ACTIVITY_BALANCE_EMAIL_ATTACHMENT_0).replace(
						".csv", "") + "_" + dateTime + ".csv").replace("/", ".")
						.replace(" ", "_").replace(":", ".");
		// Derived from the CSV name, so it shares the same timestamp; replace changes every "csv",
		// in the folder-free name and the extension alike.
		xlsFileNameDropbox = csvFileNameDropbox.replace("csv", "xls");
		htmlFileNameDropbox = "Report_MyWorktime_Android/"
				+ (context.getString(
						R.string.ACTIVITY_BALANCE_EMAIL_ATTACHMENT_3).replace(
						".html", "") + "_" + dateTime + ".html").replace("/", ".")
						.replace(" ", "_").replace(":", ".");
		
		// The array needs at least four entries, since indices 0 to 3 are read here and in
		// sendMail.
		this.enabledFileFormat = PreferenceManager.getInstance(context).getDropboxReportEnabledFormat();
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.alert));
		builder.setMessage(context.getString(R.string.DB_REPORT_DONE_MSG));
		builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(context
				.getString(R.string.attachmentMsg));
		progressDialog.show();
	}

	/**
	 * The null check covers a call before showProgressDialog has run, and isShowing skips a dialog
	 * that is already closed.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showProgressDialog();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Formats are written in the order CSV, HTML, XLS, PDF; each handles its own IOException,
		// so a failure in one does not stop the next.
		if (enabledFileFormat[1]) {
			writeCSV();
		}

		if (enabledFileFormat[2]) {
			writeHtml();
		}

		if (enabledFileFormat[3]) {
			// WriteExcel needs setOutputFile before write(). Errors are only printed, and sendMail
			// still lists the XLS name because it checks the flag, not the result.
			try {
				WriteExcel excel = new WriteExcel(context, companyName,
						userName, balances, startDate, endDate);
				excel.setOutputFile(fileBasePath + xlsFileName);
				excel.write();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		}

		// PDF is produced only when Util.hasKitkat() is true, and sendMail applies the same check
		// before attaching it.
		if (Util.hasKitkat() && enabledFileFormat[0]) {
			// DoPdf.execute() writes the PDF on this background thread, so it is finished before
			// onPostExecute runs.
			new DoPdf(context, fileBasePath + pdfFileName, balances,
					isDecimal).execute();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		dismissProgressDialog();

		// The spinner is closed before either branch, so it does not stay up once the work has
		// ended.
		if (!isLocalBackupTask) {
			sendMail();
		} else {
			showDialog();
		}
	}

	/**
	 * Builds the whole page in memory and writes it in one call: a row with user and company, a
	 * row of eight column titles, then one row per balance. An IOException is swallowed, which can
	 * leave the file missing or partly written.
	 */
	private void writeHtml() {
		String toWrite = fileBasePath + htmlFileName;
		File f = null;
		FileOutputStream fOut = null;
		OutputStreamWriter writer = null;
		try {
			f = new File(toWrite);
			fOut = new FileOutputStream(f);
			writer = new OutputStreamWriter(fOut);
			StringBuilder content = new StringBuilder();
			content.append(HTML_HEAD);
			content.append("<tr><td>" + userName + "</td><td>" + companyName + "</td></tr>");
			content.append("<tr><td>"
					+ context
							.getString(R.string.ACTIVITY_BALANCE_HEADER_ACTIVITY)
					+ "</td><td>"
					+ context
							.getString(R.string.ACTIVITY_BALANCE_HEADER_ALLOWANCE)
					+ "</td><td>"
					+ context
							.getString(R.string.ACTIVITY_BALANCE_HEADER_DATE)
					+ "</td><td>"
					+ context
							.getString(R.string.ACTIVITY_BALANCE_HEADER_APPLIED)
					+ "</td><td>"
					+ context
							.getString(R.string.ACTIVITY_BALANCE_HEADER_BALANCE)
					+ "</td><td>"
					+context.getString(R.string.ACTIVITY_BALANCE_HEADER_ALLOWANCE_MIN)
					+ "</td><td>"
					+context.getString(R.string.ACTIVITY_BALANCE_HEADER_APPLIED_MIN)
					+ "</td><td>"
					+context.getString(R.string.ACTIVITY_BALANCE_HEADER_BALANCE_MIN)
					+ "</td></tr>");

			for (AllowanceBalance ab : balances) {
				// Day-total rows print each value with two decimals and then multiplied by 60 for
				// the last three columns, so an allowance of 1.5 gives "1.50" and "90.00".
				if (ab.isDaysTotal) {
					content.append("<tr><td>" + ab.getActivityName()
							+ "</td><td>"
							+ String.format("%.2f", ab.getAllowance())
							+ "<td>"
							+ ab.getDate()
							+ "</td><td>"
							+ String.format("%.2f", ab.getApplied())
							+ "</td><td>"
							+ String.format("%.2f", ab.getBalance())
							+ "</td><td>"
							+ String.format("%.2f", ab.getAllowance() * 60f)
							+ "</td><td>"
							+ String.format("%.2f", ab.getApplied() * 60f)
							+ "</td><td>"
							+ String.format("%.2f", ab.getBalance() * 60f)
							+ "</td></tr>");
				} else {
					// Other rows truncate each float to int before convertPeriodToString, so
					// 5400.7 is passed as 5400, while the last three cells print the raw floats.
					content.append("<tr><td>" + ab.getActivityName()
							+ "</td><td>"
							+ convertPeriodToString((int) ab.getAllowance())
							+ "<td>"
							+ ab.getDate()
							+ "</td><td>"
							+ convertPeriodToString((int) ab.getApplied())
							+ "</td><td>"
							+ convertPeriodToString((int) ab.getBalance())
							+ "</td><td>"
							+ ab.getAllowance()
							+ "</td><td>"
							+ ab.getApplied()
							+ "</td><td>" + ab.getBalance() + "</td></tr>");
				}
			}

			content.append("</table></div></body></html>");

			writer.write(content.toString());
			// Closing the writer flushes its buffered text to the file; without it, output could
			// stay in the buffer.
			writer.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Same layout as the HTML: a user and company row, eight title cells, then one row per balance
	 * with the same day-total split. CSVWriter quotes fields, so commas in names do not shift
	 * columns.
	 */
	private void writeCSV() {
		String fileContent = fileBasePath + csvFileName;
		FileWriter fileWriter = null;
		CSVWriter csvWriter = null;
		try {
			fileWriter = new FileWriter(new File(fileContent));
			csvWriter = new CSVWriter(fileWriter);

			csvWriter.writeNext(new String[] { userName, companyName });
			csvWriter.writeNext(new String[] {
					context.getString(R.string.ACTIVITY_BALANCE_HEADER_ACTIVITY),
					context.getString(R.string.ACTIVITY_BALANCE_HEADER_ALLOWANCE),
					context.getString(R.string.ACTIVITY_BALANCE_HEADER_DATE),
					context.getString(R.string.ACTIVITY_BALANCE_HEADER_APPLIED),
					context.getString(R.string.ACTIVITY_BALANCE_HEADER_BALANCE),
					context.getString(R.string.ACTIVITY_BALANCE_HEADER_ALLOWANCE_MIN),
					context.getString(R.string.ACTIVITY_BALANCE_HEADER_APPLIED_MIN),
					context.getString(R.string.ACTIVITY_BALANCE_HEADER_BALANCE_MIN) });

			for (AllowanceBalance ab : balances) {
				if (ab.isDaysTotal) {
					csvWriter.writeNext(new String[] { ab.getActivityName(),
							String.format("%.2f", ab.getAllowance()),
							ab.getDate(),
							String.format("%.2f", ab.getApplied()),
							String.format("%.2f", ab.getBalance()),
							"" + String.format("%.2f", ab.getAllowance() * 60f),
							"" + String.format("%.2f", ab.getApplied() * 60f),
							"" + String.format("%.2f", ab.getBalance() * 60f) });
				} else {
					csvWriter.writeNext(new String[] { ab.getActivityName(),
							convertPeriodToString((int) ab.getAllowance()),
							ab.getDate(),
							convertPeriodToString((int) ab.getApplied()),
							convertPeriodToString((int) ab.getBalance()),
							"" + ab.getAllowance(), "" + ab.getApplied(),
							"" + ab.getBalance() });
				}
			}

			// Closing the CSVWriter also flushes and closes the FileWriter underneath it.
			csvWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attachments are bare file names without fileBasePath, listed in the order PDF, CSV, HTML,
	 * XLS. If no flag is set, an empty list is passed on.
	 */
	private void sendMail() {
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

		sendEmail(
				context,
				attachments,
				context.getString(R.string.ACTIVITY_BALANCE_EMAIL_SUBJECT),
				context.getString(R.string.ACTIVITY_BALANCE_EMAIL_CONTENT));
	}

	/**
	 * Formats an already truncated value through Util, using the decimal flag and total format
	 * read in the constructor.
	 */
	private String convertPeriodToString(int milis) {
		return Util.convertPeriodToString(milis, isDecimal, totalValueFormat);
	}

}
