/*
 * Lets the user edit the midweek meeting parts of each week of one month, with one tab per week
 * and a first tab that picks the month and weekday. onCreate fixes the month and weekday, builds
 * the pager and calls reload, which fills the days array with one MeetingDay per week that falls
 * in the month. The week fragments read and change those MeetingDay objects through getDay and the
 * add, remove and count setters, and they share the days array indexed by tab id. save then writes
 * every loaded week back to the database; the options menu runs it, opens the meeting-parts
 * screen, exports slips or cancels.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.db.TabPagerAdapter;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.meetingschedule.DayScheduleFragment.AssignmentData;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

/**
 * The weekly editor of the midweek meeting: the first tab picks the month and the meeting's
 * weekday, the others hold each meeting of that month with its student parts, living parts and
 * auxiliary classrooms. Saving writes the parts of every week (a new part in the main hall and in
 * each classroom) and the week's classrooms and living parts. A "Year/Month/Day" extra picks the
 * month, today by default.
 */
public class ScheduleActivity extends AppCompatActivity {

	/**
	 * A month holds at most five dates of one weekday, so five week tabs follow the meeting tab.
	 */
	private static final int WEEKS = 5;

	/** One week being edited; ids hold the database row of each assignment, 0 for a new one. */
	public static class MeetingDay {
		/**
		 * livingCount starts at 1 and classCount is replaced in loadDay, so a week with no stored
		 * meeting row still has usable defaults.
		 */
		public int weekType, livingCount = 1, classCount, living1Time, living2Time, living3Time, songStart, songMiddle,
				songEnd;
		public boolean hasAssignments = true;
		public String living1Title, living2Title, living3Title, titleTreasures, titleBibleReading;
		public List<AssignmentData> assignments = new ArrayList<>();
		/**
		 * Stays 0 when no meeting row exists for the week; save then inserts one instead of
		 * updating.
		 */
		long meetingId;
		/**
		 * ids runs parallel to assignments, index for index; removedIds collects only ids of rows
		 * that already exist in the database.
		 */
		final List<Long> ids = new ArrayList<>(), removedIds = new ArrayList<>();
	}

	/**
	 * Both arrays are sized WEEKS + 1 so the index equals the tab id; slot 0 belongs to the
	 * meeting tab and stays null.
	 */
	private final MeetingDay[] days = new MeetingDay[WEEKS + 1];
	private final DayScheduleFragment[] dayFragments = new DayScheduleFragment[WEEKS + 1];
	private TabPagerAdapter pager;
	private SimpleDate month, firstWeek;
	/** The meeting's weekday, 0 Monday to 6 Sunday. */
	private int meetingIndex;

	/** Asks before a weekend meeting is kept on a weekday; OK runs the listener. Returns whether it asked. */
	public static boolean showMidweekPrompt(Context context, DialogInterface.OnClickListener listener) {
		return showWarning(context, R.string.screens1_not_weekend, listener);
	}

	/** Asks before a midweek meeting or part is kept on a weekend day. */
	public static boolean showMidweekWarning(Context context, DialogInterface.OnClickListener listener) {
		return showWarning(context, R.string.screens1_on_weekend, listener);
	}

	/**
	 * Always returns true once the dialog is shown; the dialog does not block, so the caller's
	 * action runs later from the OK listener.
	 */
	private static boolean showWarning(Context context, int message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(R.string.warning)
				.setMessage(StringUtils.joinLines(context.getString(message), context.getString(R.string.confirmContinue)))
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}

