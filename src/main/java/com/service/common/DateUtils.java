/*
 * Holds the app's date helpers around SimpleDate, a mutable value of year, zero-based month and
 * day. SimpleDate is read from bundles, cursors or typed text and goes through a GregorianCalendar
 * for arithmetic, weekdays and formatting. Its add and move methods change the date in place and
 * return it, so callers that must keep the original take a copy() first, as startOfWeek and
 * getWeekTitle do. TimeOfDay, ICalExporter and parseTime all read times through the one readTime
 * pattern. shiftForward and shiftBackward step a date by the period of a list selector type.
 */
package com.service.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.service.common.preferences.LanguagePreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.StringUtils;

/**
 * Dates as the app stores them: year, month from 0 (January) to 11 and day, in "Year", "Month"
 * and "Day" columns and keys (with a suffix such as "Ini" or "Week"). Weeks start on Monday.
 */
public class DateUtils {

	/**
	 * A date held as three plain ints, where day 0 marks it unset; every formatter below returns
	 * an empty string for an unset date.
	 */
	public static class SimpleDate {
		/** The stored weekday numbers, Sunday = 0 to Saturday = 6. */
		public enum Weekday {sunday, monday, tuesday, wednesday, thursday, friday, saturday}

		/**
		 * These fields are public and unchecked, and toCalendar rolls values that are out of range
		 * over, so month 12 of 2025 becomes January 2026.
		 */
		public int year, month, day;
		private boolean applied;

		/** An unset date (day 0). */
		public SimpleDate() {
		}

		public SimpleDate(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public SimpleDate(long millis) {
			this(new Date(millis));
		}

		/**
		 * Calendar.getInstance uses the default time zone, so the same instant can fall on
		 * different days on devices set to different zones.
		 */
		public SimpleDate(Date date) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			set(calendar);
		}

		public SimpleDate(Bundle bundle) {
			this(bundle, "");
		}

		/**
		 * A null bundle or absent keys leave the date unset, because Bundle.getInt returns 0 for a
		 * missing key; suffix "Ini" reads YearIni, MonthIni and DayIni.
		 */
		public SimpleDate(Bundle bundle, String suffix) {
			if (bundle != null)
				set(bundle.getInt("Year" + suffix), bundle.getInt("Month" + suffix), bundle.getInt("Day" + suffix));
		}

		public SimpleDate(Cursor cursor) {
			this(cursor, "");
		}

		public SimpleDate(Cursor cursor, String suffix) {
			// getColumnIndex gives -1 for a missing column, which the next constructor treats as
			// an unset date.
			this(cursor, cursor.getColumnIndex("Year" + suffix), cursor.getColumnIndex("Month" + suffix),
					cursor.getColumnIndex("Day" + suffix));
		}

		public SimpleDate(Cursor cursor, int yearColumn, int monthColumn, int dayColumn) {
			// Only the day column is tested for SQL NULL, and any missing column leaves the date
			// unset.
			if (yearColumn >= 0 && monthColumn >= 0 && dayColumn >= 0 && !cursor.isNull(dayColumn))
				set(cursor.getInt(yearColumn), cursor.getInt(monthColumn), cursor.getInt(dayColumn));
		}

		/**
		 * Reads typed text in the user's field order (two-digit years are 20xx, a missing year is
		 * this year) or an ISO "yyyy-mm-dd" date; other text gives an unset date.
		 */
		public SimpleDate(String text, Context context) {
			// Null or empty text leaves the date unset.
			if (StringUtils.isEmpty(text))
				return;
			// Splits on every run of non-digits, so "05/01/2025" and "05.01.2025" both give [05,
			// 01, 2025]; a leading non-digit makes parts[0] empty.
			String[] parts = text.trim().split("[^0-9]+");
			// The ISO form is tried before the user's field order, with the month shifted to
			// zero-based: "2025-3-7" gives 2025, 2, 7, and anything after the day, such as a time,
			// is ignored.
			if (text.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) {
				set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
				return;
			}
			// Only two or three numbers are accepted; any other count leaves the date unset.
			if (parts.length < 2 || parts.length > 3 || parts[0].isEmpty())
				return;
			// With two numbers the year is fixed to the current one; -1 marks a field that has not
			// been read yet, and i walks through parts.
			int y = parts.length == 3 ? -1 : today().year, m = -1, d = -1, i = 0;
			// Fields are taken from the numbers left to right in the user's order, and 'y' is
			// skipped when only two numbers were typed. For order d, M, y, the text "5/1/25" gives
			// day 5, month 0 and year 2025, and "5/1" gives 5 January of this year.
			for (char field : LanguagePreference.getDateFormatOrder(context)) {
				if (field == 'y' && parts.length < 3)
					continue;
				// Stops once the numbers run out, leaving the later fields at -1.
				if (i >= parts.length)
					break;
				// A run of digits too long for an int throws NumberFormatException here.
				int value = Integer.parseInt(parts[i++]);
				// Any value below 100 counts as a short year, so 3 gives 2003 and 99 gives 2099.
				if (field == 'y')
					y = value < 100 ? 2000 + value : value;
				else if (field == 'M')
					m = value - 1;
				else
					d = value;
			}
			// All three fields must have been read, and a day of 0 is refused because day 0 means
			// unset.
			if (y >= 0 && m >= 0 && d > 0)
				set(y, m, d);
		}

