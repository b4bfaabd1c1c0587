/*
 * Drives the app's midweek screens end to end under Robolectric. Tests start activities the way
 * the home menu or the publisher list starts them, click menus, dialogs and pickers through
 * shadows, and then check the rows in the assignments and meetingschedule tables with short SQL
 * helpers. Helpers build the chain from the home menu to the weekly editor to the part editors.
 * The static partsIntent keeps the intent that opened the meeting-parts editor so a test can hand
 * that editor's result back to the weekly editor. The export tests serve storage from temporary
 * folders through test content providers and poll for files written by background threads, which
 * the @After hook joins before the next test.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.RadioButton;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.widgets.EditTextAutoComplete;
import androidx.viewpager.widget.ViewPager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The midweek area: the weekly editor, the meeting parts, student parts and the S-89 slips. */
@RunWith(RobolectricTestRunner.class)
public class MidweekJobsTest {

  /** Export threads end within their test: what they post after the file would reach the next test. */
  @After
  public void exportThreadsEnd() throws InterruptedException {
    // Threads with the default "Thread-N" name are taken as the export workers. Joining each for
    // up to ten seconds keeps a late write or main-looper post from landing in the next test's
    // database or folder. A thread that has already ended returns from join at once.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("Thread-")) t.join(10000);
  }

