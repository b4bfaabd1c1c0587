/*
 * Checks the shared date helpers, typed time and date parsing, PIN encryption and iCalendar
 * export, all under Robolectric with the application context. SimpleDate months are zero-based
 * throughout, so (2024, 0, 31) is 31 January. The parsing test commits "prefDateFormat" to the
 * default preferences before each parse, so how a date text is read depends on what was committed
 * just before it. The PIN test stores the ciphertext and salt in a private preferences file and
 * reads them back the way the app would. The calendar test writes a real file to the cache folder
 * and inspects its raw text.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.service.common.DateUtils.SimpleDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.security.AesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/** The date, time, PIN and calendar-file rules that the schedules, reminders and exports rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	/**
	 * Every test in this class uses the Robolectric application for preferences, resources and the
	 * cache directory.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Joins the three parts into one string so a failing check shows year, month and day together
	 * instead of stopping at the first one that differs.
	 */
	private static void assertDate(int year, int month, int day, SimpleDate date) {
		assertEquals(year + "-" + month + "-" + day, date.year + "-" + date.month + "-" + date.day);
	}

	@Test
	public void dateArithmeticAndWeekStarts() {
		// Adding a month to 31 January clamps to the last day of February, which is the 29th in
		// the leap year 2024, instead of rolling over into March.
		assertDate(2024, 1, 29, new SimpleDate(2024, 0, 31).addMonths(1));
		// 31 December plus one day crosses into month 0 of the next year.
		assertDate(2024, 0, 1, new SimpleDate(2023, 11, 31).addDays(1));
		// 2024 is a leap year, so 1 January 2024 to 1 January 2025 spans 366 days.
		assertEquals(366, new SimpleDate(2024, 0, 1).daysTo(new SimpleDate(2025, 0, 1)));
		// daysTo is signed: going back from 31 March to 29 March gives -2.
		assertEquals(-2, new SimpleDate(2024, 2, 31).daysTo(new SimpleDate(2024, 2, 29)));

		// 8 September 2024, a Sunday.
		SimpleDate sunday = new SimpleDate(2024, 8, 8);
		assertEquals(Calendar.SUNDAY, sunday.getWeekdayIndex());
		// Weeks start on Monday and a Sunday belongs to the week before it, so Sunday 8 September
		// maps to Monday 2 September; the next line shows that a Monday maps to itself.
		assertDate(2024, 8, 2, DateUtils.startOfWeek(sunday));
		assertDate(2024, 8, 2, DateUtils.startOfWeek(new SimpleDate(2024, 8, 2)));
		// startOfWeek leaves its argument unchanged.
		assertDate(2024, 8, 8, sunday);
		// setWeekday moves within the Monday-started week, so Monday 2 becomes Saturday 7, and a
		// Saturday built from Calendar.SATURDAY stays where it is.
		assertDate(2024, 8, 7, new SimpleDate(2024, 8, 2).setWeekday(SimpleDate.Weekday.saturday));
		assertDate(2024, 8, 7, new SimpleDate(2024, 8, 7).setWeekday(SimpleDate.weekdayFromIndex(Calendar.SATURDAY)));
		assertTrue(sunday.isWeekend());

		// The school year changes on 1 September: that day counts as 2024, while 31 August 2024
		// still belongs to 2023.
		assertEquals(2024, new SimpleDate(2024, 8, 1).getSchoolYear());
		assertEquals(2023, new SimpleDate(2024, 7, 31).getSchoolYear());
		SimpleDate year = new SimpleDate(2024, 1, 29);
		// shiftForward changes the date in place; starting from 29 February 2024, it lands on 28
		// February 2025, because 2025 has no leap day.
		DateUtils.shiftForward(year, 4);
		assertDate(2025, 1, 28, year);
		// The no-argument constructor gives the unset date, which the database tests pass wherever
		// a date is left empty.
		assertTrue(new SimpleDate().isUnset());
	}

	@Test
	public void typedTimesAndDatesAreRead() {
		// Accepted forms: a bare hour "9" becomes 09:00, three digits "930" become 09:30, "9.30
		// pm" adds 12 hours to give 21:30, and "12:15am" maps hour 12 to 00. An out-of-range hour
		// or non-numeric text yields null rather than an exception.
		assertEquals("09:00", DateUtils.parseTime("9", context));
		assertEquals("09:30", DateUtils.parseTime("930", context));
		assertEquals("21:30", DateUtils.parseTime("9.30 pm", context));
		assertEquals("00:15", DateUtils.parseTime("12:15am", context));
		assertNull(DateUtils.parseTime("25:00", context));
		assertNull(DateUtils.parseTime("soon", context));

		TimeOfDay start = new TimeOfDay("09:00"), end = new TimeOfDay("10:30");
		// The difference is 630 - 540 = 90 minutes, so 10:30 plus 90 minutes gives 12:00.
		end.addMinutes(0, end.toMinutes() - start.toMinutes());
		assertEquals("12:00", end.toHourMinuteString());
		// isAtOrAfter is true on equality.
		assertTrue(end.isAtOrAfter(new TimeOfDay(12, 0)));
		// Unreadable text builds a zero time instead of throwing.
		assertTrue(new TimeOfDay("later").isZero());

		// With format "1", "05/01/25" is read day first, and the two-digit year becomes 2025,
		// which gives 5 January. With format "3", "05/01/2025" is read month first, which gives 1
		// May. The ISO text is read correctly under that same setting.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("prefDateFormat", "1").commit();
		assertDate(2025, 0, 5, new SimpleDate("05/01/25", context));
		prefs.edit().putString("prefDateFormat", "3").commit();
		assertDate(2025, 4, 1, new SimpleDate("05/01/2025", context));
		assertDate(2024, 1, 29, new SimpleDate("2024-02-29", context));
		// Unreadable date text gives the unset date.
		assertTrue(new SimpleDate("tomorrow", context).isUnset());
	}

	@Test
	public void pinSurvivesStorageAndOnlyItsSaltOpensIt() throws Exception {
		// The PIN lives in the private "PREF_SECURITY" preferences as a "password" ciphertext with
		// its "salt" stored beside it.
		SharedPreferences prefs = context.getSharedPreferences("PREF_SECURITY", Context.MODE_PRIVATE);
		String salt = AesUtil.randomToken();
		prefs.edit().putString("password", AesUtil.encrypt(salt, "2580")).putString("salt", salt).commit();

		// decrypt takes the salt first and the ciphertext second, and recovers the original PIN.
		assertEquals("2580", AesUtil.decrypt(prefs.getString("salt", null), prefs.getString("password", null)));
		// Encrypting the same PIN with the same salt twice gives different text, so a PIN cannot
		// be checked by re-encrypting it and comparing strings; the check has to go through
		// decrypt.
		assertNotEquals(prefs.getString("password", null), AesUtil.encrypt(salt, "2580"));
		// A wrong salt must raise GeneralSecurityException rather than return some other text.
		try {
			AesUtil.decrypt(AesUtil.randomToken(), prefs.getString("password", null));
			fail("another salt opened the PIN");
		} catch (java.security.GeneralSecurityException expected) {
		}
	}

	@Test
	public void calendarFileHoldsOneEventPerEntry() throws Exception {
		DateUtils.ICalExporter exporter = new DateUtils.ICalExporter();
		SimpleDate sunday = new SimpleDate(2025, 0, 5);
		// Twelve copies of a 13-character phrase make 156 characters, more than the 75-character
		// line limit, so export has to fold this value.
		StringBuilder longPlace = new StringBuilder();
		for (int i = 0; i < 12; i++)
			longPlace.append("Kingdom Hall ");
		// This event has a start time and an end time; the second event has a null time, which
		// makes it all-day. Its summary comma and description newline need escaping.
		exporter.addEvent(7, 2, sunday, "19:30").setEnd(sunday, "21:00").setSummary("Talk, hall A")
				.setDescription("Speaker\nReader").setLocation(longPlace.toString());
		exporter.addEvent(8, 0, new SimpleDate(2025, 0, 6), null).setSummary("Service");

		File file = new File(context.getCacheDir(), "test.ics");
		// FileProvider keeps the roots of the first test that used it, and each test has its own data folder
		org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
		// The FileProvider cache is reset first, so the provider resolves its roots against this
		// test's data folder.
		exporter.exportToFile(context, file);
		String ics = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

		// Every line ends in CRLF, and the calendar wrapper encloses the events.
		assertTrue(ics.startsWith("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"));
		assertTrue(ics.endsWith("END:VEVENT\r\nEND:VCALENDAR\r\n"));
		// Splitting on the event start marker gives one piece more than there are events: 3 pieces
		// for 2 events.
		assertEquals(3, ics.split("BEGIN:VEVENT").length);
		// Timed events are written as local date-times with no zone suffix; the null-time event
		// gets a DATE value.
		assertTrue(ics.contains("\r\nDTSTART:20250105T193000\r\nDTEND:20250105T210000\r\n"));
		assertTrue(ics.contains("\r\nDTSTART;VALUE=DATE:20250106\r\n"));
		// For addEvent(7, 2, ...) the UID starts "2-7@", with the second argument before the
		// first.
		assertTrue(ics.contains("\r\nUID:2-7@"));
		// Commas are escaped as "\," and newlines as the two characters "\n".
		assertTrue(ics.contains("\r\nSUMMARY:Talk\\, hall A\r\n"));
		assertTrue(ics.contains("\r\nDESCRIPTION:Speaker\\nReader\r\n"));
		// No physical line may exceed 75 characters.
		for (String line : ics.split("\r\n"))
			assertFalse(line, line.length() > 75);
		// Removing each CRLF followed by a space undoes the folding and must restore the full
		// location text.
		assertTrue(ics.replace("\r\n ", "").contains("LOCATION:" + longPlace + "\r\n"));
	}
}
