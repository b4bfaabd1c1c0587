/*
 * Formats cells of the coordinator export for the table writer. accept is asked about each cell
 * and returns true when it has dealt with the cell, including leaving it blank on purpose, or
 * false to leave the cell to the caller. Rows whose _id is 0 are month header rows: the date
 * column shows month and year, and Congregation, Number, Title and StudentName get only an empty
 * cell in the date style. accept reads mIdColumn and the three styles, which only handle sets,
 * when it meets the StudentName column; until then they hold 0 and null.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;

import com.service.common.DateUtils;
import data.CellVisitor;
import data.Workbook;
import app.util.StringUtils;

class CoordinatorRowCallback implements CellVisitor {
	Workbook.CellFormat mTitleStyle;
	Workbook.CellFormat mTextStyle;
	Workbook.CellFormat mDateStyle;
	/**
	 * Cursor index of _id, cached by handle; accept compares that column with 0 to spot month
	 * header rows.
	 */
	int mIdColumn;
	final private CoordinatorExportRunnable runnable;

	@Override
	public boolean accept(Workbook.Sheet book, Cursor cursor, int index, int outIndex, Workbook.Sheet.Row mainRow) {
		int index1 = cursor.getColumnIndex("Year");
		if (index == index1) {

			DateUtils.SimpleDate valueDate = new DateUtils.SimpleDate(cursor );

			long id = cursor.getLong(cursor
					.getColumnIndex("_id"));

			// A month header row gets extra height and the month-year text in the date style; a
			// real week gets its full date indented by four spaces and no style.
			if ( id == 0 ) {
				mainRow.setHeightOffset(4f);
				mainRow.setString(outIndex, valueDate
						.getMonthYearText(runnable.activity))
						.setStyle(mDateStyle);
			}else{
				mainRow.setString(
						outIndex, "    " + valueDate
								.formatDate(runnable.activity));
			}

			return true;
		}

		index1 = cursor.getColumnIndex("Congregation");
		if (index == index1) {
			// month header rows carry no assignment data
			if (cursor.getLong(mIdColumn) == 0) {
				mainRow.createCell(outIndex).setStyle(
						mDateStyle);
				return true;
			}

			long id = cursor.getLong(cursor
					.getColumnIndex("idCongregation"));
			// An idCongregation of 0 means no congregation is linked, so the bold
			// empty-congregation text replaces the cursor value; otherwise false lets the caller
			// write it.
			if (id == 0) {
				mainRow .setString(outIndex, runnable.activity.getString(R.string
						.text_empty_co))
						.setStyle(mTitleStyle);
				return true;
			}
		} else {
			index1 = cursor.getColumnIndex("Coordinator");
			if (index == index1) {
				// Writes the coordinator name with the Contact value in parentheses;
				// getColumnIndexOrThrow means the query must include Contact. This column has no
				// month header check.
				mainRow.setString(
						outIndex, StringUtils.appendParenthesized
								(cursor.getString(index), cursor.getString
										(cursor.getColumnIndexOrThrow
												("Contact"))));
				return true;
			}

			index1 = cursor.getColumnIndex("Number");
			if (index == index1) {
				if (cursor.getLong(mIdColumn) == 0) {
					mainRow.createCell(outIndex).setStyle(
							mDateStyle);
					return true;
				}

				// A talk number of 0 leaves the cell blank; any other number returns false so the
				// caller writes it.
				if (cursor.getInt(index) == 0)
					return true;
			} else {
				index1 = cursor.getColumnIndex("Title");
				if (index == index1) {
					if (cursor.getLong(mIdColumn) == 0) {
						mainRow.createCell(outIndex).setStyle(
								mDateStyle);
						return true;
					}

					if (cursor.isNull(index)) {
						mainRow .setString(outIndex, runnable.activity.getString
								(R.string
										.label_empty))
								.setStyle(mTitleStyle);
						return true;
					}
					mainRow.setString(
							outIndex, cursor.getString(index))
							.setStyle(mTextStyle);
					return true;
				}


				index1 = cursor.getColumnIndex("StudentName");
				if (index == index1) {
					if (cursor.getLong(mIdColumn) == 0) {
						mainRow.createCell(outIndex).setStyle(
								mDateStyle);
						return true;
					}

					// A student not yet confirmed is shown in bold with the not-confirmed label before
					// the name.
					if (cursor.getInt(cursor
							.getColumnIndex("Confirmed")) == 0) {
						Context context = runnable.activity;
						mainRow .setString(outIndex, StringUtils
								.joinWithLabel(context,
										context.getString
												(R.string
														.msg_confirmed), cursor
												.getString(index)))
								.setStyle(mTitleStyle);
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void handle(Workbook.Sheet sheet, Cursor cursor, int index, Workbook.Sheet.Cell cell, Workbook.Sheet.Row mainRow) {
		int index1;
		index1 = cursor.getColumnIndex("StudentName");
		if (index == index1) {
			// Styles are rebuilt each time handle sees the StudentName column, replacing earlier
			// ones; mTitleStyle is bold and indented, mTextStyle left-aligned and indented,
			// mDateStyle uses the workbook bold font.
			mIdColumn = cursor.getColumnIndex("_id");

			mTitleStyle = sheet.newDefaultStyle();
			mTitleStyle.font = sheet.workbook.copyDefaultFont();
			mTitleStyle.font.bold = true;
			mTitleStyle.alignment = new Workbook.Alignment();
			mTitleStyle.alignment.indent = 1;

			mTextStyle = sheet.newDefaultStyle();
			mTextStyle.alignment = new Workbook.Alignment
					(Workbook.Alignment.HorizontalAlignment.Left);
			mTextStyle.alignment.indent = 1;

			mDateStyle = sheet.newDefaultStyle();
			mDateStyle.font = sheet.workbook.getBoldFont();
		} else if (index == cursor.getColumnIndex("Title")) {
			// Joins the Title cell with the column on its left on the same row.
			sheet.mergeCells( cell.column - 1, mainRow.rowNumber,
					cell.column, mainRow.rowNumber);
		}
	}

	@Override
	public void finish(Workbook.Sheet sheet, Cursor cursor, int index, int outIndex, Workbook.Sheet.Row row) {

	}

	CoordinatorRowCallback(CoordinatorExportRunnable runnable) {
		this.runnable = runnable;
	}
}
