/*
 * Builds the overtime-summary attachments in CSV, HTML, PDF and XLS from a map of weekly, monthly
 * and yearly ReportItem lists. When the run ends, it either passes them to the e-mail sender or
 * tells the user the Dropbox files are ready. The constructor fixes the output directory, the file
 * names and the display settings from PreferenceManager, and every writer shares these fields.
 * onPreExecute shows a spinner, doInBackground writes each format whose enabledFileFormat flag is
 * set, and onPostExecute closes the spinner and branches on isDroxboxTask. The same flags decide
 * both which files are written and which names sendMail attaches, so the two sets of checks must
 * stay in step.
 */
package com.drarodex.myworktime.reports.overtimestat;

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
import java.util.HashMap;

import jxl.write.WriteException;

class GenerateEmailFileTask extends BaseGenerateEmailFileTask {
	private Context context;
	private Date startDate, endDate;
	private DateFormat format;
	
	private String csvFileName;
	private String xlsFileName;
	private String pdfFileName;
	private String htmlFileName;
	
	private String userName;
	private String companyName;
	
	private ProgressDialog progressDialog;
	
	private String csvFileNameDropbox;
	private String xlsFileNameDropbox;
	private String pdfFileNameDropbox;
	private String htmlFileNameDropbox;
	
	private final String fileBasePath;
	
	/**
	 * Index 0 is PDF, 1 is CSV, 2 is HTML and 3 is XLS, as read by both doInBackground and
	 * sendMail.
	 */
	private boolean[] enabledFileFormat;
	private boolean isDroxboxTask = false;
	private int totalValueFormat;
	private boolean isDecimal = false;
	
	/**
	 * Keyed by "WEEKLY", "MONTHLY" and "YEARLY". Every writer reads all three keys and iterates
	 * the lists, so each key must map to a non-null list.
	 */
	HashMap<String,ArrayList<ReportItem>> dictionary = new HashMap<String,ArrayList<ReportItem>>();
	
	public GenerateEmailFileTask(Context context,
			HashMap<String,ArrayList<ReportItem>> dictionary, Date startDate, Date endDate, boolean isDroxboxTask) {
		this.isDroxboxTask = isDroxboxTask;
		
		// Dropbox runs write under the report local directory with "/" appended, so file names can
		// be concatenated directly. Otherwise the value of FileUtil.fileDir() is concatenated as
		// it is.
		if (this.isDroxboxTask) {
			fileBasePath = PreferenceManager.getInstance(context).getReportLocalDirectory() +"/";
		} else {
			fileBasePath = FileUtil.fileDir();
		}
		
		this.context = context;
		this.startDate = startDate;
		this.endDate = endDate;
		format = Util.getDateShortFormat();
		this.dictionary = dictionary;

		// All four names share the localized MY_OVERTIME_SUMMARY base. Each run therefore
		// overwrites the previous file of the same format in the same directory.
		pdfFileName = context.getString(R.string.MY_OVERTIME_SUMMARY) + ".pdf";
		
		htmlFileName = context.getString(R.string.MY_OVERTIME_SUMMARY) + ".html";
		csvFileName = context.getString(R.string.MY_OVERTIME_SUMMARY) + ".csv";
		xlsFileName = context.getString(R.string.MY_OVERTIME_SUMMARY) + ".xls";	
		
		// A time style of 2 selects decimal output in Util.convertPeriodToString, and any other
		// style selects the non-decimal form.
		isDecimal = (PreferenceManager
	                  .getInstance(context).getTimeStyle() == 2 ? true : false);
		totalValueFormat = PreferenceManager.getInstance(context).getTotalValueFormat();
		
		companyName = PreferenceManager.getInstance(context).getHeadingCompanyName();
		userName = PreferenceManager.getInstance(context).getHeadingUserName();
		
		// This is read for e-mail runs too, so the Dropbox format choice also governs which
		// attachments an e-mail run builds.
		enabledFileFormat = PreferenceManager.getInstance(context).getDropboxReportEnabledFormat();
	}
	
