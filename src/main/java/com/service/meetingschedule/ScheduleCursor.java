/*
 * Presents a list of AssignmentCard rows as a read-only Android Cursor with 36 fixed columns, so
 * schedule data held in memory can be read by code that expects a cursor. The constructor records
 * the column names in index order, and getInt, getLong, getString, getType and isNull all switch
 * on those same indexes, reading fields of the row at the inherited position. isNull treats a null
 * date, a zero id or count, or an empty text field as a missing value, and getString returns null
 * for any column isNull reports as missing. Adding or reordering a column means updating every
 * switch together.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import com.service.meetingschedule.MeetingScheduleDatabase.AssignmentCard;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleCursor extends app.cursor.CursorBase {

	/**
	 * Kept alongside the list handed to the base class so the getters can index it by position;
	 * every element must be an AssignmentCard, since each read casts to that type.
	 */
	private List rows;
	
	public ScheduleCursor(List rows) {
		super(rows);
		
		this.rows = rows;
		
		// The order of these adds fixes the indexes every switch below relies on: _id is 0, Year,
		// Month and Day are 1-3, the week columns 4-6, and so on up to Invitations at 35, for 36
		// names in all.
		columnNames = new ArrayList();
		
		columnNames.add("_id");
		columnNames.add("Year");
		columnNames.add("Month");
		columnNames.add("Day");
		// Columns 4-6 hold the week date, which isNull never reports as missing, unlike the
		// nullable date behind columns 1-3.
		columnNames.add(MeetingScheduleDatabase.yearWeek);
		columnNames.add(MeetingScheduleDatabase.monthWeek);
		columnNames.add(MeetingScheduleDatabase.dayWeek);
		columnNames.add("Confirmed");

		columnNames.add("Prayer");

		columnNames.add("WeekType");
		columnNames.add("idSpecialEvent");
		
		// For the student, the id and favorite columns (11, 13) read as null when studentId is 0,
		// while the name column (12) is null only when the name is empty, so a named student with
		// id 0 still shows a name.
		columnNames.add("idStudent");
		columnNames.add("StudentName");
		columnNames.add("StudentFavorite");
		
		columnNames.add("idCongregation");
		columnNames.add("Congregation");
		
		columnNames.add("Coordinator");
		columnNames.add("Contact");
		
		columnNames.add("idSymposium");
		columnNames.add("SymposiumName");
		columnNames.add("SymposiumFavorite");

		// In this block and the symposium, reader and prayer blocks, the id, name and favorite
		// columns are all tied to the id in isNull, so a chairmanId of 0 makes columns 21, 22 and
		// 23 read as null together.
		columnNames.add("idChairman");
		columnNames.add("ChairmanName");
		columnNames.add("ChairmanFavorite");
		
		columnNames.add("idReader");
		columnNames.add("ReaderName");
		columnNames.add("ReaderFavorite");
		
		columnNames.add("idPrayerC");
		columnNames.add("PrayerName_C");
		columnNames.add("PrayerFavorite_C");

		columnNames.add("idTalk");

		columnNames.add("Title");
		columnNames.add("Number");
		columnNames.add("Song");
		
		columnNames.add("Notes");
		
		columnNames.add("Invitations");
		
	}
	
	/**
	 * Only integral and text reads are backed by row data; blob, floating-point, short and buffer
	 * reads give fixed empty or zero results whatever the column.
	 */
	@Override
	public void copyStringToBuffer(int column, CharArrayBuffer buffer) {
	}

	@Override
	public byte[] getBlob(int column) {
		return new byte[0];
	}

	@Override
	public double getDouble(int column) {
		return 0;
	}

	@Override
	public float getFloat(int column) {
		return 0;
	}

	/**
	 * Returns the row's field for the integer columns listed in getType; ids held as long, such as
	 * id or studentId, are narrowed with an int cast, and text columns or indexes outside the
	 * switch give 0. The row comes from the inherited position, so the cursor must already sit on
	 * a valid row or the list lookup throws.
	 */
	@Override
	public int getInt(int column) {
		switch (column) {
		case 0:
			return (int)((AssignmentCard)rows.get(position)).id;
		// Columns 1-3 read the date object, which may be null, so each read is guarded by isNull.
		case 1:
			if (!isNull(column))
				return ((AssignmentCard)rows.get(position)).date.year;
		case 2:
			if (!isNull(column))
				return ((AssignmentCard)rows.get(position)).date.month;
		case 3:
			if (!isNull(column))
				return ((AssignmentCard)rows.get(position)).date.day;
		case 4:
			return ((AssignmentCard)rows.get(position)).week.year;
		case 5: 
			return ((AssignmentCard)rows.get(position)).week.month;
		case 6: 
			return ((AssignmentCard)rows.get(position)).week.day;
		case 7: 
			return ((AssignmentCard)rows.get(position)).confirmed;
		case 8: 
			return ((AssignmentCard)rows.get(position)).prayer;
		case 9: 
			return ((AssignmentCard)rows.get(position)).weekType;
		case 10: 
			return (int)((AssignmentCard)rows.get(position)).specialEventId;
		case 11: 
			return (int)((AssignmentCard)rows.get(position)).studentId;
		case 13: 
			return ((AssignmentCard)rows.get(position)).studentFavorite;
		case 14: 
			return (int)((AssignmentCard)rows.get(position)).congregationId;
		case 18: 
			return (int)((AssignmentCard)rows.get(position)).symposiumId;
		case 20: 
			return ((AssignmentCard)rows.get(position)).symposiumFavorite;
		case 21: 
			return (int)((AssignmentCard)rows.get(position)).chairmanId;
		case 23: 
			return ((AssignmentCard)rows.get(position)).chairmanFavorite;
		case 24: 
			return (int)((AssignmentCard)rows.get(position)).readerId;
		case 26: 
			return ((AssignmentCard)rows.get(position)).readerFavorite;
		case 27: 
			return (int)((AssignmentCard)rows.get(position)).prayerCId;
		case 29: 
			return ((AssignmentCard)rows.get(position)).prayerCFavorite;
		case 30: 
			return (int)((AssignmentCard)rows.get(position)).talkId;
		case 32: 
			return ((AssignmentCard)rows.get(position)).number;
		case 33: 
			return ((AssignmentCard)rows.get(position)).song;
		case 35: 
			return ((AssignmentCard)rows.get(position)).invitations;
		}
		return 0;
	}

	/**
	 * Same column mapping as getInt but without the int cast, so ids keep their full long value;
	 * the two switches must stay in step case for case.
	 */
	@Override
	public long getLong(int column) {
		switch (column) {
		case 0:
			return ((AssignmentCard)rows.get(position)).id;
		case 1:
			if (!isNull(column))
				return ((AssignmentCard)rows.get(position)).date.year;
		case 2:
			if (!isNull(column))
				return ((AssignmentCard)rows.get(position)).date.month;
		case 3:
			if (!isNull(column))
				return ((AssignmentCard)rows.get(position)).date.day;
		case 4:
			return ((AssignmentCard)rows.get(position)).week.year;
		case 5: 
			return ((AssignmentCard)rows.get(position)).week.month;
		case 6: 
			return ((AssignmentCard)rows.get(position)).week.day;
		case 7: 
			return ((AssignmentCard)rows.get(position)).confirmed;
		case 8: 
			return ((AssignmentCard)rows.get(position)).prayer;
		case 9: 
			return ((AssignmentCard)rows.get(position)).weekType;
		case 10: 
			return ((AssignmentCard)rows.get(position)).specialEventId;
		case 11: 
			return ((AssignmentCard)rows.get(position)).studentId;
		case 13: 
			return ((AssignmentCard)rows.get(position)).studentFavorite;
		case 14: 
			return ((AssignmentCard)rows.get(position)).congregationId;
		case 18: 
			return ((AssignmentCard)rows.get(position)).symposiumId;
		case 20: 
			return ((AssignmentCard)rows.get(position)).symposiumFavorite;
		case 21: 
			return ((AssignmentCard)rows.get(position)).chairmanId;
		case 23: 
			return ((AssignmentCard)rows.get(position)).chairmanFavorite;
		case 24: 
			return ((AssignmentCard)rows.get(position)).readerId;
		case 26: 
			return ((AssignmentCard)rows.get(position)).readerFavorite;
		case 27: 
			return ((AssignmentCard)rows.get(position)).prayerCId;
		case 29: 
			return ((AssignmentCard)rows.get(position)).prayerCFavorite;
		case 30: 
			return ((AssignmentCard)rows.get(position)).talkId;
		case 32: 
			return ((AssignmentCard)rows.get(position)).number;
		case 33: 
			return ((AssignmentCard)rows.get(position)).song;
		case 35: 
			return ((AssignmentCard)rows.get(position)).invitations;
		}
		return 0;
	}

	@Override
	public short getShort(int column) {
		return 0;
	}

	/**
	 * Any column isNull reports as missing yields null before the switch runs, so a row with
	 * symposiumId 0 returns null for columns 18-20. Numeric columns are converted with
	 * String.valueOf, so a song of 12 gives "12"; the four person-name columns (19, 22, 25, 28)
	 * return the stored string as it is.
	 */
	@Override
	public String getString(int column) {
		if (!isNull(column))
			switch (column) {
			case 0:
				return String.valueOf(((AssignmentCard)rows.get(position)).id);
			case 1:
				if (!isNull(column))
					return String.valueOf(((AssignmentCard)rows.get(position)).date.year);
			case 2:
				if (!isNull(column))
					return String.valueOf(((AssignmentCard)rows.get(position)).date.month);
			case 3:
				if (!isNull(column))
					return String.valueOf(((AssignmentCard)rows.get(position)).date.day);
			case 4:
				return String.valueOf(((AssignmentCard)rows.get(position)).week.year);
			case 5: 
				return String.valueOf(((AssignmentCard)rows.get(position)).week.month);
			case 6: 
				return String.valueOf(((AssignmentCard)rows.get(position)).week.day);
			case 7: 
				return String.valueOf(((AssignmentCard)rows.get(position)).confirmed);
			case 8: 
				return String.valueOf(((AssignmentCard)rows.get(position)).prayer);
			case 9: 
				return String.valueOf(((AssignmentCard)rows.get(position)).weekType);
			case 10: 
				return String.valueOf(((AssignmentCard)rows.get(position)).specialEventId);
			case 11: 
				return String.valueOf(((AssignmentCard)rows.get(position)).studentId);
			case 12: 
				return String.valueOf(((AssignmentCard)rows.get(position)).studentName);
			case 13: 
				return String.valueOf(((AssignmentCard)rows.get(position)).studentFavorite);
			case 14: 
				return String.valueOf(((AssignmentCard)rows.get(position)).congregationId);
			case 15: 
				return String.valueOf(((AssignmentCard)rows.get(position)).congregation);
			case 16: 
				return String.valueOf(((AssignmentCard)rows.get(position)).coordinator);
			case 17: 
				return String.valueOf(((AssignmentCard)rows.get(position)).contact);
			case 18: 
				return String.valueOf(((AssignmentCard)rows.get(position)).symposiumId);
			case 19: 
				return ((AssignmentCard)rows.get(position)).symposiumName;
			case 20: 
				return String.valueOf(((AssignmentCard)rows.get(position)).symposiumFavorite);
			case 21: 
				return String.valueOf(((AssignmentCard)rows.get(position)).chairmanId);
			case 22: 
				return ((AssignmentCard)rows.get(position)).chairmanName;
			case 23: 
				return String.valueOf(((AssignmentCard)rows.get(position)).chairmanFavorite);
			case 24: 
				return String.valueOf(((AssignmentCard)rows.get(position)).readerId);
			case 25: 
				return ((AssignmentCard)rows.get(position)).readerName;
			case 26: 
				return String.valueOf(((AssignmentCard)rows.get(position)).readerFavorite);
			case 27: 
				return String.valueOf(((AssignmentCard)rows.get(position)).prayerCId);
			case 28: 
				return ((AssignmentCard)rows.get(position)).prayerCName;
			case 29: 
				return String.valueOf(((AssignmentCard)rows.get(position)).prayerCFavorite);
			case 30: 
				return String.valueOf(((AssignmentCard)rows.get(position)).talkId);
			case 31: 
				return String.valueOf(((AssignmentCard)rows.get(position)).title);
			case 32: 
				return String.valueOf(((AssignmentCard)rows.get(position)).number);
			case 33: 
				return String.valueOf(((AssignmentCard)rows.get(position)).song);
			case 34: 
				return String.valueOf(((AssignmentCard)rows.get(position)).notes);
			case 35: 
				return String.valueOf(((AssignmentCard)rows.get(position)).invitations);
			}
		return null;
	}

	/**
	 * Chooses the type from the column index alone, without consulting isNull, so a missing value
	 * still reports INTEGER or STRING; only an index outside the lists gives FIELD_TYPE_NULL. The
	 * two lists cover 26 and 10 indexes, together all 36 columns, and must match the split between
	 * the numeric getters and getString.
	 */
	@Override
	public int getType(int column) {
		switch (column) {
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
		case 10:
		case 11:
		case 13:
		case 14:
		case 18:
		case 20:
		case 21:
		case 23:
		case 24:
		case 26:
		case 27:
		case 29:
		case 30:
		case 32:
		case 33:
		case 35:
			return Cursor.FIELD_TYPE_INTEGER;
		case 12:
		case 15:
		case 16:
		case 17:
		case 19:
		case 22:
		case 25:
		case 28:
		case 31:
		case 34:
			return Cursor.FIELD_TYPE_STRING;
		}
		return Cursor.FIELD_TYPE_NULL;
	}

	/**
	 * Maps each nullable column to a sentinel on the row: a null date for 1-3, a zero id for the
	 * id-keyed groups, zero for song and invitations, and StringUtils.isEmpty for the free-text
	 * fields. Columns 0 and 4-10, and any index outside these cases, are never null.
	 */
	@Override
	public boolean isNull(int column) {
		switch (column) {
		case 1: 
		case 2: case 3:
			return ((AssignmentCard)rows.get(position)).date == null;
		case 11: 
		case 13: 
			return ((AssignmentCard)rows.get(position)).studentId == 0;
		case 12: 
			return StringUtils.isEmpty(((AssignmentCard)rows.get(position)).studentName);
		case 14: 
			return ((AssignmentCard)rows.get(position)).congregationId == 0;
		case 15: 
			return StringUtils.isEmpty(((AssignmentCard)rows.get(position)).congregation);
		case 16: 
			return StringUtils.isEmpty(((AssignmentCard)rows.get(position)).coordinator);
		case 17: 
			return StringUtils.isEmpty(((AssignmentCard)rows.get(position)).contact);
		case 18: 
		case 19:
		case 20: 
			return ((AssignmentCard)rows.get(position)).symposiumId == 0;
		case 21: 
		case 22: 
		case 23: 
			return ((AssignmentCard)rows.get(position)).chairmanId == 0;
		case 24: 
		case 25: 
		case 26: 
			return ((AssignmentCard)rows.get(position)).readerId == 0;
		case 27: 
		case 28: 
		case 29: 
			return ((AssignmentCard)rows.get(position)).prayerCId == 0;
		// The talk number (32) follows talkId rather than its own value, whereas the title (31) is
		// null only when its own text is empty.
		case 30: 
		case 32: 
			return ((AssignmentCard)rows.get(position)).talkId == 0;
		case 31: 
			return StringUtils.isEmpty(((AssignmentCard)rows.get(position)).title);
		case 33: 
			return ((AssignmentCard)rows.get(position)).song == 0;
		case 34: 
			return StringUtils.isEmpty(((AssignmentCard)rows.get(position)).notes);
		case 35: 
			return ((AssignmentCard)rows.get(position)).invitations == 0;
		}
		return false;
	}

}
