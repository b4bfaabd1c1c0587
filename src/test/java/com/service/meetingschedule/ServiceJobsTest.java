/*
 * Robolectric tests that drive the app from its home activity into list, detail and edit screens,
 * then check the outcome in the database and in exported files. Helpers start each screen from the
 * intent the previous one launched and idle the main looper so queued clicks, dialogs and loader
 * callbacks run. Test data is seeded straight through MeetingScheduleDatabase, and results are
 * counted back with raw SQL. Loader-fed lists and background exports are polled with short sleeps
 * up to a fixed limit. Edit screens hand their result intent back to the caller through
 * receiveResult, so lists refresh as after a real return.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.viewpager.widget.ViewPager;
import app.cursorlist.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.ViewCaption;
import java.io.InputStream;
import java.util.zip.ZipInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Field service, tasks, arrangements, locations and special weeks, each started from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

  /**
   * Builds MainActivity through its full lifecycle with setup(); tests build a second one after
   * saving so its pages load the new rows.
   */
  private MainActivity home() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Idling first lets posted work such as click handlers run before the started intent is read.
   * getNextStartedActivity consumes the intent, so a second call returns the following one, or
   * null.
   */
  private static Intent next(Activity from) {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(from).getNextStartedActivity();
  }

  /**
   * Entry point for each list screen: selects a home options item by id and returns the intent it
   * started.
   */
  private static Intent fromHome(MainActivity home, int menuId) {
    home.onOptionsItemSelected(new RoboMenuItem(menuId));
    return next(home);
  }

  /**
   * Passing the intent to buildActivity makes its extras visible to onCreate, as when the system
   * starts the activity.
   */
  private static <T extends Activity> T start(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /**
   * Idles after the options handler so dialogs, toasts and finish() calls it queued are in place
   * before the asserts.
   */
  private static void menu(Activity activity, int id) {
    activity.onOptionsItemSelected(new RoboMenuItem(id));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The cast throws ClassCastException if the id belongs to a view that is not an EditText.
   */
  private static void text(Activity activity, int id, String value) {
    ((EditText) activity.findViewById(id)).setText(value);
  }

  /**
   * Opens a separate database connection, runs the SQL and returns the number of result rows; the
   * finally block closes the connection even when the query throws.
   */
  private static int count(String sql) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), true);
    try {
      // Each helper here that opens the database calls setDefaultOrder before using it.
      db.setDefaultOrder();
      Cursor c = db.rawQuery(sql);
      int n = c.getCount();
      c.close();
      return n;
    } finally {
      db.closeAll();
    }
  }

  /** LocationDetailSave from the list's add button: address typed, coordinates handed back by the maps app. */
  private long addLocation(LocationListActivity list, String name, String street, double lat) throws Exception {
    // The toolbar's floating button starts the add screen; the assert confirms the intent's target
    // before it is built.
    list.findViewById(R.id.toolbarFabId).performClick();
    Intent intent = next(list);
    assertEquals(LocationDetailSave.class.getName(), intent.getComponent().getClassName());
    LocationDetailSave edit = start(LocationDetailSave.class, intent);
    text(edit, R.id.location_name, name);
    ((RadioButton) edit.findViewById(R.id.category_congregation_group)).setChecked(true);
    text(edit, R.id.street, street);
    text(edit, R.id.city, "Lisbon");
    // offline: the picked point is kept without a web lookup
    shadowOf((ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    // Delivers the picker's result with request code 627, carrying a box from (lat, -9.0) to (lat
    // + 0.25, -8.5); for lat 38.5 its centre is 38.625, -8.75.
    edit.onActivityResult(627, Activity.RESULT_OK, new Intent().putExtra("dbl_SW_Latitude", lat)
        .putExtra("dbl_SW_Longitude", -9.0).putExtra("dbl_NE_Latitude", lat + 0.25).putExtra("dbl_NE_Longitude", -8.5));
    // Saving finishes the screen, and its result intent carries the new row's _id; -1 comes back
    // if that extra is missing.
    menu(edit, R.id.action_save);
    assertTrue(edit.isFinishing());
    return shadowOf(edit).getResultIntent().getLongExtra("_id", -1);
  }

  @Test
  public void twoLocationsInAGroupExportToKml() throws Exception {
    // The permission is granted before the export, which reports its finished file while the test
    // polls.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    LocationListActivity list = start(LocationListActivity.class, fromHome(home(), R.id.home_locations));
    addLocation(list, "Park", "Main Street 1", 38.5);
    addLocation(list, "Market", "Square 2", 40.0);
    // The congregation-group radio stores idGroup 2, and both rows keep the picked coordinates.
    assertEquals(2, count("SELECT _id FROM locations WHERE idGroup=2 AND dbl_NE_Latitude IS NOT NULL"));

    // Item 12 is checked by title first, so the click below reaches the KML export and not another
    // save option.
    assertEquals("KML file", shadowOf(list).getOptionsMenu().findItem(12).getTitle().toString());
    list.onOptionsItemSelected(new RoboMenuItem(12)); // Save > KML file: the export opens the file's viewer
    Intent view = null;
    // The export runs on a background thread, so this polls up to 200 times, 50 ms apart (about
    // ten seconds), for the viewer intent.
    for (int i = 0; i < 200 && view == null; i++) {
      Thread.sleep(50);
      view = next(list);
    }
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    InputStream in = list.getContentResolver().openInputStream(view.getData());
    String kml = new String(in.readAllBytes(), "UTF-8");
    in.close();
    assertTrue(kml, kml.contains("<name>Park</name>") && kml.contains("<name>Market</name>"));
    // Park's box spans 38.5 to 38.75 and -9.0 to -8.5, so its point is the centre, written
    // longitude first: -8.75,38.625.
    assertTrue(kml.contains("<coordinates>-8.75,38.625</coordinates>") && kml.trim().endsWith("</kml>"));
  }

  @Test
  public void locationWithoutNameIsRefused() {
    LocationListActivity list = start(LocationListActivity.class, fromHome(home(), R.id.home_locations));
    list.findViewById(R.id.toolbarFabId).performClick();
    LocationDetailSave edit = start(LocationDetailSave.class, next(list));
    ((RadioButton) edit.findViewById(R.id.category_sister_group)).setChecked(true);
    menu(edit, R.id.action_save);
    assertFalse(edit.isFinishing());
    assertNotNull(((EditText) edit.findViewById(R.id.location_name)).getError());
    assertEquals(0, count("SELECT _id FROM locations"));
  }

  // ---- lists: wait for a loader-fed list to show a text ----

  private static String listText(CursorListFragment list) throws Exception {
    // Polls up to 100 times, idling and sleeping 50 ms, until the adapter holds an open, non-empty
    // cursor. It then joins the string columns of every row with '|', skipping numeric columns. An
    // empty string comes back if no rows arrive in time.
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      SimpleCursorAdapter adapter = (SimpleCursorAdapter) list.getListAdapter();
      Cursor c = adapter == null ? null : adapter.getCursor();
      if (c != null && !c.isClosed() && c.getCount() > 0) {
        // moveToPosition in the loop condition ends the scan if a move fails.
        for (int p = 0; p < c.getCount() && c.moveToPosition(p); p++)
          for (int col = 0; col < c.getColumnCount(); col++)
            if (c.getType(col) == Cursor.FIELD_TYPE_STRING) text.append(c.getString(col)).append('|');
        return text.toString();
      }
      Thread.sleep(50);
    }
    return text.toString();
  }

  /**
   * Returns the first attached fragment of the type after idling, so fragments added by pager or
   * transaction callbacks are found; throws AssertionError if none matches.
   */
  private static <T> T fragment(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
    shadowOf(Looper.getMainLooper()).idle();
    for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
      if (type.isInstance(f)) return type.cast(f);
    throw new AssertionError("no " + type.getSimpleName());
  }

  /**
   * Only the table name "locations" goes to insertLocation; any other name is added as a student.
   * Returns the new row id.
   */
  private static long insert(String table, ContentValues values) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    try {
      db.setDefaultOrder();
      return table.equals("locations") ? db.insertLocation(values) : db.addStudent(values);
    } finally {
      db.closeAll();
    }
  }

  /**
   * Minimal location with only a name and a group id.
   */
  private static long location(String name, long group) {
    ContentValues values = new ContentValues();
    values.put("Name", name);
    values.put("idGroup", group);
    return insert("locations", values);
  }

  /**
   * Status 0 is the plain publisher case; the picker test shows 4 as Elder and 3 as Ministerial
   * servant.
   */
  private static long person(String first, String last) {
    return person(first, last, 0);
  }

  private static long person(String first, String last, int status) {
    ContentValues values = new ContentValues();
    values.put("FirstName", first);
    values.put("LastName", last);
    values.put("Status", status);
    return insert("students", values);
  }

  @Test
  public void specialWeekIsListedUnderItsYearAndExported() throws Exception {
    // Next year's date is seeded directly, so only the year switch should bring it into view.
    SimpleDate nextYear = new SimpleDate(DateUtils.today().year + 1, 3, 14);
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    db.addSpecialWeek(db.buildWeekValues(nextYear, 2, "Convention"));
    db.closeAll();
    SpecialEventsListActivity list = start(SpecialEventsListActivity.class, fromHome(home(), R.id.home_special_events));
    list.findViewById(R.id.fabButton).performClick();
    Intent intent = next(list);
    SpecialEventsDetailSave edit = start(SpecialEventsDetailSave.class, intent);
    ((EditTextDate) edit.findViewById(R.id.editDate)).setDate(new SimpleDate(DateUtils.today().year, 3, 14));
    ((Spinner) edit.findViewById(R.id.spinnerWeek)).setSelection(1);
    // This week gets this year's date and spinner position 1, and its notes are what the list must
    // show.
    text(edit, R.id.editNotes, "Assembly");
    menu(edit, R.id.action_save);
    assertTrue(edit.isFinishing());
    // Returning the edit result to the list lets it reload, as after a real save.
    shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

    ScheduleListFragment weeks = fragment(list, ScheduleListFragment.class);
    String thisYear = listText(weeks);
    assertTrue(thisYear, thisYear.contains("Assembly") && !thisYear.contains("Convention"));
    // Kept to detect the change: after the year switch the test waits until the adapter holds a
    // different cursor, so listText does not read the old year's rows.
    Cursor shown = ((SimpleCursorAdapter) weeks.getListAdapter()).getCursor();
    menu(list, R.id.action_nextYear);
    for (int i = 0; i < 100 && ((SimpleCursorAdapter) weeks.getListAdapter()).getCursor() == shown; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    String following = listText(weeks);
    assertTrue(following, following.contains("Convention") && !following.contains("Assembly"));

    // The export reads the year now shown, which holds the seeded "Convention" week.
    list.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
    String sheet = workbookText(list, exported(list));
    assertTrue(sheet, sheet.contains("Convention"));
  }

  @Test
  public void specialWeekWithoutAKindIsRefused() {
    SpecialEventsListActivity list = start(SpecialEventsListActivity.class, fromHome(home(), R.id.home_special_events));
    list.findViewById(R.id.fabButton).performClick();
    SpecialEventsDetailSave edit = start(SpecialEventsDetailSave.class, next(list));
    ((EditTextDate) edit.findViewById(R.id.editDate)).setDate(new SimpleDate(2025, 3, 14));
    menu(edit, R.id.action_save);
    assertFalse(edit.isFinishing());
    assertEquals(edit.getString(R.string.errorSingleChoice), ShadowToast.getTextOfLatestToast());
    assertEquals(0, count("SELECT _id FROM specialweeks"));
  }

  @Test
  public void arrangementIsCreatedAndListed() throws Exception {
    // The only location is seeded first, and the list later shows it though the form never picks a
    // place.
    location("Kingdom Hall", 1);
    ArrangementListActivity list = start(ArrangementListActivity.class, fromHome(home(), R.id.home_arrangements));
    list.findViewById(R.id.fab).performClick();
    Intent intent = next(list);
    ArrangementDetailSave edit = start(ArrangementDetailSave.class, intent);
    ((Spinner) edit.findViewById(R.id.arrangement_day)).setSelection(6);
    text(edit, R.id.arrangement_start, "09:30");
    text(edit, R.id.arrangement_end, "11:00");
    text(edit, R.id.arrangement_notes, "cars");
    menu(edit, R.id.action_save);
    assertTrue(edit.isFinishing());
    shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

    String listed = listText(fragment(list, MeetingListFragment.class));
    assertTrue(listed, listed.contains("Kingdom Hall"));
    // Spinner position 6 is stored as DayOfWeek 6, and the times are kept as the typed text.
    assertEquals(1, count("SELECT _id FROM arrangements WHERE DayOfWeek=6 AND HourStart='09:30' AND HourEnd='11:00'"));
  }

  @Test
  public void arrangementEndingBeforeItStartsIsRefused() {
    location("Kingdom Hall", 1);
    MainActivity home = home();
    ScheduleNavigator.openArrangementNew(home, 0, 510);
    ArrangementDetailSave edit = start(ArrangementDetailSave.class, next(home));
    text(edit, R.id.arrangement_start, "11:00");
    text(edit, R.id.arrangement_end, "10:00");
    menu(edit, R.id.action_save);
    assertFalse(edit.isFinishing());
    assertEquals(edit.getString(R.string.greater_than_from), ((EditText) edit.findViewById(R.id.arrangement_end)).getError().toString());
    assertEquals(0, count("SELECT _id FROM arrangements"));
  }

  @Test
  public void witnessingShiftWithTwoPublishersIsListedAtHome() throws Exception {
    // Bob and Cid are given statuses 4 and 3 so the picker rows show their titles; Cid is never
    // picked.
    location("Square", 2);
    long ann = person("Ann", "Lee");
    long bob = person("Bob", "Ray", 4);
    person("Cid", "Young", 3);
    MainActivity home = home();
    ScheduleNavigator.openServiceAssignmentNew(home, 100);
    ServiceAssignmentDetailSave edit = start(ServiceAssignmentDetailSave.class, next(home));
    EditTextAutoComplete place = edit.findViewById(R.id.schedule_assignment_location_name);
    place.getTextView().setText("Square"); // typed, then checked as the field loses focus
    // validateIfChanged runs the same check as the field losing focus, so the typed name resolves
    // to the seeded location.
    place.validateIfChanged();
    ((EditTextDate) edit.findViewById(R.id.lesson_details_date)).setDate(DateUtils.today());
    text(edit, R.id.input_details_start, "09:00");
    text(edit, R.id.input_details_end, "11:00");
    // The add-row dialog starts with the shift's times; ending its row at 10:00 splits the
    // 09:00–11:00 shift.
    edit.findViewById(R.id.button_row_add).performClick();
    AlertDialog firstRow = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) firstRow.findViewById(R.id.input_details_end)).setText("10:00"); // one-hour rows
    firstRow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Confirming the row starts the student picker, and the assert checks that the picker is what
    // was launched.
    Intent picker = next(edit);
    assertEquals(StudentListActivity.class.getName(), picker.getComponent().getClassName());
    ScheduleListFragment2 people = fragment(start(StudentListActivity.class, picker), ScheduleListFragment2.class);
    // Called only to wait until the picker's list has loaded.
    listText(people);
    ListView lv = people.getListView();
    String shown = ""; // each row's name and the status it shows
    // Each row view is built through the adapter; rows without a status view are skipped, and the
    // rest add "name: status;".
    for (int i = 0; i < lv.getCount(); i++) {
      View row = lv.getAdapter().getView(i, null, lv);
      if (row.findViewById(R.id.itemStatus) != null)
        shown += ((TextView) row.findViewById(R.id.itemLabel)).getText() + ": " + ((TextView) row.findViewById(R.id.itemStatus)).getText() + ";";
    }
    assertTrue(shown, shown.contains("Bob Ray: Elder;") && shown.contains("Cid Young: Ministerial servant;"));
    // Stands in for the picker's answer: a comma-separated id list for Ann and Bob, with IdParent
    // 0.
    shadowOf(edit).receiveResult(picker, Activity.RESULT_OK,
        new Intent().putExtra("ListIds", ann + "," + bob).putExtra("IdParent", 0L));
    menu(edit, R.id.menu_accept);
    assertTrue(edit.isFinishing());
    // Worked split: 09:00–10:00 holds Ann and Bob (two rows), and the rest of the shift,
    // 10:00–11:00, gets one row without publishers, three in all.
    assertEquals(2, count("SELECT idStudent FROM service_assignments_publishers WHERE HourStart='09:00' AND idStudent IS NOT NULL"));
    assertEquals(1, count("SELECT * FROM service_assignments_publishers WHERE HourStart='10:00' AND HourEnd='11:00'"));
    assertEquals(3, count("SELECT * FROM service_assignments_publishers")); // no row past the shift's end

    // A fresh home loads the saved shift; page index 2 holds MeetingScheduleFragment.
    MainActivity again = home();
    ((ViewPager) again.findViewById(R.id.content)).setCurrentItem(2);
    String listed = listText(fragment(again, MeetingScheduleFragment.class));
    assertTrue(listed, listed.contains("Square") && listed.contains("Ann") && listed.contains("Bob"));
    // The home export writes a workbook whose text must include the shift's place and publisher.
    again.onOptionsItemSelected(new RoboMenuItem(R.id.home_export));
    String sheet = workbookText(again, exported(again));
    assertTrue(sheet, sheet.contains("Square") && sheet.contains("Ann"));
  }

  @Test
  public void taskAssignmentForAnEmptyWeekIsSavedFromTheTasksTab() throws Exception {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    // Seeds one congregation task named "Sound", so the tasks page has a column for the week to
    // fill.
    db.insertCongregationTask(db.congregationValues("Sound", 1, 1, false, true, true, true, true, false, false, true, true));
    db.closeAll();
    long tom = person("Tom", "Hall");
    int ahead = 0; // months to a month whose first week begins in the month before
    SimpleDate today = DateUtils.today();
    // Counts months forward while the month's first day is itself the start of its week. If this
    // month starts a week, ahead becomes 1 and the next month is checked. The loop ends at the
    // first month whose first week begins in the month before; addMonths moves first in place.
    for (SimpleDate first = new SimpleDate(today.year, today.month, 1); DateUtils.startOfWeek(first).sameAs(first); first.addMonths(1))
      ahead++;
    MainActivity home = home();
    // Each home_next press moves the home pages one month ahead.
    for (int i = 0; i < ahead; i++) menu(home, R.id.home_next);
    ((ViewPager) home.findViewById(R.id.content)).setCurrentItem(3);
    TasksFragment tasks = fragment(home, TasksFragment.class);
    listText(tasks);
    ListView rows = tasks.getListView();
    int row = 0; // the month's first week, without tasks (id -1; headers have id 0)
    while (rows.getItemIdAtPosition(row) != -1) row++;
    // Clicking the empty week starts TaskAssignmentDetailSave for that week.
    rows.performItemClick(null, row, rows.getItemIdAtPosition(row));
    Intent intent = next(home);
    TaskAssignmentDetailSave edit = start(TaskAssignmentDetailSave.class, intent);
    LinearLayout container = edit.findViewById(R.id.details_tasks_list);
    // The first autocomplete field in the task rows is the one filled; invokeClickSearch starts
    // its picker.
    EditTextAutoComplete field = findField(container);
    field.invokeClickSearch();
    // The picker's answer gives Tom's id as the only entry in ListIds.
    shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(tom)));
    menu(edit, R.id.bt_save);
    assertTrue(edit.isFinishing());
    // Exactly one brother row for Tom confirms the new week and its task were saved together.
    assertEquals(1, count("SELECT * FROM tasks_assignments_brothers WHERE idStudent=" + tom));
    MainActivity again = home();  // the saved week stays in the month's list
    for (int i = 0; i < ahead; i++) menu(again, R.id.home_next);
    ((ViewPager) again.findViewById(R.id.content)).setCurrentItem(3);
    assertTrue(listText(fragment(again, TasksFragment.class)).contains("Tom"));
  }

  /**
   * Depth-first search in child order that returns the first EditTextAutoComplete found, or null
   * if there is none.
   */
  private static EditTextAutoComplete findField(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View v = group.getChildAt(i);
      if (v instanceof EditTextAutoComplete) return (EditTextAutoComplete) v;
      if (v instanceof ViewGroup) {
        EditTextAutoComplete found = findField((ViewGroup) v);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void publisherAvailabilityIsSavedWithItsSlot() throws Exception {
    long ann = person("Ann", "Lee");
    MainActivity home = home();
    ScheduleNavigator.openPublisherScheduleNew(home, ann, "Ann Lee", 100);
    PublisherScheduleDetailSave edit = start(PublisherScheduleDetailSave.class, next(home));
    ((EditTextDate) edit.findViewById(R.id.wd_editTextStartDate)).setDate(new SimpleDate(2025, 0, 6));
    // Saving with a start date but no time slot keeps the screen open.
    menu(edit, R.id.menu_done);
    assertFalse(edit.isFinishing()); // no time slot yet
    // The slot dialog takes a weekday and hours; spinner position 2 is listed later as Monday.
    edit.findViewById(R.id.addTimeSlotButton).performClick();
    AlertDialog slot = ShadowAlertDialog.getLatestAlertDialog();
    ((Spinner) slot.findViewById(R.id.sl_dayOfWeek)).setSelection(2);
    ((EditText) slot.findViewById(R.id.ht_hourStart)).setText("09:00");
    ((EditText) slot.findViewById(R.id.ht_hourEnd)).setText("12:00");
    slot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // With one slot added, done saves and finishes, leaving one availability row for Ann.
    menu(edit, R.id.menu_done);
    assertTrue(edit.isFinishing());
    assertEquals(1, count("SELECT _id FROM publishers_schedule WHERE idStudent=" + ann));

    // Turning on soProfile and saving the profiles makes the student page show the availability
    // tab checked below.
    ScheduleNavigator.ProfilePreferences profiles = new ScheduleNavigator.ProfilePreferences(home);
    profiles.soProfile = true; // the page's availability tab
    profiles.saveProfiles(home);
    // The student detail page holds the availability list at pager index 1.
    ScheduleNavigator.openStudentDetailView(home, ann, "Ann Lee", 0, 100);
    StudentDetailActivity page = start(StudentDetailActivity.class, next(home));
    ((ViewPager) page.findViewById(R.id.content)).setCurrentItem(1);
    InvitationDetailFragment periods = fragment(page, InvitationDetailFragment.class);
    assertTrue(listText(periods), listText(periods).contains("Monday 09:00-12:00"));
    ListView list = periods.getListView();
    // The first row's dialogTitle view shows the status, "available" because service was left
    // chosen.
    TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.dialogTitle);
    assertEquals("Status: available", status.getText().toString()); // service was left chosen
  }

  /** The viewer intent an export opens when its file is written (export threads run in the background). */
  static Intent exported(Activity activity) throws Exception {
    // Polls up to 200 times at 50 ms and returns the first intent any started activity used;
    // throws if none appears in about ten seconds.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    for (int i = 0; i < 200; i++) {
      Thread.sleep(50);
      Intent view = next(activity);
      if (view != null) return view;
    }
    throw new AssertionError("nothing exported");
  }

  /** The text of every part of an exported workbook. */
  static String workbookText(Activity activity, Intent view) throws Exception {
    StringBuilder text = new StringBuilder();
    // An exported workbook is a zip; each entry's bytes up to its end are read as UTF-8 and
    // appended, and try-with-resources closes the stream.
    try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(view.getData()))) {
      while (zip.getNextEntry() != null) text.append(new String(zip.readAllBytes(), "UTF-8"));
    }
    return text.toString();
  }

  @Test
  public void arrangementsExportToASheet() throws Exception {
    long hall = location("Kingdom Hall", 1);
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    // Seeds one arrangement at the hall, day 3, 18:00, with notes the sheet must contain.
    db.insertArrangement(db.buildArrangementValues(hall, 3, "18:00", null, null, null, 0, 0, 1, "bring maps"));
    db.closeAll();
    ArrangementListActivity list = start(ArrangementListActivity.class, fromHome(home(), R.id.home_arrangements));
    // The arrangement export runs in the background, so exported() polls for its viewer intent.
    list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));
    Intent view = exported(list);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    String sheet = workbookText(list, view);
    assertTrue(sheet, sheet.contains("Kingdom Hall") && sheet.contains("bring maps"));
  }

  @Test
  public void locationIsEditedThenDeletedFromItsDetail() throws Exception {
    ContentValues park = new ContentValues();
    park.put("Name", "Park");
    park.put("idGroup", 2);
    park.put("Street", "Main Street 1");
    park.put("Notes", "bring maps");
    // Seeded with street and notes so the edit form and the shared text can be checked.
    long id = insert("locations", park);
    LocationListActivity list = start(LocationListActivity.class, fromHome(home(), R.id.home_locations));
    LocationListFragment rows = fragment(list, LocationListFragment.class);
    assertTrue(listText(rows).contains("Park"));
    int position = 0; // the location's row, under its group's header
    while (rows.getListView().getItemIdAtPosition(position) != id) position++;
    ListView lv = rows.getListView(); // long press: each item does what its title says
    // showContextMenuForChild takes a child view, so the adapter position is offset by the first
    // visible position.
    assertTrue(lv.showContextMenuForChild(lv.getChildAt(position - lv.getFirstVisiblePosition())));
    ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
    // Items 0 and 1 are checked by title and then run, each starting the screen it names.
    MenuItem open = (MenuItem) items.getAdapter().getItem(0), change = (MenuItem) items.getAdapter().getItem(1);
    assertEquals("Open location", open.getTitle().toString());
    list.onContextItemSelected(open);
    assertEquals(LocationDetailActivity.class.getName(), next(list).getComponent().getClassName());
    assertEquals("Edit location", change.getTitle().toString());
    list.onContextItemSelected(change);
    assertEquals(LocationDetailSave.class.getName(), next(list).getComponent().getClassName());
    assertEquals("Delete location", ((MenuItem) items.getAdapter().getItem(2)).getTitle().toString()); // item 12, in all groups
    // A plain tap on the row opens the detail screen.
    rows.getListView().performItemClick(null, position, id);
    LocationDetailActivity detail = start(LocationDetailActivity.class, next(list));
    assertEquals("Public witnessing locations", ((ViewCaption) detail.findViewById(R.id.title)).getTitle());
    shadowOf(Looper.getMainLooper()).idle();
    // The edit action's item is titled "Add Location" with the add icon, and it starts a new
    // location form without an _id.
    MenuItem add = ((Toolbar) detail.findViewById(R.id.toolbarId)).getMenu().findItem(R.id.action_edit);
    assertEquals("Add Location", add.getTitle().toString());
    assertEquals(android.R.drawable.ic_menu_add, shadowOf(add.getIcon()).getCreatedFromResId());
    detail.onOptionsItemSelected(add); // a new, empty location of the same group
    Intent added = next(detail);
    assertEquals(LocationDetailSave.class.getName(), added.getComponent().getClassName());
    assertFalse(added.hasExtra("_id"));
    // The shared text carries the group caption and the Notes label, but no "Title" label.
    menu(detail, R.id.action_share);
    String shared = next(detail).getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(shared, shared.contains("Public witnessing locations") && shared.contains("Notes") && !shared.contains("Title"));
    detail.findViewById(R.id.addMeeting).performClick(); // the detail's button edits the location
    Intent editIntent = next(detail);
    assertEquals(LocationDetailSave.class.getName(), editIntent.getComponent().getClassName());
    LocationDetailSave edit = start(LocationDetailSave.class, editIntent);
    assertEquals("Main Street 1", ((EditText) edit.findViewById(R.id.street)).getText().toString());
    text(edit, R.id.location_name, "Park North");
    menu(edit, R.id.action_save);
    assertTrue(edit.isFinishing());
    assertEquals(1, count("SELECT _id FROM locations WHERE Name='Park North' AND Street='Main Street 1'"));
    // The edit result is handed back to the detail screen, which then sets RESULT_OK for its own
    // caller.
    shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

    assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

    // Deleting asks for confirmation; after it the row is gone and the detail screen finishes.
    menu(detail, R.id.action_delete);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, count("SELECT _id FROM locations"));
    assertTrue(detail.isFinishing());
  }

  @Test
  public void arrangementIsEditedFromTheList() throws Exception {
    long hall = location("Kingdom Hall", 1);
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    long id = db.insertArrangement(db.buildArrangementValues(hall, 3, "18:00", null, null, null, 0, 0, 1, "old"));
    long group = db.insertServiceGroup("North");
    // Links the arrangement to the new group, so the edit form's groups button shows "North".
    db.saveArrangementLinks(id, String.valueOf(group), "");
    db.closeAll();
    ArrangementListActivity list = start(ArrangementListActivity.class, fromHome(home(), R.id.home_arrangements));
    MeetingListFragment rows = fragment(list, MeetingListFragment.class);
    listText(rows);
    int position = 0;
    while (rows.getListView().getItemIdAtPosition(position) != id) position++;
    // Tapping the row opens the edit form filled from the stored arrangement.
    rows.getListView().performItemClick(null, position, id);
    ArrangementDetailSave edit = start(ArrangementDetailSave.class, next(list));
    assertEquals("18:00", ((EditText) edit.findViewById(R.id.arrangement_start)).getText().toString());
    assertEquals(3, ((Spinner) edit.findViewById(R.id.arrangement_day)).getSelectedItemPosition());
    assertEquals("North", ((android.widget.Button) edit.findViewById(R.id.arrangement_groups)).getText().toString());
    text(edit, R.id.arrangement_notes, "new");
    menu(edit, R.id.action_save);
    assertTrue(edit.isFinishing());
    assertEquals(1, count("SELECT _id FROM arrangements WHERE Notes='new' AND DayOfWeek=3"));
    // Saving the notes keeps the group link in arrangements_groups.
    assertEquals(1, count("SELECT * FROM arrangements_groups WHERE idGroup=" + group));
  }

  @Test
  public void locationListShowsTheChosenGroupAndExportsItToASheet() throws Exception {
    location("Hall", 1);
    long park = location("Park", 2);
    LocationListActivity list = start(LocationListActivity.class, fromHome(home(), R.id.home_locations));
    LocationListFragment rows = fragment(list, LocationListFragment.class);
    String all = listText(rows);
    assertTrue(all, all.contains("Hall") && all.contains("Park"));
    // The group filter spinner is found by a search of the window's view tree rather than by id.
    Spinner groups = findSpinner(list.getWindow().getDecorView());
    Cursor before = ((SimpleCursorAdapter) rows.getListAdapter()).getCursor();
    groups.setSelection(2); // public places (group 2)
    // Polls until the adapter's cursor is replaced, so the filtered rows are read and not the full
    // list.
    for (int i = 0; i < 100 && ((SimpleCursorAdapter) rows.getListAdapter()).getCursor() == before; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    String shown = listText(rows);
    assertTrue(shown, shown.contains("Park") && !shown.contains("Hall"));

    // Item 11 is checked by title; its export follows the group filter, so only Park is written.
    assertEquals("Excel file", shadowOf(list).getOptionsMenu().findItem(11).getTitle().toString());
    list.onOptionsItemSelected(new RoboMenuItem(11)); // Save > Excel file
    String sheet = workbookText(list, exported(list));
    assertTrue(sheet, sheet.contains("Park") && !sheet.contains("Hall"));
    ListView lv = rows.getListView(); // in one group, the long press's last item only takes the place off the list
    int position = 0;
    while (lv.getItemIdAtPosition(position) != park) position++;
    assertTrue(lv.showContextMenuForChild(lv.getChildAt(position - lv.getFirstVisiblePosition())));
    MenuItem remove = (MenuItem) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(2);
    assertEquals("Remove location from the list", remove.getTitle().toString());
    // Removing needs a confirmation; the row is kept with Disabled = 1 and not deleted.
    list.onContextItemSelected(remove);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, count("SELECT _id FROM locations WHERE Disabled=1 AND _id=" + park));
  }

  /**
   * Depth-first search that returns the first Spinner under the view, or null.
   */
  private static Spinner findSpinner(View view) {
    if (view instanceof Spinner) return (Spinner) view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Spinner found = findSpinner(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    return null;
  }

  @Test
  public void locationDetailOpensThePlaceInMaps() {
    // The stored box runs from 38.5 to 38.75 and from -9.0 to -8.5, so its centre is 38.625,
    // -8.75.
    ContentValues park = new ContentValues();
    park.put("Name", "Park");
    park.put("idGroup", 2);
    park.put("Street", "Main Street 1");
    park.put("dbl_SW_Latitude", 38.5);
    park.put("dbl_SW_Longitude", -9.0);
    park.put("dbl_NE_Latitude", 38.75);
    park.put("dbl_NE_Longitude", -8.5);
    long id = insert("locations", park);
    LocationListActivity list = start(LocationListActivity.class, fromHome(home(), R.id.home_locations));
    ScheduleNavigator.openLocationDetail(list, id, "Park", 1500); // as a tap on its row does
    LocationDetailActivity detail = start(LocationDetailActivity.class, next(list));
    // The street text inside the place section is what opens the map.
    detail.findViewById(R.id.place).findViewById(R.id.street).performClick();
    Intent map = next(detail);
    assertEquals(Intent.ACTION_VIEW, map.getAction());
    // The geo URI holds the centre as both position and query, with the street label URL-encoded.
    assertEquals("geo:38.625,-8.75?q=38.625,-8.75(Main%20Street%201)", map.getData().toString());
  }

  @Test
  public void serviceMeetingWithConductorAndGroupIsListedAtHome() throws Exception {
    location("Kingdom Hall", 1);
    long tom = person("Tom", "Hall");
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    db.insertServiceGroup("North");
    db.closeAll();
    MainActivity home = home();
    ScheduleNavigator.openServiceAssignmentNew(home, 100);
    ServiceAssignmentDetailSave edit = start(ServiceAssignmentDetailSave.class, next(home));
    EditTextAutoComplete place = edit.findViewById(R.id.schedule_assignment_location_name);
    place.getTextView().setText("Kingdom Hall");
    place.validateIfChanged();
    ((EditTextDate) edit.findViewById(R.id.lesson_details_date)).setDate(DateUtils.today());
    text(edit, R.id.input_details_start, "09:30");
    EditTextAutoComplete conductor = edit.findViewById(R.id.assignment_conductor_name);
    // The conductor picker returns Tom's _id and FullName, filled in here as its result.
    conductor.invokeClickSearch();
    shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK,
        new Intent().putExtra("_id", tom).putExtra("FullName", "Tom Hall"));
    // The group dialog checks the first group, the only one seeded, before it is confirmed.
    edit.findViewById(R.id.button_group).performClick();
    AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
    groups.getListView().performItemClick(null, 0, 0); // checks the group
    groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    menu(edit, R.id.menu_back); // leaving with changes asks first, and its Save button saves them
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(edit.isFinishing());
    // The saved meeting keeps its 09:30 start and conductor, and one row links it to the checked
    // group.
    assertEquals(1, count("SELECT _id FROM service_assignments WHERE idGroup=1 AND HourStart='09:30' AND idConductor=" + tom));
    assertEquals(1, count("SELECT * FROM service_assignments_groups"));

    MainActivity again = home();
    ((ViewPager) again.findViewById(R.id.content)).setCurrentItem(2);
    String listed = listText(fragment(again, MeetingScheduleFragment.class));
    // A fresh home's meetings page must show the hall and the linked group's name.
    assertTrue(listed, listed.contains("Kingdom Hall") && listed.contains("North"));
  }

  @Test
  public void tasksScheduleIsExportedFromHome() throws Exception {
    long tom = person("Tom", "Hall");
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    // Seeds a task, an assignment for today and Tom's link to both, so the tasks page and the
    // export have data without going through the form.
    long task = db.insertCongregationTask(db.congregationValues("Sound", 1, 1, false, true, true, true, true, false, false, true, true));
    long id = db.addTaskAssignment(db.buildMeetingValues(DateUtils.today(), 0, null));
    db.addTaskBrotherAssignment(id, task, tom);
    db.closeAll();
    MainActivity home = home();
    ((ViewPager) home.findViewById(R.id.content)).setCurrentItem(3);
    assertTrue(listText(fragment(home, TasksFragment.class)).contains("Tom"));
    // The home export runs on the page shown, the tasks page here.
    home.onOptionsItemSelected(new RoboMenuItem(R.id.home_export));
    String sheet = workbookText(home, exported(home));
    assertTrue(sheet, sheet.contains("Sound") && sheet.contains("Tom"));
  }
}
