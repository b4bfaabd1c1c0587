/*
 * Styles a meeting schedule spreadsheet export one cell at a time, as a CellVisitor. `accept`
 * fills or skips each cell from the cursor row, `handle` builds the shared cell formats, and
 * `finish` hides the notes column when no row had notes. Cursor rows whose `_id` is 0 are week
 * headers. `currentRow` records which sheet row got the header text, so later columns of the same
 * cursor row can tell the band row from the text row.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;
import com.service.common.DateUtils.SimpleDate;
import data.CellVisitor;
import data.Workbook.BorderSide.BorderStyle;
import data.Workbook.CellFormat;
import data.Workbook.Color;
import data.Workbook.Sheet;
import data.Workbook.Sheet.Cell;
import data.Workbook.Sheet.Row;
import app.util.StringUtils;

class ScheduleRowStyler implements CellVisitor {

	/**
	 * Row that got the schedule column's value for the current cursor row; later cells compare
	 * their row to it by reference.
	 */
	private Row currentRow;
	/**
	 * Set once any Notes cell has non-empty text and never reset, so one instance serves one
	 * export.
	 */
	private boolean hasNotes;
	final String columnName;
	final ScheduleHelper scheduleHelper;
	/**
	 * Last week that got a title band; starts as a default SimpleDate for the first comparison.
	 */
	private SimpleDate previousWeek;
	final boolean groupByWeek;
	final Activity activity;

	CellFormat weekTypeStyle;
	CellFormat highlightStyle;
	CellFormat textStyle;
	CellFormat headerStyle;
	
	ScheduleRowStyler(ScheduleHelper scheduleHelper, String columnName, boolean groupByWeek, Activity activity) {
		this.scheduleHelper = scheduleHelper;
		this.columnName = columnName;
		this.groupByWeek = groupByWeek;
		this.activity = activity;
		previousWeek = new SimpleDate();
		hasNotes = false;
	}

	@Override
	public boolean accept(Sheet sheet, Cursor data, int dataColumn, int cellColumn, Row row) {
		// Returning true means this method dealt with the cell; returning false leaves it
		// unwritten here.
		if (dataColumn == data.getColumnIndex(columnName)) {
			currentRow = row;
			long type = data.getLong(data.getColumnIndex("_id"));
			if (type == 0)// This is a week header
			{
				SimpleDate week = new SimpleDate(data, "Week");
				// A second header for the same week gets no new band, just the normal 15-point
				// height.
				if (groupByWeek && !previousWeek.isSameDate(week)) {
					row.setHeight(3.0F);
					previousWeek = week.copy();
					row.setString(cellColumn, week.getWeekTitle(activity)).setStyle(headerStyle);
					// The thin band row keeps the week title and the date text moves to the next
					// row, so `currentRow` no longer equals the `row` that later columns receive.
					row = sheet.getRow(row.rowNumber + 1);
					currentRow = row;
				} else {
					row.setHeight(15.0F);
				}
				row.setString(cellColumn, "    ".concat(week.getDateText(activity))).setStyle(textStyle);
			}
			return true;
		} else if (dataColumn == data.getColumnIndex("Assignment")) {
			// A mismatch means this cell is on the band row, so it only gets the header fill.
			if (currentRow != row) {
				row.createCell(cellColumn).setStyle(headerStyle);
			} else {
				long type = data.getLong(data.getColumnIndex("_id"));
				if (type != 0) {
					row.setString(cellColumn, ScheduleHelper.getAssignmentText(activity, data, dataColumn));
				}
			}
			return true;
		} else if (dataColumn == data.getColumnIndex("StudyPointTxt")) {
			long type = data.getLong(data.getColumnIndex("_id"));
			if (type == 0) {
				if (groupByWeek) {
					if (currentRow != row) {
						row.createCell(cellColumn).setStyle(headerStyle);
					}
					// Written into `currentRow`, the date text row. WeekType 1 shows the
					// joint-hall text in red; any other value shows the hall name in bold.
					if (data.getInt(data.getColumnIndex("WeekType")) == 1) {
						currentRow.setString(cellColumn, activity.getString(R.string.hall_joint)).setStyle(weekTypeStyle);
					} else {
						currentRow.setString(cellColumn, ScheduleHelper.getHallName(activity, data.getInt(data.getColumnIndex("Hall")))).setStyle(highlightStyle);
					}
				}
			} else if (data.getInt(data.getColumnIndex("Video")) == 1) {
				// Video parts leave the study point blank.
				return true;
			} else if (!data.isNull(dataColumn)) {
				// A value in this column or in StudyPoint is left unwritten here.
				return false;
			} else if (!data.isNull(data.getColumnIndex("StudyPoint"))) {
				return false;
			}
			return true;
			
		} else if (dataColumn == data.getColumnIndex("StudentName")) {
			if (currentRow != row) {
				row.createCell(cellColumn).setStyle(headerStyle);
			} else if (data.getInt(data.getColumnIndex("Video")) == 1) {
				row.setString(cellColumn, activity.getString(R.string.this_week_video)).setStyle(highlightStyle);
			} else {
				return false;
			}
		} else if (dataColumn == data.getColumnIndex("Notes")) {
			if (currentRow != row) {
				row.createCell(cellColumn).setStyle(headerStyle);
			} else {
				String val = data.getString(dataColumn);
				if (!StringUtils.isEmpty(val)) {
					hasNotes = true;
				}
				if (data.getInt(data.getColumnIndex("Assignment")) < 0) {
					// Negative assignments put the notes, in bold, into sheet column 2 whatever
					// `cellColumn` is.
					row.setString(2, data.getString(dataColumn)).setStyle(highlightStyle);
				} else {
					return false;
				}
			}
		} else if (currentRow != row) {
			row.createCell(cellColumn).setStyle(headerStyle);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void handle(Sheet sheet, Cursor data, int cellColumn, Cell cell, Row row) {
		// The cell formats are created once, when the student name column is reached
		if (cellColumn == data.getColumnIndex("StudentName")) {
			// Built only when `cellColumn` equals the StudentName cursor index. Until then the
			// format fields are null.
			weekTypeStyle = sheet.newDefaultStyle();
			weekTypeStyle.font= sheet.workbook.copyDefaultFont();
			weekTypeStyle.font.color = new Color("C0392B");

			highlightStyle = sheet.newDefaultStyle();
			highlightStyle.font= sheet.workbook.copyDefaultFont();
			highlightStyle.font.bold = true;
			
			textStyle = sheet.newDefaultStyle();
			textStyle.font= sheet.workbook.copyDefaultFont();

			headerStyle = sheet.newDefaultStyle();
			headerStyle.font= sheet.workbook.copyDefaultFont();
			headerStyle.fill = sheet.createSolidFill("d9e5fa");
			headerStyle.border = sheet.createBorder();
			headerStyle.border.left.style = BorderStyle.none;
			headerStyle.border.right.style = BorderStyle.none;
			headerStyle.border.top.style = BorderStyle.none;
			headerStyle.border.bottom.style = BorderStyle.none;
		}
	}

	@Override
	public void finish(Sheet sheet, Cursor data, int cellColumn, int itemIndex, Row row) {
		if (cellColumn == data.getColumnIndex("Notes")) {
			if (!hasNotes) {
				// Hidden only when no visited Notes cell had text.
				sheet.findColumn(itemIndex).hidden = 1;
			}
		}
	}
}
