/*
 * Robolectric tests drive the weekend screens through their real activities. The home menu starts
 * the talk and speaker lists, a list's floating button opens an editor, and the editor saves
 * through a menu item and hands its result back to the list with receiveResult. Loaders and
 * exports run on other threads, so the helpers repeatedly sleep and idle the main looper until
 * lists fill, rows appear or files are written, and give up after 100 tries. Tests check results
 * in the shown text or by counting rows in MeetingScheduleDatabase with SQL. Some tests write
 * congregations, ratings and assignments straight into the database, and the S-99 test registers
 * Storage as the MediaStore provider.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.DateUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The weekend area: public talks, speakers, weekend meetings, invitations and the S-99. */
@RunWith(RobolectricTestRunner.class)
public class WeekendJobsTest {

  /**
   * Starts the activity through Robolectric's setup lifecycle, runs its pending main-looper work,
   * then waits up to 100 pauses for its loaders. The cast means every type passed here must be a
   * FragmentActivity.
   */
  private static <T extends Activity> T start(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    ShadowLooper.idleMainLooper();
    // the screen's own loaders (talk subjects, congregations) run on a background thread
    for (int i = 0; i < 100 && LoaderManager.getInstance((FragmentActivity) activity).hasRunningLoaders(); i++)
      pause();
    // The activity is returned even if loaders are still running after the 100 pauses, so a slow
    // loader shows up later as a failed assertion rather than a timeout.
    return activity;
  }

  /**
   * Gives the loader and export threads 50 ms to progress before the looper is idled.
   */
  private static void pause() {
    try {
      Thread.sleep(50);
    } catch (InterruptedException e) {
      // An interrupt fails the test instead of being swallowed, so a wait loop never continues
      // silently.
      throw new AssertionError(e);
    }
    // Results the background threads post to the main looper run only when the test idles it, so
    // each wait step ends here.
    ShadowLooper.idleMainLooper();
  }

  /** The intent the home menu item starts. */
  private static Intent fromHome(int menuId) {
    // Each call builds a new home screen, so the intent it returns comes from a freshly created
    // menu.
    MainActivity home = start(MainActivity.class, null);
    shadowOf(home).clickMenuItem(menuId);
    // getNextStartedActivity removes the intent from the queue, and it is null when the menu item
    // started nothing.
    return shadowOf(home).getNextStartedActivity();
  }

