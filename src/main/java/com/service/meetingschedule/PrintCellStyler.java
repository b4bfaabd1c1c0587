/*
 * Fills and styles some cells of a printed speaker list. accept writes the _id, Status, Pioneer
 * and ListTalks cells of each row itself and returns false for every other column. handle prepares
 * the header cell and a shared style for the _id and ListTalks columns. handle must run for those
 * columns before accept writes their rows, because idStyle and talkStyle stay null until then.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import data.CellVisitor;
import data.Workbook;

class PrintCellStyler implements CellVisitor {
    final PrintTask task;

    /**
     * Created in handle. A row whose _id is 0 gets its Congregation text in this bold style, which
     * makes it a group heading.
     */
    Workbook.CellFormat idStyle;
    Workbook.CellFormat talkStyle;

    @Override
    public boolean accept(Workbook.Sheet sheet, Cursor cursor, int cellIndex,
                          int columnIndex, Workbook.Sheet.Row r)
    {
        // Every _id cell returns true, so no speaker id is printed. Only a 0 id, which marks a
        // congregation row, gets text.
        if (cellIndex == cursor.getColumnIndex("_id")) {
            if (cursor.getLong(cellIndex) == 0) {
                String title = cursor.getString(cursor.getColumnIndex("Congregation"));
                r.setString(columnIndex, title).setStyle(idStyle);
            }
            return true;
        }
        else if (cellIndex == cursor.getColumnIndex("Status")) {
            if (!cursor.isNull(cellIndex)) {
                int status = cursor.getInt(cellIndex);
                String[] statuses = task.activity.getResources().getStringArray(R.array.offline_citations);

                // A null status, a negative one or one past the end of the array leaves the cell
                // blank. For example, status 1 prints the array's second entry.
                if (status >= 0 && status < statuses.length)
                    r.setString(columnIndex, statuses[status]);
            }
            return true;
        }
        else if (cellIndex == cursor.getColumnIndex("Pioneer")) {
            if (cursor.getInt(cellIndex) == 1)
                r.setString(columnIndex, task.activity.getString(2131755360));
            return true;
        }
        else if (cellIndex == cursor.getColumnIndex("ListTalks")) {
            r.setString(columnIndex, cursor.getString(cellIndex)).setStyle(talkStyle);
            return true;
        }
        return false;
    }

    @Override
    public void handle(Workbook.Sheet sheet, Cursor cursor, int cellIndex,
                       Workbook.Sheet.Cell c, Workbook.Sheet.Row r)
    {
        if (cellIndex == cursor.getColumnIndex("_id")) {
            // The header gets this column's label and is merged with the next column, so the
            // heading spans the narrow id column and the one after it.
            idStyle = sheet.newDefaultStyle();
            idStyle.font = sheet.workbook.getBoldFont();
            c.setSharedString(task.activity.getString(2131755280));
            sheet.mergeCells(c.column, r.rowNumber, c.column + 1, r.rowNumber);
        }
        else if (cellIndex == cursor.getColumnIndex("ListTalks")) {
            talkStyle = sheet.newDefaultStyle();
            talkStyle.alignment = new Workbook.Alignment();
            talkStyle.alignment.wrapText = 1;
        }
    }

    @Override
    public void finish(Workbook.Sheet sheet, Cursor cursor, int cellIndex,
                       int columnIndex, Workbook.Sheet.Row r)
    {
    }

    PrintCellStyler(PrintTask task)
    {
        this.task = task;
    }
}
