package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;
import com.service.common.SimpleDate;
import data.CellVisitor;
import data.Border.BorderStyle;
import data.CellFormat;
import data.Color2;
import data.Sheet;
import data.Sheet.Cell;
import data.Sheet.Row;
import app.util.StringUtils;

/**
 * Styles schedule rows cell by cell; a row whose "_id" is 0 is a week row, any other row is an
 * assignment row.
 */
class ScheduleRowStyler implements CellVisitor {

	private Row currentRow;
	private boolean hasNotes;
	final String columnName;
	final ScheduleHelper scheduleHelper;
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
		// Starting from an empty date lets the first week row always start a new group.
		previousWeek = new SimpleDate();
		hasNotes = false;
	}

	@Override
	public boolean accept(Sheet sheet, Cursor data, int dataColumn, int cellColumn, Row row) {
		if (dataColumn == data.getColumnIndex(columnName)) {
			currentRow = row;
			long type = data.getLong(data.getColumnIndex("_id"));
			if (type == 0)// This is a week header
			{
				SimpleDate week = new SimpleDate(data, "Week");
				if (groupByWeek && !previousWeek.isSameDate(week)) {
					row.setHeight(3.0F);
					previousWeek = week.copy();
					row.addCell(cellColumn, week.getWeekTitle(activity)).setFormat(headerStyle);
					// After a new-week header, the date text goes on the next row, and later
					// columns compare against this moved row to tell header rows apart.
					row = sheet.getRow(row.index + 1);
					currentRow = row;
				} else {
					row.setHeight(15.0F);
				}
				row.addCell(cellColumn, "    ".concat(week.getDateText(activity))).setFormat(textStyle);
			}
			return true;
		} else if (dataColumn == data.getColumnIndex("Assignment")) {
			// A different row means the current row is a header inserted above, so this column
			// only gets a header-colored empty cell.
			if (currentRow != row) {
				row.addEmptyCell(cellColumn).setFormat(headerStyle);
			} else {
				long type = data.getLong(data.getColumnIndex("_id"));
				if (type != 0) {
					row.addCell(cellColumn, ScheduleHelper.getAssignmentText(activity, data, dataColumn));
				}
			}
			return true;
		} else if (dataColumn == data.getColumnIndex("StudyPointTxt")) {
			long type = data.getLong(data.getColumnIndex("_id"));
			if (type == 0) {
				if (groupByWeek) {
					if (currentRow != row) {
						row.addEmptyCell(cellColumn).setFormat(headerStyle);
					}
					if (data.getInt(data.getColumnIndex("WeekType")) == 1) {
						// WeekType 1 shows the joint-hall label instead of the hall name.
						currentRow.addCell(cellColumn, activity.getString(R.string.hall_joint)).setFormat(weekTypeStyle);
					} else {
						currentRow.addCell(cellColumn, scheduleHelper.getHallName(data, data.getColumnIndex("Hall"))).setFormat(highlightStyle);
					}
				}
			} else if (data.getInt(data.getColumnIndex("Video")) == 1) {
				return true;
			} else if (!data.isNull(dataColumn)) {
				return false;
			} else if (!data.isNull(data.getColumnIndex("StudyPoint"))) {
				return false;
			}
			return true;
			
		} else if (dataColumn == data.getColumnIndex("StudentName")) {
			if (currentRow != row) {
				row.addEmptyCell(cellColumn).setFormat(headerStyle);
			} else if (data.getInt(data.getColumnIndex("Video")) == 1) {
				row.addCell(cellColumn, activity.getString(R.string.this_week_video)).setFormat(highlightStyle);
			} else {
				return false;
			}
		} else if (dataColumn == data.getColumnIndex("Notes")) {
			if (currentRow != row) {
				row.addEmptyCell(cellColumn).setFormat(headerStyle);
			} else {
				String val = data.getString(dataColumn);
				if (!StringUtils.isEmpty(val)) {
					hasNotes = true;
				}
				// getInt on "Assignment" reads the same row as dataColumn, so the notes text is
				// placed only for these special rows.
				if (data.getInt(data.getColumnIndex("Assignment")) < 0) {
					// Negative assignments write their notes into column 2 rather than the notes
					// column.
					row.addCell(2, data.getString(dataColumn)).setFormat(highlightStyle);
				} else {
					return false;
				}
			}
		} else if (currentRow != row) {
			row.addEmptyCell(cellColumn).setFormat(headerStyle);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void handle(Sheet sheet, Cursor data, int cellColumn, Cell cell, Row row) {
		// The cell formats are created once, when the student name column is reached
		if (cellColumn == data.getColumnIndex("StudentName")) {
			weekTypeStyle = sheet.createCellFormat();
			weekTypeStyle.font= sheet.workbook.createFont();
			weekTypeStyle.font.color = new Color2("C0392B");

			highlightStyle = sheet.createCellFormat();
			highlightStyle.font= sheet.workbook.createFont();
			highlightStyle.font.bold = true;
			
			textStyle = sheet.createCellFormat();
			textStyle.font= sheet.workbook.getDefaultFont();

			headerStyle = sheet.createCellFormat();
			headerStyle.font= sheet.workbook.getDefaultFont();
			headerStyle.fill = sheet.createFill("d9e5fa");
			headerStyle.borders = sheet.createBorders();
			headerStyle.borders.left.style = BorderStyle.none;
			headerStyle.borders.right.style = BorderStyle.none;
			headerStyle.borders.top.style = BorderStyle.none;
			headerStyle.borders.bottom.style = BorderStyle.none;
		}
	}

	@Override
	public void finish(Sheet sheet, Cursor data, int cellColumn, int itemIndex, Row row) {
		if (cellColumn == data.getColumnIndex("Notes")) {
			// The notes column is hidden when no row had non-empty notes.
			if (!hasNotes) {
				sheet.getColumn(itemIndex).hidden = 1;
			}
		}
	}
}
