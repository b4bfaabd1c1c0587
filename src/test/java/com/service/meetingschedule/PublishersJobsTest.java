/*
 * Robolectric tests drive the publishers screens end to end. Before each test, all profile flags
 * are saved as on. People and parts are written straight to the database by helpers, and each
 * screen is built through start. Results pass between screens by hand with receiveResult, keyed by
 * the intent each start produced. idle pumps the main looper until no loader of any started
 * activity, or of its added fragments, is running, so names, positionOf and fullName read finished
 * queries. Exports are awaited by polling for the viewer intent; the written workbook is then
 * unzipped and every part parsed as XML.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import java.util.List;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;
import app.cursorlist.CursorListFragment;
import app.db.GroupListAdapter.GroupItem;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.NavigationDrawerFragment;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The publishers area: the people list and its tabs, the person and absence editors, the pickers. */
@RunWith(RobolectricTestRunner.class)
public class PublishersJobsTest {
  /**
   * Tag of the first page of the ViewPager with that view id, built the way FragmentPagerAdapter
   * tags its pages ("android:switcher:" + id + ":" + position). tab() matches it so it gets the
   * first page's ScheduleListFragment2 and not another page's. The same id is passed to
   * findViewById in the tab tests, so both must change together.
   */
  private static final String TAB0 = "android:switcher:2131296487:0";
  /**
   * Every activity built through start, in order; loading() scans all of them. JUnit makes a new
   * test instance for each test method, so this list begins empty in every test.
   */
  private final List<FragmentActivity> started = new ArrayList<>();
  private Application app;

  /**
   * Runs before each test and before any activity is built. start sets up activities at once, so
   * the saved flags must already be in place.
   */
  @Before
  public void allProfiles() {
    app = RuntimeEnvironment.getApplication();
    ScheduleNavigator.ProfilePreferences profiles = new ScheduleNavigator.ProfilePreferences(app);
    // The chained assignment sets all four flags to true before they are saved together.
    profiles.lmmoProfile = profiles.soProfile = profiles.cbeProfile = profiles.ptcProfile = true;
    profiles.saveProfiles(app);
  }

  /** Runs the main looper until the loaders of the started screens have delivered. */
  private void idle() {
    // At most 300 rounds of about 20 ms each, so roughly six seconds. If loaders still run after
    // that, it returns silently and the next assertion fails instead.
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Rounds 0 and 1 never return, even when nothing is loading. This gives loaders that the
      // first idle only kicks off time to register. From round 2 on, it returns as soon as
      // loading() is false.
      if (i > 1 && !loading()) return;
      // The sleep lets background loader threads progress between idles. An interrupt is rethrown
      // unchecked so the test fails rather than hang on.
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  /**
   * True when any started activity that is not destroyed, or any added fragment of it, has a
   * loader still running.
   */
  private boolean loading() {
    for (FragmentActivity activity : started) {
      // Finished screens such as saved editors are skipped, so they never hold idle up.
      if (activity.isDestroyed()) continue;
      if (LoaderManager.getInstance(activity).hasRunningLoaders()) return true;
      // Only added fragments are asked; a fragment that is no longer added cannot be waiting on
      // its loaders.
      for (Fragment f : activity.getSupportFragmentManager().getFragments())
        if (f.isAdded() && LoaderManager.getInstance(f).hasRunningLoaders()) return true;
    }
    return false;
  }

  /**
   * setup() runs create, start and resume with the given intent. The activity is recorded in
   * started before idle, so idle waits for its own loaders too.
   */
  private <T extends FragmentActivity> T start(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    // Must come before idle(); otherwise loading() would not see this activity's loaders.
    started.add(activity);
    idle();
    return activity;
  }

  private StudentListActivity openList(Intent intent) {
    return start(StudentListActivity.class, intent);
  }

  /**
   * Returns the first fragment in FragmentManager order that has the type and the tag; a null tag
   * matches any tag. Returns null when none match, so callers fail with a NullPointerException on
   * first use.
   */
  private static <T extends CursorListFragment> T tab(StudentListActivity list, Class<T> type, String tag) {
    for (Fragment f : list.getSupportFragmentManager().getFragments())
      if (type.isInstance(f) && (tag == null || tag.equals(f.getTag()))) return type.cast(f);
    return null;
  }

  /**
   * Joins the FullName of every person row, each followed by ';'. Example: rows Ann, a heading,
   * Bob give "Ann;Bob;". String.split drops the trailing empty piece, so split(";").length counts
   * the people.
   */
  private static String names(CursorListFragment fragment) {
    ListView lv = fragment.getListView();
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < lv.getCount(); i++) {
      Object o = lv.getItemAtPosition(i);
      // Rows with _id 0 are taken as group headings and left out. Items that are not cursors are
      // skipped.
      if (o instanceof Cursor && ((Cursor) o).getLong(((Cursor) o).getColumnIndex("_id")) != 0) // not a heading
        names.append(((Cursor) o).getString(((Cursor) o).getColumnIndex("FullName"))).append(';');
    }
    return names.toString();
  }