	/** The weekday of the midweek meeting time in force on the date, or the one already chosen. */
	public static int getWeekdayOffset(ScheduleActivity activity, SimpleDate date) {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
		Cursor cursor = null;
		try {
			db.setDefaultOrder();
			cursor = db.getMidweekSchedule(date, false);
			if (cursor != null && cursor.isFirst())
				return (cursor.getInt(cursor.getColumnIndexOrThrow("DayOfWeek")) + 6) % 7;
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		// Called from onCreate before meetingIndex is assigned, so with no schedule row the result
		// there is 0, Monday.
		return activity.meetingIndex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved state wins over the intent extras, so a recreated activity keeps the month chosen
		// in the meeting tab.
		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		month = state != null && state.containsKey("Year") ? new SimpleDate(state) : DateUtils.today();
		// month and meetingIndex are set before the pager exists because createFragment reads
		// both.
		meetingIndex = savedInstanceState != null ? savedInstanceState.getInt("MeetingIndex") : getWeekdayOffset(this, month);
		super.onCreate(savedInstanceState);
		AppUtils.setTitleAndLanguage(this, R.string.Meeting_midweek_schedule);
		setContentView(R.layout.schedule_week_editor);
		pager = new TabPagerAdapter(this, (ViewPager) findViewById(R.id.pager)) {
			@Override
			public Fragment createFragment(int tabId) {
				if (tabId == 0) {
					MeetingFragment fragment = new MeetingFragment();
					// The fragment gets a copy, so its edits reach month only through
					// onDateChanged.
					fragment.setMeeting(month.copy(), meetingIndex);
					return fragment;
				}
				DayScheduleFragment fragment = new DayScheduleFragment();
				fragment.setWeekAndIndex(firstWeek, tabId);
				return fragment;
			}

			@Override
			public void bindFragmentId(Fragment fragment, int tabId) {
				// Week fragments are remembered so reload can point them at new dates and refresh
				// them.
				if (tabId > 0)
					dayFragments[tabId] = (DayScheduleFragment) fragment;
			}
		};
		pager.addTabFromResource(R.string.meeting_midweek, 0);
		// Titles stay empty here; reload sets each one from its week's date.
		for (int i = 1; i <= WEEKS; i++)
			pager.addTab("", i);
		reload();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored with the weekday so onCreate restores both instead of querying the database
		// again.
		month.saveToBundle(outState);
		outState.putInt("MeetingIndex", meetingIndex);
	}

	private SimpleDate weekDate(int weekIndex) {
		return DayScheduleFragment.shiftWeekToDay(firstWeek, weekIndex);
	}

	/** Reads the meetings of the month on the chosen weekday and shows them; unsaved changes are dropped. */
	private void reload() {
		// The + 1 mod 7 moves meetingIndex into Weekday order: 0 (Monday) selects value 1 and 6
		// (Sunday) selects value 0.
		firstWeek = new SimpleDate(month.year, month.month, 1)
				.setWeekday(SimpleDate.Weekday.values()[(meetingIndex + 1) % 7]);
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, true);
		try {
			db.setDefaultOrder();
			for (int i = 1; i <= WEEKS; i++)
				days[i] = weekDate(i).month == month.month ? loadDay(db, weekDate(i)) : null;
		} finally {
			db.close();
		}
		for (int i = 1; i <= WEEKS; i++) {
			pager.setTabSelected(i, days[i] != null);
			pager.setTabTitle(weekDate(i).formatDate(this), i);
			// setWeekAndIndex is repeated because firstWeek changes with the month or weekday.
			if (dayFragments[i] != null && days[i] != null) {
				dayFragments[i].setWeekAndIndex(firstWeek, i);
				dayFragments[i].refreshAssignments();
			}
		}
	}

