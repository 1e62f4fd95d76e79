/*
 * Renders the overtime report as a PDF with weekly, monthly and yearly sections and writes it to a
 * single file. Each section draws a bold heading, a header row with that section's min and max
 * balance, and one row per ReportItem, holding its title in a left column and a bar scaled by that
 * section's maxRange. A running y cursor is passed to the draw helpers, and the heights they
 * return are added to it. When the next row would enter the bottom margin, finishPage stamps the
 * footer and closes the page, and startNewPage opens the next one. Section index 0, 1 or 2 selects
 * the matching entries of min, max, maxRange and showNegative.
 */
package com.drarodex.myworktime.reports.ovetimegraph;

import android.content.Context;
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

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

class DoPdf {

	final int kPageHeight_A4_Landscape = 842;
	final int kPageWidth_A4_Landscape = 595;
	final int kPageHeight_LETTER_Landscape = 792;
	final int kPageWidth_LETTER_Landscape = 612;
	final int kDefaultPageHeight;
	final int kDefaultPageWidth;
	private HashMap<String,ArrayList<ReportItem>> dictionary=new HashMap<String, ArrayList<ReportItem>>();
	private final int[] max,min;
	private final int[] maxRange;
	private final String fileBasePath;
	private String FILE;
	private boolean isDecimal=false;
	private Context context;
	private Date fromDate;
	private Date toDate;
	private int rowHeight=0;
	private int pageMargin;
	private Paint textPaint;
	private Paint linePaint;
	private Paint barPaint;
	private int startX;
	private int startY;
	private int stopX;
	private int stopY;
	private int graphWidth;
	private int textWidth;
	private static final int CELL_PADDING = 3;
	private static final int COL_NUM = 5;
	private boolean[] showNegative = {false,false,false};
	private int totalValueFormat;
	private int barTextW;

	/**
	 * The arrays are indexed by section (0 weekly, 1 monthly, 2 yearly), and linkedHashMap must
	 * hold a list under each of the keys WEEKLY, MONTHLY and YEARLY.
	 */
	public DoPdf(Context context, int[] maxRangeArray, int[] min,
			int[] max, boolean[] isNegetive, Date fromDate, Date toDate,
			HashMap<String, ArrayList<ReportItem>> linkedHashMap, boolean isDecimal) {
		
		// The output folder is the user's chosen report directory when local saving is enabled,
		// and otherwise FileUtil's directory.
		if(PreferenceManager.getInstance(context).isSaveReportToLocalEnabled())
		{
			fileBasePath = PreferenceManager.getInstance(context).getReportLocalDirectory()+"/";
		}
		else
			fileBasePath = FileUtil.fileDir();
		
		// US and Canadian locales get Letter size and every other locale gets A4.
		if(Locale.getDefault().getCountry().equals("US") ||Locale.getDefault().getCountry().equals("CA")){
			kDefaultPageHeight = kPageHeight_LETTER_Landscape;
			kDefaultPageWidth = kPageWidth_LETTER_Landscape;
		}
		else{
			kDefaultPageHeight = kPageHeight_A4_Landscape;
			kDefaultPageWidth = kPageWidth_A4_Landscape;
		}
		FILE = fileBasePath;
		FILE+=context.getString(R.string.MY_OVERTIME_GRAPH)+".pdf";

		this.context = context;
		this.showNegative = isNegetive;
		this.maxRange = maxRangeArray;
		this.min=min;
		this.max=max;
		this.dictionary=linkedHashMap;
		this.context = context;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.isDecimal = isDecimal;
		totalValueFormat =PreferenceManager.getInstance(context).getTotalValueFormat();

		this.context = context;
		// A4 numbers: margin = (int)(595*0.05) = 29 and rowHeight = (int)(842/30) = 28; for
		// Letter, 30 and 26.
		pageMargin = (int) (kDefaultPageWidth * 0.05f);
		rowHeight= (int)(kDefaultPageHeight/30f);

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(10);

		linePaint = new Paint();
		linePaint.setStrokeWidth(1);
		linePaint.setColor(context.getResources().getColor(R.color.caldroid_darker_gray));

		barPaint = new Paint();
		barPaint.setColor(context.getResources().getColor(R.color.dark_green));

		startX = pageMargin;
		startY = pageMargin;
		stopX = kDefaultPageWidth-pageMargin;
		stopY = kDefaultPageHeight-pageMargin;
		// The content width is split 85/15 between bars and the title column; on A4 it is 566-29 =
		// 537, giving graphWidth 456 and textWidth 80.
		graphWidth = (int)((stopX-startX)*.85f);
		textWidth = (int)((stopX-startX)*.15f);

		// A wide sample label whose measured width is reserved beside each bar for its value text.
		barTextW = measureTextW("-8888888:", textPaint);
	}

