/*
 * Drives import, export, backup, restore, the file browser and the backup agent end to end through
 * the settings screens. A ContentProvider registered under "test.folder" serves a document tree
 * from a temporary directory, so the app's document-picker code reads and writes real files. setUp
 * registers that provider, takes a persistable grant on the tree, grants READ_CONTACTS and resets
 * the FileProvider cache. The helpers click preferences, answer dialogs and idle the main looper
 * after each step; importFile also waits for the import's progress dialog to close. Each test
 * opens databases through db() and closes them before the app code touches the file again.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import app.cursorlist.SecurityApplication;
import app.cursorlist.StringIds;
import app.db.DatabaseAdapter;
import app.share.FileUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.FileListActivity;
import com.service.common.FileListFragment;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.preferences.ImportPreference;
import data.Workbook;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Import of sheets and JWPUB files, local backup and restore, the file browser and the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class ImportBackupJobsTest {
  /**
   * Document ids under this tree take the form "root/<name>".
   */
  private static final String TREE = "content://test.folder/tree/root";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Application app;

  /** A picked folder (the storage access framework's tree) served from a plain directory. */
  public static class FolderProvider extends ContentProvider {
    /**
     * Set in setUp to a new folder for each test; every URI resolves against it.
     */
    static File root;

    /**
     * A bare tree URI, with fewer than four path segments, uses the tree id; any other URI uses
     * its document id. The id "root" is the folder itself; otherwise the first 5 characters
     * ("root/") are dropped, so "root/kinds.xlsx" maps to kinds.xlsx inside the folder.
     */
    private static File fileOf(Uri uri) {
      String id = DocumentsContract.isTreeUri(uri) && uri.getPathSegments().size() < 4
          ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
      return id.equals("root") ? root : new File(root, id.substring(5));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(projection);
      File f = fileOf(uri);
      // A URI ending in "children" lists every file in the folder, one row each; any other URI
      // gives a single row for the file it names.
      for (File child : uri.getLastPathSegment().equals("children") ? f.listFiles() : new File[] {f}) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
          String col = projection[i];
          // Each requested column is filled from the file; columns it does not know stay null.
          row[i] = col.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? "root/" + child.getName()
              : col.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? child.getName()
              : col.equals(DocumentsContract.Document.COLUMN_LAST_MODIFIED) ? (Object) child.lastModified()
              : col.equals(DocumentsContract.Document.COLUMN_MIME_TYPE) ? getType(Uri.fromFile(child))
              : col.equals(DocumentsContract.Document.COLUMN_SIZE) ? (Object) child.length() : null;
        }
        c.addRow(row);
      }
      return c;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      // Creating a document only builds its URI under the parent tree; the file comes into being
      // when openFile opens it for writing.
      Uri parent = extras.getParcelable("uri");
      String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
      Bundle out = new Bundle();
      out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, "root/" + name));
      return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // parseMode turns "w" into create-and-truncate, so a write creates the file.
      return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
      // The MIME type comes from the extension alone: xlsx gives the spreadsheet type and
      // everything else gives octet-stream.
      String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      return ext.equals("xlsx") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
          : "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    FolderProvider.root = tmp.newFolder("picked");
    Robolectric.setupContentProvider(FolderProvider.class, "test.folder");
    // The persistable grant makes the app treat the tree as a folder the user has already picked.
    app.getContentResolver().takePersistableUriPermission(Uri.parse(TREE),
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    // FileProvider keeps the roots of the first test that used it, and each test has its own data folder
    ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
  }

  private static Uri document(String name) {
    return DocumentsContract.buildDocumentUriUsingTree(Uri.parse(TREE), "root/" + name);
  }

  private static void idle() {
    // Runs every task queued on the main looper, so posted work and dialog callbacks complete
    // before the next check.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private MainPreferencesBase openSettings(String section) {
    // Opens the settings activity on the given section, as the app's own intent would.
    return Robolectric.buildActivity(MainPreferencesBase.class,
        PreferenceBase.getIntentPreference(section, app, MainPreferencesBase.class)).setup().get();
  }

  private static void click(MainPreferencesBase screen, String key) {
    Preference p = ((PreferenceFragment) screen.mPreference).findPreference(key);
    // Calls the click listener directly, then drains the main looper so any started picker or
    // dialog is in place.
    p.getOnPreferenceClickListener().onPreferenceClick(p);
    idle();
  }

  /** Picks the file in the import screen, confirms the dialog and waits for the import thread. */
  private void importFile(Uri picked) throws InterruptedException {
    MainPreferencesBase screen = openSettings("PREFS_IMPORT");
    click(screen, "prefImportTables");
    Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    idle();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Dialog progress = ShadowDialog.getLatestDialog();
    // Polls for up to 2000 × 10 ms, about 20 seconds, because the import runs on another thread
    // and posts its results back to the main looper.
    for (int i = 0; i < 2000 && progress.isShowing(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertFalse(progress.isShowing());
  }

  private MeetingScheduleDatabase db() {
    // A new instance on every call; each caller closes it before the app opens the file again.
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(app, false);
    db.setDefaultOrder();
    return db;
  }

  private void freshDatabase() {
    ((SecurityApplication) app).releaseDatabase();
    assertTrue(SQLiteDatabase.deleteDatabase(DatabaseAdapter.getDatabaseFile(app)));
  }

  private static int count(MeetingScheduleDatabase db, String sql) {
    Cursor c = db.rawQuery(sql);
    int n = c.getCount();
    c.close();
    return n;
  }

  @Test
  public void readyToImportPublishersImportBackIntoAFreshDatabase() throws Exception {
    MeetingScheduleDatabase db = db();
    // A service group named North, which is assigned to Ann.
    long north = db.insertServiceGroup("North");
    db.savePublisher(0, "Ann", "Lee", null, null, false, 1, 100, 1, 100, 0, 1, north, 1, 0, 0, 0, 0,
        new SimpleDate(), new SimpleDate(), null, null, "door to door");
    db.savePublisher(0, "Bob", "Ray", null, null, true, 1, 50, 0, 100, 0, 0, 0, 0, 1, 1, 0, 0,
        new SimpleDate(), new SimpleDate(), null, null, null);
    db.savePublisher(0, "Cy", "Day", null, null, false, 0, 100, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0,
        new SimpleDate(), new SimpleDate(), null, null, null); // unbaptized: no status flag in the sheet
    db.close();
    Activity list = Robolectric.buildActivity(Activity.class).setup().get();
    Workbook workbook = new Workbook();
    // Fills the workbook with the publisher list, using group selection -2.
    assertTrue(ScheduleListFragment2.runImport(workbook, list, ScheduleListFragment2.ScheduleMode.Publishers, null,
        new AppUtils.GroupSelection(-2), 0, null));
    // Points the export at the picked tree, so the ready-to-import file lands in the temporary
    // folder.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefExportXlsUri", TREE).commit();
    ImportPreference.sendReadyToImport(FileUtils.ShareAction.Share, list, workbook, FileUtils.getFileForExport(list),
        8501, "Publishers", "2024", 0);
    assertNotNull(shadowOf(list).getNextStartedActivity());
    // Exactly one file is written, and that file is imported back.
    String[] written = FolderProvider.root.list();
    assertEquals(1, written.length);

    freshDatabase();
    importFile(document(written[0]));

    db = db();
    Cursor c = db.rawQuery("SELECT FirstName, LastName, SexMF, servicegroups.Name, Notes, Transport, Status,"
        + " Pioneer, FieldServiceMeetingFrequency FROM students"
        + " LEFT JOIN servicegroups ON servicegroups._id = students.idGroup ORDER BY FirstName");
    assertEquals(3, c.getCount());
    c.moveToFirst();
    assertEquals("Ann", c.getString(0));
    assertEquals("Lee", c.getString(1));
    assertEquals("North", c.getString(3));
    assertEquals("door to door", c.getString(4));
    assertEquals(1, c.getInt(5)); // the transport column sits between metropolitan and sex
    // Ann comes back with status 2; Bob comes back as a man with status 3, pioneer 1 and frequency
    // 50.
    assertEquals(2, c.getInt(6));
    c.moveToNext();
    assertEquals("Bob", c.getString(0));
    assertEquals(1, c.getInt(2));
    assertEquals(3, c.getInt(6));
    assertEquals(1, c.getInt(7));
    assertEquals(50, c.getInt(8));
    c.moveToNext();
    assertEquals(1, c.getInt(6)); // Cy comes back a publisher, not a student
    c.close();
    db.close();
  }

  @Test
  public void jwpubTalkListImportsItsTalks() throws Exception {
    // Builds the package the importer expects: an outer zip holding a manifest entry and a
    // "contents" entry, which is itself a zip containing the SQLite talk list.
    File talks = new File(tmp.getRoot(), "S-34_E.db");
    SQLiteDatabase s34 = SQLiteDatabase.openOrCreateDatabase(talks, null);
    s34.execSQL("CREATE TABLE Document (DocumentId INTEGER, Title TEXT)");
    // A number, a dot and a non-breaking space lead the title; the importer keeps the number and
    // strips the prefix from the title.
    s34.execSQL("INSERT INTO Document VALUES (0, '1.\u00a0How Well Do You Know God?')");
    s34.execSQL("INSERT INTO Document VALUES (1, '2. Are You Enjoying Life?')");
    // This title has no leading number.
    s34.execSQL("INSERT INTO Document VALUES (9, 'Special talk')");
    s34.close();
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    ZipOutputStream inner = new ZipOutputStream(contents);
    inner.putNextEntry(new ZipEntry("S-34_E.db"));
    inner.write(Files.readAllBytes(talks.toPath()));
    inner.close();
    ZipOutputStream outer = new ZipOutputStream(new FileOutputStream(new File(FolderProvider.root, "S-34_E.jwpub")));
    outer.putNextEntry(new ZipEntry("manifest.json"));
    outer.putNextEntry(new ZipEntry("contents"));
    outer.write(contents.toByteArray());
    outer.close();

    importFile(document("S-34_E.jwpub"));

    MeetingScheduleDatabase db = db();
    Cursor c = db.rawQuery("SELECT Number, Title FROM publictalks ORDER BY Number");
    assertEquals(3, c.getCount());
    c.moveToFirst();
    assertEquals(1, c.getInt(0));
    assertEquals("How Well Do You Know God?", c.getString(1));
    c.moveToLast();
    assertEquals(10, c.getInt(0)); // no number in the title: DocumentId + 1
    assertEquals("Special talk", c.getString(1));
    c.close();
    db.close();
  }

  @Test
  public void eachSheetOfAWorkbookGoesToTheImportOfItsKindInSheetOrder() throws Exception {
    Workbook workbook = new Workbook();
    // The sheet name picks which import handles the rows, and the sheets are read in the order
    // they were added.
    Workbook.Sheet.Row row = workbook.addSheetNamed("IMPORT_STUDENTS_MS").addRow();
    row.setString(0, "Eve");
    row.setString(1, "Hart");
    row = workbook.addSheetNamed("IMPORT_ABSENCES_MS").addRow();
    row.setString(0, "Eve Hart");
    row.setString(1, "20240306"); // a packed date
    row.setInt(2, 45367); // a spreadsheet day number: 16 March 2024
    row.setString(3, "trip");
    row = workbook.addSheetNamed("IMPORT_PUBLIC_TALKS_MS").addRow();
    row.setInt(0, 12);
    row.setString(1, "Who Is God?");
    row.setString(2, "Faith");
    row = workbook.addSheetNamed("IMPORT_TASKS_MS").addRow();
    // The task sheet takes its date as a packed integer, 20240306.
    row.setInt(0, 20240306);
    row.setString(1, "Sound");
    row.setString(2, "Eve Hart");
    Workbook.Sheet brothers = workbook.addSheetNamed("IMPORT_BROTHERS_MS");  // no baptized column, no flag set
    brothers.addRow().setString(0, "Dan");
    brothers.addRow().setString(0, "Ned");
    MeetingScheduleDatabase here = db();
    // Dan exists before the import, so the brothers sheet updates him instead of adding him.
    here.savePublisher(0, "Dan", "", null, null, true, 0, 100, 0, 100, 0, 0, 0, 1, 0, 0, 0, 0, null, null, null, null, null);
    here.close();
    FileOutputStream out = new FileOutputStream(new File(FolderProvider.root, "kinds.xlsx"));
    // Writes the workbook as an xlsx package into the picked folder.
    workbook.writePackage(app, out);
    out.close();

    importFile(document("kinds.xlsx"));

    MeetingScheduleDatabase db = db();
    assertEquals(1, count(db, "SELECT _id FROM students WHERE FirstName='Eve'"));
    // The absence runs from the packed 6 March to the day number's 16 March, with its note.
    assertEquals(1, count(db, "SELECT _id FROM absences WHERE YearIni=2024 AND DayIni=6 AND DayEnd=16 AND Notes='trip'"));
    assertEquals(1, count(db, "SELECT publictalks._id FROM publictalks JOIN publictalks_subjects s"
        + " ON s._id=publictalks.idGroup WHERE Number=12 AND s.Name='Faith'"));
    assertEquals(1, count(db, "SELECT b.idStudent FROM tasks_assignments_brothers b JOIN tasks_congregation t"
        + " ON t._id=b.idTask WHERE t.Name='Sound'"));
    assertEquals(1, count(db, "SELECT _id FROM students WHERE FirstName='Dan' AND Status=2"));  // kept baptized
    assertEquals(1, count(db, "SELECT _id FROM students WHERE FirstName='Ned' AND Status=1"));  // a publisher at least
    db.close();
  }

  @Test
  public void siblingAppAsksForTheDataAndGetsACopyOfTheDatabaseThroughTheFileProvider() {
    addPublishers("Ann", "Bob");
    Activity sibling = Robolectric.buildActivity(Activity.class).setup().get();
    // The sibling asks this app for its data; the app puts a copy of the database in its cache as
    // ImportData.imp.
    ImportPreferenceBase.callImport(sibling, app.getPackageName());
    idle();
    File served = new File(app.getCacheDir(), "ImportData.imp");
    SQLiteDatabase copy = SQLiteDatabase.openDatabase(served.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    Cursor c = copy.rawQuery("SELECT _id FROM students", null);
    assertEquals(2, c.getCount());
    c.close();
    copy.close();
    // The loading toast is shown, and the app's own data still has its 2 publishers.
    assertEquals(app.getString(StringIds.messageLoading), ShadowToast.getTextOfLatestToast());
    assertEquals(2, publishers());
  }

  @Test
  public void howToImportExplainsEveryKindAndTheJwpubOneHasNoColumns() {
    MainPreferencesBase screen = openSettings("PREFS_IMPORT");
    StringBuilder all = new StringBuilder();
    // Goes through all 14 import kinds in the how-to chooser, reading the explanation each one
    // shows.
    for (int i = 0; i < 14; i++) {
      click(screen, "prefImportHowTo");
      AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
      choice.getListView().setItemChecked(i, true);
      choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
      // Only kind 7 must lack the bulleted column list; every other kind must include it.
      assertEquals(String.valueOf(i), i == 7, !text.contains("\n \u2022 "));
      all.append(text);
    }
    // the importers read the sex column as a number (nonzero: a man), as the other flags
    assertTrue(all.toString().contains("1 for a man, 0 for a woman") && !all.toString().contains("M for a man"));
  }

  private void addPublishers(String... names) {
    MeetingScheduleDatabase db = db();
    for (String name : names)
      db.savePublisher(0, name, "Lee", null, null, true, 1, 100, 0, 100, 0, 0, 0, 1, 0, 0, 0, 0,
          new SimpleDate(), new SimpleDate(), null, null, null);
    db.close();
  }

  private int publishers() {
    MeetingScheduleDatabase db = db();
    int n = count(db, "SELECT _id FROM students");
    db.close();
    return n;
  }

  /**
   * The backup's name is the salt key and the preference key joined by a dot, inside the picked
   * folder.
   */
  private File backupFile() {
    SecurityApplication application = (SecurityApplication) app;
    return new File(FolderProvider.root, application.getSaltKey() + "." + application.getPreferenceKey());
  }

  @Test
  public void backUpNowToThePickedFolderThenRestoreBringsTheDatabaseBack() {
    addPublishers("Ann", "Bob");
    MainPreferencesBase screen = openSettings("PREFS_LOCALBD");
    // Picking the backup folder must start a tree picker; its result stores TREE as the folder.
    click(screen, "prefDBLocalFolder");
    Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE)));
    idle();
    click(screen, "prefDBLocalBackup");
    assertTrue(backupFile().length() > 0);
    click(screen, "prefDBLocalSend");
    // The send intent wraps the share intent, whose stream is the backup's document URI.
    Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(document(backupFile().getName()), send.getParcelableExtra(Intent.EXTRA_STREAM));

    // Cid is added after the backup, so a restore must bring the count back from 3 to 2.
    addPublishers("Cid");
    assertEquals(3, publishers());
    click(screen, "prefDBLocalRestore");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(2, publishers());
  }

  @Test
  public void automaticBackupWritesTheFileTwoSecondsAfterASave() {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString(LocalBDPreference.KeyPrefDBLocalUriTree, TREE)
        .putBoolean(LocalBDPreference.KeyPrefDBLocalBackupAuto, true).commit();
    addPublishers("Ann");
    // Nothing is written at save time; the backup runs from work posted on the main looper, and 3
    // seconds of looper time are enough for it.
    assertFalse(backupFile().exists());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(backupFile().length() > 0);
  }

  @Test
  public void backupOpenedFromAnotherAppIsRestoredAndAPickedFileThatIsNoBackupIsRefused() throws IOException {
    addPublishers("Ann", "Bob");
    // A copy of the live database file with two publishers, next to a text file that also ends in
    // .bak.
    Files.copy(DatabaseAdapter.getDatabaseFile(app).toPath(), new File(FolderProvider.root, "copy.bak").toPath());
    Files.write(new File(FolderProvider.root, "notes.bak").toPath(), "not a database".getBytes());
    addPublishers("Cid");

    MainPreferencesBase screen = openSettings("PREFS_LOCALBD");
    click(screen, "prefDBLocalSelectFile");
    Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // Confirming the restore of the text file shows the invalid-backup toast and leaves all 3
    // publishers in place.
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("notes.bak")));
    idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(app.getString(StringIds.invalidBackup), ShadowToast.getTextOfLatestToast());
    assertEquals(3, publishers());

    // The manifest routes a VIEW of an octet-stream document to MainActivity.
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(document("copy.bak"), "application/octet-stream");
    assertEquals(MainActivity.class.getName(),
        app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    // Launching with that intent opens a confirm dialog; accepting it restores the copy, leaving 2
    // publishers.
    Robolectric.buildActivity(MainActivity.class, view.setClass(app, MainActivity.class)).setup();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(2, publishers());
  }

  @Test
  public void fileBrowserListsTheFolderSortsByNameOrDateAndReturnsThePick() throws IOException {
    File folder = tmp.newFolder("backups");
    String[] names = {"b.jwpub", "a.jwpub", "c.jwpub", "notes.txt"};
    for (int i = 0; i < names.length; i++) {
      File f = new File(folder, names[i]);
      // Files get sizes of 1 to 4 bytes and modification times of 1, 2, 3 and 4 million ms, so by
      // date the order is b, a, c.
      Files.write(f.toPath(), new byte[i + 1]);
      assertTrue(f.setLastModified(1_000_000L * (i + 1)));
    }
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefFolder", folder.getPath()).commit();
    Intent intent = FileUtils.createFileListIntent(app, null, "prefFolder", null, 512);
    FileListActivity browser = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
    // Gives the browser 300 ms of looper time to list the folder.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    ListView list = browser.findViewById(android.R.id.list);
    // Only the .jwpub files are listed, in name order; notes.txt is left out.
    assertEquals("[a.jwpub, b.jwpub, c.jwpub]", names(list));

    FileListFragment fragment = (FileListFragment) browser.getSupportFragmentManager().findFragmentByTag("files");
    // The first date sort returns true and lists the oldest first. Choosing the same key again
    // returns false and reverses the order to c, a, b.
    assertTrue(fragment.sortBy(FileListActivity.SortOrder.DATA));
    assertEquals("[b.jwpub, a.jwpub, c.jwpub]", names(list));
    assertFalse(fragment.sortBy(FileListActivity.SortOrder.DATA));
    assertEquals("[c.jwpub, a.jwpub, b.jwpub]", names(list));

    // Position 1 of c, a, b is a.jwpub; picking it finishes the browser and returns its absolute
    // path as "FileName".
    list.performItemClick(null, 1, 1);
    assertTrue(browser.isFinishing());
    assertEquals(new File(folder, "a.jwpub").getAbsolutePath(),
        shadowOf(browser).getResultIntent().getStringExtra("FileName"));
  }

  /**
   * Collects only FileEntry items, skipping any other rows the adapter holds.
   */
  private static String names(ListView list) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof FileListFragment.FileEntry) names.add(((FileListFragment.FileEntry) item).name);
    }
    return names.toString();
  }

  @Test
  public void backupAgentIsDeclaredAndItsRestoreDropsStaleUrisAndReArmsTheReminder() throws Exception {
    // The manifest names this class as the application's backup agent.
    assertEquals(MyBackupAgentLocal.class.getName(), app.getPackageManager()
        .getApplicationInfo(app.getPackageName(), 0).backupAgentName);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // Sets the URI-based export and backup settings, the S99 file name, and a plain folder path.
    prefs.edit().putString("prefDBLocalUriTree", TREE).putString("prefExportXlsUri", TREE)
        .putString("prefExportS89FolderUri", TREE).putString("prefExportS99Uri", TREE)
        .putString("prefExportS99", "s99.pdf").putString("prefDBLocalFolder", "/sdcard/backups").commit();
    MyBackupAgentLocal agent = new MyBackupAgentLocal();
    // attachBaseContext is protected, so it is called by reflection to give the agent the
    // application as its context.
    ReflectionHelpers.callInstanceMethod(ContextWrapper.class, agent, "attachBaseContext",
        ReflectionHelpers.ClassParameter.from(Context.class, app));
    agent.onCreate();
    // After a restore, the URI-based keys and the S99 name must be gone and the plain path kept,
    // and a reminder alarm must be scheduled again.
    agent.onRestoreFinished();
    idle();
    for (String key : new String[] {"prefDBLocalUriTree", "prefExportXlsUri", "prefExportS89FolderUri",
        "prefExportS99Uri", "prefExportS99"})
      assertFalse(key, prefs.contains(key));
    assertEquals("/sdcard/backups", prefs.getString("prefDBLocalFolder", null));
    assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
  }
}
