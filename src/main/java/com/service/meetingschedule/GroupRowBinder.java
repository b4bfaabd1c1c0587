/*
 * Turns schedule rows into exported table cells: accept writes the weekday cell, adds an
 * assignment option line, copies columns 20 and 22 as text and builds a period text from the date
 * columns, while handle builds the wrapping style those cells use. The style field stays null
 * until handle sees column 6, and today is fixed when the binder is built, so one binder judges
 * every row against the same day.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import com.service.common.DateUtils;
import data.CellVisitor;
import data.Workbook;
import app.util.StringUtils;

class GroupRowBinder implements CellVisitor {
    Workbook.CellFormat style;

    final ReportTask reportTask;
    DateUtils.SimpleDate today;

    /**
     * Returns true once the column is dealt with and false for columns left to the caller; for 10
     * and 11 it writes nothing and returns whether the value is null.
     */
    @Override
    public boolean accept(Workbook.Sheet sheet, Cursor cursor, int column, int ordinal, Workbook.Sheet.Row parentRow) {
        String text;
        switch (column) {
        case 6:
            text = DateUtils.getWeekdayLong(reportTask.activity, cursor.getInt(column));

            int option = cursor.getInt(7);
            // Only options 1 to 4 add a label line under the weekday; 0 or any other value leaves
            // the bare weekday.
            if (option > 0 & option < 5)
                text = text.concat("\n").concat(reportTask.activity.getResources().getStringArray(R.array.AssignmentOptions)[option]);
            break;
        case 20:
        case 22:
            text = cursor.getString(column);
            break;
        case 10:
        case 11:
            return cursor.isNull(column);
        case 14:
            final DateUtils.SimpleDate from = new DateUtils.SimpleDate(cursor, 14, 13, 12);
            final DateUtils.SimpleDate to = new DateUtils.SimpleDate(cursor, 17, 16, 15);

            // A start on or after today wins: if the end lies before it only the start date is
            // written, otherwise the start label is used; a past or unset start falls back to the
            // end label, and with neither date the cell stays empty.
            if (!from.isUnset() && from.isOnOrAfter(today)) {
                if (!to.isUnset() && to.isBefore(from))
                    text = from.formatDate(reportTask.fragment.context);
                else
                    text = StringUtils.joinResourceText(reportTask.fragment.context, R.string.assign_start2, from.formatDate(reportTask.fragment.context));
            } else if (!to.isUnset())
                text = StringUtils.joinResourceText(reportTask.fragment.context, R.string.end_assign2, to.formatDate(reportTask.fragment.context));
            else
                return true;
            // The period is written without the cell style
            parentRow.putString(ordinal, text);
            return true;
        default:
            return false;
        }
        parentRow.putString(ordinal, text).setStyle(style);
        return true;
    }

    @Override
    public void handle(Workbook.Sheet sheet, Cursor cursor, int column, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row) {
        switch (column) {
        case 6:
            style = sheet.newDefaultStyle();
            style.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Automatic);
            style.alignment.wrapText = 1;
            break;
        }
    }

    @Override
    public void finish(Workbook.Sheet sheet, Cursor cursor, int column, int ordinal, Workbook.Sheet.Row row) {
    }

    GroupRowBinder(ReportTask task) {
        reportTask = task;
        today = DateUtils.today();
    }
}
