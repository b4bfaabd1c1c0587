/*
 * Presents an in-memory list of assignment groups as an Android Cursor, so code that reads cursors
 * can read these items by column index. The constructor fixes fourteen column names. getInt,
 * getLong, getString and isNull each read the item at the inherited position and map the same
 * indices to the same item fields, with 0 to 9 numeric and 10 to 13 text. getString consults
 * isNull first, so a missing value reads as null text, while getInt and getLong do not consult it.
 * Blob, float, double and short reads return fixed empty or zero values.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import app.cursor.CursorBase;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MeetingCursor extends CursorBase {
    /**
     * The same list is also passed to CursorBase. Every getter indexes this reference with
     * position, so position must be a valid index into it or List.get throws.
     */
    private List<MeetingScheduleDatabase.AssignmentGroup> items;

    public MeetingCursor(List<MeetingScheduleDatabase.AssignmentGroup> items) {
        super(items);
        this.items = items;
        // A name's index in this list is the column index the switches below use, so adding or
        // moving a name means changing every switch to match. The getters do not read fields named
        // like the columns: index 0 reads sequence, 9 reads isSet, and 10 to 13 read plainText,
        // htmlText, subject and title.
        columnNames = new ArrayList<>();
        columnNames.add("_id");
        columnNames.add("WeekType");
        columnNames.add("idSpecialEvent");
        columnNames.add(MeetingScheduleDatabase.yearWeek);
        columnNames.add(MeetingScheduleDatabase.monthWeek);
        columnNames.add(MeetingScheduleDatabase.dayWeek);
        columnNames.add("Year");
        columnNames.add("Month");
        columnNames.add("Day");
        columnNames.add("Meeting");
        columnNames.add("Caption");
        columnNames.add("Assignment");
        columnNames.add("Notes");
        columnNames.add("AttendantListIds");
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        // Returns a new empty array for any index, since getType never reports a blob column.
        return new byte[0];
    }

    @Override
    public float getFloat(int columnIndex) {
        return 0f;
    }

    @Override
    public double getDouble(int columnIndex) {
        return 0d;
    }

    @Override
    public short getShort(int columnIndex) {
        return 0;
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
    }

    @Override
    public int getType(int columnIndex) {
        // Types follow the fixed layout, not the row. Indices 0 to 9 report integer even when
        // isNull says the value is missing, 10 to 13 report string, and any other index, negative
        // ones included, reports null.
        int i;
        switch (columnIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                i = Cursor.FIELD_TYPE_INTEGER;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                i = Cursor.FIELD_TYPE_STRING;
                break;
            default:
                i = Cursor.FIELD_TYPE_NULL;
                break;
        }
        return i;
    }

    @Override
    public int getInt(int columnIndex) {
        switch (columnIndex) {
            case 0:
                // sequence and rowId are narrowed with a cast here, while getLong returns them
                // unchanged.
                return (int) this.items.get(this.position).sequence;
            case 1:
                return this.items.get(this.position).weekType;
            case 2:
                return (int) this.items.get(this.position).rowId;
            case 3:
                // Columns 3 to 8 dereference fromEntry and toEntry without a null check, so they
                // need the entry to be present; isNull is what reports it missing or unset.
                return this.items.get(this.position).fromEntry.year;
            case 4:
                return this.items.get(this.position).fromEntry.month;
            case 5:
                return this.items.get(this.position).fromEntry.day;
            case 6:
                return this.items.get(this.position).toEntry.year;
            case 7:
                return this.items.get(this.position).toEntry.month;
            case 8:
                return this.items.get(this.position).toEntry.day;
            case 9:
                return this.items.get(this.position).isSet;
        }
        // Text columns 10 to 13 and any unknown index fall through to 0.
        return 0;
    }

    @Override
    public long getLong(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return this.items.get(this.position).sequence;
            case 1:
                return this.items.get(this.position).weekType;
            case 2:
                return this.items.get(this.position).rowId;
            case 3:
                return this.items.get(this.position).fromEntry.year;
            case 4:
                return this.items.get(this.position).fromEntry.month;
            case 5:
                return this.items.get(this.position).fromEntry.day;
            case 6:
                return this.items.get(this.position).toEntry.year;
            case 7:
                return this.items.get(this.position).toEntry.month;
            case 8:
                return this.items.get(this.position).toEntry.day;
                case 9:
                    return this.items.get(this.position).isSet;
        }
        return 0;
    }

    @Override
    public String getString(int columnIndex) {
        // isNull runs first so a missing value yields null. For example, with weekType 0,
        // getString(1) returns null while getInt(1) returns 0. An index outside 0 to 13 passes
        // isNull and then falls through the switch to null as well.
        if (!isNull(columnIndex)) {
            switch (columnIndex) {
                case 0:
                    return String.valueOf(this.items.get(this.position).sequence);
                case 1:
                    return String.valueOf(this.items.get(this.position).weekType);
                case 2:
                    return String.valueOf(this.items.get(this.position).rowId);
                case 3:
                    return String.valueOf(this.items.get(this.position).fromEntry.year);
                case 4:
                    return String.valueOf(this.items.get(this.position).fromEntry.month);
                case 5:
                    return String.valueOf(this.items.get(this.position).fromEntry.day);
                case 6:
                    return String.valueOf(this.items.get(this.position).toEntry.year);
                case 7:
                    return String.valueOf(this.items.get(this.position).toEntry.month);
                case 8:
                    return String.valueOf(this.items.get(this.position).toEntry.day);
                case 9:
                    return String.valueOf(this.items.get(this.position).isSet);
                case 10:
                    return this.items.get(this.position).plainText;
                case 11:
                    return this.items.get(this.position).htmlText;
                case 12:
                    return this.items.get(this.position).subject;
                case 13:
                    return this.items.get(this.position).title;
            }
        }
        return null;
    }

    @Override
    public boolean isNull(int columnIndex) {
        switch (columnIndex) {
            case 1:
            case 2:
                // Columns 1 and 2 both hinge on weekType, so a weekType of 0 also marks column 2
                // null, whatever rowId holds.
                return this.items.get(this.position).weekType == 0;
            case 3:
            case 4:
            case 5:
                // The start date reads as null when fromEntry is missing or unset.
                return !(this.items.get(this.position).fromEntry != null && !this.items.get(this.position).fromEntry.isUnset());
            case 6:
            case 7:
            case 8:
                // Same rule as the start date, applied to toEntry for columns 6 to 8.
                return !(this.items.get(this.position).toEntry != null && !this.items.get(this.position).toEntry.isUnset());
            case 10:
                return StringUtils.isEmpty(this.items.get(this.position).plainText);
            case 11:
                return StringUtils.isEmpty(this.items.get(this.position).htmlText);
            case 12:
                return StringUtils.isEmpty(this.items.get(this.position).subject);
            case 13:
                return StringUtils.isEmpty(this.items.get(this.position).title);
        }
        // Columns 0 and 9, and any index outside 0 to 13, are never null.
        return false;
    }
}
