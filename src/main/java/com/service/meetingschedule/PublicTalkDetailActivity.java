/*
 * Shows one public talk in a three-tab pager: the talk item itself, a sortable list of speakers
 * and a sortable list of assignments. The activity forwards its lifecycle, menu, list,
 * context-menu, result and permission callbacks to the nested TabsController. The controller owns
 * the tab fragments, the cached menu items, the floating button and the sort choices stored in the
 * "publictalk" preferences. Menu items exist only after onCreateOptionsMenu, so menu updates wait
 * until then. Results from child screens reload lists and set the result returned to the caller.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.records.RecordInfo;
import com.service.common.security.SecureActivityBase;
import com.service.common.widgets.MyToolbar;
import com.service.meetingschedule.preferences.GeneralPreference;
import app.cursorlist.CursorListFragment;
import app.cursorlist.SearchToolbarActivity;
import app.db.DatabaseAdapter;
import app.db.TabPagerAdapter;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Receives the list callbacks from the speaker and assignment fragments and passes each one to the
 * controller created in onCreate.
 */
public class PublicTalkDetailActivity extends SecureActivityBase implements CursorListFragment.ItemActionListener
{
    /**
     * Created in onCreate; every override below dereferences it, so none of them may run before
     * onCreate.
     */
    private TabsController mPresenter;

    /**
     * The controller decides by the current tab whether the chosen row opens a speaker or an
     * assignment; the view and index are not used.
     */
    @Override
    public void onBindItem(Cursor cursor, View view, int index, boolean async)
    {
        mPresenter.onCursorItemClicked(cursor, async);
    }

    /**
     * What the menu contains depends on the tab showing; see populateContextMenu.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        mPresenter.populateContextMenu(menu, view, info);
    }

    /**
     * Tab positions 0, 1 and 2 are the talk item, the speakers and the assignments, and most
     * switches here branch on those numbers. In the options menu, ids 2 to 5 are speaker sort
     * entries and 11, 12, 14 and 15 are assignment sort entries. Context-menu ids 10, 11, 14 and
     * 21 mean other things and go through a separate handler, so the overlap does not collide.
     */
    public static class TabsController extends TabPagerAdapter
    {
        /**
         * Null until the pager creates or rebinds the fragment, so most callers test them before
         * use.
         */
        private MeetingItemFragment mFragment = null;
        private SpeakerListFragment mFragment2 = null;
        private SpeakerListFragment mFragment3 = null;
        private ActionBar mActionBar = null;
        private MyToolbar mToolbar = null;
        private FloatingActionButton mFab;
        /**
         * Cached by createOptionsMenu; mAdd doubles as the sign that the menu exists, and
         * updateMenuState does nothing while it is null.
         */
        private MenuItem mAdd = null;
        private MenuItem mSend = null;
        private MenuItem mShare = null;
        private MenuItem mExport = null;
        private MenuItem mSend2 = null;

        /**
         * Parent items of the two sort sub-menus and their four checkable entries each, all filled
         * in createOptionsMenu.
         */
        private MenuItem sortMenu = null;
        private MenuItem sortMenu1;
        private MenuItem sortMenu2;
        private MenuItem sortMenu3;
        private MenuItem sortMenu4;

        private MenuItem assignSortMenu = null;
        private MenuItem assignSortMenu1;
        private MenuItem assignSortMenu2;
        private MenuItem assignSortMenu3;
        private MenuItem assignSortMenu4;

        /**
         * Sort directions of the two lists, true meaning ascending, loaded from and saved to
         * preferences.
         */
        private Boolean sortASC = true;
        private Boolean sortASCAssignment = false;
        /**
         * Record picked by the last list click or context menu; which keys it holds depends on the
         * loader that filled it.
         */
        private Bundle mBundle;
        /**
         * Talk id, number and topic, taken from launch extras, saved state or the result extras of
         * request 1500.
         */
        private long mIDPT;
        private int mNumber;
        private String mTopic;

        /**
         * Last chosen sort entry ids; the defaults 2 and 15 match the fallback entries selected in
         * createOptionsMenu.
         */
        private int sortMenuLastID = 2;
        private int sortMenuAssignmentLastID = 15;
        private boolean mActionBarRefresh;
        /**
         * Becomes RESULT_OK once finishWithResult runs, and is saved across recreation so the
         * caller still receives it.
         */
        private int mResultOK = Activity.RESULT_CANCELED;
        private SearchToolbarActivity.ItemCallback mCallback;

        /**
         * Id of the last export, send or share item, read again by performExport after a
         * permission result; -1 or any other id makes performExport return without acting.
         */
        private int mIdMenu = -1;

        /**
         * Tab 0 receives the adapter's arguments. Tabs 1 and 2 get the order clauses built in
         * initPreferences together with the matching sort id and tag, and the flag is true only
         * for the assignment list. Any other position gets an empty Fragment.
         */
        @Override
        public Fragment createFragment(int position)
        {
            switch (position)
            {
            case 0:
                mFragment = new MeetingItemFragment();
                mFragment.setArguments(arguments);

                return mFragment;
            case 1:
                mFragment2 = new SpeakerListFragment();
                mFragment2.configureTalk(studentsSortQuery, sortMenuLastID, getSortTag(sortMenuLastID), false, mIDPT);

                return mFragment2;
            case 2:
                mFragment3 = new SpeakerListFragment();
                mFragment3.configureTalk(assignmentsSortQuery, sortMenuAssignmentLastID,
                        getSortTag(sortMenuAssignmentLastID), true, mIDPT);

                return mFragment3;
            }

            return new Fragment();
        }

