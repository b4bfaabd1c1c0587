/*
 * Lists people from the meeting-schedule database in up to five tabs (ids 0 to 4, id 3 holding
 * absences), filtered by a navigation drawer and a toolbar spinner, and lets a caller pick one or
 * many of them. onCreate derives the tabs from profile flags and intent extras. setupDrawer then
 * records the index ranges of drawer sections and starts loader 173, whose service groups and
 * tasks are appended to the drawer later. Drawer, spinner and sort choices go to
 * StudentTabsAdapter, which pushes them to live fragments or marks them pending. The arguments
 * bundle drives edit and delete, lastIdMenu and listIdsChecked carry a picked bulk action, and a
 * calendar e-mail job reports progress by dialog or notification.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

import app.cursorlist.LockScreenBase;
import app.cursorlist.SearchToolbarActivity;
import app.db.GroupListAdapter;
import app.db.TabPagerAdapter;
import app.db.ToolbarSpinnerAdapter;
import androidx.core.view.MenuItemCompat;
import app.notification.NotificationHelper;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

/**
 * Besides the drawer and loader callbacks it implements CalendarEmailFragment.ProgressListener,
 * whose onAppFileStart, onProgress and onFinish drive the progress dialog, the background
 * notification and appFileStatus.
 */
public class StudentListActivity extends SearchToolbarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        LoaderManager.LoaderCallbacks, AppUtils.ActivityCallback, AppUtils.ConfirmableActivity,
        CalendarEmailFragment.ProgressListener {

    /**
     * Selection modes read from intent extras. onCreate tests them in the order S89, Other,
     * Publisher, Arrangement, Assignments and applies only the first one set, narrowing the tabs.
     * preferencesName tests them in the same order to pick a separate preference file, so each
     * mode keeps its own saved settings.
     */
    private boolean selectToShare = false, selectToS89 = false, selectToOther = false,
            selectToPublisher = false, selectToArrangement = false, selectToAssignments = false;
    /**
     * Returned to the caller under idFamily when a multi-selection is confirmed; stays 0 unless
     * the idFamily extra is present.
     */
    private long familyId;
    /**
     * Set false when a non-zero Option extra arrives. setupDrawer then locks and hides the drawer,
     * and onSaveInstanceState skips saving the drawer id because the extra supplies it again.
     */
    private boolean showAllItems = true;
    /**
     * Whether lists are grouped; persisted under GroupBy and pushed to every tab by toggleGroupBy.
     */
    private boolean groupBy = true;
    private MenuItem groupByMenuItem;

    /**
     * Two sort submenus: updateMenuVisibility shows sortAbsencesMenuItem only on tab id 3 and
     * sortMenuItem on every other tab.
     */
    private MenuItem sortMenuItem = null, sortAbsencesMenuItem = null;
    /**
     * Entries added in code by bindMenuItems; their item ids (5 to 8, 11 to 13, 21, 22, and 31 to
     * 33) are the values stored in sortMenuId and sortMenuIdAbsences and matched in
     * onOptionsItemSelected.
     */
    private MenuItem sortItemS89, sortItemS89Second, sortItemOther, sortItemPublisher, sortItemDefault,
            sortItemSecond, sortItemThird, sortItemFourth, sortItemFifth;
    private MenuItem absencesSortItemDefault, absencesSortItemSecond, absencesSortItemThird;
    private MenuItem multiSelectMenuItem, shareMenuItem, exportMenuItem, absencesFirstItem, absencesSecondItem;
    /**
     * sortMenuId starts at 11, the id of sortItemDefault, and is replaced either by the
     * selection-mode ids 5, 7 or 8 or by the saved preference. resultCode is kept across
     * recreation under ResultOk.
     */
    private Boolean sortAscending = Boolean.TRUE; private int sortMenuId = 11, resultCode = 0;
    /**
     * Absence sort defaults to descending with id 6. The absences submenu holds only ids 31 to 33,
     * so onCreateOptionsMenu finds no item for 6 and checks absencesSortItemDefault until a choice
     * is saved.
     */
    private Boolean sortAscendingAbsences = Boolean.FALSE; private int sortMenuIdAbsences = 6;
    /**
     * Search text from the toolbar is forwarded to the current tab's fragment by
     * StudentTabsAdapter.setQuery.
     */
    private final SearchQueryListener sortListener = new SearchQueryListener() {
        @Override
        public void runQuery(String query) {
            tabsAdapter.setQuery(query);
        }
    };
    private NavigationDrawerFragment drawerFragment;
    /**
     * Spinner item lists, built by buildMenuItems; updateTabItems hands one of them to the spinner
     * whenever the tab changes.
     */
    private List itemsTabOne = null, itemsTabTwo = null, itemsTabThree = null;
    private ToolbarSpinnerAdapter listAdapter;
    /**
     * Item id of the last menu or picker choice. handleMenuAction and runPendingAction read it
     * instead of taking a parameter, so onRequestPermissionsResult can replay the choice after a
     * permission prompt; it also survives recreation.
     */
    private int lastIdMenu = -1;
    /**
     * Half-open drawer index ranges [start, end) of sections that only apply to some tabs.
     * setupDrawer and applyLoadedData set them while appending items, and updateTabState enables
     * each range for its tab. A range left at 0, 0 enables nothing.
     */
    private int statusStart = 0, statusEnd = 0, sectionOneStart = 0, sectionOneEnd = 0, sectionTwoStart = 0, sectionTwoEnd = 0,
            sectionThreeStart = 0, sectionThreeEnd = 0, sectionFourStart = 0, sectionFourEnd = 0, absencesStart = 0, absencesEnd = 0;
    /**
     * Previous spinner and drawer ids, kept when a header tap switches the filter, so the next
     * back key press in onKeyUp returns to them.
     */
    private final PendingSelection pendingStatus = new PendingSelection();
    private final PendingSelection pendingGroup = new PendingSelection();
    /**
     * listIdsChecked is the comma separated id list captured when the bulk picker opens; the
     * database updates and the SMS and e-mail sends act on it. lastTitle labels the confirmation
     * shown by confirmAction.
     */
    private String listIdsChecked, lastTitle;
    /**
     * Detail pane created by showDetailPanel in two-pane layouts. While it is non-null it gets
     * first chance at activity results and context menu items, and finishIfNoDetail reloads it
     * instead of the tabs.
     */
    private StudentDetailActivity.StudentDetailPagerAdapter detailActivity = null;
    private ProgressDialog progressDialog;
    // 0: idle, 1: progress dialog shown, 2: running in the background
    private int appFileStatus = 0;
    /**
     * Both are set only while the calendar job runs in the background (appFileStatus 2) and are
     * cleared by onFinish; onProgress touches the notification only while downloadNotification is
     * non-null.
     */
    private NotificationHelper.CompatNotificationBuilder downloadNotification;
    private NotificationManager notificationManager;
    StudentTabsAdapter tabsAdapter;
    /**
     * Which of the tab ids 0 to 4 exist; onCreate derives them from the profile and the selection
     * mode before any tab is added.
     */
    private boolean hasGroupsTab, hasSecondTab, hasThirdTab, hasFourthTab, hasFifthTab;
    private ScheduleNavigator.ProfilePreferences preferencesHelper;
    /**
     * Assigned only when initLoaders starts loader 173; restartLoaders passes the same reference.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;

    /**
     * Handles a tap on a list header row. The row's bundle from the current tab supplies idGroup
     * on tab id 1, moving the drawer to that service group, and Status on other tabs, moving the
     * spinner to that status. Both paths record the previous choice so the back key undoes it.
     */
    public void HeaderClickHandler(View view) {
        Bundle bundle = tabsAdapter.getItemArguments(view);
        if (tabsAdapter.getCurrentTabId() == 1) {
            // set publisher group
            selectGroup(bundle.getLong("idGroup"));
        } else {
            // set status
            selectStatus(bundle.getInt("Status"));
        }
    }

    /**
     * Request codes 8501 and 8502 replay the stored menu or share action once granted, and 8502
     * replays it even when denied. 24219 clears the adapters and opens help when granted, and only
     * reloads the tabs when denied. Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (AppUtils.permissionsGranted(this, requestCode, grantResults)) {
            switch (requestCode) {
                case 8501:
                case 8502:
                    handleSelection();
                    break;
                case 24219:
                    clearTabs();
                    openHelp();
                    break;
            }
        } else switch (requestCode) {
            case 8502:
                handleSelection();
                break;
            case 24219:
                refreshTabs();
                break;
        }
    }

    /**
     * The drawer id is saved only when showAllItems is set, since otherwise the Option extra
     * restores it. appfile_status lets restoreAppFileStatus show the dialog or notification again
     * after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", resultCode);
        outState.putString("listIdsChecked", listIdsChecked);
        outState.putInt("lastIdMenu", lastIdMenu);
        outState.putString("lastTitle", lastTitle);
        if (showAllItems) {
            outState.putInt("IdItem", currentItemId());
        }
        outState.putInt("appfile_status", appFileStatus);
        pendingStatus.saveState(outState);
        pendingGroup.saveState(outState);
        AssignmentDetailSave.saveLastAction(outState);
    }

    /**
     * Android calls this after onCreate, so these values replace the ones set there. A saved
     * RESULT_OK is set again through setResultIfNoDetail so the caller still receives it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        resultCode = savedInstanceState.getInt("ResultOk");
        if (resultCode == Activity.RESULT_OK) {
            setResultIfNoDetail();
        }
        lastIdMenu = savedInstanceState.getInt("lastIdMenu");
        lastTitle = savedInstanceState.getString("lastTitle");
        listIdsChecked = savedInstanceState.getString("listIdsChecked");
        AssignmentDetailSave.restoreLastAction(savedInstanceState);
    }

    /**
     * Builds the screen in a fixed order: tab flags, extras, saved preferences and state, layout,
     * tabs, tab arguments, FAB and spinner callback, then the drawer (which starts the loader) and
     * the spinner lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        String emptyLabel;
        int optionId;
        boolean filterParent, editMode;
        long itemId;
        Bundle assistant;
        long firstId = 0L, secondId = 0L, thirdId = 0L, fifthId = 0L, absencesId = 0L;
        // Default tabs from the profile: id 0 with the lmmo flag, id 1 with so, id 2 when id 0
        // exists or ptc or cbe is set, and the absences tab id 3 in every default case.
        ScheduleNavigator.ProfilePreferences profile = new ScheduleNavigator.ProfilePreferences(this);
        preferencesHelper = profile;
        hasGroupsTab = profile.lmmoProfile;
        hasSecondTab = profile.soProfile;
        hasThirdTab = hasGroupsTab || profile.ptcProfile || profile.cbeProfile;
        hasFourthTab = true;
        hasFifthTab = false;

        if (extras != null) {
            selectToShare = extras.getBoolean("SelectToShare", false);
            selectToS89 = extras.getBoolean("SelectToS89", false);
            selectToOther = extras.getBoolean("SelectToOther", false);
            selectToPublisher = extras.getBoolean("SelectToPublisher", false);
            selectToArrangement = extras.getBoolean("SelectToArrangement", false);
            selectToAssignments = extras.getBoolean("SelectToAssignments", false);
            optionId = extras.getInt("IdItem", 0);
            assistant = extras.getBundle("Assistant");
            // Selection modes replace the defaults. For example SelectToS89 leaves only tab id 0
            // and forces sort id 5, while SelectToAssignments leaves only tab id 4.
            if (selectToS89) {
                sortMenuId = 5;
                hasGroupsTab = true;
                hasSecondTab = hasThirdTab = hasFourthTab = false;
            } else if (selectToOther) {
                sortMenuId = 7;
                hasGroupsTab = hasSecondTab = hasFourthTab = false;
                hasThirdTab = true;
            } else if (selectToPublisher) {
                sortMenuId = 8;
                hasGroupsTab = hasThirdTab = hasFourthTab = false;
                hasSecondTab = true;
            } else if (selectToArrangement) {
                hasGroupsTab = hasThirdTab = hasFourthTab = false;
                hasSecondTab = true;
            } else if (selectToAssignments) {
                hasGroupsTab = hasSecondTab = hasThirdTab = hasFourthTab = false;
                hasFifthTab = true;
            } else if (forMultiSelection && extras.containsKey("IdTab")) {
                int idTab = extras.getInt("IdTab");
                hasGroupsTab = idTab == 0;
                hasSecondTab = idTab == 1;
                hasThirdTab = idTab == 2;
                hasFourthTab = false;
            } else if (forSelection) {
                hasFourthTab = false;
            }
            if (extras.containsKey("idFamily")) familyId = extras.getLong("idFamily");
            // Option replaces IdItem as the drawer id to show; any non-zero value turns
            // showAllItems off, which hides the drawer.
            if (extras.containsKey("Option")) {
                optionId = extras.getInt("Option");
                if (optionId != 0) showAllItems = false;
            }
            // Opening for one person: the id, display name and two flags go into the tab
            // arguments, and only tab id 0 remains.
            if (extras.containsKey("idStudent")) {
                // forward to student details
                itemId = extras.getLong("idStudent", 0L);
                emptyLabel = extras.getString("FullName");
                filterParent = extras.getBoolean(ScheduleListFragment2.FilerParentKey, false);
                editMode = extras.getBoolean(ScheduleListFragment2.EditingModeKey, false);
                hasGroupsTab = true;
                hasSecondTab = hasThirdTab = hasFourthTab = false;
            } else {
                emptyLabel = "";
                itemId = 0L;
                filterParent = false;
                editMode = false;
            }
        } else {
            assistant = null;
            emptyLabel = "";
            optionId = 0;
            itemId = 0L;
            filterParent = false;
            editMode = false;
        }
        SharedPreferences preferences = preferences();

        // The saved sort is ignored in the S89, Other and Publisher modes, which keep the fixed
        // sort ids set above; the absence sort is read only when the absences tab exists.
        if (!selectToS89 && !selectToOther && !selectToPublisher) {
            sortMenuId = preferences.getInt("IdMenuSort", sortMenuId);
            sortAscending = preferences.getBoolean("sortASC", sortAscending);
        }
        if (hasFourthTab) {
            sortMenuIdAbsences = preferences.getInt("IdMenuSortAbsences", sortMenuIdAbsences);
            sortAscendingAbsences = preferences.getBoolean("sortASCAbsences", sortAscendingAbsences);
        }
        groupBy = preferences.getBoolean("GroupBy", groupBy);

        // On recreation the saved drawer id replaces the extra's value unless the drawer is
        // hidden, and restoreAppFileStatus may reopen the progress dialog at this point.
        if (savedInstanceState != null) {
            if (showAllItems) {
                optionId = savedInstanceState.getInt("IdItem");
            }
            pendingStatus.restoreState(savedInstanceState);
            pendingGroup.restoreState(savedInstanceState);
            restoreAppFileStatus(savedInstanceState);
        }

        // Counts tabs to decide whether the tab strip shows; share, arrangement and assignment
        // modes show it even for one tab. For instance SelectToS89 yields one tab and no strip,
        // while a default profile with so and lmmo set yields four tabs.
        int tabs = 0;
        if (hasGroupsTab) tabs++;
        if (hasSecondTab) tabs++;
        if (hasThirdTab) tabs++;
        if (hasFourthTab) tabs++;
        if (hasFifthTab) tabs++;

        boolean showTabs = tabs > 1 || selectToShare || selectToArrangement || selectToAssignments;
        configureLayout(2131493019, 2131493020, 2131755613, showTabs);

        // The adapter receives isTwoPane() as its select mode, which list tabs 0 to 2 get through
        // setSelectMode.
        tabsAdapter = new StudentTabsAdapter(this, (ViewPager) findViewById(2131296487), isTwoPane());

        listAdapter = new ToolbarSpinnerAdapter(this, tabsAdapter, preferencesName());
        // -2000 and -2020 are the ids setupDrawer gives the header item in the selection modes;
        // with them the spinner's choice is not persisted.
        if (optionId == -2000 || optionId == -2020) listAdapter.persistSelection = false;
        // Each tab is added with its fixed id and receives the spinner id saved for that id; the
        // ids of tabs not added stay 0.
        if (hasGroupsTab) {
            tabsAdapter.addTabFromResource(2131755569, 0);
            firstId = listAdapter.getSavedId(0);
        }
        if (hasSecondTab) {
            tabsAdapter.addTabFromResource(2131755868, 1);
            secondId = listAdapter.getSavedId(1);
        }
        if (hasThirdTab) {
            tabsAdapter.addTabFromResource(2131755736, 2);
            thirdId = listAdapter.getSavedId(2);
        }
        if (hasFourthTab) {
            tabsAdapter.addTabFromResource(2131755585, 3);
            absencesId = listAdapter.getSavedId(3);
        }
        // The assignments tab takes its title from the Assistant bundle's Title when a bundle was
        // passed.
        if (hasFifthTab) {
            String tabTitle = getString(2131755436);
            if (assistant != null) tabTitle = assistant.getString("Title");
            tabsAdapter.addTab(tabTitle, 4);
            fifthId = listAdapter.getSavedId(4);
        }
        // The listener can fire before setupDrawer assigns drawerFragment; those early calls are
        // skipped, and setupDrawer applies the tab state itself.
        tabsAdapter.setOnTabSelectedListener(new TabPagerAdapter.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, int idTab, boolean userSelected, boolean isReselected) {
                if (drawerFragment != null) {
                    updateTabState(idTab, true);
                    updateTabItems(idTab);
                    updateMenuVisibility(idTab);
                }
            }
        });

        // Arguments are positional: optionId fills all five drawer positions, forMultiSelection
        // becomes allItems, itemId becomes filterId, emptyLabel becomes query, and filterParent
        // and editMode become loadGroups and loadTasks.
        tabsAdapter.setTabArguments(firstId, secondId, thirdId, fifthId, absencesId, sortMenuId, sortAscending, sortMenuIdAbsences,
                sortAscendingAbsences, groupBy, optionId, optionId, optionId, optionId, optionId, forMultiSelection, itemId, emptyLabel,
                filterParent, editMode, assistant);
        // IdTab is a tab id, converted to a pager position because missing tabs shift positions;
        // without it the first tab opens.
        int selectedTab = 0;
        if (extras != null && extras.containsKey("IdTab")) {
            selectedTab = tabsAdapter.positionOfTabId(extras.getInt("IdTab"));
        }
        tabsAdapter.selectPosition(selectedTab, showTabs);

        setupFab();
        // The spinner callback pushes the id to the current tab only for changes not made by the
        // user.
        listAdapter.setOnItemSelectedCallback(new ToolbarSpinnerAdapter.OnItemSelectedCallback() {
            @Override
            public void onItemSelected2(int position, long id, boolean changedByUser) {
                if (!changedByUser) selectItem(id);
            }
        });

        // setupDrawer must precede buildMenuItems, which reaches currentFilterItem through
        // currentTitle and so needs drawerFragment.
        int idTab = tabsAdapter.getCurrentTabId();

        setupDrawer(idTab, optionId);
        buildMenuItems(idTab);
        // Multi-selection replaces the toolbar FAB with a separate button: assignments mode starts
        // the calendar job, share mode opens the bulk picker, and otherwise the checked ids,
        // idFamily and the IdParent extra are returned with RESULT_OK.
        if (forMultiSelection) {
            toolbarFab.setVisibility(View.GONE);
            FloatingActionButton actionButton = findViewById(2131296507);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectToAssignments) {
                        showAppFileFragment();
                    } else if (selectToShare) {
                        showShareOptions();
                    } else {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("ListIds", selectedListIds());
                        returnIntent.putExtra("idFamily", familyId);
                        if (extras != null)
                            returnIntent.putExtra("IdParent", extras.getLong("IdParent"));
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }
            });
        } else if (forSelection) {
            toolbarFab.setVisibility(View.GONE);
        } else {
            toolbarFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On the absences tab the FAB creates an absence (request 550); elsewhere it
                    // creates a person prefilled with the list type and the field name of the
                    // drawer's status id (request 500).
                    if (currentTab() == 3) {
                        ScheduleNavigator.openAbsenceNew(StudentListActivity.this, 550);
                    } else {
                        ScheduleNavigator.openStudentNewWithName(StudentListActivity.this,
                                currentListType(), statusName(currentItemId()), 500);
                    }
                }
            });
        }
    }

    /**
     * Refuses to start while a job is running (appFileStatus above 0). The checked ids come from
     * the assignments tab only, and with none a message is shown. A headless fragment tagged
     * appfile_fragment is added once and updated on later calls; onFinish removes it.
     */
    private void showAppFileFragment() {
        if (appFileStatus > 0) {
            AppMessenger.showLongMessage(this, 2131755709);
        } else {
            FragmentManager manager = getSupportFragmentManager();
            CalendarEmailFragment fragment = (CalendarEmailFragment) manager.findFragmentByTag("appfile_fragment");
            String efectivo = tabsAdapter.getCheckedIds();
            if (StringUtils.isNullOrEmpty(efectivo)) AppMessenger.showMessage(this, 2131755087);
            else {
                if (fragment == null) {
                    fragment = new CalendarEmailFragment(tabsAdapter.tabArguments, efectivo);
                    manager.beginTransaction().add(fragment, "appfile_fragment").commit();
                } else
                    fragment.updateSelection(tabsAdapter.tabArguments, efectivo);
            }
        }
    }

    /**
     * Tab ids 1 and 2 get their own lists. The absences tab borrows the list of the first other
     * tab present, for example itemsTabTwo when tab 0 is missing but tab 1 exists, and any other
     * id gets itemsTabOne.
     */
    private void updateTabItems(int idTab) {
        List items;

        switch (idTab) {
            case 1: items = itemsTabTwo; break;
            case 2: items = itemsTabThree; break;
            case 3: {
                if (hasGroupsTab) items = itemsTabOne;
                else if (hasSecondTab) items = itemsTabTwo;
                else if (hasThirdTab) items = itemsTabThree;
                else items = itemsTabOne;
                break;
            }
            default: items = itemsTabOne;
        }
        listAdapter.setTitleAndItems(currentTitle(), items);
    }

    /**
     * Rebuilds all three spinner lists, then shows the one for idTab. Each list starts with id -2
     * and ends with id -3; only the first contains id 0, and the lists for tabs 1 and 2 are
     * identical.
     */
    private void buildMenuItems(int idTab) {
        List items;

        items = itemsTabOne = new ArrayList(); // all students
        items.add(new AppUtils.GroupSelection(-2L, getString(2131755167)));
        items.add(new AppUtils.GroupSelection(0L, getString(2131755569), true));
        items.add(new AppUtils.GroupSelection(1L, getString(2131755868)));
        items.add(new AppUtils.GroupSelection(2L, getString(2131755448)));
        items.add(new AppUtils.GroupSelection(5L, getString(2131755480)));
        items.add(new AppUtils.GroupSelection(3L, getString(2131755555)));
        items.add(new AppUtils.GroupSelection(4L, getString(2131755462)));
        items.add(new AppUtils.GroupSelection(-3L, getString(2131755199), true));

        items = itemsTabTwo = new ArrayList();
        items.add(new AppUtils.GroupSelection(-2L, getString(2131755167)));
        items.add(new AppUtils.GroupSelection(1L, getString(2131755868), true));
        items.add(new AppUtils.GroupSelection(2L, getString(2131755448)));
        items.add(new AppUtils.GroupSelection(5L, getString(2131755480)));
        items.add(new AppUtils.GroupSelection(3L, getString(2131755555)));
        items.add(new AppUtils.GroupSelection(4L, getString(2131755462)));
        items.add(new AppUtils.GroupSelection(-3L, getString(2131755199), true));

        items = itemsTabThree = new ArrayList();
        items.add(new AppUtils.GroupSelection(-2L, getString(2131755167)));
        items.add(new AppUtils.GroupSelection(1L, getString(2131755868), true));
        items.add(new AppUtils.GroupSelection(2L, getString(2131755448)));
        items.add(new AppUtils.GroupSelection(5L, getString(2131755480)));
        items.add(new AppUtils.GroupSelection(3L, getString(2131755555)));
        items.add(new AppUtils.GroupSelection(4L, getString(2131755462)));
        items.add(new AppUtils.GroupSelection(-3L, getString(2131755199), true));

        updateTabItems(idTab);
    }

    /**
     * Order matters: the detail pane may consume the result first, a null intent is replaced so
     * extra lookups work, and RESTART_ACTIVITY forwards the result, finishes and restarts with the
     * same intent. Request code 0 reloads regardless of result, and ActionBarRefresh restarts
     * loader 173. On RESULT_OK, requests 500, 510 and 550 reach finishIfNoDetail, while 1016, 2842
     * and unknown codes return early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (detailActivity != null && detailActivity.handleResult(requestCode, resultCode, data)) {
            return;
        }
        if (data == null) {
            data = new Intent();
        }
        if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
            Intent i = getIntent();
            setResult(resultCode, data);
            finish();
            startActivity(i);
            return;
        }
        if (requestCode == 0) {
            refreshTabs();
            finishIfNoDetail();
        } else if (data.getBooleanExtra("ActionBarRefresh", false)) {
            restartLoaders();
        }
        if (resultCode == Activity.RESULT_OK) {
            long id = getReturnExtraId(data);
            // The returned id goes to the tabs: 500 marks it pending on tabs 0 to 3, 550 only on
            // the absences tab.
            switch (requestCode) {
                case 500:
                    onStudentSaved(id);
                    break;
                case 510:
                    refreshTabs();
                    break;
                case 550:
                    onStudentEdited(id);
                    break;
                case 1016:
                    ScheduleNavigator.handleActivityResult(requestCode, resultCode, data, this);
                    refreshTabs();
                    return;
                case 2842:
                    showAppFileFragment();
                    return;
                default:
                    return;
            }
            finishIfNoDetail();
        }
    }

    private void openDetails() {
        openStudent(arguments);
    }

    /**
     * Opens the row held in arguments: absences go to the absence editor (550), other rows to the
     * person's detail view (500).
     */
    private void openStudent(Bundle bundle) {
        if (currentTab() == 3)
            ScheduleNavigator.openAbsenceSave(this, bundle, 550);
        else {
            openStudentEditor(bundle);
        }
    }

    /**
     * A null bundle opens nothing; otherwise the detail view gets the id, display name and
     * Favorite value.
     */
    private void openStudentEditor(Bundle bundle) {
        if (bundle != null)
            ScheduleNavigator.openStudentDetailView(this, bundle.getLong("_id"), AppUtils.getDisplayName(this, bundle), bundle.getInt("Favorite"), 500);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Only loader 173 is handled. It is destroyed once applied, so restartLoaders later gets a
     * fresh StudentListLoader whose cached result starts empty and reads the data again.
     */
    public void handleLoadFinished(Loader loader, LoaderResult results) {
        if (loader.getId() == 173) {
            applyLoadedData(results);
            destroyLoader(173);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (LoaderResult) data);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Every loader id gets a StudentListLoader; args carry the loadGroups and loadTasks flags.
        return new StudentListLoader(this, args);
    }

    @Override
    public void onItemSelected(GroupListAdapter.GroupItem item) {
        // A drawer pick updates the spinner title and tab subtitle, then hands the item id to the
        // current tab as its drawer position.
        applyFilter(item);
        setDrawerGroup(item.getId());
    }

    @Override
    public boolean shouldConfirm() {
        // Reloads every live fragment's adapter and data, then accepts the confirmation
        // unconditionally.
        tabsAdapter.reloadAdapters();
        tabsAdapter.reloadAll();
        return true;
    }

    @Override
    public void refreshUi() {
        restartLoaders();
    }

    @Override
    public void onAppFileStart() {
        // Status 1 means the progress dialog is up; onSaveInstanceState keeps it so the dialog
        // returns after recreation.
        appFileStatus = 1;
        showProgressDialog();
    }

    @Override
    public void onFinish() {
        // Resets the job state whatever the outcome: status back to 0, notification cancelled,
        // dialog dismissed, and appfile_fragment removed so the next showAppFileFragment adds a
        // new one. Only Error subclasses are caught here.
        try {
            appFileStatus = 0;
            if (notificationManager != null) notificationManager.cancel(ScheduleNavigator.publishersCode);
            downloadNotification = null;
            notificationManager = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            CalendarEmailFragment calendarFragment = (CalendarEmailFragment) fragmentManager.findFragmentByTag("appfile_fragment");
            if (calendarFragment != null) {
                fragmentManager.beginTransaction().remove(calendarFragment).commit();
            }

        } catch (Error e) {
            AppMessenger.handleFatalError(e, this);
        }
    }

    @Override
    public void onPrepareContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (detailActivity != null) detailActivity.buildContextMenu(menu, view, menuInfo);
    }

    @Override
    public void onProgress(int step, int total) {
        // Progress goes to whichever display is active: the notification once the job was moved to
        // the background, the dialog otherwise. A failure to post the notification is only logged.
        if (downloadNotification != null) {
            downloadNotification.setProgress(total, step, false);
            try {
                notificationManager.notify(ScheduleNavigator.publishersCode, downloadNotification.build());
            } catch (Exception e) { AppMessenger.logError(e); }
        }
        if (progressDialog != null) {
            progressDialog.setProgress(step);
            progressDialog.setMax(total);
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Skipped in multi-selection. The row is loaded into arguments, and a null result shows no
        // menu. Absences get edit (11), remove (12) and open person (26); other rows get open
        // (10), edit (11) and either remove (12) or delete (14), depending on hasSelectedItem.
        if (!forMultiSelection) {
            String subtitle;
            int idTab = currentTab();
            if (idTab == 3) {
                arguments = ScheduleNavigator.loadAbsenceFromMenu(menuInfo, this);
                if (arguments == null) return;
                menu.setHeaderTitle(studentTitle());
                subtitle = getString(2131755582).toLowerCase();
                menu.add(Menu.NONE, 11, Menu.NONE, getString(2131755258, subtitle));
                menu.add(Menu.NONE, 12, Menu.NONE, getString(2131755256, subtitle));
                menu.add(Menu.NONE, 26, Menu.NONE, getString(2131755261, getString(2131755865)));
            } else {
                arguments = ScheduleNavigator.loadSpecialEventFromMenu(menuInfo, this);
                if (arguments == null) return;
                menu.setHeaderTitle(arguments.getString("FullName"));
                subtitle = getString(tabsAdapter.getCurrentTabId() == 0 ? 2131755568 : 2131755865).toLowerCase();
                menu.add(Menu.NONE, 10, Menu.NONE, getString(2131755261, subtitle));
                menu.add(Menu.NONE, 11, Menu.NONE, getString(2131755258, subtitle));
                if (hasSelectedItem()) {
                    menu.add(Menu.NONE, 12, Menu.NONE, getString(2131755256, subtitle));
                } else {
                    menu.add(Menu.NONE, 14, Menu.NONE, getString(2131755257, subtitle));
                }
            }
        }
    }

    /**
     * True only when the spinner has a current item that reports isAllItems; with no item the
     * result is false, so the context menu offers id 14.
     */
    private boolean hasSelectedItem() {
        AppUtils.GroupSelection item = getCurrentItem();
        if (item == null) return false;
        return item.isAllItems();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The detail pane may consume the item first. Id 26 looks up the person from the absence's
        // idPublisher and opens their detail view; unknown ids fall through to the superclass.
        if ((detailActivity != null) && detailActivity.handleContextItem(item)) return true;

        switch (item.getItemId()) {
            case 10: { openDetails(); return true; }
            case 11: { editStudent(); return true; }
            case 12: { confirmRemove(); return true; }
            case 14: { confirmDelete(); return true; }
            case 26: {
                Bundle params = ScheduleNavigator.loadSpecialEventBundle(arguments.getLong("idPublisher"), this);
                openStudentEditor(params);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onItemLongSelected(GroupListAdapter.GroupItem item) {
        // Only positive ids are editable: those are the service groups applyLoadedData loaded from
        // the database, while built-in entries use zero or negative ids and return false.
        if (item.getId() > 0) {
            AppUtils.editServiceGroup(item.getTitle(), item.getId(), this, getString(2131755870),
                    LocalCongregationPreference.GetCallBackServiceGroup(this));
            return true;
        } else return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // bindMenuItems must run first because the sort fields it assigns are used just below. The
        // saved sort id is checked, or the default entry when no item has that id.
        getMenuInflater().inflate(2131558415, menu);
        bindMenuItems(menu);
        MenuItem item, itemAbsences;
        item = sortMenuItem.getSubMenu().findItem(sortMenuId);
        if (item == null) item = sortItemDefault;
        checkSortItem(item);
        itemAbsences = sortAbsencesMenuItem.getSubMenu().findItem(sortMenuIdAbsences);
        if (itemAbsences == null) itemAbsences = absencesSortItemDefault;
        checkAbsenceSortItem(itemAbsences);
        // Selection mode shows the cancel item and hides share, export, multi-select and two more
        // items; the so profile reveals the share-all and export-all ids that handleMenuAction
        // sends to exportAll.
        if (forSelection) {
            menu.findItem(2131296471).setVisible(true);
            shareMenuItem.setVisible(false);
            exportMenuItem.setVisible(false);
            multiSelectMenuItem.setVisible(false);
            menu.findItem(2131296618).setVisible(false);
            menu.findItem(2131296584).setVisible(false);
        } else if (preferencesHelper.soProfile) {
            shareMenuItem.getSubMenu().findItem(2131296602).setVisible(true);
            menu.findItem(2131296474).getSubMenu().findItem(2131296573).setVisible(true);
        }
        if (forMultiSelection) {
            menu.findItem(2131296479).setVisible(true);
            menu.findItem(2131296483).setVisible(true);
        }
        if (!preferencesHelper.soProfile) {
            menu.findItem(2131296584).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void bindMenuItems(Menu menu) {
        // Assigns the menu fields and adds sort entries in code. Ids 5 to 8 show only in their
        // selection modes, 11 to 13, 21 and 22 are general, and 31 to 33 sort absences; the order
        // values set their sequence. Group-by is disabled while the drawer's -2000 item is
        // selected.
        setupSearch(menu, sortListener);
        multiSelectMenuItem = menu.findItem(2131296588);
        shareMenuItem = menu.findItem(2131296481);
        exportMenuItem = menu.findItem(2131296474);
        absencesFirstItem = menu.findItem(2131296595);
        absencesSecondItem = menu.findItem(2131296566);
        groupByMenuItem = menu.findItem(2131296583);
        groupByMenuItem.setChecked(groupBy);
        if (drawerFragment != null) groupByMenuItem.setEnabled(drawerFragment.getSelectedItemId() != -2000L);
        sortMenuItem = menu.findItem(2131296612);
        showSearchItem(sortMenuItem);
        sortAbsencesMenuItem = menu.findItem(2131296613);
        showSearchItem(sortAbsencesMenuItem);
        Menu submenu = sortMenuItem.getSubMenu();
        sortItemS89 = submenu.add(Menu.NONE, 5, 1, 2131755260);
        sortItemS89Second = submenu.add(Menu.NONE, 6, 2, 2131755191);
        sortItemOther = submenu.add(Menu.NONE, 7, 3, 2131755260);
        sortItemPublisher = submenu.add(Menu.NONE, 8, 4, 2131755260);
        sortItemDefault = submenu.add(Menu.NONE, 11, 10, 2131755275);
        sortItemSecond = submenu.add(Menu.NONE, 12, 11, 2131755276);
        sortItemThird = submenu.add(Menu.NONE, 13, 12, 2131755450);
        sortItemFourth = submenu.add(Menu.NONE, 21, 13, 2131755445);
        sortItemFifth = submenu.add(Menu.NONE, 22, 14, 2131755470);

        submenu = sortAbsencesMenuItem.getSubMenu();
        absencesSortItemDefault = submenu.add(Menu.NONE, 31, 2, 2131755191);
        absencesSortItemSecond = submenu.add(Menu.NONE, 32, 10, 2131755275);
        absencesSortItemThird = submenu.add(Menu.NONE, 33, 11, 2131755276);

        sortItemS89.setCheckable(true);
        sortItemS89Second.setCheckable(true);
        sortItemOther.setCheckable(true);
        sortItemPublisher.setCheckable(true);
        sortItemDefault.setCheckable(true);
        sortItemSecond.setCheckable(true);
        sortItemThird.setCheckable(true);
        sortItemFourth.setCheckable(true);
        sortItemFifth.setCheckable(true);

        absencesSortItemDefault.setCheckable(true);
        absencesSortItemSecond.setCheckable(true);
        absencesSortItemThird.setCheckable(true);

        if (!selectToS89) {
            sortItemS89.setVisible(false);
            sortItemS89Second.setVisible(false);
        }
        if (!selectToOther) sortItemOther.setVisible(false);
        if (!selectToPublisher) sortItemPublisher.setVisible(false);

        if (tabsAdapter != null) updateMenuVisibility(currentTab());
    }

    private void updateMenuVisibility(int idTab) {
        // Tab id 3 swaps the two sort menus and, outside selection mode, disables multi-select and
        // hides share and export in favour of the two absence items. The null checks cover calls
        // made before the menu exists.
        boolean showAbsences = idTab == 3;
        if (sortMenuItem != null) sortMenuItem.setVisible(!showAbsences);
        if (sortAbsencesMenuItem != null) sortAbsencesMenuItem.setVisible(showAbsences);
        if (!forSelection) {
            if (multiSelectMenuItem != null) multiSelectMenuItem.setEnabled(!showAbsences);
            if (shareMenuItem != null) shareMenuItem.setVisible(!showAbsences);
            if (exportMenuItem != null) exportMenuItem.setVisible(!showAbsences);
            if (absencesFirstItem != null) absencesFirstItem.setVisible(showAbsences);
            if (absencesSecondItem != null) absencesSecondItem.setVisible(showAbsences);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The search key expands the search view only when it is visible. Back first undoes a
        // pending spinner change, then a pending drawer change, one per press; otherwise it
        // reaches the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH: {
                if (searchItem.isVisible()) {
                    MenuItemCompat.expandActionView(searchItem);
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_BACK: {
                if (pendingStatus.pending) {
                    pendingStatus.restoreSpinner(listAdapter);
                    return true;
                } else if (pendingGroup.pending) {
                    pendingGroup.restoreDrawer(drawerFragment);
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles its items first. Sort ids apply a sort, home finishes only when
        // the drawer reports it is not unlocked, and unknown ids are stored in lastIdMenu and
        // tried as export or share actions so a permission callback can repeat them.
        if (super.onOptionsItemSelected(item)) return true;
        if (detailActivity != null) detailActivity.actionPending = false;

        int id = item.getItemId();

        switch (id) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 21:
            case 22: {
                applySortMenu(item);
                return true;
            }
            case 31:
            case 32:
            case 33: {
                applyAbsenceSortMenu(item);
                return true;
            }
            case android.R.id.home: {
                if (!drawerFragment.isDrawerUnlocked()) finish();
                break;
            }
            case 2131296471: {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            }
            case 2131296479: {
                selectAll();
                return true;
            }
            case 2131296483: {
                refreshAbsences();
                return true;
            }
            case 2131296583: {
                toggleGroupBy(item);
                return true;
            }
            case 2131296584: {
                openGroupsService();
                return true;
            }
            case 2131296587:
                break;
            case 2131296588: {
                startMultiSelection(currentFilterItem().getId());
                return true;
            }
            case 2131296618: {
                openHelp();
                return true;
            }
            case R.id.menu_calendar_email: {
                // Checked people get their assignments of this month as a calendar by e-mail.
                Bundle month = new Bundle();
                // Today's date and Option 1 go into the Assistant bundle; the new instance keeps
                // it as tabArguments, from which shareAction rebuilds the date and option.
                DateUtils.today().saveToBundle(month);
                month.putInt("Option", 1);
                startActivity(new Intent(this, StudentListActivity.class).putExtra("ForMultiSelection", true)
                        .putExtra("SelectToAssignments", true).putExtra("Assistant", month));
                return true;
            }
            default: {
                lastIdMenu = id;
                if (handleMenuAction()) return true;
                break;
            }
        }
        return false;
    }

    private boolean handleMenuAction() {
        // Export ids start an export of the current tab with no id list, share ids a share; the
        // export-all and share-all ids run the group task of the current tab. Unknown ids return
        // false.
        int id = lastIdMenu;
        switch (id) {
            case 2131296567:
            case 2131296568:
            case 2131296569:
            case 2131296570:
            case 2131296571:
            case 2131296574:
            case 2131296576: {
                startExportTask(FileUtils.ShareAction.Export, id);
                return true;
            }
            case 2131296573: {
                exportAll(FileUtils.ShareAction.Export);
                return true;
            }
            case 2131296596:
            case 2131296597:
            case 2131296598:
            case 2131296599:
            case 2131296600:
            case 2131296603:
            case 2131296605: {
                startExportTask(FileUtils.ShareAction.Share, id);
                return true;
            }
            case 2131296602: {
                exportAll(FileUtils.ShareAction.Share);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Clears the spinner and drops loader 173 before the superclass tears the activity down.
        if (listAdapter != null) listAdapter.clear();
        destroyLoader(173);
        super.onDestroy();
    }

    private void handleSelection() {
        // Replays an action after a permission result: share mode reruns the picked bulk action,
        // otherwise a pending detail-pane action resumes, or the last menu id is tried again.
        if (selectToShare)
            runPendingAction();
        else {
            if (detailActivity != null && detailActivity.actionPending)
                detailActivity.resumeAction();
            else
                handleMenuAction();
        }
    }

    private String selectedListIds() {
        return tabsAdapter.getListIds();
    }

    private void setResultIfNoDetail() {
        // Sets the stored resultCode with an empty intent, but only when no detail pane exists.
        if (detailActivity == null) {
            Intent returnIntent = new Intent();
            setResult(resultCode, returnIntent);
        }
    }

    private int selectedCount() {
        return tabsAdapter.getItemCount();
    }

    private void finishIfNoDetail() {
        // Does not finish the activity: with a detail pane it reloads that pane; otherwise it
        // reloads all tabs and marks the result RESULT_OK so the caller learns data changed.
        if (detailActivity != null) {
            detailActivity.reloadData();
        } else {
            refreshTabs();
            resultCode = Activity.RESULT_OK;
            setResultIfNoDetail();
        }
    }

    private void toggleGroupBy(MenuItem item) {
        // Flips the checkbox, persists the value under GroupBy and pushes it to every tab.
        boolean checkeded = !item.isChecked();
        item.setChecked(checkeded);
        groupBy = item.isChecked();
        SharedPreferences.Editor editor = preferences().edit();
        editor.putBoolean("GroupBy", groupBy);
        editor.apply();
        tabsAdapter.setGroupBy(groupBy);
    }

    private void checkSortItem(MenuItem item) {
        // Makes the sort submenu behave like a radio group: every entry is unchecked and loses its
        // icon, then the chosen one is checked and gets the icon only when the order is
        // descending.
        sortItemS89.setChecked(false);
        sortItemS89Second.setChecked(false);
        sortItemOther.setChecked(false);
        sortItemPublisher.setChecked(false);
        sortItemDefault.setChecked(false);
        sortItemSecond.setChecked(false);
        sortItemThird.setChecked(false);
        sortItemFourth.setChecked(false);
        sortItemFifth.setChecked(false);
        item.setChecked(true);

        sortItemS89.setIcon(null);
        sortItemS89Second.setIcon(null);
        sortItemOther.setIcon(null);
        sortItemPublisher.setIcon(null);
        sortItemDefault.setIcon(null);
        sortItemSecond.setIcon(null);
        sortItemThird.setIcon(null);
        sortItemFourth.setIcon(null);
        sortItemFifth.setIcon(null);
        if (!sortAscending) {
            item.setIcon(2131230835);
        }
    }

    private void checkAbsenceSortItem(MenuItem item) {
        // Same radio behaviour for the three absence sort entries, using sortAscendingAbsences.
        absencesSortItemDefault.setChecked(false);
        absencesSortItemSecond.setChecked(false);
        absencesSortItemThird.setChecked(false);
        item.setChecked(true);

        absencesSortItemDefault.setIcon(null);
        absencesSortItemSecond.setIcon(null);
        absencesSortItemThird.setIcon(null);
        if (!sortAscendingAbsences) {
            item.setIcon(2131230835);
        }
    }

    private void setupDrawer(int idTab, int optionId) {
        // Builds the drawer list while recording section ranges. In the default mode index 0 is a
        // header followed by ids 0, -10, -20 and -30, so statusStart is 5; the status block adds
        // 11 items and the next one 6, giving statusEnd 22. The Other mode stops after id -10,
        // leaving every range at 0. Errors are reported, and the drawer is set up with the items
        // added so far.
        List items = new ArrayList();
        GroupListAdapter.GroupItem item;
        String label;

        try {
            // Selection modes get a title item and a header item with id -2000 (-2020 for
            // Arrangement); the Other mode also adds the title of the option in tabArguments when
            // getOptionTitle knows it.
            if (selectToOther) {
                items.add(new GroupListAdapter.GroupItem(getString(2131755736), true));
                label = getOptionTitle(tabsAdapter.tabArguments.getInt("Option", 0));
                if (label != null) items.add(new GroupListAdapter.GroupItem(label));
                item = new GroupListAdapter.GroupItem(-2000, getString(2131755767));
            } else if (selectToS89) {
                items.add(new GroupListAdapter.GroupItem(getString(2131755569), true));
                item = new GroupListAdapter.GroupItem(-2000, getString(2131755767));
            } else if (selectToPublisher) {
                items.add(new GroupListAdapter.GroupItem(getString(2131755868), true));
                item = new GroupListAdapter.GroupItem(-2000, getString(2131755767));
            } else if (selectToArrangement) {
                items.add(new GroupListAdapter.GroupItem(getString(2131755868), true));
                item = new GroupListAdapter.GroupItem(-2020, getString(2131755767));
            } else item = new GroupListAdapter.GroupItem(getString(2131755613), true);
            items.add(item);
            items.add(new GroupListAdapter.GroupItem(0, getString(2131755167)));
            items.add(new GroupListAdapter.GroupItem(-10, getString(2131755214)));
            if (!selectToOther) {
                items.add(new GroupListAdapter.GroupItem(-20, getString(2131755649)));
                items.add(new GroupListAdapter.GroupItem(-30, getString(2131755647)));
                statusStart = items.size();
                items.add(new GroupListAdapter.GroupItem());
                items.add(new GroupListAdapter.GroupItem(getString(2131755436)));
                items.add(new GroupListAdapter.GroupItem(-40, getString(2131755435)));
                items.add(new GroupListAdapter.GroupItem(-110, getString(2131755442)));
                items.add(new GroupListAdapter.GroupItem(-50, getString(2131755523)));
                items.add(new GroupListAdapter.GroupItem(-100, getString(2131755440)));
                items.add(new GroupListAdapter.GroupItem(-60, getString(2131755533)));
                items.add(new GroupListAdapter.GroupItem(-70, getString(2131755541)));
                items.add(new GroupListAdapter.GroupItem(-80, getString(2131755525)));
                items.add(new GroupListAdapter.GroupItem(-85, getString(2131755527)));
                items.add(new GroupListAdapter.GroupItem(-90, getString(2131755545)));

                items.add(new GroupListAdapter.GroupItem());
                items.add(new GroupListAdapter.GroupItem(getString(2131755470)));
                items.add(new GroupListAdapter.GroupItem(-120, getString(2131755646)));
                items.add(new GroupListAdapter.GroupItem(-130, getString(2131755645)));
                items.add(new GroupListAdapter.GroupItem(-140, getString(2131755644)));
                items.add(new GroupListAdapter.GroupItem(-150, getString(2131755643)));
                statusEnd = items.size();
                // tabsAdapter is assigned before onCreate calls setupDrawer, so these tab-specific
                // sections are built then.
                if (tabsAdapter != null) {
                    sectionOneStart = items.size();
                    if (preferencesHelper.soProfile) {
                        items.add(new GroupListAdapter.GroupItem());
                        items.add(new GroupListAdapter.GroupItem(getString(2131755465)));
                        items.add(new GroupListAdapter.GroupItem(-220, getString(2131755455)));
                        items.add(new GroupListAdapter.GroupItem(-230, getString(2131755456)));

                        items.add(new GroupListAdapter.GroupItem());
                        items.add(new GroupListAdapter.GroupItem(getString(2131755485)));
                        items.add(new GroupListAdapter.GroupItem(-200, getString(2131755409)));
                        items.add(new GroupListAdapter.GroupItem(-201, getString(2131755408)));
                        items.add(new GroupListAdapter.GroupItem(-202, getString(2131755487)));
                        items.add(new GroupListAdapter.GroupItem(-203, getString(2131755452)));
                    }
                    sectionOneEnd = items.size();
                    sectionTwoStart = items.size();
                    if (preferencesHelper.lmmoProfile) {
                        items.add(new GroupListAdapter.GroupItem());
                        items.add(new GroupListAdapter.GroupItem(getString(2131755714)));
                        items.add(new GroupListAdapter.GroupItem(-250, getString(2131755428)));
                        items.add(new GroupListAdapter.GroupItem(-260, getString(2131755602)));
                        items.add(new GroupListAdapter.GroupItem(-270, getString(2131755429)));
                        items.add(new GroupListAdapter.GroupItem(-280, getString(2131755423)));
                        items.add(new GroupListAdapter.GroupItem(-290, getString(2131755418)));
                        items.add(new GroupListAdapter.GroupItem(-400, getString(2131755472)));
                        items.add(new GroupListAdapter.GroupItem(-410, getString(2131755422)));
                        items.add(new GroupListAdapter.GroupItem(-420, getString(2131755496)));
                    }
                    // A cbe or ptc profile adds a second block; -250 appears in it only when the
                    // lmmo block, which already holds -250, is absent, so the id is not
                    // duplicated.
                    if (preferencesHelper.cbeProfile || preferencesHelper.ptcProfile) {
                        items.add(new GroupListAdapter.GroupItem());
                        items.add(new GroupListAdapter.GroupItem(getString(2131755718)));
                        if (preferencesHelper.cbeProfile && !preferencesHelper.lmmoProfile)
                            items.add(new GroupListAdapter.GroupItem(-250, getString(2131755428)));
                        items.add(new GroupListAdapter.GroupItem(-430, getString(2131755602)));
                        if (preferencesHelper.cbeProfile) {
                            items.add(new GroupListAdapter.GroupItem(-440, getString(2131755497)));
                        }
                    }

                    sectionTwoEnd = items.size();
                    sectionThreeStart = items.size();

                    items.add(new GroupListAdapter.GroupItem());
                    items.add(new GroupListAdapter.GroupItem(getString(2131755585)));
                    items.add(new GroupListAdapter.GroupItem(-600, getString(2131755584)));
                    items.add(new GroupListAdapter.GroupItem(-610, getString(2131755583)));

                    sectionThreeEnd = items.size();
                }
            }
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        }
        // The drawer starts on the given option id, and tab states are applied without
        // reselecting. initLoaders runs last because applyLoadedData appends after
        // sectionThreeEnd, which must already be set.
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(2131296623);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(2131296498);
        drawerFragment.setUpWithId(2131296623, drawerLayout, items, optionId);
        updateTabState(idTab, false);

        if (!showAllItems) {
            drawerFragment.setDrawerLocked(true);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(drawerFragment);
            fragmentTransaction.commit();
        }
        initLoaders();
    }

    private void updateTabState(int idTab, boolean notify) {
        // Enables drawer entries by tab: -20 and -30 on tabs 0 and 1, the status range on tab 0,
        // the so range and loaded groups on tab 1, the lmmo or cbe range and loaded tasks on tab
        // 2, and the absences range on tab 3. With notify the adapter is refreshed and the drawer
        // reselects the id the tab last used.
        boolean all = idTab == 0, pub = idTab == 1, pio = idTab == 2, drawerNotify = idTab == 4, currentNotify = idTab == 3;
        drawerFragment.setItemEnabledById(-20L, all || pub);
        drawerFragment.setItemEnabledById(-30L, all || pub);
        for (int i = statusStart; i < statusEnd; i++) drawerFragment.setItemEnabled(i, all);
        for (int i = sectionOneStart; i < sectionOneEnd; i++) drawerFragment.setItemEnabled(i, pub);
        for (int i = sectionTwoStart; i < sectionTwoEnd; i++) drawerFragment.setItemEnabled(i, pio);
        for (int i = sectionThreeStart; i < sectionThreeEnd; i++) drawerFragment.setItemEnabled(i, currentNotify);
        for (int i = sectionFourStart; i < sectionFourEnd; i++) drawerFragment.setItemEnabled(i, pub);
        for (int i = absencesStart; i < absencesEnd; i++) drawerFragment.setItemEnabled(i, pio);

        if (notify) {
            drawerFragment.refreshAdapter();
            // The adapter's position fields hold drawer item ids, stored by setSortMenu from
            // setDrawerGroup, which is why they are selected by id.
            if (all) drawerFragment.selectItemById(tabsAdapter.firstPosition, true);
            else if (pub) drawerFragment.selectItemById(tabsAdapter.secondPosition, true);
            else if (pio) drawerFragment.selectItemById(tabsAdapter.thirdPosition, true);
            else if (drawerNotify) drawerFragment.selectItemById(tabsAdapter.fifthPosition, true);
            else if (currentNotify) drawerFragment.selectItemById(tabsAdapter.absencesPosition, true);
        }

    }

    private void setTabFilter(int filterId, boolean sortAscending) {
        tabsAdapter.setSortOrder(filterId, sortAscending);
    }

    private void setAbsenceFilter(int filterId, boolean sortAscending) {
        tabsAdapter.setAbsenceSortOrder(filterId, sortAscending);
    }

    private void finishWithResult() {
        // Returns the tapped row's bundle to the caller in single-selection mode.
        Intent returnIntent = new Intent();
        returnIntent.putExtras(arguments);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void startMultiSelection(int type) {
        // Starts another instance of this screen for checking people on the current tab, with the
        // current drawer id as its option and share mode on; result 510 reloads the tabs here.
        Intent returnIntent = new Intent(this, StudentListActivity.class);
        returnIntent.putExtra("ForMultiSelection", true);
        returnIntent.putExtra("Option", type);
        returnIntent.putExtra("IdTab", currentTab());
        returnIntent.putExtra("SelectToShare", true);
        startActivityForResult(returnIntent, 510);
    }

    private void showPickerDialog(List items, DialogInterface.OnClickListener listener) {
        // Captures the checked ids into listIdsChecked before the picker opens, so the chosen
        // action acts on this snapshot. The title ends with the number of ids in the string and
        // the summed checked count, for example 3 / 3. With nothing checked only a message
        // appears.
        if (StringUtils.isNullOrEmpty(listIdsChecked = selectedListIds())) {
            AppMessenger.showMessage(this, 2131755087);
        } else {
            String[] listIds = listIdsChecked.split(",");
            int count = selectedCount();
            final GroupListAdapter adapter = new GroupListAdapter(this, items);
            StringBuilder title = new StringBuilder(currentTitle());
            title.append(getString(2131755337)).append(" ").append(listIds.length).append(" / ").append(count);
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setIcon(AppUtils.getTintedIcon(this, 2131230953))
                    .setAdapter(adapter, listener)
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    public void ShareClickHandler(View view) {
        // Builds a per-person picker: a title item, a direct-message entry (103) only when a
        // messaging app exists, then SMS 101, e-mail 102 and send 104. The click index is looked
        // up in the same list, keeping entries and positions aligned.
        try {
            final Bundle bundle = tabsAdapter.getItemArguments(view);
            String email = bundle.getString("Email");
            final String phone = bundle.getString("PhoneMobile");

            final List items = new ArrayList();
            items.add(new GroupListAdapter.GroupItem(getString(2131755436)));
            if (AppUtils.hasMessagingApp(this)) items.add(new GroupListAdapter.GroupItem(103, getString(2131755013), phone, 2131230966));
            items.add(new GroupListAdapter.GroupItem(101, getString(2131755738), phone, 2131230921));
            items.add(new GroupListAdapter.GroupItem(102, getString(2131755630), email, 2131230937));
            items.add(new GroupListAdapter.GroupItem(104, getString(2131755781), 2131230947));
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(bundle.getString("FullName"))
                    .setAdapter(new GroupListAdapter(this, items), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareAction(bundle, ((GroupListAdapter.GroupItem) items.get(which)).getId());
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        }
    }

    private void openHelp() {
        AppUtils.openHelp(this);
    }

    private void startExportTask(FileUtils.ShareAction action, int idTab, String listIdsChecked) {
        // Runs an export or share on the current tab, headed by the tab title and the drawer and
        // spinner subtitles; this overload limits it to the given ids, the next one passes null.
        tabsAdapter.startTask(action, idTab, tabsAdapter.getCurrentTitle(), tabSubtitle(), tabSubtitleTwo(), listIdsChecked);
    }

    private void startExportTask(FileUtils.ShareAction action, int idTab) {
        tabsAdapter.startTask(action, idTab, tabsAdapter.getCurrentTitle(), tabSubtitle(), tabSubtitleTwo(), null);
    }

    private void showProgressDialog() {
        // Not cancelable by back or an outside touch: the positive button moves the job to the
        // background (status 2, notification) and the negative one cancels it. The positive button
        // is disabled when the app may not run in the background.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIcon(AppUtils.getTintedIcon(this, 2131230938));
        progressDialog.setTitle(2131755656);
        progressDialog.setMessage(getString(2131755657));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);

        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(2131755710), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppMessenger.showLongMessage(StudentListActivity.this, 2131755709);
                appFileStatus = 2;
                showDownloadNotification();
            }
        });

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131755711), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAppFile();
            }
        });

        progressDialog.show();
        if (!AppUtils.canRunInBackground(this)) {
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    private void showDownloadNotification() {
        // Posts the ongoing notification under publishersCode; onProgress reposts it under the
        // same id and onFinish cancels it.
        downloadNotification = buildNotification(this, "com.service.stop.email");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ScheduleNavigator.publishersCode, downloadNotification.build());
    }

    private void cancelAppFile() {
        // Marks the job cancelled through the static flag on CalendarEmailFragment and resets the
        // status so a new job can start.
        appFileStatus = 0;
        CalendarEmailFragment.cancelled = true;
        AppMessenger.showMessage(this, 2131755712);
    }

    private void restoreAppFileStatus(Bundle bundle) {
        // Recreates the display that matched the saved status: 1 reopens the dialog, 2 reposts the
        // notification, 0 shows nothing.
        int status = bundle.getInt("appfile_status");
        appFileStatus = status;
        if (status == 1) {
            showProgressDialog();
        } else if (status == 2) {
            showDownloadNotification();
        }
    }

    private static NotificationHelper.CompatNotificationBuilder buildNotification(Context context, String action) {
        // An ongoing notification with a determinate bar at 0 of 1; its action button broadcasts
        // the given action string to AlarmReceiver.
        NotificationHelper.CompatNotificationBuilder builder = new NotificationHelper.CompatNotificationBuilder(context, "GMAIL", 2131755656);
        builder.setContentTitle(context.getString(2131755656)).setContentText(context.getString(2131755657)).setSmallIcon(2131230938)
                .setColor(AppUtils.getAccentColor(context)).setCategory("service").setOngoing(true).setWhen(System.currentTimeMillis())
                .setSubText("").setPriority(2).setProgress(1, 0, false);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setAction(action);
        PendingIntent pendingIntent = AppUtils.getBroadcastIntent(context, ScheduleNavigator.getBaseKey(), intent, 0);
        builder.addActionWithIcon(2131230924, context.getString(2131755711), pendingIntent);
        return builder;
    }

    private SharedPreferences preferences() {
        // The file name depends on the selection mode, so each mode keeps separate sort, group-by
        // and spinner settings.
        return getSharedPreferences(preferencesName(), MODE_PRIVATE);
    }

    private String defaultTitle() {
        int resourceId;
        // Tab title by tab id; other ids, including 0 and 4, use the tab 0 title.
        int idTab = tabsAdapter.getCurrentTabId();
        switch (idTab) {
            case 1: resourceId = 2131755868; break;
            case 2: resourceId = 2131755736; break;
            case 3: resourceId = 2131755585; break;
            default: resourceId = 2131755569;
        }
        return getString(resourceId);
    }

    private String studentTitle() {
        // Absence header: the name on one line, then the start date and, when an end date exists,
        // an arrow and the end date.
        StringBuilder output = new StringBuilder();

        output.append(arguments.getString("FullName")).append("\n");
        DateUtils.SimpleDate ini = new DateUtils.SimpleDate(arguments, "Ini");
        DateUtils.SimpleDate end = new DateUtils.SimpleDate(arguments, "End");
        output.append(ini.toDisplayString(this));
        if (!end.isEmpty()) output.append(" ➔ ").append(end.toDisplayString(this));

        return output.toString();
    }

    private String currentTitle() {
        return titleFor(currentFilterItem());
    }

    private String subtitleFor(GroupListAdapter.GroupItem currentItem, GroupListAdapter.GroupItem item) {
        // The first parameter is not used; a null parent gives the current tab's default title.
        if (item == null) return defaultTitle();
        return item.getTitle();
    }

    private void showDetailPanel() {
        // The first call builds the detail pager for arguments, wires its toolbar so a saved
        // record updates the tabs, and creates its menu; later calls load the new row into the
        // existing pane.
        if (detailActivity == null) {
            setTitleAndShowFab(2131755865);
            detailActivity = new StudentDetailActivity.StudentDetailPagerAdapter(this, getViewPager(), arguments);
            detailActivity.addMenuOptions(preferencesHelper);
            detailActivity.setToolbar(getToolbar(), new SearchToolbarActivity.ItemCallback() {
                @Override
                public void onItemSelected(long id) {
                    onStudentSaved(id);
                    refreshTabs();
                }
            });
            detailActivity.setupSpinners();
            detailActivity.selectPageAndShow(0);
            detailActivity.restoreState(arguments);
            detailActivity.createMenu(inflateMenu(2131558416));
        } else {
            detailActivity.restoreState(arguments);
            detailActivity.saveFragmentStates(arguments);
            if (showToolbarContent()) detailActivity.refreshMenuMode();
        }
    }

    private void editStudent() {
        // Absences go to the absence editor (550); other rows open StudentDetailSaveActivity with
        // the row bundle (request 500).
        if (currentTab() == 3)
            ScheduleNavigator.openAbsenceSave(this, arguments, 550);
        else {
            Intent intent = new Intent(this, StudentDetailSaveActivity.class);
            intent.putExtras(arguments);
            startActivityForResult(intent, 500);
        }
    }

    private void confirmRemove() {
        // Absence rows run deleteFromDatabase after confirmation; other rows ask with a formatted
        // message and run removeStudent. Success reloads the tabs or the detail pane, and the
        // person branch also restarts loader 173.
        if (currentTab() == 3) {
            AppUtils.confirmDeletion(this, studentTitle(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (deleteFromDatabase()) {
                        finishIfNoDetail();
                    }
                }
            });
        } else {
            AppUtils.showConfirmation(this, arguments.getString("FullName"),
                    StringUtils.formatMessage(this, 2131755148, 2131755866, 2131755867, 2131755193),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (removeStudent()) {
                                finishIfNoDetail();
                                restartLoaders();
                            }
                        }
                    });
        }
    }

    private void confirmDelete() {
        // Confirms, then runs deleteStudent on the row; success reloads as in confirmRemove.
        AppUtils.confirmRemoval(this, arguments.getString("FullName"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (deleteStudent()) {
                    finishIfNoDetail();
                    restartLoaders();
                }
            }
        });
    }

    private boolean removeStudent() {
        // Each database helper opens its own connection, calls setDefaultOrder, runs one call on
        // the row's _id and closes in finally; an exception is reported and false is returned.
        boolean success = false;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            db.setDefaultOrder();
            success = db.isStudentPresent(arguments.getLong("_id"));
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        } finally {
            db.closeDatabase();
        }
        return success;
    }

    private boolean deleteStudent() {
        // Same pattern, disabling the person's record by _id.
        boolean success = false;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            db.setDefaultOrder();
            success = db.disableStudentRecord(arguments.getLong("_id"));
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        } finally {
            db.closeDatabase();
        }
        return success;
    }

    private boolean deleteFromDatabase() {
        // Same pattern, passing the absence row's _id to deleteAbsencesFor.
        boolean success = false;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            db.setDefaultOrder();
            success = db.deleteAbsencesFor(arguments.getLong("_id"));
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        } finally {
            db.closeDatabase();
        }
        return success;
    }

    private void onStudentSaved(long id) {
        // Marks the saved id pending on tabs 0 to 3; the assignments tab is not told, and tabs
        // without a fragment are skipped rather than flagged.
        tabsAdapter.setAssignmentFilter(id);
    }

    private void onStudentEdited(long id) {
        // Only the absences tab receives the id of an edited absence.
        tabsAdapter.setAbsenceFilter(id);
    }

    private void applyFilter(GroupListAdapter.GroupItem item) {
        // Updates the spinner title and the tab subtitle from the picked item and its parent, and
        // disables group-by for the -2000 header item.
        GroupListAdapter.GroupItem parent = drawerFragment.getRawItemById(item.getId());
        if (listAdapter != null) listAdapter.setTitle(titleFor(item));
        if (tabsAdapter != null) tabsAdapter.setTabTitle(subtitleFor(item, parent), tabsAdapter.getCurrentTabId());
        if (groupByMenuItem != null) {
            groupByMenuItem.setEnabled(item.getId() != -2000);
        }
    }

    private String titleFor(GroupListAdapter.GroupItem item) {
        String name;

        // A missing item or id 0 gives a default title, which differs in assignments mode.
        if ((item == null) || (item.getId() == 0)) {
            name = getString(selectToAssignments ? 2131755436 : 2131755613);
        } else {
            name = item.getTitle();
        }
        return name;
    }

    private void selectItem(long id) {
        tabsAdapter.setSelectedId(id);
    }

    @Override
    public void onBindItem(Cursor cursor, View view, int position, boolean checked) {
        // Two-pane layouts show any non-absence row in the side pane. Otherwise multi-selection
        // ignores the tap, single selection returns the row, and the normal mode opens it.
        if (isTwoPane() && (currentTab() != 3)) {
            arguments = AppUtils.bundleFromCursor(cursor);
            showDetailPanel();
        } else {
            if (forMultiSelection) return;
            arguments = AppUtils.bundleFromCursor(cursor);
            if (forSelection) finishWithResult();
            else openDetails();
        }
    }

    @Override
    public void onBindItemSelected(Cursor cursor, View view, int position, boolean checked) {
        // Forwards row check changes to the detail pane when it exists.
        if (detailActivity != null) detailActivity.selectCursorRow(cursor, checked);
    }

    private void setDrawerGroup(int id) {
        // The drawer id becomes the current tab's position value through setSortMenu.
        tabsAdapter.setSortMenu(id);
    }

    private void initLoaders() {
        // Groups load for the so profile outside selection, or in the Publisher selection; tasks
        // load as shouldLoadTasks decides. Without either, no loader starts and loaderCallbacks
        // stays null.
        boolean loadGroups = preferencesHelper.soProfile && (!forSelection || selectToPublisher);
        boolean loadTasks = shouldLoadTasks();
        if (loadGroups || loadTasks) {
            loaderCallbacks = this;
            Bundle args = new Bundle();
            args.putBoolean("loadGroups", loadGroups);
            args.putBoolean("loadTasks", loadTasks);
            initLoader(173, args, loaderCallbacks);
        }
    }

    private void restartLoaders() {
        Bundle args = new Bundle();
        // Reload requests always ask for groups; tasks follow shouldLoadTasks.
        args.putBoolean("loadGroups", true);
        args.putBoolean("loadTasks", shouldLoadTasks());
        restartLoader(173, args, loaderCallbacks);
    }

    private void applyLoadedData(LoaderResult loaderResult) {
        // Removes any sections a previous load appended after sectionThreeEnd, then appends groups
        // and tasks, each as a blank item, a title, an all-entries item (-240 or -450) and the
        // loaded entries. Real entries thus start at start + 3, which showShareOptions relies on.
        // Example: sectionThreeEnd 40 and three groups give sectionFourStart 40 and sectionFourEnd
        // 46.
        try {
            List items = drawerFragment.getItems();

            // drop the sections added by a previous load
            if (sectionThreeEnd > 0 && sectionThreeEnd < items.size()) items.subList(sectionThreeEnd, items.size()).clear();
            if (loaderResult.groups != null) {
                sectionFourStart = items.size();
                items.add(new GroupListAdapter.GroupItem());
                items.add(new GroupListAdapter.GroupItem(getString(2131755870)));
                items.add(new GroupListAdapter.GroupItem(-240, getString(2131755068)));
                items.addAll(loaderResult.groups);
                sectionFourEnd = items.size();
            }
            if (loaderResult.tasks != null) {
                absencesStart = items.size();
                items.add(new GroupListAdapter.GroupItem());
                items.add(new GroupListAdapter.GroupItem(getString(2131755573)));
                items.add(new GroupListAdapter.GroupItem(-450, getString(2131755167)));
                items.addAll(loaderResult.tasks);
                absencesEnd = items.size();
            }
            updateTabState(tabsAdapter.getCurrentTabId(), true);
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        }
    }

    /**
     * Background loader for the dynamic drawer sections. The result is cached in the instance, so
     * repeated loads of one loader return the first lists; handleLoadFinished destroys it so the
     * next load reads again.
     */
    private static final class StudentListLoader extends LockScreenBase
    {
        private LoaderResult result = null;
        private final Context context;
        private final boolean loadGroups, loadTasks;

        @Override
        public LoaderResult loadInBackground() {
            if (result == null) {
                result = new LoaderResult();

                // Service groups come from the database as _id and Name; _id is narrowed to int
                // for the drawer item id.
                if (loadGroups) {
                    result.groups = new ArrayList();
                    Cursor cursor;
                    MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
                    try {
                        db.setDefaultOrder();
                        cursor = db.getServiceGroups();
                        if ((cursor != null) && !cursor.isClosed()) {
                            try {
                                if (cursor.moveToFirst()) {
                                    int idIndex = cursor.getColumnIndex("_id");
                                    int nameIndex = cursor.getColumnIndex("Name");
                                    do {
                                        result.groups.add(new GroupListAdapter.GroupItem((int) cursor.getLong(idIndex), cursor.getString(nameIndex)));
                                    } while (cursor.moveToNext());
                                }
                            } catch (Exception e) {
                                AppMessenger.reportError(e, context);
                            } finally {
                                cursor.close();
                            }
                        }
                    } finally {
                        db.closeDatabase();
                    }
                }
                // Tasks flagged serviceGroups are skipped; the rest get drawer ids through
                // groupIdToStatus, so task 7 becomes -10007.
                if (loadTasks) {
                    result.tasks = new ArrayList();
                    for (CongregationTasksPreference.Task task : CongregationTasksPreference.getTasks(context))
                        if (!task.serviceGroups)
                            result.tasks.add(new GroupListAdapter.GroupItem(groupIdToStatus(task.id), task.name));
                }
            }
            return result;
        }

        StudentListLoader(Context context, Bundle bundle) {
            super(context);
            this.context = context;
            // Missing flags default to false, so args without them load nothing.
            loadGroups = bundle.getBoolean("loadGroups", false);
            loadTasks = bundle.getBoolean("loadTasks", false);
        }
    }

    // Task ids are stored in the drawer as ids below -10000
    public static int statusToGroupId(int drawerId) {
        // Inverse of groupIdToStatus: -10007 gives 7. isGroupId needs ids strictly below -10000,
        // so a task with id 0, mapped to -10000, is not treated as one.
        return -drawerId - 10000;
    }

    public static int groupIdToStatus(long groupId) {
        return -10000 - (int) groupId;
    }

    public static boolean isGroupId(int drawerId) {
        return drawerId < -10000;
    }

    /**
     * A null list means that section was not requested, and applyLoadedData adds nothing for it.
     */
    public static class LoaderResult {

        List groups, tasks;
    }

    private void selectStatus(long status) {
        // Remembers the spinner's current id as pending, then selects the header's status; nothing
        // is recorded when that status is already selected.
        long current = getCurrentItem().id;
        if (current != status) {
            pendingStatus.pending = true;
            pendingStatus.id = current;
            listAdapter.selectIdNotify(status, false);
        }
    }

    private void selectGroup(long groupId) {
        // Id 0 means no group and maps to -240, the item heading the loaded groups. The old drawer
        // id is kept for back, then the drawer and the tab switch.
        if (groupId == 0L) groupId = -240L;
        long current = drawerFragment.getSelectedItemId();
        if (current != groupId) {
            pendingGroup.pending = true;
            pendingGroup.id = current;
            drawerFragment.selectItemById(groupId, true);
            setDrawerGroup((int) groupId);
        }
    }

    private AppUtils.GroupSelection getCurrentItem() {
        // Current spinner item; may be null before the spinner has a selection.
        return listAdapter.getSelectedItem();
    }

    private GroupListAdapter.GroupItem currentFilterItem() {
        // Current drawer item, used for titles and for the option passed to startMultiSelection.
        return drawerFragment.getCheckedItem();
    }

    private int currentItemId() {
        return (int) drawerFragment.getSelectedItemId();
    }

    private int currentTab() {
        return tabsAdapter.getCurrentTabId();
    }

    private int currentListType() {
        // A concrete spinner item gives its own id. Otherwise the tab decides: 0 for tab 0, 4 for
        // tab 2, 1 for tab 1 and the rest, and the absences tab follows the first other tab
        // present, as updateTabItems does.
        AppUtils.GroupSelection item = getCurrentItem();
        if (item != null && !item.isSpecial() && !item.isAllItems()) {
            return (int) item.id;
        }
        switch (tabsAdapter.getCurrentTabId()) {
            case 0:
                return 0;
            case 2:
                return 4;
            case 3:
                if (hasGroupsTab) return 0;
                if (hasSecondTab) return 1;
                if (hasThirdTab) return 4;
                return 1;
            default:
                return 1;
        }
    }

    private String getOptionTitle(int option) {
        // Title of a drawer id for the Other mode's drawer header; ids without a case give null
        // and no title line.
        int resourceId;
        switch (option) {
            case -440: resourceId = 2131755497; break;
            case -430: resourceId = 2131755604; break;
            case -420: resourceId = 2131755496; break;
            case -410: resourceId = 2131755422; break;
            case -400: resourceId = 2131755472; break;
            case -290: resourceId = 2131755418; break;
            case -280: resourceId = 2131755423; break;
            case -270: resourceId = 2131755429; break;
            case -260: resourceId = 2131755603; break;
            case -250: resourceId = 2131755428; break;
            default: return null;
        }
        return getString(resourceId);
    }

    private void openGroupsService() {
        LocalCongregationPreference.OpenListGroupsService(this);
    }

    private boolean shouldLoadTasks() {
        // Tasks load for the cbe profile outside selection, or in the Other mode when tabArguments
        // holds an idTask above 0.
        return preferencesHelper.cbeProfile && (!forSelection || (selectToOther && tabsAdapter.tabArguments.getLong("idTask") > 0L));
    }

    private CharSequence tabSubtitleTwo() {
        // Spinner subtitle for exports, or null while the spinner shows id -2, the first entry of
        // each spinner list.
        if (listAdapter.getSelectedId() == -2L) return null;
        else return listAdapter.getCurrentSubtitle();
    }

    private CharSequence tabSubtitle() {
        // Spinner title for exports, or null while the drawer is on id 0.
        if (drawerFragment.getSelectedItemId() == 0L) return null;
        else return listAdapter.getCurrentTitle();
    }

    private static String statusName(int status) {
        // Field name for a drawer status id, passed when creating a person from that list; ids
        // outside these cases give null.
        switch (status) {
            case -440: return "ReaderW";
            case -430: return "Chairman";
            case -420: return "ReaderBS";
            case -410: return "CongregationBS";
            case -400: return "Living";
            case -300: return "discussion";
            case -290: return "Counselor";
            case -280: return "Gems";
            case -270: return "Treasures";
            case -260: return "ChairmanLAMM";
            case -250: return "Prayers";
            default: return null;
        }
    }

    private boolean applyStatusAction(int groupId) {
        // Maps a picked drawer id to a person field and value, written for all of listIdsChecked.
        // Ids -20 and -30 keep the default field SexMF with 1 and 0. Task ids below -10000 add
        // participants instead; a positive service group id, such as 15, sets idGroup to 15.
        // Anything else returns false.
        String name = "SexMF";
        int value;

        switch (groupId) {
            case -440: name = "ReaderW"; value = 1; break;
            case -430: name = "Chairman"; value = 1; break;
            case -420: name = "ReaderBS"; value = 1; break;
            case -410: name = "CongregationBS"; value = 1; break;
            case -400: name = "Living"; value = 1; break;
            case -300: name = "discussion"; value = 1; break;
            case -290: name = "Counselor"; value = 1; break;
            case -280: name = "Gems"; value = 1; break;
            case -270: name = "Treasures"; value = 1; break;
            case -260: name = "ChairmanLAMM"; value = 1; break;
            case -250: name = "Prayers"; value = 1; break;
            case -220: name = "FieldServiceMeeting"; value = 1; break;
            case -203: name = "Transport"; value = 1; break;
            case -202: name = "PublicMetropolitan"; value = 1; break;
            case -200: name = "PublicWitnessing"; value = 1; break;
            case -100: name = "Assistant"; value = 1; break;
            case -90: name = "Talk"; value = 1; break;
            case -85: name = "Explaining"; value = 1; break;
            case -80: name = "BibleStudy"; value = 1; break;
            case -70: name = "ReturnVisits"; value = 1; break;
            case -60: name = "InitialCall"; value = 1; break;
            case -50: name = "BibleReading"; value = 1; break;
            case -30: value = 0; break;
            case -20: value = 1; break;
            default: {
                if (isGroupId(groupId)) return updateGroupDb(groupId);
                else if (groupId > 0) {
                    name = "idGroup";
                    value = groupId;
                    break;
                }
                else return false;
            }
        }
        return updateStatusDb(name, value);
    }

    private boolean updateStatusDb(String name, int value) {
        // Writes name = value for every id in listIdsChecked over one connection; errors are
        // reported and give false.
        boolean success = false;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            db.setDefaultOrder();
            success = db.setStudentField(name, value, listIdsChecked);
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        } finally {
            db.closeDatabase();
        }
        return success;
    }

    private boolean updateGroupDb(int groupId) {
        // Converts the drawer id back to the task id, -10007 to 7, and adds the checked people to
        // that task.
        boolean success = false;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            db.setDefaultOrder();
            success = db.insertTaskParticipants(statusToGroupId(groupId), listIdsChecked);
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        } finally {
            db.closeDatabase();
        }
        return success;
    }

    private void sendSms(String listIds, String message) {
        // Each mobile number is followed by a semicolon, so two numbers give a;b; and whatever was
        // collected before an error is still sent.
        StringBuilder output = new StringBuilder();
        Cursor cursor = null;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, true);
        try {
            db.setDefaultOrder();
            cursor = db.queryStudentsById(listIds, "PhoneMobile");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        output.append(cursor.getString(0)).append(";");
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        } finally {
            if (cursor != null) cursor.close();
            db.closeDatabase();
        }
        AppMessenger.sendSms(this, output.toString(), message);
    }

    private void sendEmails(String listIds, String subject, String extras) {
        // Addresses are joined with leading semicolons and the first one dropped, giving a;b,
        // while no rows give an empty recipient string.
        StringBuilder output = new StringBuilder();
        Cursor cursor = null;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, true);
        try {
            db.setDefaultOrder();
            cursor = db.queryStudentsById(listIds, "Email");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        output.append(";").append(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        } finally {
            if (cursor != null) cursor.close();
            db.closeDatabase();
        }
        AppMessenger.sendEmail(this, output.length() > 0 ? output.substring(1) : "", subject, extras);
    }

    private void refreshAbsences() {
        tabsAdapter.uncheckAll();
    }

    private void selectAll() {
        tabsAdapter.checkAll();
    }

    private void clearTabs() {
        tabsAdapter.reloadAdapters();
    }

    private void refreshTabs() { tabsAdapter.reloadAll(); }

    private void showShareOptions() {
        // Bulk picker for checked people: SMS (101), e-mail (102), share and export entries using
        // the same ids as the menu, then field updates suited to the tab set. Loaded groups and
        // tasks are copied from the drawer, skipping the three leading items of each section. The
        // choice is stored in lastIdMenu and lastTitle before runPendingAction runs.
        final List items = new ArrayList();
        GroupListAdapter.GroupItem item;

        items.add(new GroupListAdapter.GroupItem(getString(2131755782)));
        items.add(new GroupListAdapter.GroupItem(101, getString(2131755738)));
        items.add(new GroupListAdapter.GroupItem(102, getString(2131755630)));

        items.add(new GroupListAdapter.GroupItem(getString(2131755268)));
        items.add(new GroupListAdapter.GroupItem(2131296605, getString(2131755722)));
        items.add(new GroupListAdapter.GroupItem(2131296600, getString(2131755720)));
        items.add(new GroupListAdapter.GroupItem(2131296598, getString(2131755436)));
        items.add(new GroupListAdapter.GroupItem(2131296599, getString(2131755719)));

        items.add(new GroupListAdapter.GroupItem(getString(2131755259)));
        items.add(new GroupListAdapter.GroupItem(2131296576, getString(2131755722)));
        items.add(new GroupListAdapter.GroupItem(2131296571, getString(2131755720)));
        items.add(new GroupListAdapter.GroupItem(2131296569, getString(2131755436)));
        items.add(new GroupListAdapter.GroupItem(2131296570, getString(2131755719)));

        items.add(new GroupListAdapter.GroupItem(getString(2131755460)));
        if (hasGroupsTab) {
            items.add(new GroupListAdapter.GroupItem(-20, getString(2131755649)));
            items.add(new GroupListAdapter.GroupItem(-30, getString(2131755647)));
            items.add(new GroupListAdapter.GroupItem(-50, getString(2131755523)));
            items.add(new GroupListAdapter.GroupItem(-100, getString(2131755440)));
            items.add(new GroupListAdapter.GroupItem(-60, getString(2131755533)));
            items.add(new GroupListAdapter.GroupItem(-70, getString(2131755541)));
            items.add(new GroupListAdapter.GroupItem(-85, getString(2131755527)));
            items.add(new GroupListAdapter.GroupItem(-80, getString(2131755525)));
            items.add(new GroupListAdapter.GroupItem(-90, getString(2131755545)));
        } else if (hasSecondTab) {
            items.add(new GroupListAdapter.GroupItem(-20, getString(2131755649)));
            items.add(new GroupListAdapter.GroupItem(-30, getString(2131755647)));
            items.add(new GroupListAdapter.GroupItem(-220, getString(2131755455)));
            items.add(new GroupListAdapter.GroupItem(-200, getString(2131755485)));
            items.add(new GroupListAdapter.GroupItem(-202, getString(2131755486)));
            items.add(new GroupListAdapter.GroupItem(-203, getString(2131755452)));
            for (int i = sectionFourStart + 3; i < sectionFourEnd; i++) {   // loaded service groups
                item = drawerFragment.getItemAt(i);
                items.add(new GroupListAdapter.GroupItem(item.getId(), item.getTitle()));
            }
        } else if (hasThirdTab) {
            items.add(new GroupListAdapter.GroupItem(-250, getString(2131755428)));
            if (preferencesHelper.lmmoProfile) {
                items.add(new GroupListAdapter.GroupItem(-260, getString(2131755603)));
                items.add(new GroupListAdapter.GroupItem(-270, getString(2131755429)));
                items.add(new GroupListAdapter.GroupItem(-280, getString(2131755423)));
                items.add(new GroupListAdapter.GroupItem(-300, getString(2131755458)));
                items.add(new GroupListAdapter.GroupItem(-290, getString(2131755419)));
                items.add(new GroupListAdapter.GroupItem(-400, getString(2131755472)));
                items.add(new GroupListAdapter.GroupItem(-410, getString(2131755421)));
                items.add(new GroupListAdapter.GroupItem(-420, getString(2131755496)));
            }
            if (preferencesHelper.ptcProfile || preferencesHelper.cbeProfile) {
                items.add(new GroupListAdapter.GroupItem(-430, getString(2131755604)));
            }
            if (preferencesHelper.cbeProfile) {
                items.add(new GroupListAdapter.GroupItem(-440, getString(2131755497)));
                for (int i = absencesStart + 3; i < absencesEnd; i++) {   // loaded congregation tasks
                    item = drawerFragment.getItemAt(i);
                    items.add(new GroupListAdapter.GroupItem(item.getId(), item.getTitle()));
                }
            }
        }
        showPickerDialog(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lastIdMenu = ((GroupListAdapter.GroupItem) items.get(which)).getId();
                lastTitle = ((GroupListAdapter.GroupItem) items.get(which)).getTitle();
                runPendingAction();
            }
        });
    }

    private void confirmAction(final int id, String title) {
        // Asks before a bulk field change; success shows a message and reloads the tabs, plus the
        // detail pane when present.
        AppUtils.showConfirmation(this, getString(2131755145), " • ".concat(title).concat("\n\n").concat(getString(2131755820)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (applyStatusAction(id)) {
                    AppMessenger.showMessage(StudentListActivity.this, 2131755140);
                    refreshTabs();
                    finishIfNoDetail();
                }
            }
        });
    }

    private void runPendingAction() {
        // Dispatches the stored choice: 101 and 102 send to listIdsChecked, export and share ids
        // run on the current tab for those ids, and every other id is a field change that needs
        // confirmation.
        int id = lastIdMenu;
        FileUtils.ShareAction action;
        switch (id) {
            case 101: {
                sendSms(listIdsChecked, null);
                return;
            }
            case 102: {
                sendEmails(listIdsChecked, null, null);
                return;
            }
            case 2131296569:
            case 2131296570:
            case 2131296571:
            case 2131296576: {
                action = FileUtils.ShareAction.Export;
                break;
            }
            case 2131296598:
            case 2131296599:
            case 2131296600:
            case 2131296605: {
                action = FileUtils.ShareAction.Share;
                break;
            }
            default: {
                confirmAction(id, lastTitle);
                return;
            }
        }
        startExportTask(action, id, listIdsChecked);
    }

    private void exportAll(FileUtils.ShareAction action) {
        // Runs the current tab's group export or share; the absences tab has none.
        tabsAdapter.startGroupTask(action);
    }

    private void shareAction(Bundle bundle, int type) {
        try {
            // Builds the calendar from the date and Option kept in tabArguments for the person in
            // bundle, then sends it by the picked channel; a null calendar sends nothing.
            CalendarEmailFragment.CalendarResult calendarResult = CalendarEmailFragment.buildCalendar(this, new DateUtils.SimpleDate(tabsAdapter.tabArguments), tabsAdapter.tabArguments.getInt("Option"), bundle);
            if (calendarResult != null) {
                switch (type) {
                    case 101: {
                        AppMessenger.sendSms(this, bundle.getString("PhoneMobile"), calendarResult.toPlainString());
                        break;
                    }
                    case 102: {
                        AppMessenger.shareFileDirect(this, getString(2131755436), calendarResult.toPlainString(), calendarResult.uri, bundle.getString("Email"));
                        break;
                    }
                    case 103: {
                        AppUtils.sendDirectMessage(this, bundle.getString("PhoneMobile"), calendarResult.toPlainText());
                        break;
                    }
                    case 104: {
                        calendarResult.sendWithAttachments(FileUtils.ShareAction.Send, StringUtils.formatWith(this, 2131755436, bundle.getString("FullName")), calendarResult.uri);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppMessenger.handleError(e, this);
        }
    }

    private void applySortMenu(MenuItem item) {
        // Direction toggles on repeated taps: an unchecked item gives ascending, tapping the
        // checked ascending item (no icon) gives descending, and tapping it again with its icon
        // gives ascending. Choice and direction are saved, then checkSortItem redraws the menu.
        sortAscending = item.getIcon() != null || !item.isChecked();
        sortMenuId = item.getItemId();
        setTabFilter(sortMenuId, sortAscending);
        SharedPreferences.Editor editor = preferences().edit();
        editor.putInt("IdMenuSort", sortMenuId);
        editor.putBoolean("sortASC", sortAscending);
        editor.apply();
        checkSortItem(item);
    }

    private void applyAbsenceSortMenu(MenuItem item) {
        // Same toggle and persistence for the absence sort, under its own keys.
        sortAscendingAbsences = item.getIcon() != null || !item.isChecked();
        sortMenuIdAbsences = item.getItemId();
        setAbsenceFilter(sortMenuIdAbsences, sortAscendingAbsences);
        SharedPreferences.Editor editor = preferences().edit();
        editor.putInt("IdMenuSortAbsences", sortMenuIdAbsences);
        editor.putBoolean("sortASCAbsences", sortAscendingAbsences);
        editor.apply();
        checkAbsenceSortItem(item);
    }

    private String preferencesName() {
        // The order matches the selection tests in onCreate, so each mode reads the same file it
        // was configured with.
        if (selectToS89) return "studentsS89";
        else if (selectToOther) return "studentsOther";
        else if (selectToPublisher) return "studentsPublisher";
        else if (selectToArrangement) return "studentsArrangement";
        else if (selectToAssignments) return "studentsAssignments";
        else return "students";
    }

    // Previous selection, restored when the back key is pressed
    private class PendingSelection {

        /**
         * Previous id and whether an undo is waiting; each restore clears the flag.
         */
        public long id;
        public boolean pending = false;

        public void restoreState(Bundle bundle) {
            pending = bundle.getBoolean("lastChanged", false);
            id = bundle.getLong("idGroup");
        }

        public void restoreDrawer(NavigationDrawerFragment drawerFragment) {
            // Reselects the saved drawer id and hands it to the current tab.
            pending = false;
            drawerFragment.selectItemById(id, true);
            setDrawerGroup((int) id);
        }

        public void restoreSpinner(ToolbarSpinnerAdapter listAdapter) {
            // Reselects the saved spinner id and pushes it to the current tab.
            pending = false;
            listAdapter.selectIdNotify(id, true);
            selectItem(id);
        }

        public void saveState(Bundle out) {
            // restoreState reads these same two keys back.
            out.putBoolean("lastChanged", pending);
            out.putLong("idGroup", id);
        }
    }

    /**
     * Pager adapter keeping per-tab settings: spinner id, drawer position, sort and group-by. Each
     * setter stores the value and either pushes it to the live fragment or sets that tab's pending
     * flag; createFragment and bindFragmentId apply the stored values when a fragment is created
     * or reattached.
     */
    public static class StudentTabsAdapter extends TabPagerAdapter {

        private long firstId, secondId, thirdId, fifthId, absencesId;
        /**
         * Despite the names these hold drawer item ids, set through setSortMenu and read by
         * updateTabState.
         */
        public int firstPosition, secondPosition, thirdPosition, fifthPosition, absencesPosition;
        /**
         * Bundle from the Assistant extra, read for Title, Option, idTask and a date; null when
         * none was passed.
         */
        public Bundle tabArguments;
        private boolean selectMode;
        private int sortId, absencesSortId;
        private boolean sortAsc, absencesSortAsc;
        private boolean pendingFirst = false, pendingSecond = false, pendingThird = false, pendingAbsences = false, pendingFifth = false;
        private long filterId = 0L;
        public boolean groupBy;
        private String query;
        private boolean loadGroups, loadTasks;
        private ScheduleListFragment2 firstTab = null, secondTab = null, thirdTab = null, fifthTab = null;
        private ScheduleListFragment3 absencesTab = null;

        protected boolean allItems = false;

        @Override
        public Fragment createFragment(int position) {
            if (position == 0) {
                firstTab = new ScheduleListFragment2();
                firstTab.setSelectMode(selectMode);
                firstTab.setListArgs(firstId, sortId, sortAsc, firstPosition, groupBy, allItems, filterId, query, loadGroups, loadTasks, tabArguments);
                return firstTab;
            } else if (position == 1) {
                secondTab = new ScheduleListFragment2();
                secondTab.setSelectMode(selectMode);
                secondTab.setPublishersArgs(secondId, sortId, sortAsc, secondPosition, groupBy, allItems, tabArguments);
                return secondTab;
            } else if (position == 2) {
                thirdTab = new ScheduleListFragment2();
                thirdTab.setSelectMode(selectMode);
                thirdTab.setBrothersArgs(thirdId, sortId, sortAsc, thirdPosition, groupBy, allItems, tabArguments);
                return thirdTab;
            } else if (position == 3) {
                absencesTab = new ScheduleListFragment3();
                absencesTab.setMenuShown(false);
                absencesTab.initOptions(absencesId, absencesSortId, absencesSortAsc, absencesPosition, groupBy);
                return absencesTab;
            } else if (position == 4) {
                fifthTab = new ScheduleListFragment2();
                fifthTab.setSelectMode(false);
                fifthTab.setAssignmentArgs(fifthId, sortId, sortAsc, fifthPosition, groupBy, tabArguments);
                return fifthTab;
            }
            return new Fragment();
        }

        @Override
        public void bindFragmentId(Fragment fragment, int position) {
            if (position == 0) {
                firstTab = (ScheduleListFragment2) fragment;
                firstTab.setSelectMode(selectMode);
                if (pendingFirst || firstTab.needsReload) {
                    firstTab.updateArgs(firstId, sortId, sortAsc, firstPosition, groupBy);
                    pendingFirst = false;
                }
            } else if (position == 1) {
                secondTab = (ScheduleListFragment2) fragment;
                secondTab.setSelectMode(selectMode);
                if (pendingSecond || secondTab.needsReload) {
                    secondTab.updateArgs(secondId, sortId, sortAsc, secondPosition, groupBy);
                    pendingSecond = false;
                }
            } else if (position == 2) {
                thirdTab = (ScheduleListFragment2) fragment;
                thirdTab.setSelectMode(selectMode);
                if (pendingThird || thirdTab.needsReload) {
                    thirdTab.updateArgs(thirdId, sortId, sortAsc, thirdPosition, groupBy);
                    pendingThird = false;
                }
            } else if (position == 3) {
                absencesTab = (ScheduleListFragment3) fragment;
                absencesTab.setMenuShown(false);
                if (pendingAbsences || absencesTab.needsReload) {
                    absencesTab.updateOptions(absencesId, absencesSortId, absencesSortAsc, absencesPosition, groupBy);
                    pendingAbsences = false;
                }
            } else if (position == 4) {
                fifthTab = (ScheduleListFragment2) fragment;
                if (pendingFifth || fifthTab.needsReload) {
                    fifthTab.updateArgs(fifthId, sortId, sortAsc, fifthPosition, groupBy);
                    pendingFifth = false;
                }
            }
        }

        public void setQuery(String query) {
            ScheduleListFragment2 tab;

            // Search goes only to the current tab; the absences tab filters with setFilter, and an
            // absent fragment ignores the text.
            switch (getCurrentTabId()) {
                case 0: tab = firstTab; break;
                case 1: tab = secondTab; break;
                case 2: tab = thirdTab; break;
                case 3: {
                    if (absencesTab != null)
                        absencesTab.setFilter(query);
                    return;
                }
                case 4: tab = fifthTab; break;
                default: return;
            }
            if (tab == null) return;
            tab.setSearchText(query);
        }

        public String getListIds() {
            String firstItems;
            String secondItems;
            String thirdItems;
            String fifthItems;
            // Joins the checked ids of the list tabs in the order 0, 2, 1, 4; absences are never
            // included.
            firstItems = firstTab != null ? firstTab.getCheckedIds() : null;
            secondItems = secondTab != null ? secondTab.getCheckedIds() : null;
            thirdItems = thirdTab != null ? thirdTab.getCheckedIds() : null;
            fifthItems = fifthTab != null ? fifthTab.getCheckedIds() : null;
            return StringUtils.join(StringUtils.join(firstItems, ",", thirdItems), ",", StringUtils.join(secondItems, ",", fifthItems));
        }

        public String getCheckedIds() {
            // Checked ids of the assignments tab only, or an empty string when that fragment does
            // not exist.
            return fifthTab != null ? fifthTab.getCheckedIds() : "";
        }

        public int getItemCount() {
            // Sum of checked rows over tabs 0, 1, 2 and 4.
            int count = firstTab != null ? firstTab.getCheckedCount() : 0;
            if (secondTab != null) count += secondTab.getCheckedCount();
            if (thirdTab != null) count += thirdTab.getCheckedCount();
            return fifthTab != null ? count + fifthTab.getCheckedCount() : count;
        }

        public void startTask(FileUtils.ShareAction shareAction, int idTab, CharSequence headerTitle, CharSequence headerOne, CharSequence headerTwo, String listIdsChecked) {
            // Runs on the current tab's fragment only; the absences tab takes no id list.
            switch (getCurrentTabId()) {
                case 0: if (firstTab != null) firstTab.startTask(shareAction, idTab, headerTitle, headerOne, headerTwo, listIdsChecked); break;
                case 1: if (secondTab != null) secondTab.startTask(shareAction, idTab, headerTitle, headerOne, headerTwo, listIdsChecked); break;
                case 2: if (thirdTab != null) thirdTab.startTask(shareAction, idTab, headerTitle, headerOne, headerTwo, listIdsChecked); break;
                case 3: if (absencesTab != null)
                    absencesTab.startBackgroundTask(shareAction, idTab, headerTitle, headerOne, headerTwo);
                    break;
                case 4: if (fifthTab != null) fifthTab.startTask(shareAction, idTab, headerTitle, headerOne, headerTwo, listIdsChecked); break;
            }
        }

        public void startGroupTask(FileUtils.ShareAction shareAction) {
            ScheduleListFragment2 tab;

            switch (getCurrentTabId()) {
                case 0: tab = firstTab; break;
                case 1: tab = secondTab; break;
                case 2: tab = thirdTab; break;
                case 4: tab = fifthTab; break;
                default: return;
            }
            if (tab == null) return;
            tab.startGroupTask(shareAction);
        }

        public void reloadAll() {
            // Reloads live tabs and flags absent ones so they reload when bound.
            reloadFirst();
            reloadSecond();
            reloadThird();
            reloadAbsences();
            reloadFifth();
        }

        public void setTabArguments(long firstId, long secondId, long thirdId, long fifthId, long absencesId, int sortId, boolean sortAsc, int absencesSortId, boolean absencesSortAsc,
                                    boolean groupBy, int firstPosition, int secondPosition, int thirdPosition, int fifthPosition, int absencesPosition, boolean allItems, long filterId, String query, boolean loadGroups, boolean loadTasks,
                                    Bundle assistant) {
            // Only stores values; fragments built afterwards by createFragment read them.
            this.sortId = sortId;
            this.sortAsc = sortAsc;
            this.absencesSortId = absencesSortId;
            this.absencesSortAsc = absencesSortAsc;
            this.groupBy = groupBy;
            this.firstPosition = firstPosition;
            this.secondPosition = secondPosition;
            this.thirdPosition = thirdPosition;
            this.fifthPosition = fifthPosition;
            this.absencesPosition = absencesPosition;
            this.firstId = firstId;
            this.secondId = secondId;
            this.thirdId = thirdId;
            this.fifthId = fifthId;
            this.absencesId = absencesId;
            this.allItems = allItems;
            this.filterId = filterId;
            this.query = query;
            this.loadGroups = loadGroups;
            this.loadTasks = loadTasks;
            tabArguments = assistant;
        }

        public void setSelectedId(long id) {
            // Stores the spinner id for the current tab and applies it now, or on bind when the
            // fragment is absent.
            switch (getCurrentTabId()) {
                case 0: {
                    firstId = id;
                    if (firstTab != null)
                        firstTab.refreshArgs(id);
                    else
                        pendingFirst = true;
                    break;
                }
                case 1: {
                    secondId = id;
                    if (secondTab != null)
                        secondTab.refreshArgs(id);
                    else
                        pendingSecond = true;
                    break;
                }
                case 2: {
                    thirdId = id;
                    if (thirdTab != null)
                        thirdTab.refreshArgs(id);
                    else
                        pendingThird = true;
                    break;
                }
                case 3: {
                    absencesId = id;
                    if (absencesTab != null)
                        absencesTab.setSelectedId(id);
                    else
                        pendingAbsences = true;
                    break;
                }
                case 4: {
                    fifthId = id;
                    if (fifthTab != null)
                        fifthTab.refreshArgs(id);
                    else
                        pendingFifth = true;
                    break;
                }
            }
        }

        public void setGroupBy(boolean groupBy) {
            // Group-by applies to all tabs, each immediately or when bound.
            this.groupBy = groupBy;
            if (firstTab != null) firstTab.setGroupBy(groupBy);
            else pendingFirst = true;
            if (secondTab != null) secondTab.setGroupBy(groupBy);
            else pendingSecond = true;
            if (thirdTab != null) thirdTab.setGroupBy(groupBy);
            else pendingThird = true;
            if (fifthTab != null) fifthTab.setGroupBy(groupBy);
            else pendingFifth = true;
            if (absencesTab != null) absencesTab.setGroupByFlag(groupBy);
            else pendingAbsences = true;
        }

        public void setSortMenu(int position) {
            // Stores a drawer id as the current tab's position; the absences tab receives it as a
            // filter id.
            switch (getCurrentTabId()) {
                case 0: {
                    firstPosition = position;
                    if (firstTab != null)
                        firstTab.setItem(position);
                    else
                        pendingFirst = true;
                    break;
                }
                case 1: {
                    secondPosition = position;
                    if (secondTab != null)
                        secondTab.setItem(position);
                    else
                        pendingSecond = true;
                    break;
                }
                case 2: {
                    thirdPosition = position;
                    if (thirdTab != null)
                        thirdTab.setItem(position);
                    else
                        pendingThird = true;
                    break;
                }
                case 3: {
                    absencesPosition = position;
                    if (absencesTab != null)
                        absencesTab.setFilterId(position);
                    else
                        pendingAbsences = true;
                    break;
                }
                case 4: {
                    fifthPosition = position;
                    if (fifthTab != null) fifthTab.setItem(position);
                    else pendingFifth = true;
                    break;
                }
            }
        }

        public void setSortOrder(int sortId, boolean sortAsc) {
            // One sort order is shared by all list tabs; absences keep theirs through
            // setAbsenceSortOrder.
            this.sortId = sortId;
            this.sortAsc = sortAsc;
            if (firstTab != null) firstTab.setSortOrder(sortId, sortAsc);
            else pendingFirst = true;
            if (secondTab != null) secondTab.setSortOrder(sortId, sortAsc);
            else pendingSecond = true;
            if (fifthTab != null) fifthTab.setSortOrder(sortId, sortAsc);
            else pendingFifth = true;
            if (thirdTab != null) thirdTab.setSortOrder(sortId, sortAsc);
            else pendingThird = true;
        }

        public void setAbsenceSortOrder(int sortId, boolean sortAsc) {
            // Absence sort is stored separately so changing it leaves the list tabs untouched.
            this.absencesSortId = sortId;
            this.absencesSortAsc = sortAsc;
            if (absencesTab != null) absencesTab.setSortOrder(sortId, sortAsc);
            else pendingAbsences = true;
        }

        public StudentTabsAdapter(AppCompatActivity activity, ViewPager pager, boolean selectMode) {
            super(activity, pager);
            // selectMode is fixed for the adapter's life and given to tabs 0 to 2.
            this.selectMode = selectMode;
        }

        public void reloadAdapters() {
            // Rebuilds the adapters of live fragments only; absent ones are not flagged.
            if (firstTab != null) firstTab.reloadAdapter();
            if (secondTab != null) secondTab.reloadAdapter();
            if (thirdTab != null) thirdTab.reloadAdapter();
            if (fifthTab != null) fifthTab.reloadAdapter();
            if (absencesTab != null) absencesTab.rebuildAdapter();
        }

        public Bundle getItemArguments(View view) {
            // Looks up the row bundle for a view, starting at the current tab's fragment.
            switch (getCurrentTabId()) {
                case 0:
                    if (firstTab != null) return firstTab.getItemArgumentsForView(view);
                case 1:
                    if (secondTab != null) return secondTab.getItemArgumentsForView(view);
                case 2:
                    if (thirdTab != null) return thirdTab.getItemArgumentsForView(view);
                case 4:
                    if (fifthTab != null) return fifthTab.getItemArgumentsForView(view);
                case 3:
                    if (absencesTab != null) return absencesTab.getItemArgumentsForView(view);
                    break;
            }
            return null;
        }

        public void uncheckAll() {
            switch (getCurrentTabId()) {
                case 0: {
                    if (firstTab != null) firstTab.uncheckAll();
                }
                case 1: {
                    if (secondTab != null) secondTab.uncheckAll();
                }
                case 2: {
                    if (thirdTab != null) thirdTab.uncheckAll();
                }
                case 4: {
                    if (fifthTab != null) fifthTab.uncheckAll();
                }
            }
        }

        public void checkAll() {
            switch (getCurrentTabId()) {
                case 0: {
                    if (firstTab != null) firstTab.checkAll();
                }
                case 1: {
                    if (secondTab != null) secondTab.checkAll();
                }
                case 2: {
                    if (thirdTab != null) thirdTab.checkAll();
                }
                case 4: {
                    if (fifthTab != null) fifthTab.checkAll();
                }
            }
        }

        public void setAssignmentFilter(long sectionId) {
            // Marks an id pending on live tabs 0 to 3; absent fragments are not flagged.
            if (firstTab != null) firstTab.setPendingId(sectionId);
            if (secondTab != null) secondTab.setPendingId(sectionId);
            if (thirdTab != null) thirdTab.setPendingId(sectionId);
            if (absencesTab != null) absencesTab.setPendingId(sectionId);
        }

        public void setAbsenceFilter(long sectionId) {
            // Only the absences fragment receives this id, and only when it exists.
            if (absencesTab != null) absencesTab.setPendingId(sectionId);
        }

        private void reloadFirst() {
            // Each reload helper reloads the live fragment or sets the tab's pending flag for
            // bindFragmentId.
            if (firstTab != null) firstTab.reloadData();
            else pendingFirst = true;
        }

        private void reloadSecond() {
            if (secondTab != null) secondTab.reloadData();
            else pendingSecond = true;
        }

        private void reloadThird() {
            if (thirdTab != null) thirdTab.reloadData();
            else pendingThird = true;
        }

        private void reloadFifth() {
            if (fifthTab != null) fifthTab.reloadData();
            else pendingFifth = true;
        }

        private void reloadAbsences() {
            if (absencesTab != null) absencesTab.reloadData();
            else pendingAbsences = true;
        }
    }
}