		private void set(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		private void set(Calendar calendar) {
			set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}

		/**
		 * Maps a Calendar weekday number to the enum and wraps other values: 1 gives sunday, 7
		 * saturday, 8 sunday again and 0 saturday. The double modulo keeps negative input in
		 * range.
		 */
		public static Weekday weekdayFromIndex(int calendarDay) {
			return Weekday.values()[((calendarDay - 1) % 7 + 7) % 7];
		}

		/**
		 * Day 0 is the only unset marker; year and month are not looked at.
		 */
		public boolean isUnset() {
			return day == 0;
		}

		public boolean isEmpty() {
			return isUnset();
		}

		/**
		 * Returns a new, separate date; take one before the in-place add and move methods when the
		 * original must stay unchanged.
		 */
		public SimpleDate copy() {
			return new SimpleDate(year, month, day);
		}

		/**
		 * Midnight in the default time zone; GregorianCalendar is lenient by default, so day 32 of
		 * January rolls into February.
		 */
		public Calendar toCalendar() {
			return new GregorianCalendar(year, month, day);
		}

		/** Days since 1970-01-01, free of time zones and daylight saving. */
		private long dayNumber() {
			// A UTC calendar has no daylight-saving shifts, so every day in it is exactly 86400000
			// ms long.
			GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// clear() drops the current time of day, which would otherwise stay in the fields that
			// set() does not touch.
			calendar.clear();
			calendar.set(year, month, day);
			// Midnight UTC is an exact multiple of a day, so the division leaves no remainder,
			// even for dates before 1970.
			return calendar.getTimeInMillis() / 86400000L;
		}

		public int daysTo(SimpleDate other) {
			// Counts whole days from this date to the other, so a clock change cannot cut a day
			// short: 2024-02-28 to 2024-03-01 gives 2, and the reverse gives -2.
			return (int) (other.dayNumber() - dayNumber());
		}

		public int daysBetween(SimpleDate other) {
			return daysTo(other);
		}

		public int compareDate(SimpleDate other) {
			// Compares year, then month, then day, and keeps only the sign, so callers get -1, 0
			// or 1 whatever the gap.
			int c = year != other.year ? year - other.year : month != other.month ? month - other.month : day - other.day;
			return Integer.signum(c);
		}

		public boolean sameAs(SimpleDate other) {
			// Returns false for null instead of letting compareDate throw.
			return other != null && compareDate(other) == 0;
		}

		/**
		 * isSameDate, isSameDay, matches and overlaps all give the same answer as sameAs.
		 */
		public boolean isSameDate(SimpleDate other) {
			return sameAs(other);
		}

		public boolean isSameDay(SimpleDate other) {
			return sameAs(other);
		}

		public boolean matches(SimpleDate other) {
			return sameAs(other);
		}

		public boolean overlaps(SimpleDate other) {
			return sameAs(other);
		}

		public boolean differsFrom(SimpleDate other) {
			// True for null, since sameAs is false for it.
			return !sameAs(other);
		}

		/** The same object counts as changed: a list holding the caller's date sees it shifted in place. */
		public boolean isDifferent(SimpleDate other) {
			return other == this || differsFrom(other);
		}

		public void markApplied() {
			applied = true;
		}

		/**
		 * isBefore, isAfter and isOnOrAfter go straight to compareDate, so a null date throws
		 * here, unlike sameAs.
		 */
		public boolean isBefore(SimpleDate other) {
			return compareDate(other) < 0;
		}

		public boolean isAfter(SimpleDate other) {
			return compareDate(other) > 0;
		}

		public boolean isOnOrAfter(SimpleDate other) {
			return compareDate(other) >= 0;
		}

		public SimpleDate addDays(int days) {
			return add(Calendar.DAY_OF_MONTH, days);
		}

		public SimpleDate addMonths(int months) {
			return add(Calendar.MONTH, months);
		}

		private SimpleDate add(int field, int amount) {
			// Changes this date in place and returns it for chaining. Calendar.add keeps the day
			// within the new month, so 2025-01-31 plus one month gives 2025-02-28.
			Calendar calendar = toCalendar();
			calendar.add(field, amount);
			set(calendar);
			return this;
		}

		/** Calendar.SUNDAY (1) to Calendar.SATURDAY (7). */
		public int getWeekdayIndex() {
			return toCalendar().get(Calendar.DAY_OF_WEEK);
		}

		public boolean isWeekend() {
			int weekday = getWeekdayIndex();
			return weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY;
		}

		/** Moves forward to the given weekday; a date already on it stays. */
		public SimpleDate setWeekday(Weekday weekday) {
			// A weekday's ordinal plus one is its Calendar number, and the difference is taken
			// forward modulo 7. Asking a Thursday (5) for monday (2) gives ((2 - 5) % 7 + 7) % 7 =
			// 4 days.
			return addDays(((weekday.ordinal() + 1 - getWeekdayIndex()) % 7 + 7) % 7);
		}

		public SimpleDate moveBackToMonday() {
			// Steps back 0 days from Monday (2), 6 days from Sunday (1) and 5 days from Saturday
			// (7), so a week runs from Monday to Sunday.
			return addDays(-((getWeekdayIndex() + 5) % 7));
		}

		/** School years start in September (month 8). */
		public int getSchoolYear() {
			// October 2024 gives 2024, and March 2025 also gives 2024.
			return month >= 8 ? year : year - 1;
		}

		public void saveToBundle(Bundle bundle, String suffix) {
			// Writes the keys that the Bundle constructor reads back with the same suffix; an
			// unset date is stored with day 0 and reads back unset.
			bundle.putInt("Year" + suffix, year);
			bundle.putInt("Month" + suffix, month);
			bundle.putInt("Day" + suffix, day);
		}

		public void saveToBundle(Bundle bundle) {
			saveToBundle(bundle, "");
		}

		public void saveTo(Bundle bundle) {
			saveToBundle(bundle);
		}

		public void putIntoIntent(Intent intent) {
			// Uses the unsuffixed names that the single-argument Bundle constructor reads.
			intent.putExtra("Year", year);
			intent.putExtra("Month", month);
			intent.putExtra("Day", day);
		}

		private String pattern(String pattern) {
			// Locale.US keeps the digits ASCII whatever the user's language, so file names and
			// compact dates keep one fixed form.
			return isUnset() ? "" : new SimpleDateFormat(pattern, Locale.US).format(toCalendar().getTime());
		}

		public String toCompactDate() {
			// For example 20250105; ICalExporter writes this form for DATE values.
			return pattern("yyyyMMdd");
		}

		public String toFileName() {
			// For example 2025-01-05, which toString also returns.
			return pattern("yyyy-MM-dd");
		}

		public String toContactDateString() {
			return pattern("yyyy-MM-dd");
		}

		/** The short date in the format chosen in the settings, else the system's. */
		public String formatDate(Context context) {
			return isUnset() ? "" : getDateFormat(context).format(toCalendar().getTime());
		}

		public String format(Context context) {
			return formatDate(context);
		}

		public String toDisplayString(Context context) {
			return formatDate(context);
		}

		private String formatWith(Context context, int flags) {
			// Passes the local-midnight instant to the system formatter, which shows it in the
			// same default zone, so the same day comes back.
			return isUnset() ? "" : android.text.format.DateUtils.formatDateTime(context, toCalendar().getTimeInMillis(), flags);
		}

		public String getLongWeekdayName(Context context) {
			// getWeekdayIndex gives the Calendar number (1 to 7) that the static name lookups
			// expect.
			return isUnset() ? "" : getWeekdayLong(context, getWeekdayIndex());
		}

		public String getShortWeekdayName(Context context) {
			return isUnset() ? "" : getDayOfWeekName(context, getWeekdayIndex());
		}

		public String getMonthYearText(Context context) {
			return formatWith(context, android.text.format.DateUtils.FORMAT_SHOW_DATE
					| android.text.format.DateUtils.FORMAT_NO_MONTH_DAY | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
		}

		public String getDateText(Context context) {
			return formatWith(context, android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
					| android.text.format.DateUtils.FORMAT_SHOW_DATE);
		}

		/** The Monday to Sunday span of the week. */
		public String getWeekTitle(Context context) {
			if (isUnset())
				return "";
			// Works on a copy, so this date is not moved back to Monday.
			SimpleDate monday = copy().moveBackToMonday();
			return android.text.format.DateUtils.formatDateRange(context, monday.toCalendar().getTimeInMillis(),
					monday.copy().addDays(6).toCalendar().getTimeInMillis() + 1, android.text.format.DateUtils.FORMAT_SHOW_DATE
							| android.text.format.DateUtils.FORMAT_SHOW_YEAR);
		}

		@Override
		public String toString() {
			return toFileName();
		}
	}

	/** Minutes from midnight; "HH:mm" text, with hours past 23 when the sum runs past midnight. */
	public static class TimeOfDay {
		private int minutes;

		public TimeOfDay(int hours, int minutes) {
			// Hours and minutes are simply summed, so 1 hour and 90 minutes give 150 minutes.
			this.minutes = hours * 60 + minutes;
		}

		/** Unreadable text gives 00:00. */
		public TimeOfDay(String text) {
			int[] parsed = readTime(text);
			if (parsed != null)
				minutes = parsed[0] * 60 + parsed[1];
		}

		public int toMinutes() {
			return minutes;
		}

		public void addMinutes(int hours, int minutes) {
			// Adds without wrapping: 23:30 plus 1 hour gives 1470 minutes, shown as 24:30.
			this.minutes += hours * 60 + minutes;
		}

		public boolean isZero() {
			return minutes == 0;
		}

		public boolean isAtOrAfter(TimeOfDay other) {
			return minutes >= other.minutes;
		}

		public String toHourMinuteString() {
			// Each field has two digits in Locale.US, so 545 minutes give 09:05.
			return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
		}
	}

	/** A period filter: the date and the selector type of the lists (0 day, 1 month, 4 year, ...). */
	public static class DateChange {
		public final SimpleDate from;
		public final SimpleDate to;
		public final int type;

		public DateChange(SimpleDate from, int type) {
			// The end date stays unset when only a start is given.
			this(from, new SimpleDate(), type);
		}

		public DateChange(SimpleDate from, SimpleDate to, int type) {
			this.from = from;
			this.to = to;
			this.type = type;
		}
	}

	/** Builds an iCalendar (RFC 5545) file with one event per added entry. */
	public static class ICalExporter {
		/**
		 * Events are written in the order they were added.
		 */
		private final List<CalendarEvent> events = new ArrayList<CalendarEvent>();

		/**
		 * Built by addEvent; the setters return the event so calls can be chained.
		 */
		public static class CalendarEvent {
			private final String uid;
			private final SimpleDate date;
			/**
			 * Kept as typed and read by readTime only when the file is written; unreadable text
			 * makes the event last the whole day.
			 */
			private final String time;
			/**
			 * Null until setEnd is called, and only then is DTEND written.
			 */
			private SimpleDate endDate;
			private String endTime, summary, description, location;

			CalendarEvent(String uid, SimpleDate date, String time) {
				this.uid = uid;
				// Copies the date, so later in-place changes to the caller's SimpleDate do not
				// move the event.
				this.date = date.copy();
				this.time = time;
			}

			public CalendarEvent setEnd(SimpleDate date, String time) {
				endDate = date.copy();
				endTime = time;
				return this;
			}

			public CalendarEvent setSummary(String summary) {
				this.summary = summary;
				return this;
			}

			public CalendarEvent setDescription(String description) {
				this.description = description;
				return this;
			}

			public CalendarEvent setLocation(String location) {
				this.location = location;
				return this;
			}
		}

		/** The id and type make the event's UID, so a new export updates the same events. */
		public CalendarEvent addEvent(long id, int type, SimpleDate date, String time) {
			// Type 2 and id 15 give "2-15", which is written as UID 2-15@ followed by the package
			// name.
			CalendarEvent event = new CalendarEvent(type + "-" + id, date, time);
			events.add(event);
			return event;
		}

		public Uri exportToFile(Context context, File file) throws IOException {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			// The writer is closed in finally, so the file is released even when writing fails,
			// and the exception still reaches the caller.
			try {
				write(writer, context.getPackageName());
			} finally {
				writer.close();
			}
			// The authority is the package name plus ".provider"; FileProvider.getUriForFile
			// throws IllegalArgumentException when no path set up for that provider covers the
			// file.
			return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
		}

		private void write(Writer writer, String domain) throws IOException {
			SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
			// The literal Z marks UTC, so the formatter must use the UTC zone; one stamp is shared
			// by every event in the file.
			stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
			String now = stamp.format(new Date());
			line(writer, "BEGIN:VCALENDAR");
			line(writer, "VERSION:2.0");
			// The package name also serves as the product id and as the domain part of each UID.
			line(writer, "PRODID:-//" + domain + "//Schedule//EN");
			for (CalendarEvent event : events) {
				line(writer, "BEGIN:VEVENT");
				line(writer, "UID:" + event.uid + "@" + domain);
				line(writer, "DTSTAMP:" + now);
				// dateTime supplies its own separator, giving either ";VALUE=DATE:20250105" or
				// ":20250105T093000".
				line(writer, "DTSTART" + dateTime(event.date, event.time));
				if (event.endDate != null)
					line(writer, "DTEND" + dateTime(event.endDate, event.endTime));
				text(writer, "SUMMARY", event.summary);
				text(writer, "DESCRIPTION", event.description);
				text(writer, "LOCATION", event.location);
				line(writer, "END:VEVENT");
			}
			line(writer, "END:VCALENDAR");
		}

		/** Local (floating) time, or the whole day when there is no readable time. */
		private static String dateTime(SimpleDate date, String time) {
			int[] parsed = readTime(time);
			// There is no Z suffix and no TZID, so calendar apps show the time in their own zone.
			return parsed == null ? ";VALUE=DATE:" + date.toCompactDate()
					: String.format(Locale.US, ":%sT%02d%02d00", date.toCompactDate(), parsed[0], parsed[1]);
		}

		private static void text(Writer writer, String name, String value) throws IOException {
			// Null or empty values write no property line at all. Backslashes are escaped first so
			// the backslashes added before ';' and ',' are not doubled; CR is dropped and LF
			// becomes a backslash followed by n.
			if (!StringUtils.isEmpty(value))
				line(writer, name + ":" + value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
						.replace("\r", "").replace("\n", "\\n"));
		}

		/** Lines end in CRLF and are folded after 75 characters. */
		private static void line(Writer writer, String line) throws IOException {
			// The first segment takes 75 characters and each later one 74, because the leading
			// space of a folded line brings it to 75 as well: a 160-character line is written as
			// 75, 74 and 11.
			int start = 0, width = 75;
			while (line.length() - start > width) {
				writer.write(line, start, width);
				writer.write("\r\n ");
				start += width;
				width = 74;
			}
			writer.write(line.substring(start));
			writer.write("\r\n");
		}
	}

	/**
	 * An hour of one or two digits, then optional minutes of exactly two digits after ':', '.',
	 * 'h' or nothing, then an optional a or p marker with optional dots and m; spaces are allowed
	 * between the parts.
	 */
	private static final Pattern TIME = Pattern.compile(
			"\\s*(\\d{1,2})(?:\\s*[:.hH]?\\s*(\\d{2}))?\\s*(?:([aApP])\\.?\\s*[mM]?\\.?)?\\s*");

	/** Hour and minute of "9", "0930", "9:30", "9.30", "9h30" or "9:30 pm"; null when unreadable. */
	private static int[] readTime(String text) {
		if (text == null)
			return null;
		Matcher matcher = TIME.matcher(text);
		if (!matcher.matches())
			return null;
		// "930" matches with hour 9 and minute 30 once the regex backs off from a two-digit hour.
		int hour = Integer.parseInt(matcher.group(1));
		int minute = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
		if (matcher.group(3) != null) {
			if (hour < 1 || hour > 12)
				return null;
			// With a marker, 12 am gives 0, 12 pm gives 12 and 9 pm gives 21; hour 0 and hours 13
			// to 99 are refused when a marker is present.
			hour = hour % 12 + (Character.toLowerCase(matcher.group(3).charAt(0)) == 'p' ? 12 : 0);
		}
		// Without a marker, "24" and "9:75" are both refused.
		return hour > 23 || minute > 59 ? null : new int[]{hour, minute};
	}

	/** The typed time as "HH:mm", or null when it is not a time. */
	public static String parseTime(String text, Context context) {
		int[] parsed = readTime(text);
		// Gives the text one form, so "9:30 pm" returns "21:30" and "9h05" returns "09:05".
		return parsed == null ? null : new TimeOfDay(parsed[0], parsed[1]).toHourMinuteString();
	}

	public static SimpleDate today() {
		// Today in the default time zone.
		return new SimpleDate(new Date());
	}

	public static SimpleDate startOfWeek(SimpleDate date) {
		return date.copy().moveBackToMonday();
	}

	public static SimpleDate currentWeekStart() {
		return startOfWeek(today());
	}

	public static long nowUnixSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	public static DateFormat getDateFormat(Context context) {
		String pattern = LanguagePreference.getDateFormatPattern(context);
		return pattern != null ? new SimpleDateFormat(pattern, Locale.getDefault())
				: android.text.format.DateFormat.getDateFormat(context);
	}

	public static String formatDateTime(long millis) {
		// Uses the default locale and time zone, with the short style for both date and time.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
	}

	/** Long weekday name of Calendar.SUNDAY (1) to Calendar.SATURDAY (7). */
	public static String getWeekdayLong(Context context, int calendarDay) {
		// DateFormatSymbols arrays are indexed by Calendar numbers 1 to 7 and leave index 0 empty,
		// so weekdayOf first wraps the argument into 1 to 7.
		return DateFormatSymbols.getInstance().getWeekdays()[weekdayOf(calendarDay)];
	}

	public static String getDayOfWeekName(Context context, int calendarDay) {
		return DateFormatSymbols.getInstance().getShortWeekdays()[weekdayOf(calendarDay)];
	}

	private static int weekdayOf(int calendarDay) {
		// Through weekdayFromIndex, 8 gives 1 and 0 gives 7.
		return SimpleDate.weekdayFromIndex(calendarDay).ordinal() + 1;
	}

	public static String getMonthName(Context context, int month) {
		// "LLLL" is the stand-alone full month name; day 1 of 2000 exists in every month, so month
		// 0 gives January's name.
		return new SimpleDateFormat("LLLL", Locale.getDefault()).format(new SimpleDate(2000, month, 1).toCalendar().getTime());
	}

	public static void showDatePicker(Context context, DatePickerDialog.OnDateSetListener listener, SimpleDate date) {
		// DatePickerDialog takes a zero-based month, the same way SimpleDate stores it.
		DatePickerDialog dialog = new DatePickerDialog(context, listener, date.year, date.month, date.day);
		dialog.getDatePicker().setFirstDayOfWeek(LanguagePreference.getFirstDayOfWeek(context));
		dialog.show();
	}

	/** Moves the date one period of the selector type (see DateChange) forward. */
	public static void shiftForward(SimpleDate date, int type) {
		shift(date, type, 1);
	}

	public static void shiftBackward(SimpleDate date, int type) {
		shift(date, type, -1);
	}

	private static void shift(SimpleDate date, int type, int direction) {
		// Changes the date in place: type 0 steps a day, 2 three months, 3 six months, 4 and 5 a
		// year, 8 two months and any other type one month. Shifting 2025-01-31 forward by type 2
		// gives 2025-04-30.
		switch (type) {
			case 0:
				date.addDays(direction);
				break;
			case 2:
				date.addMonths(3 * direction);
				break;
			case 3:
				date.addMonths(6 * direction);
				break;
			case 4:
			case 5:
				date.addMonths(12 * direction);
				break;
			case 8:
				date.addMonths(2 * direction);
				break;
			default:
				date.addMonths(direction);
		}
	}
}