        /**
         * Points the typed fields at the fragment instance the pager supplies for each position,
         * so later refresh and export calls reach that instance; positions outside 0 to 2 are
         * ignored.
         */
        @Override
        public void bindFragmentId(Fragment fragment, int position)
        {
            switch (position)
            {
            case 0:
                mFragment = (MeetingItemFragment) fragment;
                break;
            case 1:
                mFragment2 = (SpeakerListFragment) fragment;
                break;
            case 2:
                mFragment3 = (SpeakerListFragment) fragment;
                break;
            }
        }

        /**
         * Returns false for request codes it does not handle.
         */
        protected boolean handleActivityResult(int requestCode, int resultCode, Intent data)
        {
            Bundle extras = data != null ? data.getExtras() : null;
            // The refresh flag is kept and copied into the result intent, whatever the request
            // code.
            if (extras != null && extras.getBoolean("ActionBarRefresh", false))
            {
                mActionBarRefresh = true;
                setResultIntent();
            }

            switch (requestCode)
            {
            // Request 1500 comes from editing or removing the talk item on tab 0. On success the
            // returned extras replace the talk id, number and title and update the subtitles, then
            // are passed to the talk fragment. Without extras, handleBackPressed runs instead; in
            // both cases the OK result is recorded.
            case 1500:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (extras != null)
                    {
                        restoreInstanceState(extras);
                        saveTabState(extras);
                    }
                    else
                        handleBackPressed();

                    finishWithResult();
                }
                break;
            // Request 1510 returns from the speaker detail or editor; speaker names can appear in
            // both lists, so both reload.
            case 1510:
                if (resultCode == Activity.RESULT_OK)
                {
                    refreshStudentList();
                    refreshAssignmentList();
                }
                break;
            // Request 1530 returns from saving an assignment, which affects only the assignment
            // list.
            case 1530:
                if (resultCode == Activity.RESULT_OK)
                {
                    refreshAssignmentList();
                }
                break;
            default:
                return false;
            }

            return true;
        }

        /**
         * Id 14 asks to delete the selected speaker, 11 edits the speaker, 10 opens the speaker
         * and 21 opens the assignment. Other ids return false so the activity falls back to
         * default handling.
         */
        public boolean handleContextItem(MenuItem item)
        {
            switch (item.getItemId())
            {
            case 14:
                confirmDeleteByName();
                break;
            case 11:
                if (getCurrentTabId() == 2)
                    mBundle = ScheduleNavigator.loadPublicTalkBundle(mBundle.getLong("idStudent"), activity);

                ScheduleNavigator.openSpeakerSaveWithBundle(activity, mBundle, 1510);
                break;
            case 10:
                if (getCurrentTabId() == 2)
                    mBundle = ScheduleNavigator.loadPublicTalkBundle(mBundle.getLong("idStudent"), activity);

                markFavorite();

                break;
            case 21:
                openRecord();
                return true;
            default:
                return false;
            }
            return true;
        }