  private static <T extends Activity> T start(Class<T> type, Intent intent) {
    // setup() takes the activity through its lifecycle to resumed and visible. Idling the main
    // looper afterwards runs whatever the activity posted during those steps, so its views are
    // filled before the caller reads them.
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  private static Intent fromHome(int menuId) {
    // The started activity is taken back as an intent instead of being run, so the caller can
    // start the target with exactly the extras the home screen put there.
    MainActivity home = start(MainActivity.class, null);
    shadowOf(home).clickMenuItem(menuId);
    return shadowOf(home).getNextStartedActivity();
  }

  private static int count(String sql) {
    // Each call opens its own database handle and closes it in finally, even when the query
    // throws, so tests can query between activity steps without holding a connection.
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), true);
    try {
      db.setDefaultOrder();
      Cursor c = db.rawQuery(sql);
      int n = c.getCount();
      c.close();
      return n;
    } finally {
      db.close();
    }
  }

  private static long brother(String first, String last) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    try {
      db.setDefaultOrder();
      // Saves a publisher with the given names and fixed other values, then reads its _id back by
      // first name. The lookup is unambiguous only because each test gives its brothers distinct
      // first names.
      db.savePublisher(0, first, last, null, null, true, 1, 100, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0,
          new SimpleDate(), new SimpleDate(), null, null, null);
      Cursor c = db.rawQuery("SELECT _id FROM students WHERE FirstName='" + first + "'");
      c.moveToFirst();
      long id = c.getLong(0);
      c.close();
      return id;
    } finally {
      db.close();
    }
  }

  /**
   * Set by openMeetingParts to the intent the weekly editor started for the meeting parts. A test
   * needs this same intent to deliver the parts editor's result to the weekly editor through
   * receiveResult, because the pending request is matched by that intent.
   */
  private static Intent partsIntent;

  /** The weekly editor from the home menu, and its "meeting parts" item opening the week's parts. */
  private static MidweekAssignmentDetailSave openMeetingParts(ScheduleActivity[] weekly) {
    // The one-slot array lets a test reuse a single weekly editor across several openings. The
    // first call fills slot 0, and later calls click the menu item with id 1 again on the same
    // activity, so results delivered to it reach the editor that asked.
    if (weekly[0] == null) weekly[0] = start(ScheduleActivity.class, fromHome(R.id.home_midweek));
    shadowOf(weekly[0]).clickMenuItem(1);
    partsIntent = shadowOf(weekly[0]).getNextStartedActivity();
    assertEquals(MidweekAssignmentDetailSave.class.getName(), partsIntent.getComponent().getClassName());
    return start(MidweekAssignmentDetailSave.class, partsIntent);
  }

  /** Picks the person in the part's field as the student picker hands him back. */
  private static void pick(Activity editor, int fieldId, long id, String name) {
    ((EditTextAutoComplete) editor.findViewById(fieldId)).invokeClickSearch();
    // invokeClickSearch makes the field start the student picker. The picker intent is captured
    // and its result faked with the _id and FullName extras, which is how the editor learns the
    // chosen person, so nothing is typed into the field.
    Intent picker = shadowOf(editor).getNextStartedActivity();
    shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
        new Intent().putExtra("_id", id).putExtra("FullName", name));
  }

  /** Saves, confirming any warning (weekday, week type) the editor asks about. */
  private static void saveConfirming(Activity editor, int saveId) {
    shadowOf(editor).clickMenuItem(saveId);
    // At most three rounds. Each round clicks the positive button of the newest dialog if it is an
    // AlertDialog still showing, then idles so the click's work runs. The loop stops as soon as
    // the editor finishes or no such dialog shows, so a save without warnings takes no round. A
    // save still open after three warnings is left for the test's own asserts to catch.
    for (int i = 0; i < 3 && !editor.isFinishing(); i++) {
      android.app.Dialog d = ShadowDialog.getLatestDialog();
      if (!(d instanceof AlertDialog) || !d.isShowing()) break;
      ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
    }
  }

  private static String one(String sql) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), true);
    try {
      db.setDefaultOrder();
      Cursor c = db.rawQuery(sql);
      // Returns the first column of the first row as a string, or null when the query finds no
      // rows. Ids come back as text, so tests compare them with String.valueOf.
      String v = c.moveToFirst() ? c.getString(0) : null;
      c.close();
      return v;
    } finally {
      db.close();
    }
  }

  /** Adds a part of each type's radio to the first week in the weekly editor (home menu) and saves; returns the radios' labels. */
  private static String[] addPartInWeeklyEditor(int... typeRadios) {
    String[] labels = new String[typeRadios.length];
    Intent intent = fromHome(R.id.home_midweek);
    assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());
    ScheduleActivity editor = start(ScheduleActivity.class, intent);
    ((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(1);
    ShadowLooper.idleMainLooper();
    ((EditText) editor.findViewById(R.id.schedule_NotesInput)).setText("");  // the main hall only
    // Each round opens the add dialog, checks one type radio and confirms it, so the parts are
    // added in the order of typeRadios. The first test relies on that order when it reads rows
    // back by _id.
    for (int i = 0; i < typeRadios.length; i++) {
      editor.findViewById(R.id.schedule_AddAssignment).performClick();
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      RadioButton type = dialog.findViewById(typeRadios[i]);
      type.setChecked(true);
      labels[i] = type.getText().toString();
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
    shadowOf(editor).clickMenuItem(R.id.action_save);
    // The editor finishing after the save shows that it accepted the week.
    assertTrue(editor.isFinishing());
    return labels;
  }

  /** The name the lists give a part of the type. */
  private static String typeName(String type) {
    // The type arrives from SQL as text, hence parseInt. The date argument is null here, while the
    // four-slip test passes a week date.
    return ScheduleHelper.getAssignmentName(RuntimeEnvironment.getApplication(), Integer.parseInt(type), null);
  }

  @Test
  public void weeklyEditorFromHomeAddsAStudentPart() {
    // Eight types go into one week. The loop reads the rows in _id order and expects them in the
    // order the radios were added: offset 0 is the row of radio_TypeTen and offset 7 that of
    // radio_TypeFive.
    int[] radios = {R.id.radio_TypeTen, R.id.radio_TypeTwentyOne, R.id.radio_TypeTwenty, R.id.radio_TypeSixty,
        R.id.radio_TypeSixtyFive, R.id.radio_TypeSixtySix, R.id.radio_TypeSeventy, R.id.radio_TypeFive};
    String[] labels = addPartInWeeklyEditor(radios);
    // The notes field was emptied, so type 10 must be saved exactly once, in hall 0.
    assertEquals(1, count("SELECT _id FROM assignments WHERE Assignment=10 AND Hall=0"));
    for (int i = 0; i < radios.length; i++)  // each radio's label names the type it saves
      assertEquals(labels[i], typeName(one("SELECT Assignment FROM assignments ORDER BY _id LIMIT 1 OFFSET " + i)));
  }

  @Test
  public void weeklyEditorMovesToTheNextMonth() {
    ScheduleActivity editor = start(ScheduleActivity.class, fromHome(R.id.home_midweek));
    // The expected month is today plus one month, computed the same way for each run, so the check
    // does not depend on the current date.
    SimpleDate next = com.service.common.DateUtils.today();
    next.addMonths(1);
    editor.findViewById(R.id.next_button).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(com.service.common.DateUtils.getMonthName(editor, next.month),
        ((android.widget.TextView) editor.findViewById(R.id.header_text)).getText().toString());
    ((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(1);
    ShadowLooper.idleMainLooper();
    editor.findViewById(R.id.schedule_AddAssignment).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((RadioButton) dialog.findViewById(R.id.radio_TypeTen)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ((EditText) editor.findViewById(R.id.schedule_NotesInput)).setText("");  // no auxiliary classroom
    shadowOf(editor).clickMenuItem(R.id.action_save);
    // The Month column must hold the month shown after the move, checked as text against
    // next.month.
    assertEquals(String.valueOf(next.month), one("SELECT Month FROM assignments"));
    assertEquals(1, count("SELECT _id FROM assignments"));  // the main hall's part only
    // A halls value of 0 records that the week was saved with no auxiliary classroom.
    assertEquals("0", one("SELECT halls FROM meetingschedule"));
    // opened again and moved on, the week shows no classroom (a new week shows the settings' 1)
    ScheduleActivity again = start(ScheduleActivity.class, fromHome(R.id.home_midweek));
    again.findViewById(R.id.next_button).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("", ((EditText) again.findViewById(R.id.schedule_NotesInput)).getText().toString());
  }

  @Test
  public void eachAuxiliaryClassroomGetsItsOwnCopyOfANewPart() {
    ScheduleActivity editor = start(ScheduleActivity.class, fromHome(R.id.home_midweek));
    ((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(1);
    ShadowLooper.idleMainLooper();
    ((EditText) editor.findViewById(R.id.schedule_NotesInput)).setText("2");
    ((android.widget.CheckBox) editor.findViewById(R.id.schedule_StudyPointTwo)).setChecked(true);
    ((android.widget.CheckBox) editor.findViewById(R.id.schedule_StudyPointThree)).setChecked(true);
    // Two auxiliary classrooms are entered and study points two and three checked, so the type-60
    // part added next is expected once in each of halls 0, 1 and 2.
    editor.findViewById(R.id.schedule_AddAssignment).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((RadioButton) dialog.findViewById(R.id.radio_TypeSixty)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // three tabs on, the pager detaches the week's page; back on it, the page is built again with the week
    ViewPager pager = editor.findViewById(R.id.pager);
    // The false argument switches pages without the scroll animation, so one idle completes each
    // move. Going to position 3 and back makes the pager detach and rebuild the week's page.
    pager.setCurrentItem(3, false);
    ShadowLooper.idleMainLooper();
    pager.setCurrentItem(1, false);
    ShadowLooper.idleMainLooper();
    // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>. This
    // lookup finds the rebuilt page at position 1 instead of a view the activity might still reach
    // from before.
    android.view.View week = editor.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
    EditText classes = week.findViewById(R.id.schedule_NotesInput);
    assertEquals("2", classes.getText().toString());
    // The rebuilt page must restore the text, the number-only input type and the classroom label.
    assertEquals(android.text.InputType.TYPE_CLASS_NUMBER, classes.getInputType());
    assertEquals("Auxiliary classrooms (1 or 2, empty for none):", ((android.widget.TextView) week.findViewById(R.id.schedule_NotesLabel)).getText().toString());
    shadowOf(editor).clickMenuItem(R.id.action_save);
    // There is one copy per hall: 0 for the main hall, and 1 and 2 for the two auxiliary
    // classrooms.
    assertEquals(1, count("SELECT _id FROM assignments WHERE Assignment=60 AND Hall=0"));
    assertEquals(1, count("SELECT _id FROM assignments WHERE Assignment=60 AND Hall=1"));
    assertEquals(1, count("SELECT _id FROM assignments WHERE Assignment=60 AND Hall=2"));
    assertEquals("2", one("SELECT halls FROM meetingschedule"));
    // The livings column reads 3 after this save. The reopen below checks that only showing the
    // week and saving it again keeps that value.
    assertEquals("3", one("SELECT livings FROM meetingschedule"));
    // opened again, a month on and back: showing the week changes nothing of it
    ScheduleActivity again = start(ScheduleActivity.class, fromHome(R.id.home_midweek));
    // Moving a month on and back makes the editor load the week again from the database, and the
    // save then writes back what was loaded.
    again.findViewById(R.id.next_button).performClick();
    ShadowLooper.idleMainLooper();
    again.findViewById(R.id.prev_button).performClick();
    ShadowLooper.idleMainLooper();
    shadowOf(again).clickMenuItem(R.id.action_save);
    assertEquals("3", one("SELECT livings FROM meetingschedule"));
  }

  /** A student part opened as the publisher's assignment list opens it (ScheduleNavigator.openAssignmentSave). */
  private static AssignmentDetailSave openPart(long id) {
    MainActivity host = start(MainActivity.class, null);
    // loadAssignmentBundle reads the part's row into the bundle that openAssignmentSave puts into
    // the started intent. The intent is captured so the part editor can be run directly.
    ScheduleNavigator.openAssignmentSave(host, ScheduleNavigator.loadAssignmentBundle(id, host), 1);
    Intent intent = shadowOf(host).getNextStartedActivity();
    assertEquals(AssignmentDetailSave.class.getName(), intent.getComponent().getClassName());
    return start(AssignmentDetailSave.class, intent);
  }

  @Test
  public void studentAndAssistantAreAssignedToAPart() {
    // Both brothers exist before the part does, so the picker results name real student rows.
    long tom = brother("Tom", "Lind"), sam = brother("Sam", "Moss");
    addPartInWeeklyEditor(R.id.radio_TypeTwenty);
    long id = Long.parseLong(one("SELECT _id FROM assignments"));
    AssignmentDetailSave part = openPart(id);
    pick(part, R.id.student_text, tom, "Tom Lind");
    pick(part, R.id.assistant_text, sam, "Sam Moss");
    // Saving may raise warnings. saveConfirming accepts each one so the row is written.
    saveConfirming(part, R.id.save_item);
    assertTrue(part.isFinishing());
    assertEquals(String.valueOf(tom), one("SELECT idStudent FROM assignments"));
    assertEquals(String.valueOf(sam), one("SELECT idAssistant FROM assignments"));
    // Reading the bundle back shows that the saved idStudent resolves to the student's full name,
    // not only that the id was stored.
    assertEquals("Tom Lind", ScheduleNavigator.loadAssignmentBundle(id, part).getString("StudentName"));
  }

  @Test
  public void eachTypeOfThePartEditorIsSavedAsItsLabelNamesIt() {
    addPartInWeeklyEditor(R.id.radio_TypeTen);
    long id = Long.parseLong(one("SELECT _id FROM assignments"));
    // One part is reopened and saved with each type radio in turn. After each save the Assignment
    // column, named through typeName, must equal that radio's label, so a radio tied to the wrong
    // type fails on its own turn.
    for (int radio : new int[] {R.id.bible_reading_radio, R.id.starting_radio, R.id.following_radio, R.id.explaining_radio,
        R.id.talk_radio, R.id.cbs_radio, R.id.initial_call_radio, R.id.discussion_radio}) {
      AssignmentDetailSave part = openPart(id);
      RadioButton type = part.findViewById(radio);
      type.setChecked(true);
      saveConfirming(part, R.id.save_item);
      assertEquals(type.getText().toString(), typeName(one("SELECT Assignment FROM assignments")));
    }
  }

  @Test
  public void meetingPartsOfTheWeekAreSavedAndReadBack() {
    long paul = brother("Paul", "Berg"), mark = brother("Mark", "Stone");
    ScheduleActivity[] weekly = new ScheduleActivity[1];
    MidweekAssignmentDetailSave parts = openMeetingParts(weekly);
    pick(parts, R.id.field_chairman, paul, "Paul Berg");
    pick(parts, R.id.field_prayer_opening, mark, "Mark Stone");
    pick(parts, R.id.field_treasures, mark, "Mark Stone");
    pick(parts, R.id.field_gems, paul, "Paul Berg");
    pick(parts, R.id.field_living1, mark, "Mark Stone");
    pick(parts, R.id.field_congregation_bs, paul, "Paul Berg");
    pick(parts, R.id.field_reader, mark, "Mark Stone");
    pick(parts, R.id.field_prayer_closing, paul, "Paul Berg");
    saveConfirming(parts, R.id.menu_save);
    assertTrue(parts.isFinishing());
    // The weekly editor receives the parts editor's result as it would on return. Later openings
    // come from this same editor, which is why the week's saved state can be read back.
    shadowOf(weekly[0]).receiveResult(partsIntent, Activity.RESULT_OK, shadowOf(parts).getResultIntent());
    // The columns hold the chosen publishers' ids: the chairman, the treasures part, and the
    // reader of the congregation study field.
    assertEquals(String.valueOf(paul), one("SELECT idChairmanLAMM FROM meetingschedule"));
    assertEquals(String.valueOf(mark), one("SELECT idTreasures FROM meetingschedule"));
    assertEquals(String.valueOf(mark), one("SELECT idReaderBS FROM meetingschedule"));
    MidweekAssignmentDetailSave again = openMeetingParts(weekly);
    // Reopened from the same weekly editor, the chairman field is filled from the saved week.
    assertEquals("Paul Berg", ((EditTextAutoComplete) again.findViewById(R.id.field_chairman)).getText().toString());
  }

  @Test
  public void weekSummaryIsSharedWithItsParts() {
    long paul = brother("Paul", "Berg");
    MidweekAssignmentDetailSave parts = openMeetingParts(new ScheduleActivity[1]);
    pick(parts, R.id.field_chairman, paul, "Paul Berg");
    // The share item starts an ACTION_SEND intent. Its extras, rendered as one string, must carry
    // the chairman picked just before, without any save.
    shadowOf(parts).clickMenuItem(R.id.menu_share);
    Intent share = shadowOf(parts).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(String.valueOf(share.getExtras()), String.valueOf(share.getExtras()).contains("Paul Berg"));
  }

  @Test
  public void songsDialogSetsTheWeeksSongsAndDeleteRemovesTheMeeting() {
    ScheduleActivity[] weekly = new ScheduleActivity[1];
    MidweekAssignmentDetailSave parts = openMeetingParts(weekly);
    // The menu item with id 4 opens the songs dialog. The three numbers go into the opening,
    // middle and closing song fields.
    shadowOf(parts).clickMenuItem(4);
    AlertDialog songs = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) songs.findViewById(R.id.song_start)).setText("12");
    ((EditText) songs.findViewById(R.id.song_middle)).setText("34");
    ((EditText) songs.findViewById(R.id.song_end)).setText("56");
    songs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    saveConfirming(parts, R.id.menu_save);
    // Only the start and end songs are checked: SongS must be 12 and SongE 56.
    assertEquals("12", one("SELECT SongS FROM meetingschedule"));
    assertEquals("56", one("SELECT SongE FROM meetingschedule"));
    shadowOf(weekly[0]).receiveResult(partsIntent, Activity.RESULT_OK, shadowOf(parts).getResultIntent());

    MidweekAssignmentDetailSave again = openMeetingParts(weekly);
    // Deleting from a reopened parts editor asks for confirmation. After the positive click the
    // editor finishes and no meetingschedule row is left.
    shadowOf(again).clickMenuItem(R.id.menu_delete);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(again.isFinishing());
    assertEquals(0, count("SELECT _id FROM meetingschedule"));
  }

  @Test
  public void aStudentPartIsDeleted() {
    addPartInWeeklyEditor(R.id.radio_TypeTen);
    AssignmentDetailSave part = openPart(Long.parseLong(one("SELECT _id FROM assignments")));
    // The delete item also asks first. Only after the positive click and an idle is the row gone
    // and the editor finishing.
    shadowOf(part).clickMenuItem(R.id.delete_item);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(part.isFinishing());
    assertEquals(0, count("SELECT _id FROM assignments"));
  }

  @Test
  public void talkTimerStartsTheClockWithThePartsMinutes() {
    long tom = brother("Tom", "Lind");
    addPartInWeeklyEditor(R.id.radio_TypeTen);
    AssignmentDetailSave part = openPart(Long.parseLong(one("SELECT _id FROM assignments")));
    pick(part, R.id.student_text, tom, "Tom Lind");
    ((EditText) part.findViewById(R.id.time_text)).setText("4");
    // The timer length is the part's minutes in seconds: 4 typed in time_text gives 4 × 60 = 240
    // in EXTRA_LENGTH.
    part.findViewById(R.id.button_timer).performClick();
    Intent timer = shadowOf(part).getNextStartedActivity();
    assertEquals(android.provider.AlarmClock.ACTION_SET_TIMER, timer.getAction());
    assertEquals(240, timer.getIntExtra(android.provider.AlarmClock.EXTRA_LENGTH, 0));
    // The timer label ends with a line break followed by the student's full name.
    assertTrue(timer.getStringExtra(android.provider.AlarmClock.EXTRA_MESSAGE).endsWith("\nTom Lind"));
  }

  @Test
  public void aNewPartWithoutItsTypeIsRefused() {
    MainActivity host = start(MainActivity.class, null);
    // The part editor is opened as new and saved without any type radio checked.
    ScheduleNavigator.openAssignmentNew(host, 1);
    AssignmentDetailSave part = start(AssignmentDetailSave.class, shadowOf(host).getNextStartedActivity());
    shadowOf(part).clickMenuItem(R.id.save_item);
    // A refused save keeps the editor open, sets an error on the first type radio and writes no
    // row.
    assertFalse(part.isFinishing());
    assertNotNull(((RadioButton) part.findViewById(R.id.bible_reading_radio)).getError());
    assertEquals(0, count("SELECT _id FROM assignments"));
  }

  /** The device's storage as the app meets it: MediaStore rows and picked documents, kept as files of a folder. */
  public static class StorageProvider extends ContentProvider {
    /**
     * Set by s89Form before the provider is registered. Every URI maps to a file in this folder by
     * its last path segment.
     */
    static File dir;

    @Override public boolean onCreate() { return true; }

    private static File fileOf(Uri uri) { return new File(dir, uri.getLastPathSegment()); }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // A null projection gets a single _id column. A row of nulls is added only when the file
      // exists, so the caller learns whether the document exists from the row count.
      MatrixCursor c = new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
      if (fileOf(uri).exists()) c.addRow(new Object[c.getColumnCount()]);
      return c;
    }

    /**
     * Every URI is reported as a PDF.
     */
    @Override public String getType(Uri uri) { return "application/pdf"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Insert creates no file. It returns the URI with the display name appended, and the file
      // appears only when the app opens that URI through openFile with a writing mode.
      return uri.buildUpon().appendPath(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).build();
    }

    /**
     * Reports one deleted row only when the file existed and was removed.
     */
    @Override public int delete(Uri uri, String s, String[] a) { return fileOf(uri).delete() ? 1 : 0; }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
      try {
        // The mode string the app passes is turned into ParcelFileDescriptor flags. A file that
        // cannot be opened surfaces as a RuntimeException, since this override declares no checked
        // exception.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
      } catch (java.io.FileNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** An S-89 form of the 2023 layout with the given text fields, picked in the settings under the keys. */
  private static void s89Form(String enabledKey, String uriKey, String... fields) throws Exception {
    // A fresh temporary folder on every call keeps files from an earlier test out of exportedPdf's
    // listing.
    StorageProvider.dir = java.nio.file.Files.createTempDirectory("s89").toFile();
    // Registers the provider under MediaStore's authority, so the app's MediaStore queries,
    // inserts and file opens all land in that folder.
    Robolectric.setupContentProvider(StorageProvider.class, MediaStore.AUTHORITY);
    File form = new File(StorageProvider.dir, "S89.pdf");
    Document document = new Document(new Rectangle(600, 800));
    PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(form));
    document.open();
    int y = 760;
    // Each name becomes an AcroForm text field 20 units high, stacked from y 760 downward in steps
    // of 30. The first field sits at 760 to 780 and the fifth at 640 to 660.
    for (String name : fields) {
      TextField field = new TextField(writer, new Rectangle(20, y, 580, y + 20), name);
      writer.addAnnotation(field.getTextField());
      y -= 30;
    }
    document.close();
    android.content.Context c = RuntimeEnvironment.getApplication();
    // The URI names the form by file name under the external_primary volume, which the provider
    // maps to S89.pdf in its folder.
    Uri uri = MediaStore.Files.getContentUri("external_primary").buildUpon().appendPath("S89.pdf").build();
    c.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The read permission is persisted, and the enabled flag and the form URI are stored with
    // commit so they are written before the test goes on.
    PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(enabledKey, true)
        .putString(uriKey, uri.toString()).commit();
  }

  /** Waits for the export thread's file. */
  private static PdfReader exportedPdf() throws Exception {
    File[] slips = null;
    // Polls up to 150 rounds of 100 ms, about 15 seconds, idling the main looper each round so the
    // export thread's posts run. The loop stops once exactly one S89_ file ends in the %%EOF
    // trailer, which a half-written PDF lacks.
    for (int i = 0; i < 150; i++) {
      ShadowLooper.idleMainLooper();
      slips = StorageProvider.dir.listFiles((d, n) -> n.startsWith("S89_"));
      // ISO-8859-1 maps every byte to one char, so the binary file reads without decoding errors.
      if (slips.length == 1 && new String(java.nio.file.Files.readAllBytes(slips[0].toPath()),
          java.nio.charset.StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF")) break;
      Thread.sleep(100);
    }
    // If the loop ran out, this fails on the file count instead of with a PDF parse error.
    assertEquals(1, slips.length);
    return new PdfReader(slips[0].getPath());
  }

  @Test
  public void s89SlipOfAPartIsExportedAsPdfWithTheStudentAndDate() throws Exception {
    android.content.Context c = RuntimeEnvironment.getApplication();
    // The five field names come from the app's string resources, so the form carries the labels
    // the single-slip export looks for in whatever language the resources resolve to.
    s89Form("prefExportS89x1", "prefExportS89x1Uri", c.getString(R.string.twm_label_n_2023),
        c.getString(R.string.twm_label_a), c.getString(R.string.twm_label_d_2023),
        c.getString(R.string.twm_label_o_2023), c.getString(R.string.twm_label_f_2023));
    long tom = brother("Tom", "Lind");
    addPartInWeeklyEditor(R.id.radio_TypeTen);
    long id = Long.parseLong(one("SELECT _id FROM assignments"));
    AssignmentDetailSave part = openPart(id);
    pick(part, R.id.student_text, tom, "Tom Lind");
    shadowOf(part).clickMenuItem(R.id.options_menu);
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(menu).clickOnItem(menu.getListView().getAdapter().getCount() - 1); // export to file
    // the filled fields are flattened into the page
    String page = new PdfTextExtractor(exportedPdf()).getTextFromPage(1);
    assertTrue(page, page.contains("Tom Lind"));
    // The part's date is formatted the way the app formats it, from the part's own bundle, so the
    // check does not fix a date format.
    assertTrue(page, page.contains(new SimpleDate(ScheduleNavigator.loadAssignmentBundle(id, part)).formatDate(part)));
  }

  @Test
  public void withNoSingleSlipFormTheExportSaysNothingWasExported() {
    // No s89Form is set up here, so no single-slip form is chosen in the preferences.
    addPartInWeeklyEditor(R.id.radio_TypeTen);
    AssignmentDetailSave part = openPart(Long.parseLong(one("SELECT _id FROM assignments")));
    shadowOf(part).clickMenuItem(R.id.options_menu);
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(menu).clickOnItem(menu.getListView().getAdapter().getCount() - 1); // export to file
    String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    // The message must say nothing was exported and must not contain "continues".
    assertTrue(message, message.contains("Nothing was exported") && !message.contains("continues"));
  }

  @Test
  public void fourPartsOfTheWeekMakeOneFourSlipPage() throws Exception {
    android.content.Context c = RuntimeEnvironment.getApplication();
    java.util.List<String> fields = new java.util.ArrayList<>();
    // The four-slip form gets every name from the three resource arrays, so it has a field for
    // each value the four slips fill.
    for (int array : new int[] {R.array.meeting_n_list_2023, R.array.meeting_d_list_2023, R.array.meeting_o_list_2023})
      fields.addAll(java.util.Arrays.asList(c.getResources().getStringArray(array)));
    s89Form("prefExportS89x4", "prefExportS89x4Uri", fields.toArray(new String[0]));
    // Four parts are added in one week. The weekly editor's menu item with id 2 then exports them,
    // with no confirmation step in this setup.
    addPartInWeeklyEditor(R.id.radio_TypeTen, R.id.radio_TypeTwentyOne, R.id.radio_TypeTwenty, R.id.radio_TypeSixty);
    ScheduleActivity weekly = start(ScheduleActivity.class, fromHome(R.id.home_midweek));
    shadowOf(weekly).clickMenuItem(2);
    PdfReader pdf = exportedPdf();
    // All four slips must land on a single page.
    assertEquals(1, pdf.getNumberOfPages());
    StringBuilder slips = new StringBuilder();
    for (String field : c.getResources().getStringArray(R.array.meeting_o_list_2023))
      slips.append(pdf.getAcroFields().getField(field)).append('|');
    // The type names are requested with a date built from the year stored with the saved parts.
    SimpleDate week = new SimpleDate(Integer.parseInt(one("SELECT Year FROM assignments")), 0, 1);
    // Each type's name for that date must appear somewhere among the options fields, joined with |
    // as separators.
    for (int type : new int[] {10, 20, 30, 60})
      assertTrue(slips.toString(), slips.toString().contains(ScheduleHelper.getAssignmentName(c, type, week)));
  }

  /** A picked folder (the templates folder and any export folders named) served from a directory. */
  private static File pickedFolder(String... uriKeys) throws Exception {
    ImportBackupJobsTest.FolderProvider.root = java.nio.file.Files.createTempDirectory("picked").toFile();
    Robolectric.setupContentProvider(ImportBackupJobsTest.FolderProvider.class, "test.folder");
    android.content.Context c = RuntimeEnvironment.getApplication();
    Uri tree = Uri.parse("content://test.folder/tree/root");
    c.getContentResolver().takePersistableUriPermission(tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    android.content.SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(c).edit();
    for (String key : uriKeys) prefs.putString(key, tree.toString());
    prefs.commit();
    return ImportBackupJobsTest.FolderProvider.root;
  }

  /** The text of every part of the .xlsx, once a thread has written it whole. */
  private static String xlsxText(File folder, String prefix) throws Exception {
    // This uses the same polling as exportedPdf, but an .xlsx is a zip. A ZipException while the
    // file is still being written is swallowed and the next round tries again. Once it opens, all
    // entries are joined as UTF-8 text, so cell strings can be searched directly.
    for (int i = 0; i < 150; i++) {
      ShadowLooper.idleMainLooper();
      File[] files = folder.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".xlsx"));
      if (files.length == 1 && files[0].length() > 0) {
        StringBuilder text = new StringBuilder();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(files[0])) {
          for (java.util.zip.ZipEntry e : java.util.Collections.list(zip.entries()))
            text.append(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
          return text.toString();
        } catch (java.util.zip.ZipException notYet) { }
      }
      Thread.sleep(100);
    }
    // On timeout the message lists the folder's contents to show what was written instead.
    throw new AssertionError("no " + prefix + " xlsx in " + java.util.Arrays.toString(folder.list()));
  }

  @Test
  public void s89SlipsOfTheWeekAreExportedToExcelFromTheTemplate() throws Exception {
    // The templates folder and the S-89 Excel export folder both point at one folder.
    File folder = pickedFolder("prefFolderAssetUri", "prefExportS89ExcelFolderUri");
    long tom = brother("Tom", "Lind");
    addPartInWeeklyEditor(R.id.radio_TypeTen);
    long id = Long.parseLong(one("SELECT _id FROM assignments"));
    AssignmentDetailSave part = openPart(id);
    pick(part, R.id.student_text, tom, "Tom Lind");
    saveConfirming(part, R.id.save_item);
    ScheduleActivity weekly = start(ScheduleActivity.class, fromHome(R.id.home_midweek));
    // The export asks first, and accepting starts the thread that writes the S89_ workbook.
    shadowOf(weekly).clickMenuItem(2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    String xlsx = xlsxText(folder, "S89_");
    assertTrue(xlsx, xlsx.contains("Tom Lind"));
    assertTrue(xlsx, xlsx.contains(new SimpleDate(ScheduleNavigator.loadAssignmentBundle(id, part)).formatDate(part)));
  }

  @Test
  public void s140TemplateIsMadeFromTheExportSettingsWithTheMeetingsParts() throws Exception {
    File folder = pickedFolder("prefFolderAssetUri");
    android.content.Context c = RuntimeEnvironment.getApplication();
    // The export settings screen is built from the PREFS_EXPORT intent and taken through setup, so
    // its preference fragment is in place.
    com.service.common.preferences.MainPreferencesBase screen = Robolectric.buildActivity(
        com.service.common.preferences.MainPreferencesBase.class, com.service.common.preferences.PreferenceBase
            .getIntentPreference("PREFS_EXPORT", c, com.service.common.preferences.MainPreferencesBase.class)).setup().get();
    android.preference.PreferenceFragment settings = (android.preference.PreferenceFragment) screen.mPreference;
    android.preference.Preference p = settings.findPreference("prefExportS140Excel");
    // The item's click listener is called directly. It must start a chooser and leave an S140
    // workbook in the picked folder.
    p.getOnPreferenceClickListener().onPreferenceClick(p);
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
    String xlsx = xlsxText(folder, "S140");
    assertTrue(xlsx, xlsx.contains(c.getString(R.string.Meeting_midweek_schedule)));
    assertTrue(xlsx, xlsx.contains(c.getString(R.string.TreasuresFromGodsWord).toUpperCase()));
    // getTitleMin gives the opening-comments title together with its minutes, here "1".
    assertTrue(xlsx, xlsx.contains(com.service.meetingschedule.preferences.ExportPreference.getTitleMin(c, R.string.opening_comments, "1")));
    // the S-140 cell positions open from the same screen
    p = settings.findPreference("prefExportS140ExcelConf");
    p.getOnPreferenceClickListener().onPreferenceClick(p);
    Intent cells = shadowOf(screen).getNextStartedActivity();
    // The started intent must open a settings screen that holds the chairman row item of the S-140
    // cells.
    assertNotNull(Robolectric.buildActivity(com.service.common.preferences.MainPreferencesBase.class, cells).setup().get()
        .mPreference.findPreference("prefExport140RowChairman"));
  }
}
