/*
 * Runs the app's Drive backup and calendar e-mail flows under Robolectric against a
 * LocalGoogleApiServer rooted in a temporary folder, whose root URL is written to the
 * prefGoogleApiRootUrl preference before each test. Helpers add publishers and midweek meetings
 * straight through MeetingScheduleDatabase, open the Online DB settings page, click preferences by
 * key and answer the sign-in request with a fake account. Each test then reads its outcome from
 * the server's folders: backups are the non-JSON files in an account's Drive folder, sent mail the
 * MIME files in the sender's sent folder. The await helper keeps the main looper running while
 * background work finishes.
 */
package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.app.AlertDialog;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import app.googleapi.LocalGoogleApiServer;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.drive.UploadWorker;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.AlarmReceiver;
import com.service.meetingschedule.CalendarEmailFragment;
import com.service.meetingschedule.MeetingScheduleDatabase;
import com.service.meetingschedule.R;
import com.service.meetingschedule.StudentListActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drive backup from the settings screen and the calendar e-mail, against the local API server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudJobsTest.PlayServicesOnDevice.class)
public class CloudJobsTest {

  /** A device with Play services (the real class asks the Play services app, not installed here). */
  @Implements(GoogleApiAvailability.class)
  public static class PlayServicesOnDevice {
    /**
     * Answers 0, the success code of GoogleApiAvailability, so the app takes its path for a device
     * with Play services.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
      return 0;
    }

    /**
     * Same answer for the overload that also takes a minimum Play services version.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
      return 0;
    }
  }

  /**
   * The account every sign-in here uses; backups are looked up in its Drive folder on the server.
   */
  private static final String ANN = "ann@gmail.com";
  /**
   * Gives each test a fresh server root, deleted afterwards, so backups and sent mail never carry
   * over from one test to the next.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Context context = RuntimeEnvironment.getApplication();
  private LocalGoogleApiServer server;

  @Before
  public void startServer() throws Exception {
    // commit writes the preference synchronously, so the URL is in place before any app code reads
    // it.
    server = new LocalGoogleApiServer(folder.getRoot()).start();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("prefGoogleApiRootUrl", server.getRootUrl()).commit();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Polls up to 1000 times with 10 ms sleeps, about ten seconds, running queued main-thread work
   * each round so callbacks posted from background threads are delivered; fails if the condition
   * is still false at the end.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Opens a fresh database handle on each call and closes it again after reading count(*) of the
   * students table.
   */
  private int publishers() {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
    db.setDefaultOrder();
    Cursor c = db.rawQuery("SELECT count(*) FROM students");
    c.moveToFirst();
    int n = c.getInt(0);
    c.close();
    db.closeAll();
    return n;
  }

  private long addPublisher(String first) {
    return addPublisher(first, null);
  }

  /**
   * Saves a new publisher with surname Smith and the given first name and e-mail (null for none),
   * then takes the largest _id in students as the new row's id.
   */
  private long addPublisher(String first, String email) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
    db.setDefaultOrder();
    db.savePublisher(0, first, "Smith", null, null, true, 1, 100, 1, 100, 0, 0, 0, 1, 0, 0, 0, 0,
        new SimpleDate(), new SimpleDate(), null, email, null);
    Cursor c = db.rawQuery("SELECT max(_id) FROM students");
    c.moveToFirst();
    long id = c.getLong(0);
    c.close();
    db.closeAll();
    return id;
  }