        /**
         * Also stores the row's bundle in mBundle, which the following handleContextItem call
         * reads. On tab 0 nothing is added.
         */
        public void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            switch (getCurrentTabId())
            {
            case 1:
                mBundle = SpeakerListActivity.buildContextMenu(activity, menu, view, info, false);
                break;
            case 2:
            {
                Bundle bundle = ScheduleNavigator.loadSpeakerScheduleFromMenu(info, activity);
                mBundle = bundle;
                // When the loader returns null, no entries are added and mBundle becomes null, so
                // later actions do nothing.
                if (bundle != null)
                {
                    menu.setHeaderTitle(new RecordInfo(bundle).getTitle(activity));

                    String assignment = activity.getString(R.string.txtAssignment).toLowerCase();
                    menu.add(0, 21, 0, activity.getString(R.string.openTitle, assignment));

                    String speaker = activity.getString(R.string.txtSpeaker).toLowerCase();
                    menu.add(0, 10, 0, activity.getString(R.string.openTitle, speaker));
                    menu.add(0, 11, 0, activity.getString(R.string.editTitle, speaker));
                }
            }
                break;
            }
        }

        /**
         * The row id is read from the "_id" column at the cursor's current position. On tab 1 it
         * loads and opens the speaker; on tab 2 it loads and opens the assignment.
         */
        public void onCursorItemClicked(Cursor cursor, boolean async)
        {
            switch (getCurrentTabId())
            {
            case 1:
                mBundle = ScheduleNavigator.loadPublicTalkBundle(cursor.getLong(cursor.getColumnIndex("_id")), activity);
                markFavorite();
                break;
            case 2:
                mBundle = ScheduleNavigator.loadAssignmentBundle(cursor.getLong(cursor.getColumnIndex("_id")), activity);
                openRecord();
                break;
            }
        }

        /**
         * Opens the speaker detail with the id, name and favorite value from mBundle under request
         * 1510; a null bundle does nothing.
         */
        private void markFavorite()
        {
            Bundle selectedBundle = mBundle;
            if (selectedBundle != null)
                ScheduleNavigator.openSpeakerDetail(activity, selectedBundle.getLong("_id"),
                        selectedBundle.getString("FullName"),
                        selectedBundle.getInt("Favorite"), 1510);
        }

        /**
         * Opens the assignment editor for the bundle under request 1530, whose result reloads the
         * assignment list.
         */
        private void openRecord()
        {
            Bundle selectedBundle = mBundle;
            if (selectedBundle != null)
                ScheduleNavigator.openWeekendAssignmentSave(activity, selectedBundle, 1530);
        }

        @Override
        public void selectPageAndShow(int position)
        {
            super.selectPageAndShow(position);

            // The listener is attached after the first page is shown. On each tab change it syncs
            // the menu and hides the floating button on tab 1, where the button has no action.
            setOnTabSelectedListener(new TabPagerAdapter.OnTabSelectedListener()
            {
                @Override
                public void onTabSelected(int tabLastId, int tabId, boolean userInput, boolean swipeInput)
                {
                    updateMenuState(tabId);
                    mFab.setVisibility(tabId == 1 ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }

        @Override
        public void clearTabs()
        {
            super.clearTabs();
        }

        /**
         * These keys match the ones restoreInstanceState reads and the launch extras use, so any
         * of those bundles restores the same fields.
         */
        protected void saveInstanceState(Bundle outState)
        {
            outState.putInt("ResultOk", mResultOK);
            outState.putBoolean("ActionBarRefresh", mActionBarRefresh);
            outState.putInt("lastIdMenu", mIdMenu);
            outState.putLong("_id", mIDPT);
            outState.putInt("Number", mNumber);
            outState.putString("Title", mTopic);
        }

        /**
         * Accepts saved state, launch extras or result extras. Keys missing from a bundle read as
         * 0, null or the given default, so launch extras leave mIdMenu at 0 and the result
         * cancelled. Subtitles reach only bars already attached, which is why onCreate sets the
         * action bar first.
         */
        protected void restoreInstanceState(Bundle savedInstanceState)
        {
            mIDPT = savedInstanceState.getLong("_id");
            mNumber = savedInstanceState.getInt("Number");
            mTopic = savedInstanceState.getString("Title");

            // For talk number 12 the subtitle is the talk-number label joined by a space with
            // "12".
            String subtitle = StringUtils
                    .joinWithSpace(activity.getString(R.string.txtPublicTalkNumber), String.valueOf(mNumber));

            mIdMenu = savedInstanceState.getInt("lastIdMenu");
            mActionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
            mResultOK = savedInstanceState.getInt("ResultOk", Activity.RESULT_CANCELED);

            // After recreation, a result that was already OK is written back onto the new activity
            // instance.
            if (mResultOK == Activity.RESULT_OK)
                setResultIntent();

            if (mActionBar != null)
                mActionBar.setSubtitle(subtitle);

            if (mToolbar != null)
                mToolbar.setSubtitle(subtitle);
        }

        /**
         * Called from createOptionsMenu once the items are cached; tab changes call
         * updateMenuState directly.
         */
        protected void updateMenu()
        {
            updateMenuState(getCurrentTabId());
        }

        /**
         * Tab 0 shows the send item, hides both sort menus and export, and through
         * setActionsVisible shows add and import. Tab 1 shows only the speaker sort and tab 2 only
         * the assignment sort; both show export and hide send. An unknown tab number only shows
         * send and hides export.
         */
        private void updateMenuState(int tabNumber)
        {
            if (mAdd != null)
            {
                boolean sendVisible = false;
                boolean exportVisible = true;

                switch (tabNumber)
                {
                case 0:
                    setActionsVisible(false);

                    sortMenu.setVisible(false);
                    assignSortMenu.setVisible(false);

                    sendVisible = true;
                    exportVisible = false;
                    break;
                case 1:
                    setActionsVisible(true);

                    sortMenu.setVisible(true);
                    assignSortMenu.setVisible(false);

                    break;
                case 2:
                    setActionsVisible(true);

                    sortMenu.setVisible(false);
                    assignSortMenu.setVisible(true);

                    break;
                default:
                    sendVisible = true;
                    exportVisible = false;
                    break;
                }

                mExport.setVisible(!sendVisible);

                mSend2.setVisible(sendVisible);
                mExport.setVisible(exportVisible);
            }
        }

        /**
         * Pushes a new order clause to the assignment fragment along with the current id and tag;
         * it has no effect before that fragment exists.
         */
        public void updateAssignmentSort(String order)
        {
            if (mFragment3 != null)
                mFragment3.setSpeakerFilter(order, sortMenuAssignmentLastID, getSortTag(sortMenuAssignmentLastID));
        }

        public void updateStudentSort(String order)
        {
            if (mFragment2 != null)
                mFragment2.setSpeakerFilter(order, sortMenuLastID, getSortTag(sortMenuLastID));
        }

        /**
         * Orders on the "students" table in the stored direction. Id 11 orders by first then last
         * name and 12 by last then first. Id 14 orders by congregation and then the assignment
         * table's prefixed order. Any other id, including the default 15, uses the assignment
         * order alone.
         */
        private String buildAssignmentsQuery()
        {
            DatabaseAdapter.OrderBuilder orderBuilder = new DatabaseAdapter.OrderBuilder("students", sortASCAssignment);
            switch (sortMenuAssignmentLastID)
            {
            case 11:
                orderBuilder.addFirstLastOrder(false);
                break;
            case 12:
                orderBuilder.addLastFirstOrder(false);
                break;
            case 14:
                orderBuilder.addOrder(null, "Congregation");
                orderBuilder.addPrefixedOrder("publictalks_assignments", "");

                break;
            default:
                orderBuilder.addPrefixedOrder("publictalks_assignments", "");

                break;
            }
            return orderBuilder.toString();
        }

        /**
         * Id 2 and unknown ids order by first then last name, 3 by last then first. Id 4 orders by
         * rating in the opposite direction, then by the default name order; id 5 by congregation,
         * then default name order. With ascending chosen, id 4 lists ratings descending.
         */
        private String buildStudentsQuery()
        {
            DatabaseAdapter.OrderBuilder orderBuilder = new DatabaseAdapter.OrderBuilder("students", sortASC);
            switch (sortMenuLastID)
            {
            case 3:
                orderBuilder.addLastFirstOrder(false);
                break;
            case 4:
                orderBuilder.addOrderDirection("students", "Rating", !sortASC);
                orderBuilder.addDefaultNameOrder(activity, false);
                break;
            case 5:
                orderBuilder.addOrder(null, "Congregation");
                orderBuilder.addDefaultNameOrder(activity, false);
                break;
            default:
                orderBuilder.addFirstLastOrder(false);
                break;
            }

            return orderBuilder.toString();
        }

        /**
         * Gives "FullName" for the first-name orders 2 and 11, "LastName" for 3 and 12, and null
         * for every other id.
         */
        private static String getSortTag(int menuId)
        {
            switch (menuId)
            {
            case 2:
                return "FullName";
            case 3:
                return "LastName";
            case 11:
                return "FullName";
            case 12:
                return "LastName";
            }
            return null;
        }

        /**
         * Built in the constructor through initPreferences and read by createFragment for the
         * initial list order.
         */
        public String studentsSortQuery;
        public String assignmentsSortQuery;

        /**
         * Must run before the pager creates the list fragments, because they take the query
         * strings built here. The floating button must already be in the activity layout, since it
         * is looked up and wired here.
         */
        private void initPreferences()
        {
            SharedPreferences preferences = activity.getSharedPreferences("publictalk", 0);

            sortMenuLastID = preferences.getInt("IdMenuSort", sortMenuLastID);
            sortMenuAssignmentLastID = preferences.getInt("IdMenuSortAssignment", sortMenuAssignmentLastID);
            sortASC = preferences.getBoolean("sortASC", sortASC);
            sortASCAssignment = preferences.getBoolean("sortASCAssignment", sortASCAssignment);

            studentsSortQuery = buildStudentsQuery();
            assignmentsSortQuery = buildAssignmentsQuery();

            mFab = (FloatingActionButton) activity.findViewById(R.id.fab);
            mFab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Tab 0 edits the talk item and tab 2 starts a new assignment for this talk;
                    // tab 1 does nothing, and the button is hidden there.
                    int tabId = getCurrentTabId();
                    switch (tabId)
                    {
                    case 0:
                        openEditDialog();
                        break;
                    case 1:
                        break;
                    case 2:
                        launchAction();
                        break;
                    }
                }
            });
        }

        /**
         * The order of these calls fixes the tab positions 0, 1 and 2 used by every switch on
         * getCurrentTabId.
         */
        public void addTabs()
        {
            addTabFromResource(R.string.titleTalk, 0);
            addTabFromResource(R.string.talk_students, 1);
            addTabFromResource(R.string.txtAssignments, 2);
        }

        private void launchAction()
        {
            // Passes the talk id, number and topic so the new assignment belongs to this talk;
            // result 1530 reloads the assignment list.
            ScheduleNavigator.openWeekendTalkSave(activity, mIDPT, mNumber, mTopic, 1530);
        }

        /**
         * Uses request 1500 so handleActivityResult reloads the talk fields afterwards.
         */
        public void openEditDialog()
        {
            if (mFragment != null)
                mFragment.editItem(1500);
        }

        /**
         * The dialog is titled with the talk label and number. Its click checks through
         * removeStudent whether the talk id exists, and only then records the OK result and calls
         * finishIfNotHandled.
         */
        private void confirmDelete()
        {
            AppUtils.showPlainMessage(activity, buildTitle(), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (removeStudent())
                    {
                        finishWithResult();
                        finishIfNotHandled();
                    }
                }
            });

        }

        /**
         * Names the speaker from the context-menu bundle. After confirmation the speaker is
         * disabled, the result set to OK and the speaker list reloaded; without a bundle nothing
         * happens.
         */
        private void confirmDeleteByName()
        {
            if (mBundle != null)
                AppUtils.showMessageAlt(activity, mBundle.getString("FullName"),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (deleteRecord())
                                {
                                    finishWithResult();
                                    refreshStudentList();
                                }
                            }
                        });
        }

        /**
         * Returns false when the database reports failure or throws; exceptions are reported, not
         * rethrown, and the database is closed on every path.
         */
        private boolean deleteRecord()
        {
            boolean result = false;

            MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, false);
            try
            {
                database.setDefaultOrder();

                result = database.disableStudent(mBundle.getLong("_id"));

            }
            catch (Exception e)
            {
                AppMessenger.reportActivityException(e, activity);
            }
            finally
            {
                database.closeAll();
            }

            return result;
        }

        private String buildTitle()
        {
            return StringUtils.joinWithSpace(activity.getString(R.string.txtTalk), String.valueOf(mNumber));
        }

        /**
         * Returns whether the database finds the current talk id. There is no catch, so an
         * exception reaches the dialog callback, but the database is closed first.
         */
        private boolean removeStudent()
        {
            boolean result = false;

            MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, false);
            try
            {
                database.setDefaultOrder();

                result = database.isPublicTalkPresent(mIDPT);
            }
            finally
            {
                database.closeAll();
            }

            return result;
        }

        /**
         * Tab 0 passes false, which shows import and add and sets the plain add icon. Tabs 1 and 2
         * pass true, which hides both and sets the account add icon.
         */
        private void setActionsVisible(boolean actionsVisible)
        {
            mSend.setVisible(!actionsVisible);
            mAdd.setVisible(!actionsVisible);

            int iconResId = actionsVisible ? R.drawable.add_account_ov : R.drawable.add_ov;
            mFab.setIcon(iconResId);
        }

        /**
         * Always sets a result, cancelled or OK. The talk id, number and title are attached only
         * with OK, and the refresh flag only when it is set.
         */
        private void setResultIntent()
        {
            Intent intentResult = new Intent();
            if (mActionBarRefresh)
                intentResult.putExtra("ActionBarRefresh", mActionBarRefresh);
            if (mResultOK == Activity.RESULT_OK)
            {
                intentResult.putExtra("_id", mIDPT);
                intentResult.putExtra("Number", mNumber);
                intentResult.putExtra("Title", mTopic);

            }
            activity.setResult(mResultOK, intentResult);
        }

        /**
         * initPreferences runs here because it builds the sort queries createFragment needs and
         * wires the floating button.
         */
        public TabsController(AppCompatActivity activity, ViewPager viewPager, Bundle expandedMenu)
        {
            super(activity, viewPager);
            setArguments(expandedMenu);

            initPreferences();
        }

        /**
         * Only records the outcome: it tells the callback given to setToolbar the talk id, marks
         * the result OK and rewrites the result intent, while the activity stays open.
         */
        protected void finishWithResult()
        {
            if (mCallback != null)
                mCallback.onItemSelected(mIDPT);

            mResultOK = Activity.RESULT_OK;
            setResultIntent();
        }

        /**
         * Returns true for every id it handles. The three export items store their id first, so
         * performExport can branch on it and repeat it after a permission result.
         */
        private boolean handleMenuItem(MenuItem item)
        {
            switch (item.getItemId())
            {
            case 2:
            case 3:
            case 4:
            case 5:
            {
                applyStudentSort(item);
            }
                break;
            case 11:
            case 12:
            case 14:
            case 15:
            {
                applyAssignmentSort(item);
            }
                break;
            case R.id.action_add:
                openAddDialog();
                break;
            case R.id.menu_apagar:
            {
                confirmDelete();
            }
                break;
            case R.id.action_export:
            {
                mIdMenu = item.getItemId();
                performExport();
            }
                break;
            case R.id.action_send:
            {
                mIdMenu = item.getItemId();
                performExport();
            }
                break;
            case R.id.action_compartilhar:
            {
                mIdMenu = item.getItemId();
                performExport();
            }
                break;
            case R.id.menu_export_all_files:
            {
                // Works on files in the outlines folder that match the talk number, not on the tab
                // content.
                exportMatchingFiles(activity, mNumber);
            }
                break;
            default:
                return false;
            }

            return true;
        }

        // Tapping the already checked entry flips the direction
        private void applyAssignmentSort(MenuItem item)
        {
            // Trace: tapping an unchecked entry gives ascending. Tapping the checked entry without
            // an icon, which is ascending, gives descending. Tapping the checked entry with the
            // icon, which is descending, gives ascending again.
            sortASCAssignment = item.getIcon() != null || !item.isChecked();
            sortMenuAssignmentLastID = item.getItemId();
            updateAssignmentSort(buildAssignmentsQuery());

            // Saved under the keys initPreferences reads, so the choice survives restarts.
            SharedPreferences.Editor editor = activity.getSharedPreferences("publictalk", 0).edit();
            editor.putInt("IdMenuSortAssignment", sortMenuAssignmentLastID);
            editor.putBoolean("sortASCAssignment", sortASCAssignment);
            editor.apply();

            selectAssignmentSort(item);
        }

        // Tapping the already checked entry flips the direction
        private void applyStudentSort(MenuItem item)
        {
            // The descending state is kept only as the icon that selectStudentSort sets, so icon,
            // checked state and sortASC must stay in step for the toggle to work.
            sortASC = item.getIcon() != null || !item.isChecked();
            sortMenuLastID = item.getItemId();
            updateStudentSort(buildStudentsQuery());

            SharedPreferences.Editor editor = activity.getSharedPreferences("publictalk", 0).edit();
            editor.putInt("IdMenuSort", sortMenuLastID);
            editor.putBoolean("sortASC", sortASC);
            editor.apply();

            selectStudentSort(item);
        }

        /**
         * Leaves exactly one entry checked and puts the icon on it only when descending;
         * applyAssignmentSort reads that icon to detect the current direction.
         */
        private void selectAssignmentSort(MenuItem item)
        {
            assignSortMenu1.setChecked(false);
            assignSortMenu2.setChecked(false);
            assignSortMenu3.setChecked(false);
            assignSortMenu4.setChecked(false);

            item.setChecked(true);

            assignSortMenu1.setIcon(null);
            assignSortMenu2.setIcon(null);
            assignSortMenu3.setIcon(null);
            assignSortMenu4.setIcon(null);

            if (!sortASCAssignment)
                item.setIcon(R.drawable.cb_checked_sort);
        }

        private void selectStudentSort(MenuItem item)
        {
            sortMenu1.setChecked(false);
            sortMenu2.setChecked(false);
            sortMenu3.setChecked(false);
            sortMenu4.setChecked(false);

            item.setChecked(true);

            sortMenu1.setIcon(null);
            sortMenu2.setIcon(null);
            sortMenu3.setIcon(null);
            sortMenu4.setIcon(null);

            if (!sortASC)
                item.setIcon(R.drawable.cb_checked_sort);
        }

        public void openAddDialog()
        {
            if (mFragment != null)
                mFragment.removeItem(1500);
        }

        /**
         * The export menu must be inflated first, since every findItem result is used without a
         * null test. The sort entries are added here with the ids handleMenuItem expects.
         */
        public boolean createOptionsMenu(Menu menu)
        {
            mAdd = menu.findItem(R.id.action_add);
            mSend = menu.findItem(R.id.menu_apagar);
            mShare = menu.findItem(R.id.action_compartilhar);
            mExport = menu.findItem(R.id.action_export);
            mSend2 = menu.findItem(R.id.action_send);

            sortMenu = menu.findItem(R.id.menu_sort_title);
            assignSortMenu = menu.findItem(R.id.assign_title);

            Menu subMenu = sortMenu.getSubMenu();
            sortMenu1 = subMenu.add(0, 2, 1, R.string.sort_status_recorrencia);
            sortMenu2 = subMenu.add(0, 3, 2, R.string.sort_status_analise_asc);
            sortMenu3 = subMenu.add(0, 4, 3, R.string.dialogo_marcar);
            sortMenu4 = subMenu.add(0, 5, 4, R.string.sort_congregacao);

            subMenu = assignSortMenu.getSubMenu();
            assignSortMenu1 = subMenu.add(0, 11, 1,
                    R.string.sort_status_recorrencia);
            assignSortMenu2 = subMenu.add(0, 12, 2,
                    R.string.sort_status_analise_asc);
            assignSortMenu3 = subMenu.add(0, 14, 4,
                    R.string.sort_congregacao);
            assignSortMenu4 = subMenu.add(0, 15, 4,
                    R.string.txt_assignments);

            sortMenu1.setCheckable(true);
            sortMenu2.setCheckable(true);
            sortMenu3.setCheckable(true);
            sortMenu4.setCheckable(true);

            assignSortMenu1.setCheckable(true);
            assignSortMenu2.setCheckable(true);
            assignSortMenu3.setCheckable(true);
            assignSortMenu4.setCheckable(true);

            // A stored id missing from the sub-menu falls back to the first or last entry. Both
            // select calls apply the saved direction icon, so the toggle works right after a
            // restart.
            MenuItem current = sortMenu.getSubMenu().findItem(sortMenuLastID);
            selectStudentSort(current != null ? current : sortMenu1);

            current = assignSortMenu.getSubMenu().findItem(sortMenuAssignmentLastID);
            selectAssignmentSort(current != null ? current : assignSortMenu4);

            // The items are now cached, so visibility can be set for the tab already showing.
            updateMenu();

            mAdd.setTitle(activity.getResources().getString(R.string.addTitle,
                    activity.getString(R.string.txtPublicTalk)));
            mSend.setTitle(activity.getResources().getString(R.string.importTitle,
                    activity.getString(R.string.txtPublicTalk)));

            return true;
        }

        /**
         * Maps the stored item id to a share action; any other id, including the initial -1,
         * returns quietly.
         */
        public void performExport()
        {
            FileUtils.ShareAction action;
            switch (mIdMenu)
            {
            case R.id.action_export:
                action = FileUtils.ShareAction.Export;
                break;
            case R.id.action_send:
                action = FileUtils.ShareAction.Send;
                break;
            case R.id.action_compartilhar:
                action = FileUtils.ShareAction.Share;
                break;
            default:
                return;
            }

            shareOrExport(action, mIdMenu);
        }

        /**
         * Tab 0 lets the talk fragment show its dialog titled with the talk label and number. The
         * list tabs export their rows with the tab title and a subtitle of number and topic joined
         * by a bullet.
         */
        private void shareOrExport(FileUtils.ShareAction action, int resourceId)
        {
            switch (getCurrentTabId())
            {
            case 0:
                mFragment.showInfoDialog(action, resourceId, buildTitle());
                break;
            case 1:
                mFragment2.runAction(action, resourceId, activity.getString(R.string.talk_students),
                        StringUtils.joinWithBullet(String.valueOf(mNumber), mTopic), null);
                break;
            case 2:
                mFragment3.runAction(action, resourceId, activity.getString(R.string.txtAssignments),
                        StringUtils.joinWithBullet(String.valueOf(mNumber), mTopic), null);
            }
        }

        /**
         * Toolbar clicks go through the same handleMenuItem as the options menu and set
         * fromToolbar first. The callback is later given the talk id by finishWithResult.
         */
        public void setToolbar(MyToolbar toolbar, SearchToolbarActivity.ItemCallback callback)
        {
            mToolbar = toolbar;
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    fromToolbar = true;
                    return handleMenuItem(menuItem);
                }
            });

            mCallback = callback;
        }

        public void setActionBar(ActionBar actionBar)
        {
            mActionBar = actionBar;
        }

        /**
         * Each existing fragment writes its own state into the bundle; saveTabState does this for
         * the talk fragment only.
         */
        public void saveFragmentState(Bundle outState)
        {
            if (mFragment != null)
                mFragment.restoreItemId(outState);

            if (mFragment2 != null)
                mFragment2.onIdChanged(outState);

            if (mFragment3 != null)
                mFragment3.onIdChanged(outState);
        }

        /**
         * Used after request 1500 to hand the returned extras to the talk fragment.
         */
        public void saveTabState(Bundle outState)
        {
            if (mFragment != null)
                mFragment.restoreItemId(outState);
        }

        public void refreshStudentList()
        {
            if (mFragment2 != null)
                mFragment2.reloadList();
        }

        public void refreshAssignmentList()
        {
            if (mFragment3 != null)
                mFragment3.reloadList();
        }

        public boolean fromToolbar = false;

        protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)
        {
            boolean canProceed = AppUtils.handlePermissionResult(activity, requestCode, grantResults);
            if (!canProceed)
            {
                if (requestCode == 8502)
                {
                    performExport();
                }

                return;
            }

            // Codes 8501 and 8502 both repeat the export for the item stored in mIdMenu, so the
            // chosen action continues once permission is granted.
            switch (requestCode)
            {
            case 8501:
            case 8502:
            {
                performExport();
            }
                break;
            }
        }

        /**
         * Accepts only .pdf or .docx names, compared in lower case, that start with the number and
         * a dot or contain an underscore, the number and a dot. Both the plain number and
         * AppUtils.formatZeroPadded(number, 3) are tried. For number 7, "7.pdf" and "notes_7.docx"
         * pass, while "17.pdf", "x_17.pdf" and "7.txt" fail.
         */
        private static boolean matchesExportFile(String name, int number)
        {
            String lower = name.toLowerCase();
            if (!(lower.endsWith(".pdf") || lower.endsWith(".docx")))
                return false;

            String plain = String.valueOf(number);
            String zeroPadded = AppUtils.formatZeroPadded(number, 3);
            return lower.startsWith(plain + '.') || lower.startsWith(zeroPadded + '.')
                    || lower.contains('_' + plain + '.') || lower.contains('_' + zeroPadded + '.');
        }

        /**
         * Also rejects directories and any entry that is not a regular file.
         */
        private static FilenameFilter createPdfFilter(final int number)
        {
            return new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    File file = new File(dir, name);
                    return file.isFile() && matchesExportFile(name, number);
                }
            };
        }

        /**
         * Files come from a picked document tree when one is set. Under scoped storage without a
         * tree, a message is shown and nothing is exported; otherwise the plain directory is
         * listed. Zero matches show a not-found message with the folder's last segment, one match
         * is exported directly and several open a chooser.
         */
        public static void exportMatchingFiles(final Activity activity, final int number)
        {
            FileUtils.FileTarget folder = GeneralPreference.GetOutlinesFolder(activity);
            final ArrayList<FileUtils.FileTarget> targets = new ArrayList<>();

            Uri treeUri = folder.getPickUri();
            if (treeUri != null)
            {
                DocumentFile root = DocumentFile.fromTreeUri(activity, folder.getPickUri());
                if (root != null)
                {
                    DocumentFile[] files = root.listFiles();

                    for (DocumentFile file : files)
                    {
                        String name = file.getName();
                        if (matchesExportFile(name, number))
                            targets.add(new FileUtils.FileTarget(file.getUri()));
                    }
                }
            }
            else if (FileUtils.isScopedStorage())
            {
                AppMessenger.showLongToastRes(activity, R.string.export_file_scoped_storage);
                return;
            }
            else
            {
                if (folder.getFile().exists())
                {
                    File[] files = folder.getFile().listFiles(createPdfFilter(number));
                    if (files != null)
                    {
                        for (File file : files)
                        {
                            targets.add(new FileUtils.FileTarget(file));
                        }
                    }
                }
            }

            if (targets.size() == 0)
            {
                AppMessenger.showLongToast(activity,
                        StringUtils.joinLines(activity.getString(R.string.file_not_found_error), folder.getLastSegment()));
            }
            else if (targets.size() == 1)
            {
                exportFile(activity, number, targets.get(0));
            }
            else
            {
                // Names keep the list order, so the dialog index maps straight back to targets.
                int z = 0;
                CharSequence[] items = new CharSequence[targets.size()];
                for (FileUtils.FileTarget item : targets)
                    items[z++] = item.getName2(activity);

                new AlertDialog.Builder(activity)
                        .setTitle(StringUtils
                                .joinWithLabel(activity, activity.getString(R.string.txtPublicTalk), String.valueOf(number)))
                        .setIcon(AppUtils.getAppIcon(activity)).setItems(items, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                exportFile(activity, number, targets.get(which));
                            }
                        }).setPositiveButton(R.string.send_to, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Sends every matching file at once; a failure while building the
                                // URIs is reported rather than thrown.
                                try
                                {
                                    ArrayList<Uri> uris = new ArrayList<>();

                                    for (FileUtils.FileTarget target : targets)
                                    {
                                        uris.add(target.getUriOrFile(activity));
                                    }

                                    FileUtils.showMessageList(activity, uris, R.string.chooser_title);
                                }
                                catch (Exception e)
                                {
                                    AppMessenger.reportActivityException(e, activity);
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
            }

        }

        /**
         * The subject is the talk label with the number, and a badge bitmap is drawn for the
         * number. If the MIME type equals FileUtils.getMimeTypeForCode(8), the file goes through
         * sharePdfNoText with computeKey5000(0, number). Other types use shareOrExport with their
         * own MIME type, empty extra text and computeKey5000(1, number). Any exception is
         * reported.
         */
        private static void exportFile(Activity activity, int number, FileUtils.FileTarget targetName)
        {
            try
            {
                Uri docUri = targetName.getUriOrFile(activity);
                String fileName = targetName.getName2(activity);

                String mimeType = targetName.getMimeType(activity);
                boolean numberPDF = StringUtils.equalsNullSafe(mimeType, FileUtils.getMimeTypeForCode(8));
                String emailSubject = StringUtils
                        .joinWithLabel(activity, activity.getString(R.string.txtPublicTalk), String.valueOf(number));
                int iconNumber = R.drawable.app_icon_outlines;
                Bitmap bitmap = AlarmReceiver.createBadgeBitmap(activity, number);
                String extraText = "";

                if (numberPDF)
                {
                    int timing5000 = ScheduleNavigator.computeKey5000(0, number);
                    String chooserTitle = ScheduleNavigator.getOutlinesTitle(activity);

                    FileUtils.sharePdfNoText(FileUtils.ShareAction.Export, docUri, activity, emailSubject, fileName,
                            timing5000, iconNumber, bitmap, chooserTitle);
                }
                else
                {
                    int timing = ScheduleNavigator.computeKey5000(1, number);
                    String chooserTitle = ScheduleNavigator.getOutlinesTitle(activity);

                    FileUtils.shareOrExport(FileUtils.ShareAction.Export, docUri, activity, emailSubject, fileName,
                            extraText, timing, mimeType, iconNumber, bitmap, chooserTitle);
                }
            }
            catch (Exception ex)
            {
                AppMessenger.reportActivityException(ex, activity);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Super runs first; the controller's return value is not used.
        super.onActivityResult(requestCode, resultCode, data);

        mPresenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (mPresenter.handleContextItem(item))
            return true;

        // Ids the controller does not handle go to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * The controller is built and its tabs added before restoring. The action bar is handed over
     * first so the restored subtitle reaches it, and saved state takes precedence over launch
     * extras. Page 0 is shown last, which also attaches the tab listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.setTitleFromResource(this, R.layout.activity_public_talk_detail, R.string.txtPublicTalk, true);

        Bundle extras = getIntent().getExtras();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        mPresenter = new TabsController(this, viewPager, extras);
        mPresenter.addTabs();

        mPresenter.setActionBar(actionBar);

        if (savedInstanceState != null)
            mPresenter.restoreInstanceState(savedInstanceState);
        else
            mPresenter.restoreInstanceState(extras);

        mPresenter.selectPageAndShow(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflation must come first because createOptionsMenu looks items up in this menu.
        getMenuInflater().inflate(R.menu.activity_action_export, menu);

        return mPresenter.createOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        mPresenter.clearTabs();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Super handling comes first, then Up closes the screen; everything else goes to the
        // controller.
        if (super.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return mPresenter.handleMenuItem(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        mPresenter.saveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Lets the controller resume an export once permission is settled.
        mPresenter.handlePermissionResult(requestCode, permissions, grantResults);
    }
}