	/**
	 * Confirms a Dropbox run. The only button just dismisses the dialog, and nothing else is
	 * triggered.
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new  AlertDialog.Builder(context);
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
        progressDialog.setMessage(context.getString(R.string.attachmentMsg));
		progressDialog.show();
	}
	
	/**
	 * The checks skip a dialog that was never created or is already closed.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// The spinner is shown before any file is written and stays up until onPostExecute.
		showProgressDialog();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Formats are written in the order CSV, HTML, PDF, XLS, and each one depends only on its
		// own flag.
		if (enabledFileFormat[1])
			writeCSV();
		if (enabledFileFormat[2])
			writeHtml();
		// PDF only on KitKat or later. DoPdf.execute() writes the PDF on this background thread, so
		// it is finished before onPostExecute attaches it.
		if (Util.hasKitkat() && enabledFileFormat[0])
			new DoPdf(context, dictionary, startDate, endDate, 
						fileBasePath + pdfFileName).execute();
		// IOException and WriteException from the Excel writer are only logged. The task still
		// returns normally, so onPostExecute runs and sendMail still lists the XLS name.
		if (enabledFileFormat[3]) {
			try {
				WriteExcel excel = new WriteExcel(context, dictionary, startDate, endDate);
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
		
		// The spinner is dismissed before branching, so it never stays on top of the mail chooser
		// or the confirmation dialog.
		dismissProgressDialog();
		
		if (!isDroxboxTask) {
			sendMail();
		} else {
			showDialog();
		}
	}
	
	/**
	 * Opens a one-table document. writeHtml appends the rows and then the matching closing tags,
	 * so any change here must stay paired with that closing string.
	 */
	public static final String HTML_HEAD = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + 
			  "<html>" +
			    "<head>" +
			    "<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>" +
			      "<body><div><table border=\"1\">";
	  