  /**
   * Opens a separate database handle for each query and returns the number of rows the SQL
   * selects. The finally block closes the handle even when rawQuery throws.
   */
  private static int count(String sql) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), true);
    try {
      db.setDefaultOrder();
      // The cursor is only counted and closed, so any SELECT works, including joins and
      // subqueries.
      Cursor c = db.rawQuery(sql);
      int n = c.getCount();
      c.close();
      return n;
    } finally {
      db.close();
    }
  }

  /**
   * Adds one talk the way a user does: the floating button, the editor's two fields, then Done.
   * Finishing is the sign that the editor accepted the input.
   */
  private static void addTalk(PublicTalkListActivity list, String number, String title) {
    list.findViewById(R.id.toolbarFabId).performClick();
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(PublicTalkDetailSave.class.getName(), intent.getComponent().getClassName());
    PublicTalkDetailSave editor = start(PublicTalkDetailSave.class, intent);
    ((EditText) editor.findViewById(R.id.talk_number)).setText(number);
    ((EditText) editor.findViewById(R.id.talk_title)).setText(title);
    shadowOf(editor).clickMenuItem(R.id.menuItemDone);
    assertTrue(editor.isFinishing());
    // The intent that started the editor is passed back so the list's result handler sees its own
    // request and reloads.
    shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
  }

  @Test
  public void talksAreAddedFromTheTalkList() {
    // Starts the talk list from the intent the home menu produced, not from a hand-built intent.
    Intent intent = fromHome(R.id.home_talks);
    PublicTalkListActivity list = start(PublicTalkListActivity.class, intent);
    addTalk(list, "12", "Love one another");
    addTalk(list, "34", "Keep awake");
    // Both talks reached the database before the list is checked.
    assertEquals(2, count("SELECT _id FROM publictalks"));

    ListView rows = list.findViewById(android.R.id.list);
    // rowsShown waits for the reload started by the returned results.
    assertEquals(2, rowsShown(rows, 2));
    // The search field is the action view of the options menu item, and setQuery with true also
    // submits it.
    SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.searchItemId).getActionView();
    // "awake" occurs only in "Keep awake", so the filter must leave exactly that row.
    search.setQuery("awake", true);
    assertEquals(1, rowsShown(rows, 1));
    // The first adapter item is a cursor positioned on the row, and its Title column is read.
    assertEquals("Keep awake", ((Cursor) rows.getItemAtPosition(0)).getString(((Cursor) rows.getItemAtPosition(0)).getColumnIndex("Title")));
  }

  /**
   * Adds a speaker through the editor and returns the "_id" extra of its result, or -1 when the
   * extra is absent. The talks text is typed as the user would, for example "12".
   */
  private static long addSpeaker(SpeakerListActivity list, String first, String last, String talks) {
    list.findViewById(R.id.toolbarFabId).performClick();
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(SpeakerDetailSave.class.getName(), intent.getComponent().getClassName());
    SpeakerDetailSave editor = start(SpeakerDetailSave.class, intent);
    ((EditText) editor.findViewById(R.id.brotherFirstNameEditText)).setText(first);
    ((EditText) editor.findViewById(R.id.family_name)).setText(last);
    ((EditText) editor.findViewById(R.id.listTalks)).setText(talks);
    shadowOf(editor).clickMenuItem(R.id.action_save);
    assertTrue(editor.isFinishing());
    shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    // The id comes from the editor's result intent, so the database is not queried to find it.
    return shadowOf(editor).getResultIntent().getLongExtra("_id", -1);
  }

  @Test
  public void speakersAreAddedWithTheirTalks() {
    // Talk 12 must exist first, or the speaker's "12" has nothing to link to.
    addTalk(start(PublicTalkListActivity.class, fromHome(R.id.home_talks)), "12", "Love one another");
    SpeakerListActivity list = start(SpeakerListActivity.class, fromHome(R.id.home_speakers));
    long john = addSpeaker(list, "John", "Smith", "12");
    addSpeaker(list, "Paul", "Brown", "");
    assertEquals(2, count("SELECT _id FROM students"));
    // John's "12" gives exactly one link row to talk 12.
    assertEquals(1, count("SELECT * FROM students_publictalks WHERE idStudent=" + john));

    // clickRow finds John by his FullName text, so this fails if the list shows him under another
    // spelling.
    clickRow(list.findViewById(android.R.id.list), "John Smith");
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(SpeakerDetailActivity.class.getName(), intent.getComponent().getClassName());
    SpeakerDetailActivity detail = start(SpeakerDetailActivity.class, intent);
    // The detail screen must show the full name somewhere in its view tree.
    assertTrue(textOf(detail.getWindow().getDecorView()).contains("John Smith"));
  }

  /**
   * Joins the text of every TextView in the tree, depth first, and ends each text with '|'.
   * Callers can therefore match a whole label such as "|Confirmed|" and not a part of a longer
   * one. EditTexts and buttons count as TextViews and are included.
   */
  private static String textOf(View view) {
    StringBuilder text = new StringBuilder();
    if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(textOf(((ViewGroup) view).getChildAt(i)));
    return text.toString();
  }

  /**
   * Returns the first MeetingScheduleFragment2 whose view exists, and fails the test when none
   * does. Fragments without a view are skipped, because their list cannot be read.
   */
  private static MeetingScheduleFragment2 weekendPage(MainActivity home) {
    for (Fragment f : home.getSupportFragmentManager().getFragments())
      if (f instanceof MeetingScheduleFragment2 && f.getView() != null)
        return (MeetingScheduleFragment2) f;
    throw new AssertionError("no weekend schedule");
  }

  /** Waits for the list's loader (a background thread) to deliver rows. */
  private static ListView loaded(ListView list) {
    for (int i = 0; i < 100 && (list.getAdapter() == null
        || list.getAdapter().getCount() <= list.getHeaderViewsCount() + list.getFooterViewsCount()); i++)
      pause();
    return list;
  }

  /** The list's rows once the reload shows the expected number (or gives up). */
  private static int rowsShown(ListView rows, int expected) {
    // Only footers are subtracted, so headers count as rows. The loop stops as soon as the count
    // matches.
    for (int i = 0; i < 100 && rows.getCount() - rows.getFooterViewsCount() != expected; i++)
      pause();
    // After giving up it returns the real count, so the caller's assertEquals reports what was
    // shown.
    return rows.getCount() - rows.getFooterViewsCount();
  }

  /** Clicks the list's row that holds the text in one of its columns. */
  private static void clickRow(ListView rows, String text) {
    // Retries the whole scan up to 100 times with a pause between attempts, which covers rows that
    // are still loading.
    for (int attempt = 0; attempt < 100; attempt++, pause())
      for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
        Object item = rows.getAdapter().getItem(i);
        // Only cursor items are searched, so items of any other type are skipped.
        if (!(item instanceof Cursor)) continue;
        Cursor c = (Cursor) item;
        StringBuilder values = new StringBuilder();
        // Joins only the string columns with '|'. A row with FullName "John Smith" and
        // Congregation "Hilltop" yields "John Smith|Hilltop|", so "John" matches it. Numeric
        // columns, such as a talk number, can never match.
        for (int col = 0; col < c.getColumnCount(); col++)
          if (c.getType(col) == Cursor.FIELD_TYPE_STRING) values.append(c.getString(col)).append('|');
        if (values.toString().contains(text)) {
          // The click passes the child view at the same index as the adapter position, and the
          // row's id from the adapter. Only the first matching row is clicked.
          rows.performItemClick(rows.getChildAt(i), i, rows.getAdapter().getItemId(i));
          return;
        }
      }
    // Reached only when no row matched in any of the 100 attempts.
    throw new AssertionError("no row with " + text);
  }

  /** The picker a field's search button opens, answered with the row clicked in it; the picker's texts. */
  private static String pick(Activity editor, int fieldId, Class<? extends Activity> picker, String rowText) {
    ((EditTextAutoComplete) editor.findViewById(fieldId)).invokeClickSearch();
    // The search button must start an activity, and it must be the expected picker class.
    Intent intent = shadowOf(editor).getNextStartedActivity();
    assertEquals(picker.getName(), intent.getComponent().getClassName());
    Activity list = start(picker, intent);
    clickRow(list.findViewById(android.R.id.list), rowText);
    // The click must finish the picker, which means it returned a choice.
    assertTrue(list.isFinishing());
    // The picker's own result code and intent go back to the editor, just as the system would
    // deliver them.
    shadowOf(editor).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    // The picker's text is read after the click, so callers see what the picker showed.
    return textOf(list.getWindow().getDecorView());
  }

  /** The Sunday of the first weekend of this month: the home schedule shows it. */
  private static SimpleDate firstSunday() {
    // Depends on the day the test runs. The result is wherever setWeekday moves the first day of
    // the current month to a Sunday.
    SimpleDate today = DateUtils.today();
    return new SimpleDate(today.year, today.month, 1).setWeekday(SimpleDate.Weekday.sunday);
  }

  /** Talk list, the talk's detail, its assignments tab: the add button opens a new weekend meeting for the talk. */
  private static WeekendAssignmentDetailSave newMeetingForTalk(String title) {
    // The talk must already exist in the list, because it is found by its title.
    PublicTalkListActivity talks = start(PublicTalkListActivity.class, fromHome(R.id.home_talks));
    clickRow(talks.findViewById(android.R.id.list), title);
    Intent intent = shadowOf(talks).getNextStartedActivity();
    assertEquals(PublicTalkDetailActivity.class.getName(), intent.getComponent().getClassName());
    PublicTalkDetailActivity detail = start(PublicTalkDetailActivity.class, intent);
    ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(2);
    // The page change is settled before the floating button is clicked, so the button acts for the
    // assignments tab.
    ShadowLooper.idleMainLooper();
    detail.findViewById(R.id.fab).performClick();
    intent = shadowOf(detail).getNextStartedActivity();
    assertEquals(WeekendAssignmentDetailSave.class.getName(), intent.getComponent().getClassName());
    // The editor comes from the talk's page, so the meeting starts out tied to that talk.
    return start(WeekendAssignmentDetailSave.class, intent);
  }

  @Test
  public void weekendMeetingIsAssignedAndShowsInTheScheduleAndTheSpeakerList() {
    addTalk(start(PublicTalkListActivity.class, fromHome(R.id.home_talks)), "12", "Love one another");
    SpeakerListActivity speakers = start(SpeakerListActivity.class, fromHome(R.id.home_speakers));
    // John gives talk 12. Paul has no talks and serves as chairman, reader and prayer.
    long john = addSpeaker(speakers, "John", "Smith", "12");
    long paul = addSpeaker(speakers, "Paul", "Brown", "");

    WeekendAssignmentDetailSave editor = newMeetingForTalk("Love one another");
    ((EditTextDate) editor.findViewById(R.id.field_date)).setDate(firstSunday());
    String picker = pick(editor, R.id.field_speaker, SpeakerListActivity.class, "John");
    // The picker must show John's congregation as the whole label "Our congregation", and no value
    // may show as "null".
    assertTrue(picker, picker.contains("|Our congregation|") && !picker.contains("null"));  // our own speaker
    // The chairman is answered with a built result intent, without running a picker. The editor
    // reads only "_id" and "FullName" from it.
    Intent person = new Intent().putExtra("_id", paul).putExtra("FullName", "Paul Brown");
    ((EditTextAutoComplete) editor.findViewById(R.id.field_chairman)).invokeClickSearch();
    // The start intent is taken off the queue to serve as the request that the result answers.
    shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, person);
    shadowOf(editor).clickMenuItem(R.id.menu_save);
    // Finishing means that the date, speaker and chairman were accepted.
    assertTrue(editor.isFinishing());

    // One assignment must exist with congregation 0, John as speaker (idStudent), Paul as
    // chairman, and the talk numbered 12.
    assertEquals(1, count("SELECT _id FROM publictalks_assignments WHERE idCongregation=0 AND idStudent=" + john
        + " AND idChairman=" + paul + " AND idTalk=(SELECT _id FROM publictalks WHERE Number=12)"));

    MainActivity home = start(MainActivity.class, null);
    clickRow(weekendPage(home).getListView(), "John Smith");
    // Before it is confirmed, the meeting's row on the home schedule reads "Not confirmed".
    assertTrue(textOf(weekendPage(home).getListView()).contains("|Not confirmed|"));
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(WeekendAssignmentDetailSave.class.getName(), intent.getComponent().getClassName());
    editor = start(WeekendAssignmentDetailSave.class, intent);
    ((CheckBox) editor.findViewById(R.id.check_confirmed)).setChecked(true);
    answer(editor, R.id.field_reader, paul, "Paul Brown");
    answer(editor, R.id.field_prayer_closing, paul, "Paul Brown");
    shadowOf(editor).clickMenuItem(R.id.menu_save);
    assertTrue(editor.isFinishing());
    assertEquals(1, count("SELECT _id FROM publictalks_assignments WHERE idReader=" + paul + " AND idPrayerC=" + paul
        + " AND idStudent=" + john + " AND Confirmed=1"));
    // A new home screen reloads the schedule from the database, so the confirmed state must come
    // from the saved row.
    String rows = textOf(loaded(weekendPage(start(MainActivity.class, null)).getListView()));
    assertTrue(rows, rows.contains("|Confirmed|") && !rows.contains("Not confirmed"));

    // the speaker list shows his last talk's number
    ListView list = loaded(start(SpeakerListActivity.class, fromHome(R.id.home_speakers)).findViewById(android.R.id.list));
    // Scans every cursor row; shown keeps the result for the last row named John Smith, and that
    // row's Number column must be 12.
    boolean shown = false;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof Cursor && "John Smith".equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("FullName"))))
        shown = ((Cursor) item).getInt(((Cursor) item).getColumnIndex("Number")) == 12;
    }
    assertTrue(shown);
  }

  /** A person picker of the field answered with the person. */
  private static void answer(Activity editor, int fieldId, long id, String name) {
    ((EditTextAutoComplete) editor.findViewById(fieldId)).invokeClickSearch();
    // The search button must start some picker, but it is never run; the field gets the person
    // directly.
    Intent picker = shadowOf(editor).getNextStartedActivity();
    assertNotNull(picker);
    // RESULT_OK with "_id" and "FullName" is the result shape these editors read from a person
    // picker.
    shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("_id", id).putExtra("FullName", name));
  }

  @Test
  public void talkIsEditedFromItsDetailAndADuplicateNumberOrEmptyTitleIsRefused() {
    PublicTalkListActivity list = start(PublicTalkListActivity.class, fromHome(R.id.home_talks));
    addTalk(list, "12", "Love one another");
    clickRow(list.findViewById(android.R.id.list), "Love one another");
    PublicTalkDetailActivity detail = start(PublicTalkDetailActivity.class, shadowOf(list).getNextStartedActivity());
    // On the detail screen the floating button opens the talk's editor on the existing row.
    detail.findViewById(R.id.fab).performClick();
    Intent intent = shadowOf(detail).getNextStartedActivity();
    assertEquals(PublicTalkDetailSave.class.getName(), intent.getComponent().getClassName());
    PublicTalkDetailSave editor = start(PublicTalkDetailSave.class, intent);
    // The editor is filled from the saved talk, so the number reads "12".
    assertEquals("12", ((EditText) editor.findViewById(R.id.talk_number)).getText().toString());
    ((EditText) editor.findViewById(R.id.talk_title)).setText("Love your neighbour");
    shadowOf(editor).clickMenuItem(R.id.menuItemDone);
    assertTrue(editor.isFinishing());
    // The row keeps number 12 under the new title, so the edit updated the row instead of adding
    // another.
    assertEquals(1, count("SELECT _id FROM publictalks WHERE Number=12 AND Title='Love your neighbour'"));

    list.findViewById(R.id.toolbarFabId).performClick();
    PublicTalkDetailSave second = start(PublicTalkDetailSave.class, shadowOf(list).getNextStartedActivity());
    ((EditText) second.findViewById(R.id.talk_number)).setText("12");
    ((EditText) second.findViewById(R.id.talk_title)).setText("Other");
    shadowOf(second).clickMenuItem(R.id.menuItemDone);
    // Number 12 is taken, so the save is refused: the editor stays open and shows a dialog.
    assertFalse(second.isFinishing());
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    ((EditText) second.findViewById(R.id.talk_number)).setText("13");
    ((EditText) second.findViewById(R.id.talk_title)).setText("");
    shadowOf(second).clickMenuItem(R.id.menuItemDone);
    assertFalse(second.isFinishing());
    // With a free number and an empty title, the refusal is an error on the title field instead of
    // a dialog.
    assertNotNull(((EditText) second.findViewById(R.id.talk_title)).getError());
    // Neither refused save added a row.
    assertEquals(1, count("SELECT _id FROM publictalks"));
  }

  @Test
  public void congregationIsAddedFromTheSpeakerList() {
    addCongregation("Hilltop");
    // The dialog's name is saved in the congregations table.
    assertEquals(1, count("SELECT _id FROM congregations WHERE Name='Hilltop'"));
  }

  /** Speakers, set congregation, new: the congregation's editor. */
  private static void addCongregation(String congregation) {
    SpeakerListActivity list = start(SpeakerListActivity.class, fromHome(R.id.home_speakers));
    shadowOf(list).clickMenuItem(R.id.action_set_congregation);
    // getLatestAlertDialog returns the most recently shown dialog, so each read must come right
    // after the click that opens it.
    AlertDialog congregations = ShadowAlertDialog.getLatestAlertDialog();
    congregations.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ShadowLooper.idleMainLooper();
    AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
    // The name field is the first EditText found in the prompt's window.
    EditText name = findEditText(input.getWindow().getDecorView());
    name.setText(congregation);
    input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Depth-first search that returns the first EditText in the tree, or null when there is none.
   */
  private static EditText findEditText(View view) {
    if (view instanceof EditText) return (EditText) view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        EditText found = findEditText(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    return null;
  }

  @Test
  public void speakerIsDeletedFromTheListContextMenu() {
    addTalk(start(PublicTalkListActivity.class, fromHome(R.id.home_talks)), "12", "Love one another");
    addSpeaker(start(SpeakerListActivity.class, fromHome(R.id.home_speakers)), "John", "Smith", "12");
    SpeakerListActivity list = start(SpeakerListActivity.class, fromHome(R.id.home_speakers));
    ListView rows = loaded(list.findViewById(android.R.id.list));
    // The first row after the headers is the congregation heading, so John's row comes one after
    // it.
    rows.getChildAt(rows.getHeaderViewsCount() + 1).performLongClick();  // below his congregation's heading
    // The menu item with id 12 is handed straight to the context-menu handler, without a real
    // menu.
    list.onContextItemSelected(new RoboMenuItem(12));
    // The delete waits for the confirmation dialog's positive button.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // No speaker is left after the confirmed delete.
    assertEquals(0, count("SELECT _id FROM students"));
  }

  @Test
  public void newSpeakerIsSavedWithTheStatusHisTickedBoxNamesAndFiveStarsRateAPlus() {
    SpeakerListActivity list = start(SpeakerListActivity.class, fromHome(R.id.home_speakers));
    list.findViewById(R.id.toolbarFabId).performClick();
    SpeakerDetailSave editor = start(SpeakerDetailSave.class, shadowOf(list).getNextStartedActivity());
    // The status labels come from the same string array the sheets use, so indexes 4 and 3 name
    // the statuses.
    String[] statuses = editor.getResources().getStringArray(R.array.status_list);  // as the sheets show the status
    CheckBox ticked = editor.findViewById(R.id.ParticipantAuxiliaryCheckBox);
    // A new speaker starts with the box labelled status 4 ticked.
    assertTrue(ticked.isChecked());
    assertEquals(statuses[4], ticked.getText().toString());
    assertEquals(statuses[3], ((CheckBox) editor.findViewById(R.id.statusRegularCheckBox)).getText().toString());
    ((EditText) editor.findViewById(R.id.brotherFirstNameEditText)).setText("John");
    ((EditText) editor.findViewById(R.id.family_name)).setText("Smith");
    ((RatingBar) editor.findViewById(R.id.ratingBar)).setRating(5);
    shadowOf(editor).clickMenuItem(R.id.action_save);
    assertTrue(editor.isFinishing());
    // The ticked box saves Status=4, and five stars are stored as Rating=10.
    assertEquals(1, count("SELECT _id FROM students WHERE Status=4 AND Rating=10"));  // 10 is A+
  }

  /** Talk 12; John Smith (id 1) of Hilltop, rated, gives it; Tom Hill (2) of ours gives it and goes out; Paul Brown (3) of Riverside has no talk. */
  private static long[] speakersOfThreeCongregations() {
    addTalk(start(PublicTalkListActivity.class, fromHome(R.id.home_talks)), "12", "Love one another");
    SpeakerListActivity list = start(SpeakerListActivity.class, fromHome(R.id.home_speakers));
    long[] ids = {addSpeaker(list, "John", "Smith", "12"), addSpeaker(list, "Tom", "Hill", "12"), addSpeaker(list, "Paul", "Brown", "")};
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    // One ContentValues is reused, and it is cleared between updates so each speaker gets only his
    // own columns. Without the clear, Tom would also get Hilltop and the rating.
    ContentValues values = new ContentValues();
    // The congregation id is looked up by name through findCongregationId.
    values.put("idCongregation", db.findCongregationId("Hilltop"));
    values.put("Rating", 10);
    db.updateStudent(ids[0], values);
    values.clear();
    // Visiting=1 marks Tom as a speaker of ours who goes out.
    values.put("Visiting", 1);
    db.updateStudent(ids[1], values);
    values.clear();
    values.put("idCongregation", db.findCongregationId("Riverside"));
    db.updateStudent(ids[2], values);
    // Closing the handle ends these writes before the screens reload.
    db.close();
    return ids;
  }

  /** The names the list shows once the drawer item is chosen, and the congregations it shows as headings (_id 0). */
  private static String drawerList(SpeakerListActivity list, int item, String expected) {
    NavigationDrawerFragment drawer = (NavigationDrawerFragment) list.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    ((ListView) drawer.getView()).performItemClick(null, drawer.getPositionById(item), item);
    ListView rows = list.findViewById(android.R.id.list);
    // A TreeSet sorts and removes duplicates, so its toString gives a fixed order such as "[Our
    // congregation, Tom Hill]".
    Set<String> names = new TreeSet<>();
    for (int attempt = 0; attempt < 100 && !expected.equals(names.toString()); attempt++, pause()) {
      // The set is rebuilt on each attempt, so names from an earlier load do not linger.
      names.clear();
      for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
        if (rows.getAdapter().getItem(i) instanceof Cursor) {
          Cursor c = (Cursor) rows.getAdapter().getItem(i);
          names.add(c.getString(c.getColumnIndex(c.getLong(c.getColumnIndex("_id")) == 0 ? "Congregation" : "FullName")));
        }
    }
    return names.toString();
  }

  @Test
  public void speakerDrawerItemsEachListTheirSpeakers() {
    speakersOfThreeCongregations();
    SpeakerListActivity list = start(SpeakerListActivity.class, fromHome(R.id.home_speakers));
    // Item 2 lists only Tom and his heading.
    assertEquals("[Our congregation, Tom Hill]", drawerList(list, 2, "[Our congregation, Tom Hill]"));  // visiting speakers: ours who go out
    assertEquals("[Hilltop, John Smith]", drawerList(list, 3, "[Hilltop, John Smith]"));  // rated
    // Item 8 lists Paul, who has no talk.
    assertEquals("[Paul Brown, Riverside]", drawerList(list, 8, "[Paul Brown, Riverside]"));  // unassigned
    String all = "[Hilltop, John Smith, Our congregation, Paul Brown, Riverside, Tom Hill]";
    // Item 0 lists all three speakers with their three headings.
    assertEquals(all, drawerList(list, 0, all));
  }

  /** The text of the workbook that the speaker list's export menu item writes (its viewer intent; the export runs on a thread). */
  private static String sheetOf(SpeakerListActivity list, int menuId) throws Exception {
    assertTrue(shadowOf(list).clickMenuItem(menuId));
    return ServiceJobsTest.workbookText(list, ServiceJobsTest.exported(list));
  }

  @Test
  public void eachSpeakerExportChoiceWritesItsOwnColumns() throws Exception {
    // Notification permission is granted before any export runs.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    speakersOfThreeCongregations();
    SpeakerListActivity list = start(SpeakerListActivity.class, fromHome(R.id.home_speakers));
    // The export starts only after the list has rows.
    loaded(list.findViewById(android.R.id.list));
    // Column titles are taken from the app's strings, so the checks do not depend on the language.
    String status = list.getString(R.string.service_status), phone = list.getString(R.string.phone_cell),
        notes = list.getString(R.string.student_notes);
    String sheet = sheetOf(list, R.id.action_export_list);
    // The plain list has status and phone columns and no notes.
    assertTrue(sheet, sheet.contains(status) && sheet.contains(phone) && !sheet.contains(notes));
    assertTrue(sheet, sheet.contains("Hilltop") && sheet.contains("Riverside"));  // the default sort's headings
    sheet = sheetOf(list, R.id.action_export_comments);
    assertTrue(sheet, sheet.contains(notes));
    sheet = sheetOf(list, R.id.action_export_summary);
    // The summary drops status but keeps phone, and the talks export, checked next, does the
    // opposite.
    assertTrue(sheet, !sheet.contains(status) && sheet.contains(phone));
    sheet = sheetOf(list, R.id.action_export_talks);
    assertTrue(sheet, sheet.contains(status) && !sheet.contains(phone));

    // the weekend editor's picker of visiting speakers, which has no congregation spinner, exports too
    SpeakerListActivity visiting = start(SpeakerListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
        SpeakerListActivity.class).putExtra("ForSelection", true).putExtra("IdItem", 2));
    loaded(visiting.findViewById(android.R.id.list));
    sheet = sheetOf(visiting, R.id.action_export_list);
    assertTrue(sheet, sheet.contains("Tom Hill"));
  }

  @Test
  public void visitReminderOfASpeakerOfAnotherCongregationGivesTheInvitation() {
    // Paul belongs to Riverside and has no talks, so the meeting is a visit from another
    // congregation.
    long paul = speakersOfThreeCongregations()[2];
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    // This meeting time is what makes "Sunday 10:00" appear in the invitation text.
    db.addMeetingTime(db.buildMeetingTimeValues(true, new SimpleDate(2000, 1, 1), 0, "10:00", null));  // Sunday 10:00
    // Puts Paul's talk on the first Sunday so it appears on the home schedule.
    db.addPublicTalkAssignment(db.buildAssignmentValues(0, firstSunday(), 0, paul, 0, null));
    db.close();
    MainActivity home = start(MainActivity.class, null);
    clickRow(weekendPage(home).getListView(), "Paul Brown");
    WeekendAssignmentDetailSave editor = start(WeekendAssignmentDetailSave.class, shadowOf(home).getNextStartedActivity());
    // The menu item with id 5 sends the invitation through a share intent.
    shadowOf(editor).clickMenuItem(5);  // remind the speaker of his visit
    Intent share = shadowOf(editor).getNextStartedActivity();
    assertNotNull(share);
    String text = share.getStringExtra(Intent.EXTRA_TEXT);
    // The shared text carries the meeting's day and time.
    assertTrue(text, text.contains("Sunday 10:00"));
  }

  /** John gives talk 12 and is invited to Hilltop in two weeks; the speaker list taps him and shows his invitations. */
  private static SpeakerListActivity invitationsOfJohn() {
    addTalk(start(PublicTalkListActivity.class, fromHome(R.id.home_talks)), "12", "Love one another");
    long john = addSpeaker(start(SpeakerListActivity.class, fromHome(R.id.home_speakers)), "John", "Smith", "12");
    addCongregation("Hilltop");
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    // Hilltop's id is looked up by name after the dialog has saved it.
    long hilltop = db.getIdByName("congregations", "Hilltop");
    SimpleDate visit = DateUtils.today().addDays(14).setWeekday(SimpleDate.Weekday.sunday);
    db.addPublicTalkAssignment(db.buildAssignmentValues(hilltop, visit, 0, john, 1, null));
    db.close();

    SpeakerListActivity list = start(SpeakerListActivity.class, fromHome(R.id.home_speakers));
    clickRow(list.findViewById(android.R.id.list), "John Smith");
    AlertDialog invitations = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(4, invitations.getListView().getAdapter().getCount()); // name, details, the visit, its delete
    return list;
  }

  @Test
  public void invitationOfASpeakerIsListedAndDeleted() {
    invitationsOfJohn();
    // Item 3 is the visit's delete entry, which asks for confirmation.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    ShadowLooper.idleMainLooper();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The only assignment, the visit, is gone.
    assertEquals(0, count("SELECT _id FROM publictalks_assignments"));
  }

  @Test
  public void outgoingVisitOpensFromTheInvitationAndIsConfirmed() {
    SpeakerListActivity list = invitationsOfJohn();
    // Item 2 is the visit itself, which opens its editor.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(WeekendAssignmentDetailSave.class.getName(), intent.getComponent().getClassName());
    WeekendAssignmentDetailSave editor = start(WeekendAssignmentDetailSave.class, intent);
    assertEquals("Hilltop", ((EditTextAutoComplete) editor.findViewById(R.id.field_congregation)).getText().toString());
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.setDefaultOrder();
    // A talk John gave at home a week ago, so the picker has a last talk to show.
    db.addPublicTalkAssignment(db.buildAssignmentValues(0, DateUtils.today().addDays(-7), 1, db.countStudentsByName("John Smith", true), 1, null));
    db.close();
    String picker = pick(editor, R.id.field_speaker, SpeakerListActivity.class, "John Smith");  // the picker offers our speakers
    // The picker's row for John shows his last talk with an arrow and "Our congregation".
    assertTrue(picker, picker.contains(" ➔ Our congregation|") && !picker.contains("null"));  // his last talk, at home
    ((CheckBox) editor.findViewById(R.id.check_confirmed)).setChecked(true);
    shadowOf(editor).clickMenuItem(R.id.menu_save);
    assertTrue(editor.isFinishing());
    // The saved row is a confirmed visit to another congregation.
    assertEquals(1, count("SELECT _id FROM publictalks_assignments WHERE idCongregation>0 AND Confirmed=1"));
  }

  /** The shared storage (MediaStore) the app picks the form from and writes its exports to: files of a folder. */
  public static class Storage extends ContentProvider {
    /**
     * Static because Robolectric creates the provider itself. The test must set it before
     * registering the provider.
     */
    static File dir;

    private static File fileOf(Uri uri) { return new File(dir, uri.getLastPathSegment()); }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // With no projection, the cursor has a single "_id" column.
      MatrixCursor c = new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
      // A file that exists gives one row of nulls, and a missing file gives none, so the app can
      // test whether a file exists by counting rows.
      if (fileOf(uri).exists()) c.addRow(new Object[c.getColumnCount()]);
      return c;
    }

    @Override public String getType(Uri uri) { return "application/pdf"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Insert only names a URI from the display name; the file is created later, when openFile
      // opens it for writing.
      return uri.buildUpon().appendPath(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).build();
    }

    /**
     * Returns 1 only when a file was removed.
     */
    @Override public int delete(Uri uri, String s, String[] a) { return fileOf(uri).delete() ? 1 : 0; }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      // parseMode turns the mode string into open flags, and a write mode such as "w" creates and
      // truncates the file.
      return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }
  }

  @Test
  public void s99PdfHoldsTheDateOfEachGivenTalk() throws Exception {
    // Talk 12 and one meeting on the first Sunday are what the S-99 must record.
    addTalk(start(PublicTalkListActivity.class, fromHome(R.id.home_talks)), "12", "Love one another");
    WeekendAssignmentDetailSave editor = newMeetingForTalk("Love one another");
    ((EditTextDate) editor.findViewById(R.id.field_date)).setDate(firstSunday());
    shadowOf(editor).clickMenuItem(R.id.menu_save);
    assertTrue(editor.isFinishing());

    // a small S-99 form: the year titles, the first date field (the form check) and talk 12's field this year
    Context context = RuntimeEnvironment.getApplication();
    int year = DateUtils.today().year;
    // The field name for talk 12 is built from the app's format string.
    String talk12 = String.format(context.getString(R.string.s99_date_field), 12, 4);
    List<String> fields = new ArrayList<>();
    // The year titles are added once each, in array order, so fields.get(0) is the first title.
    for (CharSequence title : context.getResources().getTextArray(R.array.pdf_talks_s99_names))
      if (!fields.contains(title.toString())) fields.add(title.toString());
    fields.add(String.format(context.getString(R.string.s99_date_field), 1, 1));
    fields.add(talk12);
    // A new temporary folder holds both the form and the exports.
    Storage.dir = java.nio.file.Files.createTempDirectory("s99").toFile();
    // Registered under MediaStore's authority, so the app's MediaStore calls reach Storage.
    Robolectric.setupContentProvider(Storage.class, MediaStore.AUTHORITY);
    Document document = new Document(new Rectangle(600, 800));
    PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(new File(Storage.dir, "S99.pdf")));
    document.open();
    for (int i = 0; i < fields.size(); i++)
      writer.addAnnotation(new TextField(writer, new Rectangle(20, 760 - 30 * i, 580, 780 - 30 * i), fields.get(i)).getTextField());
    document.close();
    // The URI's last segment is "S99.pdf", so Storage resolves it to the file just written.
    Uri form = MediaStore.Files.getContentUri("external_primary").buildUpon().appendPath("S99.pdf").build();
    context.getContentResolver().takePersistableUriPermission(form, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The app finds the form through this preference, and commit stores it before the export is
    // started.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefExportS99Uri", form.toString()).commit();

    PublicTalkListActivity talks = start(PublicTalkListActivity.class, fromHome(R.id.home_talks));
    shadowOf(talks).clickMenuItem(R.id.menu_item_export_s99);
    // With Y the current year, the expected name is "S99_(Y-3)-(Y+2).pdf".
    String name = "S99_" + (year - 3) + "-" + (year + 2) + ".pdf";
    File out = new File(Storage.dir, name);
    // Waits up to 100 times 100 ms for the export to write anything.
    for (int i = 0; i < 100 && out.length() == 0; i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
    }
    // A non-empty file may still be growing, so the test waits a little more before PdfReader
    // opens it.
    Thread.sleep(300);
    PdfReader pdf = new PdfReader(out.getPath());
    // Talk 12's field for this year holds the formatted date of the first Sunday.
    assertEquals(firstSunday().formatDate(context), pdf.getAcroFields().getField(talk12));
    // The first year title holds three years before the current one.
    assertEquals(String.valueOf(year - 3), pdf.getAcroFields().getField(fields.get(0)));

    shadowOf(talks).clickMenuItem(R.id.menu_item_export_list);
    File[] sheets = null;
    // Polls the folder for an .xlsx file that the list export writes.
    for (int i = 0; i < 100 && (sheets == null || sheets.length == 0); i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
      sheets = Storage.dir.listFiles((d, n) -> n.endsWith(".xlsx"));
    }
    // The export must have produced exactly one workbook.
    assertEquals(1, sheets.length);
  }
}
