/*
 * Exercises MeetingScheduleDatabase as MyApplication.openDatabase opens it, with a fresh database
 * for each test. Covers table creation, publisher lists under their filter codes, midweek parts
 * and meeting roles, weekend talks with speakers, and the clean-up that some calls cause. The
 * helpers person, names and count build rows and consume cursors; names and count close the cursor
 * they read. The fixed dates are Wednesday 6 March and Sunday 10 March 2024.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import app.db.DatabaseAdapter;
import com.service.common.AppUtils;
import com.service.common.DateUtils.SimpleDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** People, absences, midweek parts, weekend meetings, talks and speakers. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseATest {
  private Context context;
  private MeetingScheduleDatabase db;
  /**
   * 6 March 2024 (month 2 is March), a Wednesday.
   */
  private final SimpleDate wednesday = new SimpleDate(2024, 2, 6);
  /**
   * 10 March 2024, the Sunday of the same Monday-started week.
   */
  private final SimpleDate sunday = new SimpleDate(2024, 2, 10);

  @Before
  public void open() {
    context = RuntimeEnvironment.getApplication();
    db = (MeetingScheduleDatabase) new MyApplication().openDatabase(context, false);
  }

  @After
  public void close() {
    // Releases the database after each test so the next test opens a fresh one.
    db.closeAll();
  }

  /**
   * Only the names, sex, disabled flag, prayers flag and status vary; every other positional value
   * is fixed, and the new row id is returned.
   */
  private long person(String first, String last, boolean male, int status, int disabled, int prayers) {
    return db.addStudent(db.buildPublisherValues(first, last, null, null, male, disabled, 1, 0, 0, 0, 0, 0, 0, 100,
        prayers, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, status,
        new SimpleDate(), new SimpleDate(), 0, 0, 0, 100, 0, 100, 0, 0, 0, null, null, null));
  }

  /**
   * Joins the FullName column of each row with a trailing ';', so two people read as "A;B;", and
   * closes the cursor.
   */
  private static String names(Cursor c) {
    StringBuilder text = new StringBuilder();
    while (c.moveToNext()) text.append(c.getString(c.getColumnIndexOrThrow("FullName"))).append(';');
    c.close();
    return text.toString();
  }

  private static int count(Cursor c) {
    int n = c.getCount();
    c.close();
    return n;
  }

  @Test
  public void freshInstallCreatesEveryTable() {
    // Each table name is followed by a space, so a name that appears only as the prefix of a
    // longer one, such as publictalks inside publictalks_subjects, does not count.
    Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'");
    StringBuilder tables = new StringBuilder();
    while (c.moveToNext()) tables.append(c.getString(0)).append(' ');
    c.close();
    for (String table : new String[]{"security", "datareset", "students", "servicegroups", "congregations", "absences",
        "publictalks", "publictalks_subjects", "students_publictalks", "assignments", "meetingschedule",
        "publictalks_assignments", "tasks_participants"})
      assertTrue(table, tables.toString().contains(table + " "));
  }

  @Test
  public void publishersComeBackInTheListsOrderAndFilter() {
    // Four people: Zed, Adam and Old have status 3, and Ann has status 2. Old is disabled, and Zed
    // and Old carry the prayers flag.
    person("Zed", "Brown", true, 3, 0, 1);
    person("Adam", "Clark", true, 3, 0, 0);
    person("Ann", "Adams", false, 2, 0, 0);
    person("Old", "Gone", true, 3, 1, 1);
    DatabaseAdapter.OrderBuilder order = new DatabaseAdapter.OrderBuilder("students", true);
    order.addFirstLastOrder(false);
    // With code 3, only the enabled status-3 men come back, in first-name order; the disabled Old
    // Gone is left out.
    assertEquals("Adam Clark;Zed Brown;", names(db.queryAssignments(order.toString(), "", 3, 0, false, null)));
    // With these arguments, only Zed comes back: he is the enabled man with the prayers flag.
    assertEquals("Zed Brown;", names(db.queryAssignments(order.toString(), "", -2, -250, false, null)));
    assertEquals("Ann Adams;", names(db.queryStudents(order.toString(), "", -2, -30, false, null, false)));
    // Two letters match only Adam Clark, while "ada" also brings in Ann Adams.
    assertEquals("Adam Clark;", names(db.searchByFullName("ad")));
    assertEquals("Adam Clark;Ann Adams;", names(db.searchByFullName("ada")));
    // The false direction lists last names from Gone down to Adams, and code -3 also brings back
    // the disabled Old Gone.
    DatabaseAdapter.OrderBuilder lastFirst = new DatabaseAdapter.OrderBuilder("students", false);
    lastFirst.addLastFirstOrder(false);
    assertEquals("Old Gone;Adam Clark;Zed Brown;Ann Adams;",
        names(db.queryStudents(lastFirst.toString(), "", -3, 0, false, null, false)));
  }

  @Test
  public void midweekPartIsFoundByWeekAndByPerson() {
    long student = person("Eve", "Young", false, 1, 0, 0);
    long helper = person("Ivy", "Old", false, 2, 0, 0);
    // A midweek part on Wednesday with Eve as student and Ivy as assistant.
    long part = db.addAssignment(db.buildAssignmentValues(student, helper, wednesday, "4", "12", null, "3", 0, 20,
        null, 0, 1, null));
    // A query by Monday 4 March finds the Wednesday part, while Monday 11 March, the next week,
    // finds none.
    Cursor week = db.queryAssignmentDetails(new SimpleDate(2024, 2, 4), 0, null);
    assertTrue(week.moveToFirst());
    assertEquals("Ivy Old", week.getString(week.getColumnIndexOrThrow("AssistantName")));
    week.close();
    assertEquals(0, count(db.queryAssignmentDetails(new SimpleDate(2024, 2, 11), 0, null)));
    // The assistant also finds the part in her own list.
    assertEquals(1, count(db.queryAssignmentsForStudent(helper, 0, "", true)));
    Bundle row = AppUtils.cursorRowToBundle(db.getAssignmentsWithNames(part));
    assertEquals("Eve Young", row.getString("StudentName"));
    assertEquals(2024, row.getInt("YearWeek"));

    long brother = person("Tom", "Chair", true, 3, 0, 1);
    // A midweek meeting row on Wednesday with Tom in its first person slot.
    long meeting = db.insertMidweekAssignment(db.meetingScheduleValues(wednesday, brother, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, null, null, null, null, null, null));
    // The check works per week: 8 March finds the Wednesday meeting, but passing the meeting's own
    // id excludes it, so an edit does not clash with itself.
    assertTrue(db.hasOtherMidweekAssignment(new SimpleDate(2024, 2, 8), 0));
    assertFalse(db.hasOtherMidweekAssignment(wednesday, meeting));
    assertEquals(1, count(db.queryAssignmentsForStudent(brother, 1, "", false)));
    // An explicit ORDER BY text returns the same single row.
    assertEquals(1, count(db.queryAssignmentsForStudent(brother, 1, "assignments.StudyPoint,assignments.YearWeek", false)));
    Bundle args = new Bundle();
    // 13 March is the reference date that the name search measures from.
    new SimpleDate(2024, 2, 13).saveToBundle(args);
    // For Tom, the columns for his last assignment before the reference date give 6 March, a
    // Wednesday; the next-assignment year is null because nothing follows.
    Cursor chairmen = db.searchStudentsByName("Tom", -250, args);
    assertTrue(chairmen.moveToFirst());
    assertEquals(2024, chairmen.getInt(chairmen.getColumnIndexOrThrow(MeetingScheduleDatabase.YEAR_PREV)));
    assertEquals(6, chairmen.getInt(chairmen.getColumnIndexOrThrow("DayPrev")));
    assertEquals(java.util.Calendar.WEDNESDAY, chairmen.getInt(chairmen.getColumnIndexOrThrow("DayOfWeekPrev")));
    assertTrue(chairmen.isNull(chairmen.getColumnIndexOrThrow(MeetingScheduleDatabase.yearNext)));
    chairmen.close();
    // Ivy's recent role as assistant is flagged with 1.
    Cursor helpers = db.searchByFullNameWithBundle("FullName", "Ivy", -2, 0, false, args);
    assertTrue(helpers.moveToFirst());
    assertEquals(1, helpers.getInt(helpers.getColumnIndexOrThrow("AssistantRecent")));
    helpers.close();

    // his weekend closing prayer lists with his weekend parts, not the midweek ones
    db.addPublicTalkAssignment(db.buildMeetingValues(new SimpleDate(2024, 2, 10), 0, 0, 0, null, 0, null, 0, 1, 0, 0,
        brother, null));
    // Type 2 lists the weekend row, and type 1 still lists only the one midweek row.
    assertEquals(1, count(db.queryAssignmentsForStudent(brother, 2, "", false)));
    assertEquals(1, count(db.queryAssignmentsForStudent(brother, 1, "", false)));
  }

  @Test
  public void weekendMeetingWithTalkAndSpeaker() {
    // Talk number 12, titled "Who rules".
    long talk = db.insertPublicTalk(db.publicTalkGroupValues(12, "Who rules", 0, 0, null));
    // A guest speaker whose talk list is the text "12".
    long speaker = db.addBrother(db.buildPersonValues("Paul", "Guest", null, null, 1, 0, 0, 0, 0, "12", null, 0,
        0, 1, 0, 0, null, null, null));
    long chairman = person("Tom", "Chair", true, 3, 0, 0);
    // A Sunday meeting with Tom as chairman, talk 12 and Paul as speaker.
    long meeting = db.addPublicTalkAssignment(db.buildMeetingValues(sunday, chairman, 5, talk, "", speaker, "",
        0, 1, 0, 0, 0, null));
    // The detail row joins the talk title and number, the speaker as StudentName and the chairman
    // as ChairmanName.
    Bundle row = AppUtils.cursorRowToBundle(db.queryPublicTalkAssignment(meeting));
    assertEquals("Who rules", row.getString("Title"));
    assertEquals(12, row.getInt("Number"));
    assertEquals("Paul Guest", row.getString("StudentName"));
    assertEquals("Tom Chair", row.getString("ChairmanName"));
    // The talk list comes back as the stored text, not as a number.
    assertEquals("12", db.getStudentTalks(speaker));
    assertEquals("Paul Guest;", names(db.getSpeakerStudents("", talk, false)));
    assertEquals(1, count(db.queryPublicTalkSpeakers(PublicTalkListActivity.buildSortQuery(7, true), speaker)));
    Cursor schedule = db.getTalkAssignments(sunday, 1, false, true);
    assertTrue(schedule.moveToFirst());
    assertEquals("Paul Guest", schedule.getString(schedule.getColumnIndexOrThrow("StudentName")));
    schedule.close();
    // Passing 0 as the excluded id finds the Sunday meeting, while excluding its own id finds
    // nothing.
    assertTrue(AppUtils.cursorRowToBundle(db.getOpenPublicTalksExcept(wednesday, 0)) != null);
    assertTrue(AppUtils.cursorRowToBundle(db.getOpenPublicTalksExcept(wednesday, meeting)) == null);
    Cursor visits = db.getPublicTalkStudents("", talk);
    assertTrue(visits.moveToFirst());
    // The guest speaker carries Pioneer 0.
    assertEquals(0, visits.getInt(visits.getColumnIndexOrThrow("Pioneer")));
    visits.close();
    // On 17 March Tom gives talk 12, and the overload that takes a person id then counts that one
    // talk for him.
    db.addPublicTalkAssignment(db.buildMeetingValues(new SimpleDate(2024, 2, 17), 0, 5, talk, "", chairman, "", 0, 1,
        0, 0, 0, null));
    assertEquals(1, count(db.getStudentTalks("", chairman, 0)));
  }

  @Test
  public void absenceAndDeletesClearWhatTheCodeExpects() {
    long student = person("Eve", "Young", false, 1, 0, 0);
    long helper = person("Ivy", "Old", false, 2, 0, 0);
    // An absence from Wednesday with an unset end date.
    long absence = db.insertAbsence(db.buildAbsenceValues(student, wednesday, new SimpleDate(), "away"));
    Bundle row = AppUtils.cursorRowToBundle(db.getAbsence(absence));
    assertEquals(student, row.getLong("idPublisher"));
    assertEquals("Eve Young", row.getString("FullName"));
    // With these arguments, the only person listed is the absent Eve.
    assertEquals("Eve Young;", names(db.getStudentsByIds("", "", -2, -600, false)));
    // Here Ivy is the student and Eve the assistant.
    long part = db.addAssignment(db.buildAssignmentValues(helper, student, wednesday, null, null, null, null, 0, 10,
        null, 0, 1, null));

    // Once this call returns true, the following checks expect Eve's absences to be gone and the
    // part's assistant id to be reset to 0.
    assertTrue(db.isStudentPresent(student));
    assertEquals(0, count(db.getAbsencesByStudent(student)));
    assertEquals(0L, AppUtils.cursorRowToBundle(db.getAssignmentsWithNames(part)).getLong("idAssistant"));

    long talk = db.insertPublicTalk(db.publicTalkGroupValues(3, "Hope", 0, 0, null));
    long speaker = db.addBrother(db.buildPersonValues("Paul", "Guest", null, null, 1, 0, 0, 0, 0, "3", null, 0,
        0, 1, 0, 0, null, null, null));
    long meeting = db.addPublicTalkAssignment(db.buildMeetingValues(sunday, 0, 0, talk, "", speaker, "", 0, 1, 0,
        0, 0, null));
    // Once hasStudent and isPublicTalkPresent return true, the checks expect the meeting's speaker
    // and talk ids to be 0 and the speaker-talk links to be empty.
    assertTrue(db.hasStudent(speaker));
    assertTrue(db.isPublicTalkPresent(talk));
    row = AppUtils.cursorRowToBundle(db.queryPublicTalkAssignment(meeting));
    assertEquals(0L, row.getLong("idStudent"));
    assertEquals(0L, row.getLong("idTalk"));
    assertEquals(0, count(db.rawQuery("SELECT * FROM students_publictalks")));
    // Deleting a person's absences reports true when a row existed.
    assertTrue(db.deleteAbsencesFor(db.insertAbsence(db.buildAbsenceValues(helper, wednesday, sunday, null))));
  }
}
