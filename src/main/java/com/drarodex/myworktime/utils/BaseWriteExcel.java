/*
 * Writes text cells into a jxl sheet with one shared Arial 10 format that does not wrap.
 * createLabel must run before addLabel or addArray, because until then cellFormat is null and
 * every cell is built with it as it stands.
 */
package com.drarodex.myworktime.utils;

import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Shared cell writing of the Excel exports: createLabel sets up the cell format, then addLabel
 * and addArray write text cells with it.
 */
public class BaseWriteExcel {

	/**
	 * Set only by createLabel. A second call replaces it, so later cells take the new format.
	 */
	private WritableCellFormat cellFormat;

	/** Prepares the text format; called once before the content is written. */
	protected void createLabel(WritableSheet sheet) throws WriteException {
		cellFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10));
		cellFormat.setWrap(false);
	}

	protected void addLabel(WritableSheet sheet, int column, int row, String text)
			throws WriteException, RowsExceededException {
		sheet.addCell(new Label(column, row, text, cellFormat));
	}

	/** Writes the values into columns 0..n-1 of the row. */
	protected void addArray(WritableSheet sheet, int row, String[] values)
			throws WriteException, RowsExceededException {
		// Column i takes values[i], so an empty array writes nothing and a longer array runs
		// further right.
		for (int column = 0; column < values.length; column++) {
			addLabel(sheet, column, row, values[column]);
		}
	}
}
