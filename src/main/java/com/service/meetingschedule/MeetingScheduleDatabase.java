package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.SimpleDate;

import java.util.ArrayList;
import java.util.List;

import app.util.StringUtils;

import app.db.DatabaseAdapter;

/**
 * The app's database: its schema, created and upgraded through DatabaseAdapter's open path, and
 * every query, insert, update and delete that the screens make on it.
 */
public class MeetingScheduleDatabase extends DatabaseAdapter {

	// ---- SECTION A: constants, nested record types, statics (owner: database helper A) ----

	public static final int DATABASE_VERSION = 1;

	public static final String yearWeek = "YearWeek";
	public static final String monthWeek = "MonthWeek";
	public static final String dayWeek = "DayWeek";
	public static final String yearIni = "YearIni";
	public static final String monthIni = "MonthIni";
	public static final String dayIni = "DayIni";
	public static final String yearEnd = "YearEnd";
	public static final String MONTH_END = "MonthEnd";
	public static final String DAY_END = "DayEnd";
	public static final String YEAR_BIRTH = "YearBirth";
	public static final String yearBapt = "YearBapt";
	public static final String yearLast = "YearLast";
	public static final String YEAR_PREV = "YearPrev";
	public static final String yearNext = "YearNext";

	/** A person picked for a part: row id, name and favorite flag (count). */
	public static class BaseEntry {
		public long id;
		public String name;
		public int count;

		public BaseEntry(long id, String name, int count) {
			this.id = id;
			this.name = name;
			this.count = count;
		}

		public boolean isUnset() {
			return id == 0;
		}
	}

	/** A student part: the student, the part (details) and the assistant (subtitle). */
	public static class ScheduleItem extends BaseEntry {
		public String details;
		public String subtitle;

		public ScheduleItem(long id, String name, int count, String details, String subtitle) {
			super(id, name, count);
			this.details = details;
			this.subtitle = subtitle;
		}

		public boolean hasSubtitle() {
			return !StringUtils.isEmpty(subtitle);
		}
	}

	/** One midweek week, read by MeetingScheduleCursor in its column order. */
	public static class AssignmentRecord {
		public long id, recordId;
		public SimpleDate weekOther, week;
		public int weekType;
		public BaseEntry slotF, slotG, slotH, slotI, slotJ, slotK, slotL, slotM, slotN, slotO, slotP, slotQ;
		public int weekIndex, hourA, hourB, hourC, hourD, hourE, hourF, hourG, hourH;
		public int publisherCount, brotherCount, sisterCount, pioneerCount;
		public String notes, name, phone, email, address, comment;
		public BaseEntry firstSlot, secondSlot, thirdSlot;
		public ScheduleItem firstPublisher, secondPublisher, thirdPublisher, fourthPublisher, fifthPublisher,
				sixthPublisher, seventhPublisher, eighthPublisher, ninthPublisher, tenthPublisher,
				eleventhPublisher, twelfthPublisher;
	}

	/** One weekend meeting (or an empty week, with a negative id), read by ScheduleCursor. */
	public static class AssignmentCard {
		public long id, specialEventId, studentId, congregationId, symposiumId, chairmanId, readerId, prayerCId, talkId;
		public SimpleDate date, week;
		public int confirmed, prayer, weekType, studentFavorite, symposiumFavorite, chairmanFavorite, readerFavorite,
				prayerCFavorite, number, song, invitations;
		public String studentName, congregation, coordinator, contact, symposiumName, chairmanName, readerName,
				prayerCName, title, notes;
	}

	/** A publisher's availability period, read by InvitationCursor. */
	public static class DayGroup {
		public long id;
		public SimpleDate primaryEntry, end;
		public int count;
		public String groupDescription, groupLabel;
	}

	/** The student parts of one week, read by AssignmentCursor: count is the hall, brotherCount the week type. */
	public static class ScheduleBundle {
		public long id;
		public SimpleDate date;
		public int count, brotherCount;
		public List<AssignmentDetail> details = new ArrayList<>();

		public static class AssignmentDetail {
			public int detailRank, assignmentType;
			public String detail, assistantName, detailName;
		}
	}

	/** A recurring arrangement row, read by MeetingScheduleCursor3. */
	public static class ScheduleRow {
		public long id, parentId;
		public int groupId, weekNumber, monthNumber, option, shifts, month, year, monthStart, assignment, dayEnd, count,
				yearEnd;
		public String title, notes, hourStart, hourEnd, notes2, lastName, assigned, location, remark;
	}

	/** A dated service assignment row, read by MeetingScheduleCursor2. */
	public static class DetailRecord {
		public long id, idLocation;
		public int idGroup, weekType, shifts, publishers;
		public SimpleDate date;
		public Conductor conductor;
		public String locationName, groupDesc, hourStart, hourEnd, notes, groupListIds, groupListNames,
				conductorListIds, conductorListNames, publisherListIds, publisherListNames;

		public static class Conductor {
			public long id;
			public String name;
			public int favorite;
		}
	}

	/** A task week row, read by MeetingCursor. */
	public static class AssignmentGroup {
		public long sequence, rowId;
		public int weekType, isSet;
		public SimpleDate fromEntry, toEntry;
		public String plainText, htmlText, subject, title;
	}

	/** The day and start hour of a meeting. */
	public static class Assignment {
		public SimpleDate assignment;
		public String label;
	}

	public static int statusFromFlags(int regular, int auxiliary) {
		return auxiliary == 1 ? 4 : regular == 1 ? 3 : 2;
	}

	/** The special week changes the midweek meeting: a visit week (1), or another type on a weekday. */
	public static boolean isWeekTypeIncluded(int weekType, SimpleDate day) {
		return weekType == 1 || (weekType > 1 && weekType != 5 && (day.isUnset() || !day.isWeekend()));
	}

	/** The special week changes the weekend meeting: a visit week (1), weekend only (5), or a weekend day. */
	public static boolean isWeekTypeAllowed(int weekType, SimpleDate day) {
		return weekType == 1 || weekType == 5 || (weekType > 1 && (day.isUnset() || day.isWeekend()));
	}

	/** Week types that replace the usual midweek meeting. */
	public static boolean isSecondaryType(int weekType) {
		return weekType > 1;
	}

	// ---- END SECTION A ----

	// ---- SECTION B: constants, nested record types, statics (owner: database helper B) ----

	/** Location groups: 1 the congregation's own places, 2 the public witnessing places. */
	private static final String GROUP_DESC = " CASE locations.idGroup WHEN 2 THEN ? ELSE ? END AS GroupDesc";

	private List<String> groupDescArgs() {
		List<String> args = new ArrayList<>();
		args.add(context.getString(R.string.lbl_public_locations));
		args.add(context.getString(R.string.my_locations));
		return args;
	}

	/** Group ids above 0 pick one group of enabled rows, -2 every enabled row, -3 every row. */
	private static String groupWhere(String groupColumn, String disabledColumn, long groupId, List<String> args) {
		if (groupId == -3) return "1";
		if (groupId > 0) {
			args.add(String.valueOf(groupId));
			return disabledColumn + "=0 AND " + groupColumn + "=?";
		}
		return disabledColumn + "=0";
	}

	/** "column IN (?,?,..)" for a comma-separated id list. */
	private static String idsWhere(String column, String ids, List<String> args) {
		StringBuilder sql = new StringBuilder(column).append(" IN (");
		String separator = "";
		for (String id : ids.split(",")) {
			if (StringUtils.isEmpty(id.trim())) continue;
			sql.append(separator).append('?');
			args.add(id.trim());
			separator = ",";
		}
		return sql.append(")").toString();
	}

	/**
	 * Copies the rows and puts a header row before each new value of the first keyCount columns:
	 * _id 0 and the copied columns set, as HeaderCursorAdapter expects.
	 */
	private static Cursor withHeaders(Cursor c, int keyCount, String... copied) {
		return withHeaders(c, null, keyCount, copied);
	}

	/** As above; a header whose last copied column is empty shows the label there (the "None" group). */
	private static Cursor withHeaders(Cursor c, String label, int keyCount, String... copied) {
		if (c == null) return null;
		String[] names = c.getColumnNames();
		android.database.MatrixCursor out = new android.database.MatrixCursor(names);
		int[] index = new int[copied.length];
		for (int i = 0; i < copied.length; i++) index[i] = c.getColumnIndexOrThrow(copied[i]);
		String lastKey = null;
		try {
			while (c.moveToNext()) {
				Object[] row = new Object[names.length];
				for (int i = 0; i < names.length; i++) row[i] = cellValue(c, i);
				StringBuilder key = new StringBuilder();
				for (int i = 0; i < keyCount; i++) key.append(row[index[i]]).append('|');
				if (!key.toString().equals(lastKey)) {
					Object[] header = new Object[names.length];
					for (int i : index) header[i] = row[i];
					if (header[index[index.length - 1]] == null) header[index[index.length - 1]] = label;
					header[c.getColumnIndexOrThrow("_id")] = 0;
					out.addRow(header);
					lastKey = key.toString();
				}
				out.addRow(row);
			}
		} finally {
			c.close();
		}
		return out;
	}

	private static Object cellValue(Cursor c, int i) {
		switch (c.getType(i)) {
			case Cursor.FIELD_TYPE_NULL: return null;
			case Cursor.FIELD_TYPE_INTEGER: return c.getLong(i);
			case Cursor.FIELD_TYPE_FLOAT: return c.getDouble(i);
			case Cursor.FIELD_TYPE_BLOB: return c.getBlob(i);
			default: return c.getString(i);
		}
	}

	/** Year, Month and Day with the given suffix; an unset date stores nulls. */
	private static void putDate(ContentValues values, String suffix, SimpleDate date) {
		if (date == null || date.isUnset()) {
			values.putNull("Year" + suffix);
			values.putNull("Month" + suffix);
			values.putNull("Day" + suffix);
		} else {
			values.put("Year" + suffix, date.year);
			values.put("Month" + suffix, date.month);
			values.put("Day" + suffix, date.day);
		}
	}

	/** The day itself and the first day of its week, which the weekly lists and duplicate checks use. */
	private static void putDayAndWeek(ContentValues values, SimpleDate date) {
		putDate(values, "", date);
		putDate(values, "Week", date == null || date.isUnset() ? date : DateUtils.startOfWeek(date));
	}

	/** 1 for a weekend date (the weekend meeting), 0 for a midweek one. */
	public static int getWeekendFlag(SimpleDate date) {
		return date.isWeekend() ? 1 : 0;
	}

	/** True for a special week that changes the midweek meeting: every type but none (0) and weekend (5). */
	public static boolean isMidweekDay(int weekType) {
		return weekType > 0 && weekType != 5;
	}

	// ---- END SECTION B ----

	public MeetingScheduleDatabase(Context context, boolean readOnly) {
		super(context, readOnly);
	}

	public void onDbOpen(SQLiteDatabase db) {
		createTablesA(db);
		createTablesB(db);
	}

	public boolean onVersionCheck(SQLiteDatabase db, int oldVersion, int newVersion) {
		return true;
	}

	/** Tables are created with "if not exists", so each step adds the tables a newer version brings. */
	public void onDbMigrate(SQLiteDatabase db, int version) {
		createTablesA(db);
		createTablesB(db);
	}

	public void setDefaultOrder() {
		openDbFor(DATABASE_VERSION);
	}

	public void open() {
		openDbFor(DATABASE_VERSION);
	}

	public void close() {
		closeDatabases();
	}

	public void closeDatabase() {
		closeDatabases();
	}

	/** Links the people's contact thumbnails; false when the contacts can't be read. */
	@Override
	public boolean isBackupEnabled() {
		return linkThumbnails(context, db, "students");
	}

	/**
	 * Disabling drops the PIN rows kept in the database once they live in the preferences. Every
	 * call (boot, exact-alarm permission change, after an import, a missing alarm) re-arms the
	 * weekly public-talk reminder.
	 */
	@Override
	public void setBackupEnabled(boolean enable) {
		if (!enable) {
			clearSecurity();
			clearDatareset();
		}
		com.service.meetingschedule.preferences.GeneralPreference.scheduleNotificationReminder(context);
	}

	@Override
	public boolean isRefreshNeeded() {
		return !isTableEmpty("security");
	}