  /**
   * Unlike names, this counts headings in the index, because the result is used as a ListView
   * position. Matching is on the exact FullName. A miss throws with the current names to help
   * diagnosis.
   */
  private static int positionOf(CursorListFragment fragment, String name) {
    ListView lv = fragment.getListView();
    for (int i = 0; i < lv.getCount(); i++) {
      Object o = lv.getItemAtPosition(i);
      if (o instanceof Cursor && name.equals(((Cursor) o).getString(((Cursor) o).getColumnIndex("FullName")))) return i;
    }
    throw new AssertionError(name + " not in " + names(fragment));
  }

  private void click(CursorListFragment fragment, String name) {
    ListView lv = fragment.getListView();
    int pos = positionOf(fragment, name);
    // The row view is built fresh from the adapter. The listener receives that view, the position
    // and the adapter's row id, as a real tap would.
    lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
    // Lets the click's handler run and any reload or started screen finish loading.
    idle();
  }

  /** The list's add button opens the editor; the name is typed and saved; the result goes back to the list. */
  private long addWithFab(StudentListActivity list, String first, String last, boolean male) {
    list.findViewById(R.id.toolbarFabId).performClick();
    // getNextStartedActivity consumes the intent, so each later call sees only starts made after
    // this one.
    Intent add = shadowOf(list).getNextStartedActivity();
    assertEquals(StudentDetailSaveActivity.class.getName(), add.getComponent().getClassName());
    StudentDetailSaveActivity save = start(StudentDetailSaveActivity.class, add);
    ((EditText) save.findViewById(R.id.firstNameEdit)).setText(first);
    ((EditText) save.findViewById(R.id.lastNameEdit)).setText(last);
    ((CompoundButton) save.findViewById(R.id.sexSwitch)).setChecked(male);
    // Saving goes through the menu item, the same path as the toolbar's save action.
    save.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
    assertTrue(save.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
    // Hands the editor's result back to the list as the answer to the add intent; the list
    // reloads, hence idle.
    shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(save).getResultIntent());
    idle();
    // The new person's id comes from the result's _id extra, which is 0 when the extra is absent.
    return shadowOf(save).getResultIntent().getLongExtra("_id", 0);
  }

  private Intent listIntent() {
    return new Intent(app, StudentListActivity.class);
  }

  @Test
  public void homeOpensListWhereTwoAddedPublishersShow() throws Exception {
    MainActivity home = start(MainActivity.class, new Intent(app, MainActivity.class));
    home.onOptionsItemSelected(new RoboMenuItem(R.id.home_publishers));
    StudentListActivity list = openList(shadowOf(home).getNextStartedActivity());
    LayerDrawable addButton = (LayerDrawable) list.findViewById(R.id.toolbarFabId).getBackground();
    assertTrue(addButton.getDrawable(3) instanceof BitmapDrawable); // its add icon's placeholder, on top of the disc
    long ann = addWithFab(list, "Ann", "Smith", false);
    long bob = addWithFab(list, "Bob", "Jones", true);
    // Both ids must be positive, and the later add must get the larger id.
    assertTrue(ann > 0 && bob > ann);
    String shown = names(tab(list, ScheduleListFragment2.class, TAB0));
    assertTrue(shown, shown.contains("Ann") && shown.contains("Bob"));

    // Export > Details: a well-formed sheet whose formulas close and whose gender column is right
    list.onOptionsItemSelected(new RoboMenuItem(R.id.action_details));
    // The details export runs in the background; exported waits for its viewer intent before the
    // file is read.
    String sheet = workbookText(list, exported(list));
    // At least one closed formula element must appear; workbookText has already checked that each
    // part parses.
    assertTrue(sheet, sheet.contains("</f>"));
    // indexOf returns -1 when a word is missing. So this holds only if the first "Female" lies
    // after Ann's name and before Bob's.
    assertTrue(sheet, sheet.indexOf("Female") > sheet.indexOf("Ann") && sheet.indexOf("Female") < sheet.indexOf("Bob"));
  }

