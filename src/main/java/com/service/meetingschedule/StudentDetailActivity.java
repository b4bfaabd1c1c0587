/*
 * Shows one student's details in a tabbed pager and returns the outcome to the screen that opened
 * it. The activity hands every list callback, menu event, activity result, permission answer and
 * state save to the nested pager adapter, which holds all the state. That state covers the
 * student's id, name, favorite flag, result code, sort and filter choices, menu items and up to
 * three tab fragments. The order of calls matters. The adapter is built first, which loads the
 * sort settings and binds the floating button. Tabs are added next, then the identity is restored,
 * the spinners are built and page 0 is shown. Menu items exist only once onCreateOptionsMenu has
 * run createMenu, so the code that uses them first checks whether they are there yet. Sort and
 * assistant choices persist in the "student" preferences file.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.security.SecureActivityBase;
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
 * Thin host that forwards each callback to pagerHelper.
 */
public class StudentDetailActivity extends SecureActivityBase implements CursorListFragment.ItemActionListener {
    /**
     * Created in onCreate. Every other lifecycle and list callback in this class uses it without a
     * null check.
     */
    private StudentDetailPagerAdapter pagerHelper;

    /**
     * Owns the student's identity, the option-menu items, the sort and filter settings, and
     * references to the three tab fragments. It pushes changes from the menu, the spinner and
     * child screens into whichever of those fragments exist, and it writes the activity result.
     */
    public static class StudentDetailPagerAdapter extends TabPagerAdapter {
        /**
         * Reads two SimpleDate values from the bundle under the "Ini" and "End" keys. It joins the
         * schedule title, the get_from text, a space and the msg_from_any phrase for the start
         * date. With an unset end date the text stops there. Otherwise it adds a space and the
         * msg_to_any phrase for the end date. Used both as the delete prompt and as the
         * context-menu header.
         */
        private static String buildDateRangeTitle(Context context, Bundle bundle) {
            DateUtils.SimpleDate start = new DateUtils.SimpleDate(bundle, "Ini");
            DateUtils.SimpleDate end = new DateUtils.SimpleDate(bundle, "End");
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.person_schedule_title));
            sb.append(context.getString(R.string.get_from));
            sb.append(" ");
            sb.append(context.getString(R.string.msg_from_any, start.formatDate(context)));
            if (!end.isUnset()) {
                sb.append(" ");
                sb.append(context.getString(R.string.msg_to_any, end.formatDate(context)));
            }
            return sb.toString();
        }

        /**
         * favoriteMenuItem is null until createMenu runs, and restoreState calls this during
         * onCreate, before the menu exists. The guard makes that early call a no-op, and
         * createMenu calls it again later.
         */
        private void updateFavoriteIcon() {
            if (favoriteMenuItem != null) {
                favoriteMenuItem.setIcon(isFavorite ? R.drawable.favorite_on : R.drawable.favorite_off);
            }
        }

        /**
         * A null addItem means createMenu has not run yet, so nothing happens. Tab 0 is normal
         * mode. Tabs 1 and 2 are selection mode and show share and send. Only tab 2 shows the
         * assistant toggle. Any other id leaves all three flags false: cancel, edit, share, send
         * and assistant become hidden, and setSelectionMode is not called.
         */
        private void updateMenuForMode(int currentTabId) {
            if (addItem != null) {
                boolean normal = false, selection = false, assistant = false;
                switch (currentTabId) {
                    case 0:
                        setSelectionMode(false);

                        publisherSortMenu.setVisible(false);
                        assignmentSortMenu.setVisible(false);
                        normal = true;
                        break;
                    case 1:
                        // setSelectionMode(true) makes the assignment sort menu visible, so the
                        // explicit setVisible(false) after it must stay in this order for tab 1 to
                        // hide it again.
                        setSelectionMode(true);

                        publisherSortMenu.setVisible(true);
                        assignmentSortMenu.setVisible(false);
                        selection = true;
                        break;
                    case 2:
                        setSelectionMode(true);

                        publisherSortMenu.setVisible(false);
                        assignmentSortMenu.setVisible(true);
                        selection = true;
                        assistant = true;
                        break;
                }
                // The flags drive the items that setSelectionMode does not touch.
                cancelItem.setVisible(normal);
                editItem.setVisible(normal);
                shareItem.setVisible(selection);
                sendItem.setVisible(selection);
                assistantMenuItem.setVisible(assistant);
            }
        }

        /**
         * Builds a fresh intent on every call, so the latest call replaces any earlier result. The
         * refresh flag goes in only when true. Identity extras go in only for RESULT_OK, with the
         * favorite flag stored as an int that restoreState-style readers compare with 1.
         */
        private void setResultIntent() {
            Intent resultIntent = new Intent();
            if (actionBarRefresh) {
                resultIntent.putExtra(RESULT_REFRESH, actionBarRefresh);
            }
            if (resultCode == Activity.RESULT_OK) {
                resultIntent.putExtra("_id", studentId);
                resultIntent.putExtra("FullName", fullName);
                resultIntent.putExtra("Favorite", AppUtils.booleanToInt(isFavorite));
            }
            activity.setResult(resultCode, resultIntent);
        }

        /**
         * Filled in by createMenu. Letters A to F hold ids 11, 12, 13, 14, 15 and 16 in that
         * order: date, name, assistant, study point, hall and type.
         */
        private MenuItem assignmentSortMenu = null, assignmentSortItemA, assignmentSortItemB, assignmentSortItemC, assignmentSortItemD, assignmentSortItemE, assignmentSortItemF,
                publisherSortMenu = null, publisherSortItem;

        /**
         * Defaults only. loadSettings replaces them with the stored preferences, using these
         * values as fallbacks.
         */
        private Boolean assignmentSortAsc = false;
        /**
         * 11 matches the id of the date sort item, and 17 is the only publisher sort item.
         */
        private int assignmentSortId = SORT_ASSIGNMENT;
        private Boolean publisherSortAsc = false;
        private int publisherSortId = SORT_PUBLISHER;

        /**
         * Gives the six items radio behavior by hand. All are unchecked and the target is checked.
         * All icons are cleared, and the target gets the down arrow only when the order is
         * descending. updateStyleList later reads that arrow back to decide the next direction.
         */
        private void checkAssignmentSortItem(MenuItem target) {
            assignmentSortItemA.setChecked(false);
            assignmentSortItemC.setChecked(false);
            assignmentSortItemB.setChecked(false);
            assignmentSortItemD.setChecked(false);
            assignmentSortItemE.setChecked(false);
            assignmentSortItemF.setChecked(false);
            target.setChecked(true);

            assignmentSortItemA.setIcon(null);
            assignmentSortItemC.setIcon(null);
            assignmentSortItemB.setIcon(null);
            assignmentSortItemD.setIcon(null);
            assignmentSortItemE.setIcon(null);
            assignmentSortItemF.setIcon(null);

            if (!assignmentSortAsc) {
                target.setIcon(R.drawable.arrow_down);
            }
        }

        /**
         * Opens its own database handle and returns what isPublisherScheduleExists reports for the
         * row's _id. Any exception is reported and yields false. The finally block closes the
         * handle on every path, including that early return. A true result makes confirmDelete
         * refresh the publishers tab and set an OK result.
         */
        private static boolean deleteRecord(Context context, Bundle bundle) {
            boolean result = true;
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
            try {
                db.setDefaultOrder();
                long id = bundle.getLong("_id");
                result = db.isPublisherScheduleExists(id);
            } catch (Exception ex) {
                AppMessenger.reportException(ex, context);
                return false;
            } finally {
                db.close();
            }
            return result;
        }

        /**
         * With a single publisher sort item, unchecking it and then checking the target leaves it
         * checked. The arrow icon again marks a descending order.
         */
        private void checkPublisherSortItem(MenuItem target) {
            publisherSortItem.setChecked(false);
            target.setChecked(true);
            publisherSortItem.setIcon(null);
            if (!publisherSortAsc) {
                target.setIcon(R.drawable.arrow_down);
            }
        }

        /**
         * Unlike deleteRecord, nothing is caught here. A database exception propagates to the
         * dialog click after the handle is closed.
         */
        private boolean removeFromSchedule() {
            boolean result;
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, false);
            try {
                db.setDefaultOrder();
                result = db.isStudentPresent(studentId);
            } finally {
                db.close();
            }
            return result;
        }

        /**
         * Keeps three things in step: the field, the checkbox, and the assistant fragment if it
         * exists. It then stores the value under the AssignmentAssistant key so that loadSettings
         * picks it up next time. apply() writes asynchronously.
         */
        private void toggleAssistant() {
            assistantEnabled = !assistantEnabled;
            assistantMenuItem.setChecked(assistantEnabled);
            setAssistantEnabled(assistantEnabled);
            SharedPreferences settings = activity.getSharedPreferences(PERSON_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(RESULT_ASSISTANT, assistantEnabled);
            editor.apply();
        }

        /**
         * Does nothing unless a context-menu row was chosen. The click listener reads
         * selectedRowArgs when the button is pressed, not when the dialog is built, so a later row
         * selection changes which row is deleted.
         */
        private void confirmDelete() {
            if (selectedRowArgs != null) {
                AppUtils.showPlainMessage(activity, buildDateRangeTitle(activity, selectedRowArgs), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteRecord(activity, selectedRowArgs)) {
                            refreshPublishers();
                            finishWithResult();
                        }
                    }
                });
            }
        }

        /**
         * handleResult branches on these request codes. REQUEST_NEW is also passed straight to the
         * assignments fragment as a status or option code.
         */
        private static final int REQUEST_NEW = 500;
        private static final int REQUEST_EDIT = 510;
        private static final int REQUEST_SCHEDULE_EDIT = 530;

        /**
         * Used both as a result extra key and as a saved-state key.
         */
        private static final String RESULT_REFRESH = "ActionBarRefresh";
        private static final String RESULT_ASSISTANT = "AssignmentAssistant";

        /**
         * Name of the preferences file, followed by the keys for the two sort ids and their
         * directions.
         */
        private static final String PERSON_PREFERENCES = "student";
        private static final String IDMENU_SORT = "IdMenuSort";
        private static final String IDMENU_SORT_ASSIGNMENT = "IdMenuSortAssignment";
        private static final String SORT_ASC = "sortASC";
        private static final String SORT_ASC_ASSIGNMENT = "sortASCAssignment";

        /**
         * The same numbers serve as the menu item ids created in createMenu and matched in
         * handleMenuItem and updateStyleList.
         */
        private static final int SORT_ASSIGNMENT = 11;
        private static final int SORT_PUBLISHER = 17;

        /**
         * Bundle keys that saveState writes and restoreState reads.
         */
        private static final String lastMenuString = "lastIdMenu";
        private static final String lastIdString = "lastIdRow";

        /**
         * Set by restoreState from the launching extras, from saved state, or from a REQUEST_NEW
         * result.
         */
        private long studentId;
        private String fullName;
        private boolean isFavorite = false;
        private boolean actionBarRefresh;
        private ActionBar actionBar4 = null;
        private MyToolbar toolbar = null;

        private MenuItem favoriteMenuItem;
        private MenuItem addItem = null;
        private MenuItem deleteItem = null;
        private MenuItem editItem = null;
        private MenuItem shareItem = null;
        private MenuItem sendItem = null;
        private MenuItem assistantMenuItem;
        private MenuItem cancelItem = null;

        private FloatingActionButton fab;
        private ToolbarSpinnerAdapter spinnerAdapter;
        /**
         * Stored preference. It is handed to the assistant fragment at creation and by
         * toggleAssistant.
         */
        private Boolean assistantEnabled = true;
        /**
         * Set to true on every toolbar menu click.
         */
        public boolean fromToolbar = false;

        /**
         * The row last chosen by a click, the context menu or a replayed action. confirmDelete,
         * the open helpers and handleContextItem all read it.
         */
        private Bundle selectedRowArgs;
        private SearchToolbarActivity.ItemCallback resultCallback;

        /**
         * Stays -1 until a tab-2 context menu records a row id. handleMenuAction uses it to reload
         * the row for a repeated action.
         */
        private long lastRowId = -1;

        /**
         * Flips the flag and the icon first, then writes the new value through hasAssignment. The
         * toast appears, and true is returned, only when that write reports success;
         * handleMenuItem then sets the OK result. On false the local flag stays flipped.
         */
        public boolean toggleFavorite() {
            isFavorite = !isFavorite;
            updateFavoriteIcon();
            if (hasAssignment()) {
                int message = isFavorite ? R.string.add_favorite : R.string.remove_favorite;
                AppMessenger.showYesNoToast(activity, message);
                return true;
            }
            return false;
        }

        /**
         * Each field is null until createFragment or bindFragmentId supplies the fragment for its
         * tab, and most callers check for null first.
         */
        private PersonDetailFragment assignmentsFragment = null;
        private InvitationDetailFragment publishersFragment = null;
        private AssignmentListFragment assistantFragment = null;

        /**
         * Set by a menu action of this pane, so a permission answer to the hosting list replays it
         * through resumeAction.
         */
        public boolean actionPending;

        /**
         * Clears the pending flag before replaying, so a replay that triggers another permission
         * request starts with a clean flag.
         */
        public void resumeAction() {
            actionPending = false;
            handleMenuAction();
        }

        /**
         * Tab 0 gets the student id again, and the other two tabs restart their loaders.
         */
        public void reloadData() {
            if (assignmentsFragment != null) {
                assignmentsFragment.setItemId(studentId);
            }
            refreshPublishers();
            refreshAssistant();
        }

        public void refreshPublishers() {
            if (publishersFragment != null) {
                publishersFragment.reloadLoader();
            }
        }

        public void refreshAssistant() {
            if (assistantFragment != null) {
                assistantFragment.restartLoader();
            }
        }

        /**
         * Hold the current spinner filter and SQL order string for each tab. createFragment passes
         * them to fragments built later, and the setters below keep them current.
         */
        public long assignmentFilterId, publisherFilterId;
        public String assignmentQuery, publisherQuery;
        /**
         * Built in setupSpinners. The "all" entries are kept so that restoreState can relabel them
         * with the student's name.
         */
        private List assignmentSpinnerItems = null;
        private AppUtils.GroupSelection assignmentAllItem = null;
        private List publisherSpinnerItems = null;
        private AppUtils.GroupSelection publisherAllItem = null;

        /**
         * Floating-button action on tab 2. A RESULT_OK answer under REQUEST_EDIT refreshes the
         * assistant tab in handleResult.
         */
        public void sendRow() {
            ScheduleNavigator.openAssignmentForStudent(activity, studentId, fullName, REQUEST_EDIT);
        }

        public void addAssignment() {
            if (assignmentsFragment != null) {
                assignmentsFragment.setStatus(REQUEST_NEW);
            }
        }

        /**
         * Floating-button action on tab 1. The answer under REQUEST_SCHEDULE_EDIT refreshes the
         * publishers tab.
         */
        public void exportSchedule() {
            ScheduleNavigator.openPublisherScheduleNew(activity, studentId, fullName, REQUEST_SCHEDULE_EDIT);
        }

        /**
         * Floating-button action on tab 0, also used by the menuEditData item.
         */
        public void addPublisher() {
            if (assignmentsFragment != null) {
                assignmentsFragment.onOptionSelected(REQUEST_NEW);
            }
        }

        /**
         * Must be set before restoreState so the title gets the student's name. onCreate follows
         * that order.
         */
        public void setActionBar(ActionBar actionBar) {
            actionBar4 = actionBar;
        }

        /**
         * Every toolbar click sets fromToolbar and then runs through the same handleMenuItem path
         * as the options menu.
         */
        public void setToolbar(MyToolbar toolbar, SearchToolbarActivity.ItemCallback callback) {
            this.toolbar = toolbar;
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    fromToolbar = true;
                    return handleMenuItem(item);
                }
            });
            resultCallback = callback;
        }

        /**
         * Needs fullName, so it runs after restoreState. Both lists end with an id -2 entry
         * labeled with the student's name. The assignment list uses ids 1, 2 and -2, and the
         * publisher list uses 3, 2 and -2. The spinner starts hidden, and the tab listener shows
         * it.
         */
        protected void setupSpinners() {
            assignmentSpinnerItems = new ArrayList();
            assignmentSpinnerItems.add(new AppUtils.GroupSelection(1L, activity.getString(R.string.my_assignments)));
            assignmentSpinnerItems.add(new AppUtils.GroupSelection(2L, activity.getString(R.string.all_assignments)));
            assignmentAllItem = new AppUtils.GroupSelection(-2L, activity.getString(R.string.assigned_to), fullName, true);
            assignmentSpinnerItems.add(assignmentAllItem);

            publisherSpinnerItems = new ArrayList();
            publisherSpinnerItems.add(new AppUtils.GroupSelection(3L, activity.getString(R.string.my_publishers)));
            publisherSpinnerItems.add(new AppUtils.GroupSelection(2L, activity.getString(R.string.all_publishers)));
            publisherAllItem = new AppUtils.GroupSelection(-2L, activity.getString(R.string.assigned_to), fullName, true);
            publisherSpinnerItems.add(publisherAllItem);

            if (toolbar != null) {
                spinnerAdapter = new ToolbarSpinnerAdapter((AppCompatActivity) activity, toolbar, this, -2L, "student");
            } else {
                spinnerAdapter = new ToolbarSpinnerAdapter((AppCompatActivity) activity, this, -2L, "student");
            }
            spinnerAdapter.setSpinnerVisible(false);
            spinnerAdapter.setOnItemSelectedCallback(new ToolbarSpinnerAdapter.OnItemSelectedCallback() {
                @Override
                public void onItemSelected2(int position, long id, boolean fromPresenters) {
                    // Selections flagged fromPresenters are ignored. Others update the filter of
                    // the tab currently shown: tab 1 goes to publishers and tab 2 to assignments.
                    if (!fromPresenters) {
                        switch (getCurrentTabId()) {
                            case 1:
                                setPublisherFilter(id);
                                break;
                            case 2:
                                setAssignmentFilter(id);
                                break;
                        }
                    }
                }
            });

            // With nothing saved, the assignment filter falls back to -2 (the entry labeled with
            // the student's name) and the publisher filter to 3 (the first publisher entry).
            assignmentFilterId = spinnerAdapter.getSavedIdOr(2, -2L);
            publisherFilterId = spinnerAdapter.getSavedIdOr(1, 3L);
        }

        protected void refreshMenuMode() {
            updateMenuForMode(getCurrentTabId());
        }

        /**
         * Sends the share action to the fragment of the current tab. Tab 0 also gets lastMenuId to
         * pick the report form. Any other tab id does nothing.
         */
        private void performShareAction(FileUtils.ShareAction action) {
            switch (getCurrentTabId()) {
                case 0:
                    assignmentsFragment.shareReport(action, lastMenuId, fullName);
                    break;
                case 1:
                    publishersFragment.startExport(action, fullName);
                    break;
                case 2:
                    assistantFragment.startLoading(action, fullName);
                    break;
            }
        }

        private void openSelectedRowEditor() {
            if (selectedRowArgs != null) {
                ScheduleNavigator.openAssignmentSave(activity, selectedRowArgs, REQUEST_EDIT);
            }
        }

        /**
         * Notifies the optional callback with the student id, then marks the result OK and
         * rewrites the result intent. The activity is not finished here.
         */
        protected void finishWithResult() {
            if (resultCallback != null) {
                resultCallback.onItemSelected(studentId);
            }
            resultCode = Activity.RESULT_OK;
            setResultIntent();
        }

        /**
         * Request codes compared in handlePermissionResult.
         */
        private final int ERROR_NO_PRIVILEGES = 8501;
        private final int WEEK_OPEN_FILE = 8502;

        /**
         * If permission is granted, either code replays the action. If it is denied, only
         * WEEK_OPEN_FILE replays it. For example, a denied answer to ERROR_NO_PRIVILEGES does
         * nothing.
         */
        protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            // Repeats the last menu action once the permission request has been answered
            if (AppUtils.checkPermissionResult(activity, requestCode, grantResults)
                    ? requestCode == ERROR_NO_PRIVILEGES || requestCode == WEEK_OPEN_FILE
                    : requestCode == WEEK_OPEN_FILE) {
                handleMenuAction();
            }
        }

        /**
         * The new direction is ascending when the tapped item shows an arrow or is not checked.
         * Tapping the checked item with an arrow (descending) makes it ascending. Tapping the
         * checked item with no arrow makes it descending. Tapping any other item starts ascending.
         * The query is rebuilt and pushed with the spinner's current id, the choice is persisted,
         * and then the checks and arrows are redrawn.
         */
        private void updateStyleList(MenuItem item) {
            int id = item.getItemId();
            switch (id) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    assignmentSortAsc = (item.getIcon() != null) || !item.isChecked();
                    assignmentSortId = id;
                    // The assignment order goes to the tab-2 fragment, together with the filter
                    // currently selected in the spinner.
                    refreshAssignmentQuery(buildAssignmentQuery(), spinnerAdapter.getSelectedId());
                    SharedPreferences settings = activity.getSharedPreferences(PERSON_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(IDMENU_SORT_ASSIGNMENT, assignmentSortId);
                    editor.putBoolean(SORT_ASC_ASSIGNMENT, assignmentSortAsc);
                    editor.apply();
                    checkAssignmentSortItem(item);
                    break;
                case 17:
                    publisherSortAsc = (item.getIcon() != null) || !item.isChecked();
                    publisherSortId = id;
                    refreshPublisherQuery(buildPublisherQuery(), spinnerAdapter.getSelectedId());
                    settings = activity.getSharedPreferences(PERSON_PREFERENCES, Context.MODE_PRIVATE);
                    editor = settings.edit();
                    editor.putInt(IDMENU_SORT, publisherSortId);
                    editor.putBoolean(SORT_ASC, publisherSortAsc);
                    editor.apply();
                    checkPublisherSortItem(item);
                    break;
            }
        }

        /**
         * The sort id chooses the leading columns: 12 name, 13 assistant, 14 study point plus its
         * text, 15 hall, and 16 week type in the opposite direction. Id 11 and any unknown id add
         * no column. Week is always appended last, so date sorting and ties fall back to the week.
         */
        private String buildAssignmentQuery() {
            DatabaseAdapter.OrderBuilder orderBuilder = new DatabaseAdapter.OrderBuilder("assignments", assignmentSortAsc);
            switch (assignmentSortId) {
                case 12:
                    orderBuilder.addDefaultOrder("Assignment");
                    break;
                case 13:
                    orderBuilder.addSimpleOrder("", "AssistantName");
                    break;
                case 14:
                    orderBuilder.addDefaultOrder("StudyPoint");
                    orderBuilder.addDefaultOrder("StudyPointTxt");
                    break;
                case 15:
                    orderBuilder.addDefaultOrder("Hall");
                    break;
                case 16:
                    orderBuilder.addOrderDirection("specialweeks", "WeekType", !assignmentSortAsc);
                    break;
            }
            orderBuilder.addOrderSuffix("Week");
            return orderBuilder.toString();
        }

        /**
         * Only id 17 adds the Ini column. Any other stored id gives an order with no column.
         */
        private String buildPublisherQuery() {
            DatabaseAdapter.OrderBuilder orderBuilder = new DatabaseAdapter.OrderBuilder("publishers_schedules", publisherSortAsc);
            if (publisherSortId == 17) {
                orderBuilder.addOrderSuffix("Ini");
            }
            return orderBuilder.toString();
        }

        /**
         * Runs in the constructor, so both order strings are ready before any fragment is created.
         * Stored values fall back to the current field values. The floating button is looked up in
         * the activity's views, so the layout must already be set.
         */
        private void loadSettings() {
            SharedPreferences settings = activity.getSharedPreferences(PERSON_PREFERENCES, Context.MODE_PRIVATE);
            assistantEnabled = settings.getBoolean(RESULT_ASSISTANT, assistantEnabled);
            assignmentSortId = settings.getInt(IDMENU_SORT_ASSIGNMENT, assignmentSortId);
            assignmentSortAsc = settings.getBoolean(SORT_ASC_ASSIGNMENT, assignmentSortAsc);
            assignmentQuery = buildAssignmentQuery();
            publisherSortId = settings.getInt(IDMENU_SORT, publisherSortId);
            publisherSortAsc = settings.getBoolean(SORT_ASC, publisherSortAsc);
            publisherQuery = buildPublisherQuery();

            fab = activity.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The floating button acts per tab: tab 0 adds, tab 1 opens a new schedule,
                    // and tab 2 opens the assignment screen.
                    switch (getCurrentTabId()) {
                        case 0:
                            addPublisher();
                            break;
                        case 1:
                            exportSchedule();
                            break;
                        case 2:
                            sendRow();
                            break;
                    }
                }
            });
        }

        /**
         * Remains RESULT_CANCELED until finishWithResult or a restored OK state changes it.
         */
        private int resultCode = Activity.RESULT_CANCELED;
        private int lastMenuId = -1;

        /**
         * Hands the bundle to each fragment that exists.
         */
        public void saveFragmentStates(Bundle bundle) {
            if (assignmentsFragment != null) {
                assignmentsFragment.restoreItemId(bundle);
            }
            if (publishersFragment != null) {
                publishersFragment.restoreSelection(bundle);
            }
            if (assistantFragment != null) {
                assistantFragment.setStudentId(bundle);
            }
        }

        /**
         * Only the tab-0 fragment takes part in restoring.
         */
        public void restoreFragmentStates(Bundle bundle) {
            if (assignmentsFragment != null) {
                assignmentsFragment.restoreItemId(bundle);
            }
        }

        /**
         * Any returned extras carrying the refresh flag set actionBarRefresh and rewrite the
         * result, even for a cancelled answer, so the caller still learns to refresh. The method
         * returns true for the three known request codes and false for others.
         */
        protected boolean handleResult(int requestCode, int resultOk, Intent data) {
            boolean result = false;
            Bundle args = null;
            if (data != null) {
                args = data.getExtras();
                if (args != null) {
                    if (args.getBoolean(RESULT_REFRESH, false)) {
                        actionBarRefresh = true;
                        setResultIntent();
                    }
                }
            }
            switch (requestCode) {
                case REQUEST_NEW:
                    if (resultOk == Activity.RESULT_OK) {
                        // Returned extras replace the student identity and restored fields through
                        // restoreState. With no extras, handleBackPressed runs instead. Either way
                        // the OK result is set afterwards.
                        if (args != null) {
                            restoreState(args);
                            restoreFragmentStates(args);
                        } else {
                            handleBackPressed();
                        }
                        finishWithResult();
                    }
                    result = true;
                    break;
                case REQUEST_EDIT:
                    if (resultOk == Activity.RESULT_OK) {
                        refreshAssistant();
                        finishWithResult();
                    }
                    result = true;
                    break;
                case REQUEST_SCHEDULE_EDIT:
                    if (resultOk == Activity.RESULT_OK) {
                        refreshPublishers();
                        finishWithResult();
                    }
                    result = true;
                    break;
            }
            return result;
        }

        /**
         * setArguments must come before loadSettings. The arguments bundle is later given to the
         * tab-0 fragment.
         */
        public StudentDetailPagerAdapter(AppCompatActivity activity, ViewPager pager, Bundle bundle) {
            super(activity, pager);

            setArguments(bundle);
            loadSettings();
        }

        /**
         * Tab 0 is added unconditionally. Tabs 1 and 2 are added only when their profile flag is
         * set.
         */
        public void addMenuOptions(ScheduleNavigator.ProfilePreferences profilePreferences) {
            addTabFromResource(R.string.assignments_tab_title, 0);
            if (profilePreferences.soProfile) {
                addTabFromResource(R.string.publishers_schedule, 1);
            }
            if (profilePreferences.lmmoProfile) {
                addTabFromResource(R.string.session_roll_tab, 2);
            }
        }

        /**
         * Stores the new fragment in its field and gives it the settings current at creation time.
         * Tab 0 gets the arguments bundle. Tab 1 gets the id, publisher filter and order. Tab 2
         * gets the id, assignment filter, order and assistant flag. Any other position gets an
         * empty Fragment.
         */
        @Override
        public Fragment createFragment(int pos) {
            Fragment fragment;
            switch (pos) {
                case 0:
                    assignmentsFragment = new PersonDetailFragment();
                    fragment = assignmentsFragment;
                    assignmentsFragment.setArguments(arguments);
                    break;
                case 1:
                    publishersFragment = new InvitationDetailFragment();
                    fragment = publishersFragment;
                    publishersFragment.restoreArguments(studentId, publisherFilterId, publisherQuery);
                    break;
                case 2:
                    assistantFragment = new AssignmentListFragment();
                    fragment = assistantFragment;
                    assistantFragment.initParams(studentId, assignmentFilterId, assignmentQuery, assistantEnabled);
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }

        /**
         * Points the field for a position at the fragment instance the pager hands back, so later
         * refresh calls reach that instance.
         */
        @Override
        public void bindFragmentId(Fragment fragment, int pos) {
            switch (pos) {
                case 0:
                    assignmentsFragment = (PersonDetailFragment) fragment;
                    break;
                case 1:
                    publishersFragment = (InvitationDetailFragment) fragment;
                    break;
                case 2:
                    assistantFragment = (AssignmentListFragment) fragment;
                    break;
            }
        }

        /**
         * Ids 22 and 23 come from the tab-1 context menu built here. Ids 11 and 15 open the
         * assignment editor or its send menu for the selected row. Any other id opens a student
         * detail view with the negated item id. For example, an item id of -42 opens id 42 with
         * the item's title and group id. The method always returns true.
         */
        public boolean handleContextItem(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case 11:
                    ScheduleNavigator.openAssignmentSave(activity, selectedRowArgs, REQUEST_EDIT);
                    break;
                case 15:
                    AssignmentDetailSave.showSendMenu(activity, selectedRowArgs);
                    break;
                case 22:
                    ScheduleNavigator.openPublisherScheduleSave(activity, selectedRowArgs, REQUEST_SCHEDULE_EDIT);
                    break;
                case 23:
                    confirmDelete();
                    break;
                default:
                    ScheduleNavigator.openStudentDetailView(activity,
                            -menuItem.getItemId(),
                            menuItem.getTitle().toString(),
                            menuItem.getGroupId(),
                            REQUEST_EDIT);
                    break;
            }
            return true;
        }

        /**
         * On tab 1 the row bundle becomes the selection. If it is null, no items are added and the
         * selection is cleared. On tab 2 the row id is kept for replayed actions, and the menu and
         * selection come from MainActivity.buildContextMenu. Tab 0 leaves the selection as it was.
         */
        public void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            Bundle tag;
            switch (getCurrentTabId()) {
                case 1:
                    tag = ScheduleNavigator.loadLocationBundleFromMenu(menuInfo, activity);
                    selectedRowArgs = tag;
                    if (tag != null) {
                        menu.setHeaderTitle(buildDateRangeTitle(activity, tag));

                        // Both entries reuse the lower-cased schedule title inside the add and
                        // delete phrases.
                        String all = activity.getString(R.string.person_schedule_title).toLowerCase();
                        menu.add(0, 22, 0, activity.getString(R.string.add_title, all));
                        menu.add(0, 23, 0, activity.getString(R.string.delete_title, all));
                    }
                    break;
                case 2:
                    lastRowId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
                    selectedRowArgs = MainActivity.buildContextMenu(activity, menu, menuInfo, studentId);
                    break;
            }
        }

        /**
         * Reads the _id column. getColumnIndexOrThrow throws if the cursor lacks it. Tab 1 opens
         * the schedule editor and tab 2 the assignment editor. Other tabs ignore the click.
         */
        public void selectCursorRow(Cursor cursor, boolean fromUser) {
            switch (getCurrentTabId()) {
                case 1:
                    selectedRowArgs = ScheduleNavigator.loadLocationBundle(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                            activity);
                    openSelectedRowDetail();
                    break;
                case 2:
                    long selectedRowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    selectedRowArgs = ScheduleNavigator.loadAssignmentBundle(selectedRowId, activity);
                    openSelectedRowEditor();
                    break;
            }
        }

        private void openSelectedRowDetail() {
            if (selectedRowArgs != null) {
                ScheduleNavigator.openPublisherScheduleSave(activity, selectedRowArgs, REQUEST_SCHEDULE_EDIT);
            }
        }

        /**
         * Ids 11 to 17 are the sort items. Any id not matched is recorded in lastMenuId before
         * handleMenuAction reads it, and that recorded id is what a permission answer later
         * replays.
         */
        public boolean handleMenuItem(MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            switch (itemId) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    updateStyleList(menuItem);
                    return true;
                case R.id.menuAssignmentAdd:
                    addAssignment();
                    return true;
                case R.id.menuEditData:
                    addPublisher();
                    return true;
                case R.id.menuAssignmentDelete:
                    showRemoveDialog();
                    return true;
                case R.id.menuAssignmentFav:
                    if (toggleFavorite()) {
                        finishWithResult();
                    }
                    return true;
                case R.id.menuAssistant:
                    toggleAssistant();
                    return true;
                default:
                    lastMenuId = itemId;
                    actionPending = true;
                    return handleMenuAction();
            }
        }

        /**
         * The message joins four string resources. After confirmation, a true result from
         * removeFromSchedule sets the OK result and then calls finishIfNotHandled.
         */
        private void showRemoveDialog() {
            AppUtils.showMessage(activity, fullName, StringUtils.joinResourceLines(activity,
                    R.string.remove_message,
                    R.string.add_favorite_message,
                    R.string.compact_view_ok,
                    R.string.confirm_remove_student),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (removeFromSchedule()) {
                                finishWithResult();
                                finishIfNotHandled();
                            }
                        }
                    });
        }

        /**
         * Maps lastMenuId to a share action. For example, menuSendXls maps to Send and goes to the
         * current tab's fragment. Any other id, including -1 or 0, reloads the row at lastRowId
         * and returns whatever AssignmentDetailSave.doLastAction returns.
         */
        public boolean handleMenuAction() {
            FileUtils.ShareAction action;
            switch (lastMenuId) {
                case R.id.menuAssignmentPdf:
                case R.id.menuAssignmentXls:
                case R.id.menuAssignmentImg:
                case R.id.menuShareEmail:
                case R.id.menuSharePdf:
                    action = FileUtils.ShareAction.Export;
                    break;
                case R.id.menuSendEmail:
                case R.id.menuSendEmailPdf:
                case R.id.menuSendXls:
                case R.id.menuSendImg:
                    action = FileUtils.ShareAction.Send;
                    break;
                case R.id.menuShareText:
                case R.id.menuShareLink:
                case R.id.menuShareTextPdf:
                case R.id.menuShareTextXls:
                case R.id.menuShareTextImg:
                    action = FileUtils.ShareAction.Share;
                    break;
                default:
                    selectedRowArgs = ScheduleNavigator.loadAssignmentBundle(lastRowId, activity);
                    return AssignmentDetailSave.doLastAction(activity, selectedRowArgs);
            }
            performShareAction(action);
            return true;
        }

        /**
         * Must run after the student_list menu is inflated, because it looks up the items in it.
         * The sort submenus are filled at run time with ids 11–16 and 17. Each saved sort id is
         * looked up in its submenu. An id not found there falls back to the first item: for
         * example, a stored 99 checks the date item.
         */
        public boolean createMenu(Menu menu) {
            MenuItem item;
            favoriteMenuItem = menu.findItem(R.id.menuAssignmentFav);
            addItem = menu.findItem(R.id.menuAssignmentAdd);
            editItem = menu.findItem(R.id.menuEditData);
            cancelItem = menu.findItem(R.id.menuEditState);
            deleteItem = menu.findItem(R.id.menuAssignmentDelete);
            sendItem = menu.findItem(R.id.menuShareEmail);
            shareItem = menu.findItem(R.id.menuShareTextXls);
            updateFavoriteIcon();
            assistantMenuItem = menu.findItem(R.id.menuAssistant);
            assistantMenuItem.setChecked(assistantEnabled);

            assignmentSortMenu = menu.findItem(R.id.menuAssignment);
            Menu sub = assignmentSortMenu.getSubMenu();
            assignmentSortItemA = sub.add(Menu.NONE, 11, 7, R.string.sort_assignment_date);
            assignmentSortItemC = sub.add(Menu.NONE, 13, 7, R.string.sort_assignment_assistant);
            assignmentSortItemB = sub.add(Menu.NONE, 12, 7, R.string.name);
            assignmentSortItemD = sub.add(Menu.NONE, 14, 7, R.string.study_point);
            assignmentSortItemE = sub.add(Menu.NONE, 15, 7, R.string.hall);
            assignmentSortItemF = sub.add(Menu.NONE, 16, 7, R.string.assignment_type);
            assignmentSortItemA.setCheckable(true);
            assignmentSortItemC.setCheckable(true);
            assignmentSortItemB.setCheckable(true);
            assignmentSortItemD.setCheckable(true);
            assignmentSortItemE.setCheckable(true);
            assignmentSortItemF.setCheckable(true);
            item = assignmentSortMenu.getSubMenu().findItem(assignmentSortId);
            checkAssignmentSortItem(item == null ? assignmentSortItemA : item);

            publisherSortMenu = menu.findItem(R.id.menuPublisher);
            publisherSortItem = publisherSortMenu.getSubMenu().add(Menu.NONE, 17, 7, R.string.sort_assignment_date);
            publisherSortItem.setCheckable(true);
            item = publisherSortMenu.getSubMenu().findItem(publisherSortId);
            checkPublisherSortItem(item == null ? publisherSortItem : item);

            // Sets visibility for the tab shown now, since the tab listener only reacts to later
            // changes.
            refreshMenuMode();


            int idResource;
            idResource = R.string.add_loader_title;
            // The add and delete titles are built from a template with the student noun filled in.
            addItem.setTitle(activity.getResources().getString(idResource, activity.getString(R.string.students_simple_one)));
            idResource = R.string.delete_title;
            deleteItem.setTitle(activity.getResources().getString(idResource, activity.getString(R.string.students_simple_one)));

            return true;
        }

        public void setAssistantEnabled(Boolean value) {
            if (assistantFragment != null) {
                assistantFragment.setAssistantMode(value);
            }
        }

        /**
         * Applies the order and filter to the tab-2 fragment if it exists. The next method does
         * the same for the tab-1 fragment.
         */
        public void refreshAssignmentQuery(String query, long filterId) {
            if (assistantFragment != null) {
                assistantFragment.setSortOrder(query, filterId);
            }
        }

        public void refreshPublisherQuery(String query, long filterId) {
            if (publishersFragment != null) {
                publishersFragment.setFilter(query, filterId);
            }
        }

        /**
         * Stores the id even when the fragment is absent, so createFragment can pass it to a
         * fragment built later.
         */
        public void setAssignmentFilter(long id) {
            assignmentFilterId = id;
            if (assistantFragment != null) {
                assistantFragment.setGroupId(id);
            }
        }

        public void setPublisherFilter(long id) {
            publisherFilterId = id;
            if (publishersFragment != null) {
                publishersFragment.setSelectedId(id);
            }
        }

        /**
         * Expects createMenu to have assigned every item and loadSettings to have bound fab.
         * Selection mode hides add, delete and favorite, shows assignment sorting and switches the
         * button icon to edit.
         */
        private void setSelectionMode(boolean value) {
            deleteItem.setVisible(!value);
            addItem.setVisible(!value);
            favoriteMenuItem.setVisible(!value);

            assignmentSortMenu.setVisible(value);
            fab.setIcon(value ? R.drawable.edit_1 : R.drawable.add_to_write);
        }

        /**
         * Writes the current favorite flag, as 1 or 0, through setStudentFavorite2 and returns its
         * result. The handle is closed even when the call throws.
         */
        public boolean hasAssignment() {
            boolean result = true;
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, false);
            try {
                db.setDefaultOrder();
                result = db.setStudentFavorite2(studentId, AppUtils.booleanToInt(isFavorite));
            } finally {
                db.close();
            }
            return result;
        }

        /**
         * Also clears the spinner adapter when it exists. onDestroy calls this.
         */
        @Override
        public void clearTabs() {
            super.clearTabs();
            if (spinnerAdapter != null) {
                spinnerAdapter.clear();
            }
        }

        /**
         * Writes every key that restoreState reads, under the same names, with the favorite flag
         * as an int. It also stores AssignmentDetailSave's last action.
         */
        protected void saveState(Bundle bundle) {
            bundle.putInt("ResultOk", resultCode);
            bundle.putBoolean(RESULT_REFRESH, actionBarRefresh);
            bundle.putInt(lastMenuString, lastMenuId);
            bundle.putLong(lastIdString, lastRowId);

            bundle.putLong("_id", studentId);
            bundle.putString("FullName", fullName);
            bundle.putInt("Favorite", AppUtils.booleanToInt(isFavorite));
            AssignmentDetailSave.saveLastAction(bundle);
        }

        /**
         * The listener is installed after the superclass call returns. The tab listener reapplies
         * menu mode and then fills the spinner for tabs 1 and 2 from that tab's list and saved
         * filter. Other tabs hide the spinner.
         */
        @Override
        public void selectPageAndShow(int pageNumber) {
            super.selectPageAndShow(pageNumber);
            setOnTabSelectedListener(new OnTabSelectedListener() {
                @Override
                public void onTabSelected(int prevSelected, int newSelected, boolean reselected, boolean fromUser) {
                    updateMenuForMode(newSelected);
                    spinnerAdapter.setSpinnerVisible(newSelected == 2);
                    String title;
                    switch (newSelected) {
                        case 1:
                            title = activity.getString(R.string.students_simple_one);
                            spinnerAdapter.setItemsWithTitleById(
                                    title,
                                    publisherSpinnerItems,
                                    publisherFilterId);
                            spinnerAdapter.setSpinnerVisible(true);
                            break;
                        case 2:
                            spinnerAdapter.setItemsWithTitleById(
                                    activity.getString(R.string.students_simple_one),
                                    assignmentSpinnerItems,
                                    assignmentFilterId);
                            spinnerAdapter.setSpinnerVisible(true);
                            break;
                        default:
                            spinnerAdapter.setSpinnerVisible(false);
                            break;
                    }
                }
            });
        }

        /**
         * Reads the launching extras, saved state, or REQUEST_NEW results. Bundle.getInt and
         * getLong return 0 for missing keys, so a bundle without the last-action keys gives
         * lastMenuId 0 and lastRowId 0 rather than -1. The null checks matter because onCreate
         * calls this before setupSpinners creates the spinner parts. A restored OK result is
         * written out again so the caller still receives it.
         */
        protected void restoreState(Bundle bundle) {
            studentId = bundle.getLong("_id");
            fullName = bundle.getString("FullName");
            isFavorite = bundle.getInt("Favorite") == 1;
            updateFavoriteIcon();
            if (assignmentAllItem != null) {
                assignmentAllItem.setLabel(fullName);
            }
            if (publisherAllItem != null) {
                publisherAllItem.setLabel(fullName);
            }
            if (spinnerAdapter != null) {
                spinnerAdapter.notifyDataSetChanged();
            }
            if (actionBar4 != null) {
                actionBar4.setTitle(fullName);
            }
            if (toolbar != null) {
                toolbar.setSubtitle(fullName);
            }
            lastMenuId = bundle.getInt(lastMenuString);
            lastRowId = bundle.getLong(lastIdString);

            actionBarRefresh = bundle.getBoolean(RESULT_REFRESH, false);
            resultCode = bundle.getInt("ResultOk", Activity.RESULT_CANCELED);
            if (resultCode == Activity.RESULT_OK) {
                setResultIntent();
            }
            AssignmentDetailSave.restoreLastAction(bundle);
        }
    }

    /**
     * A row click in a tab's list lands here.
     */
    @Override
    public void onBindItem(Cursor cursor, View rowView, int columnCount, boolean fromUser) {
        pagerHelper.selectCursorRow(cursor, fromUser);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        pagerHelper.buildContextMenu(menu, v, menuInfo);
    }

    /**
     * The helper's boolean return is not used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pagerHelper.handleResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handleContextItem always returns true, so the superclass handler is never reached.
        return pagerHelper.handleContextItem(item) ? true : super.onContextItemSelected(item);
    }

    /**
     * Order matters. The adapter needs the layout in place and the arguments. restoreState needs
     * the action bar. setupSpinners needs the restored name. Showing page 0 comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScheduleNavigator.ProfilePreferences profilePreferences = new ScheduleNavigator.ProfilePreferences(this);
        AppUtils.setTitleFromResource(this, R.layout.activity_student_detail, R.string.students_simple_one, profilePreferences.lmmoProfile);

        Bundle data = getIntent().getExtras();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        ViewPager pager = findViewById(R.id.content);
        pagerHelper = new StudentDetailPagerAdapter(this, pager, data);

        pagerHelper.addMenuOptions(profilePreferences);

        pagerHelper.setActionBar(actionBar);
        // Saved state takes precedence over the launching extras after a recreation.
        if (savedInstanceState != null) {
            pagerHelper.restoreState(savedInstanceState);
        } else {
            pagerHelper.restoreState(data);
        }
        pagerHelper.setupSpinners();
        pagerHelper.selectPageAndShow(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu must be inflated before createMenu looks up its items.
        getMenuInflater().inflate(R.menu.student_list, menu);
        pagerHelper.createMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The spinner and tabs are cleared before the activity tears down.
        pagerHelper.clearTabs();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Superclass handling comes first. The home button finishes, and anything else goes to the
        // helper.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = pagerHelper.handleMenuItem(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper may replay the last menu action depending on the code and the result.
        pagerHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's keys are written into the same bundle after the superclass state.
        pagerHelper.saveState(outState);
    }
}