	@Override
	public void refreshShortcuts() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			context.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
	}

	@Override
	public boolean openForCheck() {
		setDefaultOrder();
		return "ok".equalsIgnoreCase(queryFirstStringWith(db, "pragma_quick_check", "quick_check", null, null, null));
	}

	@Override
	public boolean needsContactsPermission() {
		return hasLinkedContacts(context, db, "students");
	}

	// ---- SCHEMA A: tables of people, midweek, weekend, talks, speakers (owner: A) ----

	private static final String DATE_COLUMNS = " Year integer, Month integer, Day integer,"
			+ " YearWeek integer, MonthWeek integer, DayWeek integer,";

	private static void createTablesA(SQLiteDatabase db) {
		db.execSQL("create table if not exists servicegroups (_id integer primary key autoincrement, Name text not null)");
		db.execSQL("create table if not exists congregations (_id integer primary key autoincrement, Name text not null,"
				+ " Favorite integer not null default 0, Coordinator text, Contact text)");
		db.execSQL("create table if not exists students (_id integer primary key autoincrement,"
				+ " FirstName text, MiddleName text, LastName text, IdContact text, thumbnailUri text,"
				+ " SexMF integer not null default 1, Status integer not null default 0,"
				+ " Pioneer integer not null default 0, Disabled integer not null default 0,"
				+ " Favorite integer not null default 0, idGroup integer,"
				+ " idCongregation integer not null default 0, idFamily integer,"
				+ " Approved integer not null default 1, Symposium integer not null default 0,"
				+ " Visiting integer not null default 0, Rating integer not null default 0,"
				+ " PhoneMobile text, Email text, Notes text,"
				+ " YearBirth integer, MonthBirth integer, DayBirth integer,"
				+ " YearBapt integer, MonthBapt integer, DayBapt integer,"
				+ " Frequency integer not null default 100, BibleReading integer not null default 0,"
				+ " Assistant integer not null default 0, InitialCall integer not null default 0,"
				+ " ReturnVisits integer not null default 0, BibleStudy integer not null default 0,"
				+ " Explaining integer not null default 0, Talk integer not null default 0,"
				+ " Prayers integer not null default 0, ChairmanLAMM integer not null default 0,"
				+ " Treasures integer not null default 0, Gems integer not null default 0,"
				+ " discussion integer not null default 0, Counselor integer not null default 0,"
				+ " Living integer not null default 0, CongregationBS integer not null default 0,"
				+ " ReaderBS integer not null default 0, Chairman integer not null default 0,"
				+ " ReaderW integer not null default 0,"
				+ " PrayersFrequency integer not null default 100, ChairmanLAMMFrequency integer not null default 100,"
				+ " TreasuresFrequency integer not null default 100, GemsFrequency integer not null default 100,"
				+ " DiscussionFrequency integer not null default 100, CounselorFrequency integer not null default 100,"
				+ " LivingFrequency integer not null default 100, CongregationBSFrequency integer not null default 100,"
				+ " ReaderBSFrequency integer not null default 100, ChairmanFrequency integer not null default 100,"
				+ " ReaderWFrequency integer not null default 100,"
				+ " FieldServiceMeeting integer not null default 0, FieldServiceMeetingFrequency integer not null default 100,"
				+ " PublicWitnessing integer not null default 0, PublicWitnessingFrequency integer not null default 100,"
				+ " PublicMetropolitan integer not null default 0, Transport integer not null default 0)");
		db.execSQL("create table if not exists absences (_id integer primary key autoincrement,"
				+ " idStudent integer not null references students(_id) on delete cascade,"
				+ " YearIni integer, MonthIni integer, DayIni integer,"
				+ " YearEnd integer, MonthEnd integer, DayEnd integer, Notes text)");
		db.execSQL("create table if not exists publictalks_subjects (_id integer primary key autoincrement, Name text not null)");
		db.execSQL("create table if not exists publictalks (_id integer primary key autoincrement, Number integer,"
				+ " Title text, idGroup integer,"
				+ " Disabled integer not null default 0, Notes text)");
		db.execSQL("create table if not exists students_publictalks ("
				+ " idStudent integer not null references students(_id) on delete cascade,"
				+ " idTalk integer not null references publictalks(_id) on delete cascade,"
				+ " primary key (idStudent, idTalk))");
		db.execSQL("create table if not exists assignments (_id integer primary key autoincrement," + DATE_COLUMNS
				+ " idStudent integer references students(_id) on delete cascade,"
				+ " idAssistant integer,"
				+ " Assignment integer not null default 0, Hall integer not null default 0,"
				+ " Time integer, StudyPoint integer, StudyPointTxt text, Number integer,"
				+ " Absent integer not null default 0, OtherTxt text, Video integer not null default 0, Notes text)");
		db.execSQL("create table if not exists meetingschedule (_id integer primary key autoincrement," + DATE_COLUMNS
				+ " idChairmanLAMM integer, idPrayerO integer, idTreasures integer, idGems integer,"
				+ " idCounselor1 integer, idCounselor2 integer, idLiving1 integer, idLiving2 integer,"
				+ " idLiving3 integer, idCongregationBS integer, idReaderBS integer, idPrayerC integer,"
				+ " halls integer not null default 1, livings integer not null default 1,"
				+ " SongS integer, SongM integer, SongE integer,"
				+ " living1Time integer, living2Time integer, living3Time integer,"
				+ " titleBibleReading text, titleTreasures text, titleLiving1 text, titleLiving2 text,"
				+ " titleLiving3 text, Notes text)");
		db.execSQL("create table if not exists publictalks_assignments (_id integer primary key autoincrement," + DATE_COLUMNS
				+ " idCongregation integer not null default 0, idChairman integer, idStudent integer,"
				+ " StudentName text, idTalk integer, Title text, idSymposium integer, idReader integer,"
				+ " idPrayerC integer, Song integer, Prayer integer not null default 0,"
				+ " Confirmed integer not null default 0, Notes text)");
		db.execSQL("create table if not exists tasks_participants (idTask integer not null,"
				+ " idStudent integer not null references students(_id) on delete cascade,"
				+ " Frequency integer not null default 100, primary key (idTask, idStudent))");
		// LocalBDPreference.verifyBackup takes a file as this app's backup when it has this table
		// (MyApplication.getBackupFileName).
		db.execSQL("create table if not exists invitations_talks (_id integer primary key autoincrement)");
	}
	// SCHEMA A DONE

	// ---- END SCHEMA A ----

	// ---- SCHEMA B: tables of service, tasks, arrangements, locations, special events (owner: B) ----

	private static final String RANGE_COLUMNS = " YearIni integer, MonthIni integer, DayIni integer,"
			+ " YearEnd integer, MonthEnd integer, DayEnd integer,";

	private static void createTablesB(SQLiteDatabase db) {
		db.execSQL("create table if not exists locations (_id integer primary key autoincrement, Name text not null,"
				+ " idGroup integer not null default 1, Disabled integer not null default 0, Street text, City text,"
				+ " dbl_NE_Latitude real, dbl_NE_Longitude real, dbl_SW_Latitude real, dbl_SW_Longitude real, Notes text)");
		db.execSQL("create table if not exists arrangements (_id integer primary key autoincrement,"
				+ " idLocation integer not null references locations(_id) on delete cascade,"
				+ " DayOfWeek integer not null default 1, HourStart text, HourEnd text," + RANGE_COLUMNS
				+ " shifts integer not null default 0, publishers integer not null default 1,"
				+ " AssignmentOption integer not null default 0, Disabled integer not null default 0, Notes text)");
		db.execSQL("create table if not exists arrangements_groups ("
				+ " idArrangement integer not null references arrangements(_id) on delete cascade,"
				+ " idGroup integer not null references servicegroups(_id) on delete cascade)");
		db.execSQL("create table if not exists arrangements_conductors ("
				+ " idArrangement integer not null references arrangements(_id) on delete cascade,"
				+ " idStudent integer not null references students(_id) on delete cascade)");
		db.execSQL("create table if not exists service_assignments (_id integer primary key autoincrement," + DATE_COLUMNS
				+ " idLocation integer references locations(_id) on delete cascade, idGroup integer not null default 1,"
				+ " idArrangement integer references arrangements(_id) on delete set null,"
				+ " HourStart text, HourEnd text, publishers integer not null default 1,"
				+ " idConductor integer references students(_id) on delete set null, Notes text)");
		db.execSQL("create table if not exists service_assignments_groups ("
				+ " idAssignment integer not null references service_assignments(_id) on delete cascade,"
				+ " idGroup integer not null references servicegroups(_id) on delete cascade)");
		db.execSQL("create table if not exists service_assignments_publishers ("
				+ " idAssignment integer not null references service_assignments(_id) on delete cascade,"
				+ " HourStart text, HourEnd text, idStudent integer references students(_id) on delete cascade)");
		db.execSQL("create table if not exists publishers_schedule (_id integer primary key autoincrement,"
				+ " idStudent integer not null references students(_id) on delete cascade," + RANGE_COLUMNS
				+ " availability integer not null default 1, Notes text)");
		db.execSQL("create table if not exists publishers_schedule_hours ("
				+ " idSchedule integer not null references publishers_schedule(_id) on delete cascade,"
				+ " DayOfWeek integer not null, HourStart text, HourEnd text)");
		db.execSQL("create table if not exists tasks_congregation (_id integer primary key autoincrement, Name text not null,"
				+ " Number integer not null default 0, Disabled integer not null default 0,"
				+ " Participants integer not null default 1, Elders integer not null default 1,"
				+ " Assistants integer not null default 1, BaptizedBrothers integer not null default 1,"
				+ " PublishersMale integer not null default 1, BaptizedSisters integer not null default 0,"
				+ " ServiceGroups integer not null default 0, Midweek integer not null default 1,"
				+ " Weekend integer not null default 1)");
		db.execSQL("create table if not exists tasks_assignments (_id integer primary key autoincrement," + DATE_COLUMNS
				+ " Meeting integer not null default 0, Notes text)");
		db.execSQL("create table if not exists tasks_assignments_brothers ("
				+ " idAssignment integer not null references tasks_assignments(_id) on delete cascade,"
				+ " idTask integer not null references tasks_congregation(_id) on delete cascade,"
				+ " idStudent integer not null references students(_id) on delete cascade)");
		db.execSQL("create table if not exists specialweeks (_id integer primary key autoincrement," + DATE_COLUMNS
				+ " WeekType integer not null default 0, Notes text)");
		db.execSQL("create table if not exists meetingtimes (_id integer primary key autoincrement,"
				+ " Saturday integer not null default 0, Year integer, Month integer, Day integer,"
				+ " DayOfWeek integer not null, Hour text, Notes text)");
	}

	// ---- END SCHEMA B ----

	// ---- METHODS A (owner: A) ----

	// People: students, publishers, brothers and speakers share the table "students";
	// idCongregation 0 marks the local congregation.

	/** Drawer codes of the roles and flags, the same as StudentListActivity's actions. */
	private static String roleColumn(int code) {
		switch (code) {
			case -440: return "ReaderW";
			case -430: return "Chairman";
			case -420: return "ReaderBS";
			case -410: return "CongregationBS";
			case -400: return "Living";
			case -300: return "discussion";
			case -290: return "Counselor";
			case -280: return "Gems";
			case -270: return "Treasures";
			case -260: return "ChairmanLAMM";
			case -250: return "Prayers";
			case -230: case -220: return "FieldServiceMeeting";
			case -203: return "Transport";
			case -202: return "PublicMetropolitan";
			case -201: case -200: return "PublicWitnessing";
			case -100: return "Assistant";
			case -90: return "Talk";
			case -85: return "Explaining";
			case -80: return "BibleStudy";
			case -70: return "ReturnVisits";
			case -60: return "InitialCall";
			case -50: return "BibleReading";
		}
		return null;
	}

	private static final String STUDENT_PARTS = "(students.BibleReading+students.Assistant+students.InitialCall"
			+ "+students.ReturnVisits+students.BibleStudy+students.Explaining+students.Talk)";

	/** Every date a person has a part on: student parts, midweek and weekend roles. */
	private static final String PERSON_DATES;

	static {
		StringBuilder sql = new StringBuilder("WITH dates AS (SELECT idStudent AS idPerson, _id, Year, Month, Day,"
				+ " YearWeek, MonthWeek, DayWeek, Assignment, Hall, Time AS HourStart, 0 AS Assistant FROM assignments"
				+ " UNION ALL SELECT idAssistant, _id, Year, Month, Day, YearWeek, MonthWeek, DayWeek, Assignment, Hall,"
				+ " Time, 1 FROM assignments");
		String[][] roles = {{"meetingschedule", "idChairmanLAMM", "-260"}, {"meetingschedule", "idPrayerO", "-250"},
				{"meetingschedule", "idPrayerC", "-250"}, {"meetingschedule", "idTreasures", "-270"},
				{"meetingschedule", "idGems", "-280"}, {"meetingschedule", "idCounselor1", "-290"},
				{"meetingschedule", "idCounselor2", "-290"}, {"meetingschedule", "idLiving1", "-400"},
				{"meetingschedule", "idLiving2", "-400"}, {"meetingschedule", "idLiving3", "-400"},
				{"meetingschedule", "idCongregationBS", "-410"}, {"meetingschedule", "idReaderBS", "-420"},
				{"publictalks_assignments", "idChairman", "-430"}, {"publictalks_assignments", "idReader", "-440"},
				{"publictalks_assignments", "idPrayerC", "-251"}, {"publictalks_assignments", "idStudent", "-450"}};
		for (String[] role : roles)
			sql.append(" UNION ALL SELECT ").append(role[1]).append(", _id, Year, Month, Day, YearWeek, MonthWeek, DayWeek, ")
					.append(role[2])
					.append(", 0, NULL, 0 FROM ").append(role[0]);
		PERSON_DATES = sql.append("), p AS (SELECT *, Year*10000+Month*100+Day AS k FROM dates WHERE idPerson>0) ")
				.toString();
	}

	private static int dateKey(SimpleDate date) {
		return date.year * 10000 + date.month * 100 + date.day;
	}

	private String personSelect(String extraColumns) {
		return personSelectOf("students.*", extraColumns);
	}

	private String personSelectOf(String columns, String extraColumns) {
		return "SELECT " + columns + ", " + fullNameSqlFor("students") + " AS FullName, servicegroups.Name AS GroupDesc,"
				+ " congregations.Name AS Congregation" + extraColumns + " FROM students"
				+ " LEFT JOIN servicegroups ON servicegroups._id=students.idGroup"
				+ " LEFT JOIN congregations ON congregations._id=students.idCongregation";
	}

	private static void statusWhere(StringBuilder where, long status) {
		if (status == -3) return;
		where.append(" AND students.Disabled=0");
		if (status == 5) where.append(" AND students.Pioneer=1");
		else if (status >= 0 && status <= 4) where.append(" AND students.Status=").append(status);
	}

	private static void itemWhere(StringBuilder where, List<String> args, int item) {
		String column = roleColumn(item);
		if (column != null) {
			where.append(" AND students.").append(column).append("=1");
			return;
		}
		switch (item) {
			case -20: where.append(" AND students.SexMF=1"); break;
			case -30: where.append(" AND students.SexMF=0"); break;
			case -240: where.append(" AND students.idGroup IS NULL"); break;
			case -40: where.append(" AND ").append(STUDENT_PARTS).append(">0"); break;
			case -110: where.append(" AND ").append(STUDENT_PARTS).append("=0"); break;
			case -120: where.append(" AND students.Frequency=0"); break;
			case -130: where.append(" AND students.Frequency BETWEEN 1 AND 99"); break;
			case -140: where.append(" AND students.Frequency=100"); break;
			case -150: where.append(" AND students.Frequency>100"); break;
			case -600:
			case -610:
				String today = String.valueOf(dateKey(DateUtils.today()));
				where.append(" AND EXISTS (SELECT 1 FROM absences WHERE absences.idStudent=students._id AND ")
						.append(item == -600 ? "absences.YearIni*10000+absences.MonthIni*100+absences.DayIni<=CAST(? AS INTEGER)"
								+ " AND IfNull(absences.YearEnd*10000+absences.MonthEnd*100+absences.DayEnd, CAST(? AS INTEGER))>=CAST(? AS INTEGER))"
								: "IfNull(absences.YearEnd*10000+absences.MonthEnd*100+absences.DayEnd, 99999999)<CAST(? AS INTEGER))");
				args.add(today);
				if (item == -600) {
					args.add(today);
					args.add(today);
				}
				break;
			default:
				if (item > 0) {
					where.append(" AND students.idGroup=?");
					args.add(String.valueOf(item));
				}
		}
	}

	private static final int MODE_STUDENTS = 0, MODE_BROTHERS = 1, MODE_PUBLISHERS = 2;

	/**
	 * The people lists: local people of a status group (-2 all enabled, -3 all, 0-4 a status, 5
	 * pioneers) and a drawer item, each row with its previous, next and last part around the day of
	 * args (today without), as Year/Month/Day/Time/Assignment/Hall/HourStart/_id + Prev, Next, Last.
	 */
	private Cursor queryPeople(String orderBy, String search, long status, int item, boolean groupBy, Bundle args,
							   int mode, String extraWhere, List<String> extraArgs) {
		SimpleDate day = args != null && args.containsKey("Year") ? new SimpleDate(args) : DateUtils.today();
		String key = String.valueOf(dateKey(day));
		List<String> sqlArgs = new ArrayList<>();
		String kind = "";
		if (args != null && roleColumn(args.getInt("Option")) != null) {
			kind = " AND p.Assignment=" + args.getInt("Option");
		}
		sqlArgs.add(key);
		sqlArgs.add(key);
		sqlArgs.add(key);
		StringBuilder where = new StringBuilder(" WHERE students.idCongregation=0");
		if (mode == MODE_BROTHERS) where.append(" AND students.SexMF=1 AND students.Status>0");
		else if (mode == MODE_PUBLISHERS) where.append(" AND students.Status>0");
		statusWhere(where, status);
		itemWhere(where, sqlArgs, item);
		where.append(nameWhere("students", search, true));
		if (extraWhere != null) {
			where.append(" AND ").append(extraWhere);
			sqlArgs.addAll(extraArgs);
		}
		String inner = personSelect(", (SELECT max(k) FROM p WHERE p.idPerson=students._id AND p.k<CAST(? AS INTEGER)) AS TimePrev,"
				+ " (SELECT min(k) FROM p WHERE p.idPerson=students._id AND p.k>=CAST(? AS INTEGER)) AS TimeNext,"
				+ " (SELECT max(k) FROM p WHERE p.idPerson=students._id AND p.k<CAST(? AS INTEGER)" + kind + ") AS TimeLast") + where;
		StringBuilder sql = new StringBuilder(PERSON_DATES).append("SELECT students.*");
		for (String suffix : new String[]{"Prev", "Next", "Last", "Recent"}) {
			String time = "students.Time" + (suffix.equals("Recent") ? "Last" : suffix);
			sql.append(", ").append(time).append("/10000 AS Year").append(suffix)
					.append(", ").append(time).append("/100%100 AS Month").append(suffix)
					.append(", ").append(time).append("%100 AS Day").append(suffix)
					.append(", strftime('%w', printf('%04d-%02d-%02d', ").append(time).append("/10000, ").append(time)
					.append("/100%100+1, ").append(time).append("%100))+1 AS DayOfWeek").append(suffix);
			for (String column : new String[]{"Assignment", "Hall", "HourStart", "_id", "Assistant"})
				sql.append(", (SELECT p.").append(column).append(" FROM p WHERE p.idPerson=students._id AND p.k=")
						.append(time).append(" LIMIT 1) AS ").append(column).append(suffix);
		}
		sql.append(", (SELECT max(Assistant) FROM p WHERE p.idPerson=students._id AND p.k=students.TimeNext)"
				+ " AS AssignmentAssistant, (SELECT count(*) FROM p WHERE p.idPerson=students._id AND p.k<CAST(? AS INTEGER))"
				+ " AS AssignmentNumber");
		sqlArgs.add(0, key); // this column's ? comes before those of the inner query
		sql.append(" FROM (").append(inner).append(") AS students ORDER BY ");
		if (groupBy) sql.append("GroupDesc, ");
		sql.append(StringUtils.isEmpty(orderBy) ? "FullName" : orderBy);
		Cursor c = rawQueryArgs(sql.toString(), toStringArray(sqlArgs));
		return groupBy && item != -2000 ? withHeaders(c, context.getString(R.string.caption_none_group), 1, "idGroup", "GroupDesc") : c;
	}

	private Cursor queryFamily(String orderBy, String search, long familyId, boolean filterParent, boolean editing) {
		List<String> args = new ArrayList<>();
		String where = "";
		if (!editing) {
			where = "(students.idFamily=? OR students._id=?)";
			args.add(String.valueOf(familyId));
			args.add(String.valueOf(familyId));
		}
		if (filterParent) {
			where = (where.isEmpty() ? "" : where + " AND ") + "students._id<>?";
			args.add(String.valueOf(familyId));
		}
		return queryPeople(orderBy, search, -2, 0, false, null, MODE_STUDENTS, where.isEmpty() ? null : where, args);
	}

	public Cursor queryStudentsByGroup(String orderBy, String search, AppUtils.GroupSelection group, int item,
									   boolean groupBy, Bundle args, boolean export) {
		return queryPeople(orderBy, search, group.groupId, item, groupBy, args, MODE_STUDENTS, null, null);
	}

	public Cursor queryStudentsByGroup(String orderBy, String search, long group, int item, boolean groupBy,
									   long familyId, boolean filterParent, boolean editing, boolean export) {
		return queryFamily(orderBy, search, familyId, filterParent, editing);
	}

	public Cursor queryStudentsWithGroups(String orderBy, String search, long group, int item, boolean groupBy,
										  long familyId, boolean filterParent, boolean editing) {
		return queryFamily(orderBy, search, familyId, filterParent, editing);
	}

	public Cursor searchByFullNameWithBundle(String orderBy, String search, long group, int item, boolean groupBy,
											 Bundle args) {
		return queryPeople(orderBy, search, group, item, groupBy, args, MODE_STUDENTS, null, null);
	}

	public Cursor queryStudents(String orderBy, String search, long group, int item, boolean groupBy, Bundle args,
								boolean export) {
		return queryPeople(orderBy, search, group, item, groupBy, args, MODE_STUDENTS, null, null);
	}

	public Cursor queryAssignments(String orderBy, String search, long group, int item, boolean groupBy, Bundle args) {
		return queryPeople(orderBy, search, group, item, groupBy, args, MODE_BROTHERS, null, null);
	}

	public Cursor queryAssignments(String orderBy, String search, long group, int item, boolean groupBy, Bundle args,
								   boolean export, boolean withDetails) {
		return queryPeople(orderBy, search, group, item, groupBy, args, MODE_PUBLISHERS, null, null);
	}

	public Cursor queryAssignmentsForOwner(String orderBy, String search, long group, int item, boolean groupBy,
										   Bundle args, boolean export, boolean withDetails) {
		return queryPeople(orderBy, search, group, item, groupBy, args, MODE_BROTHERS, null, null);
	}

	public Cursor queryAssignmentsFiltered(String orderBy, String search, AppUtils.GroupSelection group, int item,
										   boolean groupBy, Bundle args, boolean export, boolean withDetails) {
		return queryPeople(orderBy, search, group.groupId, item, groupBy, args, MODE_BROTHERS, null, null);
	}

	public Cursor queryAssignmentsForPerson(String orderBy, String search, AppUtils.GroupSelection group, int item,
											boolean groupBy, Bundle args, boolean export, boolean withDetails) {
		return queryPeople(orderBy, search, group.groupId, item, groupBy, args, MODE_PUBLISHERS, null, null);
	}

	public Cursor getAssignmentCursor(String orderBy, String search, long group, int item, boolean groupBy,
									  Bundle args) {
		return queryPeople(orderBy, search, group, item, groupBy, args, MODE_PUBLISHERS, null, null);
	}

	public Cursor queryAssignmentParticipants(String orderBy, String search, long group, int item, boolean groupBy,
											  Bundle args) {
		return queryPeople(orderBy, search, group, item, groupBy, args, MODE_PUBLISHERS, null, null);
	}

	/** The people of a comma-separated id list, in the list mode's order. */
	public Cursor queryStudentsByIds(String orderBy, String ids, Enum<?> listMode,
									 boolean export, boolean withDetails) {
		List<String> args = new ArrayList<>();
		return queryPeople(orderBy, "", -3, 0, false, null, MODE_STUDENTS, idsWhere("students._id", ids, args), args);
	}

	/** One column (PhoneMobile, Email) of the listed people that have it. */
	public Cursor queryStudentsById(String ids, String column) {
		List<String> args = new ArrayList<>();
		String where = idsWhere("_id", ids, args);
		return queryColumnsList("students", new String[]{column}, where + " AND IfNull(" + column + ",'')<>''", args,
				null, null, null);
	}

	/** Name suggestions for the pickers: enabled local people whose name matches. */
	public Cursor searchByFullName(CharSequence constraint) {
		return rawQueryArgs(personSelect("") + " WHERE students.Disabled=0 AND students.idCongregation=0"
				+ nameWhere("students", constraint.toString(), true) + " ORDER BY FullName", null);
	}

	public Cursor queryStudentsForPicker(String constraint) {
		return searchByFullName(constraint);
	}

	/** The id of the local person with this full name, 0 when none. */
	public long countStudentsByTrimmedName(String name) {
		return firstIdWhere("students", "idCongregation=0 AND " + fullNameSqlFor("students") + "=?",
				new String[]{name.trim()});
	}

	public int getStudentSex(long id) {
		return countInt("students", "SexMF", "_id=?", new String[]{String.valueOf(id)}, null, null, -1);
	}

	public Cursor getStudentsWithGroups(long id) {
		return rawQueryFirst(personSelect("") + " WHERE students._id=?", new String[]{String.valueOf(id)});
	}

	/** The other members of the person's family. */
	public Cursor getStudentsCursor(long id) {
		String text = String.valueOf(id);
		return rawQueryArgs(personSelect("") + " WHERE students._id<>? AND (students.idFamily=? OR students._id IN"
				+ " (SELECT idFamily FROM students WHERE _id=?) OR students.idFamily IN (SELECT idFamily FROM students"
				+ " WHERE _id=?)) ORDER BY FullName", new String[]{text, text, text, text});
	}

	public ContentValues buildPublisherValues(String firstName, String lastName, String contact, String thumbnail,
			boolean male, Integer disabled, int bibleReading, int assistant, int initialCall, int returnVisits,
			int bibleStudy, int explaining, int talk, int frequency, int prayers, int chairmanLAMM, int treasures,
			int gems, int discussion, int counselor, int living, int congregationBS, int readerBS, int chairman,
			int readerW, int prayersFrequency, int chairmanLAMMFrequency, int treasuresFrequency, int gemsFrequency,
			int discussionFrequency, int counselorFrequency, int livingFrequency, int congregationBSFrequency,
			int readerBSFrequency, int chairmanFrequency, int readerWFrequency, int status, SimpleDate birth,
			SimpleDate baptism, int pioneer, long idGroup, int fieldServiceMeeting, int fieldServiceMeetingFrequency,
			int publicWitnessing, int publicWitnessingFrequency, int publicMetropolitan, int transport, int favorite,
			String phone, String email, String notes) {
		ContentValues values = new ContentValues();
		putStringOrNull(values, "FirstName", trimOrNull(firstName));
		putStringOrNull(values, "LastName", trimOrNull(lastName));
		putStringOrNull(values, "IdContact", contact);
		putStringOrNull(values, "thumbnailUri", thumbnail);
		values.put("SexMF", male ? 1 : 0);
		values.put("Disabled", disabled);
		Object[] flags = {"BibleReading", bibleReading, "Assistant", assistant, "InitialCall", initialCall,
				"ReturnVisits", returnVisits, "BibleStudy", bibleStudy, "Explaining", explaining, "Talk", talk,
				"Frequency", frequency, "Prayers", prayers, "ChairmanLAMM", chairmanLAMM, "Treasures", treasures,
				"Gems", gems, "discussion", discussion, "Counselor", counselor, "Living", living,
				"CongregationBS", congregationBS, "ReaderBS", readerBS, "Chairman", chairman, "ReaderW", readerW,
				"PrayersFrequency", prayersFrequency, "ChairmanLAMMFrequency", chairmanLAMMFrequency,
				"TreasuresFrequency", treasuresFrequency, "GemsFrequency", gemsFrequency,
				"DiscussionFrequency", discussionFrequency, "CounselorFrequency", counselorFrequency,
				"LivingFrequency", livingFrequency, "CongregationBSFrequency", congregationBSFrequency,
				"ReaderBSFrequency", readerBSFrequency, "ChairmanFrequency", chairmanFrequency,
				"ReaderWFrequency", readerWFrequency, "Status", status, "Pioneer", pioneer,
				"FieldServiceMeeting", fieldServiceMeeting, "FieldServiceMeetingFrequency", fieldServiceMeetingFrequency,
				"PublicWitnessing", publicWitnessing, "PublicWitnessingFrequency", publicWitnessingFrequency,
				"PublicMetropolitan", publicMetropolitan, "Transport", transport, "Favorite", favorite};
		for (int i = 0; i < flags.length; i += 2)
			values.put((String) flags[i], (Integer) flags[i + 1]);
		putDate(values, "Birth", birth);
		putDate(values, "Bapt", baptism);
		if (idGroup > 0) values.put("idGroup", idGroup);
		else values.putNull("idGroup");
		putStringOrNull(values, "PhoneMobile", trimOrNull(phone));
		putStringOrNull(values, "Email", trimOrNull(email));
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long addStudent(ContentValues values) {
		return insertRecord("students", values);
	}

	public boolean updateStudent2(long id, ContentValues values) {
		return updateIdRow("students", values, id);
	}

	/** Deletes the person for good, with their absences and links; their past parts stay without them. */
	public boolean isStudentPresent(long id) {
		String[] args = {String.valueOf(id)};
		deleteRows("absences", "idStudent=?", args);
		ContentValues none = new ContentValues();
		none.putNull("idStudent");
		updateWhereArgs("assignments", none, "idStudent=?", args);
		none = new ContentValues();
		none.putNull("idAssistant");
		updateWhereArgs("assignments", none, "idAssistant=?", args);
		none = new ContentValues();
		none.putNull("idFamily");
		updateWhereArgs("students", none, "idFamily=?", args);
		return deleteById("students", id);
	}

	public boolean disableStudentRecord(long id) {
		ContentValues values = new ContentValues();
		values.put("Disabled", 1);
		return updateIdRow("students", values, id);
	}

	/** Sets one flag column (or idGroup) on every listed person. */
	public boolean setStudentField(String column, int value, String ids) {
		List<String> args = new ArrayList<>();
		String where = idsWhere("_id", ids, args);
		ContentValues values = new ContentValues();
		values.put(column, value);
		return updateInList("students", values, where, args);
	}

	// Service groups

	public Cursor getServiceGroups() {
		return queryColumns("servicegroups", new String[]{"_id", "Name"}, null, null, null, null, "Name");
	}

	public Cursor getServiceGroupNames() {
		return getServiceGroups();
	}

	public long addServiceGroup(String name) {
		return insertRecordOf("servicegroups", name);
	}

	// Families: members point at the family's person through idFamily.

	public void linkFamilyStudents(long familyId, String ids, boolean clear) {
		if (clear) unlinkFamily("idFamily=?", familyId);
		if (StringUtils.isEmpty(ids)) return;
		List<String> args = new ArrayList<>();
		String where = idsWhere("_id", ids, args) + " AND _id<>?";
		args.add(String.valueOf(familyId));
		ContentValues values = new ContentValues();
		values.put("idFamily", familyId);
		updateInList("students", values, where, args);
	}

	/** A family operation: links picked in the editor for a person not saved yet (id -1); the editor's exit drops them. */
	private static final String FAMILY_OPERATION = "idFamily=? AND idFamily NOT IN (SELECT _id FROM students)";

	public boolean clearFamilyOperation(long familyId) {
		return unlinkFamily(FAMILY_OPERATION, familyId);
	}

	private boolean unlinkFamily(String where, long familyId) {
		ContentValues values = new ContentValues();
		values.putNull("idFamily");
		return updateWhereArgs("students", values, where, String.valueOf(familyId));
	}

	public boolean hasFamilyOperation(long familyId) {
		return firstIdWhere("students", FAMILY_OPERATION, new String[]{String.valueOf(familyId)}) != 0;
	}

	/** Links (or unlinks) one member to the family of familyId. */
	public boolean updateFamilyLink(long familyId, long memberId, boolean link) {
		ContentValues values = new ContentValues();
		if (link) values.put("idFamily", familyId);
		else values.putNull("idFamily");
		return updateIdRow("students", values, memberId);
	}

	// Absences

	public ContentValues buildAbsenceValues(long studentId, SimpleDate start, SimpleDate end, String notes) {
		ContentValues values = new ContentValues();
		values.put("idStudent", studentId);
		putDate(values, "Ini", start);
		putDate(values, "End", end);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long insertAbsence(ContentValues values) {
		return insertRecord("absences", values);
	}

	public boolean updateAbsence(long id, ContentValues values) {
		return updateIdRow("absences", values, id);
	}

	public boolean deleteAbsencesFor(long id) {
		return deleteById("absences", id);
	}

	private static final String PERSON_COLUMNS = "students.FirstName, students.MiddleName, students.LastName,"
			+ " students.IdContact, students.thumbnailUri, students.SexMF, students.Status, students.Pioneer,"
			+ " students.Favorite, students.Disabled, students.idGroup, students.Email, students.PhoneMobile";

	private static final String ABSENCE_COLUMNS = ", absences._id AS _id, absences.idStudent AS idPublisher,"
			+ " absences.YearIni, absences.MonthIni, absences.DayIni, absences.YearEnd, absences.MonthEnd,"
			+ " absences.DayEnd, absences.Notes AS Notes";

	public Cursor getAbsence(long id) {
		return rawQueryFirst(personSelectOf(PERSON_COLUMNS, ABSENCE_COLUMNS) + " INNER JOIN absences ON absences.idStudent=students._id"
				+ " WHERE absences._id=?", new String[]{String.valueOf(id)});
	}

	public Cursor getAbsencesByStudent(long studentId) {
		return rawQueryArgs(personSelectOf(PERSON_COLUMNS, ABSENCE_COLUMNS) + " INNER JOIN absences ON absences.idStudent=students._id"
				+ " WHERE students._id=? ORDER BY absences.YearIni DESC, absences.MonthIni DESC, absences.DayIni DESC",
				new String[]{String.valueOf(studentId)});
	}

	/** The absences list: one row per absence of the people of a status group and drawer item. */
	public Cursor getStudentsByIds(String orderBy, String search, long status, int item, boolean groupBy) {
		List<String> args = new ArrayList<>();
		StringBuilder where = new StringBuilder(" WHERE students.idCongregation=0");
		statusWhere(where, status);
		itemWhere(where, args, item);
		where.append(nameWhere("students", search, true));
		StringBuilder sql = new StringBuilder(personSelectOf(PERSON_COLUMNS, ABSENCE_COLUMNS))
				.append(" INNER JOIN absences ON absences.idStudent=students._id").append(where).append(" ORDER BY ");
		if (groupBy) sql.append("GroupDesc, ");
		sql.append(StringUtils.isEmpty(orderBy) ? "FullName" : orderBy);
		return rawQueryArgs(sql.toString(), toStringArray(args));
	}

	// Congregations

	public Cursor getCongregation(long id) {
		return rawQueryFirst("SELECT * FROM congregations WHERE _id=?", new String[]{String.valueOf(id)});
	}

	public Cursor queryCongregationsForSelection() {
		return queryColumns("congregations", new String[]{"_id", "Name", "Favorite", "Coordinator", "Contact"}, null,
				null, null, null, "Favorite DESC, Name COLLATE LOCALIZED");
	}

	/** The congregation spinner: the local congregation (0), the others, and a last row (-2) to add one. */
	public Cursor queryCongregationsWithNames() {
		return rawQueryArgs("SELECT 0 AS _id, ? AS Name, 0 AS Sort UNION ALL SELECT _id, Name, 1 FROM congregations"
				+ " UNION ALL SELECT -2, ?, 2 ORDER BY Sort, Name", new String[]{context.getString(R.string.app_congregation),
				context.getString(R.string.new_inline_text_add_new_item_digite)});
	}

	public Cursor searchCongregations(String constraint) {
		return rawQueryArgs("SELECT _id, Name, Favorite, Coordinator, Contact FROM congregations WHERE 1"
				+ searchClause(constraint, "Name") + " ORDER BY Name", null);
	}

	public long getIdByName(String kind, String name) {
		return StringUtils.isEmpty(name) ? 0 : findIdInTable("congregations", name);
	}

	public long insertCongregationFromView(String name, android.view.View view) {
		long id = insertRecordOf("congregations", name);
		if (id != -1) updateCongregation(id, name, view);
		return id;
	}

	/** Moves the listed speakers to the congregation. */
	public boolean hasStudentInCongregation(String ids, long congregationId) {
		return updateListed("students", "idCongregation", congregationId, ids);
	}

	private boolean updateListed(String table, String column, long value, String ids) {
		if (StringUtils.isEmpty(ids)) return false;
		List<String> args = new ArrayList<>();
		String where = idsWhere("_id", ids, args);
		ContentValues values = new ContentValues();
		values.put(column, value);
		return updateInList(table, values, where, args);
	}

	/** 1 when the speaker (by his id) is of another congregation, so his visit message gives the invitation. */
	public long countStudentsByCongregation(long speakerId) {
		return countInt("students", "Count(*)", "_id=? AND idCongregation>0", new String[]{String.valueOf(speakerId)}, null,
				null, 0);
	}

	public List listCongregationOptions() {
		return buildOptionsFor("congregations", true);
	}

	// Public talks and their subjects

	private static final String TALK_SELECT = "SELECT publictalks.*, publictalks_subjects.Name AS Subject,"
			+ " CASE WHEN publictalks.idGroup IS NULL THEN 1 ELSE 0 END AS GroupSort FROM publictalks"
			+ " LEFT JOIN publictalks_subjects ON publictalks_subjects._id=publictalks.idGroup";

	public Cursor getAssignmentById(long talkId) {
		return rawQueryFirst(TALK_SELECT + " WHERE publictalks._id=?", new String[]{String.valueOf(talkId)});
	}

	public Cursor getMidweekAssignmentByNumber(int number) {
		return rawQueryFirst(TALK_SELECT + " WHERE publictalks.Number=?", new String[]{String.valueOf(number)});
	}

	public ContentValues publicTalkGroupValues(int number, String title, long groupId, int disabled, String notes) {
		ContentValues values = new ContentValues();
		values.put("Number", number);
		putStringOrNull(values, "Title", trimOrNull(title));
		if (groupId > 0) values.put("idGroup", groupId);
		else values.putNull("idGroup");
		values.put("Disabled", disabled);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long insertPublicTalk(ContentValues values) {
		return insertRecord("publictalks", values);
	}

	public boolean updatePublicTalk(long id, ContentValues values) {
		return updateIdRow("publictalks", values, id);
	}

	/** False (with the field's error set) when another talk has the number. */
	public boolean isPublicTalkNumberFree(android.widget.EditText numberField, long talkId) {
		return checkDuplicate("publictalks", "Number", numberField, AppUtils.getIntText(numberField),
				talkId > 0 ? talkId : -1);
	}

	public Cursor getAllTalkSubjects() {
		return queryGroupsWithNone("publictalks_subjects", app.cursorlist.StringIds.caption_all_group,
				app.cursorlist.StringIds.caption_none_group,
				app.cursorlist.StringIds.caption_none_group);
	}

	public long insertPublicTalkSubject(String name) {
		return insertRecordOf("publictalks_subjects", name);
	}

	/** Puts the listed talks in the subject. */
	public boolean existsPublicTalk(String ids, long subjectId) {
		return updateListed("publictalks", "idGroup", subjectId, ids);
	}

	public long insertServiceGroup(String name) {
		return insertRecordOf("servicegroups", name);
	}

	/** Puts the listed people in the service group. */
	public boolean existsStudent(String ids, long groupId) {
		return updateListed("students", "idGroup", groupId, ids);
	}

	/** The talks picked (ids) that the numbers text doesn't list yet. */
	public Cursor queryPublicTalksExcluding(String ids, String numbers) {
		List<String> args = new ArrayList<>();
		String where = StringUtils.isEmpty(ids) ? "0" : idsWhere("_id", ids, args);
		String listed = talkNumbersWhere(numbers, args);
		return queryColumnsList("publictalks", new String[]{"_id", "Number", "Title"},
				where + (listed == null ? "" : " AND NOT " + listed), args, null, null, "Number");
	}

	private static String talkNumbersWhere(String numbers, List<String> args) {
		if (StringUtils.isEmpty(numbers)) return null;
		return idsWhere("Number", numbers.replace(' ', ','), args);
	}

	/** Every number of the text (comma separated) is a talk. */
	public boolean isTalkNumberValid(String numbers) {
		int count = 0;
		for (String number : numbers.split("[, ]+"))
			if (!number.isEmpty()) {
				if (!number.matches("\\d+") || firstIdWhere("publictalks", "Number=?", new String[]{number}) == 0)
					return false;
				count++;
			}
		return count > 0;
	}

	// Speakers: people with talks; their talk numbers are kept in students_publictalks.

	private String speakerTalksSql(String table) {
		return "(SELECT group_concat(Number, ', ') FROM (SELECT publictalks.Number FROM students_publictalks"
				+ " INNER JOIN publictalks ON publictalks._id=students_publictalks.idTalk"
				+ " WHERE students_publictalks.idStudent=" + table + "._id ORDER BY publictalks.Number))";
	}

	public String getStudentTalks(long speakerId) {
		return queryFirstString(db, "students", speakerTalksSql("students"), "_id=?",
				new String[]{String.valueOf(speakerId)});
	}

	/** Replaces the speaker's talks by the numbers of the text. */
	private void saveSpeakerTalks(long speakerId, String numbers) {
		String[] id = {String.valueOf(speakerId)};
		deleteRows("students_publictalks", "idStudent=?", id);
		if (StringUtils.isEmpty(numbers)) return;
		List<String> args = new ArrayList<>();
		args.add(id[0]);
		execSqlArgs("INSERT OR IGNORE INTO students_publictalks (idStudent, idTalk) SELECT ?, _id FROM publictalks WHERE "
				+ talkNumbersWhere(numbers, args), args.toArray());
	}

	public ContentValues buildPersonValues(String firstName, String lastName, String contact, String thumbnail,
										   int approved, int symposium, int visiting, int disabled, int rating,
										   String talkNumbers, String talkList, long congregationId, int regular,
										   int auxiliary, int pioneer, int favorite, String phone, String email,
										   String notes) {
		ContentValues values = new ContentValues();
		putStringOrNull(values, "FirstName", trimOrNull(firstName));
		putStringOrNull(values, "LastName", trimOrNull(lastName));
		putStringOrNull(values, "IdContact", contact);
		putStringOrNull(values, "thumbnailUri", thumbnail);
		values.put("SexMF", 1);
		values.put("Approved", approved);
		values.put("Symposium", symposium);
		values.put("Visiting", congregationId == 0 ? visiting : 0);
		values.put("Disabled", disabled);
		values.put("Rating", rating);
		values.put("idCongregation", Math.max(congregationId, 0));
		values.put("Status", statusFromFlags(regular, auxiliary));
		values.put("Pioneer", pioneer);
		values.put("Favorite", favorite);
		putStringOrNull(values, "PhoneMobile", trimOrNull(phone));
		putStringOrNull(values, "Email", trimOrNull(email));
		putStringOrNull(values, "Notes", notes);
		values.put("ListTalks", talkNumbers);
		return values;
	}

	public long addBrother(ContentValues values) {
		String talks = values.getAsString("ListTalks");
		values.remove("ListTalks");
		long id = insertRecord("students", values);
		if (id != -1) saveSpeakerTalks(id, talks);
		return id;
	}

	/** Updates the person; a "ListTalks" value replaces the speaker's talks. */
	public boolean updateStudent(long id, ContentValues values) {
		if (values.containsKey("ListTalks")) {
			saveSpeakerTalks(id, values.getAsString("ListTalks"));
			values.remove("ListTalks");
		}
		return values.size() == 0 || updateIdRow("students", values, id);
	}

	public boolean setStudentFavorite(long id, int favorite) {
		ContentValues values = new ContentValues();
		values.put("Favorite", favorite);
		return updateIdRow("students", values, id);
	}

	public boolean setStudentFavorite2(long id, int favorite) {
		return setStudentFavorite(id, favorite);
	}

	/** Deletes the speaker for good; his weekend talks keep their date without him. */
	public boolean hasStudent(long id) {
		ContentValues values = new ContentValues();
		values.putNull("idStudent");
		updateWhereArgs("publictalks_assignments", values, "idStudent=?", String.valueOf(id));
		return isStudentPresent(id);
	}

	public boolean disableStudent(long id) {
		return disableStudentRecord(id);
	}

	/** The contact lookup key of the person. */
	public String getNameById(long id) {
		return queryFirstString(db, "students", "IdContact", "_id=?", new String[]{String.valueOf(id)});
	}

	private String speakerSelect() {
		return personSelect(", " + speakerTalksSql("students") + " AS ListTalks,"
				+ " CASE WHEN students.idCongregation=0 THEN 0 ELSE 1 END AS GroupSort");
	}

	public Cursor getStudentWithCongregation(long id) {
		return rawQueryFirst(speakerSelect() + " WHERE students._id=?", new String[]{String.valueOf(id)});
	}

	/** The speaker of this name, from the congregation when one is given. */
	public Cursor getStudentWithCongregation(String name, long congregationId) {
		String where = " WHERE " + fullNameSqlFor("students") + "=?";
		String[] args = {name.trim()};
		if (congregationId > 0) {
			where += " AND students.idCongregation=?";
			args = new String[]{name.trim(), String.valueOf(congregationId)};
		}
		return rawQueryFirst(speakerSelect() + where + " ORDER BY students.Disabled LIMIT 1", args);
	}

	public Cursor getStudentById(long id) {
		return getStudentWithCongregation(id);
	}

	/** The id of the person of this name (any congregation), 0 when none. */
	public long countStudentsByName(String name, boolean enabledOnly) {
		return firstIdWhere("students", fullNameSqlFor("students") + "=?" + (enabledOnly ? " AND Disabled=0" : ""),
				new String[]{name.trim()});
	}

	/** The id of the local person of this name, preferring one with the role column (filter) set. */
	public long findCongregationStudentId(String name, String roleColumn) {
		String order = StringUtils.isEmpty(roleColumn) || roleColumn.matches("\\W") ? "" : roleColumn + " DESC,";
		return firstIdArgs("SELECT _id FROM students WHERE idCongregation=0 AND " + fullNameSqlFor("students")
				+ "=? ORDER BY " + order + " Disabled LIMIT 1", new String[]{name.trim()});
	}

	// Special weeks (table of helper B), found by the first day of their week

	private static final String WEEK_MATCH = "YearWeek=? AND MonthWeek=? AND DayWeek=?";

	/** WEEK_MATCH with each column qualified by the table. */
	private static String weekMatch(String table) {
		return table + "." + WEEK_MATCH.replace(" AND ", " AND " + table + ".");
	}

	private static String[] weekArgs(SimpleDate day) {
		return dateArgsShort(DateUtils.startOfWeek(day));
	}

	private static String specialWeekJoin(String table) {
		return " LEFT JOIN specialweeks ON specialweeks.YearWeek=" + table + ".YearWeek AND specialweeks.MonthWeek="
				+ table + ".MonthWeek AND specialweeks.DayWeek=" + table + ".DayWeek";
	}

	public Cursor getSpecialWeekById(long id) {
		return rawQueryFirst("SELECT * FROM specialweeks WHERE _id=?", new String[]{String.valueOf(id)});
	}

	/** The special week of the day's week. */
	public Cursor getSpecialWeeks(SimpleDate day) {
		return rawQueryFirst("SELECT * FROM specialweeks WHERE " + WEEK_MATCH + " LIMIT 1", weekArgs(day));
	}

	/** The week type of the day's week, 0 for a normal week. */
	public int updateSpecialWeekType(SimpleDate day) {
		return countInt("specialweeks", "WeekType", WEEK_MATCH, weekArgs(day), null, "1", 0);
	}

	// Weekend meetings: idCongregation 0 for the local meeting, else an outgoing talk there.

	/** Every column but the typed StudentName and Title, which the select replaces by the linked names. */
	private static final String WEEKEND_COLUMNS = "pa._id, pa.Year, pa.Month, pa.Day, pa.YearWeek, pa.MonthWeek,"
			+ " pa.DayWeek, pa.idCongregation, pa.idChairman, pa.idStudent, pa.idTalk, pa.idSymposium, pa.idReader,"
			+ " pa.idPrayerC, pa.Song, pa.Prayer, pa.Confirmed, pa.Notes";

	private String weekendSelect() {
		return "SELECT " + WEEKEND_COLUMNS.replace("pa.", "publictalks_assignments.") + ", IfNull(NullIf("
				+ fullNameSqlFor("speaker") + ", ''), publictalks_assignments.StudentName) AS StudentName, IfNull(NullIf("
				+ fullNameSqlFor("speaker") + ", ''), publictalks_assignments.StudentName) AS FullName,"
				+ " speaker.Favorite AS StudentFavorite, speaker.Favorite AS Favorite, speaker.Email AS Email,"
				+ " speaker.PhoneMobile AS PhoneMobile, speaker.IdContact AS IdContact, speaker.thumbnailUri AS thumbnailUri,"
				+ " speaker.Symposium AS Symposium, speaker.Rating AS Rating, speaker.Status AS Status, speaker.Pioneer AS Pioneer, IfNull(publictalks.Title, publictalks_assignments.Title) AS Title,"
				+ " publictalks.Number AS Number, congregations.Name AS Congregation, congregations.Name AS Name,"
				+ " congregations.Coordinator AS Coordinator, congregations.Contact AS Contact,"
				+ " " + fullNameSqlFor("chairman") + " AS ChairmanName, chairman.Favorite AS ChairmanFavorite,"
				+ " " + fullNameSqlFor("reader") + " AS ReaderName, reader.Favorite AS ReaderFavorite,"
				+ " " + fullNameSqlFor("prayer") + " AS PrayerName_C, prayer.Favorite AS PrayerFavorite_C,"
				+ " " + fullNameSqlFor("symposium") + " AS SymposiumName, symposium.Favorite AS SymposiumFavorite,"
				+ " IfNull(specialweeks.WeekType, 0) AS WeekType, specialweeks._id AS idSpecialEvent,"
				+ " (SELECT count(*) FROM publictalks_assignments o WHERE o.idCongregation>0 AND"
				+ " o.YearWeek=publictalks_assignments.YearWeek AND o.MonthWeek=publictalks_assignments.MonthWeek"
				+ " AND o.DayWeek=publictalks_assignments.DayWeek) AS Invitations FROM publictalks_assignments"
				+ " LEFT JOIN students AS speaker ON speaker._id=publictalks_assignments.idStudent"
				+ " LEFT JOIN publictalks ON publictalks._id=publictalks_assignments.idTalk"
				+ " LEFT JOIN congregations ON congregations._id=CASE WHEN publictalks_assignments.idCongregation>0"
				+ " THEN publictalks_assignments.idCongregation ELSE speaker.idCongregation END"
				+ " LEFT JOIN students AS chairman ON chairman._id=publictalks_assignments.idChairman"
				+ " LEFT JOIN students AS reader ON reader._id=publictalks_assignments.idReader"
				+ " LEFT JOIN students AS prayer ON prayer._id=publictalks_assignments.idPrayerC"
				+ " LEFT JOIN students AS symposium ON symposium._id=publictalks_assignments.idSymposium"
				+ specialWeekJoin("publictalks_assignments");
	}

	private static void putId(ContentValues values, String column, long id) {
		if (id > 0) values.put(column, id);
		else values.putNull(column);
	}

	/** The local meeting; a talk or speaker typed but not in the lists is kept as text. */
	public ContentValues buildMeetingValues(SimpleDate date, long chairmanId, int song, long talkId, String title,
											long studentId, String studentName, long symposiumId, int prayer,
											int confirmed, long readerId, long prayerId, String notes) {
		ContentValues values = buildTalkValues(talkId, title, studentId, studentName, symposiumId, confirmed, prayer,
				prayerId, song);
		putDayAndWeek(values, date);
		values.put("idCongregation", 0);
		putId(values, "idChairman", chairmanId);
		putId(values, "idReader", readerId);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	/** An outgoing talk given in another congregation. */
	public ContentValues buildAssignmentValues(long congregationId, SimpleDate date, int confirmed, long studentId,
											   long talkId, String notes) {
		ContentValues values = new ContentValues();
		putDayAndWeek(values, date);
		values.put("idCongregation", congregationId);
		values.put("Confirmed", confirmed);
		putId(values, "idStudent", studentId);
		putId(values, "idTalk", talkId);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	/** The talk part of a meeting, used to swap two meetings' talks. */
	public ContentValues buildTalkValues(long talkId, String title, long studentId, String studentName,
										 long symposiumId, int confirmed, int prayer, long prayerId, int song) {
		ContentValues values = new ContentValues();
		putId(values, "idTalk", talkId);
		putStringOrNull(values, "Title", talkId > 0 ? null : trimOrNull(title));
		putId(values, "idStudent", studentId);
		putStringOrNull(values, "StudentName", studentId > 0 ? null : trimOrNull(studentName));
		putId(values, "idSymposium", symposiumId);
		values.put("Confirmed", confirmed);
		values.put("Prayer", prayer);
		putId(values, "idPrayerC", prayerId);
		putIntOrNull(values, "Song", song);
		return values;
	}

	public long addPublicTalkAssignment(ContentValues values) {
		return insertRecord("publictalks_assignments", values);
	}

	public boolean updatePublicTalkAssignment(long id, ContentValues values) {
		return updateIdRow("publictalks_assignments", values, id);
	}

	public boolean deletePublicTalkAssignment(long id) {
		return deleteById("publictalks_assignments", id);
	}

	public Cursor queryPublicTalkAssignment(long id) {
		return rawQueryFirst(weekendSelect() + " WHERE publictalks_assignments._id=?", new String[]{String.valueOf(id)});
	}

	/** Another local meeting in the day's week (the duplicate check of the editor). */
	public Cursor getOpenPublicTalksExcept(SimpleDate day, long exceptId) {
		return rawQueryFirst(weekendSelect() + " WHERE publictalks_assignments.idCongregation=0 AND "
				+ weekMatch("publictalks_assignments") + " AND publictalks_assignments._id<>?",
				concatArgs(weekArgs(day), String.valueOf(exceptId)));
	}

	/** This week's local meeting, shown even when its talk or speaker is still missing. */
	public Cursor queryUnassignedPublicTalks(SimpleDate week) {
		return rawQueryFirst(weekendSelect() + " WHERE publictalks_assignments.idCongregation=0 AND " + weekMatch("publictalks_assignments"), weekArgs(week));
	}

	/** This week's outgoing talks. */
	public Cursor getOpenPublicTalks(SimpleDate week) {
		return rawQueryArgs(weekendSelect() + " WHERE publictalks_assignments.idCongregation>0 AND " + weekMatch("publictalks_assignments"), weekArgs(week));
	}

	/** The speaker's outgoing talks, latest first. */
	public Cursor queryByStudent(long speakerId) {
		return rawQueryArgs(weekendSelect() + " WHERE publictalks_assignments.idStudent=?"
				+ " AND publictalks_assignments.idCongregation>0 ORDER BY publictalks_assignments.Year DESC,"
				+ " publictalks_assignments.Month DESC, publictalks_assignments.Day DESC", new String[]{String.valueOf(speakerId)});
	}

	// Midweek meetings

	private static final String[] MIDWEEK_ROLES = {"ChairmanLAMM", "PrayerO", "Treasures", "Gems", "Counselor1",
			"Counselor2", "Living1", "Living2", "Living3", "CongregationBS", "ReaderBS", "PrayerC"};

	private static String midweekRoleName(String role) {
		return role.startsWith("Prayer") ? "PrayerName_" + role.substring(6) : role + "Name";
	}

	private static String midweekRoleFavorite(String role) {
		return role.startsWith("Prayer") ? "PrayerFavorite_" + role.substring(6) : role + "Favorite";
	}

	private String midweekSelect() {
		StringBuilder columns = new StringBuilder("SELECT meetingschedule.*, IfNull(specialweeks.WeekType, 0) AS WeekType,"
				+ " specialweeks._id AS idSpecialEvent");
		StringBuilder joins = new StringBuilder(" FROM meetingschedule");
		for (String role : MIDWEEK_ROLES) {
			String alias = "s" + role;
			columns.append(", ").append(fullNameSqlFor(alias)).append(" AS ").append(midweekRoleName(role))
					.append(", ").append(alias).append(".Favorite AS ").append(midweekRoleFavorite(role));
			joins.append(" LEFT JOIN students AS ").append(alias).append(" ON ").append(alias)
					.append("._id=meetingschedule.id").append(role);
		}
		return columns.append(joins).append(specialWeekJoin("meetingschedule")).toString();
	}

	public ContentValues meetingScheduleValues(SimpleDate date, long chairmanId, long prayerOId, long treasuresId,
			long gemsId, long counselor1Id, long counselor2Id, long living1Id, long living2Id, long living3Id,
			long congregationId, long readerId, long prayerCId, int halls, int livings, int songStart, int songMiddle,
			int songEnd, int living1Time, int living2Time, int living3Time, String titleBibleReading,
			String titleTreasures, String titleLiving1, String titleLiving2, String titleLiving3, String notes) {
		ContentValues values = new ContentValues();
		putDayAndWeek(values, date);
		long[] ids = {chairmanId, prayerOId, treasuresId, gemsId, counselor1Id, counselor2Id, living1Id, living2Id,
				living3Id, congregationId, readerId, prayerCId};
		for (int i = 0; i < ids.length; i++)
			putId(values, "id" + MIDWEEK_ROLES[i], ids[i]);
		values.put("halls", halls);
		values.put("livings", livings);
		putIntOrNull(values, "SongS", songStart);
		putIntOrNull(values, "SongM", songMiddle);
		putIntOrNull(values, "SongE", songEnd);
		putIntOrNull(values, "living1Time", living1Time);
		putIntOrNull(values, "living2Time", living2Time);
		putIntOrNull(values, "living3Time", living3Time);
		putStringOrNull(values, "titleBibleReading", titleBibleReading);
		putStringOrNull(values, "titleTreasures", titleTreasures);
		putStringOrNull(values, "titleLiving1", titleLiving1);
		putStringOrNull(values, "titleLiving2", titleLiving2);
		putStringOrNull(values, "titleLiving3", titleLiving3);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long insertMidweekAssignment(ContentValues values) {
		return insertRecord("meetingschedule", values);
	}

	public boolean updateMidweekAssignment(long id, ContentValues values) {
		return updateIdRow("meetingschedule", values, id);
	}

	/** Deletes the midweek meeting. */
	public boolean hasMidweekAssignment(long id) {
		return deleteById("meetingschedule", id);
	}

	public Cursor getMidweekAssignment(long id) {
		return rawQueryFirst(midweekSelect() + " WHERE meetingschedule._id=?", new String[]{String.valueOf(id)});
	}

	/** The midweek meeting of the day's week, or an empty cursor. */
	public Cursor getMidweekMeetingByWeek(SimpleDate day) {
		return rawQueryFirst(midweekSelect() + " WHERE " + weekMatch("meetingschedule"),
				weekArgs(day));
	}

	/** Another midweek meeting in the day's week. */
	public boolean hasOtherMidweekAssignment(SimpleDate day, long exceptId) {
		return firstIdWhere("meetingschedule", WEEK_MATCH + " AND _id<>?",
				concatArgs(weekArgs(day), String.valueOf(exceptId))) != 0;
	}

	/** Local people with the role of the drawer code, with their parts around the bundle's day. */
	public Cursor searchStudentsByName(CharSequence name, int role, Bundle args) {
		return queryPeople("FullName", name == null ? "" : name.toString(), -2, role, false, args, MODE_STUDENTS, null,
				null);
	}

	// Student parts

	private String partSelect(String extraColumns) {
		return "SELECT assignments.*, " + fullNameSqlFor("student") + " AS StudentName, "
				+ fullNameSqlFor("student") + " AS FullName, student.Favorite AS Favorite, student.Email AS Email,"
				+ " student.PhoneMobile AS PhoneMobile, " + fullNameSqlFor("assistant") + " AS AssistantName,"
				+ " assignments.Notes AS AssignmentNotes, IfNull(specialweeks.WeekType, 0) AS WeekType" + extraColumns
				+ " FROM assignments LEFT JOIN students AS student ON student._id=assignments.idStudent"
				+ " LEFT JOIN students AS assistant ON assistant._id=assignments.idAssistant" + specialWeekJoin("assignments");
	}

	public ContentValues buildAssignmentValues(long studentId, long assistantId, SimpleDate date, String time,
											   String studyPoint, String studyPointTxt, String number, int absent,
											   int assignment, String otherTxt, int video, int hall, String notes) {
		ContentValues values = new ContentValues();
		putId(values, "idStudent", studentId);
		putId(values, "idAssistant", assistantId);
		putDayAndWeek(values, date);
		putStringOrNull(values, "Time", trimOrNull(time));
		putStringOrNull(values, "StudyPoint", trimOrNull(studyPoint));
		putStringOrNull(values, "StudyPointTxt", trimOrNull(studyPointTxt));
		putStringOrNull(values, "Number", trimOrNull(number));
		values.put("Absent", absent);
		values.put("Assignment", assignment);
		putStringOrNull(values, "OtherTxt", trimOrNull(otherTxt));
		values.put("Video", video);
		values.put("Hall", hall);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long addAssignment(ContentValues values) {
		return insertRecord("assignments", values);
	}

	public boolean updateAssignment(long id, ContentValues values) {
		return updateIdRow("assignments", values, id);
	}

	/** Deletes the student part. */
	public boolean isAssignmentPresent(long id) {
		return deleteById("assignments", id);
	}

	public Cursor getAssignmentsWithNames(long id) {
		return rawQueryFirst(partSelect("") + " WHERE assignments._id=?", new String[]{String.valueOf(id)});
	}

	/** The student parts of a week and hall (0 every hall), limited to the checked ids when given. */
	public Cursor queryAssignmentDetails(SimpleDate week, int hall, String checkedIds) {
		List<String> args = new ArrayList<>();
		addAllArray(args, weekArgs(week));
		StringBuilder where = new StringBuilder(" WHERE ").append(weekMatch("assignments"));
		if (hall > 0) {
			where.append(" AND assignments.Hall=?");
			args.add(String.valueOf(hall));
		}
		if (!StringUtils.isEmpty(checkedIds)) where.append(" AND ").append(idsWhere("assignments._id", checkedIds, args));
		return rawQueryList(partSelect("") + where + " ORDER BY assignments.Year, assignments.Month, assignments.Day,"
				+ " assignments.Hall, assignments.Number, assignments.Assignment", args);
	}

	/**
	 * A person's parts: as student (and as assistant in assistant mode, the default), or with group
	 * 1 his midweek and 2 his weekend roles.
	 */
	public Cursor queryAssignmentsForStudent(long studentId, long group, String orderBy, boolean assistantMode) {
		String id = String.valueOf(studentId);
		String order = " ORDER BY " + (StringUtils.isEmpty(orderBy) ? "assignments.Year DESC, assignments.Month DESC,"
				+ " assignments.Day DESC" : orderBy);
		if (group == 1 || group == 2) {
			return rawQueryArgs(PERSON_DATES + "SELECT assignments.*, NULL AS AssignmentNotes,"
					+ " NULL AS StudentName, NULL AS AssistantName, NULL AS AssignmentAssistant,"
					+ " NULL AS Time, NULL AS Notes, IfNull(specialweeks.WeekType, 0) AS WeekType"
					+ " FROM (SELECT *, NULL AS StudyPoint, NULL AS StudyPointTxt FROM p) AS assignments" + specialWeekJoin("assignments") + " WHERE assignments.idPerson=? AND"
					+ (group == 1 ? " assignments.Assignment BETWEEN -420 AND -250 AND assignments.Assignment NOT IN (-251)"
					: " assignments.Assignment IN (-430, -440, -450, -251)") + order, new String[]{id});
		}
		return rawQueryArgs(partSelect(", CASE WHEN assignments.idAssistant=? THEN 1 END AS AssignmentAssistant")
				+ (assistantMode ? " WHERE (assignments.idStudent=? OR assignments.idAssistant=?)" : " WHERE assignments.idStudent=?")
				+ order, assistantMode ? new String[]{id, id, id} : new String[]{id, id});
	}

	// Task participants

	public ContentValues taskParticipantValues(long taskId, long studentId, int frequency) {
		ContentValues values = new ContentValues();
		values.put("idTask", taskId);
		values.put("idStudent", studentId);
		values.put("Frequency", frequency);
		return values;
	}

	public long addTaskParticipant(ContentValues values) {
		return insertRecord("tasks_participants", values);
	}

	public boolean setTaskFrequency(long taskId, long studentId, int frequency) {
		ContentValues values = new ContentValues();
		values.put("Frequency", frequency);
		return updateWhereArgs("tasks_participants", values, "idTask=? AND idStudent=?", String.valueOf(taskId),
				String.valueOf(studentId));
	}

	/** Takes the person off the task. */
	public boolean hasTaskParticipant(long taskId, long studentId) {
		return deleteRows("tasks_participants", "idTask=? AND idStudent=?",
				new String[]{String.valueOf(taskId), String.valueOf(studentId)});
	}

	/** Every enabled task, with the person's participation (idParticipant null when none). */
	public Cursor getTaskParticipants(long studentId) {
		return rawQueryArgs("SELECT tasks_congregation._id AS _id, tasks_congregation._id AS idTask, tasks_congregation.Name,"
				+ " tasks_congregation.Elders, tasks_congregation.Assistants, tasks_congregation.BaptizedBrothers,"
				+ " tasks_congregation.PublishersMale, tasks_congregation.BaptizedSisters,"
				+ " tasks_participants.idStudent AS idParticipant, IfNull(tasks_participants.Frequency, 100) AS Frequency"
				+ " FROM tasks_congregation LEFT JOIN tasks_participants ON tasks_participants.idTask=tasks_congregation._id"
				+ " AND tasks_participants.idStudent=? WHERE tasks_congregation.Disabled=0"
				+ " ORDER BY tasks_congregation.Number, tasks_congregation.Name", new String[]{String.valueOf(studentId)});
	}

	public Cursor getParticipantTasks(long studentId) {
		return rawQueryArgs("SELECT tasks_congregation._id, tasks_congregation.Name, tasks_participants.Frequency"
				+ " FROM tasks_participants INNER JOIN tasks_congregation ON tasks_congregation._id=tasks_participants.idTask"
				+ " WHERE tasks_participants.idStudent=? ORDER BY tasks_congregation.Number, tasks_congregation.Name",
				new String[]{String.valueOf(studentId)});
	}

	public boolean insertTaskParticipants(long taskId, String ids) {
		if (StringUtils.isEmpty(ids)) return false;
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(taskId));
		return execSqlArgs("INSERT OR IGNORE INTO tasks_participants (idTask, idStudent) SELECT ?, _id FROM students WHERE "
				+ idsWhere("_id", ids, args), args.toArray());
	}

	/** The person of this name, preferring a participant of the task. */
	public long findStudentIdForTask(String name, long taskId) {
		return firstIdArgs("SELECT _id FROM students WHERE idCongregation=0 AND " + fullNameSqlFor("students")
				+ "=? ORDER BY EXISTS (SELECT 1 FROM tasks_participants WHERE idTask=? AND idStudent=students._id) DESC,"
				+ " Disabled LIMIT 1", new String[]{name.trim(), String.valueOf(taskId)});
	}

	// Public talk lists

	private static final String TALK_LAST = "(SELECT max(pa.Year*10000+pa.Month*100+pa.Day) FROM publictalks_assignments pa"
			+ " WHERE pa.idTalk=publictalks._id AND pa.idCongregation=0)";

	/** The talks of a subject (-2 all), enabled only when available, each with the day it was last given. */
	private Cursor queryTalks(String orderBy, String search, long subject, boolean enabledOnly, String extraWhere,
							  List<String> args) {
		StringBuilder where = new StringBuilder(" WHERE 1");
		if (enabledOnly) where.append(" AND publictalks.Disabled=0");
		if (subject == 0) where.append(" AND publictalks.idGroup IS NULL");
		else if (subject > 0) where.append(" AND publictalks.idGroup=").append(subject);
		where.append(searchClause(search, "publictalks.Title", "publictalks.Number"));
		if (extraWhere != null) where.append(" AND ").append(extraWhere);
		String sql = "SELECT publictalks.*, TimeLast/10000 AS YearLast, TimeLast/100%100 AS MonthLast,"
				+ " TimeLast%100 AS DayLast FROM (" + TALK_SELECT.replace(" FROM publictalks", ", " + TALK_LAST
				+ " AS TimeLast, (SELECT IfNull(NullIf(" + fullNameSqlFor("s") + ", ''), pa.StudentName) FROM publictalks_assignments pa"
				+ " LEFT JOIN students s ON s._id=pa.idStudent WHERE pa.idTalk=publictalks._id"
				+ " AND pa.idCongregation=0 ORDER BY pa.Year DESC, pa.Month DESC, pa.Day DESC LIMIT 1) AS StudentName"
				+ " FROM publictalks") + where + ") AS publictalks ORDER BY "
				+ (StringUtils.isEmpty(orderBy) ? "Number" : orderBy);
		return rawQueryList(sql, args);
	}

	public Cursor queryAssignmentsSimple(String orderBy, String search, long subject, int sortMode, boolean available) {
		return queryTalks(orderBy, search, subject, available, null, null);
	}

	public Cursor queryAssignmentsWithFilter(String orderBy, String search, AppUtils.GroupSelection subject,
											 int sortMode, boolean export) {
		return queryTalks(orderBy, search, subject == null ? -2 : subject.groupId, false, null, null);
	}

	public Cursor queryPublicTalksByIds(String orderBy, String ids, int sortMode) {
		List<String> args = new ArrayList<>();
		return queryTalks(orderBy, "", -2, false, idsWhere("publictalks._id", ids, args), args);
	}

	public long getPublicTalkIdByTitle(String text) {
		String value = text.trim();
		return firstIdWhere("publictalks", "Title=? OR CAST(Number AS TEXT)=?", new String[]{value, value});
	}

	/** Deletes the talk; the meetings keep their date without it. */
	public boolean isPublicTalkPresent(long id) {
		ContentValues values = new ContentValues();
		values.putNull("idTalk");
		updateWhereArgs("publictalks_assignments", values, "idTalk=?", String.valueOf(id));
		return deleteById("publictalks", id);
	}

	public boolean disablePublicTalk(long id) {
		ContentValues values = new ContentValues();
		values.put("Disabled", 1);
		return updateIdRow("publictalks", values, id);
	}

	/** The group choices of the table's rows (all, none when allowed, each row, current). */
	public List queryTable(String table, boolean withNone) {
		return buildOptionsFor(table, withNone);
	}

	/** The local meetings of the years, with their talk, for the talk record (S-99). */
	public Cursor getTalkAssignmentsForYears(int fromYear, int tillYear) {
		return rawQueryArgs(weekendSelect() + " WHERE publictalks_assignments.idCongregation=0"
				+ " AND publictalks_assignments.idTalk IS NOT NULL AND publictalks_assignments.Year BETWEEN ? AND ?"
				+ " ORDER BY publictalks.Number, publictalks_assignments.Year, publictalks_assignments.Month,"
				+ " publictalks_assignments.Day", new String[]{String.valueOf(fromYear), String.valueOf(tillYear)});
	}

	/** The meetings where the talk was given, latest first. */
	public Cursor getPublicTalkStudents(String orderBy, long talkId) {
		return rawQueryArgs(weekendSelect() + " WHERE publictalks_assignments.idTalk=? ORDER BY publictalks_assignments.Year"
				+ " DESC, publictalks_assignments.Month DESC, publictalks_assignments.Day DESC",
				new String[]{String.valueOf(talkId)});
	}

	/** The speaker's meetings (the assignments tab of a speaker), latest first. */
	public Cursor getStudentTalks(String orderBy, long studentId, long meeting) {
		return rawQueryArgs(weekendSelect() + " WHERE publictalks_assignments.idStudent=? ORDER BY publictalks_assignments.Year"
				+ " DESC, publictalks_assignments.Month DESC, publictalks_assignments.Day DESC",
				new String[]{String.valueOf(studentId)});
	}

	// Speaker lists

	/**
	 * Speakers (people with talks, and people of other congregations) of a congregation (0 local, -2
	 * every one), filtered by the list option, with their talks and their visits around the day.
	 */
	private Cursor querySpeakers(String orderBy, String search, long congregation, int option, SimpleDate day,
								 String joins, String extraWhere, List<String> extraArgs) {
		String key = String.valueOf(dateKey(day == null ? DateUtils.today() : day));
		List<String> args = new ArrayList<>();
		String visits = " FROM publictalks_assignments pa WHERE pa.idStudent=students._id";
		String inner = speakerSelect().replace(" FROM students LEFT JOIN", ", (SELECT max(pa.Year*10000+pa.Month*100+pa.Day)" + visits
				+ " AND pa.Year*10000+pa.Month*100+pa.Day<CAST(? AS INTEGER)) AS TimePrev, (SELECT min(pa.Year*10000+pa.Month*100+pa.Day)"
				+ visits + " AND pa.Year*10000+pa.Month*100+pa.Day>=CAST(? AS INTEGER)) AS TimeNext, (SELECT max(pa.Year*10000+pa.Month*100"
				+ "+pa.Day)" + visits + ") AS TimeLast, (SELECT count(*)" + visits + " AND pa.idCongregation>0"
				+ " AND pa.Year*10000+pa.Month*100+pa.Day>=CAST(? AS INTEGER)) AS Invitations, (SELECT t.Number" + visits.replace(" pa ",
				" pa LEFT JOIN publictalks t ON t._id=pa.idTalk ") + " ORDER BY pa.Year DESC, pa.Month DESC, pa.Day DESC LIMIT 1) AS Number"
				+ " FROM students LEFT JOIN");
		args.add(key);
		args.add(key);
		args.add(key);
		StringBuilder where = new StringBuilder(joins == null ? "" : joins).append(" WHERE (students.idCongregation>0 OR"
				+ " EXISTS (SELECT 1 FROM students_publictalks WHERE students_publictalks.idStudent=students._id))");
		if (congregation >= 0) where.append(" AND students.idCongregation=").append(congregation);
		where.append(option == 9 ? " AND students.Disabled=1" : " AND students.Disabled=0");
		switch (option) {
			case 1: where.append(" AND students.Symposium=1"); break;
			case 2: where.append(" AND students.Visiting=1"); break;
			case 3: where.append(" AND students.Rating>0"); break;
			case 8: where.append(" AND NOT EXISTS (SELECT 1 FROM students_publictalks WHERE idStudent=students._id)"); break;
			case 10:
				where.append(" AND IfNull((SELECT max(pa.Year*10000+pa.Month*100+pa.Day)").append(visits).append("), 0)<CAST(? AS INTEGER)");
				args.add(String.valueOf(dateKey(DateUtils.today()) - 20000));
				break;
			case 11: case 12: case 13: case 14:
				where.append(" AND students.Status=").append(option - 10);
				break;
		}
		where.append(nameWhere("students", search, true));
		if (extraWhere != null) {
			where.append(" AND ").append(extraWhere);
			args.addAll(extraArgs);
		}
		StringBuilder sql = new StringBuilder("SELECT students.*");
		for (String suffix : new String[]{"Prev", "Next", "Last", "Recent"}) {
			String time = "students.Time" + (suffix.equals("Recent") ? "Last" : suffix);
			sql.append(", ").append(time).append("/10000 AS Year").append(suffix)
					.append(", ").append(time).append("/100%100 AS Month").append(suffix)
					.append(", ").append(time).append("%100 AS Day").append(suffix)
					.append(", IfNull((SELECT c.Name FROM publictalks_assignments pa LEFT JOIN congregations c ON c._id=pa.idCongregation")
					.append(" WHERE pa.idStudent=students._id AND pa.Year*10000+pa.Month*100+pa.Day=").append(time)
					.append(" LIMIT 1), IfNull(students.Congregation, ?)) AS Congregation").append(suffix);
			args.add(0, getCongregationLabel());  // a talk at home: the local congregation
		}
		sql.append(" FROM (").append(inner).append(where).append(") AS students ORDER BY ")
				.append(StringUtils.isEmpty(orderBy) ? "FullName" : orderBy);
		return rawQueryList(sql.toString(), args);
	}

	public Cursor queryTalkRows(String orderBy, String search, long congregation, int itemType, int option,
								boolean export, boolean withDetails) {
		Cursor c = querySpeakers(orderBy, search, congregation, itemType, null, null, null, null);
		// sort option 5 (congregation and status): a heading row (_id 0) over each congregation's speakers
		return option == 5 ? withHeaders(c, getCongregationLabel(), 1, "Congregation") : c;
	}

	public Cursor searchStudents(String orderBy, String search, AppUtils.GroupSelection congregation, int itemType,
								 int option, boolean withTalks, boolean export, boolean withDetails) {
		return querySpeakers(orderBy, search, congregation == null ? -2 : congregation.groupId, option, null, null,
				null, null);
	}

	public Cursor getStudentsByIds(String orderBy, String search, int option, boolean withTalks, boolean export,
								   boolean withDetails) {
		return querySpeakers(orderBy, search, -2, option, null, null, null, null);
	}

	/** The speakers who give the talk. */
	public Cursor getSpeakerStudents(String orderBy, long talkId, boolean export) {
		return querySpeakers(orderBy, "", -2, 0, null, " INNER JOIN students_publictalks AS talk ON"
				+ " talk.idStudent=students._id AND talk.idTalk=" + talkId, null, null);
	}

	/** The talks the speaker gives (the talk list of a speaker). */
	public Cursor queryPublicTalkSpeakers(String orderBy, long studentId) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(studentId));
		return queryTalks(orderBy, "", -2, false, "EXISTS (SELECT 1 FROM students_publictalks sp"
				+ " WHERE sp.idTalk=publictalks._id AND sp.idStudent=?)", args);
	}

	/** Symposium speakers other than the one already chosen. */
	public Cursor queryStudentCandidates(String orderBy, String search, long congregation, int itemType, int option,
										 long exceptId) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(exceptId));
		return querySpeakers(orderBy, search, congregation, 1, null, null, "students._id<>?", args);
	}

	/** The outgoing talk's speaker picker: the speakers its field looks up (local, those giving the talk first). */
	public Cursor getStudentsWithRecentAssignments(String orderBy, String search, SimpleDate day, long talkId) {
		return queryStudentsForCongregation(orderBy, search, day, talkId);
	}

	/** Speakers for an outgoing talk: local speakers, those giving the talk first. */
	public Cursor queryStudentsForCongregation(String orderBy, String search, SimpleDate day, long talkId) {
		return querySpeakers("EXISTS (SELECT 1 FROM students_publictalks WHERE idStudent=students._id AND idTalk="
				+ talkId + ") DESC, " + (StringUtils.isEmpty(orderBy) ? "FullName" : orderBy), search, 0, 0, day, null, null, null);
	}

	// Weekend schedules, read through ScheduleCursor

	public static String buildOrderQuery(String table, String postfix, boolean ascending) {
		return buildOrderBy(table, postfix, ascending);
	}

	private static long longOf(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
	}

	private static int intOf(Cursor c, String column) {
		return (int) longOf(c, column);
	}

	private static String textOf(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? null : c.getString(index);
	}

	/**
	 * Cards of the weekend rows; with allWeeks the weeks without a meeting get an empty card (negative id, the
	 * date of the week's weekend meeting): those between the rows, and with bounds (first and last day) those
	 * whose meeting falls in them.
	 */
	private Cursor scheduleCursor(Cursor c, boolean allWeeks, SimpleDate[] bounds, boolean ascending) {
		List<AssignmentCard> cards = new ArrayList<>();
		try {
			while (c != null && c.moveToNext()) {
				AssignmentCard card = new AssignmentCard();
				card.id = longOf(c, "_id");
				card.date = new SimpleDate(c);
				card.week = new SimpleDate(c, "Week");
				if (allWeeks && !cards.isEmpty()) {
					SimpleDate previous = cards.get(cards.size() - 1).week;
					boolean up = card.week.isAfter(previous);
					for (SimpleDate week = previous.copy().addDays(up ? 7 : -7);
						 up ? week.isBefore(card.week) : week.isAfter(card.week); week.addDays(up ? 7 : -7)) {
						cards.add(emptyCard(week));
					}
				}
				card.confirmed = intOf(c, "Confirmed");
				card.prayer = intOf(c, "Prayer");
				card.weekType = intOf(c, "WeekType");
				card.specialEventId = longOf(c, "idSpecialEvent");
				card.studentId = longOf(c, "idStudent");
				card.studentName = textOf(c, "StudentName");
				card.studentFavorite = intOf(c, "StudentFavorite");
				card.congregationId = longOf(c, "idCongregation");
				card.congregation = textOf(c, "Congregation");
				card.coordinator = textOf(c, "Coordinator");
				card.contact = textOf(c, "Contact");
				card.symposiumId = longOf(c, "idSymposium");
				card.symposiumName = textOf(c, "SymposiumName");
				card.symposiumFavorite = intOf(c, "SymposiumFavorite");
				card.chairmanId = longOf(c, "idChairman");
				card.chairmanName = textOf(c, "ChairmanName");
				card.chairmanFavorite = intOf(c, "ChairmanFavorite");
				card.readerId = longOf(c, "idReader");
				card.readerName = textOf(c, "ReaderName");
				card.readerFavorite = intOf(c, "ReaderFavorite");
				card.prayerCId = longOf(c, "idPrayerC");
				card.prayerCName = textOf(c, "PrayerName_C");
				card.prayerCFavorite = intOf(c, "PrayerFavorite_C");
				card.talkId = longOf(c, "idTalk");
				card.title = textOf(c, "Title");
				card.number = intOf(c, "Number");
				card.song = intOf(c, "Song");
				card.notes = textOf(c, "Notes");
				card.invitations = intOf(c, "Invitations");
				cards.add(card);
			}
		} finally {
			if (c != null) c.close();
		}
		if (allWeeks && bounds != null) {
			java.util.Set<String> used = new java.util.HashSet<>();
			for (AssignmentCard card : cards) used.add(card.week.toString());
			for (SimpleDate week = DateUtils.startOfWeek(bounds[0]); !week.isAfter(bounds[1]); week = week.copy().addDays(7)) {
				AssignmentCard empty = emptyCard(week);
				if (!used.contains(week.toString()) && !empty.date.isBefore(bounds[0]) && !empty.date.isAfter(bounds[1]))
					cards.add(empty);
			}
			java.util.Collections.sort(cards, new java.util.Comparator<AssignmentCard>() {
				@Override
				public int compare(AssignmentCard a, AssignmentCard b) {
					return ascending ? a.week.compareDate(b.week) : b.week.compareDate(a.week);
				}
			});
		}
		return new ScheduleCursor(cards);
	}

	private AssignmentCard emptyCard(SimpleDate week) {
		AssignmentCard empty = new AssignmentCard();
		empty.week = week.copy();
		empty.date = loadMeetingTime(week, true).assignment;
		empty.id = -dateKey(week);
		return empty;
	}

	/** Weekend rows of the period (DateChange type), local (outgoing false) or outgoing talks. */
	private Cursor weekendPeriod(SimpleDate day, int period, boolean ascending, String where, String[] args) {
		String range = periodLabel("publictalks_assignments", day, period);
		String direction = ascending ? "" : " DESC";
		return rawQueryArgs(weekendSelect() + " WHERE " + where + range + " ORDER BY publictalks_assignments.Year"
				+ direction + ", publictalks_assignments.Month" + direction + ", publictalks_assignments.Day" + direction,
				concatArrays(args, sqlArgsFor(day, period)));
	}

	/** The local weekend meetings of the period. */
	public Cursor getTalkAssignments(SimpleDate day, int period, boolean allWeeks, boolean ascending) {
		return scheduleCursor(weekendPeriod(day, period, ascending, "publictalks_assignments.idCongregation=0", null),
				allWeeks, periodBounds(new DateUtils.DateChange(day, period)), ascending);
	}

	/** The outgoing talks of the period, with their congregation and its coordinator. */
	public Cursor getTalkAssignmentCursor(SimpleDate day, int period, boolean allWeeks, boolean ascending) {
		return scheduleCursor(weekendPeriod(day, period, ascending, "publictalks_assignments.idCongregation>0", null),
				false, null, ascending);
	}

	/** The local meetings from the week of the day on, each with its number of outgoing talks. */
	public Cursor queryPublicTalkAssignments(SimpleDate day, int period, boolean allWeeks) {
		return scheduleCursor(rawQueryArgs(weekendSelect() + " WHERE publictalks_assignments.idCongregation=0 AND"
				+ greaterOrEqualSql("publictalks_assignments", "Week") + " ORDER BY publictalks_assignments.Year,"
				+ " publictalks_assignments.Month, publictalks_assignments.Day",
				dateArgs(DateUtils.startOfWeek(day))), allWeeks, null, true);
	}

	/** A person's weekend parts of the period, in the role of the id column. */
	public Cursor queryPublicTalkAssignments(long personId, SimpleDate day, int period, String idColumn) {
		return weekendPeriod(day, period, true, "publictalks_assignments." + idColumn + "=?",
				new String[]{String.valueOf(personId)});
	}

	/** No reminder for a week without a local weekend meeting (assembly, convention, no meeting). */
	public static boolean isSlotAvailable(int weekType, SimpleDate day) {
		return !(weekType == 3 || weekType == 4 || weekType == 6) || (!day.isUnset() && !isWeekTypeAllowed(weekType, day));
	}

	// The person's calendar (CalendarEmailFragment): rows of a period for one person.

	public Cursor queryMidweekAssignmentIds(long personId, SimpleDate day, int period, String idColumn) {
		return rawQueryArgs("SELECT _id, Year, Month, Day FROM meetingschedule WHERE " + idColumn + "=?"
				+ periodLabel("meetingschedule", day, period) + " ORDER BY Year, Month, Day",
				concatArrays(new String[]{String.valueOf(personId)}, sqlArgsFor(day, period)));
	}

	/** The day and hour of the week's meeting, from the meeting times in force then. */
	public Assignment loadMeetingTime(SimpleDate week, boolean weekend) {
		Assignment result = new Assignment();
		result.assignment = DateUtils.startOfWeek(week);
		Cursor c = getMidweekSchedule(week, weekend);
		try {
			if (c != null && c.moveToFirst()) {
				result.assignment.setWeekday(SimpleDate.weekdayFromIndex(c.getInt(c.getColumnIndexOrThrow("DayOfWeek")) + 1));
				result.label = c.getString(c.getColumnIndexOrThrow("Hour"));
			} else if (weekend) {
				result.assignment.setWeekday(SimpleDate.Weekday.sunday);
			}
		} finally {
			if (c != null) c.close();
		}
		return result;
	}

	public String getHourForWeek(SimpleDate week, boolean weekend) {
		return loadMeetingTime(week, weekend).label;
	}

	/** The person's student parts; FullName is the other person of the part, Assistant 1 when he assists. */
	public Cursor queryStudentAssignments(long personId, SimpleDate day, int period) {
		String id = String.valueOf(personId);
		return rawQueryArgs("SELECT assignments.*, CASE WHEN assignments.idAssistant=? THEN 1 ELSE 0 END AS Assistant,"
				+ " CASE WHEN assignments.idAssistant=? THEN " + fullNameSqlFor("student") + " ELSE "
				+ fullNameSqlFor("assistant") + " END AS FullName FROM assignments"
				+ " LEFT JOIN students AS student ON student._id=assignments.idStudent"
				+ " LEFT JOIN students AS assistant ON assistant._id=assignments.idAssistant"
				+ " WHERE (assignments.idStudent=? OR assignments.idAssistant=?)" + periodLabel("assignments", day, period)
				+ " ORDER BY assignments.Year, assignments.Month, assignments.Day",
				concatArrays(new String[]{id, id, id, id}, sqlArgsFor(day, period)));
	}

	/** The person's field service shifts. */
	public Cursor getServiceAssignments(long personId, SimpleDate day, int period) {
		return rawQueryArgs("SELECT service_assignments.Year, service_assignments.Month, service_assignments.Day,"
				+ " p.idAssignment, p.HourStart, p.HourEnd, locations.Name AS LocationName"
				+ " FROM service_assignments_publishers p"
				+ " INNER JOIN service_assignments ON service_assignments._id=p.idAssignment"
				+ " LEFT JOIN locations ON locations._id=service_assignments.idLocation WHERE p.idStudent=?"
				+ periodLabel("service_assignments", day, period) + " ORDER BY service_assignments.Year,"
				+ " service_assignments.Month, service_assignments.Day, p.HourStart",
				concatArrays(new String[]{String.valueOf(personId)}, sqlArgsFor(day, period)));
	}

	/** The meetings for field service the person conducts. */
	public Cursor queryConductorAssignments(long personId, SimpleDate day, int period) {
		return rawQueryArgs("SELECT service_assignments._id, service_assignments.Year, service_assignments.Month,"
				+ " service_assignments.Day, service_assignments.HourStart, locations.Name AS LocationName"
				+ " FROM service_assignments LEFT JOIN locations ON locations._id=service_assignments.idLocation"
				+ " WHERE service_assignments.idConductor=?" + periodLabel("service_assignments", day, period)
				+ " ORDER BY service_assignments.Year, service_assignments.Month, service_assignments.Day",
				concatArrays(new String[]{String.valueOf(personId)}, sqlArgsFor(day, period)));
	}

	/** The other publishers of the shift's hours. */
	public Cursor queryOtherPublishersInSlot(long assignmentId, String hourStart, String hourEnd, long personId) {
		return rawQueryArgs("SELECT " + fullNameSqlFor("students") + " FROM service_assignments_publishers p"
				+ " INNER JOIN students ON students._id=p.idStudent WHERE p.idAssignment=? AND p.HourStart=?"
				+ " AND p.HourEnd=? AND p.idStudent<>? ORDER BY 1", new String[]{String.valueOf(assignmentId),
				hourStart, hourEnd, String.valueOf(personId)});
	}

	/** The person's congregation tasks. */
	public Cursor queryTaskAssignmentsForBrother(long personId, SimpleDate day, int period) {
		return rawQueryArgs("SELECT tasks_assignments._id, tasks_assignments.Year, tasks_assignments.Month,"
				+ " tasks_assignments.Day, tasks_assignments.Meeting, tasks_congregation.Name AS Task"
				+ " FROM tasks_assignments_brothers b INNER JOIN tasks_assignments ON tasks_assignments._id=b.idAssignment"
				+ " INNER JOIN tasks_congregation ON tasks_congregation._id=b.idTask WHERE b.idStudent=?"
				+ periodLabel("tasks_assignments", day, period) + " ORDER BY tasks_assignments.Year,"
				+ " tasks_assignments.Month, tasks_assignments.Day, tasks_congregation.Number",
				concatArrays(new String[]{String.valueOf(personId)}, sqlArgsFor(day, period)));
	}

	public Cursor getTaskAssignment(long id) {
		return rawQueryFirst("SELECT * FROM tasks_assignments WHERE _id=?", new String[]{String.valueOf(id)});
	}

	// Rows of the tables of helper B that ScheduleNavigator opens

	public Cursor getLocation(long id) {
		return rawQueryFirst("SELECT * FROM locations WHERE _id=?", new String[]{String.valueOf(id)});
	}

	public Cursor getArrangementById(long id) {
		return rawQueryFirst("SELECT arrangements.*, locations.Name AS LocationName FROM arrangements"
				+ " LEFT JOIN locations ON locations._id=arrangements.idLocation WHERE arrangements._id=?",
				new String[]{String.valueOf(id)});
	}

	/** Each slot as "weekday start-end"; the first seven arguments name the weekdays 1-7 (0 is 7). */
	private static final String SCHEDULE_HOURS = "(SELECT group_concat(CASE DayOfWeek % 7 WHEN 1 THEN ? WHEN 2 THEN ? WHEN 3 THEN ?"
			+ " WHEN 4 THEN ? WHEN 5 THEN ? WHEN 6 THEN ? ELSE ? END || ' ' || IfNull(HourStart, '')"
			+ " || '-' || IfNull(HourEnd, ''), ', ') FROM publishers_schedule_hours WHERE idSchedule=publishers_schedules._id)";

	public Cursor queryPublisherScheduleById(long id) {
		return rawQueryFirst(personSelectOf(PERSON_COLUMNS, ", publishers_schedules._id AS _id, publishers_schedules.idStudent AS idPublisher,"
				+ " publishers_schedules.YearIni, publishers_schedules.MonthIni, publishers_schedules.DayIni,"
				+ " publishers_schedules.YearEnd, publishers_schedules.MonthEnd, publishers_schedules.DayEnd,"
				+ " publishers_schedules.availability, publishers_schedules.Notes AS Notes")
				+ " INNER JOIN publishers_schedule AS publishers_schedules ON publishers_schedules.idStudent=students._id"
				+ " WHERE publishers_schedules._id=?", new String[]{String.valueOf(id)});
	}

	/**
	 * A publisher's availability periods (InvitationCursor); ascending (the sheet export) gives
	 * one row per weekday and hours of each period instead.
	 */
	public Cursor getStudentAssignments(long publisherId, String orderBy, long group, boolean ascending) {
		if (ascending)
			return rawQueryArgs("SELECT s.*, h.DayOfWeek, h.HourStart, h.HourEnd FROM publishers_schedule AS s"
					+ " INNER JOIN publishers_schedule_hours AS h ON h.idSchedule=s._id WHERE s.idStudent=?"
					+ " ORDER BY s.YearIni, s.MonthIni, s.DayIni, s._id, h.DayOfWeek, h.HourStart", new String[]{String.valueOf(publisherId)});
		List<DayGroup> rows = new ArrayList<>();
		List<String> args = new ArrayList<>();
		for (int day = 1; day <= 7; day++) args.add(DateUtils.getWeekdayLong(context, day));
		args.add(String.valueOf(publisherId));
		Cursor c = rawQueryList("SELECT publishers_schedules.*, " + SCHEDULE_HOURS + " AS HoursList"
				+ " FROM publishers_schedule AS publishers_schedules WHERE publishers_schedules.idStudent=? ORDER BY "
				+ (StringUtils.isEmpty(orderBy) || ascending ? "YearIni, MonthIni, DayIni" : orderBy), args);
		try {
			while (c != null && c.moveToNext()) {
				DayGroup row = new DayGroup();
				row.id = longOf(c, "_id");
				row.primaryEntry = new SimpleDate(c, "Ini");
				SimpleDate end = new SimpleDate(c, "End");
				row.primaryEntry = row.primaryEntry.isUnset() ? null : row.primaryEntry;
				row.end = end.isUnset() ? null : end;
				row.count = intOf(c, "availability");
				row.groupDescription = textOf(c, "HoursList");
				row.groupLabel = textOf(c, "Notes");
				rows.add(row);
			}
		} finally {
			if (c != null) c.close();
		}
		return new InvitationCursor(rows);
	}

	public Cursor queryStudentContacts(String ids) {
		List<String> args = new ArrayList<>();
		return rawQueryList(personSelect("") + " WHERE " + idsWhere("students._id", ids, args) + " ORDER BY FullName",
				args);
	}

	public Cursor queryStudentsByIds(String ids) {
		List<String> args = new ArrayList<>();
		return rawQueryList("SELECT _id, " + fullNameSqlFor("students") + " AS Name FROM students WHERE "
				+ idsWhere("_id", ids, args) + " ORDER BY Name", args);
	}

	// ---- END METHODS A ----

	// ---- METHODS B (owner: B) ----

	// ** Locations **

	private static final String LOCATION_COLUMNS = "SELECT locations._id, locations.Name, locations.Street,"
			+ " locations.City, locations.Notes, locations.idGroup, locations.Disabled, locations.dbl_NE_Latitude,"
			+ " locations.dbl_NE_Longitude, locations.dbl_SW_Latitude, locations.dbl_SW_Longitude,";

	private Cursor queryLocations(String where, List<String> whereArgs, String orderBy, boolean groupBy) {
		List<String> args = groupDescArgs();
		args.addAll(whereArgs);
		String sql = LOCATION_COLUMNS + GROUP_DESC + " FROM locations WHERE " + where + " ORDER BY "
				+ (groupBy ? "locations.idGroup," : "") + (StringUtils.isEmpty(orderBy) ? "locations.Name" : orderBy);
		Cursor c = rawQueryList(sql, args);
		return groupBy ? withHeaders(c, 1, "idGroup", "GroupDesc") : c;
	}

	public Cursor searchByColumn(String orderBy, String filter, long groupId, int sortMode, boolean groupBy, boolean export) {
		List<String> args = new ArrayList<>();
		String where = groupWhere("locations.idGroup", "locations.Disabled", groupId, args)
				+ searchClause(filter, "locations.Name", "locations.Street", "locations.City", "locations.Notes");
		return queryLocations(where, args, orderBy, groupBy);
	}

	public Cursor getLocationsByIds(String orderBy, String ids, int sortMode, boolean export) {
		List<String> args = new ArrayList<>();
		return queryLocations(idsWhere("locations._id", ids, args), args, orderBy, false);
	}

	/** The checked ids when given, otherwise the locations of the selected group. */
	public Cursor getLocations(String ids, AppUtils.GroupSelection selection) {
		if (!StringUtils.isEmpty(ids)) return getLocationsByIds(null, ids, 0, true);
		List<String> args = new ArrayList<>();
		return queryLocations(groupWhere("locations.idGroup", "locations.Disabled", selection.groupId, args), args, null, false);
	}

	/** Enabled locations whose name matches, for the location field's suggestions. */
	public Cursor searchByName(CharSequence filter) {
		return queryLocations("locations.Disabled=0" + searchClause(filter.toString(), "locations.Name"),
				new ArrayList<String>(), null, false);
	}

	/** The location with exactly this name (any case), positioned on its first row. */
	public Cursor findLocationByName(String name) {
		return rawQueryFirst("SELECT _id, Name, idGroup FROM locations WHERE lower(Name)=lower(?) ORDER BY Disabled",
				new String[]{name.trim()});
	}

	public ContentValues groupValuesWithPlace(String name, long groupId, com.service.placepicker.EditTextPlace place,
											  int disabled, String notes) {
		ContentValues values = new ContentValues();
		values.put("Name", name.trim());
		values.put("idGroup", groupId);
		values.put("Disabled", disabled);
		putStringOrNull(values, "Notes", notes);
		place.fillValues(values);
		return values;
	}

	public long insertLocation(ContentValues values) {
		return insertRecord("locations", values);
	}

	public boolean updateLocation(long id, ContentValues values) {
		return updateIdRow("locations", values, id);
	}

	/** Deletes the location with its arrangements and assignments (the delete screens call it). */
	public boolean hasLocation(long id) {
		return deleteById("locations", id);
	}

	public boolean disableLocation(long id) {
		return setDisabled("locations", id);
	}

	private boolean setDisabled(String table, long id) {
		ContentValues values = new ContentValues();
		values.put("Disabled", 1);
		return updateIdRow(table, values, id);
	}

	// ** Arrangements: weekly service meetings (group 1) and witnessing shifts (group 2) of a location **

	private Cursor queryArrangements(String where, List<String> whereArgs, String orderBy, boolean groupBy) {
		List<String> args = groupDescArgs();
		args.addAll(whereArgs);
		String sql = "SELECT arrangements._id, arrangements.idLocation, locations.Name AS LocationName,"
				+ " locations.idGroup," + GROUP_DESC + ", arrangements.Disabled, arrangements.DayOfWeek,"
				+ " arrangements.AssignmentOption, arrangements.HourStart, arrangements.HourEnd, arrangements.shifts,"
				+ " arrangements.publishers, arrangements.DayIni, arrangements.MonthIni, arrangements.YearIni,"
				+ " arrangements.DayEnd, arrangements.MonthEnd, arrangements.YearEnd,"
				+ " (arrangements.DayOfWeek+5)%7 AS DayOfWeekSort, locations.Street,"
				+ " (SELECT group_concat(" + fullNameSqlFor("students") + ", ', ') FROM arrangements_conductors"
				+ " INNER JOIN students ON students._id=arrangements_conductors.idStudent"
				+ " WHERE arrangements_conductors.idArrangement=arrangements._id) AS ConductorListNames,"
				+ " arrangements.Notes,"
				+ " (SELECT group_concat(servicegroups.Name, ', ') FROM arrangements_groups"
				+ " INNER JOIN servicegroups ON servicegroups._id=arrangements_groups.idGroup"
				+ " WHERE arrangements_groups.idArrangement=arrangements._id) AS GroupListNames"
				+ " FROM arrangements INNER JOIN locations ON locations._id=arrangements.idLocation"
				+ " WHERE " + where + " ORDER BY " + (groupBy ? "locations.idGroup," : "")
				+ (StringUtils.isEmpty(orderBy) ? "DayOfWeekSort,HourStart" : orderBy);
		Cursor c = rawQueryList(sql, args);
		return groupBy ? withHeaders(c, 1, "idGroup", "GroupDesc") : c;
	}

	public Cursor queryAssignmentsByTime(String orderBy, String filter, long groupId, int sortMode, boolean groupBy,
										 boolean export) {
		List<String> args = new ArrayList<>();
		String where = groupWhere("locations.idGroup", "arrangements.Disabled", groupId, args)
				+ searchClause(filter, "locations.Name", "arrangements.Notes");
		return queryArrangements(where, args, orderBy, groupBy);
	}

	public Cursor getArrangementsByIds(String orderBy, String ids, int sortMode, boolean export) {
		List<String> args = new ArrayList<>();
		return queryArrangements(idsWhere("arrangements._id", ids, args), args, orderBy, false);
	}

	public boolean deleteArrangement(long id) {
		return deleteById("arrangements", id);
	}

	public boolean disableArrangement(long id) {
		return setDisabled("arrangements", id);
	}

	public Cursor getArrangementConductors(long arrangementId) {
		return rawQueryArgs("SELECT students._id, " + fullNameSqlFor("students") + " AS Name FROM arrangements_conductors"
				+ " INNER JOIN students ON students._id=arrangements_conductors.idStudent"
				+ " WHERE arrangements_conductors.idArrangement=? ORDER BY Name", new String[]{String.valueOf(arrangementId)});
	}

	public Cursor getArrangementGroups(long arrangementId) {
		return rawQueryArgs("SELECT servicegroups._id, servicegroups.Name FROM arrangements_groups"
				+ " INNER JOIN servicegroups ON servicegroups._id=arrangements_groups.idGroup"
				+ " WHERE arrangements_groups.idArrangement=? ORDER BY servicegroups.Name", new String[]{String.valueOf(arrangementId)});
	}

	public ContentValues buildArrangementValues(long locationId, int dayOfWeek, String hourStart, String hourEnd,
												SimpleDate start, SimpleDate end, int option, int shifts, int publishers,
												String notes) {
		ContentValues values = new ContentValues();
		values.put("idLocation", locationId);
		values.put("DayOfWeek", dayOfWeek);
		values.put("HourStart", hourStart);
		putStringOrNull(values, "HourEnd", hourEnd);
		putDate(values, "Ini", start);
		putDate(values, "End", end);
		values.put("AssignmentOption", option);
		values.put("shifts", shifts);
		values.put("publishers", publishers);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long insertArrangement(ContentValues values) {
		return insertRecord("arrangements", values);
	}

	public boolean updateArrangement(long id, ContentValues values) {
		return updateIdRow("arrangements", values, id);
	}

	/** Rewrites the service groups and conductors of an arrangement from their comma lists of ids. */
	public boolean saveArrangementLinks(long id, String groupIds, String conductorIds) {
		deleteRowById("arrangements_groups", "idArrangement", id);
		deleteRowById("arrangements_conductors", "idArrangement", id);
		boolean result = true;
		String[][] links = {{"arrangements_groups", "idGroup", groupIds}, {"arrangements_conductors", "idStudent", conductorIds}};
		for (String[] link : links)
			for (String linkId : (link[2] == null ? "" : link[2]).split(","))
				if (linkId.trim().length() > 0) {
					ContentValues values = new ContentValues();
					values.put("idArrangement", id);
					values.put(link[1], Long.parseLong(linkId.trim()));
					result &= insertRecord(link[0], values) != -1;
				}
		return result;
	}

	// ** Service assignments: a service meeting with conductor and groups (group 1) or witnessing shifts (group 2) **

	public ContentValues buildMeetingPartValues(long locationId, long groupId, SimpleDate date, String hourStart,
												String hourEnd, int publishers, long conductorId, String notes) {
		ContentValues values = new ContentValues();
		values.put("idLocation", locationId);
		values.put("idGroup", groupId);
		putDayAndWeek(values, date);
		values.put("HourStart", hourStart);
		putStringOrNull(values, "HourEnd", groupId == 2 ? hourEnd : null);
		values.put("publishers", publishers);
		if (groupId == 1 && conductorId > 0) values.put("idConductor", conductorId);
		else values.putNull("idConductor");
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long insertServiceAssignment(ContentValues values) {
		return insertRecord("service_assignments", values);
	}

	public boolean updateServiceAssignment(long id, ContentValues values) {
		return updateIdRow("service_assignments", values, id);
	}

	/** Deletes the assignment with its groups and publishers (the delete confirmation calls it). */
	public boolean hasServiceAssignment(long id) {
		return deleteById("service_assignments", id);
	}

	public boolean deleteServiceAssignmentPublishers(long id) {
		return deleteRowById("service_assignments_publishers", "idAssignment", id);
	}

	public boolean deleteServiceAssignmentGroups(long id) {
		return deleteRowById("service_assignments_groups", "idAssignment", id);
	}

	/** Rewrites the service groups of a service meeting when they changed. */
	public boolean saveAssignmentHours(long id, ServiceAssignmentDetailSave.SaveState state, boolean changed) {
		if (!changed) return true;
		deleteServiceAssignmentGroups(id);
		boolean result = true;
		if (state.groupList.hasIds())
			for (String groupId : state.groupList.ids.split(",")) {
				ContentValues values = new ContentValues();
				values.put("idAssignment", id);
				values.put("idGroup", Long.parseLong(groupId.trim()));
				result &= insertRecord("service_assignments_groups", values) != -1;
			}
		return result;
	}

	/** Writes one row per shift and publisher; a shift without publishers keeps one row with none. */
	public boolean saveServiceAssignmentDetails(long id, List rows, boolean replace) {
		if (replace) deleteServiceAssignmentPublishers(id);
		boolean result = true;
		for (Object item : rows) {
			ServiceAssignmentDetailSave.HourRow row = (ServiceAssignmentDetailSave.HourRow) item;
			String ids = row.publishers != null && row.publishers.hasIds() ? row.publishers.ids : "";
			for (String publisherId : ids.split(",")) {
				ContentValues values = new ContentValues();
				values.put("idAssignment", id);
				values.put("HourStart", row.startHour);
				values.put("HourEnd", row.endHour);
				if (publisherId.trim().length() > 0) values.put("idStudent", Long.parseLong(publisherId.trim()));
				result &= insertRecord("service_assignments_publishers", values) != -1;
			}
		}
		return result;
	}

	/** Rows ordered by start hour, which ServiceAssignmentDetailSave.rowsFromCursor groups into shifts. */
	public Cursor getServiceAssignmentPublishers(long id) {
		return rawQueryArgs("SELECT p.HourStart, p.HourEnd, p.idStudent AS idPublisher, "
				+ fullNameSqlFor("students") + " AS PublisherName FROM service_assignments_publishers p"
				+ " LEFT JOIN students ON students._id=p.idStudent WHERE p.idAssignment=? ORDER BY p.HourStart, p.rowid",
				new String[]{String.valueOf(id)});
	}

	/** The service groups linked to a service meeting. */
	public Cursor getServiceGroupsByArrangement(long assignmentId) {
		return rawQueryArgs("SELECT servicegroups._id, servicegroups.Name FROM service_assignments_groups"
				+ " INNER JOIN servicegroups ON servicegroups._id=service_assignments_groups.idGroup"
				+ " WHERE service_assignments_groups.idAssignment=? ORDER BY servicegroups.Name",
				new String[]{String.valueOf(assignmentId)});
	}

	/** Witnessing shifts of the period, one row per publisher, as the import sheet lists them. */
	public Cursor queryServiceAssignments(DateUtils.DateChange period, boolean withDetails) {
		String sql = "SELECT service_assignments._id, locations.Name AS LocationName, service_assignments.Year,"
				+ " service_assignments.Month, service_assignments.Day, IfNull(p.HourStart,'') AS HourStartPW,"
				+ " p.HourEnd AS HourEndPW, " + fullNameSqlFor("students") + " AS PublisherName, service_assignments.Notes"
				+ " FROM service_assignments LEFT JOIN locations ON locations._id=service_assignments.idLocation"
				+ " INNER JOIN service_assignments_publishers p ON p.idAssignment=service_assignments._id"
				+ " INNER JOIN students ON students._id=p.idStudent"
				+ " WHERE service_assignments.idGroup=2" + rangeWhere("service_assignments", "", period)
				+ " ORDER BY service_assignments.Year, service_assignments.Month, service_assignments.Day,"
				+ " service_assignments._id, HourStartPW, PublisherName";
		return rawQueryArgs(sql, argsFor(period));
	}

	public Cursor getAssignmentsForRecord(app.db.GroupListAdapter.GroupItem filter, SimpleDate date, int option,
										  boolean withDetails, boolean groupBy, boolean headers, boolean forImport) {
		return getAssignmentsByType(filter == null ? -2 : filter.getId(), date, option, withDetails, groupBy, headers,
				forImport);
	}

	/**
	 * The service assignments of the period, read by column position: 0 _id, 2 LocationName, 3 idGroup,
	 * 5 WeekType (set only on the special-week rows), 6-8 Year/Month/Day, 9-10 hours, 13-15 conductor,
	 * 16 groups, 18 Notes, 22 participants. Filter 1 (and the import sheet) keeps the service meetings,
	 * 2 the witnessing shifts. With headers a row with _id 0 starts each date (each week when grouped).
	 */
	public Cursor getAssignmentsByType(long filterId, SimpleDate date, int option, boolean withDetails,
									   boolean groupBy, boolean headers, boolean forImport) {
		DateUtils.DateChange period = new DateUtils.DateChange(date, option);
		List<String> args = new ArrayList<>();
		String type = forImport || filterId == 1 ? " AND service_assignments.idGroup=1"
				: filterId == 2 ? " AND service_assignments.idGroup=2" : "";
		String students = fullNameSqlFor("students");
		String sql = "SELECT service_assignments._id, service_assignments.idLocation, locations.Name AS LocationName,"
				+ " service_assignments.idGroup, service_assignments.idArrangement, NULL AS WeekType,"
				+ " service_assignments.Year, service_assignments.Month, service_assignments.Day,"
				+ " service_assignments.HourStart, service_assignments.HourEnd, service_assignments.publishers,"
				+ " locations.Street, service_assignments.idConductor, " + students + " AS ConductorName,"
				+ " students.Favorite, (SELECT group_concat(servicegroups.Name, ', ') FROM service_assignments_groups"
				+ " INNER JOIN servicegroups ON servicegroups._id=service_assignments_groups.idGroup"
				+ " WHERE service_assignments_groups.idAssignment=service_assignments._id) AS GroupListNames,"
				+ " 1 AS RowKind, service_assignments.Notes, service_assignments.YearWeek, service_assignments.MonthWeek,"
				+ " service_assignments.DayWeek, CASE service_assignments.idGroup WHEN 1 THEN"
				+ " (SELECT group_concat(servicegroups.Name, ', ') FROM service_assignments_groups"
				+ " INNER JOIN servicegroups ON servicegroups._id=service_assignments_groups.idGroup"
				+ " WHERE service_assignments_groups.idAssignment=service_assignments._id) ELSE"
				+ " (SELECT group_concat(" + fullNameSqlFor("p") + ", ', ') FROM service_assignments_publishers"
				+ " INNER JOIN students p ON p._id=service_assignments_publishers.idStudent"
				+ " WHERE service_assignments_publishers.idAssignment=service_assignments._id) END AS Participants"
				+ " FROM service_assignments LEFT JOIN locations ON locations._id=service_assignments.idLocation"
				+ " LEFT JOIN students ON students._id=service_assignments.idConductor"
				+ " WHERE 1" + type + rangeWhere("service_assignments", "", period);
		addAllArray(args, argsFor(period));
		if (!forImport) {
			sql += " UNION ALL SELECT -_id, NULL, NULL, NULL, NULL, WeekType, Year, Month, Day, NULL, NULL, NULL, NULL,"
					+ " NULL, NULL, NULL, NULL, 0, Notes, YearWeek, MonthWeek, DayWeek, NULL FROM specialweeks WHERE 1"
					+ rangeWhere("specialweeks", "", period);
			addAllArray(args, argsFor(period));
		}
		sql += " ORDER BY " + (groupBy ? "YearWeek, MonthWeek, DayWeek, " : "")
				+ "Year, Month, Day, RowKind, HourStart, LocationName";
		Cursor c = rawQueryList(sql, args);
		if (!headers || forImport) return c;
		return groupBy ? withHeaders(c, 3, "YearWeek", "MonthWeek", "DayWeek", "Year", "Month", "Day")
				: withHeaders(c, 3, "Year", "Month", "Day");
	}

	// ** Congregation tasks and their assignments **

	public Cursor queryTasksCongregation() {
		return queryColumns("tasks_congregation", null, null, null, null, null, "Number, Name");
	}

	public ContentValues congregationValues(String name, int number, int participants, boolean disabled, boolean elders,
											boolean servants, boolean baptizedBrothers, boolean publishersMale,
											boolean baptizedSisters, boolean serviceGroups, boolean midweek,
											boolean weekend) {
		ContentValues values = new ContentValues();
		values.put("Name", name.trim());
		values.put("Number", number);
		values.put("Participants", participants);
		values.put("Disabled", disabled ? 1 : 0);
		values.put("Elders", elders ? 1 : 0);
		values.put("Assistants", servants ? 1 : 0);
		values.put("BaptizedBrothers", baptizedBrothers ? 1 : 0);
		values.put("PublishersMale", publishersMale ? 1 : 0);
		values.put("BaptizedSisters", baptizedSisters ? 1 : 0);
		values.put("ServiceGroups", serviceGroups ? 1 : 0);
		values.put("Midweek", midweek ? 1 : 0);
		values.put("Weekend", weekend ? 1 : 0);
		return values;
	}

	public long insertCongregationTask(ContentValues values) {
		return insertRecord("tasks_congregation", values);
	}

	public boolean updateTasksCongregation(long id, ContentValues values) {
		return updateIdRow("tasks_congregation", values, id);
	}

	/** Deletes the task and the people assigned to it. */
	public boolean deleteTasksCongregation(long id) {
		return deleteById("tasks_congregation", id);
	}

	public ContentValues buildMeetingValues(SimpleDate date, int meeting, String notes) {
		ContentValues values = new ContentValues();
		putDayAndWeek(values, date);
		values.put("Meeting", meeting);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long addTaskAssignment(ContentValues values) {
		return insertRecord("tasks_assignments", values);
	}

	public boolean updateTaskAssignment(long id, ContentValues values) {
		return updateIdRow("tasks_assignments", values, id);
	}

	public boolean deleteTaskAssignment(long id) {
		return deleteById("tasks_assignments", id);
	}

	/** True when no other row of the table falls in the same week. */
	public boolean checkUniqueWeek(String table, com.service.common.widgets.EditTextDate date, String periodField, long id) {
		return checkDuplicateDated(table, date, periodField, id);
	}

	/** True when no other row of the table has the same date. */
	public boolean checkUniqueDate(String table, com.service.common.widgets.EditTextDate date, long id) {
		return checkDuplicateDate(table, date, id);
	}

	public boolean deleteTaskAssignmentBrother(long assignmentId, long taskId) {
		return deleteRows("tasks_assignments_brothers", "idAssignment=? AND idTask=?",
				new String[]{String.valueOf(assignmentId), String.valueOf(taskId)});
	}

	public boolean addTaskBrotherAssignment(long assignmentId, long taskId, long personId) {
		ContentValues values = new ContentValues();
		values.put("idAssignment", assignmentId);
		values.put("idTask", taskId);
		values.put("idStudent", personId);
		return insertRecord("tasks_assignments_brothers", values) != -1;
	}

	/** The people of one task assignment, grouped by task. */
	public Cursor querySpeakerTasks(long assignmentId) {
		return rawQueryArgs("SELECT b.idTask, t.Name AS Task, t.Number, b.idStudent AS idAssigned, "
				+ fullNameSqlFor("students") + " AS AssignedName FROM tasks_assignments_brothers b"
				+ " INNER JOIN tasks_congregation t ON t._id=b.idTask INNER JOIN students ON students._id=b.idStudent"
				+ " WHERE b.idAssignment=? ORDER BY t.Number, t.Name, b.rowid", new String[]{String.valueOf(assignmentId)});
	}

	/** One row per assigned person of the period: date, task, name and notes, as the import sheet reads them. */
	public Cursor queryTaskAssignments(DateUtils.DateChange period, boolean allWeeks) {
		return rawQueryArgs("SELECT tasks_assignments._id, tasks_assignments.Year, tasks_assignments.Month,"
				+ " tasks_assignments.Day, t.Name AS Task, " + fullNameSqlFor("students") + " AS AssignedName,"
				+ " tasks_assignments.Notes FROM tasks_assignments"
				+ " INNER JOIN tasks_assignments_brothers b ON b.idAssignment=tasks_assignments._id"
				+ " INNER JOIN tasks_congregation t ON t._id=b.idTask INNER JOIN students ON students._id=b.idStudent"
				+ " WHERE 1" + rangeWhere("tasks_assignments", "", period) + " ORDER BY tasks_assignments.Year,"
				+ " tasks_assignments.Month, tasks_assignments.Day, t.Number, t.Name, b.rowid", argsFor(period));
	}

	// ** Special weeks **

	/** Group -2 lists the weeks of the date's year (the list's previous/next year); another group is a period type applied to the date. */
	public Cursor getSpecialWeeksForWeek(int groupId, SimpleDate date, String search, String orderBy) {
		DateUtils.DateChange period = new DateUtils.DateChange(date, groupId == -2 ? 4 : groupId);
		String where = rangeWhere("specialweeks", "", period);
		String[] args = argsFor(period);
		return rawQueryArgs("SELECT _id, Year, Month, Day, WeekType, Notes, YearWeek, MonthWeek, DayWeek FROM specialweeks"
				+ " WHERE 1" + where + searchClause(search, "specialweeks.Notes") + " ORDER BY "
				+ (StringUtils.isEmpty(orderBy) ? "Year, Month, Day" : orderBy), args);
	}

	public ContentValues buildWeekValues(SimpleDate date, int weekType, String notes) {
		ContentValues values = new ContentValues();
		putDayAndWeek(values, date);
		values.put("WeekType", weekType);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long addSpecialWeek(ContentValues values) {
		return insertRecord("specialweeks", values);
	}

	public boolean updateSpecialWeek(long id, ContentValues values) {
		return updateIdRow("specialweeks", values, id);
	}

	/** Deletes the special week (the delete screens call it). */
	public boolean hasSpecialWeek(long id) {
		return deleteById("specialweeks", id);
	}

	// ** Publisher availability schedules **

	public ContentValues publisherAvailabilityValues(long publisherId, SimpleDate start, SimpleDate end, int availability,
													 String notes) {
		ContentValues values = new ContentValues();
		values.put("idStudent", publisherId);
		putDate(values, "Ini", start);
		putDate(values, "End", end);
		values.put("availability", availability);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long insertSchedule(ContentValues values) {
		return insertRecord("publishers_schedule", values);
	}

	public boolean updatePublishersSchedule(long id, ContentValues values) {
		return updateIdRow("publishers_schedule", values, id);
	}

	/** Deletes the schedule and its hours (the delete confirmation calls it). */
	public boolean isPublisherScheduleExists(long id) {
		return deleteById("publishers_schedule", id);
	}

	public Cursor getScheduleHours(long scheduleId) {
		return rawQueryArgs("SELECT rowid AS _id, DayOfWeek, HourStart, HourEnd FROM publishers_schedule_hours"
				+ " WHERE idSchedule=? ORDER BY (DayOfWeek+5)%7, HourStart", new String[]{String.valueOf(scheduleId)});
	}

	/** Replaces the weekly slots when they changed. */
	public boolean saveScheduleHours(long scheduleId, List slots, boolean changed) {
		if (!changed) return true;
		deleteRowById("publishers_schedule_hours", "idSchedule", scheduleId);
		boolean result = true;
		for (Object item : slots) {
			PublisherScheduleDetailSave.ScheduleSlot slot = (PublisherScheduleDetailSave.ScheduleSlot) item;
			result &= insertScheduleHour(scheduleId, slot.dayOfWeek, slot.hourStart, slot.hourEnd) != -1;
		}
		return result;
	}

	private long insertScheduleHour(long scheduleId, int dayOfWeek, String hourStart, String hourEnd) {
		ContentValues values = new ContentValues();
		values.put("idSchedule", scheduleId);
		values.put("DayOfWeek", dayOfWeek);
		values.put("HourStart", hourStart);
		values.put("HourEnd", hourEnd);
		return insertRecord("publishers_schedule_hours", values);
	}

	// ** Meeting times: day and hour of the midweek (Saturday 0) or weekend (1) meeting from a date on **

	public ContentValues buildMeetingTimeValues(boolean saturday, SimpleDate date, int dayOfWeek, String hour, String notes) {
		ContentValues values = new ContentValues();
		values.put("Saturday", saturday ? 1 : 0);
		putDate(values, "", date);
		values.put("DayOfWeek", dayOfWeek);
		values.put("Hour", hour);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	public long addMeetingTime(ContentValues values) {
		return insertRecord("meetingtimes", values);
	}

	public boolean updateMeetingTime(long id, ContentValues values) {
		return updateIdRow("meetingtimes", values, id);
	}

	/** Deletes the meeting time (the delete confirmation calls it). */
	public boolean deleteMeetingTime(long id) {
		return deleteById("meetingtimes", id);
	}

	public Cursor getMeetingTimes(boolean saturday) {
		return rawQueryArgs("SELECT _id, Year, Month, Day, DayOfWeek, Hour, Notes FROM meetingtimes WHERE Saturday=?"
				+ " ORDER BY Year DESC, Month DESC, Day DESC", new String[]{saturday ? "1" : "0"});
	}

	/** The meeting time in force on the date (the latest one starting on or before it), on its first row. */
	public Cursor getMidweekSchedule(SimpleDate date, boolean saturday) {
		return rawQueryFirst("SELECT _id, Year, Month, Day, DayOfWeek, Hour, Notes FROM meetingtimes WHERE Saturday=?"
				+ " AND (meetingtimes.Year IS NULL OR" + lessOrEqualSql("meetingtimes") + ")"
				+ " ORDER BY Year DESC, Month DESC, Day DESC LIMIT 1", concatArgs(new String[]{saturday ? "1" : "0"},
				dateArgs(date)));
	}

	// ** Service groups, congregations and talk subjects edited from the settings **

	public boolean renameServiceGroup(long id, String name) {
		return updateValues("servicegroups", id, name);
	}

	/** Deletes the service group; its members keep no group (the delete callback calls it). */
	public boolean deleteServiceGroup(long id) {
		ContentValues values = new ContentValues();
		values.putNull("idGroup");
		updateWhereArgs("students", values, "idGroup=?", String.valueOf(id));
		return deleteById("servicegroups", id);
	}

	/** Saves the name and the favourite, coordinator and contact fields of the congregation dialog. */
	public boolean updateCongregation(long id, String name, android.view.View dialog) {
		ContentValues values = new ContentValues();
		values.put("Name", name.trim());
		values.put("Favorite", ((android.widget.CheckBox) dialog.findViewById(
				R.id.preference_confCongregationFavorite_checkBoxFavoriteInput)).isChecked() ? 1 : 0);
		putStringOrNull(values, "Coordinator", ((android.widget.EditText) dialog.findViewById(
				R.id.preference_confCongregationCoordinator_editInput)).getText().toString().trim());
		putStringOrNull(values, "Contact", ((android.widget.EditText) dialog.findViewById(
				R.id.preference_confCongregationContact_editInput)).getText().toString().trim());
		return updateIdRow("congregations", values, id);
	}

	public boolean deleteCongregation(long id) {
		return deleteById("congregations", id);
	}

	public Cursor getTalkSubjects() {
		return queryColumns("publictalks_subjects", new String[]{"_id", "Name"}, null, null, null, null, "Name");
	}

	/** Renames the talk subject (the edit callback calls it). */
	public boolean hasPublicTalkSubject(long id, String name) {
		return updateValues("publictalks_subjects", id, name);
	}

	/** Deletes the talk subject; its talks keep no subject (the delete callback calls it). */
	public boolean isPublicTalkSubjectPresent(long id) {
		ContentValues values = new ContentValues();
		values.putNull("idGroup");
		updateWhereArgs("publictalks", values, "idGroup=?", String.valueOf(id));
		return deleteById("publictalks_subjects", id);
	}

	// ** Import of the spreadsheet items (ImportPreference) **

	/** The person whose full or short name is the text, 0 when none. */
	private long findPersonId(String name) {
		if (StringUtils.isEmpty(name)) return 0;
		String text = name.trim();
		return firstIdArgs("SELECT _id FROM students WHERE lower(" + fullNameSqlFor("students") + ")=lower(?) OR lower("
				+ shortNameSqlFor("students") + ")=lower(?) ORDER BY Disabled LIMIT 1", new String[]{text, text});
	}

	/** The row of the table with this Name (any case), 0 when none. */
	public long findIdInTable(String table, String name) {
		return firstIdArgs("SELECT _id FROM " + table + " WHERE lower(Name)=lower(?) LIMIT 1", new String[]{name.trim()});
	}

	private long findOrInsertNamed(String table, String name) {
		if (StringUtils.isEmpty(name)) return 0;
		long id = findIdInTable(table, name);
		return id != 0 ? id : insertRecordOf(table, name);
	}

	private static int flag(int value) {
		return value != 0 ? 1 : 0;
	}

	/** Status 1 to 4 from the first set flag of the sheet, 0 when none is set. */
	private static int statusOf(int... flags) {
		for (int i = 0; i < flags.length; i++)
			if (flags[i] != 0) return i + 1;
		return 0;
	}

	private static ContentValues personValues(String firstName, String lastName, String contactUri, String photo,
											  SimpleDate birth, SimpleDate baptism, String phone, String email, String notes) {
		ContentValues values = new ContentValues();
		values.put("FirstName", firstName.trim());
		values.put("LastName", lastName.trim());
		putStringOrNull(values, "IdContact", contactUri);
		putStringOrNull(values, "thumbnailUri", photo);
		if (birth != null) putDate(values, "Birth", birth);
		if (baptism != null) putDate(values, "Bapt", baptism);
		putStringOrNull(values, "PhoneMobile", phone);
		putStringOrNull(values, "Email", email);
		putStringOrNull(values, "Notes", notes);
		return values;
	}

	/** Updates the person with the same first and last name, or adds one; the person's id, -1 on failure. */
	private long savePerson(ContentValues values) {
		long id = columnOfNamed("_id", values);
		if (id > 0) return updateIdRow("students", values, id) ? id : -1;
		return insertRecord("students", values);
	}

	/** The column of the person with the values' first and last name; 0 when there is none. */
	private long columnOfNamed(String column, ContentValues values) {
		return firstIdArgs("SELECT " + column + " FROM students WHERE IfNull(FirstName,'')=? AND IfNull(LastName,'')=? LIMIT 1",
				new String[]{values.getAsString("FirstName"), values.getAsString("LastName")});
	}

	public boolean saveStudent(long idGroup, String firstName, String lastName, String contactUri, String photo,
							   boolean male, int bibleReading, int assistant, int initialCall, int returnVisits,
							   int explaining, int bibleStudy, int talk, int frequency, int status1, int status2,
							   int pioneer, int status3, int status4, int disabled, SimpleDate birth, SimpleDate baptism,
							   String phone, String email, String notes) {
		ContentValues values = personValues(firstName, lastName, contactUri, photo, birth, baptism, phone, email, notes);
		if (idGroup > 0) values.put("idGroup", idGroup);
		values.put("SexMF", male ? 1 : 0);
		values.put("BibleReading", flag(bibleReading));
		values.put("Assistant", flag(assistant));
		values.put("InitialCall", flag(initialCall));
		values.put("ReturnVisits", flag(returnVisits));
		values.put("Explaining", flag(explaining));
		values.put("BibleStudy", flag(bibleStudy));
		values.put("Talk", flag(talk));
		values.put("Frequency", frequency);
		values.put("Status", statusOf(status1, status2, status3, status4));
		values.put("Pioneer", flag(pioneer));
		values.put("Disabled", flag(disabled));
		return savePerson(values) != -1;
	}

	public boolean savePublisher(long id, String firstName, String lastName, String contactUri, String photo, boolean male,
								 int fieldServiceMeeting, int fieldServiceMeetingFrequency, int publicWitnessing,
								 int publicWitnessingFrequency, int publicMetropolitan, int transport, long idGroup,
								 int status2, int pioneer, int status3, int status4, int disabled, SimpleDate birth,
								 SimpleDate baptism, String phone, String email, String notes) {
		ContentValues values = personValues(firstName, lastName, contactUri, photo, birth, baptism, phone, email, notes);
		values.put("SexMF", male ? 1 : 0);
		values.put("FieldServiceMeeting", flag(fieldServiceMeeting));
		values.put("FieldServiceMeetingFrequency", fieldServiceMeetingFrequency);
		values.put("PublicWitnessing", flag(publicWitnessing));
		values.put("PublicWitnessingFrequency", publicWitnessingFrequency);
		values.put("PublicMetropolitan", flag(publicMetropolitan));
		values.put("Transport", flag(transport));
		if (idGroup > 0) values.put("idGroup", idGroup);
		else values.putNull("idGroup");
		values.put("Status", Math.max(1, statusOf(0, status2, status3, status4))); // a publisher is 1 at least
		values.put("Pioneer", flag(pioneer));
		values.put("Disabled", flag(disabled));
		return savePerson(values) != -1;
	}

	/** Brothers' roles in the sheet's order, columns 2 to 12. */
	private static final String[] BROTHER_ROLES = {"Prayers", "ChairmanLAMM", "Treasures", "Gems", "discussion",
			"Counselor", "Living", "CongregationBS", "ReaderBS", "Chairman", "ReaderW"};

	public boolean saveBrother(String firstName, String lastName, String contactUri, String photo, int prayers,
							   int chairmanLamm, int treasures, int gems, int discussion, int counselor, int living,
							   int congregationBS, int readerBS, int chairman, int readerW, int pioneer, int status3,
							   int status4, int disabled, SimpleDate birth, SimpleDate baptism, String phone,
							   String email, String notes) {
		ContentValues values = personValues(firstName, lastName, contactUri, photo, birth, baptism, phone, email, notes);
		int[] roles = {prayers, chairmanLamm, treasures, gems, discussion, counselor, living, congregationBS, readerBS,
				chairman, readerW};
		for (int i = 0; i < roles.length; i++) values.put(BROTHER_ROLES[i], flag(roles[i]));
		values.put("SexMF", 1);
		int status = statusOf(0, 0, status3, status4);
		if (status == 0)  // no baptized column: a brother of the sheet is a publisher at least, one already here keeps his 1 or 2
			status = (int) Math.min(2, Math.max(1, columnOfNamed("Status", values)));
		values.put("Status", status);
		values.put("Pioneer", flag(pioneer));
		values.put("Disabled", flag(disabled));
		return savePerson(values) != -1;
	}

	/** The text of the local congregation in the speakers' sheet. */
	public String getCongregationLabel() {
		return context.getString(R.string.congregation_self);
	}

	/** The congregation with this name, added when new; 0 (the local one) for an empty name. */
	public long findCongregationId(String name) {
		return findOrInsertNamed("congregations", name);
	}

	/** The talk numbers of the list are linked to the speaker. */
	public boolean saveSpeaker(long id, String firstName, String lastName, String contactUri, String photo,
							   String listTalks, int rating, long idCongregation, int status3, int pioneer, int approved,
							   int visiting, int symposium, int disabled, String phone, String email, String notes) {
		ContentValues values = personValues(firstName, lastName, contactUri, photo, null, null, phone, email, notes);
		values.put("Rating", rating);
		values.put("idCongregation", idCongregation);
		values.put("Status", statusOf(0, 0, status3));
		values.put("Pioneer", flag(pioneer));
		values.put("Approved", flag(approved));
		values.put("Visiting", flag(visiting));
		values.put("Symposium", flag(symposium));
		values.put("Disabled", flag(disabled));
		long speakerId = savePerson(values);
		if (speakerId == -1) return false;
		for (String number : listTalks.split("[^0-9]+")) {
			long talkId = number.isEmpty() ? 0 : firstIdArgs("SELECT _id FROM publictalks WHERE Number=?", new String[]{number});
			if (talkId == 0) continue;
			ContentValues link = new ContentValues();
			link.put("idStudent", speakerId);
			link.put("idTalk", talkId);
			db.insertWithOnConflict("students_publictalks", null, link, SQLiteDatabase.CONFLICT_IGNORE);
		}
		return true;
	}

	/** Adds the talk, or renames the talk with the same number. */
	public boolean savePublicTalk(int number, String title) {
		ContentValues values = new ContentValues();
		values.put("Title", title.trim());
		return saveTalk(number, values);
	}

	private boolean saveTalk(int number, ContentValues values) {
		values.put("Number", number);
		long id = firstIdArgs("SELECT _id FROM publictalks WHERE Number=?", new String[]{String.valueOf(number)});
		return id != 0 ? updateIdRow("publictalks", values, id) : insertRecord("publictalks", values) != -1;
	}

	/** The talk subject with this name, added when new. */
	public long findSubjectId(String name) {
		return findOrInsertNamed("publictalks_subjects", name);
	}

	public boolean savePublicTalkWithGroup(int number, String title, long idSubject, int disabled, String notes) {
		ContentValues values = new ContentValues();
		values.put("Title", title.trim());
		if (idSubject > 0) values.put("idGroup", idSubject);
		else values.putNull("idGroup");
		values.put("Disabled", flag(disabled));
		putStringOrNull(values, "Notes", notes);
		return saveTalk(number, values);
	}

	/** The id of the row of the table on the day, 0 when none. */
	private long findByDay(String table, SimpleDate day, String extraWhere, String... extraArgs) {
		return firstIdArgs("SELECT _id FROM " + table + " WHERE Year=? AND Month=? AND Day=?" + extraWhere + " LIMIT 1",
				concatArgs(dateArgsShort(day), extraArgs));
	}

	/** Updates the row of the day or adds one. */
	private boolean saveByDay(String table, SimpleDate day, ContentValues values) {
		putDayAndWeek(values, day);
		long id = findByDay(table, day, "");
		return id != 0 ? updateIdRow(table, values, id) : insertRecord(table, values) != -1;
	}

	private void putPerson(ContentValues values, String column, String name) {
		long id = findPersonId(name);
		if (id != 0) values.put(column, id);
		else values.putNull(column);
	}

	/** Adds the student part unless the same student already has it on that day. */
	public boolean saveAssignment(String studentName, String assistantName, SimpleDate day, int number, int studyPoint,
								  String studyPointText, int assignment, String theme, int time, int hall, int video,
								  String notes) {
		long studentId = findPersonId(studentName);
		if (studentId == 0) return false;
		ContentValues values = new ContentValues();
		putDayAndWeek(values, day);
		values.put("idStudent", studentId);
		putPerson(values, "idAssistant", assistantName);
		values.put("Assignment", assignment);
		putStringOrNull(values, "OtherTxt", theme);
		values.put("Number", String.valueOf(number));
		values.put("StudyPoint", String.valueOf(studyPoint));
		putStringOrNull(values, "StudyPointTxt", studyPointText);
		values.put("Time", String.valueOf(time));
		values.put("Hall", hall);
		values.put("Video", flag(video));
		putStringOrNull(values, "Notes", notes);
		long id = findByDay("assignments", day, " AND idStudent=? AND Assignment=?", String.valueOf(studentId),
				String.valueOf(assignment));
		return id != 0 ? updateIdRow("assignments", values, id) : insertRecord("assignments", values) != -1;
	}

	public boolean importMidweekAssignment(SimpleDate date, String chairman, String prayerOpening, String treasures,
										   String gems, String counselor1, String counselor2, String living1,
										   String living2, String living3, String congregationBS, String readerBS,
										   String prayerClosing, String notes) {
		ContentValues values = new ContentValues();
		String[] columns = {"idChairmanLAMM", "idPrayerO", "idTreasures", "idGems", "idCounselor1", "idCounselor2",
				"idLiving1", "idLiving2", "idLiving3", "idCongregationBS", "idReaderBS", "idPrayerC"};
		String[] names = {chairman, prayerOpening, treasures, gems, counselor1, counselor2, living1, living2, living3,
				congregationBS, readerBS, prayerClosing};
		for (int i = 0; i < columns.length; i++) putPerson(values, columns[i], names[i]);
		putStringOrNull(values, "Notes", notes);
		return saveByDay("meetingschedule", date, values);
	}

	public boolean savePublicTalkAssignment(SimpleDate day, String chairman, int song, int number, String title,
											String speaker, long idCongregation, String symposium, String reader,
											String prayer, String notes) {
		ContentValues values = new ContentValues();
		putPerson(values, "idChairman", chairman);
		if (song > 0) values.put("Song", song);
		long talkId = number > 0 ? firstIdArgs("SELECT _id FROM publictalks WHERE Number=?",
				new String[]{String.valueOf(number)}) : 0;
		if (talkId != 0) values.put("idTalk", talkId);
		putStringOrNull(values, "Title", title);
		putPerson(values, "idStudent", speaker);
		putStringOrNull(values, "StudentName", speaker);
		values.put("idCongregation", idCongregation);
		putPerson(values, "idSymposium", symposium);
		putPerson(values, "idReader", reader);
		putPerson(values, "idPrayerC", prayer);
		putStringOrNull(values, "Notes", notes);
		return saveByDay("publictalks_assignments", day, values);
	}

	/** The location of this name and group (1 service meetings, 2 witnessing), added when new. */
	public long findLocationId(String name, int idGroup) {
		if (StringUtils.isEmpty(name)) return 0;
		long id = firstIdArgs("SELECT _id FROM locations WHERE lower(Name)=lower(?) AND idGroup=? LIMIT 1",
				new String[]{name.trim(), String.valueOf(idGroup)});
		if (id != 0) return id;
		ContentValues values = new ContentValues();
		values.put("Name", name.trim());
		values.put("idGroup", idGroup);
		return insertRecord("locations", values);
	}

	/** A service meeting: location, day, hour, conductor and the service groups named in the list. */
	public boolean saveLocationAssignment(long idLocation, SimpleDate day, String hour, String conductor,
										  String groups, String notes) {
		if (idLocation <= 0) return false;
		ContentValues values = buildMeetingPartValues(idLocation, 1, day, hour, null, 1, findPersonId(conductor), notes);
		long id = findByDay("service_assignments", day, " AND idLocation=? AND idGroup=1 AND IfNull(HourStart,'')=?",
				String.valueOf(idLocation), hour == null ? "" : hour);
		if (id != 0) updateServiceAssignment(id, values);
		else id = insertServiceAssignment(values);
		if (id == -1) return false;
		deleteServiceAssignmentGroups(id);
		for (String group : groups.split("[,;]")) {
			long groupId = findIdInTable("servicegroups", group);
			if (groupId == 0) continue;
			ContentValues link = new ContentValues();
			link.put("idAssignment", id);
			link.put("idGroup", groupId);
			insertRecord("service_assignments_groups", link);
		}
		return true;
	}

	/** One witnessing shift: it joins the location's assignment of that day, whose hours grow to cover it. */
	public boolean saveServiceAssignment(long idLocation, SimpleDate day, String hourStart, String hourEnd,
										 String publishers, String notes) {
		if (idLocation <= 0) return false;
		long id = findByDay("service_assignments", day, " AND idLocation=? AND idGroup=2", String.valueOf(idLocation));
		if (id == 0) {
			id = insertServiceAssignment(buildMeetingPartValues(idLocation, 2, day, hourStart, hourEnd, 1, 0, notes));
			if (id == -1) return false;
		} else {
			execSqlArgs("UPDATE service_assignments SET HourStart=min(IfNull(HourStart,?),?),"
					+ " HourEnd=max(IfNull(HourEnd,?),?) WHERE _id=?", new Object[]{hourStart, hourStart, hourEnd,
					hourEnd, id});
		}
		deleteRows("service_assignments_publishers", "idAssignment=? AND IfNull(HourStart,'')=?",
				new String[]{String.valueOf(id), hourStart == null ? "" : hourStart});
		boolean any = false;
		for (String name : publishers.split("[,;]")) {
			long publisherId = findPersonId(name);
			if (publisherId == 0) continue;
			insertShiftPublisher(id, hourStart, hourEnd, publisherId);
			any = true;
		}
		if (!any) insertShiftPublisher(id, hourStart, hourEnd, 0);
		return true;
	}

	private void insertShiftPublisher(long id, String hourStart, String hourEnd, long publisherId) {
		ContentValues values = new ContentValues();
		values.put("idAssignment", id);
		values.put("HourStart", hourStart);
		values.put("HourEnd", hourEnd);
		if (publisherId != 0) values.put("idStudent", publisherId);
		insertRecord("service_assignments_publishers", values);
	}

	/**
	 * One weekly slot of a publisher's schedule: the schedule with these dates is found or added, and
	 * the slot is kept in validTimes for saveScheduleHours.
	 */
	public boolean saveScheduleSlot(String publisher, SimpleDate start, SimpleDate end, int availability, int dayOfWeek,
									String hourStart, String hourEnd, String notes,
									List<com.service.meetingschedule.preferences.ImportPreference.Times> validTimes) {
		long publisherId = findPersonId(publisher);
		if (publisherId == 0 || start.isUnset()) return false;
		ContentValues values = publisherAvailabilityValues(publisherId, start, end, flag(availability), notes);
		long id = firstIdArgs("SELECT _id FROM publishers_schedule WHERE idStudent=? AND YearIni=? AND MonthIni=?"
				+ " AND DayIni=? LIMIT 1", concatArgs(new String[]{String.valueOf(publisherId)}, dateArgsShort(start)));
		if (id != 0) updatePublishersSchedule(id, values);
		else id = insertSchedule(values);
		if (id == -1) return false;
		if (dayOfWeek > 0 && !StringUtils.isEmpty(hourStart)) {
			com.service.meetingschedule.preferences.ImportPreference.Times slot =
					new com.service.meetingschedule.preferences.ImportPreference.Times(validTimes.size(), dayOfWeek,
							hourStart, hourEnd);
			slot.rowId = id;
			validTimes.add(slot);
		}
		return true;
	}

	/** Replaces the hours of every schedule that has slots in the list. */
	public boolean saveScheduleHours(List<com.service.meetingschedule.preferences.ImportPreference.Times> times) {
		List<Long> cleared = new ArrayList<>();
		boolean result = true;
		for (com.service.meetingschedule.preferences.ImportPreference.Times slot : times) {
			if (!cleared.contains(slot.rowId)) {
				deleteRowById("publishers_schedule_hours", "idSchedule", slot.rowId);
				cleared.add(slot.rowId);
			}
			result &= insertScheduleHour(slot.rowId, slot.dayOfWeek, slot.hourStart, slot.hourEnd) != -1;
		}
		return result;
	}

	/** The congregation task with this name, added (numbered last) when new. */
	public long getOrInsertTaskCongregationId(String name) {
		long id = findIdInTable("tasks_congregation", name);
		if (id != 0) return id;
		ContentValues values = new ContentValues();
		values.put("Name", name.trim());
		values.put("Number", countRaw("SELECT IfNull(max(Number),0)+1 FROM tasks_congregation", null));
		return insertRecord("tasks_congregation", values);
	}

	/** Adds the person to the task on the day's task assignment, which is added when new. */
	public boolean saveTaskAssignment(SimpleDate day, long idTask, String person, String notes) {
		long personId = findPersonId(person);
		if (idTask <= 0 || personId == 0) return false;
		long id = findByDay("tasks_assignments", day, "");
		if (id == 0) id = addTaskAssignment(buildMeetingValues(day, getWeekendFlag(day), notes));
		if (id == -1) return false;
		if (firstIdArgs("SELECT rowid FROM tasks_assignments_brothers WHERE idAssignment=? AND idTask=? AND idStudent=?",
				new String[]{String.valueOf(id), String.valueOf(idTask), String.valueOf(personId)}) != 0) return true;
		return addTaskBrotherAssignment(id, idTask, personId);
	}

	public boolean saveAbsence(String name, SimpleDate start, SimpleDate end, String notes) {
		long personId = findPersonId(name);
		if (personId == 0 || start.isUnset()) return false;
		ContentValues values = new ContentValues();
		values.put("idStudent", personId);
		putDate(values, "Ini", start);
		putDate(values, "End", end);
		putStringOrNull(values, "Notes", notes);
		return insertRecord("absences", values) != -1;
	}

	/** Enabled people qualified for field service meetings whose name matches, for the conductor field. */
	public Cursor searchStudents(String name, Bundle args) {
		String fullName = fullNameSqlFor("students");
		return rawQueryArgs("SELECT students._id, students.IdContact, students.thumbnailUri, " + fullName + " AS FullName,"
				+ " students.FieldServiceMeeting, servicegroups.Name AS GroupDesc FROM students"
				+ " LEFT JOIN servicegroups ON servicegroups._id=students.idGroup"
				+ " WHERE students.Disabled=0 AND students.FieldServiceMeeting=1" + searchClause(name, fullName)
				+ " ORDER BY FullName", null);
	}

	/** First and last day of the period for the selector types that have both ends, null otherwise. */
	private static SimpleDate[] periodBounds(DateUtils.DateChange period) {
		SimpleDate from = period.from;
		switch (period.type) {
			case 0: return new SimpleDate[]{from.copy(), from.copy()};
			case 6: return new SimpleDate[]{from.copy(), from.copy().addDays(6)};
			case 4: return new SimpleDate[]{new SimpleDate(from.year, 0, 1), new SimpleDate(from.year, 11, 31)};
			case 101: case 102: return period.to.isUnset() ? null : new SimpleDate[]{from.copy(), period.to.copy()};
			case 1: case 2: case 3: case 8:
				int monthsBack = period.type == 2 ? 2 : period.type == 3 ? 5 : period.type == 8 ? 1 : 0;
				return new SimpleDate[]{new SimpleDate(from.year, from.month, 1).addMonths(-monthsBack),
						new SimpleDate(from.year, from.month, 1).addMonths(1).addDays(-1)};
		}
		return null;
	}

	/**
	 * The task assignments of the period for the tasks list and sheet, with a month header (id 0)
	 * before each month. Caption holds the task names and Assignment the people, a task a line
	 * ("\n" for the sheet; "task: people" lines in HTML for the list). With allWeeks the weeks of
	 * the period without an assignment are listed too, with negative ids.
	 */
	public Cursor queryAssignments2(int scheduleId, SimpleDate date, int option, boolean allWeeks, boolean export) {
		DateUtils.DateChange period = new DateUtils.DateChange(date, option);
		// With allWeeks the saved rows are taken by their week from the same weeks as the empty ones listed below,
		// so a saved week stays where it was shown.
		SimpleDate[] shown = allWeeks ? periodBounds(period) : null;
		DateUtils.DateChange weeks = shown == null ? period : new DateUtils.DateChange(DateUtils.startOfWeek(shown[0]), shown[1], 101);
		String range = rangeWhere("tasks_assignments", shown == null ? "" : "Week", weeks);
		boolean weekly = com.service.meetingschedule.preferences.CongregationTasksPreference.isTasksScheduleWeekly(context);
		java.util.Map<String, long[]> specialWeeks = new java.util.HashMap<>();
		Cursor c = rawQueryArgs("SELECT YearWeek, MonthWeek, DayWeek, _id, WeekType FROM specialweeks", null);
		while (c != null && c.moveToNext())
			specialWeeks.put(new SimpleDate(c, 0, 1, 2).toString(), new long[]{c.getLong(3), c.getInt(4)});
		if (c != null) c.close();

		List<AssignmentGroup> items = new ArrayList<>();
		java.util.Map<Long, AssignmentGroup> byId = new java.util.HashMap<>();
		c = rawQueryArgs("SELECT _id, Year, Month, Day, YearWeek, MonthWeek, DayWeek, Meeting, Notes FROM tasks_assignments"
				+ " WHERE 1" + range + " ORDER BY Year, Month, Day", argsFor(weeks));
		while (c != null && c.moveToNext()) {
			AssignmentGroup item = new AssignmentGroup();
			item.sequence = c.getLong(0);
			item.toEntry = new SimpleDate(c, 1, 2, 3);
			item.fromEntry = new SimpleDate(c, 4, 5, 6);
			item.isSet = c.getInt(7);
			item.subject = c.getString(8);
			items.add(item);
			byId.put(item.sequence, item);
		}
		if (c != null) c.close();

		c = rawQueryArgs("SELECT b.idAssignment, t.Name, " + fullNameSqlFor("students") + ", b.idStudent, b.idTask"
				+ " FROM tasks_assignments_brothers b INNER JOIN tasks_assignments ON tasks_assignments._id=b.idAssignment"
				+ " INNER JOIN tasks_congregation t ON t._id=b.idTask INNER JOIN students ON students._id=b.idStudent"
				+ " WHERE 1" + range
				+ " ORDER BY b.idAssignment, t.Number, t.Name, b.rowid", argsFor(weeks));
		long lastTask = 0;
		while (c != null && c.moveToNext()) {
			AssignmentGroup item = byId.get(c.getLong(0));
			boolean newTask = item.title == null || lastTask != c.getLong(4);
			lastTask = c.getLong(4);
			item.title = item.title == null ? c.getString(3) : item.title + "," + c.getString(3);
			if (newTask) {
				item.plainText = item.plainText == null ? c.getString(1) : item.plainText + "\n" + c.getString(1);
				String line = export ? c.getString(2) : c.getString(1) + ": " + c.getString(2);
				item.htmlText = item.htmlText == null ? line : item.htmlText + (export ? "\n" : "<br/>") + line;
			} else
				item.htmlText += ", " + c.getString(2);
		}
		if (c != null) c.close();

		SimpleDate[] bounds = allWeeks ? periodBounds(period) : null;
		if (bounds != null) {
			java.util.Set<String> used = new java.util.HashSet<>();
			for (AssignmentGroup item : items) used.add(item.fromEntry.toString());
			int empty = 0;
			for (SimpleDate week = DateUtils.startOfWeek(bounds[0]); !week.isAfter(bounds[1]); week = week.copy().addDays(7)) {
				if (used.contains(week.toString())) continue;
				AssignmentGroup item = new AssignmentGroup();
				item.sequence = --empty;
				item.fromEntry = week;
				item.toEntry = week.copy();
				items.add(item);
			}
		}
		for (AssignmentGroup item : items) {
			long[] special = specialWeeks.get(item.fromEntry.toString());
			if (special != null) {
				item.rowId = special[0];
				item.weekType = (int) special[1];
			}
		}
		final boolean byWeek = weekly;
		java.util.Collections.sort(items, new java.util.Comparator<AssignmentGroup>() {
			@Override
			public int compare(AssignmentGroup a, AssignmentGroup b) {
				return (byWeek ? a.fromEntry : a.toEntry).compareDate(byWeek ? b.fromEntry : b.toEntry);
			}
		});
		List<AssignmentGroup> rows = new ArrayList<>();
		SimpleDate lastMonth = null;
		for (AssignmentGroup item : items) {
			SimpleDate key = weekly ? item.fromEntry : item.toEntry;
			if (lastMonth == null || lastMonth.year != key.year || lastMonth.month != key.month) {
				AssignmentGroup header = new AssignmentGroup();
				header.fromEntry = item.fromEntry.copy();
				header.toEntry = item.toEntry.copy();
				rows.add(header);
				lastMonth = key;
			}
			rows.add(item);
		}
		return new MeetingCursor(rows);
	}

	// ---- END METHODS B ----
}
