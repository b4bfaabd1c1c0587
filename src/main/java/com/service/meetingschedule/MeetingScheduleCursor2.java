/*
 * Exposes a list of meeting schedule detail records as a read-only Android Cursor with 23 fixed
 * columns, so record fields can be read by column index as if they came from a database query. The
 * constructor binds the list and names the columns in index order. getType, getString, getInt,
 * getLong and isNull all switch on those same indices and read the record at the inherited
 * position. isNull decides which values count as absent, and getString checks it before reading,
 * so a zero count or an empty text comes back as null. Short, float, double, blob and buffer
 * access carry no data.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import app.cursor.CursorBase;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MeetingScheduleCursor2 extends CursorBase {

	/**
	 * This is the same list passed to CursorBase. Rows are read by index at the cursor's position,
	 * so that position must lie within the list before any getter is called.
	 */
	private List<MeetingScheduleDatabase.DetailRecord> rows = null;

	public MeetingScheduleCursor2(List<MeetingScheduleDatabase.DetailRecord> values) {
		super(values);
		rows = values;

		// fill in column names
		List<String> columns = columnNames = new ArrayList<String>();
		columns.add("_id");
		columns.add("idLocation");
		columns.add("LocationName");
		columns.add("idGroup");
		columns.add("GroupDesc");

		columns.add("WeekType");
		columns.add("Year");
		columns.add("Month");
		columns.add("Day");

		columns.add("HourStart");
		columns.add("HourEnd");
		columns.add("shifts");
		columns.add("publishers");
		columns.add("idConductor");
		columns.add("ConductorName");
		columns.add("ConductorFavorite");

		columns.add("Notes");

		columns.add("GroupListIds");
		columns.add("GroupListNames");
		columns.add("ConductorListIds");
		columns.add("ConductorListNames");
		columns.add("PublisherListIds");
		columns.add("PublisherListNames");
	}

	@Override
	public int getType(int column) {
		// The type is fixed per column and ignores isNull. For example, a row with shifts 0 still
		// reports INTEGER for column 11, although getString returns null for it. Indices outside
		// 0–22 report NULL.
		switch (column) {
		case 0:
		case 1:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 11:
		case 12:
		case 13:
		case 15:
			return Cursor.FIELD_TYPE_INTEGER;
		case 2:
		case 4:
		case 9:
		case 10:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			return Cursor.FIELD_TYPE_STRING;
		default:
			return Cursor.FIELD_TYPE_NULL;
		}
	}

	@Override
	public String getString(int column) {
		// The null test runs before the switch. For example, column 11 on a row with shifts 0
		// returns null here, and column 6 on a row with no date never reaches the date fields.
		if (isNull(column))
			return null;
		switch (column) {
		case 0:
			return String.valueOf(rows.get(position).id);
		case 1:
			return String.valueOf(rows.get(position).idLocation);
		case 2:
			return rows.get(position).locationName;
		case 3:
			return String.valueOf(rows.get(position).idGroup);
		case 4:
			return rows.get(position).groupDesc;
		case 5:
			return String.valueOf(rows.get(position).weekType);
		case 6:
			if (!isNull(column))
				return String.valueOf(rows.get(position).date.year);
		case 7:
			if (!isNull(column))
				return String.valueOf(rows.get(position).date.month);
		case 8:
			if (!isNull(column))
				return String.valueOf(rows.get(position).date.day);
			break;
		// Column 9 (HourStart) leaves the switch and is answered by the final return of hourStart
		// below.
		case 9:
			break;
		case 10:
			return rows.get(position).hourEnd;
		case 11:
			return String.valueOf(rows.get(position).shifts);
		case 12:
			return String.valueOf(rows.get(position).publishers);
		case 13:
			return String.valueOf(rows.get(position).conductor.id);
		case 14:
			return rows.get(position).conductor.name;
		case 15:
			return String.valueOf(rows.get(position).conductor.favorite);
		case 16:
			return rows.get(position).notes;
		case 17:
			return rows.get(position).groupListIds;
		case 18:
			return rows.get(position).groupListNames;
		case 19:
			if (!isNull(column))
				return rows.get(position).conductorListIds;
		case 20:
			if (!isNull(column))
				return rows.get(position).conductorListNames;
		case 21:
			if (!isNull(column))
				return rows.get(position).publisherListIds;
		case 22:
			if (!isNull(column))
				return rows.get(position).publisherListNames;
			return null;
		default:
			return null;
		}

		return rows.get(position).hourStart;
	}

	@Override
	public short getShort(int column) {
		return 0;
	}

	@Override
	public int getInt(int column) {
		switch (column) {
		case 0:
			return (int) rows.get(position).id;
		case 1:
			return (int) rows.get(position).idLocation;
		case 3:
			return rows.get(position).idGroup;
		case 5:
			return rows.get(position).weekType;
		case 6:
			if (!isNull(column))
				return rows.get(position).date.year;
		case 7:
			if (!isNull(column))
				return rows.get(position).date.month;
		case 8:
			if (!isNull(column))
				return rows.get(position).date.day;
		case 11:
			return rows.get(position).shifts;
		case 12:
			return rows.get(position).publishers;
		// The conductor fields are read only when a conductor is attached. With none, columns 13
		// and 15 reach the break and return 0.
		case 13:
			if (!isNull(column))
				return (int) rows.get(position).conductor.id;
		case 15:
			if (!isNull(column))
				return rows.get(position).conductor.favorite;
			break;
		default:
			break;
		}

		return 0;
	}

	@Override
	public long getLong(int column) {
		switch (column) {
		case 0:
			return rows.get(position).id;
		case 1:
			return rows.get(position).idLocation;
		case 3:
			return rows.get(position).idGroup;
		case 5:
			return rows.get(position).weekType;
		case 6:
			if (!isNull(column))
				return rows.get(position).date.year;
		case 7:
			if (!isNull(column))
				return rows.get(position).date.month;
		case 8:
			if (!isNull(column))
				return rows.get(position).date.day;
		case 11:
			return rows.get(position).shifts;
		case 12:
			return rows.get(position).publishers;
		case 13:
			if (!isNull(column))
				return rows.get(position).conductor.id;
		case 15:
			if (!isNull(column))
				return rows.get(position).conductor.favorite;
			break;
		default:
			break;
		}

		return 0;
	}

	@Override
	public float getFloat(int column) {
		return 0;
	}

	@Override
	public double getDouble(int column) {
		return 0;
	}

	@Override
	public boolean isNull(int column) {
		String value = "";
		switch (column) {
		case 5:
			return (rows.get(position).weekType != 0) ? false : true;
		case 6:
		case 7:
		case 8:
			return (rows.get(position).date != null) ? false : true;
		case 10:
			value = rows.get(position).hourEnd;
			break;
		case 11:
			return (rows.get(position).shifts != 0) ? false : true;
		case 12:
			return (rows.get(position).publishers != 0) ? false : true;
		case 13:
		case 14:
		case 15:
			return (rows.get(position).conductor != null) ? false : true;
		case 16:
			value = rows.get(position).notes;
			break;
		case 17:
			value = rows.get(position).groupListIds;
			break;
		case 18:
			value = rows.get(position).groupListNames;
			break;
		case 19:
			value = rows.get(position).conductorListIds;
			break;
		case 20:
			value = rows.get(position).conductorListNames;
			break;
		case 21:
			value = rows.get(position).publisherListIds;
			break;
		case 22:
			value = rows.get(position).publisherListNames;
			break;
		default:
			return false;
		}

		return StringUtils.isEmpty(value) ? true : false;
	}

	@Override
	public void copyStringToBuffer(int column, CharArrayBuffer buffer) {
	}

	@Override
	public byte[] getBlob(int column) {
		return new byte[0];
	}

}
