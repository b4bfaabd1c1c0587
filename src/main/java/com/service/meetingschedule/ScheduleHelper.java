package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;

import com.service.common.DateUtils.SimpleDate;

import app.util.StringUtils;

/**
 * Texts of the midweek parts, the halls and the schedule periods, shared by the lists, the
 * exports and the editors.
 */
public abstract class ScheduleHelper {

	/**
	 * A student part (0 other, 5 discussion, 10 Bible reading, 20 to 70 the field ministry parts,
	 * named as before 2019 for older dates) or, when negative, a meeting role by its drawer code.
	 */
	public static String getAssignmentName(Context context, int assignment, SimpleDate date) {
		// A null or unset date names the parts as from 2019 on; only a set year below 2019 picks
		// the older names.
		boolean before2019 = date != null && !date.isUnset() && date.year < 2019;
		int id;
		switch (assignment) {
			case 0: id = R.string.other; break;
			case 5: id = R.string.Discussion; break;
			case 10: id = R.string.Student_obj1; break;
			case 20: id = before2019 ? R.string.Student_obj2 : R.string.assignment_asm1; break;
			// Codes 30, 40 and 50 share one name in both naming schemes.
			case 30: case 40: case 50: id = before2019 ? R.string.ReturnVisit : R.string.assignment_asm2; break;
			case 60: id = before2019 ? R.string.Student_obj3 : R.string.assignment_asm3; break;
			case 65: id = R.string.Student_obj5; break;
			case 66: id = R.string.qual_explaining; break;
			case 70: id = R.string.Student_obj0; break;
			case -250: id = R.string.Prayers; break;
			case -260: id = R.string.chairman_lamm; break;
			case -270: id = R.string.treasures; break;
			case -280: id = R.string.GemsTalk; break;
			case -290: id = R.string.drawer_counselors; break;
			case -400: id = R.string.living_as_christians; break;
			case -410: id = R.string.congregation_bs; break;
			case -420: id = R.string.reader_bs; break;
			case -430: id = R.string.ChairmanMain; break;
			case -440: id = R.string.ReaderWatchtowerStudy; break;
			case -450: id = R.string.txtSpeaker; break;
			// Unknown codes give an empty text rather than failing, so callers must accept "".
			default: return "";
		}
		return context.getString(id);
	}

	/** The part of the column; an "other" part shows its own text (column OtherTxt with the suffix) when it has one. */
	public static String getAssignmentText(Context context, Cursor cursor, int columnIndex, SimpleDate date, String suffix) {
		int assignment = cursor.getInt(columnIndex);
		int otherColumn = cursor.getColumnIndex("OtherTxt".concat(suffix));
		// Only an "other" part (code 0) with a non-empty OtherTxt column shows its own text; a
		// cursor without that column gives index -1 and falls back to the name.
		if (assignment == 0 && otherColumn >= 0 && !StringUtils.isEmpty(cursor.getString(otherColumn)))
			return cursor.getString(otherColumn);
		return getAssignmentName(context, assignment, date);
	}

	public static String getAssignmentText(Context context, Cursor cursor, int columnIndex) {
		// The date comes from the cursor's own row, and the empty suffix reads the plain OtherTxt
		// column.
		return getAssignmentText(context, cursor, columnIndex, new SimpleDate(cursor), "");
	}

	/** 0 the main hall, 1 and 2 the auxiliary classrooms. */
	public static String getHallName(Context context, int hall) {
		// Any value but 1 or 2, negatives included, names the main hall.
		return context.getString(hall == 2 ? R.string.hallB : hall == 1 ? R.string.hallA : R.string.hall_main);
	}

	/** The title followed by the part's minutes, when it has any. */
	public static String formatTitleWithTime(Context context, String title, int minutes) {
		// Zero or negative minutes leave the title without a time.
		if (minutes <= 0)
			return title;
		return StringUtils.joinWithSpace(title, "(" + context.getString(R.string.strScheduleTimeMinutes, String.valueOf(minutes)) + ")");
	}

	/**
	 * Names the period a schedule list shows, with the period types of DatabaseAdapter.rangeWhere:
	 * 0 the date's week, 1 its month, 2 and 3 the two or five months up to it, 4 its year, 5 its
	 * service year (September to August); any other type (all weeks) gives an empty text.
	 */
	public static String buildScheduleSubtitle(Context context, SimpleDate date, int option) {
		switch (option) {
			case 0: return date.formatDate(context);
			case 1: return date.getMonthYearText(context);
			case 2:
			case 3:
				// Shifting the start rather than date keeps date as the end of the range; for
				// example, option 2 on a May date shows "March - May".
				SimpleDate start = date.copy();
				start.addMonths(option == 2 ? -2 : -5);
				return start.getMonthYearText(context) + " - " + date.getMonthYearText(context);
			case 4: return String.valueOf(date.year);
			case 5:
				// With month 8 as September, a date in September 2024 gives "2024/2025" and one in
				// August 2024 gives "2023/2024".
				int first = date.month >= 8 ? date.year : date.year - 1;
				return first + "/" + (first + 1);
			default: return "";
		}
	}
}
