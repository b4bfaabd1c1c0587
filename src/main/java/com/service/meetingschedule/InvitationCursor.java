/*
 * Exposes a list of DayGroup objects as a read-only Android Cursor with ten fixed columns: id,
 * start year, month and day, end year, month and day, availability, HoursList and Notes. Each
 * getter reads the DayGroup at the current position and maps the column index to one of its
 * fields. isNull decides null-ness from whether the start or end entry is missing or the text is
 * empty, and getString returns null for such columns. The column order must match the fixed
 * indices 1 to 6 from which the detail list's binder reads dates.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import com.service.meetingschedule.MeetingScheduleDatabase.DayGroup;
import app.cursor.CursorBase;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class InvitationCursor extends CursorBase {

	public InvitationCursor(List rows2) {
		super(rows2);
		this.rows  = rows2;
        // The order of these names sets the column indices used by every switch below, so adding
        // or moving a name shifts them all.
        columnNames = new ArrayList();
        columnNames.add("_id");
	    columnNames.add(MeetingScheduleDatabase.yearIni);
	    columnNames.add("Month".concat("Ini"));
	    columnNames.add("Day".concat("Ini"));
	    columnNames.add(MeetingScheduleDatabase.yearEnd);
	    columnNames.add("Month".concat("End"));
	    columnNames.add("Day".concat("End"));
	    columnNames.add("availability");
	    columnNames.add("HoursList");
	    columnNames.add("Notes");
		
	}
	
	private List rows;

	@Override
	public double getDouble(int column) {
		return 0;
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
	public boolean isNull(int column) {
		switch (column) {
		// HoursList is backed by groupDescription and Notes by groupLabel; an empty string counts
		// as null.
		case 8: return StringUtils.isEmpty(((DayGroup)rows.get(position)).groupDescription);
		case 9: return StringUtils.isEmpty(((DayGroup)rows.get(position)).groupLabel);
		// Each date part is null together with its whole entry, so a missing end entry makes
		// columns 4 to 6 null at once.
		case 1: case 2: case 3: return ((DayGroup)rows.get(position)).primaryEntry == null;
		case 4: case 5: case 6: return ((DayGroup)rows.get(position)).end == null;
		}
		return false;
	}

	@Override
	public byte[] getBlob(int column) {
		return new byte[0];
	}

	@Override
	public int getInt(int column) {
		switch (column) {
		// Availability, column 7, is the group's count.
		case 7: return ((DayGroup)rows.get(position)).count;
		case 0: return (int) ((DayGroup)rows.get(position)).id;
		case 1: if (!isNull(column)) return ((DayGroup)rows.get(position)).primaryEntry.year;
		case 2: if (!isNull(column)) return ((DayGroup)rows.get(position)).primaryEntry.month;
		case 3: if (!isNull(column)) return ((DayGroup)rows.get(position)).primaryEntry.day;
		case 4: if (!isNull(column)) return ((DayGroup)rows.get(position)).end.year;
		case 5: if (!isNull(column)) return ((DayGroup)rows.get(position)).end.month;
		case 6: if (!isNull(column)) return ((DayGroup)rows.get(position)).end.day;
			return ((DayGroup)rows.get(position)).count;
		}
		return 0;
	}

	@Override
	public long getLong(int column) {
		switch (column) {
		case 7: return ((DayGroup)rows.get(position)).count;
		case 0: return ((DayGroup)rows.get(position)).id;
		case 1: if (!isNull(column)) return ((DayGroup)rows.get(position)).primaryEntry.year;
		case 2: if (!isNull(column)) return ((DayGroup)rows.get(position)).primaryEntry.month;
		case 3: if (!isNull(column)) return ((DayGroup)rows.get(position)).primaryEntry.day;
		case 4: if (!isNull(column)) return ((DayGroup)rows.get(position)).end.year;
		case 5: if (!isNull(column)) return ((DayGroup)rows.get(position)).end.month;
		case 6: if (!isNull(column)) return ((DayGroup)rows.get(position)).end.day;
			return ((DayGroup)rows.get(position)).count;
		}
		return 0;
	}

	@Override
	public String getString(int column) {
		// Null-ness is checked once up front, so empty text columns and missing date entries come
		// back as null rather than as an empty string.
		if (!isNull(column)) 
			switch (column) {
			case 7: return String.valueOf(((DayGroup)rows.get(position)).count);
			case 0: return String.valueOf(((DayGroup)rows.get(position)).id);
			case 9: return ((DayGroup)rows.get(position)).groupLabel;
			case 8: return ((DayGroup)rows.get(position)).groupDescription;
			case 1: if (!isNull(column)) return String.valueOf(((DayGroup)rows.get(position)).primaryEntry.year);
			case 2:if (!isNull(column)) return String.valueOf(((DayGroup)rows.get(position)).primaryEntry.month);
			case 3: if (!isNull(column)) return String.valueOf(((DayGroup)rows.get(position)).primaryEntry.day);
			case 4: if (!isNull(column)) return String.valueOf(((DayGroup)rows.get(position)).end.year);
			case 5: if (!isNull(column)) return String.valueOf(((DayGroup)rows.get(position)).end.month);
			case 6: if (!isNull(column)) return String.valueOf(((DayGroup)rows.get(position)).end.day);
				return String.valueOf(((DayGroup)rows.get(position)).count);
			} 
		return null;
	}

	@Override
	public void copyStringToBuffer(int column, CharArrayBuffer buffer) {
	}

	@Override
	public int getType(int column) {
		switch (column) {
		// Columns 0 to 7 report integers and columns 8 and 9 report strings; any other index
		// reports null.
		case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:  return Cursor.FIELD_TYPE_INTEGER; 
		case 8: case 9: return Cursor.FIELD_TYPE_STRING; 
		}
		return Cursor.FIELD_TYPE_NULL;
	}

}
