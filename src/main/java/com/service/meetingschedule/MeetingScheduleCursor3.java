/*
 * Presents a list of MeetingScheduleDatabase.ScheduleRow objects as a Cursor with 23 named
 * columns, indexed 0 to 22. Each getter casts the entry at the current position and maps a column
 * index to a field of that row. isNull, getString and getType must agree on the same index layout,
 * because callers such as the list binder and the export binder address columns by number.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import app.cursor.CursorBase;
import app.util.StringUtils;

public class MeetingScheduleCursor3 extends CursorBase {
    /**
     * The same list handed to CursorBase, kept here for typed access to the current row.
     */
    private List rows;

    public MeetingScheduleCursor3(List list) {
        super(list);
        rows = list;

        // The order of these names sets each column's index, which every switch below relies on;
        // inserting a name shifts all later indices.
        columnNames = new ArrayList();
        columnNames.add(BaseColumns._ID);
        columnNames.add("idLocation");
        columnNames.add("LocationName");
        columnNames.add("idGroup");
        columnNames.add("GroupDesc");
        columnNames.add("Disabled");
        columnNames.add("DayOfWeek");
        columnNames.add("Option");
        columnNames.add("HourStart");
        columnNames.add("HourEnd");
        columnNames.add("shifts");
        columnNames.add("publishers");
        columnNames.add(MeetingScheduleDatabase.dayIni);
        columnNames.add(MeetingScheduleDatabase.monthIni);
        columnNames.add(MeetingScheduleDatabase.yearIni);
        columnNames.add(MeetingScheduleDatabase.DAY_END);
        columnNames.add(MeetingScheduleDatabase.MONTH_END);
        columnNames.add(MeetingScheduleDatabase.yearEnd);
        columnNames.add("Notes");
        columnNames.add("GroupListIds");
        columnNames.add("GroupListNames");
        columnNames.add("ConductorListIds");
        columnNames.add("ConductorListNames");
    }

    /**
     * Maps indices to row fields whose names differ from the column names: column 6 (DayOfWeek)
     * reads monthNumber, 11 (publishers) reads month and 14 reads assignment. Text-only columns
     * such as 2, 4 and 8 give 0.
     */
    @Override
    public int getInt(int column) {
        switch (column) {
        case 0:
            // The long id is narrowed to int, so an id above the int range comes back wrapped;
            // getLong gives the full value.
            return (int) ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).id;
        case 1:
            return (int) ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).parentId;
        case 3:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).groupId;
        case 5:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).weekNumber;
        case 6:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).monthNumber;
        case 7:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).option;

        case 10:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).shifts;
        case 11:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).month;
        case 12:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).year;
        case 13:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).monthStart;
        case 14:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).assignment;
        case 15:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).dayEnd;
        case 16:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).count;
        case 17:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).yearEnd;
        }
        return 0;
    }

    @Override
    public long getLong(int column) {
        switch (column) {
        case 0:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).id;
        case 1:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).parentId;
        case 3:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).groupId;
        case 5:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).weekNumber;
        case 6:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).monthNumber;
        case 7:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).option;

        case 10:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).shifts;
        case 11:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).month;
        case 12:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).year;
        case 13:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).monthStart;
        case 14:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).assignment;
        case 15:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).dayEnd;
        case 16:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).count;
        case 17:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).yearEnd;
        }
        return 0;
    }

    @Override
    public String getString(int column) {
        // Every column that isNull reports as null gives null here, so an empty end hour or a zero
        // shift count reads as null, not as an empty string or "0".
        if (isNull(column)) return null;

        switch (column) {
        case 0:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).id);
        case 1:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).parentId);
        case 2:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).title;
        case 3:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).groupId);
        case 4:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).notes;
        case 5:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).weekNumber);
        case 6:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).monthNumber);
        case 7:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).option);
        // Columns 8 and 9 return the hour strings as stored, with no formatting.
        case 8:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).hourStart;
        case 9:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).hourEnd;

        case 10:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).shifts);
        case 11:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).month);
        case 12:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).year);
        case 13:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).monthStart);
        case 14:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).assignment);
        case 15:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).dayEnd);
        case 16:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).count);
        case 17:
            return String.valueOf(((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).yearEnd);

        case 18:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).notes2;
        case 19:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).lastName;
        case 20:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).assigned;
        case 21:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).location;
        case 22:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).remark;
        }
        return null;
    }

    /**
     * Text columns 9 and 18 to 22 count as null when empty, columns 10 and 11 when zero; every
     * other column is never null.
     */
    @Override
    public boolean isNull(int column) {
        String text;
        switch (column) {
        case 9:
            text = ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).hourEnd;
            break;
        case 10:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).shifts == 0;
        case 11:
            return ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).month == 0;
        case 18:
            text = ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).notes2;
            break;
        case 19:
            text = ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).lastName;
            break;
        case 20:
            text = ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).assigned;
            break;
        case 21:
            text = ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).location;
            break;
        case 22:
            text = ((MeetingScheduleDatabase.ScheduleRow) rows.get(position)).remark;
            break;
        default:
            return false;
        }
        return StringUtils.isEmpty(text);
    }

    /**
     * Fourteen columns report integer and nine report string; any index outside 0 to 22 reports
     * null type.
     */
    @Override
    public int getType(int column) {
        switch (column) {
        case 0:
        case 1:
        case 3:
        case 5:
        case 6:
        case 7:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
            return Cursor.FIELD_TYPE_INTEGER;
        case 2:
        case 4:
        case 21:
        case 22:
        case 8:
        case 9:
        case 18:
        case 19:
        case 20:
            return Cursor.FIELD_TYPE_STRING;
        default:
            return Cursor.FIELD_TYPE_NULL;
        }
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
    public byte[] getBlob(int column) {
        return new byte[0];
    }

    @Override
    public double getDouble(int column) {
        return 0;
    }

    /**
     * Leaves the buffer unchanged for every column.
     */
    @Override
    public void copyStringToBuffer(int column, CharArrayBuffer buffer) {
    }
}
