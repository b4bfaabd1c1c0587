/*
 * Robolectric tests drive the app from its manifest launcher through the home's tabs and menu, the
 * PIN lock defined in security settings, the settings sections, the weekend editor reached from
 * list rows, the export workbook, the clear command and the weekly reminder alarm with its
 * notification, snooze and boot handling. Most tests start the home through launch(). Their list
 * checks then poll the main looper with short sleeps until a loader delivers. Tests seed rows
 * through MeetingScheduleDatabase, mostly with addWeekendMeeting, before the home starts so that
 * its first load sees them.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.service.common.DateUtils;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SecurityPreference;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.security.AuthenticationActivity;
import com.service.meetingschedule.preferences.GeneralPreference;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start: the manifest's launcher to the home with its schedules, the PIN lock, the home's
 * entries, the settings screens, and the reminder alarm with its notification and boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /**
   * Checks that the launch intent built from the manifest points at MainActivity and builds the
   * home with that intent. It returns the controller, not the activity, so callers can later pause
   * and resume it. StartRun.idle runs after setup so that loaders started during setup have
   * delivered.
   */
  private static ActivityController<MainActivity> launch() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent).setup();
    StartRun.idle();
    return home;
  }

  @Test
  public void freshInstallStartsToHomeWithSchedules() throws Exception {
    assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
    MainActivity home = launch().get();
    assertNull(shadowOf(home).getNextStartedActivity());  // no lock without a PIN
    android.app.AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();  // first start asks for the roles
    assertEquals(home.getString(R.string.home_profiles), shadowOf(roles).getTitle().toString());
    // Clicks item 2 of the roles list and then OK; the assertion below requires that this choice
    // turns the lmmo role on and leaves the so role off.
    roles.getListView().performItemClick(null, 2, 2);
    roles.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    StartRun.idle();
    // Built after the dialog's OK, so it shows the roles that the choice stored.
    ScheduleNavigator.ProfilePreferences profiles = new ScheduleNavigator.ProfilePreferences(home);
    assertTrue(profiles.lmmoProfile && !profiles.soProfile);
    ViewPager pager = home.findViewById(R.id.content);
    String[] titles = {home.getString(R.string.label_schedule), home.getString(R.string.title_invitations),
        home.getString(R.string.title_meetings), home.getString(R.string.title_pref_congregation_tasks),
        home.getString(R.string.speaker_filter_outgoing)};
    // The count is checked first so that the loop below cannot ask the adapter for a page title
    // past its last page.
    assertEquals(titles.length, pager.getAdapter().getCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
      // Selecting the page makes the pager create its fragment. instantiateItem then returns the
      // fragment already added for that position, and after idle its view holds a list.
      pager.setCurrentItem(i);
      StartRun.idle();
      Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
      assertNotNull(titles[i], page.getView().findViewById(android.R.id.list));
    }
    // the next month reaches the first tab too, though its view was gone meanwhile
    assertTrue(shadowOf(home).clickMenuItem(R.id.home_next));
    pager.setCurrentItem(0);
    // The month value expected after the next-month menu step; for example, a today in March gives
    // April's month value.
    int next = DateUtils.today().addMonths(1).month;
    // Tab 0's list is looked up again after switching back, because its adapter reloads off the
    // main thread.
    ListView rows = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(android.R.id.list);
    // Polls up to 100 times at 50 ms each, about 5 s in all. It stops once the list holds more
    // than its footer rows and the first cursor row's month is the next month.
    for (int i = 0; i < 100 && (rows.getCount() <= rows.getFooterViewsCount()
        || new DateUtils.SimpleDate((Cursor) rows.getItemAtPosition(0)).month != next); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Fails if the poll ran out before the first row moved to the next month.
    assertEquals(next, new DateUtils.SimpleDate((Cursor) rows.getItemAtPosition(0)).month);
  }

  /**
   * Each character is entered by clicking the first Button in the lock window whose label equals
   * that digit. A digit with no such button fails the assert.
   */
  private static void typePin(Activity lock, String pin) {
    for (char digit : pin.toCharArray())
      assertTrue(click(lock.getWindow().getDecorView(), String.valueOf(digit)));
  }

  /**
   * Searches depth first for a Button whose text equals text exactly. It clicks only the first
   * match and then stops; it returns false when no descendant matches.
   */
  private static boolean click(View view, String text) {
    if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
      view.performClick();
      return true;
    }
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        if (click(((ViewGroup) view).getChildAt(i), text))
          return true;
    return false;
  }

  @Test
  public void pinSetInSecuritySettingsLocksTheHome() throws Exception {
    // Settings > Security: checking the PIN box opens the lock screen to define the PIN twice
    MainPreferencesBase security = Robolectric.buildActivity(MainPreferencesBase.class, PreferenceBase
        .getIntentPreference("PREFS_SECURITY", RuntimeEnvironment.getApplication(), MainPreferencesBase.class)).setup().get();
    // The PIN checkbox must start unchecked, since a fresh install has no PIN.
    CheckBoxPreference pin = (CheckBoxPreference) security.mPreference.findPreference(SecurityPreference.Key_prefSecurityPin);
    assertFalse(pin.isChecked());
    // Calls the change listener directly instead of clicking, so the checkbox itself is not
    // toggled here. The intent the listener starts is taken as the PIN definer's.
    pin.getOnPreferenceChangeListener().onPreferenceChange(pin, true);
    Intent define = shadowOf(security).getNextStartedActivity();
    // Drops any further queued intents so that they cannot be mistaken for later starts from this
    // screen.
    shadowOf(security).clearNextStartedActivities();
    ActivityController<AuthenticationActivity> definer = Robolectric.buildActivity(AuthenticationActivity.class, define).setup();
    // The same PIN is typed twice, to choose it and to confirm it. The definer finishing and
    // hasPassword returning true show that it was stored.
    typePin(definer.get(), "1234");
    typePin(definer.get(), "1234");
    assertTrue(definer.get().isFinishing());
    assertTrue(AuthenticationActivity.hasPassword(security));

    // the next start shows the lock screen first
    ActivityController<MainActivity> home = launch();
    // Starting the home with a stored PIN queues the lock activity first; getNextStartedActivity
    // pops that intent.
    Intent lockIntent = shadowOf(home.get()).getNextStartedActivity();
    assertEquals(AuthenticationActivity.class.getName(), lockIntent.getComponent().getClassName());
    // The operation extra carries the AuthMode ordinal. The default of -1 makes a missing extra
    // fail the comparison.
    assertEquals(AuthenticationActivity.AuthMode.Authenticate.ordinal(), lockIntent.getIntExtra("operation", -1));
    ActivityController<AuthenticationActivity> lock = Robolectric.buildActivity(AuthenticationActivity.class, lockIntent).setup();
    // A wrong PIN of the same length must leave the lock open and show a dialog.
    typePin(lock.get(), "4321");
    assertFalse(lock.get().isFinishing());
    Dialog wrongPin = ShadowDialog.getLatestDialog();
    assertTrue(wrongPin.isShowing());  // refused: the wait after a wrong PIN
    // Waits up to 100 rounds of 100 ms, about 10 s, for that dialog to close before the correct
    // PIN is typed.
    for (int i = 0; i < 100 && wrongPin.isShowing(); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    typePin(lock.get(), "1234");
    assertTrue(lock.get().isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(lock.get()).getResultCode());

    // once let in, the home resumes without the lock
    shadowOf(home.get()).receiveResult(lockIntent, Activity.RESULT_OK, null);
    home.pause().resume();
    assertNull(shadowOf(home.get()).getNextStartedActivity());
  }

  @Test
  public void homeMenuOpensEachTopLevelScreen() throws Exception {
    MainActivity home = launch().get();
    // items and screens are parallel arrays: the i-th menu item must start the i-th activity
    // class.
    int[] items = {R.id.home_publishers, R.id.home_speakers, R.id.home_talks, R.id.home_locations,
        R.id.home_arrangements, R.id.home_special_events, R.id.home_settings};
    Class<?>[] screens = {StudentListActivity.class, SpeakerListActivity.class, PublicTalkListActivity.class,
        LocationListActivity.class, ArrangementListActivity.class, SpecialEventsListActivity.class,
        MainPreferencesBase.class};
    ShadowActivity shadow = shadowOf(home);
    for (int i = 0; i < items.length; i++) {
      assertTrue(shadow.clickMenuItem(items[i]));
      Intent started = shadow.getNextStartedActivity();
      assertEquals(screens[i].getName(), started.getComponent().getClassName());
      // Each screen is built from the very intent the menu sent, and must not finish itself during
      // setup or its first loads.
      Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
      StartRun.idle();
      assertFalse(screens[i].getName(), screen.isFinishing());
    }

    // the restore entry shows only when the online backup setting asks for it, and runs the Drive restore
    Menu menu = ((Toolbar) home.findViewById(R.id.toolbarId)).getMenu();
    // The menu is read once; the later visibility check relies on invalidateOptionsMenu updating
    // this same toolbar menu.
    assertFalse(menu.findItem(R.id.home_restore).isVisible());
    // commit() writes synchronously, so the flag is stored before the menu is rebuilt.
    PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("prefDBOnlineRestoreMenu", true).commit();
    home.invalidateOptionsMenu();
    StartRun.idle();
    assertTrue(menu.findItem(R.id.home_restore).isVisible());
    assertTrue(shadow.clickMenuItem(R.id.home_restore));
    StartRun.idle();
    // Only that some dialog appeared is checked, not its content.
    assertNotNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void invitationRowOpensItsWeekendMeeting() throws Exception {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    // The meeting is written and the database closed before launch, so the home's first load
    // includes it.
    db.open();
    long meeting = addWeekendMeeting(db, DateUtils.startOfWeek(DateUtils.today()));
    db.close();
    MainActivity home = launch().get();
    ViewPager pager = home.findViewById(R.id.content);
    // Page 1 is the invitations tab in the order checked by the first test.
    pager.setCurrentItem(1);
    StartRun.idle();
    ListView rows = ((MeetingScheduleFragment2) pager.getAdapter().instantiateItem(pager, 1)).getListView();
    // Polls up to 100 rounds of 50 ms plus an idle each, until the list has any rows.
    for (int i = 0; i < 100 && rows.getCount() == 0; i++) {
      Thread.sleep(50);
      StartRun.idle();
    }
    int position = 0;
    while (rows.getItemIdAtPosition(position) != meeting) position++;
    // The row's id is passed as the click's id, as a real tap would pass it. The home must start
    // the weekend editor carrying that id in _id.
    rows.performItemClick(null, position, meeting);
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(WeekendAssignmentDetailSave.class.getName(), intent.getComponent().getClassName());
    assertEquals(meeting, intent.getLongExtra("_id", 0));
    // its delete asks under the local meeting's title
    WeekendAssignmentDetailSave editor = Robolectric.buildActivity(WeekendAssignmentDetailSave.class, intent).setup().get();
    // The delete menu item must open a confirmation whose title is the weekend meeting label.
    assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_delete));
    String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    assertEquals(editor.getString(R.string.meeting_weekend), title);
  }

  /** The text of the workbook that the home's export writes from the tab (its viewer intent, the export runs on a thread). */
  private static String exportedFrom(MainActivity home, int tab) throws Exception {
    ((ViewPager) home.findViewById(R.id.content)).setCurrentItem(tab);
    StartRun.idle();
    assertTrue(shadowOf(home).clickMenuItem(R.id.home_export));
    Intent view = null;
    // Polls up to 200 rounds of 50 ms, about 10 s. The export runs on its own thread, and the
    // viewer start appears only after the main looper runs what it posted.
    for (int i = 0; i < 200 && view == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      view = shadowOf(home).getNextStartedActivity();
    }
    assertNotNull("nothing exported", view);
    StringBuilder text = new StringBuilder();
    // The file at the intent's URI is read as a zip, and each entry's bytes are appended as UTF-8.
    // A contains check on the result therefore finds a string in whichever entry holds it.
    try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(home.getContentResolver().openInputStream(view.getData()))) {
      while (zip.getNextEntry() != null) text.append(new String(zip.readAllBytes(), "UTF-8"));
    }
    return text.toString();
  }

  @Test
  public void homeExportWritesTheWeekendAndInvitationSchedulesWithTheirTalks() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.open();
    DateUtils.SimpleDate today = DateUtils.today();
    // The week is taken from the first of the current month so that the meeting belongs to the
    // month the home shows at launch.
    addWeekendMeeting(db, DateUtils.startOfWeek(new DateUtils.SimpleDate(today.year, today.month, 1)));
    db.close();
    // with this role the weekend tab exports the public-talk list, the invitations tab the schedule sheet
    ScheduleNavigator.ProfilePreferences roles = new ScheduleNavigator.ProfilePreferences(RuntimeEnvironment.getApplication());
    roles.cbeProfile = true;
    // saveProfiles stores the cbe flag before launch, so the home started next reads it.
    roles.saveProfiles(RuntimeEnvironment.getApplication());
    MainActivity home = launch().get();
    String weekend = exportedFrom(home, 0);
    // Each message is the exported text itself, so a failure prints the whole workbook text.
    assertTrue(weekend, weekend.contains(home.getString(R.string.label_public_talks)) && weekend.contains("Ann Speaker")
        && weekend.contains("A talk"));
    String invitations = exportedFrom(home, 1);
    assertTrue(invitations, invitations.contains("Ann Speaker")
        && invitations.contains("A talk") && invitations.contains(home.getString(R.string.label_schedule)));
  }

  @Test
  public void outgoingTalksTabListsAnOutgoingTalkAndExportsItWithItsCoordinator() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false);
    db.open();
    DateUtils.SimpleDate today = DateUtils.today();
    long talk = addWeekendMeeting(db, DateUtils.startOfWeek(new DateUtils.SimpleDate(today.year, today.month, 1)));
    ContentValues outgoing = new ContentValues();
    // The congregation id found by name is stored on the talk; this test treats that as making it
    // outgoing.
    outgoing.put("idCongregation", db.findCongregationId("Riverside"));
    db.updatePublicTalkAssignment(talk, outgoing);
    db.close();
    // The database file is opened only after db.close(), so two connections to it are not open at
    // once. Flag 0 is SQLiteDatabase.OPEN_READWRITE.
    android.database.sqlite.SQLiteDatabase file = android.database.sqlite.SQLiteDatabase.openDatabase(
        app.db.DatabaseAdapter.getDatabaseFile(RuntimeEnvironment.getApplication()).getPath(), null, 0);
    file.execSQL("UPDATE congregations SET Coordinator='Carl Lee' WHERE Name='Riverside'");
    file.close();
    MainActivity home = launch().get();
    ViewPager pager = home.findViewById(R.id.content);
    // Page 4 is the outgoing talks tab, the last of the five titles checked in the first test.
    pager.setCurrentItem(4);
    StartRun.idle();
    ListView rows = ((MeetingScheduleFragment2) pager.getAdapter().instantiateItem(pager, 4)).getListView();
    for (int i = 0; i < 100 && rows.getCount() == 0; i++) {
      Thread.sleep(50);
      StartRun.idle();
    }
    int position = 0;
    while (position < rows.getCount() && rows.getItemIdAtPosition(position) != talk) position++;
    assertTrue(position < rows.getCount());
    String sheet = exportedFrom(home, 4);
    assertTrue(sheet, sheet.contains("Riverside") && sheet.contains("Carl Lee") && sheet.contains("A talk"));
  }

  /**
   * Inserts a public-talk row dated on the Sunday of week, with the week's own date in the
   * YearWeek, MonthWeek and DayWeek columns. It sets chairman 7, student 5 and the name and title
   * the other tests search for, and returns the new row id. week is copied before setWeekday, so
   * the caller's date is not changed.
   */
  private static long addWeekendMeeting(MeetingScheduleDatabase db, DateUtils.SimpleDate week) {
    ContentValues values = new ContentValues();
    DateUtils.SimpleDate sunday = week.copy().setWeekday(DateUtils.SimpleDate.Weekday.sunday);
    values.put("Year", sunday.year);
    values.put("Month", sunday.month);
    values.put("Day", sunday.day);
    values.put("YearWeek", week.year);
    values.put("MonthWeek", week.month);
    values.put("DayWeek", week.day);
    values.put("idChairman", 7);
    values.put("idStudent", 5);
    values.put("StudentName", "Ann Speaker");
    values.put("Title", "A talk");
    return db.addPublicTalkAssignment(values);
  }

  @Test
  public void homeClearEmptiesTheChosenPartsOfTheWeekOnly() throws Exception {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), true);
    db.open();
    DateUtils.SimpleDate week = DateUtils.startOfWeek(DateUtils.today());
    long thisWeek = addWeekendMeeting(db, week);
    // Three rows: this week, five weeks later and one week earlier. Each clear below must treat
    // them differently.
    long later = addWeekendMeeting(db, week.copy().addDays(35)), before = addWeekendMeeting(db, week.copy().addDays(-7));
    db.close();
    MainActivity home = launch().get();
    // The positive button clears this week only: the student goes, the chairman stays and the
    // later week keeps student 5.
    clearSpeakers(home, Dialog.BUTTON_POSITIVE);
    // Reopened with the home as context after the clear has run on the home's side.
    db = new MeetingScheduleDatabase(home, false);
    db.open();
    Cursor row = db.queryPublicTalkAssignment(thisWeek);
    assertTrue(row.isNull(row.getColumnIndexOrThrow("idStudent")));
    assertEquals(7, row.getLong(row.getColumnIndexOrThrow("idChairman")));
    row.close();
    row = db.queryPublicTalkAssignment(later);
    assertEquals(5, row.getLong(row.getColumnIndexOrThrow("idStudent")));
    row.close();
    db.close();
    // "From this week on" empties the later weeks too, not the earlier ones
    clearSpeakers(home, Dialog.BUTTON_NEUTRAL);
    // The same helper is opened again after its close above.
    db.open();
    row = db.queryPublicTalkAssignment(later);
    assertTrue(row.isNull(row.getColumnIndexOrThrow("idStudent")));
    row.close();
    row = db.queryPublicTalkAssignment(before);
    // The earlier week keeps student 5 through both clears.
    assertEquals(5, row.getLong(row.getColumnIndexOrThrow("idStudent")));
    row.close();
    db.close();
  }

  /** The home's clear of the weekend speakers by the button, confirmed once its warning says it clears. */
  private static void clearSpeakers(MainActivity home, int button) throws InterruptedException {
    assertTrue(shadowOf(home).clickMenuItem(R.id.home_clear));
    android.app.AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
    // Picks the speaker part by clicking the Button labelled txtSpeaker in the options dialog; the
    // given button then chooses the range.
    assertTrue(click(options.getWindow().getDecorView(), home.getString(R.string.txtSpeaker)));
    options.getButton(button).performClick();
    android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    String warning = shadowOf(confirm).getMessage().toString();
    // The warning must contain the clear label in lower case; for example, a label Clear needs
    // clear in the message. toLowerCase uses the default locale.
    assertTrue(warning, warning.contains(home.getString(R.string.clear).toLowerCase()));
    confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
    // idle lets the clear finish before the caller queries the database.
    StartRun.idle();
  }

  private static MainPreferencesBase openSection(Activity from, Preference entry) {
    // Calls the entry's click listener directly and requires it to report the click handled, then
    // builds the section from the intent it started. An empty section fails with the entry's key
    // as the message.
    assertTrue(entry.getKey(), entry.getOnPreferenceClickListener().onPreferenceClick(entry));
    Intent intent = shadowOf(from).getNextStartedActivity();
    MainPreferencesBase section = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
    assertTrue(entry.getKey(), section.mPreference.getPreferenceScreen().getPreferenceCount() > 0);
    return section;
  }

  @Test
  public void settingsRootOpensEachSectionAndExportSubScreens() throws Exception {
    MainActivity home = launch().get();
    assertTrue(shadowOf(home).clickMenuItem(R.id.home_settings));
    MainPreferencesBase root = Robolectric.buildActivity(MainPreferencesBase.class,
        shadowOf(home).getNextStartedActivity()).setup().get();
    PreferenceScreen entries = root.mPreference.getPreferenceScreen();
    // The root screen holds exactly 11 entries, and each one must open a non-empty section.
    assertEquals(11, entries.getPreferenceCount());
    MainPreferencesBase export = null;
    for (int i = 0; i < entries.getPreferenceCount(); i++) {
      MainPreferencesBase section = openSection(root, entries.getPreference(i));
      // Sections are told apart by their intent action; the export section is kept for the
      // sub-screen loop below.
      if ("PREFS_EXPORT".equals(section.getIntent().getAction()))
        export = section;
      if ("PREFS_LANGUAGES".equals(section.getIntent().getAction())) {
        ListPreference language = (ListPreference) section.mPreference.findPreference("prefConflanguage");
        // Entry 1 of the language list must be English with value en; entry 0 is not checked.
        assertEquals("English", language.getEntries()[1].toString());
        assertEquals("en", language.getEntryValues()[1].toString());
      }
    }
    // The export section's own entries must open further non-empty sections by the same route.
    for (String key : new String[] {"prefExportS89Conf", "prefExportS89ExcelConf", "prefExportS99Conf"})
      openSection(export, export.mPreference.findPreference(key));
  }

  @Test
  public void weekendMeetingTimeSavedInLocalSettingsKeepsTheHomeRowsOnItsDay() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainPreferencesBase local = Robolectric.buildActivity(MainPreferencesBase.class,
        PreferenceBase.getIntentPreference("PREFS_LOCALCONGREGATION", app, MainPreferencesBase.class)).setup().get();
    Preference times = local.mPreference.findPreference("prefLocalCongregationMeetingTimesWeekend");
    times.getOnPreferenceClickListener().onPreferenceClick(times);  // none yet: the new time's dialog
    android.app.AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
    ((EditTextDate) input.findViewById(R.id.txtDate)).setDate(new DateUtils.SimpleDate(2000, 1, 1));
    ((android.widget.Spinner) input.findViewById(R.id.spinMeetingDay)).setSelection(6);  // Sunday
    ((android.widget.EditText) input.findViewById(R.id.txtHour)).setText("10:00");
    input.getButton(Dialog.BUTTON_POSITIVE).performClick();
    StartRun.idle();
    // The saved hour is read back for the current week before the home is started.
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(app, true);
    db.open();
    assertEquals("10:00", db.getHourForWeek(DateUtils.today(), true));
    db.close();

    // Waits until tab 0 has delivered with no saved meetings, only generated rows.
    ListView rows = weekendRows(launch().get(), 0);
    // At least four non-footer rows, and each of them must fall on Sunday, the day chosen above.
    assertTrue(rows.getCount() - rows.getFooterViewsCount() >= 4);
    for (int i = 0; i < rows.getCount() - rows.getFooterViewsCount(); i++)
      assertEquals(Calendar.SUNDAY, new DateUtils.SimpleDate((Cursor) rows.getItemAtPosition(i)).getWeekdayIndex());
    // Builds the first row's view through the adapter; its speaker text must begin with the
    // speaker label.
    android.widget.TextView speaker = rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_speaker);
    assertTrue(speaker.getText().toString(), speaker.getText().toString().startsWith(app.getString(R.string.txtSpeaker)));
  }

  @Test
  public void reminderOfALocalTalkByASpeakerOfNoCongregationShowsNoNullLine() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(app, false);
    db.open();
    long meeting = addWeekendMeeting(db, DateUtils.startOfWeek(DateUtils.today()));
    db.close();
    // Posts the reminder for that meeting directly, and the notification is looked up under the
    // key computeKey500000 gives for the meeting's id.
    AlarmReceiver.notifyForId(app, meeting);
    Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification(ScheduleNavigator.computeKey500000(meeting));
    // Arrays.toString renders the inbox lines, so a null among them, or a line holding the word
    // null, shows as null in the text.
    String lines = java.util.Arrays.toString(shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    assertTrue(lines, lines.contains("Ann Speaker") && !lines.contains("null"));
  }

  private static ShadowAlarmManager alarms() {
    // Robolectric's shadow of the app's AlarmManager, which lists the alarms set and cleared in
    // the test.
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
  }

  @Test
  public void reminderOnInGeneralSettingsArmsNoonAlarmOnChosenDayOffCancels() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainPreferencesBase general = Robolectric.buildActivity(MainPreferencesBase.class,
        PreferenceBase.getIntentPreference("PREFS_GENERAL", app, MainPreferencesBase.class)).setup().get();
    // The reminder checkbox in general settings; its change listener is called directly below, as
    // with the PIN box.
    CheckBoxPreference reminder = (CheckBoxPreference) general.mPreference.findPreference("prefGeralPublictalkReminder1");
    assertTrue(reminder.isChecked());  // on from the start, as the first start arms it
    // Turning the reminder off must leave no alarm scheduled at all.
    reminder.getOnPreferenceChangeListener().onPreferenceChange(reminder, false);
    assertTrue(alarms().getScheduledAlarms().isEmpty());
    // Turning it on opens a weekday dialog whose item 3 must be Wednesday.
    reminder.getOnPreferenceChangeListener().onPreferenceChange(reminder, true);
    android.app.AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(DateUtils.getWeekdayLong(app, Calendar.WEDNESDAY), days.getListView().getAdapter().getItem(3).toString());
    shadowOf(days).clickOnItem(3);
    // After a day is picked, the box reads as checked.
    assertTrue(reminder.isChecked());
    Calendar at = Calendar.getInstance();
    // The trigger time is read into a Calendar in the default time zone; it must fall at 12:00 on
    // a Wednesday.
    at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
    assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(0, at.get(Calendar.MINUTE));
    assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));  // the weekday the summary names
    assertEquals(DateUtils.getWeekdayLong(app, Calendar.WEDNESDAY), reminder.getSummaryOn().toString());
    long now = System.currentTimeMillis();
    // The trigger must lie within the next 7 days (604,800,000 ms). For example, if the day is
    // picked on a Wednesday afternoon, the next trigger is the following Wednesday at noon.
    assertTrue(at.getTimeInMillis() > now && at.getTimeInMillis() <= now + 7 * 86400000L);
    // Turning it off again must cancel the alarm that was just armed.
    reminder.getOnPreferenceChangeListener().onPreferenceChange(reminder, false);
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test
  public void reminderAlarmPostsNotificationOpeningWeekendEditorAndSnoozesADay() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    GeneralPreference.scheduleNotificationReminder(app);
    // The armed alarm's PendingIntent is unwrapped to its saved intent, so the receiver can be
    // called with exactly what would fire.
    Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals("com.service.reminder1.notify", fired.getAction());
    // The receiver is invoked directly, without a broadcast.
    new AlarmReceiver().onReceive(app, fired);
    ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    // no weekend meeting in this week yet: the notification says so and opens the weekend editor
    Notification shown = notifications.getNotification(ScheduleNavigator.computeKey500000(-1));
    assertEquals(app.getString(R.string.noPublicTalks), shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(WeekendAssignmentDetailSave.class.getName(),
        shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    assertNotNull(alarms().peekNextScheduledAlarm());  // re-armed for next week

    // The notification's first action is taken as the snooze.
    Intent snooze = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
    new AlarmReceiver().onReceive(app, snooze);
    // Handling the snooze removes the notification.
    assertNull(notifications.getNotification(ScheduleNavigator.computeKey500000(-1)));
    java.util.List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
    assertEquals(2, set.size());  // the snooze besides the weekly reminder
    // The snooze alarm is told apart by its _id extra: index 0 if that alarm carries it, otherwise
    // index 1.
    int snoozed = shadowOf(set.get(0).operation).getSavedIntent().hasExtra("_id") ? 0 : 1;
    long delay = set.get(snoozed).triggerAtTime - System.currentTimeMillis();
    // The delay must lie between 86,000,000 and 86,400,000 ms: one day, less up to 400 s for the
    // time taken since it was set.
    assertTrue(delay > 86000000L && delay <= 86400000L);
  }

  @Test
  public void bootReArmsTheReminderUnlessItIsOff() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // A boot broadcast with the default reminder setting must arm an alarm.
    new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNotNull(alarms().getNextScheduledAlarm());
    GeneralPreference.DisabledPublicTalkReminder(app);
    new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // After DisabledPublicTalkReminder, a boot must leave no alarm scheduled.
    assertNull(alarms().getNextScheduledAlarm());
  }

  /** The weekend tab's rows once its loader has delivered them. */
  private static ListView weekendRows(MainActivity home, int withMeeting) throws InterruptedException {
    ViewPager pager = home.findViewById(R.id.content);
    ListView rows = ((MeetingScheduleFragment2) pager.getAdapter().instantiateItem(pager, 0)).getListView();
    // Polls up to 100 rounds of 50 ms until the count of saved meetings equals withMeeting; the
    // assert below reports the last count.
    for (int i = 0; i < 100 && meetings(rows) != withMeeting; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(withMeeting, meetings(rows));
    return rows;
  }

  private static int meetings(ListView rows) {
    // -1 while there is no adapter or no row yet, so a wanted count of 0 is not matched before the
    // loader delivers. Otherwise it counts non-footer rows with positive ids; rows for empty weeks
    // carry negative ids. For example, five Sundays with one saved meeting give 1.
    int n = rows.getAdapter() == null || rows.getCount() == 0 ? -1 : 0;
    for (int i = 0; n >= 0 && i < rows.getCount() - rows.getFooterViewsCount(); i++)
      if (rows.getItemIdAtPosition(i) > 0) n++;
    return n;
  }

  @Test
  public void emptyWeekendOfTheMonthOpensTheWeekendEditorAsNewAndTheSavedMeetingFillsItsRow() throws Exception {
    MainActivity home = launch().get();
    ListView rows = weekendRows(home, 0);
    // a row for each Sunday (the weekend meeting day when none is set) of the month, none for its Mondays
    DateUtils.SimpleDate today = DateUtils.today();
    java.util.List<DateUtils.SimpleDate> sundays = new java.util.ArrayList<>();
    // Steps one day at a time from the 1st while the month stays the same. For example, a 31-day
    // month that starts on a Sunday gives five Sundays.
    for (DateUtils.SimpleDate d = new DateUtils.SimpleDate(today.year, today.month, 1); d.month == today.month; d = d.copy().addDays(1))
      if (d.getWeekdayIndex() == Calendar.SUNDAY) sundays.add(d);
    assertEquals(sundays.size(), rows.getCount() - rows.getFooterViewsCount());
    for (int i = 0; i < sundays.size(); i++) {
      // Every row has a negative id, which marks a week with no saved meeting.
      assertTrue(rows.getItemIdAtPosition(i) < 0);
      assertTrue(sundays.get(i).sameAs(new DateUtils.SimpleDate((Cursor) rows.getItemAtPosition(i))));
    }

    // Taps the second Sunday's row with its own negative id.
    rows.performItemClick(null, 1, rows.getItemIdAtPosition(1));
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(WeekendAssignmentDetailSave.class.getName(), intent.getComponent().getClassName());
    WeekendAssignmentDetailSave editor = Robolectric.buildActivity(WeekendAssignmentDetailSave.class, intent).setup().get();
    // An empty week's row opens the editor as a new entry, already dated on that Sunday.
    assertEquals(editor.getString(R.string.new_entry), editor.getSupportActionBar().getTitle().toString());
    assertTrue(sundays.get(1).sameAs(((EditTextDate) editor.findViewById(R.id.field_date)).getDate()));
    ((EditTextAutoComplete) editor.findViewById(R.id.field_chairman)).invokeClickSearch();
    // The chairman search starts a picker, whose result is fed back with id 7 and a name.
    shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().putExtra("_id", 7L).putExtra("FullName", "Paul Brown"));
    // Saving must finish the editor.
    shadowOf(editor).clickMenuItem(R.id.menu_save);
    assertTrue(editor.isFinishing());

    // The editor's result intent is handed to the home for the original intent; weekendRows then
    // waits for exactly one saved meeting.
    shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    rows = weekendRows(home, 1);
    assertEquals(sundays.size(), rows.getCount() - rows.getFooterViewsCount());
    assertTrue(rows.getItemIdAtPosition(1) > 0);
    Cursor row = (Cursor) rows.getItemAtPosition(1);
    assertTrue(sundays.get(1).sameAs(new DateUtils.SimpleDate(row)));
    // The saved row keeps the second Sunday's date and holds the chairman id 7 from the picker.
    assertEquals(7, row.getLong(row.getColumnIndexOrThrow("idChairman")));
  }

  @Test
  public void homeMenuStartsANewOutgoingTalkAndANewShift() throws Exception {
    MainActivity home = launch().get();
    // The new outgoing talk item must open the weekend editor.
    assertTrue(shadowOf(home).clickMenuItem(R.id.home_new_outgoing));
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(WeekendAssignmentDetailSave.class.getName(), intent.getComponent().getClassName());
    WeekendAssignmentDetailSave talk = Robolectric.buildActivity(WeekendAssignmentDetailSave.class, intent).setup().get();
    assertNotNull(talk.findViewById(R.id.field_congregation));  // the outgoing talk's form, to another congregation
    assertEquals(talk.getString(R.string.new_entry), talk.getSupportActionBar().getTitle().toString());

    assertTrue(shadowOf(home).clickMenuItem(R.id.home_new_shift));
    intent = shadowOf(home).getNextStartedActivity();
    // The new shift item must open the service editor.
    assertEquals(ServiceAssignmentDetailSave.class.getName(), intent.getComponent().getClassName());
    ServiceAssignmentDetailSave shift = Robolectric.buildActivity(ServiceAssignmentDetailSave.class, intent).setup().get();
    // The shift editor is titled label_menu_new, unlike the talk editor's new_entry.
    assertEquals(shift.getString(R.string.label_menu_new), shift.getSupportActionBar().getTitle().toString());
  }

  @Test
  public void homeStartSetsTheMissingReminderAlarmUnlessTheReminderIsOff() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    GeneralPreference.DisabledPublicTalkReminder(app);
    launch();
    // A further 300 ms after launch's idle, and still no alarm may appear while the reminder is
    // off.
    Thread.sleep(300);
    assertNull(alarms().peekNextScheduledAlarm());
    PreferenceManager.getDefaultSharedPreferences(app).edit().remove("prefGeralPublictalkReminder1").commit();  // on, as by default
    launch();
    // Polls up to 100 rounds of 50 ms for the alarm that the second launch sets.
    for (int i = 0; i < 100 && alarms().peekNextScheduledAlarm() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull(alarms().peekNextScheduledAlarm());
  }
}
