/*
 * Exposes a list of schedule bundles as a read-only Android Cursor with 26 fixed columns: id,
 * three date parts, then five groups of five per-assignment columns, then Hall and WeekType. The
 * row is chosen by the inherited position. Each getter switches on the column index and reads
 * either the bundle or one of its details through findAssignment. isNull is true only for
 * assignment columns whose detail slot does not exist. getType reports a fixed type per column and
 * does not consult isNull.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import app.cursor.CursorBase;
import app.util.StringUtils;

import com.service.meetingschedule.MeetingScheduleDatabase.ScheduleBundle.AssignmentDetail;

import java.util.ArrayList;
import java.util.List;

public class AssignmentCursor extends CursorBase {

    /**
     * One MeetingScheduleDatabase.ScheduleBundle per row, indexed by position; every getter casts
     * the element to that type.
     */
    private List records;

    /**
     * The order of the add calls fixes the column indices used by every switch below, so inserting
     * a name shifts all later cases. The result is 0 to 3 for id and date, 4 to 8 types, 9 to 13
     * names, 14 to 18 favorites, 19 to 23 other, 24 Hall and 25 WeekType.
     */
    public AssignmentCursor(List records) {
        super(records);
        this.records = records;
        columnNames = new  ArrayList<String>();
        columnNames.add("_id");
        columnNames.add(MeetingScheduleDatabase.yearWeek);
        columnNames.add(MeetingScheduleDatabase.monthWeek);
        columnNames.add(MeetingScheduleDatabase.dayWeek);

        columnNames.add("Assignment1Type"); // index 4
        columnNames.add("Assignment2Type");
        columnNames.add("Assignment3Type");
        columnNames.add("Assignment4Type");
        columnNames.add("Assignment5Type");

        columnNames.add("Assignment1Names"); // index 9
        columnNames.add("Assignment2Names");
        columnNames.add("Assignment3Names");
        columnNames.add("Assignment4Names");
        columnNames.add("Assignment5Names");

        columnNames.add("Assignment1Favorite"); // index 14
        columnNames.add("Assignment2Favorite");
        columnNames.add("Assignment3Favorite");
        columnNames.add("Assignment4Favorite");
        columnNames.add("Assignment5Favorite");

        columnNames.add("Assignment1Other"); // index 19
        columnNames.add("Assignment2Other");
        columnNames.add("Assignment3Other");
        columnNames.add("Assignment4Other");
        columnNames.add("Assignment5Other");

        // Column 24 is served from the bundle's count field and column 25 from brotherCount.
        columnNames.add("Hall");
        columnNames.add("WeekType");
    }

    /**
     * Returns the detail at slot detailId of row rowId, or null when the bundle has fewer details.
     * For example, a bundle with two details yields null for slot 2, which is column 11 (11 minus
     * 9). Callers only pass a column minus its group base, so detailId is 0 to 4.
     */
    private AssignmentDetail findAssignment(int rowId, int detailId) {
        return detailId < ((MeetingScheduleDatabase.ScheduleBundle)records.get(rowId)).details.size() ?
                (AssignmentDetail) ((MeetingScheduleDatabase.ScheduleBundle)records.get(rowId)).details.get(detailId) : null;
    }

    /**
     * Text for the date and id columns comes from String.valueOf. The assignment columns go
     * through isNull first and yield null when the slot is empty. Columns 4 to 8 have no case here
     * and return null even when a detail exists.
     */
    public String getString(int column) {
        switch (column) {
            case 0:
                return !isNull(column) ? String.valueOf(((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).id) : null;
            case 1:
                return !isNull(column) ? String.valueOf(((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).date.year) : null;
            case 2:
                return !isNull(column) ? String.valueOf(((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).date.month) : null;
            case 3:
                return !isNull(column) ? String.valueOf(((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).date.day) : null;
            // The detail text and the assistant name are joined by StringUtils.joinNonEmpty with "
            // + " as the separator.
            case 9: // details
            case 10:
            case 11:
            case 12:
            case 13:
                if (!isNull(column)) {
                    AssignmentDetail assignment = findAssignment(position, column - 9);
                    if (assignment != null)
                        return StringUtils.joinNonEmpty(assignment.detail, " + ", assignment.assistantName);
                }
                break;
            // detailRank is returned as its decimal text, so column 15 for a rank of 3 gives "3".
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                if (!isNull(column)) {
                    AssignmentDetail assignment = findAssignment(position,column - 14);
                    return assignment != null ? String.valueOf(assignment.detailRank) : null;
                }
                break;
            case 19: // other
            case 20:
            case 21:
            case 22:
            case 23:
                if (!isNull(column)) {
                    AssignmentDetail assignment = findAssignment(position,column - 19);
                    return assignment != null ? assignment.detailName : null;
                }
                break;
            // Columns 24 and 25 skip isNull and always produce a string.
            case 24:
                return String.valueOf(((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).count);
            case 25:
                return String.valueOf(((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).brotherCount);
        }
        return null;
    }

    public short getShort(int column) {
        return 0;
    }
    /**
     * Type and rank columns fall back to 0 when the slot is empty. Text-only columns 9 to 13 and
     * 19 to 23 also give 0. The id is narrowed to int here, while getLong returns it unchanged.
     */
    public int getInt(int column) {
        switch (column) {
            case 0:
                return (int)((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).id;
            case 1:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).date.year;
            case 2:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).date.month;
            case 3:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).date.day;
            case 4: // types
            case 5:
            case 6:
            case 7:
            case 8:
                AssignmentDetail assignment = findAssignment(position,column - 4);
                return assignment != null ?  assignment.assignmentType : 0;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                assignment = findAssignment(position,column - 14);
                return assignment != null ? assignment.detailRank : 0;
            case 24:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).count;
            case 25:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).brotherCount;
        }
        return 0;
    }
    /**
     * Same column mapping as getInt, but widened to long so the full id is kept.
     */
    public long getLong(int column) {
        switch (column) {
            case 0:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).id;
            case 1:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).date.year;
            case 2:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).date.month;
            case 3:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).date.day;
            case 4: // types
            case 5:
            case 6:
            case 7:
            case 8:
                AssignmentDetail assignment = findAssignment(position,column - 4);
                return assignment != null ?  assignment.assignmentType : 0;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                assignment = findAssignment(position,column - 14);
                return assignment != null ? assignment.detailRank : 0;
            case 24:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).count;
            case 25:
                return ((MeetingScheduleDatabase.ScheduleBundle)records.get(position)).brotherCount;
        }
        return 0;
    }
    public float getFloat(int column) {
        isNull(column);
        return 0;
    }
    public double getDouble(int column) {
        isNull(column);
        return 0;
    }
    @Override
    public void copyStringToBuffer(int i, CharArrayBuffer charArrayBuffer) {
    }
    @Override
    public byte[] getBlob(int i) {
        return new byte[0];
    }

    /**
     * Only columns 4 to 23 can be null, and only when the matching detail slot is missing. Id,
     * date, Hall and WeekType always report non-null.
     */
    public boolean isNull(int column) {
        switch (column) {
            case 4: // types
            case 5:
            case 6:
            case 7:
            case 8:
                if (findAssignment(position,column - 4) == null)
                    return true;
                break;
            case 9: // details
            case 10:
            case 11:
            case 12:
            case 13:
                if (findAssignment(position,column - 9) == null)
                    return true;
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                if (findAssignment(position,column - 14) == null)
                    return true;
                break;
            case 19: // other
            case 20:
            case 21:
            case 22:
            case 23:
                if (findAssignment(position,column - 19) == null)
                    return true;
                break;
            default:
        }
        return false;
    }



    /**
     * Covers all 26 indices: numeric columns report INTEGER and the name and other groups report
     * STRING. A missing detail still reports its group's type.
     */
    public int getType(int column) {
        switch (column) {
            case 0:
            case 1:
            case 2:
            case 3:

            case 4: // types
            case 5:
            case 6:
            case 7:
            case 8:

            case 14:
            case 15:
            case 16:
            case 17:
            case 18:

            case 24:
            case 25:

                return Cursor.FIELD_TYPE_INTEGER;

            case 9: // details
            case 10:
            case 11:
            case 12:
            case 13:

            case 19: // other
            case 20:
            case 21:
            case 22:
            case 23:

                return Cursor.FIELD_TYPE_STRING;
        }
        // Reached only for an index outside 0 to 25.
        return Cursor.FIELD_TYPE_NULL;
    }

}