  /** A midweek meeting of the given day of this month with the person as chairman and, if given, as closing prayer. */
  private void addMidweek(int day, long chairman, Long prayer) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
    db.setDefaultOrder();
    ContentValues values = new ContentValues();
    // Year and Month come from MONTH, which holds today's date, so every meeting falls in the
    // month the calendar e-mail covers.
    values.put("Year", MONTH.getInt("Year"));
    values.put("Month", MONTH.getInt("Month"));
    values.put("Day", day);
    values.put("idChairmanLAMM", chairman);
    // A null Long puts a null value, leaving the closing prayer unassigned.
    values.put("idPrayerC", prayer);
    db.insertMidweekAssignment(values);
    db.closeAll();
  }

  private File[] backups(String account) {
    // Files ending in .json are left out and the rest count as backups; listFiles gives null when
    // the folder doesn't exist yet, which counts as no backups.
    File[] files = server.driveFolder(account).listFiles((dir, name) -> !name.endsWith(".json"));
    return files != null ? files : new File[0];
  }

  /** Opens Settings -> Online DB the way the settings root does. */
  private Activity openOnlineSettings() {
    // Builds the intent the settings root uses for the Online DB page and runs MainPreferencesBase
    // with it up to the resumed state.
    Intent intent = PreferenceBase.getIntentPreference(PreferenceBase.ACTION_PREFS_ONLINEBD, context, MainPreferencesBase.class);
    return Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
  }

  private static void click(Activity activity, String key) {
    // The preference fragment fills the activity's content view; performClick with its screen runs
    // the same handler as a tap.
    PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    Preference preference = fragment.findPreference(key);
    preference.performClick(fragment.getPreferenceScreen());
  }

  /** Answers the sign-in screen that the code started with the account the run supplies. */
  private static void signIn(Activity activity, String email) {
    // Fails unless the app has started an activity for result; that intent is answered with
    // RESULT_OK and an account built from the given e-mail.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertNotNull(started);
    Intent result = new Intent().putExtra("googleSignInAccount",
        GoogleSignInAccount.fromAccount(new Account(email, "com.google")));
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
  }

  /** Ticks "use the default account" and signs in; the code then checks Drive and turns on automatic backup. */
  private Activity signInDefaultAccount() throws Exception {
    Activity activity = openOnlineSettings();
    click(activity, "prefDBOnlineAccountDefault");
    signIn(activity, ANN);
    assertEquals(ANN, DriveBackup.getDefaultAccountName(context));
    // Automatic backup is turned on only after the Drive check, so the preference is waited for
    // rather than asserted at once.
    await(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefDBOnlineBackupAuto", false));
    return activity;
  }

  @Test
  public void backUpThenRestoreBringsThePublishersBack() throws Exception {
    addPublisher("Ann");
    addPublisher("Bob");
    Activity activity = signInDefaultAccount();

    // One manual backup of Ann and Bob; the wait ends once exactly one backup file is on the
    // server.
    click(activity, "prefDBOnlineBackup");
    await(() -> backups(ANN).length == 1);

    // Cid is added after the backup, so the database now holds three publishers.
    addPublisher("Cid");
    assertEquals(3, publishers());

    // Restore shows a progress dialog whose OK button becomes visible later; clicking it applies
    // the backup, and the count falls back to 2, so Cid is gone.
    click(activity, "prefDBOnlineRestore");
    await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
        && ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
    ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, publishers());
  }

  @Test
  public void deleteAllRemovesTheBackupsFromTheServer() throws Exception {
    Activity activity = signInDefaultAccount();
    click(activity, "prefDBOnlineBackup");
    await(() -> backups(ANN).length == 1);

    // Clearing asks for confirmation first; its positive button starts the deletion, and the wait
    // ends when the account's folder holds no backup file.
    click(activity, "prefDBOnlineBackupClear");
    ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
    await(() -> backups(ANN).length == 0);
  }

  @Test
  public void offlineWriteQueuesTheUploadAndTheWorkerUploads() throws Exception {
    // getInstance throws IllegalStateException while WorkManager is not yet initialized; only then
    // is it started through the startup provider.
    try {
      WorkManager.getInstance(context);
    } catch (IllegalStateException notYet) {
      Robolectric.setupContentProvider(InitializationProvider.class); // starts WorkManager as the manifest does
    }
    signInDefaultAccount();
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // The current network is kept for later, then cleared so the device looks offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);

    addPublisher("Ann"); // a write with automatic backup on
    // Advances the main looper three seconds so the write's backup handling runs; offline, it must
    // leave a backup@ann file in the app's files, exactly one enqueued job tagged Backup, and
    // nothing on the server.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    File pending = new File(context.getFilesDir(), "backup@ann");
    assertTrue(pending.exists());
    List<WorkInfo> queued = WorkManager.getInstance(context).getWorkInfosByTag("Backup").get();
    assertEquals(1, queued.size());
    assertEquals(WorkInfo.State.ENQUEUED, queued.get(0).getState());
    assertEquals(0, backups(ANN).length);

    // the network is back: WorkManager creates the worker through its factory and runs it
    shadowOf(connectivity).setActiveNetworkInfo(network);
    // The parameters take the queued job's id and tags; Runnable::run as executor runs the
    // worker's background work on this thread.
    WorkerParameters parameters = new WorkerParameters(queued.get(0).getId(), Data.EMPTY, queued.get(0).getTags(),
        new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
    ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
        .createWorkerWithDefaultFallback(context, UploadWorker.class.getName(), parameters);
    // get() blocks until the worker finishes; success must leave one backup on the server and
    // remove the pending file.
    assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
    assertEquals(1, backups(ANN).length);
    assertFalse(pending.exists());
  }

  @Test
  public void backUpWithoutAnAccountAsksToSignInAndUploadsNothing() throws Exception {
    // No account is set, so the backup click must start the sign-in screen instead of uploading.
    Activity activity = openOnlineSettings();
    click(activity, "prefDBOnlineBackup");
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertNotNull(started);
    // Cancelling sign-in must leave the default account empty and upload nothing.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("", DriveBackup.getDefaultAccountName(context));
    assertEquals(0, backups(ANN).length);
  }

  /**
   * The period the calendar e-mail covers: today's date plus Option 1, the month period type.
   */
  private static final Bundle MONTH = new Bundle();

  static {
    // Runs after MONTH is created, since static fields and static blocks initialize in textual
    // order.
    com.service.common.DateUtils.today().saveToBundle(MONTH);
    MONTH.putInt("Option", 1); // the month
  }

  /** Fills in the sender of the calendar e-mail dialog now showing and returns its OK button. */
  private static View fillSender() {
    // Reads the dialog the calendar e-mail code has just shown, fills its emailFrom field, and
    // returns the OK button so the caller chooses when to send.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.emailFrom)).setText("me@gmail.com");
    return dialog.getButton(Dialog.BUTTON_POSITIVE);
  }

  /** The number of calendar events each recipient got in the .ics attached to the messages on the server. */
  private Map<String, List<Integer>> received() throws Exception {
    Map<String, List<Integer>> events = new HashMap<>();
    // Each file is parsed as one MIME message, whose second part (index 1) must be the
    // Calendar.ics attachment.
    for (File eml : server.sentFolder("me@gmail.com").listFiles()) {
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(eml));
      BodyPart ics = ((MimeMultipart) message.getContent()).getBodyPart(1);
      assertEquals("Calendar.ics", ics.getFileName());
      String text = new String(ics.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Splitting on BEGIN:VEVENT gives one piece more than there are events, so 3 events give 4
      // pieces and a count of 3; counts are grouped by the first To address, in listing order.
      events.computeIfAbsent(message.getRecipients(Message.RecipientType.TO)[0].toString(), k -> new ArrayList<>())
          .add(text.split("BEGIN:VEVENT").length - 1);
    }
    return events;
  }

  @Test
  public void calendarEmailSendsEachPersonTheirAssignmentsAsIcsAndStopEndsARun() throws Exception {
    long ann = addPublisher("Ann", "ann.smith@gmail.com");
    long bob = addPublisher("Bob", "bob.smith@gmail.com");
    long cid = addPublisher("Cid"); // no e-mail address: gets no message
    // Ann is chairman on the 6th and 20th and closing prayer on the 20th, three assignments; Bob
    // is prayer on the 6th and chairman on the 13th, two; Cid, chairman on the 27th, has no
    // address.
    addMidweek(6, ann, bob);
    addMidweek(13, bob, null);
    addMidweek(20, ann, ann);
    addMidweek(27, cid, null);
    context.getSharedPreferences("meeting", Context.MODE_PRIVATE).edit().putBoolean("PROFILE_LMMO", true).commit();
    // the publishers list's menu item opens the list to check the people; its button sends
    StudentListActivity list = Robolectric.buildActivity(StudentListActivity.class).setup().get();
    list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calendar_email));
    // The menu item started a second StudentListActivity; that intent is taken from the first
    // activity and run for real.
    StudentListActivity activity = Robolectric.buildActivity(StudentListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    ListView people = activity.findViewById(android.R.id.list);
    // Waits for the list to fill: the three publishers plus any heading row.
    await(() -> people.getCount() >= 3);
    for (int i = 0; i < people.getCount(); i++) people.setItemChecked(i, people.getItemIdAtPosition(i) > 0); // not the heading
    // The floating button sends for the checked people and shows the sender dialog.
    activity.findViewById(R.id.fab).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    fillSender().performClick();

    File sent = server.sentFolder("me@gmail.com");
    // Two messages, one each for Ann and Bob, since Cid has no address.
    await(() -> sent.list() != null && sent.list().length == 2);
    // Ann gets 3 events and Bob 2, matching the meetings added above.
    assertEquals(Arrays.asList(3), received().get("ann.smith@gmail.com"));
    assertEquals(Arrays.asList(2), received().get("bob.smith@gmail.com"));

    // the finished run takes its fragment away; a second run, stopped from the notification's action
    // before it starts, sends only the first person his
    await(() -> activity.getSupportFragmentManager().findFragmentByTag("appfile_fragment") == null);
    // A second run for the same month and for Ann and Bob, their ids joined by a comma, under the
    // tag the finished run cleared.
    activity.getSupportFragmentManager().beginTransaction()
        .add(new CalendarEmailFragment(MONTH, ann + "," + bob), "appfile_fragment").commitNow();
    View ok = fillSender();
    // The stop action is broadcast to AlarmReceiver before OK is pressed; the idle delivers it.
    context.sendBroadcast(new Intent(context, AlarmReceiver.class).addCategory(Intent.CATEGORY_DEFAULT).setAction("com.service.stop.email"));
    shadowOf(Looper.getMainLooper()).idle();
    ok.performClick();
    // Only one new message may arrive; the one-second sleep gives a further message time to
    // appear, and the counts show the new one went to Ann, again with 3 events.
    await(() -> sent.list().length == 3);
    Thread.sleep(1000);
    assertEquals(Arrays.asList(3, 3), received().get("ann.smith@gmail.com"));
    assertEquals(Arrays.asList(2), received().get("bob.smith@gmail.com"));
  }
}
