/*
 * Formats the cells of a spreadsheet export built from a cursor through three callbacks: accept
 * for each data cell, handle for each header cell and finish for each cell of a closing summary
 * row. accept turns gender and status codes into text, and it leaves zero counts and some
 * frequency values unwritten. In the Publishers view, handle adds an extra row above the headers
 * with group titles and merges cells around it. finish labels column 0 and sums the count columns.
 * handle's column-0 branch sets isPublishersView, rowRef, rowCell and nextColumn, which later
 * header columns and finish read, so column 0 must be handled first.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import data.CellVisitor;
import data.Workbook;

class ScheduleCellFormatter implements CellVisitor {
    /**
     * Supplies the activity for strings, the menu item id and the fragment whose list mode selects
     * the view.
     */
    final ScheduleLoadTask loadTask;
    Workbook.CellFormat rowRef;
    /**
     * Holds a row number, not a column: handle sets it to the row after the header, and finish
     * uses it as the first row of each sum.
     */
    int nextColumn;
    Workbook.Sheet.Row rowCell;
    /**
     * Set only for the four schedule and details menu ids; for any other id it keeps its earlier
     * value, false at first.
     */
    public boolean isPublishersView;

    @Override
    public boolean accept(Workbook.Sheet sheet, Cursor cursor, int field, int column, Workbook.Sheet.Row row) {

        // getColumnIndex returns -1 for a column the cursor lacks, so each test here only matches
        // columns the query returned.
        if (field == cursor.getColumnIndex("SexMF")) {
            int gender = cursor.getInt(field);
            // Only 1 maps to the male label; any other value, including 0 or an unexpected code,
            // maps to female.
            String genderDescription = gender == 1 ? loadTask.activity.getString(R.string.sex_male) : loadTask.activity.getString(R.string.sex_female);
            row.setString(column, genderDescription);
            return true;
        }

        // For these count columns a value of 0 returns true without writing, which leaves the cell
        // empty; any other value returns false. The next two branches apply the same rule to other
        // column sets.
        if (field == cursor.getColumnIndex("BibleReading") ||
                field == cursor.getColumnIndex("Assistant") ||
                field == cursor.getColumnIndex("InitialCall") ||
                field == cursor.getColumnIndex("ReturnVisits") ||
                field == cursor.getColumnIndex("Explaining") ||
                field == cursor.getColumnIndex("BibleStudy") ||
                field == cursor.getColumnIndex("Talk") ||
                field == cursor.getColumnIndex("Pioneer")){

            if (cursor.getInt(field) == 0) {
                return true;
            }
        } else if (field == cursor.getColumnIndex("Prayers") ||
                field == cursor.getColumnIndex("ChairmanLAMM") ||
                field == cursor.getColumnIndex("Treasures") ||
                field == cursor.getColumnIndex("Gems") ||
                field == cursor.getColumnIndex("discussion") ||
                field == cursor.getColumnIndex("Counselor") ||
                field == cursor.getColumnIndex("Living") ||
                field == cursor.getColumnIndex("CongregationBS") ||
                field == cursor.getColumnIndex("ReaderBS") ||
                field == cursor.getColumnIndex("Chairman") ||
                field == cursor.getColumnIndex("ReaderW")) {
            if (cursor.getInt(field) == 0) {
                return true;
            }
        } else if (field == cursor.getColumnIndex("FieldServiceMeeting") ||
                field == cursor.getColumnIndex("PublicWitnessing") ||
                    field == cursor.getColumnIndex("PublicMetropolitan")) {
            if (cursor.getInt(field) == 0) {
                return true;
            }
        } else if (field == cursor.getColumnIndex("Frequency") ||
                field == cursor.getColumnIndex("PublicWitnessingFrequency") ||
                field == cursor.getColumnIndex("FieldServiceMeetingFrequency")) {
            // leave the cell empty for a missing value or 100
            if (cursor.isNull(field) || cursor.getInt(field) == 100) {
                return true;
            }
        } else if (field == cursor.getColumnIndex("Status")) {
            // Status is used as an index into the status_list array. A code outside it, for
            // example 4 with a four-entry array, writes nothing but still returns true.
            int status = cursor.getInt(field);
            String[]statusDescription = loadTask.activity.getResources().getStringArray(R.array.status_list);
            if (status >= 0 && status < statusDescription.length)
                row.setString(column, statusDescription[status]);
            return true;
        }

        // All other columns return false, and this method writes nothing for them.
        return false;
    }

    @Override
    public void handle(Workbook.Sheet sheet, Cursor cursor, int field, Workbook.Sheet.Cell cell2, Workbook.Sheet.Row row) {

        // isPublishersView is decided here once per header pass, from the fragment's list mode.
        if (cell2.column == 0) {
            switch (loadTask.menuItemId) {
                case R.id.action_next:
                case R.id.action_details:
                case R.id.action_next2:
                case R.id.action_details2:
                    isPublishersView = loadTask.fragment.listMode == ScheduleListFragment2.ScheduleMode.Publishers;
                    break;
                default:
                    break;
            }

            // add a thin horizontal line
            if (isPublishersView) {
                // The chained assignment gives the header cell's own style a thin bottom border
                // and keeps that style in lineStyle for the copy below.
                Workbook.BorderSide.BorderStyle lineStyle = cell2.getStyle().border.bottom.style = Workbook.BorderSide.BorderStyle.thin;

                // copy style
                rowRef = sheet.copyStyle(cell2.getStyle());

                // the copy gets its own border
                rowRef.border = sheet.createBorder();
                rowRef.border.bottom.style = lineStyle;
                rowRef.alignment = new Workbook.Alignment(Workbook.Alignment.VerticalAlignment.Center, Workbook.Alignment.HorizontalAlignment.Center);

                // create an extra header row
                rowCell = sheet.createRow(row.rowNumber);
                // The extra row takes the header's old row number and the header row moves down
                // one; sheet.currentRow is kept in step with the moved header.
                row.rowNumber += 1;
                sheet.currentRow = row.rowNumber;

                // extend header field vertically
                sheet.mergeCells(cell2.column, rowCell.rowNumber, cell2.column, row.rowNumber);
            } else {
                // Outside that view there is no extra row. Instead the header row gets a height
                // offset, and the sheet's header style is set to wrap text.
                row.setHeightOffset(12.0F);
                sheet.getHeaderStyleValue().alignment.wrapText = 1;
            }

            // Computed after any shift, so it is the row right after the header. For example, a
            // header at row 4 moved to 5 gives nextColumn 6.
            nextColumn = row.rowNumber + 1;
        } else if (field == cursor.getColumnIndex("PublicWitnessing")) {
            if (isPublishersView) {
                // The title goes in the extra row and spans this column and the next two, which
                // ScheduleLoadTask fills with PublicWitnessingFrequency and PublicMetropolitan.
                rowCell.setString(cell2.column, loadTask.fragment.context.getString(R.string.PublicWitnessingTitle)).setStyle(rowRef);
                sheet.mergeCells(cell2.column, rowCell.rowNumber, cell2.column + 2, rowCell.rowNumber);
            }
        } else if (field == cursor.getColumnIndex("FieldServiceMeeting")) {
            if (isPublishersView) {
                // Spans this column and the next one, which ScheduleLoadTask fills with
                // FieldServiceMeetingFrequency.
                rowCell.setString(cell2.column, loadTask.fragment.context.getString(R.string.FieldServiceMeetingTitle)).setStyle(rowRef);
                sheet.mergeCells(cell2.column, rowCell.rowNumber, cell2.column + 1, rowCell.rowNumber);
            }
        } else if (field == cursor.getColumnIndex("FieldServiceMeetingFrequency") ||
                field == cursor.getColumnIndex("PublicWitnessingFrequency") ||
                field == cursor.getColumnIndex("PublicMetropolitan")) {
            // do nothing
        } else if (isPublishersView) {
            // Any other Publishers column has no group title, so its header is stretched over the
            // extra row as well. The three columns skipped above already lie under a title merged
            // across them.
            sheet.mergeCells(cell2.column, rowCell.rowNumber, cell2.column, row.rowNumber);
        }
    }

    @Override
    public void finish(Workbook.Sheet sheet, Cursor cursor, int field, int column, Workbook.Sheet.Row row) {

        Workbook.Sheet.Cell newCell;

        // Column 0 gets a label, the listed count columns get a sum, and every other column, such
        // as Frequency or Status, gets an empty cell. Each sum runs from nextColumn to the row
        // above the summary. For example, with nextColumn 6 and the summary at row 20, it covers
        // rows 6 to 19.
        if (column == 0) {
            // label of the summary row
            newCell = row.setString(column, loadTask.activity.getString(R.string.Days));
        } else if (field == cursor.getColumnIndex("BibleReading") ||
                field == cursor.getColumnIndex("Assistant") ||
                field == cursor.getColumnIndex("InitialCall") ||
                field == cursor.getColumnIndex("ReturnVisits") ||
                field == cursor.getColumnIndex("Explaining") ||
                field == cursor.getColumnIndex("BibleStudy") ||
                field == cursor.getColumnIndex("Talk") ||
                field == cursor.getColumnIndex("Pioneer") ||
                field == cursor.getColumnIndex("Prayers") ||
                field == cursor.getColumnIndex("ChairmanLAMM") ||
                field == cursor.getColumnIndex("Treasures") ||
                field == cursor.getColumnIndex("Gems") ||
                field == cursor.getColumnIndex("discussion") ||
                field == cursor.getColumnIndex("Counselor") ||
                field == cursor.getColumnIndex("Living") ||
                field == cursor.getColumnIndex("CongregationBS") ||
                field == cursor.getColumnIndex("ReaderBS") ||
                field == cursor.getColumnIndex("Chairman") ||
                field == cursor.getColumnIndex("ReaderW") ||
                field == cursor.getColumnIndex("PublicWitnessing") ||
                field == cursor.getColumnIndex("FieldServiceMeeting")) {

            // sum of the column
            newCell = row.setSumFormula(column, nextColumn, row.rowNumber - 1);
        } else {
            // normal cell
            newCell = row.createCell(column);
        }

        // Every summary cell, the empty ones included, gets the top border style, so the border
        // runs across the whole row.
        newCell.setStyle(sheet.getTopBorderStyleValue());
    }

    ScheduleCellFormatter(ScheduleLoadTask task) {
        loadTask = task;
    }
}
