/*
 * Shows one speaker's details in a three-tab pager: the speaker record, the talks linked to the
 * speaker, and the speaker's assignments. SpeakerDetailActivity only forwards lifecycle, menu,
 * context-menu, permission and activity-result callbacks to its nested SpeakerDetailPager, which
 * owns all state. The pager loads saved sort choices from the "speaker" preferences, builds the
 * fragments with them, and toggles menu items and the floating button as tabs change. Child
 * screens return through request codes 3500, 3510, 3515 and 3530; the pager then reloads the
 * affected tabs and records an OK result carrying the speaker id, name and favorite flag.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.security.SecureActivityBase;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.MyToolbar;
import app.cursorlist.CursorListFragment;
import app.cursorlist.SearchToolbarActivity;
import app.db.DatabaseAdapter;
import app.db.TabPagerAdapter;
import app.db.ToolbarSpinnerAdapter;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own besides the pager; every callback below is passed to it after any
 * required super call.
 */
public class SpeakerDetailActivity
        extends SecureActivityBase
        implements CursorListFragment.ItemActionListener
{
    /**
     * Created in onCreate, so every other callback assumes onCreate has already run.
     */
    private SpeakerDetailPager detailController;

    /**
     * Opens its own database handle for a single lookup and closes it in the finally block, even
     * when the query throws.
     */
    public static Bitmap loadContactPhoto(long speakerId, Context context) {
        MeetingScheduleDatabase database = new MeetingScheduleDatabase(context, true);

        try {
            database.setDefaultOrder();
            return queryContactPhoto(speakerId, database, context);
        }
        finally {
            database.closeAll();
        }
    }

    /**
     * Returns null without READ_CONTACTS; otherwise builds a circular bitmap from the name stored
     * for speakerId, using the caller's open database.
     */
    public static Bitmap queryContactPhoto(long speakerId, MeetingScheduleDatabase database, Context context) {
        return AppUtils.hasPermission(context, android.Manifest.permission.READ_CONTACTS)
                ? ButtonContact.loadCircleBitmapFromString(context, database.getNameById(speakerId)) : null;
    }

    /**
     * Fired when a list row in a tab is chosen; the pager decides what to open from the current
     * tab.
     */
    @Override
    public void onBindItem(Cursor cursor, View view, int position, boolean isCheckable) {
        detailController.selectTalkFromCursor(cursor, isCheckable);
    }

    /**
     * Builds the long-press menu; the chosen row's data is kept in the pager for
     * onContextItemSelected.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)  {
        detailController.populateContextMenu(menu, view, menuInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)   {
        super.onActivityResult(requestCode, responseCode, intent);
        detailController.handleActivityResult(requestCode, responseCode, intent);
    }

    /**
     * handleTalkContextItem returns true on every path, so super runs only if that changes.
     */
    @Override
    public boolean onContextItemSelected(MenuItem itemMenu) {
        return detailController.handleTalkContextItem(itemMenu) || super.onContextItemSelected(itemMenu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must exist before the pager looks up the ViewPager and
        // floating button, and state must be restored before setupTabs labels the speaker tab with
        // the name.
        super.onCreate(savedInstanceState);

        AppUtils.setTitleFromResource(this, 2131492906, 2131755556, true);

        // The launching intent's extras carry the speaker id, name and favorite flag, and also
        // become the speaker fragment's arguments.
        final Bundle activityBundle = getIntent().getExtras();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)  {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The pager constructor reads sort preferences and wires the floating button, so it needs
        // the activity layout in place.
        detailController = new SpeakerDetailPager(this, (ViewPager) findViewById(R.id.pager), activityBundle);

        detailController.addTabs();
        detailController.setActionBar(actionBar);
        
        // A saved state wins over the intent extras so in-session changes such as a favorite
        // toggle or a pending result survive recreation.
        if (savedInstanceState != null)
            detailController.restoreState(savedInstanceState);
        else
            detailController.restoreState(activityBundle);
        // Runs after restoreState because the speaker tab label is built from speakerName.
        detailController.setupTabs();
        // Also installs the tab listener that keeps menu visibility and the group spinner in step
        // with the selected page.
        detailController.selectPageAndShow(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(2131558413, menu);
        // Keeps references to the inflated items and adds the sort submenu entries; the pager
        // cannot show or hide items until this runs.
        detailController.bindMenuItems(menu);

        return true;
    }

    @Override
    public void onDestroy()   {
        // Tabs and spinner items are cleared before the activity is torn down.
        detailController.clearTabs();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)   {
        // Super gets first refusal; the Up button then closes the screen, and everything else goes
        // to the pager.
        if (super.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return detailController.handleMenuItem(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after super so shared permission handling happens first; the pager may then resume
        // a pending share, export or send.
        detailController.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same keys restoreState reads back, so a recreated activity resumes with the
        // same speaker and result.
        detailController.saveDetailState(outState);
    }

    /**
     * Pager adapter whose three positions are the speaker (0), talks (1) and assignments (2) tabs;
     * the current tab id drives the floating button, the menu and row clicks.
     */
    public static class SpeakerDetailPager
                extends TabPagerAdapter
    {
        /**
         * Set only through attachToolbar; finishWithResult reports the speaker id to it when
         * present.
         */
        private SearchToolbarActivity.ItemCallback resultListener;
        private FloatingActionButton fab;
        private long speakerId;
        private String speakerName;
        /**
         * Stored as a boolean here but exchanged through bundles as the int 1 or 0 under
         * "Favorite".
         */
        private boolean favorite = false;
        /**
         * The fragment fields stay null until the pager creates or binds that position, so every
         * use below is null-checked except in shareWithAction.
         */
        private SpeakerFragment speakerFragment = null;
        private PublicTalkListFragment talksFragment = null ;
        private PublicTalkListFragment assignmentsFragment = null;
        private ActionBar actionBar3 = null;
        private MyToolbar toolbar = null;
        private MenuItem refreshItem = null, removeItem = null, shareItem = null, exportItem = null, sendItem = null, favoriteItem = null;
        private MenuItem talkSortMenu = null, assignmentSortMenu = null, sortTalksItem1, sortTalksItem2, sortTalksItem3, sortTalksItem4, sortAssignItem1, sortAssignItem2, sortAssignItem3;
        /**
         * Bundle of the talk or schedule row last clicked or long-pressed; the context-menu and
         * dialog actions read it.
         */
        private Bundle selectedTalkArgs;
        /**
         * Saved spinner id for position 2, read in setupTabs and handed to the assignments
         * fragment when it is created.
         */
        public long tabPosition;
        private ToolbarSpinnerAdapter pagerTabs;
        /**
         * Boxed flags; their defaults are used only when the "speaker" preferences hold no saved
         * value.
         */
        private Boolean sortAscending = true, sortAscendingAssignment = false;
        public String talkSortKey, assignmentSortKey;
        // talk sort ids are 5..8, assignment sort ids are 51..53
        private int sortMenuId = 5, sortAssignmentMenuId = 53;
        private AppUtils.GroupSelection speakerTab;
        private boolean actionBarRefresh;
        public boolean fromToolbar = false;
        /**
         * resultCode becomes RESULT_OK after any change; lastMenuId holds the share, export or
         * send item to run once permission allows, -1 meaning none.
         */
        private int resultCode = RESULT_CANCELED, lastMenuId = -1;
        private List tabInfos = null;

        /**
         * Position 0 receives the pager arguments as-is; the list tabs are configured from the
         * current sort ids and keys, and any other position gets an empty Fragment.
         */
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            switch (position)   {
                case 0:
                    fragment = speakerFragment = new SpeakerFragment();
                    speakerFragment.setArguments(arguments);
                    break;

                case 1:
                    fragment = talksFragment = new PublicTalkListFragment();
                    // The talk tab's sort column comes from PublicTalkListActivity, while the
                    // assignment tab's comes from the local sortColumnFor helper.
                    talksFragment.setFilterState(talkSortKey, sortMenuId, PublicTalkListActivity.sortColumnName(sortMenuId), speakerId);
                    break;

                case 2:
                    fragment = assignmentsFragment = new PublicTalkListFragment();
                    // tabPosition is the spinner id that setupTabs saved, so the assignment list
                    // opens filtered by the last chosen group.
                    assignmentsFragment.setAssignmentFilter(assignmentSortKey, sortAssignmentMenuId, sortColumnFor(sortAssignmentMenuId), tabPosition, speakerId);
                    break;

                default:

                    fragment = new Fragment();
            }

            return fragment;
        }

        /**
         * Stores fragments handed back for a position so refreshes, sorting and sharing reach the
         * instance on screen.
         */
        @Override
        public void bindFragmentId(Fragment fragment, int position) {
            switch (position)   {
                case 0:
                    speakerFragment = (SpeakerFragment)fragment;
                    break;

                case 1:
                    talksFragment = (PublicTalkListFragment) fragment;
                    break;

                case 2:
                    assignmentsFragment = (PublicTalkListFragment) fragment;
                    break;
            }
        }

        public SpeakerDetailPager(AppCompatActivity activity, ViewPager pager, Bundle arguments)   {
            super(activity, pager);
            // Arguments are set before initPreferences, and createFragment later passes them to
            // the speaker fragment.
            this.setArguments(arguments);
            this.initPreferences();
        }

        /**
         * Request 8501 resumes the pending action only when AppUtils reports the grant; 8502
         * resumes it whether or not permission was granted.
         */
        protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)   {
            if (AppUtils.handlePermissionResult(activity, requestCode, grantResults)) {
                if (requestCode == 8501
                        || requestCode == 8502)
                    runPendingAction();
            }
            else if (requestCode == 8502)
                runPendingAction();
        }

        /**
         * Also applied to the extras returned by the editor (request 3500), so a rename or
         * favorite change shows up in the tab label, action bar and toolbar.
         */
        protected void restoreState(Bundle savedInstanceState)   {

            speakerId = savedInstanceState.getLong("_id");
            speakerName = savedInstanceState.getString("FullName");
            // Reads the int form; a missing key yields 0, which means not a favorite.
            favorite = savedInstanceState.getInt("Favorite") == 1;
            updateFavoriteIcon();
            lastMenuId = savedInstanceState.getInt("lastIdMenu");
            actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
            resultCode = savedInstanceState.getInt("ResultOk", RESULT_CANCELED);
            // A restored OK result is set again on the activity so the caller still receives the
            // speaker data after recreation.
            if (resultCode == RESULT_OK)
                setActivityResult();
            // speakerTab and the toolbar are still null during the first restore in onCreate;
            // setupTabs then uses speakerName directly.
            if (speakerTab != null)
            {
                speakerTab.setLabel(speakerName);
                pagerTabs.notifyDataSetChanged();
            }

            if (actionBar3 != null)
                actionBar3.setTitle(speakerName);

            if (toolbar != null)
                toolbar.setSubtitle(speakerName);

        }

        /**
         * Called from onCreateOptionsMenu; it assumes the two sort items in the inflated menu have
         * submenus, or getSubMenu returns null and the add calls fail.
         */
        public boolean bindMenuItems(Menu menu) {
            refreshItem = menu.findItem(R.id.menuIdRefresh);

            removeItem = menu.findItem(R.id.idMenuRemove);

            shareItem = menu.findItem(R.id.idMenuPubTalkShare);
            exportItem = menu.findItem(R.id.idMenuPubTalkExport);
            sendItem = menu.findItem(R.id.idMenuPubTalkSMS);
            favoriteItem = menu.findItem(R.id.idMenuFavorite);
            updateFavoriteIcon();

            talkSortMenu = menu.findItem(R.id.menuIdFiltroAsignacion);
            assignmentSortMenu = menu.findItem(R.id.menuIdFiltroInvitado);
            // Submenu ids 5 to 8 for talks and 51 to 53 for assignments are the same ids
            // handleMenuItem and the sort helpers switch on.
            Menu Sorttalksubmenu1 = talkSortMenu.getSubMenu();
            sortTalksItem1 = Sorttalksubmenu1.add(0, 5, 1, 2131755294);
            sortTalksItem2 = Sorttalksubmenu1.add(0, 6, 2, 2131755814);
            sortTalksItem3 = Sorttalksubmenu1.add(0, 7, 3, 2131755794);
            sortTalksItem4 = Sorttalksubmenu1.add(0, 8, 4, 2131755706);
            Menu Sorttalksubmenu = assignmentSortMenu.getSubMenu();
            sortAssignItem1 = Sorttalksubmenu.add(0, 51, 1, 2131755294);
            sortAssignItem2 = Sorttalksubmenu.add(0, 52, 2, 2131755814);
            sortAssignItem3 = Sorttalksubmenu.add(0, 53, 4, 2131755186);

            sortTalksItem1.setCheckable(true); sortTalksItem2.setCheckable(true); sortTalksItem3.setCheckable(true); sortTalksItem4.setCheckable(true);
            sortAssignItem1.setCheckable(true); sortAssignItem2.setCheckable(true); sortAssignItem3.setCheckable(true);

            // A stored sort id with no matching item falls back to the first talk option or the
            // third assignment option, the same ids used as field defaults.
            final MenuItem talkSortChecked = talkSortMenu.getSubMenu().findItem(sortMenuId);
            checkTalkSort(talkSortChecked != null ? talkSortChecked : sortTalksItem1);
            final MenuItem assignSortChecked = assignmentSortMenu.getSubMenu().findItem(sortAssignmentMenuId);
            checkAssignmentSort(assignSortChecked != null ? assignSortChecked : sortAssignItem3);

            // Must follow the item lookups, because updateMenuVisibility returns at once while
            // refreshItem is still null.
            refreshMenuState();

            // Both titles are built by passing a second string resource into the first as a format
            // argument.
            refreshItem.setTitle(activity.getResources().getString(2131755254, activity.getString(2131755556)));
            removeItem.setTitle(activity.getResources().getString(2131755256, activity.getString(2131755556)));

            return true;
        }

        /**
         * Saved values override the field defaults, e.g. with nothing stored the talk sort stays
         * id 5 ascending and the assignment sort id 53 descending.
         */
        private void initPreferences()    {
            SharedPreferences preferences = activity.getSharedPreferences("speaker", Context.MODE_PRIVATE);
            sortMenuId = preferences.getInt("IdMenuSort", sortMenuId);
            sortAscending = preferences.getBoolean("sortASC", sortAscending);
            sortAssignmentMenuId = preferences.getInt("IdMenuSortAssignment", sortAssignmentMenuId);
            sortAscendingAssignment = preferences.getBoolean("sortASCAssignment", sortAscendingAssignment);

            // The two list tabs build their ORDER BY keys with different helpers, so their id
            // ranges must not be mixed.
            talkSortKey = PublicTalkListActivity.buildSortQuery(sortMenuId, sortAscending);
            assignmentSortKey = buildSortQuery(sortAssignmentMenuId, sortAscendingAssignment);

            // The floating button's action depends on the tab shown when it is pressed.
            fab = (FloatingActionButton) activity.findViewById(R.id.fabAgregar4);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Tab 1 picks talks to add (3515), tab 2 opens the assignment editor (3530),
                    // and tab 0 opens the speaker editor (3500).
                    switch (getCurrentTabId()) {

                        case 1:
                            startTalkPicker();
                            break;

                        case 2:
                            editSpeaker();
                            break;

                        case 0:
                            refreshSpeakerFragment();
                            break;
                    }

                }
            });
        }

        /**
         * Returns false only for ids it does not recognise, letting the activity fall through.
         */
        public boolean handleMenuItem(MenuItem itemMenu)   {
            boolean handled = true;

            switch (itemMenu.getItemId()) {

                // The assignment sort ids share one handler, and so do the talk sort ids below.
                case 51:

                case 52:

                case 53:

                    applyAssignmentSort(itemMenu);
                    break;

                case 5:

                case 6:

                case 7:

                case 8:

                    applyTalkSort(itemMenu);
                    break;

                case R.id.idMenuRemove:
                    confirmDelete();
                    break;

                case R.id.idMenuFavorite:
                    // The result is recorded only when the new flag was saved.
                    if (toggleFavorite())
                        finishWithResult();
                    break;

                case R.id.menuIdRefresh:
                    refreshSpeakerList();
                    break;

                case R.id.idMenuPubTalkSMS:

                case R.id.idMenuPubTalkExport:

                case R.id.idMenuPubTalkShare:

                    // The id is kept so that, if a permission request interrupts,
                    // handlePermissionResult can replay the same action.
                    lastMenuId = itemMenu.getItemId();

                    runPendingAction();
                    break;

                default:

                    handled = false;
            }

            return handled;
        }

        /**
         * Returns false only for unknown request codes; known codes return true even when the
         * child was cancelled.
         */
        protected boolean handleActivityResult(int requestCode, int responseCode, Intent intentData)   {
            Bundle resultBundle = null;

            if (intentData != null) {
                resultBundle = intentData.getExtras();

                // An ActionBarRefresh flag from any child is carried into this activity's own
                // result.
                if (resultBundle != null && resultBundle.getBoolean("ActionBarRefresh", false)) {
                    actionBarRefresh = true;
                    setActivityResult();
                }
            }

            switch (requestCode) {

                default:
                    return false;

                // The speaker editor returns either the saved fields, which update this screen in
                // place, or no extras, in which case everything reloads by id.
                case 3500:

                    if (responseCode == RESULT_OK) {

                        if (resultBundle != null) {
                            restoreState(resultBundle);
                            refreshAfterSave(resultBundle);
                        }
                        else
                            reloadAll();

                        finishWithResult();
                    }

                    break;

                case 3510:

                    if (responseCode == RESULT_OK) {
                        refreshTalkTab();
                        finishWithResult();
                    }

                    break;

                // The talk picker result is written to the database first; tabs refresh and a
                // result is recorded only if that update succeeds.
                case 3515:

                    if (responseCode == RESULT_OK) {

                        if (addTalksToSpeaker(intentData)) {
                            // Uses the pager arguments because addTalksToSpeaker has just stored
                            // the new "ListTalks" in them.
                            refreshAfterSave(arguments);
                            finishWithResult();
                        }
                    }

                    break;

                case 3530:

                    if (responseCode == RESULT_OK)  {

                        refreshAfterTalkChange();
                        finishWithResult();
                    }

                    break;
            }

            return true;
        }

        /**
         * Picking a different item sorts ascending; picking the checked item toggles direction,
         * since an icon marks descending: unchecked gives true, checked without icon gives false,
         * checked with icon gives true.
         */
        private void applyTalkSort(MenuItem menuItem)   {

            sortAscending = menuItem.getIcon() != null || !menuItem.isChecked();

            sortMenuId = menuItem.getItemId();

            // The list is re-sorted before the choice is saved, so the next launch opens with it.
            updateTalkSort(PublicTalkListActivity.buildSortQuery(sortMenuId, sortAscending));

            SharedPreferences preferences = activity.getSharedPreferences("speaker", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("IdMenuSort", sortMenuId);
            editor.putBoolean("sortASC", sortAscending);
            editor.apply();

            // Called last because checkTalkSort reads the updated sortAscending to decide whether
            // to show the icon.
            checkTalkSort(menuItem);
        }

        /**
         * Uses the same toggle rule as applyTalkSort; the spinner's current id is passed so the
         * assignment list keeps its group filter.
         */
        private void applyAssignmentSort(MenuItem menuItem)   {

            sortAscendingAssignment = menuItem.getIcon() != null || !menuItem.isChecked();

            sortAssignmentMenuId = menuItem.getItemId();
            updateAssignmentSort(buildSortQuery(sortAssignmentMenuId, sortAscendingAssignment), pagerTabs.getSelectedId());

            SharedPreferences preferences = activity.getSharedPreferences("speaker", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("IdMenuSortAssignment", sortAssignmentMenuId);
            editor.putBoolean("sortASCAssignment", sortAscendingAssignment);
            editor.apply();

            checkAssignmentSort(menuItem);
        }

        /**
         * Appends the talk numbers returned by the query to the speaker's stored list and returns
         * true only if the update succeeds.
         */
        private boolean addTalksToSpeaker(Intent intent)   {
            boolean result = false;
            final MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, false);
            Cursor cursor = null;

            try {
                database.setDefaultOrder();

                // The picker returns its selection as the string extra "ListIds"; the speaker's
                // current list is queried alongside it.
                final String selectedIds = intent.getExtras().getString("ListIds");
                final String listTalks = database.getStudentTalks(speakerId);
                cursor = database.queryPublicTalksExcluding(selectedIds, listTalks);

                if (cursor != null && cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndex("Number");

                    // Every number is written with a leading ", ", e.g. talks 12 and 34 give ",
                    // 12, 34".
                    StringBuilder stringTalks = new StringBuilder();
                    do {
                        stringTalks.append(", ").append(cursor.getInt(columnIndex));
                    }
                    while (cursor.moveToNext());

                    String selectedTalks;

                    // With no existing list the leading separator is cut, giving "12, 34"; with
                    // existing list "5" the result is "5, 12, 34".
                    if (StringUtils.isEmpty(listTalks))
                        selectedTalks = stringTalks.toString().substring(2);
                    else
                        selectedTalks = listTalks.concat(stringTalks.toString());

                    ContentValues values = new ContentValues();
                    values.put("ListTalks", selectedTalks);

                    // The arguments copy is updated only after the database write succeeds, so the
                    // speaker fragment matches what was stored.
                    if (database.updateStudent(speakerId, values)) {
                        result = true;
                        arguments.putString("ListTalks", selectedTalks);
                    }
                }
            }
            finally   {
                // Cursor and database are closed even when the query or update throws.
                if (cursor != null) cursor.close();
                database.closeAll();
            }

            return result;
        }

        /**
         * Keeps the talk sort items acting as a single choice: all are unchecked, and the chosen
         * one is checked.
         */
        private void checkTalkSort(MenuItem itemMenu)   {

            sortTalksItem1.setChecked(false);
            sortTalksItem2.setChecked(false);
            sortTalksItem3.setChecked(false);
            sortTalksItem4.setChecked(false);

            itemMenu.setChecked(true);

            // Clearing every icon before setting one leaves at most one descending marker.
            sortTalksItem1.setIcon(null);
            sortTalksItem2.setIcon(null);
            sortTalksItem3.setIcon(null);
            sortTalksItem4.setIcon(null);

            if (!sortAscending) itemMenu.setIcon(2131230835);
        }

        /**
         * Same single-choice logic as checkTalkSort for the three assignment items.
         */
        private void checkAssignmentSort(MenuItem itemMenu)   {

            sortAssignItem1.setChecked(false);
            sortAssignItem2.setChecked(false);
            sortAssignItem3.setChecked(false);

            itemMenu.setChecked(true);

            sortAssignItem1.setIcon(null);
            sortAssignItem2.setIcon(null);
            sortAssignItem3.setIcon(null);

            if (!sortAscendingAssignment) itemMenu.setIcon(2131230835);
        }

        /**
         * Before the options menu exists favoriteItem is null and only the field changes;
         * bindMenuItems calls this again.
         */
        private void updateFavoriteIcon() {
            if (favoriteItem != null) favoriteItem.setIcon(favorite ? 2131230964 : 2131230963);
        }

        public void updateTalkSort(String key)  {
            if (talksFragment != null)
                talksFragment.setFilter(key, sortMenuId, PublicTalkListActivity.sortColumnName(sortMenuId));
        }

        /**
         * id is the group chosen in the spinner and is passed with the new key so the filter keeps
         * it.
         */
        public void updateAssignmentSort(String key, long id)  {
            if (assignmentsFragment != null)
                assignmentsFragment.updateFilter(key, sortAssignmentMenuId, sortColumnFor(sortAssignmentMenuId), id);
        }

        /**
         * 51 maps to "Number", 52 to "Title", and any other id, including 53, to null.
         */
        private static String sortColumnFor(int sortAssignmentMenuId) {
            String sortColumn = null;

            switch (sortAssignmentMenuId)   {
                case 51:
                    sortColumn = "Number";
                    break;

                case 52:
                    sortColumn = "Title";
                    break;
            }
            return sortColumn;
        }

        // order clause for the assignments tab, always ending with the talk number
        protected static String buildSortQuery(int menuId, boolean ascending) {
            // For 52 the order is title then number; for 53 it starts with the assignments table's
            // prefixed order; other ids order by number alone.
            DatabaseAdapter.OrderBuilder orderBy = new DatabaseAdapter.OrderBuilder("publictalks", ascending);

            if (menuId == 52)
                orderBy.addDefaultOrder("Title");
            else if (menuId == 53)
                orderBy.addPrefixedOrder("publictalks_assignments", "");

            orderBy.addOrder(null, "Number");
            return orderBy.toString();
        }

        /**
         * Speaker fields are attached only for RESULT_OK, and ActionBarRefresh only when it is
         * true.
         */
        private void setActivityResult()   {
            Intent activityIntent = new Intent();

            if (actionBarRefresh) activityIntent.putExtra("ActionBarRefresh", actionBarRefresh);

            if (resultCode == RESULT_OK)   {
                activityIntent.putExtra("_id", speakerId);
                activityIntent.putExtra("FullName", speakerName);
                activityIntent.putExtra("Favorite", AppUtils.booleanToInt(favorite));
            }

            activity.setResult(resultCode, activityIntent);
        }

        /**
         * Tab 1 rows load the talk bundle and open its details; tab 2 rows load the schedule
         * bundle and open the assignment editor; tab 0 clicks do nothing here.
         */
        public void selectTalkFromCursor(Cursor cursor, boolean isCheckable)    {

            switch (getCurrentTabId()) {

                case 1:
                    selectedTalkArgs = ScheduleNavigator.loadTaskBundle(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), activity);
                    showTalkDetails();
                    break;

                case 2:
                    selectedTalkArgs = ScheduleNavigator.loadScheduleBundle(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), activity);
                    editTalk();
                    break;
            }

        }

        public boolean handleTalkContextItem(MenuItem itemMenu) {

            switch (itemMenu.getItemId())   {

                case 10:

                    // On tab 2 the stored bundle describes a schedule entry, so the talk is
                    // reloaded by its "idTalk" before the talk screens use it.
                    if (getCurrentTabId() == 2)
                        selectedTalkArgs = ScheduleNavigator.loadTaskBundle(selectedTalkArgs.getLong("idTalk"), activity);

                    showTalkDetails();
                    break;

                case 11:

                    if (getCurrentTabId() == 2)
                        selectedTalkArgs = ScheduleNavigator.loadTaskBundle(selectedTalkArgs.getLong("idTalk"), activity);

                    // Opens the talk editor; its OK result (3510) reloads the talk tab.
                    ScheduleNavigator.openPublicTalkSave(activity, selectedTalkArgs, 3510);
                    break;

                case 21:

                    editTalk();
                    break;

                case 14:

                    confirmRemoveTalk();
                    break;
            }

            // Every branch returns true, including ids it does not handle.
            return true;
        }

        private void refreshSpeakerList() {
            if (speakerFragment != null) speakerFragment.requestRefresh(3500);
        }

        /**
         * Although named as a refresh, this opens the speaker editor with request 3500.
         */
        private void refreshSpeakerFragment() {
            if (speakerFragment != null) speakerFragment.openEditor(3500);
        }

        private void confirmDelete()   {
            AppUtils.confirmDelete(activity, speakerName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On success the OK result is set before finishIfNotHandled runs, so the
                    // caller receives it.
                    if (deleteSpeaker()) {
                        finishWithResult();
                        finishIfNotHandled();
                    }
                }
            });
        }

        /**
         * Does nothing without a long-pressed row; the dialog title is built from that row's
         * bundle.
         */
        private void confirmRemoveTalk() {
            if (selectedTalkArgs != null) {
                AppUtils.showConfirmDialog(activity, PublicTalkListActivity.formatTitle(activity, selectedTalkArgs), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tab and result update only when the database removal reports success.
                        if (PublicTalkListActivity.removeTalkFromDb(activity, selectedTalkArgs)) {
                            refreshTalkTab();
                            finishWithResult();
                        }
                    }
                });
            }
        }

        private void startTalkPicker() {
            Intent intent = new Intent(activity, PublicTalkListActivity.class);
            // Opens the talk list in multi-select mode; its "ListIds" come back under request
            // 3515.
            intent.putExtra("ForMultiSelection", true);
            activity.startActivityForResult(intent, 3515);
        }

        private void editSpeaker() {
            ScheduleNavigator.openWeekendAssignmentForStudent(activity, speakerId, speakerName, 3530);
        }

        private void editTalk()   {
            if (selectedTalkArgs != null)
                ScheduleNavigator.openWeekendAssignmentSave(activity, selectedTalkArgs, 3530);
        }

        /**
         * Opens a writable handle, returns the database call's result, and always closes the
         * handle.
         */
        private boolean deleteSpeaker()   {
            MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, false);

            try {
                database.setDefaultOrder();
                return database.hasStudent(speakerId);
            }
            finally {
                database.closeAll();
            }
        }

        /**
         * Writes the in-memory flag as 1 or 0 and closes the handle in the finally block.
         */
        private boolean saveFavorite() {
            MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, false);

            try {
                database.setDefaultOrder();
                return database.setStudentFavorite(speakerId, AppUtils.booleanToInt(favorite));
            }
            finally {
                database.closeAll();
            }
        }

        private void showTalkDetails() {

            if (selectedTalkArgs != null)
                ScheduleNavigator.openPublicTalkDetail(activity, selectedTalkArgs.getLong("_id"), selectedTalkArgs.getInt("Number"), selectedTalkArgs.getString("Title"), 3510);

        }

        /**
         * Tab 1 delegates menu building to PublicTalkListActivity; tab 2 builds its own menu with
         * items 21, 10 and 11, which handleTalkContextItem serves.
         */
        public void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            String title;

            switch (getCurrentTabId())  {
                case 1:

                    selectedTalkArgs = PublicTalkListActivity.populateContextMenu(activity, menu, view, menuInfo, false);

                    break;

                case 2:

                    // A null bundle leaves the menu without header or items.
                    selectedTalkArgs = ScheduleNavigator.loadSpeakerScheduleFromMenu(menuInfo, activity);

                    if (selectedTalkArgs != null) {
                        menu.setHeaderTitle(new SimpleDate(selectedTalkArgs).formatDate(activity));

                        // The lower-cased label is inserted into a shared format string, so items
                        // 10 and 11 reuse one label with two different formats.
                        title = activity.getString(2131755417).toLowerCase();
                        menu.add(0, 21, 0, activity.getString(2131755261, title));

                        title = activity.getString(2131755757).toLowerCase();
                        menu.add(0, 10, 0, activity.getString(2131755261, title));

                        menu.add(0, 11, 0, activity.getString(2131755258, title));
                    }

                    break;
            }
        }

        /**
         * The flag and icon flip before saving; if the save fails false is returned and no result
         * is recorded, but the flipped value remains in memory.
         */
        public boolean toggleFavorite() {

            favorite = !favorite;
            updateFavoriteIcon();

            if (saveFavorite()) {
                AppMessenger.showShortToastRes(activity, favorite ? 2131755213 : 2131755216);
                return true;
            }

            return false;
        }

        /**
         * Called by the spinner callback to push a group id into the assignments list.
         */
        public void markTalkSelected(long id) {
            if (assignmentsFragment != null) assignmentsFragment.setGroupId(id);
        }

        public void setActionBar(ActionBar actionBar3) {
            this.actionBar3 = actionBar3;
        }

        /**
         * Reapplies visibility for the current tab, e.g. right after the menu is inflated.
         */
        protected void refreshMenuState() {
            updateMenuVisibility(getCurrentTabId());
        }

        /**
         * Toolbar menu clicks go through the same handler as the options menu; fromToolbar records
         * that one came from the toolbar.
         */
        public void attachToolbar(MyToolbar toolbar, SearchToolbarActivity.ItemCallback resultListener) {
            this.toolbar = toolbar;
            this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    fromToolbar = true;
                    return handleMenuItem(item);
                }
            });
            this.resultListener = resultListener;
        }

        /**
         * arguments may be a returned result bundle or the pager's own arguments; either way the
         * speaker fragment re-reads the id and the talk tab reloads.
         */
        public void refreshAfterSave(Bundle arguments)    {
            if (speakerFragment != null)
                speakerFragment.restoreItemId(arguments);

            refreshTalkTab();
        }

        /**
         * Used when the speaker editor returns no extras: the speaker fragment is pointed back at
         * speakerId and both list tabs reload.
         */
        public void reloadAll() {
            if (speakerFragment != null)
                speakerFragment.setItemId(speakerId);
            refreshAfterTalkChange();
        }

        public void refreshAfterTalkChange()    {
            if (assignmentsFragment != null)
                assignmentsFragment.reload();

            refreshTalkTab();
        }

        public void refreshTalkTab() {
            if (talksFragment != null)
                talksFragment.reload();
        }

        /**
         * The flag hides the speaker-only actions: true hides remove, refresh and favorite and
         * sets the button's first icon; false shows them and sets the other icon.
         */
        private void setActionsEnabled(boolean itemsEnabled) {
            removeItem.setVisible(!itemsEnabled);
            refreshItem.setVisible(!itemsEnabled);
            favoriteItem.setVisible(!itemsEnabled);
            fab.setIcon(itemsEnabled ? 2131230866 : 2131230863);
        }

        private void updateMenuVisibility(int position) {
            // The menu may not be inflated yet when tabs change; bindMenuItems runs this again
            // later.
            if (refreshItem == null) return;

            // Example: position 0 shows remove, refresh, favorite and send and hides both sort
            // menus and export; position 2 shows only the assignment sort and export.
            boolean speakerTab = position == 0, talkTab = position == 1, scheduleTab = position == 2;

            if (speakerTab || talkTab || scheduleTab) {
                setActionsEnabled(talkTab || scheduleTab);

                talkSortMenu.setVisible(talkTab);
                assignmentSortMenu.setVisible(scheduleTab);
            }

            // Set outside the position check, so an unexpected position shows send and hides
            // export.
            sendItem.setVisible(!talkTab && !scheduleTab);
            exportItem.setVisible(talkTab || scheduleTab);
        }

        /**
         * The listener is installed after the first page is shown and from then on keeps the menu
         * in step with each tab change.
         */
        @Override
        public void selectPageAndShow(int position) {
            super.selectPageAndShow(position);

            setOnTabSelectedListener(new TabPagerAdapter.OnTabSelectedListener() {
                @Override
                public void onTabSelected(int previousPosition, int selectedPosition, boolean isEmptyPrevious, boolean emptySelected) {
                    updateMenuVisibility(selectedPosition);

                    // The group spinner is only meaningful for the assignment tab.
                    if (pagerTabs != null) pagerTabs.setSpinnerVisible(selectedPosition == 2);

                }
            });
        }

        @Override
        public void clearTabs() {
            super.clearTabs();

            if (pagerTabs != null) pagerTabs.clear();
        }

        /**
         * Requires speakerName to be restored, since the disabled speaker entry (id -2) shows it
         * as its label.
         */
        protected void setupTabs()   {
            speakerTab = new AppUtils.GroupSelection(-2L, activity.getString(2131755167), speakerName);
            speakerTab.setDisabled(true);

            // The spinner lists groups 1 and 2 followed by the disabled speaker entry.
            tabInfos = new ArrayList();
            tabInfos.add(new AppUtils.GroupSelection(1L, activity.getString(2131755438)));
            tabInfos.add(new AppUtils.GroupSelection(2L, activity.getString(2131755439)));
            tabInfos.add(speakerTab);
            // With an attached toolbar the spinner is placed in it; otherwise the adapter is built
            // without one.
            pagerTabs = toolbar != null ? new ToolbarSpinnerAdapter((AppCompatActivity) activity, toolbar, this, -2L, "speaker")
                    : new ToolbarSpinnerAdapter((AppCompatActivity) activity, this, -2L, "speaker");
            pagerTabs.setOnItemSelectedCallback(new ToolbarSpinnerAdapter.OnItemSelectedCallback() {
                @Override
                public void onItemSelected2(int position, long groupId, boolean fromUser) {
                    // Only selections not made by the user are passed to the assignments list.
                    if (!fromUser)
                        markTalkSelected(groupId);
                }
            });
            pagerTabs.setItemsWithTitle(activity.getString(2131755556), tabInfos, getCount() - 1);
            pagerTabs.setSpinnerVisible(false);

            // Read after the items are set; createFragment uses it for the assignment tab's
            // initial filter.
            tabPosition = pagerTabs.getSavedId(2);
        }

        /**
         * Does not close the screen: it notifies any listener and sets RESULT_OK with the speaker
         * data on the activity.
         */
        protected void finishWithResult()   {
            if (resultListener != null)
                resultListener.onItemSelected(speakerId);

            resultCode = RESULT_OK;
            setActivityResult();
        }

        /**
         * Maps lastMenuId to a share mode; returns false if no share, export or send item is
         * pending.
         */
        public boolean runPendingAction()   {

            FileUtils.ShareAction action;
            switch (lastMenuId) {

                case R.id.idMenuPubTalkExport:
                    action = FileUtils.ShareAction.Export;
                    break;

                case R.id.idMenuPubTalkSMS:
                    action = FileUtils.ShareAction.Send;
                    break;

                case R.id.idMenuPubTalkShare:
                    action = FileUtils.ShareAction.Share;
                    break;

                // Covers the initial -1 as well as any other id.
                default:
                    return false;
            }

            shareWithAction(action);
            return true;
        }

        /**
         * The list tabs get the speaker name as a label; the speaker tab also gets the menu id.
         */
        private void shareWithAction(FileUtils.ShareAction action) {
            switch (getCurrentTabId()) {

                case 2:
                    assignmentsFragment.startLoadThread(action, speakerName, null);
                    break;

                case 1:
                    talksFragment.startLoadThread(action, speakerName, null);
                    break;

                case 0:
                    speakerFragment.startLoadThread(action, lastMenuId, speakerName);
                    break;
            }
        }

        /**
         * Written under the same keys as the extras that launch this screen, so restoreState reads
         * either source.
         */
        protected void saveDetailState(Bundle outState)   {
            outState.putInt("ResultOk", resultCode);
            outState.putBoolean("ActionBarRefresh", actionBarRefresh);
            outState.putInt("lastIdMenu", lastMenuId);
            outState.putLong("_id", speakerId);
            outState.putString("FullName", speakerName);
            outState.putInt("Favorite", AppUtils.booleanToInt(favorite));
        }

        /**
         * Passes the bundle to each fragment that exists so it can read its speaker from it.
         */
        public void saveTabState(Bundle outState) {
            if (speakerFragment != null)
                speakerFragment.restoreItemId(outState);
            if (talksFragment != null)
                talksFragment.setStudentFromBundle(outState);
            if (assignmentsFragment != null)
                assignmentsFragment.setStudentFromBundle(outState);
        }

        /**
         * Positions 0, 1 and 2 must match the cases in createFragment and bindFragmentId.
         */
        public void addTabs() {
            addTabFromResource(2131755063, 0);
            addTabFromResource(2131755758, 1);
            addTabFromResource(2131755436, 2);
        }
    }
}