  @Test
  public void tapOpensThePersonAndContextEditSavesTheChange() {
    StudentListActivity list = openList(listIntent());
    long id = addWithFab(list, "Carl", "Brown", true);
    ScheduleListFragment2 all = tab(list, ScheduleListFragment2.class, TAB0);
    // The list shows names in its own format, so the exact text is looked up by the first name.
    String carl = fullName(all, "Carl");
    click(all, carl);
    Intent detail = shadowOf(list).getNextStartedActivity();
    assertEquals(StudentDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals(id, detail.getLongExtra("_id", 0));
    // A past part is stored before the person screen is built, so its assignments page has exactly
    // one row to load.
    part(id, 0L);
    StudentDetailActivity person = start(StudentDetailActivity.class, detail);
    assertFalse(person.isFinishing());
    androidx.viewpager.widget.PagerAdapter pages = ((ViewPager) person.findViewById(R.id.content)).getAdapter();
    assertEquals("Details|Assignments", pages.getPageTitle(0) + "|" + pages.getPageTitle(2)); // the person, the parts list
    ((ViewPager) person.findViewById(R.id.content)).setCurrentItem(2);
    // Selecting page 2 creates the assignments fragment; idle lets its loader deliver before the
    // count.
    idle();
    // Stays null if the pager made no AssignmentListFragment; the count below then throws.
    AssignmentListFragment parts = null;
    for (Fragment f : person.getSupportFragmentManager().getFragments())
      if (f instanceof AssignmentListFragment) parts = (AssignmentListFragment) f;
    assertEquals(1, parts.getListAdapter().getCount());
    ((ViewPager) person.findViewById(R.id.content)).setCurrentItem(0);
    // The edit menu on the person page must start the editor for the same id.
    person.onOptionsItemSelected(new RoboMenuItem(R.id.menuEditData));
    Intent editor = shadowOf(person).getNextStartedActivity();
    assertEquals(StudentDetailSaveActivity.class.getName(), editor.getComponent().getClassName());
    assertEquals(id, editor.getLongExtra("_id", 0));

    // The context menu for the row must offer item id 11. Selecting it on the list then starts the
    // editor checked below.
    assertTrue(longPress(all, carl).contains(11));
    list.onContextItemSelected(new RoboMenuItem(11));
    Intent edit = shadowOf(list).getNextStartedActivity();
    StudentDetailSaveActivity save = start(StudentDetailSaveActivity.class, edit);
    EditText first = save.findViewById(R.id.firstNameEdit);
    assertEquals("Carl", first.getText().toString());
    first.setText("Charles");
    save.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
    assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
    // Read straight from the database with no idle. The save must therefore be written by the time
    // the menu handler returns.
    assertEquals("Charles", field(id, "FirstName"));
  }

  @Test
  public void drawerFilterSearchAndSortChangeTheList() {
    person("Dan", "Abel", true, null);
    person("Ann", "Young", false, null);
    person("Bea", "Zorn", false, null);
    StudentListActivity list = openList(listIntent());
    ScheduleListFragment2 all = tab(list, ScheduleListFragment2.class, TAB0);
    // Three people and no headings, since names() leaves headings out.
    assertEquals(3, names(all).split(";").length);

    NavigationDrawerFragment drawer = null;
    for (Fragment f : list.getSupportFragmentManager().getFragments())
      if (f instanceof NavigationDrawerFragment) drawer = (NavigationDrawerFragment) f;
    ListView items = (ListView) drawer.getView();
    // The drawer item is found by id -20. performItemClick gets no view, only that item's position
    // and id.
    int brothers = drawer.getPositionById(-20);
    items.performItemClick(null, brothers, -20);
    idle();
    // After that item, only Dan's row remains.
    assertEquals(fullName(all, "Dan") + ";", names(all));
    // The item with id 0 is chosen next; the search and sort checks below need all three people
    // listed again.
    items.performItemClick(null, drawer.getPositionById(0), 0);
    idle();

    Menu menu = shadowOf(list).getOptionsMenu();
    SearchView search =
        (SearchView) menu.findItem(R.id.searchItemId).getActionView();
    // Submitting the query leaves only the row whose name contains it.
    search.setQuery("Zorn", true);
    idle();
    assertEquals(fullName(all, "Bea") + ";", names(all));
    // Submitting an empty query brings the full list back before sorting.
    search.setQuery("", true);
    idle();

    // Options item id 12 is the sort the test uses. Its first selection puts the name containing
    // Abel first.
    MenuItem byLastName = menu.findItem(12);
    list.onOptionsItemSelected(byLastName);
    idle();
    assertTrue(names(all), names(all).startsWith(fullName(all, "Abel")));
    list.onOptionsItemSelected(byLastName); // the checked sort again turns it round
    idle();
    assertTrue(names(all), names(all).startsWith(fullName(all, "Zorn")));
  }

  @Test
  public void absenceRecordedWithThePickerShowsInTheAbsencesTab() throws Exception {
    long gus = person("Gus", "Hill", true, null);
    StudentListActivity list = openList(listIntent());
    Menu menu = shadowOf(list).getOptionsMenu();
    ((ViewPager) list.findViewById(2131296487)).setCurrentItem(3);
    idle();
    // the tab's own export menu holds its absences export
    assertTrue(menu.findItem(R.id.menu_absences_first).isVisible());
    assertNotNull(menu.findItem(R.id.menu_absences_first).getSubMenu().findItem(R.id.menu_export_extra2));
    // With that page current, the same toolbar button starts the absence editor rather than the
    // person editor.
    list.findViewById(R.id.toolbarFabId).performClick();
    Intent add = shadowOf(list).getNextStartedActivity();
    AbsenceDetailSave absence = start(AbsenceDetailSave.class, add);

    // the name field's search button picks the person from the list
    ((EditTextAutoComplete) absence.findViewById(R.id.nameValue)).invokeClickSearch();
    // The picker is the list activity again, started by the name field for a result.
    Intent pick = shadowOf(absence).getNextStartedActivity();
    StudentListActivity picker = openList(pick);
    ScheduleListFragment2 people = tab(picker, ScheduleListFragment2.class, TAB0);
    click(people, fullName(people, "Gus"));
    // A single tap in pick mode finishes the picker with the person's _id in its result.
    assertTrue(picker.isFinishing());
    assertEquals(gus, shadowOf(picker).getResultIntent().getLongExtra("_id", 0));
    shadowOf(absence).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

    EditTextDate from = absence.findViewById(R.id.startDateValue);
    EditTextDate to = absence.findViewById(R.id.endDateValue);
    // The end is set before the start, so the first OK must leave the editor open.
    from.setDate(new SimpleDate(2030, 0, 10));
    to.setDate(new SimpleDate(2030, 0, 5));
    absence.onOptionsItemSelected(new RoboMenuItem(R.id.menuOk));
    assertFalse("an end before the start is refused", absence.isFinishing());
    to.setDate(new SimpleDate(2030, 0, 20));
    absence.onOptionsItemSelected(new RoboMenuItem(R.id.menuOk));
    assertTrue(absence.isFinishing());
    // The saved absence goes back to the list, whose absences page then reloads.
    shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(absence).getResultIntent());
    idle();
    // A null tag takes the first ScheduleListFragment3 on any page.
    ScheduleListFragment3 absences = tab(list, ScheduleListFragment3.class, null);
    assertTrue(names(absences), names(absences).contains("Gus"));

    // a tap opens the absence again; share sends its text
    click(absences, fullName(absences, "Gus"));
    // The tap starts the absence editor with the stored absence, so the name field is filled in.
    AbsenceDetailSave open = start(AbsenceDetailSave.class, shadowOf(list).getNextStartedActivity());
    assertEquals(fullName(absences, "Gus"), ((EditTextAutoComplete) open.findViewById(R.id.nameValue)).getText().toString());
    open.onOptionsItemSelected(new RoboMenuItem(R.id.menuShare));
    Intent share = shadowOf(open).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(fullName(absences, "Gus")));
    // the item that deletes the absence says so
    Menu items = new org.robolectric.fakes.RoboMenu(open);
    // A fresh RoboMenu is filled through onCreateOptionsMenu, so the item titles can be read as
    // the screen would set them.
    open.onCreateOptionsMenu(items);
    assertTrue(items.findItem(R.id.menuSave).getTitle().toString().startsWith("Delete"));