	private MeetingDay loadDay(MeetingScheduleDatabase db, SimpleDate date) {
		MeetingDay day = new MeetingDay();
		Bundle week = ScheduleNavigator.loadStudentBundle(date, this);
		// weekType keeps 0 unless the student bundle exists and its week type applies on this
		// date.
		if (week != null && MeetingScheduleDatabase.isWeekTypeIncluded(week.getInt("WeekType"), date))
			day.weekType = week.getInt("WeekType");
		// Secondary week types carry no student parts; save skips such weeks.
		day.hasAssignments = !MeetingScheduleDatabase.isSecondaryType(day.weekType);
		// The congregation's hall count is only a default, replaced by the stored halls when the
		// meeting row exists.
		day.classCount = LocalCongregationPreference.getHalls(this);
		Cursor c = db.getMidweekMeetingByWeek(date);
		try {
			if (c != null && c.moveToFirst()) {
				day.meetingId = c.getLong(c.getColumnIndexOrThrow("_id"));
				day.livingCount = c.getInt(c.getColumnIndexOrThrow("livings"));
				day.classCount = c.getInt(c.getColumnIndexOrThrow("halls"));
				day.living1Time = c.getInt(c.getColumnIndexOrThrow("living1Time"));
				day.living2Time = c.getInt(c.getColumnIndexOrThrow("living2Time"));
				day.living3Time = c.getInt(c.getColumnIndexOrThrow("living3Time"));
				day.living1Title = c.getString(c.getColumnIndexOrThrow("titleLiving1"));
				day.living2Title = c.getString(c.getColumnIndexOrThrow("titleLiving2"));
				day.living3Title = c.getString(c.getColumnIndexOrThrow("titleLiving3"));
			}
		} finally {
			if (c != null)
				c.close();
		}
		// Only the main hall's parts are edited; the other classes keep their copies.
		c = db.queryAssignmentDetails(date, 0, null);
		try {
			while (c != null && c.moveToNext()) {
				if (c.getInt(c.getColumnIndexOrThrow("Hall")) != 0)
					continue;
				// The part's position is the list size before adding, and its id is appended in
				// the same pass, keeping both lists aligned.
				AssignmentData part = new AssignmentData(day.assignments.size());
				part.assignmentType = c.getInt(c.getColumnIndexOrThrow("Assignment"));
				part.minutes = AppUtils.parseIntSafe(c.getString(c.getColumnIndexOrThrow("Time")));
				part.studyPoint = AppUtils.parseIntSafe(c.getString(c.getColumnIndexOrThrow("StudyPoint")));
				part.studyPointText = c.getString(c.getColumnIndexOrThrow("StudyPointTxt"));
				part.number = AppUtils.parseIntSafe(c.getString(c.getColumnIndexOrThrow("Number")));
				part.otherText = c.getString(c.getColumnIndexOrThrow("OtherTxt"));
				// Video is stored as 1 for true; any other value reads as false.
				part.video = c.getInt(c.getColumnIndexOrThrow("Video")) == 1;
				day.assignments.add(part);
				day.ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return day;
	}

	public MeetingDay getDay(int weekIndex) {
		// Returns null for tab 0, out-of-range tabs and weeks outside the month, so every caller
		// must check it.
		return weekIndex > 0 && weekIndex <= WEEKS ? days[weekIndex] : null;
	}

	public void setLivingCount(int weekIndex, int count) {
		if (getDay(weekIndex) != null)
			days[weekIndex].livingCount = count;
	}

	/** The auxiliary classrooms typed for the week (the meeting's halls): 1 or 2, anything else none. */
	public void setClassCount(int weekIndex, String text) {
		if (getDay(weekIndex) != null)
			days[weekIndex].classCount = AppUtils.parseIntSafe(text);
	}

	public void addAssignment(AssignmentData data, int weekIndex) {
		if (getDay(weekIndex) != null) {
			days[weekIndex].assignments.add(data);
			// Id 0 marks a new part; save inserts it in the main hall and in each auxiliary
			// classroom.
			days[weekIndex].ids.add(0L);
		}
	}

	public void removeAssignment(AssignmentData data, int weekIndex) {
		MeetingDay day = getDay(weekIndex);
		int index = day == null ? -1 : day.assignments.indexOf(data);
		if (index >= 0) {
			day.assignments.remove(index);
			long id = day.ids.remove(index);
			// A part added in this session has id 0 and is simply dropped with nothing to record.
			if (id > 0)
				day.removedIds.add(id);
		}
	}

	public void onDateChanged(SimpleDate date) {
		// Only stores the month; it takes effect at the next reload, which setMeetingIndex
		// triggers.
		month = date.copy();
	}

	public void setMeetingIndex(int index) {
		meetingIndex = index;
		reload();
	}

	private static String textOf(int value) {
		// 0 becomes null so an empty field is saved empty instead of as "0".
		return value == 0 ? null : String.valueOf(value);
	}

	private boolean save() {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
		try {
			db.setDefaultOrder();
			for (int i = 1; i <= WEEKS; i++) {
				MeetingDay day = days[i];
				// Skips weeks outside the month and weeks without student parts.
				if (day == null || !day.hasAssignments)
					continue;
				SimpleDate date = weekDate(i);
				// Classroom counts other than 1 or 2 become 0, as does every count in a week of
				// type 1: 3 gives 0, and 2 in a type 1 week also gives 0.
				int classes = (day.classCount == 1 || day.classCount == 2) && day.weekType != 1 ? day.classCount : 0;
				// An existing meeting row gets only halls and livings rewritten; its other columns
				// stay as they are.
				if (day.meetingId > 0) {
					ContentValues values = new ContentValues();
					values.put("halls", classes);
					values.put("livings", day.livingCount);
					db.updateMidweekAssignment(day.meetingId, values);
				} else if (db.insertMidweekAssignment(db.meetingScheduleValues(date, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						classes, day.livingCount, 0, 0, 0, 0, 0, 0, null, null, null, null, null, null)) == -1L)
					return false;
				for (long id : day.removedIds)
					db.isAssignmentPresent(id);
				for (int j = 0; j < day.assignments.size(); j++) {
					AssignmentData part = day.assignments.get(j);
					long id = day.ids.get(j);
					// An existing part is written once, for hall 0; a new part gets one row per
					// hall from 0 to classes, so classes 2 writes three rows.
					for (int hall = 0; hall <= (id > 0 ? 0 : classes); hall++) {
						ContentValues values = db.buildAssignmentValues(0, 0, date, textOf(part.minutes),
								textOf(part.studyPoint), part.studyPointText, textOf(part.number), 0, part.assignmentType,
								part.otherText, part.video ? 1 : 0, hall, null);
						if (id > 0) {
							// An existing part keeps its people, hall and notes.
							for (String key : new String[]{"idStudent", "idAssistant", "Hall", "Absent", "Notes"})
								values.remove(key);
							db.updateAssignment(id, values);
						} else if (db.addAssignment(values) == -1L)
							return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, this);
			return false;
		} finally {
			db.close();
		}
	}

	/** Opens the meeting parts (chairman, prayers, talks, living, CBS, songs) of the shown week, or of the first. */
	private void openMeetingParts() {
		// When the meeting tab is showing (id 0), the first week is used.
		int week = Math.max(1, pager.getCurrentTabId());
		// A week without a saved meeting has no talk bundle, so only its date is passed on.
		Bundle extras = days[week] != null && days[week].meetingId > 0
				? ScheduleNavigator.loadTalkBundle(days[week].meetingId, this) : null;
		if (extras == null) {
			extras = new Bundle();
			weekDate(week).saveToBundle(extras);
		}
		// Request code 1 is the one onActivityResult checks before reloading.
		ScheduleNavigator.openMidweekSave(this, extras, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK)
			reload();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_event_save, menu);
		menu.findItem(R.id.action_delete).setVisible(false);
		// Items 1 and 2 are added in code; their ids match the numeric cases in
		// onOptionsItemSelected.
		menu.add(0, 1, 0, R.string.meeting_midweek);
		menu.add(0, 2, 0, R.string.export_to_pdf);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				// Only a complete save finishes with RESULT_OK; on failure a message is shown and
				// the edits stay on screen.
				if (save()) {
					setResult(RESULT_OK);
					finish();
				} else
					AppMessenger.showFormattedMessage(this);
				return true;
			case 1:
				openMeetingParts();
				return true;
			case 2:
				// The S-89 slips of the shown week's saved parts, every hall.
				Bundle week = new Bundle();
				// Week 1 stands in when the meeting tab is showing, as in openMeetingParts.
				weekDate(Math.max(1, pager.getCurrentTabId())).saveToBundle(week, "Week");
				week.putString("listIdsChecked", "");
				AssignmentDetailSave.exportS89(this, week, null, null);
				return true;
			case R.id.action_cancel:
				// Leaves without writing, so every unsaved edit in the week tabs is discarded.
				setResult(RESULT_CANCELED);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