	/**
	 * Returns the absolute path of the written PDF, or null if writing throws an IOException.
	 */
	public String execute() {
		DateFormat df = Util.getLongDateFormat( context);
		java.util.Date date;
		date = new java.util.Date();

		// The page size is set by the PageInfo built in startNewPage, using the locale-chosen
		// dimensions.
		PrintAttributes printAttrs = new PrintAttributes.Builder().
				setColorMode(PrintAttributes.COLOR_MODE_COLOR).
				setMediaSize(PrintAttributes.MediaSize.NA_LETTER).
				setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300)).
				setMinMargins(PrintAttributes.Margins.NO_MARGINS).
				build();

		ReportItem reportItem;
		// Each list is iterated with size() below, so all three keys must be present in the map.
		ArrayList<ReportItem> array = dictionary.get("WEEKLY");
		ArrayList<ReportItem> arrayM = dictionary.get("MONTHLY");
		ArrayList<ReportItem> arrayY = dictionary.get("YEARLY");
		
		PdfDocument document = new PrintedPdfDocument(context, printAttrs);

		// crate a page description
		PdfDocument.Page page = startNewPage(document);

		// draw something on the page
		Canvas canvas = page.getCanvas();

		String currentDate = df.format(date);

		int pageNumber=1;
		
		int y = pageMargin;

		Paint font = new Paint(textPaint);

		font.setTextSize(16);
		font.setTypeface(Typeface.DEFAULT_BOLD);
		y = y + drawText(PreferenceManager.getInstance(context).getHeadingUserName()+" "+
						PreferenceManager.getInstance(context).
								getHeadingCompanyName(),
				0, startX, y, font, canvas);

		y = y + drawText(getString(R.string.mydateRange)+" "+df.format(fromDate)+" - "+df.format(toDate), 0, startX, y, font, canvas);

		y = y + drawEmptyRow(y);
		y = y + drawWeekDay(context.getString(R.string.SEGMENT_WEEKLY),
				0, startX, y, textPaint, canvas);

		y= y+drawTableHeader(y, canvas,0);
		drawLine(y, canvas);

		for (int i = 0; i < array.size(); i++) {
			reportItem = array.get(i);
			y = y + drawRow(reportItem, y, canvas,0);
			// After each row, a new page starts if one more row plus the bottom margin would pass
			// the page height; on A4 that happens once y exceeds 842-29-28 = 785.
			if ((y + pageMargin + rowHeight) > kDefaultPageHeight) { // start new page
				finishPage(document, page, canvas, pageNumber, currentDate);
				pageNumber++;
				// Start another page
				page = startNewPage(document);
				canvas = page.getCanvas();

				y = pageMargin;

				// A continuation page starts with a rule at the top margin; the section heading
				// and header are not repeated.
				drawLine(y, canvas);
				
				
			}
		}
		y = y+drawEmptyRow(y);
		
		// Before a section heading, room is needed for three row heights (heading, header and
		// first row); otherwise the section starts on a fresh page.
		if ((y + pageMargin + (rowHeight) + rowHeight*2) > kDefaultPageHeight) { // start new page
			finishPage(document, page, canvas, pageNumber, currentDate);
			pageNumber++;
			// Start another page
			page = startNewPage(document);
			canvas = page.getCanvas();

			y = pageMargin;
		}

		y = y+drawWeekDay(context.getString(R.string.SEGMENT_MONTHLY),
				0, startX, y, textPaint, canvas);

		y= y+drawTableHeader(y, canvas, 1);
		drawLine(y, canvas);
		for (int i = 0; i < arrayM.size(); i++) {
			reportItem = arrayM.get(i);
			y = y + drawRow(reportItem, y, canvas,1);
			if ((y + pageMargin + rowHeight) > kDefaultPageHeight) { // start new page
				finishPage(document, page, canvas, pageNumber, currentDate);
				pageNumber++;
				// Start another page
				page = startNewPage(document);
				canvas = page.getCanvas();

				y = pageMargin;

				drawLine(y, canvas);


			}
		}
		y = y+drawEmptyRow(y);
		if ((y + pageMargin + (rowHeight) + rowHeight*2) > kDefaultPageHeight) { // start new page
			finishPage(document, page, canvas, pageNumber, currentDate);
			pageNumber++;
			// Start another page
			page = startNewPage(document);
			canvas = page.getCanvas();
			y = pageMargin;
		}

		y = y+drawWeekDay(context.getString(R.string.SEGMENT_YEARLY),
				0, startX, y, textPaint, canvas);

		y= y+drawTableHeader(y, canvas, 2);
		drawLine(y, canvas);
		for (int i = 0; i < arrayY.size(); i++) {
			reportItem = arrayY.get(i);
			y = y + drawRow(reportItem, y, canvas,2);
			if ((y + pageMargin + rowHeight) > kDefaultPageHeight) { // start new page
				finishPage(document, page, canvas, pageNumber, currentDate);
				pageNumber++;
				// Start another page
				page = startNewPage(document);
				canvas = page.getCanvas();

				y = pageMargin;

				drawLine(y, canvas);


			}
		}

		// The last page must be finished before writeTo.
		finishPage(document, page, canvas, pageNumber, currentDate);
		try {
			File pdfDirPath = new File(context.getFilesDir(), "pdfs");
			pdfDirPath.mkdirs();
			final File file = new File(FILE);

			OutputStream os = new FileOutputStream(file);

			// The document is written before it and the stream are closed.
			document.writeTo(os);
			document.close();
			os.close();

			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The footer sits in the bottom margin at stopY + pageMargin/2, with the date at the left and
	 * the page number starting at the horizontal midpoint; the page then accepts no more drawing.
	 */
	private void finishPage(PdfDocument document, PdfDocument.Page page,
			Canvas canvas, int pageNumber, String currentDate) {
		//draw page number
		canvas.drawText(context.getString(R.string.kPDF_PageNumber) + " " + pageNumber, (startX+stopX)/2,
				this.stopY + pageMargin/2, textPaint);

		//draw date time
		canvas.drawText((currentDate), this.startX + 3,
				this.stopY + pageMargin/2, textPaint);

		document.finishPage(page);
	}

	private PdfDocument.Page startNewPage(PdfDocument document) {
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
				kDefaultPageWidth, kDefaultPageHeight, 1).create();
		// Resets the left and top origins to the margin for the new page.
		startY=startX=pageMargin;
		return document.startPage(pageInfo);
	}

	private String getString(int resId) {
		return context.getString(resId);
	}

	/**
	 * Adds one row height of blank space and draws nothing.
	 */
	private int drawEmptyRow(int y) {
		return rowHeight;
	}

	/**
	 * Draws a horizontal rule spanning the content width, from startX to stopX, at y.
	 */
	private int drawLine(int y, Canvas canvas) {
		//draw horizontal line across the page
		canvas.drawLine(startX,y,stopX,y,linePaint);
		
		return 13;
	}

	/**
	 * Draws one report row at y and returns its height: the larger of rowHeight and the wrapped
	 * title height, plus 6. It also draws the bottom rule of the row.
	 */
	private int drawRow(ReportItem reportItem, int y, Canvas canvas, int i) {
		float textHeight = rowHeight/2 + textPaint.getTextSize()/2 + y;	// baseline of the value text

		// x is the bar length available at value 1: the graph width minus room for one value
		// label.
		int x=graphWidth-barTextW, text_x_gap=3;
		int textHeightRect=(int) (rowHeight*.8f);
		int rectTopHeight=(int) (rowHeight*.2f)+text_x_gap;
		int textHeightTemp;

		textHeightTemp = drawText(reportItem.getTitle(), textWidth, startX, y + 3, textPaint, canvas);

		int startXbarGraph=textWidth+pageMargin;
		// With negatives shown, the zero axis moves to the middle of the graph area and another
		// label width is taken from x, so bars on both sides leave space for their labels.
		if(showNegative[i]){	//initial x for potitive bars
			x=x-barTextW;
			startXbarGraph = graphWidth/2 + textWidth + pageMargin;
		}	

		int range=reportItem.getRange();
		float value = Math.abs(((float)range)/(maxRange[i]));
		int yp1 = textHeightRect + y;
		int yp2 = rectTopHeight + y;

		Rect rect;
		float textX;

		String text2 = Util.convertPeriodToString(range, isDecimal, totalValueFormat);
		int text2width=measureTextW(text2, textPaint);	//calculate width of the text

		if(range==0){
			textX = startXbarGraph+text_x_gap;
			rect= new Rect(startXbarGraph,yp2,startXbarGraph,yp1);
		}
		else if(range<0){
			// Negative bars grow left from the axis by x/2*value, using integer x/2; for example
			// x=300 and value 0.5 give 75 px, and the label sits left of the bar's end.
			int x1 = (int) (startXbarGraph - x/2*value);
			textX = x1-text2width-text_x_gap;
			rect = new Rect(x1,yp2,startXbarGraph-1,yp1);	//Rect(int left, int top,int right,int bottom)
		}
		else {
			// Positive bars use the whole x when no negatives are shown, and x/2 otherwise; x=300
			// and value 0.5 give 150 px or 75 px.
			int x1 = (int) (startXbarGraph + (showNegative[i] ? x/2 : x)*value);
			textX = x1+text_x_gap;
			rect = new Rect(startXbarGraph+1,yp2,x1,yp1);
		}

		//Draw the bar graph graphic
		canvas.drawRect(rect, barPaint);
		canvas.drawText(text2, textX, textHeight, textPaint);

		// A 1 px vertical axis at the bar origin separates the title column from the bars.
		canvas.drawRect(startXbarGraph,y+3,
				startXbarGraph+1,y+rowHeight, linePaint);	//draw vertical column line which divides the text from the bars graph

		textHeightTemp=rowHeight>textHeightTemp?rowHeight:textHeightTemp;

		textHeightTemp+=6;
		
		drawLine(y+textHeightTemp, canvas);

		return textHeightTemp;
	}

	/**
	 * Draws the section header row with the balance label, the min value and the max value, and
	 * always returns rowHeight, whatever the height of the text.
	 */
	private int drawTableHeader(int y, Canvas canvas, int count) {
		Paint font = new Paint(textPaint);
		font.setTypeface(Typeface.DEFAULT_BOLD);
		font.setTextSize(13);
		int x1;
		drawText(context.getString(R.string.BALANCE_REPORT_HEADER_BALANCE)+" ", textWidth, startX, y, font, canvas);
		String text;
		text = Util.convertPeriodToString(min[count], isDecimal, totalValueFormat);
		x1 = startX+textWidth+6;
		drawText(text, x1, textWidth, y, font, canvas);

		text = Util.convertPeriodToString(max[count], isDecimal, totalValueFormat);
		// The max value is laid out in a box exactly as wide as its measured text and placed at
		// stopX minus that width, so it ends at the right content edge.
		x1=measureTextW(text, font);

		drawText(text, x1, stopX-x1, y, font, canvas);
		return rowHeight;
	}

	/**
	 * Wraps text in a StaticLayout of width tWidth (0 means the full content width) and returns
	 * its height so callers can advance y. The canvas is translated back after drawing so later
	 * calls keep using page coordinates.
	 */
	private int drawText(String text, int tWidth, int x, int y, Paint paint, Canvas canvas) {
		if(tWidth==0)
			tWidth=kDefaultPageWidth-pageMargin*2;

		TextPaint textPaint = new TextPaint(paint);

		StaticLayout staticLayout = new StaticLayout(text, textPaint,
				tWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

		//draw text
		canvas.translate(x, y);
		staticLayout.draw(canvas);
		canvas.translate(-x, -y);
		return staticLayout.getHeight();
	}
	/**
	 * Same as drawText, but always at 15 px bold, for section headings.
	 */
	private int drawWeekDay(String text, int tWidth, int x, int y, Paint paint, Canvas canvas) {
		if(tWidth==0)
			tWidth=kDefaultPageWidth-pageMargin*2;

		TextPaint textPaint = new TextPaint(paint);

		textPaint.setTextSize(15);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		StaticLayout staticLayout = new StaticLayout(text, textPaint,
				tWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

		//draw text
		canvas.translate(x, y);
		staticLayout.draw(canvas);
		canvas.translate(-x, -y);
		return staticLayout.getHeight();
	}
	/**
	 * The measured float width is truncated to an int.
	 */
	private int measureTextW(String text, Paint paint){
		return (int) paint.measureText(text);
	}
}