	/**
	 * Builds the whole document in a StringBuilder and writes it in one call. It first writes a
	 * user and company row and a date-range row. Then, for each segment, it writes a title row, a
	 * header row, and one row per item with the formatted start, in-range and total values.
	 */
	private void writeHtml() {
		OutputStreamWriter os;
		String  fileName = fileBasePath + htmlFileName;
		
		try {
			FileOutputStream fOut = new FileOutputStream(new File(fileName));
			os = new OutputStreamWriter(fOut);
			
			StringBuilder sb = new StringBuilder();
			sb.append(HTML_HEAD);
			sb.append("<tr><td>" + userName + "</td>" 
				+ "<td>" + companyName + "</td></tr>");
			sb.append("<tr><td>" + 
						context.getString(R.string.REPORT_MYDATERANGE) + " : " + 
						format.format(startDate) + " - " + format.format(endDate)
					+ "</td></tr>");

			sb.append("<tr><td>" + context.getString(R.string.SEGMENT_WEEKLY) + "</td></tr>");
			sb.append("<tr><td>" + 
						context.getString(R.string.SEGMENT_WEEKLY) + "</td>" +
						"<td>" + context.getString(R.string.INGOING) + "</td>" +
						"<td>" + context.getString(R.string.INRANGE) + "</td>" +
						"<td>" + context.getString(R.string.OUTGOING) + "</td>"
					+ "</tr>");
			// A missing key returns null here, and the for-each loop would then throw before
			// anything is written.
			ArrayList<ReportItem> items = dictionary.get("WEEKLY");
			for (ReportItem item : items) {
				sb.append("<tr><td>" + 
							item.getTitle() + ", " + item.getSubTitle() +
							"<td>" + Util.convertPeriodToString(item.getAtStart(),
								isDecimal, totalValueFormat) + "</td>" + 
							"<td>" + Util.convertPeriodToString(item.getRange(),
								isDecimal, totalValueFormat) + "</td>" + 
							"<td>" + Util.convertPeriodToString(item.getTotal(),
								isDecimal, totalValueFormat) + "</td></tr>");
			}
			sb.append("<tr><td>" + context.getString(R.string.SEGMENT_MONTHLY) + "</td></tr>");
			sb.append("<tr><td>" + 
					context.getString(R.string.SEGMENT_MONTHLY) + "</td>" +
					"<td>" + context.getString(R.string.INGOING) + "</td>" +
					"<td>" + context.getString(R.string.INRANGE) + "</td>" +
					"<td>" + context.getString(R.string.OUTGOING) + "</td>"
				+ "</tr>");
			items = dictionary.get("MONTHLY");
			for (ReportItem item : items) {
				sb.append("<tr><td>" + 
						item.getTitle() + item.getSubTitle() +
						"<td>" + Util.convertPeriodToString(item.getAtStart(),
								isDecimal, totalValueFormat) + "</td>" + 
						"<td>" + Util.convertPeriodToString(item.getRange(),
								isDecimal, totalValueFormat) + "</td>" + 
						"<td>" + Util.convertPeriodToString(item.getTotal(),
								isDecimal, totalValueFormat) + "</td></tr>");
			}
			sb.append("<tr><td>" + context.getString(R.string.SEGMENT_YEARLY) + "</td></tr>");
			sb.append("<tr><td>" + 
					context.getString(R.string.SEGMENT_YEARLY) + "</td>" +
					"<td>" + context.getString(R.string.INGOING) + "</td>" +
					"<td>" + context.getString(R.string.INRANGE) + "</td>" +
					"<td>" + context.getString(R.string.OUTGOING) + "</td>"
				+ "</tr>");
			items = dictionary.get("YEARLY");
			for (ReportItem item : items) {
				sb.append("<tr><td>" + 
						item.getTitle() + item.getSubTitle() +
						"<td>" + Util.convertPeriodToString(item.getAtStart(),
								isDecimal, totalValueFormat) + "</td>" + 
						"<td>" + Util.convertPeriodToString(item.getRange(),
								isDecimal, totalValueFormat) + "</td>" + 
						"<td>" + Util.convertPeriodToString(item.getTotal(),
								isDecimal, totalValueFormat) + "</td></tr>");
			}

			sb.append("</table></div></body></html>");
			
			// Nothing reaches the file until this single write, so an exception while building the
			// string leaves an empty file.
			os.write(sb.toString());
			os.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Writes the same three segments as writeHtml, without the user/company row and the separate
	 * segment title rows. Each segment has a four-column header row followed by one four-column
	 * row per item.
	 */
	private void writeCSV() {
		CSVWriter writer;
		String lineS[];
		String  fileName = fileBasePath + csvFileName;
		
		try {
			FileWriter fWriter = new FileWriter(new File(fileName));
			writer = new CSVWriter(fWriter);
			
			// The first record has a single column holding the localized date-range label followed
			// by the formatted start and end dates.
			lineS = new String[] {context.getString(R.string.REPORT_MYDATERANGE) + format.format(startDate) 
					+ " - " + format.format(endDate)};
			writer.writeNext(lineS);
			
			ArrayList<ReportItem> itemsW = dictionary.get("WEEKLY");
			ArrayList<ReportItem> itemsM = dictionary.get("MONTHLY");
			ArrayList<ReportItem> itemsY = dictionary.get("YEARLY");
			
			lineS = new String[] {context.getString(R.string.SEGMENT_WEEKLY),
					context.getString(R.string.INGOING),
					context.getString(R.string.INRANGE),
					context.getString(R.string.OUTGOING)
					};
			writer.writeNext(lineS);
			for (ReportItem item : itemsW) {
				// The first column joins title and subtitle with ", ", so CSVWriter quotes the
				// field, because it quotes every field by default.
				lineS = new String[] {
						item.getTitle() + ", " + item.getSubTitle(),
						Util.convertPeriodToString(item.getAtStart(),
								isDecimal, totalValueFormat),
						Util.convertPeriodToString(item.getRange(),
								isDecimal, totalValueFormat),
						Util.convertPeriodToString(item.getTotal(),
								isDecimal, totalValueFormat)	
				};
				writer.writeNext(lineS);
			}
			
			lineS = new String[] {context.getString(R.string.SEGMENT_MONTHLY),
					context.getString(R.string.INGOING),
					context.getString(R.string.INRANGE),
					context.getString(R.string.OUTGOING)
					};
			writer.writeNext(lineS);
			for (ReportItem item : itemsM) {
				lineS = new String[] {
						item.getTitle() + ", " + item.getSubTitle(),
						Util.convertPeriodToString(item.getAtStart(),
								isDecimal, totalValueFormat),
						Util.convertPeriodToString(item.getRange(),
								isDecimal, totalValueFormat),
						Util.convertPeriodToString(item.getTotal(),
								isDecimal, totalValueFormat)	
				};
				writer.writeNext(lineS);
			}
			
			lineS = new String[] {context.getString(R.string.SEGMENT_YEARLY),
					context.getString(R.string.INGOING),
					context.getString(R.string.INRANGE),
					context.getString(R.string.OUTGOING)
					};
			writer.writeNext(lineS);
			for (ReportItem item : itemsY) {
				lineS = new String[] {
						item.getTitle() + ", " + item.getSubTitle(),
						Util.convertPeriodToString(item.getAtStart(),
								isDecimal, totalValueFormat),
						Util.convertPeriodToString(item.getRange(),
								isDecimal, totalValueFormat),
						Util.convertPeriodToString(item.getTotal(),
								isDecimal, totalValueFormat)	
				};
				writer.writeNext(lineS);
			}
			
			// Closing the CSVWriter also flushes and closes the underlying FileWriter. Without it,
			// buffered rows could be lost.
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects bare file names, without fileBasePath, in the order PDF, CSV, HTML, XLS. The PDF
	 * test repeats the KitKat check from doInBackground so that a file that was never written is
	 * not listed.
	 */
	private void sendMail() {
		ArrayList<String> fileList = new ArrayList<String>();
		if (Util.hasKitkat() && enabledFileFormat[0])
			fileList.add(pdfFileName);
		if (enabledFileFormat[1])
			fileList.add(csvFileName);
		if (enabledFileFormat[2])
			fileList.add(htmlFileName);
		if (enabledFileFormat[3])
			fileList.add(xlsFileName);
		
		sendEmail(context, fileList, 
	    		  context.getString(R.string.MY_OVERTIME_SUMMARY_SUBJECT), 
		    	  context.getString(R.string.MY_OVERTIME_SUMMARY_BODY));
	}
}
