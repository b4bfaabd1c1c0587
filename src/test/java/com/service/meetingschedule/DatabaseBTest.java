/*
 * Opens MeetingScheduleDatabase directly with setDefaultOrder, the same way
 * ImportBackupJobsTest.db() does. Covers locations under group headers, service shifts with their
 * publishers, task assignments, special weeks, the save helpers used by import, and the
 * availability export sheet. Every test works from Wednesday 6 March 2024 and closes the database
 * afterwards. Several checks read cursor columns by position, so they depend on the column order
 * of each query.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.service.common.DateUtils.SimpleDate;
import com.service.meetingschedule.preferences.ImportPreference;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Locations, arrangements, service and task assignments, special weeks and the import path. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBTest {
  private Context context;
  private MeetingScheduleDatabase db;
  private final SimpleDate day = new SimpleDate(2024, 2, 6); // Wednesday 6 March 2024

  @Before
  public void open() {
    context = RuntimeEnvironment.getApplication();
    db = new MeetingScheduleDatabase(context, false); // as MyApplication.openDatabase opens it
    db.setDefaultOrder();
  }

  @After
  public void close() {
    db.closeAll();
  }

  /**
   * Inserts a location row with just a name and a group id.
   */
  private long location(String name, int group) {
    ContentValues values = new ContentValues();
    values.put("Name", name);
    values.put("idGroup", group);
    return db.insertLocation(values);
  }

  private long person(String first, String last) {
    // Saves a new publisher with id 0, then finds its id by first name, so first names must be
    // distinct within a test.
    db.savePublisher(0, first, last, null, null, true, 1, 100, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0,
        new SimpleDate(), new SimpleDate(), null, null, null);
    Cursor c = db.rawQuery("SELECT _id FROM students WHERE FirstName='" + first + "'");
    c.moveToFirst();
    long id = c.getLong(0);
    c.close();
    return id;
  }

  private static int count(Cursor c) {
    int n = c.getCount();
    c.close();
    return n;
  }

  @Test
  public void locationsGroupUnderHeadersAndDeleteTakesTheirArrangements() {
    long park = location("Park", 2);
    long hall = location("Hall", 1);
    // Two locations in groups 2 and 1 give 4 rows: each location comes after a header row with _id
    // 0, and the group-1 Hall comes first.
    Cursor grouped = db.searchByColumn("locations.Name", "", -2, 6, true, false);
    assertEquals(4, grouped.getCount());
    grouped.moveToFirst();
    assertEquals(0, grouped.getLong(grouped.getColumnIndex("_id")));
    grouped.moveToNext();
    assertEquals("Hall", grouped.getString(grouped.getColumnIndex("Name")));
    grouped.close();

    // An arrangement at Hall on day 4 at 09:30 with the note "car".
    db.insertArrangement(db.buildArrangementValues(hall, 4, "09:30", null, null, null, 0, 0, 1, "car"));
    Cursor arrangements = db.queryAssignmentsByTime("DayOfWeekSort", "", -2, 6, false, false);
    assertTrue(arrangements.moveToFirst());
    // Positions 2, 3 and 6 hold the location name and the values 1 and 4 from the insert, so
    // reordering the query's columns breaks these checks.
    assertEquals("Hall", arrangements.getString(2));
    assertEquals(1, arrangements.getInt(3));
    assertEquals(4, arrangements.getInt(6));
    arrangements.close();

    // After Park is disabled, code -2 lists only the enabled location and code -3 lists both.
    assertTrue(db.disableLocation(park));
    assertEquals(1, count(db.searchByColumn(null, "", -2, 6, false, false)));
    assertEquals(2, count(db.searchByColumn(null, "", -3, 6, false, false)));
    // Once this returns true, the check that follows expects Hall's arrangements to be gone, even
    // under code -3.
    assertTrue(db.hasLocation(hall));
    assertEquals(0, count(db.queryAssignmentsByTime(null, "", -3, 6, false, false)));
  }

  @Test
  public void serviceShiftsKeepTheirPublishersUntilTheAssignmentIsDeleted() {
    long ann = person("Ann", "Lee");
    long bob = person("Bob", "Ray");
    // A two-hour shift, 09:00 to 11:00, at a new location named Square.
    long id = db.insertServiceAssignment(
        db.buildMeetingPartValues(location("Square", 2), 2, day, "09:00", "11:00", 2, 0, null));
    List<ServiceAssignmentDetailSave.HourRow> rows = new ArrayList<>();
    // Splitting gives one row per hour, two in all; only the first row gets Ann and Bob.
    ServiceAssignmentDetailSave.splitHours(2, "09:00", "11:00", rows);
    rows.get(0).publishers = new ScheduleNavigator.ListSelection();
    rows.get(0).publishers.ids = ann + "," + bob;
    assertTrue(db.saveServiceAssignmentDetails(id, rows, true));

    // Reading back yields both hour rows, and the first one keeps the ids in the order they were
    // saved.
    List<?> shifts = ServiceAssignmentDetailSave.rowsFromCursor(db.getServiceAssignmentPublishers(id));
    assertEquals(2, shifts.size());
    assertEquals(ann + "," + bob, ((ServiceAssignmentDetailSave.HourRow) shifts.get(0)).publishers.ids);
    Cursor schedule = db.getAssignmentsByType(2, day, 1, true, false, true, false);
    assertEquals(2, schedule.getCount()); // date header and the assignment
    schedule.moveToLast();
    // Position 22 holds the assigned names joined by ", ".
    assertEquals("Ann Lee, Bob Ray", schedule.getString(22));
    schedule.close();

    // Once this returns true, the check that follows expects the shift's publishers to be gone.
    assertTrue(db.hasServiceAssignment(id));
    assertEquals(0, count(db.getServiceAssignmentPublishers(id)));
  }

  @Test
  public void taskAssignmentListsItsPeopleAndTheirTaskDeleteClearsThem() {
    long ann = person("Ann", "Lee");
    // A congregation task named "Sound" with its set of flags.
    long task = db.insertCongregationTask(db.congregationValues("Sound", 1, 1, false, true, true, true, true,
        false, false, true, true));
    // A task assignment on the day with the note "early"; Ann is then linked to it for the Sound
    // task.
    long id = db.addTaskAssignment(db.buildMeetingValues(day, 0, "early"));
    assertTrue(db.addTaskBrotherAssignment(id, task, ann));
    Cursor people = db.querySpeakerTasks(id);
    assertTrue(people.moveToFirst());
    assertEquals("Sound", people.getString(people.getColumnIndex("Task")));
    assertEquals("Ann Lee", people.getString(people.getColumnIndex("AssignedName")));
    people.close();
    // With code -18, the list starts with a month header row followed by the assignment, whose
    // caption is the task name.
    Cursor list = db.queryAssignments2(-18, day, 1, false, true);
    assertEquals(2, list.getCount()); // month header and the assignment
    list.moveToLast();
    assertEquals("Sound", list.getString(list.getColumnIndex("Caption")));
    list.close();

    // Deleting the task also removes the people linked to it.
    assertTrue(db.deleteTasksCongregation(task));
    assertEquals(0, count(db.querySpeakerTasks(id)));
  }

  @Test
  public void specialWeekIsListedInItsPeriodUntilDeleted() {
    // A special week on 6 March, listed under period code 1 for that day but not for 1 May.
    long id = db.addSpecialWeek(db.buildWeekValues(day, 1, "visit"));
    assertEquals(1, count(db.getSpecialWeeksForWeek(1, day, "", null)));
    assertEquals(0, count(db.getSpecialWeeksForWeek(1, new SimpleDate(2024, 4, 1), "", null)));
    assertTrue(db.hasSpecialWeek(id));
    // Once hasSpecialWeek has returned true, code -2 is expected to find no row.
    assertEquals(0, count(db.getSpecialWeeksForWeek(-2, day, "", null)));
  }

  @Test
  public void importedRowsAreReadBackByTheLists() {
    person("Ann", "Lee");
    // The first call creates Square; a second call with different case returns the same id.
    long square = db.findLocationId("Square", 2);
    assertEquals(square, db.findLocationId("square", 2));
    // Two consecutive hour slots at the same place by name, both read back for the day.
    assertTrue(db.saveServiceAssignment(square, day, "09:00", "10:00", "Ann Lee", "carts"));
    assertTrue(db.saveServiceAssignment(square, day, "10:00", "11:00", "Ann Lee", "carts"));
    Cursor witnessing = db.queryServiceAssignments(new com.service.common.DateUtils.DateChange(day, 1), true);
    assertEquals(2, witnessing.getCount());
    witnessing.close();

    assertTrue(db.saveTaskAssignment(day, db.getOrInsertTaskCongregationId("Stage"), "Ann Lee", null));
    // A person name that matches nobody makes the save return false.
    assertFalse(db.saveTaskAssignment(day, db.getOrInsertTaskCongregationId("Stage"), "Nobody", null));
    assertEquals(1, count(db.queryTaskAssignments(new com.service.common.DateUtils.DateChange(day, 1), false)));

    List<ImportPreference.Times> times = new ArrayList<>();
    // Each slot is collected into times, and saveScheduleHours writes them; both weekday slots
    // share the first slot's rowId, which holds 2 hour rows.
    assertTrue(db.saveScheduleSlot("Ann Lee", day, new SimpleDate(), 1, 2, "08:00", "12:00", null, times));
    assertTrue(db.saveScheduleSlot("Ann Lee", day, new SimpleDate(), 1, 5, "14:00", "16:00", null, times));
    assertTrue(db.saveScheduleHours(times));
    assertEquals(2, count(db.getScheduleHours(times.get(0).rowId)));
  }

  @Test
  public void availabilitySheetListsEachWeekdaysHours() {
    long ann = person("Ann", "Lee");
    List<ImportPreference.Times> times = new ArrayList<>();
    assertTrue(db.saveScheduleSlot("Ann Lee", day, new SimpleDate(), 1, 2, "08:00", "12:00", "mornings", times));
    assertTrue(db.saveScheduleSlot("Ann Lee", day, new SimpleDate(), 1, 5, "14:00", "16:00", "mornings", times));
    assertTrue(db.saveScheduleHours(times));
    data.Workbook.Sheet sheet = new data.Workbook().addSheet();
    // Writes Ann's March availability into a fresh sheet, hosted by a bare Activity.
    InvitationDetailFragment.writeExportBody(Robolectric.buildActivity(Activity.class).get(), "March", ann, "Ann Lee", 0,
        sheet);
    assertEquals("Status: available", sheet.getRow(6).getString(0, "")); // 1, as the editor stores service
    // Weekday 2 appears as Monday with hours up to 12:00, weekday 5 as Thursday, and the note
    // follows on the next row.
    assertTrue(sheet.getRow(7).getString(1, "").startsWith("Monday"));
    assertTrue(sheet.getRow(7).getString(2, "").contains("12:00"));
    assertTrue(sheet.getRow(8).getString(1, "").startsWith("Thursday"));
    assertEquals("mornings", sheet.getRow(9).getString(1, null));
  }
}