    // Export > Absences writes each absence's person and dates
    list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export_extra2));
    String sheet = workbookText(list, exported(list));
    // The expected dates use the default locale's short format. The check therefore holds only if
    // the export writes dates in that same format.
    java.text.DateFormat date = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
    assertTrue(sheet, sheet.contains(fullName(absences, "Gus"))
        && sheet.contains(date.format(new java.util.GregorianCalendar(2030, 0, 10).getTime()))
        && sheet.contains(date.format(new java.util.GregorianCalendar(2030, 0, 20).getTime())));
  }

  @Test
  public void checkedRowsGetARoleAndAnSms() {
    // The helper stores each phone as "555" plus the first name; the SMS check below relies on
    // that.
    long hal = person("Hal", "King", true, "hal@example.org");
    long ida = person("Ida", "Lane", false, "ida@example.org");
    long jon = person("Jon", "Moss", true, "jon@example.org");
    long cid = person("Cid", "Young", true, null);
    StudentListActivity list = openList(listIntent());
    // The select item starts a second list activity in which rows can be checked.
    list.onOptionsItemSelected(shadowOf(list).getOptionsMenu().findItem(R.id.menuItemSelect));
    Intent multi = shadowOf(list).getNextStartedActivity();
    StudentListActivity select = openList(multi);
    ScheduleListFragment2 all = tab(select, ScheduleListFragment2.class, TAB0);
    // Rows are checked straight on the ListView; Jon's row is left unchecked.
    all.getListView().setItemChecked(positionOf(all, fullName(all, "Hal")), true);
    all.getListView().setItemChecked(positionOf(all, fullName(all, "Ida")), true);
    all.getListView().setItemChecked(positionOf(all, fullName(all, "Cid")), true); // no e-mail

    // The action button opens a dialog of options, and pickOption taps the one with the given
    // title.
    select.findViewById(R.id.fab).performClick();
    pickOption(select.getString(R.string.bible_reading));
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // Each checked person gets "1" in the column, Cid included; Jon keeps "0". Values read back as
    // strings.
    assertEquals("1", field(hal, "BibleReading"));
    assertEquals("1", field(ida, "BibleReading"));
    assertEquals("0", field(jon, "BibleReading"));
    assertEquals("1", field(cid, "BibleReading"));

    select.findViewById(R.id.fab).performClick();
    pickOption(select.getString(R.string.phone_cell));
    Intent sms = shadowOf(select).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, sms.getAction());
    // The smsto: address lists the checked people's numbers. "555Cid;" shows that Cid, who has no
    // e-mail, is still included and followed by a separator.
    assertTrue(sms.getDataString(), sms.getDataString().startsWith("smsto:") && sms.getDataString().contains("555Cid;"));

    select.findViewById(R.id.fab).performClick();
    pickOption(select.getString(R.string.Email));
    Intent mail = shadowOf(select).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    // Only people with an e-mail are addressed, in list order, so Cid is dropped.
    assertEquals("[hal@example.org, ida@example.org]",
        java.util.Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
  }

  @Test
  public void newServiceGroupShowsTakesMembersAndFiltersThePublishers() throws Exception {
    long ann = person("Ann", "Smith", false, null);
    long bob = person("Bob", "Jones", true, null);
    // Bob's Status is set to 4 directly. The drawer item -240 later shows only him, and the export
    // is expected to mark him with E.
    ContentValues elder = new ContentValues();
    elder.put("Status", 4);
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(app, false);
    db.setDefaultOrder();
    db.updateStudent2(bob, elder);
    db.close();
    person("Cid", "Young", true, null);
    StudentListActivity list = openList(listIntent());
    ((ViewPager) list.findViewById(2131296487)).setCurrentItem(1);
    idle();
    ScheduleListFragment2 publishers = tab(list, ScheduleListFragment2.class, "android:switcher:2131296487:1");
    String annName = fullName(publishers, "Ann"), bobName = fullName(publishers, "Bob"), cidName = fullName(publishers, "Cid");
    // The service groups item opens a dialog. Its positive button leads to the group editor dialog
    // used below.
    list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_service_groups));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) child(editor.findViewById(R.id.txtMessage).getParent(), EditText.class)).setText("North");
    pickMember(list, editor, cidName); // the new group's "select members" picks Cid, then OK saves the group
    assertTrue("the editor keeps the typed name", editor.isShowing());
    editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The group's id is read back by its name. Long.parseLong throws NumberFormatException if no
    // row was saved.
    long north = Long.parseLong(firstColumn("SELECT _id FROM servicegroups WHERE Name='North'"));
    NavigationDrawerFragment drawer = null;
    for (Fragment f : list.getSupportFragmentManager().getFragments())
      if (f instanceof NavigationDrawerFragment) drawer = (NavigationDrawerFragment) f;
    assertTrue("the new group shows in the drawer", drawer.getPositionById(north) >= 0);

    // the group list shows again: the group's "select members" picks Ann
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    idle();
    pickMember(list, (AlertDialog) ShadowDialog.getLatestDialog(), annName);
    // Ann's idGroup must now hold the new group's id.
    assertEquals(String.valueOf(north), field(ann, "idGroup"));
    assertEquals("The selected items were added", ShadowToast.getTextOfLatestToast());

    // the drawer's group shows its member, "None" the others; "Group by" (on at first) heads each group
    ListView items = (ListView) drawer.getView();
    // Choosing the new group in the drawer filters the publishers page.
    items.performItemClick(null, drawer.getPositionById(north), north);
    idle();
    // With the group chosen, Ann and Cid are listed, in that order.
    assertEquals(annName + ";" + cidName + ";", names(publishers));
    click(publishers, annName); // her page names her group
    StudentDetailActivity page = start(StudentDetailActivity.class, shadowOf(list).getNextStartedActivity());
    // The person page opened from the filtered list shows the group's name.
    assertEquals("Service group: North", ((TextView) page.findViewById(R.id.txtGroupDesc)).getText().toString());
    // The drawer item -240 leaves only Bob.
    items.performItemClick(null, drawer.getPositionById(-240), -240);
    idle();
    assertEquals(bobName + ";", names(publishers));
    // Id 0 again shows everyone, grouped; rows with _id 0 are the headings counted next.
    items.performItemClick(null, drawer.getPositionById(0), 0);
    idle();
    int headings = 0;
    for (int i = 0; i < publishers.getListView().getCount(); i++) {
      Object row = publishers.getListView().getItemAtPosition(i);
      if (row instanceof Cursor && ((Cursor) row).getLong(((Cursor) row).getColumnIndex("_id")) == 0) headings++;
    }
    // Exactly two heading rows are expected for the people now in the list.
    assertEquals(2, headings);

    // Export > All lists: the groups side by side, the elder marked with the first letter of "Elder"
    list.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_all));
    String sheet = workbookText(list, exported(list));
    // ">E<" matches the letter as the whole text of a cell.
    assertTrue(sheet, sheet.contains("North") && sheet.contains(">E<"));
  }

  /** The group editor's "select members" picks the person; the picker's result goes back to the list. */
  private void pickMember(StudentListActivity list, AlertDialog editor, String name) {
    // The editor's "select members" Button sits next to txtMessage and starts the picker from the
    // list.
    child(editor.findViewById(R.id.txtMessage).getParent(), Button.class).performClick();
    Intent pick = shadowOf(list).getNextStartedActivity();
    StudentListActivity select = openList(pick);
    // A null tag takes whichever ScheduleListFragment2 the picker has first.
    ScheduleListFragment2 people = tab(select, ScheduleListFragment2.class, null);
    people.getListView().setItemChecked(positionOf(people, name), true);
    select.findViewById(R.id.fab).performClick();
    // The picker's result goes to the list, not to the dialog, answering the pick intent.
    shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    idle();
  }

  /**
   * Searches only the direct children of parent and returns the first of the type. parent must be
   * a ViewGroup, or the cast throws.
   */
  private static <T extends View> T child(Object parent, Class<T> type) {
    ViewGroup group = (ViewGroup) parent;
    for (int i = 0; i < group.getChildCount(); i++)
      if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
    throw new AssertionError(type.getSimpleName() + " not in the dialog");
  }

  /**
   * Returns the first column of the first row as a string, or null when the query finds no rows.
   * Nested finally blocks close the cursor before the database, even if reading throws.
   */
  private String firstColumn(String sql) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(app, true);
    try {
      db.setDefaultOrder();
      Cursor c = db.rawQuery(sql);
      try {
        return c.moveToFirst() ? c.getString(0) : null;
      } finally {
        c.close();
      }
    } finally {
      db.close();
    }
  }

  @Test
  public void pickersReturnTheChosenPerson() {
    person("Lea", "Ross", false, null);
    long max = person("Max", "Shaw", true, null);
    StudentListActivity caller = openList(listIntent());
    Bundle part = new Bundle();
    // The date is stored in the bundle passed to the selection call; 77 is the request code.
    new SimpleDate(2030, 2, 4).saveToBundle(part);
    ScheduleNavigator.openPublisherStudentSelection(caller, part, 77);
    StudentListActivity picker = openList(shadowOf(caller).getNextStartedActivity());
    ScheduleListFragment2 publishers = tab(picker, ScheduleListFragment2.class, null);
    click(publishers, fullName(publishers, "Max"));
    assertTrue(picker.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    assertEquals(max, shadowOf(picker).getResultIntent().getLongExtra("_id", 0));

    // the student part's search button picks among the students (S89 mode)
    ScheduleNavigator.openAssignmentNew(caller, 78);
    AssignmentDetailSave assignment = start(AssignmentDetailSave.class, shadowOf(caller).getNextStartedActivity());
    ((EditTextAutoComplete) assignment.findViewById(R.id.student_text)).invokeClickSearch();
    Intent s89 = shadowOf(assignment).getNextStartedActivity();
    // The student field's search marks its picker intent with SelectToS89 set to true.
    assertTrue(s89.getBooleanExtra("SelectToS89", false));
    picker = openList(s89);
    ScheduleListFragment2 students = tab(picker, ScheduleListFragment2.class, TAB0);
    click(students, fullName(students, "Lea"));
    // In this mode the result carries the FullName string, which the check compares with the shown
    // name.
    assertEquals(fullName(students, "Lea"), shadowOf(picker).getResultIntent().getStringExtra("FullName"));
  }

  @Test
  public void familyMembersLinkedFromThePersonEditor() {
    long olga = person("Olga", "Vance", false, "olga@example.org");
    long paul = person("Paul", "Vance", true, "paul@example.org");
    person("Quin", "West", true, "quin@example.org");
    StudentListActivity list = openList(listIntent());
    // The editor is opened for an existing person with request code 500.
    ScheduleNavigator.openStudentSave(list, ScheduleNavigator.loadSpecialEventBundle(olga, app), 500);
    StudentDetailSaveActivity save = start(StudentDetailSaveActivity.class, shadowOf(list).getNextStartedActivity());
    ((ViewPager) save.findViewById(R.id.StudentViewPager)).setCurrentItem(1);
    idle();
    save.findViewById(R.id.fabButton).performClick();
    Intent family = shadowOf(save).getNextStartedActivity();
    StudentListActivity select = openList(family);
    ScheduleListFragment2 people = tab(select, ScheduleListFragment2.class, TAB0);
    people.getListView().setItemChecked(positionOf(people, fullName(people, "Paul")), true);
    select.findViewById(R.id.fab).performClick();
    assertTrue(select.isFinishing());
    shadowOf(save).receiveResult(family, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    // Read right after receiveResult with no idle, so the link must be written in the result
    // handler.
    assertEquals(String.valueOf(olga), field(paul, "idFamily"));

    // her page shows the family; her editor, opened and left unchanged, leaves without asking
    Intent page = new Intent(app, StudentDetailActivity.class).putExtra("_id", olga);
    // The person page is built directly from an intent carrying her _id.
    TextView names = start(StudentDetailActivity.class, page).findViewById(R.id.txtNames);
    assertTrue(names.isShown());
    assertTrue(names.getText().toString().contains("Paul"));
    ScheduleNavigator.openStudentSave(list, ScheduleNavigator.loadSpecialEventBundle(olga, app), 500);
    StudentDetailSaveActivity again = start(StudentDetailSaveActivity.class, shadowOf(list).getNextStartedActivity());
    // The back key must be handled (true) and finish the editor without a dialog.
    assertTrue(again.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
    assertTrue(again.isFinishing());
    // Leaving unchanged must not alter the family link.
    assertEquals(String.valueOf(olga), field(paul, "idFamily"));
  }

  @Test
  public void contextRemoveTakesThePersonOffTheList() {
    long ned = person("Ned", "Tate", true, null);
    // A past part is stored so the removal can be shown to keep the history.
    long past = part(ned, 0L);
    StudentListActivity list = openList(listIntent());
    ScheduleListFragment2 all = tab(list, ScheduleListFragment2.class, TAB0);
    // The context menu for the row must offer item id 12, which opens a confirm dialog.
    assertTrue(longPress(all, fullName(all, "Ned")).contains(12));
    list.onContextItemSelected(new RoboMenuItem(12));
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // null means getStudentsWithGroups found no row for the id, or FirstName is null.
    assertEquals(null, field(ned, "FirstName"));
    assertFalse(names(all).contains("Ned"));
    assertEquals(String.valueOf(past), firstColumn("SELECT _id FROM assignments WHERE _id=" + past)); // the history stays
  }

  @Test
  public void personWithoutFirstNameIsRefused() {
    StudentListActivity list = openList(listIntent());
    list.findViewById(R.id.toolbarFabId).performClick();
    StudentDetailSaveActivity save = start(StudentDetailSaveActivity.class, shadowOf(list).getNextStartedActivity());
    ((EditText) save.findViewById(R.id.lastNameEdit)).setText("Nobody");
    // Saving without a first name must keep the editor open.
    save.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
    assertFalse(save.isFinishing());
    // The refusal is shown as an error on the first name field.
    assertNotNull(((EditText) save.findViewById(R.id.firstNameEdit)).getError());
  }

  /**
   * Taps the first list row that is a GroupItem with a non-zero id and exactly this title. Rows
   * with id 0 are never chosen. The position is passed as both position and id; if no row matches,
   * it throws.
   */
  private void pickOption(String title) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView options = dialog.getListView();
    for (int i = 0; i < options.getCount(); i++) {
      Object item = options.getItemAtPosition(i);
      if (item instanceof GroupItem && ((GroupItem) item).getId() != 0
          && title.equals(((GroupItem) item).getTitle())) {
        options.performItemClick(null, i, i);
        idle();
        return;
      }
    }
    throw new AssertionError(title + " not offered");
  }

  private long person(String first, String last, boolean male, String email) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(app, false);
    try {
      db.setDefaultOrder();
      // Each field is passed by position; the phone is "555" plus the first name, and email may be
      // null.
      db.savePublisher(0, first, last, null, null, male, 0, 100, 0, 100, 0, 0, 0, 1, 0, 0, 0, 0,
          new SimpleDate(), new SimpleDate(), "555" + first, email, null);
      // The value returned for the trimmed "first last" name is what the tests use as the person's
      // id.
      return db.countStudentsByTrimmedName(first + " " + last);
    } finally {
      db.close();
    }
  }

  /** A past student part of the person (with the assistant, if any). */
  private long part(long student, long assistant) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(app, false);
    try {
      db.setDefaultOrder();
      ContentValues values = new ContentValues();
      values.put("Year", 2020);
      values.put("Month", 1);
      values.put("Day", 6);
      values.put("idStudent", student);
      // The assistant column is set only for a non-zero id, so 0 means none.
      if (assistant != 0) values.put("idAssistant", assistant);
      values.put("Assignment", 1);
      // addAssignment's return value is used as the part's id.
      return db.addAssignment(values);
    } finally {
      db.close();
    }
  }

  /** The viewer intent an export opens when its file is written (export threads run in the background). */
  private static Intent exported(Activity activity) throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    // Up to 200 rounds of about 50 ms, so about ten seconds. Each round sleeps so the export
    // thread can work, then idles so its main-thread posts run. The first activity started in that
    // time is taken as the viewer.
    for (int i = 0; i < 200; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      Intent view = shadowOf(activity).getNextStartedActivity();
      if (view != null) return view;
    }
    throw new AssertionError("nothing exported");
  }

  /** The text of every part of an exported workbook; each XML part must parse. */
  private static String workbookText(Activity activity, Intent view) throws Exception {
    StringBuilder text = new StringBuilder();
    // The viewer intent's data URI is opened through the ContentResolver; try-with-resources
    // closes the zip.
    try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(view.getData()))) {
      while (zip.getNextEntry() != null) {
        // ZipInputStream reports end of stream at the end of the current entry, so this reads one
        // part only.
        byte[] part = zip.readAllBytes();
        // Every entry is parsed as XML, so a malformed part throws and fails the test.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(part));
        text.append(new String(part, "UTF-8"));
      }
    }
    return text.toString();
  }

  /** A long press on the row: the ids of the context menu's items. */
  private static List<Integer> longPress(CursorListFragment fragment, String name) {
    ListView lv = fragment.getListView();
    int pos = positionOf(fragment, name);
    // getChildAt counts only rows laid out on screen, so the position is made relative to the
    // first visible row. The call must report that a menu was shown.
    assertTrue(lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition())));
    // The context menu is read from the latest dialog, cast to AlertDialog.
    ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    List<Integer> ids = new ArrayList<>();
    // Collects each menu item's id in the order shown.
    for (int i = 0; i < menu.getAdapter().getCount(); i++) ids.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
    return ids;
  }

  /**
   * Reads one column of the person's row from getStudentsWithGroups as a string, or null when
   * there is no row. getColumnIndexOrThrow throws for an unknown column, and numbers come back as
   * text such as "1".
   */
  private String field(long id, String column) {
    MeetingScheduleDatabase db = new MeetingScheduleDatabase(app, true);
    try {
      db.setDefaultOrder();
      Cursor c = db.getStudentsWithGroups(id);
      try {
        return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
      } finally {
        c.close();
      }
    } finally {
      db.close();
    }
  }

  /**
   * Returns the first shown name that contains the part, in list order. Matching is by substring,
   * so a part shared by two names yields the earlier row.
   */
  private static String fullName(CursorListFragment fragment, String part) {
    for (String n : names(fragment).split(";")) if (n.contains(part)) return n;
    throw new AssertionError(part + " not in " + names(fragment));
  }
}
