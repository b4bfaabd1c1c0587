/*
 * Lists special-week records in a ScheduleListFragment and lets the user filter, sort, page by
 * year, search, export, share, add, edit and delete them. A toolbar spinner picks the group; its
 * id and the shared yearState go to the fragment through selectYear. The ascending/descending
 * choice is stored in the "specialEvents" preferences and rebuilt into an order string with
 * buildSortQuery. Record editing opens SpecialEventsDetailSave with request code 510; an OK result
 * reloads the list and sets this activity's own result to -1 (RESULT_OK), which is kept across
 * recreation. lastMenuId remembers the pending export or share so it can be run again after a
 * permission grant.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import app.cursorlist.CursorListFragment.ItemActionListener;
import app.db.DatabaseAdapter.OrderBuilder;
import app.db.ToolbarSpinnerAdapter;
import app.share.FileUtils.ShareAction;
import app.util.AppMessenger;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.security.SecureActivityBase;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.MenuItemCompat;

public class SpecialEventsListActivity extends SecureActivityBase implements ItemActionListener {
    private Bundle selectedItem;
    /**
     * Shared with the list fragment and moved by the year arrows; saved under "Year" and restored
     * in onCreate.
     */
    private SimpleDate yearState;
    /**
     * 0 until an edit, add or delete succeeds, then -1, the value of Activity.RESULT_OK.
     */
    private int resultCode;
    private SearchView searchView;
    private ToolbarSpinnerAdapter adapter;
    private Boolean sortAscending;
    /**
     * Holds a sort submenu id: 6 for ascending, 7 for descending, as added in onCreateOptionsMenu.
     */
    private int sortMenuId;
    private MenuItem sortAscMenuItem;
    private MenuItem sortDescMenuItem;
    private List sortOptions;
    private MenuItem prevMenuItem;
    private MenuItem nextMenuItem;
    private ScheduleListFragment listFragment;
    private final SearchView.OnQueryTextListener queryListener;
    /**
     * The export or share menu id last chosen, or -1; onRequestPermissionsResult uses it to run
     * that action again.
     */
    private int lastMenuId;

    public SpecialEventsListActivity() {
        this.resultCode = 0;
        this.sortAscending = false;
        this.sortMenuId = 6;
        this.queryListener = new SearchView.OnQueryTextListener() {
            private void applyQuery(String query) {
                if (SpecialEventsListActivity.this.listFragment != null)
                    SpecialEventsListActivity.this.listFragment.setSearchText(query);
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                this.applyQuery(query);
                SpecialEventsListActivity.this.searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                this.applyQuery(newText);
                return false;
            }
        };
        this.lastMenuId = -1;
    }

    /**
     * Menu id 7 puts the "WeekType" order before the empty order, and any other id puts it after.
     * The direction comes from sortAscending in both cases.
     */
    private String buildSortQuery() {
        OrderBuilder builder = new OrderBuilder("specialweeks", this.sortAscending);
        if (this.sortMenuId != 7) {
            builder.addEmptyOrder();
            builder.addDefaultOrder("WeekType");
        } else {
            builder.addDefaultOrder("WeekType");
            builder.addEmptyOrder();
        }

        return builder.toString();
    }

    /**
     * Passes 4 to DateUtils along with yearState, which it changes in place, then reloads the list
     * for the current spinner id.
     */
    private void previousYear() {
        DateUtils.shiftBackward(this.yearState, 4);
        this.refresh();
    }

    private void nextYear() {
        DateUtils.shiftForward(this.yearState, 4);
        this.refresh();
    }

    /**
     * The toolbar subtitle (the year or sort label) becomes the title of the exported or shared
     * content.
     */
    private void shareSelected(ShareAction action) {
        if (this.listFragment != null)
            this.listFragment.runLoadInThread(action, this.adapter.getCurrentSubtitle().toString());
    }

    /**
     * Returns false when lastMenuId is neither export nor share, for example still -1.
     */
    private boolean handleExportShare() {
        ShareAction action;
        switch (this.lastMenuId) {
            case R.id.action_export:
                action = ShareAction.Export;
                break;
            case R.id.action_share:
                action = ShareAction.Share;
                break;
            default:
                return false;
        }

        shareSelected(action);
        return true;
    }

    private void refresh() {
        this.selectYear(this.adapter.getSelectedId());
    }

    /**
     * Updates the subtitle first, then hands the id, narrowed to int, and yearState to the
     * fragment.
     */
    private void selectYear(long id) {
        this.adapter.setSubtitle(this.getYearLabel(id));
        if (this.listFragment != null)
            this.listFragment.setGroup((int) id, this.yearState);

    }

    private void applyFilter(String query) {
        if (this.listFragment != null)
            this.listFragment.setFilterText(query);
    }

    /**
     * Tapping toggles direction. If the item is checked and has no icon, sortAscending becomes
     * false. If it carries the descending icon, it becomes true. If it is unchecked, it becomes
     * true. The new order is applied and saved, and then the check and icon are redrawn.
     */
    private void changeSort(MenuItem item) {
        this.sortAscending = item.getIcon() != null || !item.isChecked();
        this.sortMenuId = item.getItemId();
        String query = this.buildSortQuery();
        this.applyFilter(query);
        SharedPreferences.Editor editor = this.getSharedPreferences("specialEvents", Context.MODE_PRIVATE).edit();
        editor.putInt("IdMenuSort", this.sortMenuId);
        editor.putBoolean("sortASC", this.sortAscending);
        editor.apply();
        this.checkSortItem(item);
    }

    private String getSelectedTitle() {
        SimpleDate selectedDate = new SimpleDate(this.selectedItem);
        return selectedDate.formatDate(this);
    }

    /**
     * The list order matters: getYearLabel reads labels by index 1 to 4, so id 1 is at index 1, id
     * 2 at index 2, id 10 at index 3 and id 6 at index 4.
     */
    private void setupYearOptions(long pos) {
        this.sortOptions = new ArrayList();
        this.sortOptions.add(new AppUtils.GroupSelection(-2L, this.getString(R.string.selector_all)));
        this.sortOptions.add(new AppUtils.GroupSelection(1L, this.getString(R.string.sortByDateDesc), true));
        this.sortOptions.add(new AppUtils.GroupSelection(2L, this.getString(R.string.sortByDateAsc)));
        this.sortOptions.add(new AppUtils.GroupSelection(10L, this.getString(R.string.sortByWeekendFirst)));
        this.sortOptions.add(new AppUtils.GroupSelection(6L, this.getString(R.string.sortByTitleAsc)));
        this.adapter.setTitlesAndItems(this.getString(R.string.specialEvents), this.getYearLabel(pos), this.sortOptions);
    }

    private void setResultCode() {
        Intent intent = new Intent();
        this.setResult(this.resultCode, intent);
    }

    /**
     * Stores -1 (RESULT_OK) and publishes it at once, so leaving by any route reports a change.
     */
    private void resetResult() {
        this.resultCode = -1;
        this.setResultCode();
    }

    /**
     * Both sort items are cleared, and then the chosen one is checked; the descending icon appears
     * only when sortAscending is false.
     */
    private void checkSortItem(MenuItem item) {
        this.sortAscMenuItem.setChecked(false);
        this.sortDescMenuItem.setChecked(false);
        item.setChecked(true);
        this.sortAscMenuItem.setIcon(null);
        this.sortDescMenuItem.setIcon(null);
        if (!this.sortAscending) {
            item.setIcon(R.drawable.ic_action_sort_descending);
        }

    }

    /**
     * Uses the "_id" of the row last stored in selectedItem; returns true only when hasSpecialWeek
     * reports true, and closes the database either way.
     */
    private boolean deleteSelected() {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);

        try {
            db.setDefaultOrder();
            long id = this.selectedItem.getLong("_id");
            if (db.hasSpecialWeek(id) == true) return true;
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, this);
        } finally {
            db.closeAll();
        }

        return false;
    }

    /**
     * After a true result, the list reloads and the activity result becomes RESULT_OK.
     */
    private void confirmDelete() {
        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (SpecialEventsListActivity.this.deleteSelected() == true) {
                    SpecialEventsListActivity.this.refresh();
                    SpecialEventsListActivity.this.resetResult();
                }

            }
        };
        AppUtils.showPlainMessage(this, this.getSelectedTitle(), onYes);
    }

    /**
     * Id -2 and any unknown id show the year from yearState; for example, id 10 returns the label
     * at sortOptions index 3.
     */
    private CharSequence getYearLabel(long id) {
        switch ((int) id) {
            case -2:
                return String.valueOf(this.yearState.year);
            case 1:
                return ((AppUtils.GroupSelection) this.sortOptions.get(1)).toString();
            case 2:
                return ((AppUtils.GroupSelection) this.sortOptions.get(2)).toString();
            case 6:
                return ((AppUtils.GroupSelection) this.sortOptions.get(4)).toString();
            case 10:
                return ((AppUtils.GroupSelection) this.sortOptions.get(3)).toString();
            default:
                return String.valueOf(this.yearState.year);
        }
    }

    public void editEvent() {
        ScheduleNavigator.openSpecialEventsSave(this, this.selectedItem, 510);
    }

    /**
     * Spinner position 0 is not forwarded; any other position goes to the editor as "WeekType",
     * which it uses as its week spinner selection.
     */
    public void addEvent() {
        Intent intent = new Intent(this, SpecialEventsDetailSave.class);
        int pos = this.adapter.getSelectedPosition();
        if (pos != 0) {
            intent.putExtra("WeekType", pos);
        }

        this.startActivityForResult(intent, 510);
    }

    /**
     * Turns the bound row into selectedItem and opens it for editing right away.
     */
    @Override
    public void onBindItem(Cursor cursor, View view, int pos, boolean largeLabel) {
        this.selectedItem = AppUtils.cursorRowToBundle(cursor);
        this.editEvent();
    }

    /**
     * Items 11 and 12 are added only when a row could be read from the menu info;
     * onContextItemSelected handles those ids.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        this.selectedItem = ScheduleNavigator.loadPublisherScheduleFromMenu(menuInfo, this);
        if (this.selectedItem != null) {
            menu.setHeaderTitle(this.getSelectedTitle());
            String weekName = this.getString(R.string.weekend).toLowerCase();
            menu.add(0, 11, 0, this.getString(R.string.editFormat, weekName));
            menu.add(0, 12, 0, this.getString(R.string.deleteFormat, weekName));
        }
    }

    /**
     * Only an OK result from the editor (request 510) reloads the list and marks this activity's
     * result OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 510) {
            this.refresh();
            this.resetResult();
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                this.editEvent();
                return true;
            case 12:
                this.confirmDelete();
                return true;
            default:
                return true;
        }
    }

    /**
     * yearState comes from the saved bundle or today's date. The stored sort preferences are read
     * before buildSortQuery, so the fragment starts with the saved order; setupYearOptions then
     * fills the spinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setTitleFromResource(this, R.layout.toolbar_spinner_year, R.string.specialEvents, false);
        if (savedInstanceState != null) {
            this.yearState = new SimpleDate(savedInstanceState, "Year");
        } else {
            this.yearState = DateUtils.today();
        }

        this.adapter = new ToolbarSpinnerAdapter(this, "specialEvents");
        this.adapter.setOnItemSelectedCallback(new ToolbarSpinnerAdapter.OnItemSelectedCallback() {
            @Override
            public void onItemSelected2(int position, long id, boolean isInitial) {
                if (!isInitial) {
                    SpecialEventsListActivity.this.selectYear(id);
                }

                if (SpecialEventsListActivity.this.prevMenuItem == null) return; // menu not built yet
                // The year arrows are shown only for id -2, the only group whose label is the
                // year.
                SpecialEventsListActivity.this.prevMenuItem.setVisible(id == -2L);
                SpecialEventsListActivity.this.nextMenuItem.setVisible(id == -2L);
            }
        });
        SharedPreferences settings = this.getSharedPreferences("specialEvents", Context.MODE_PRIVATE);
        this.sortMenuId = settings.getInt("IdMenuSort", this.sortMenuId);
        this.sortAscending = settings.getBoolean("sortASC", this.sortAscending);
        long defaultID = this.adapter.getDefaultId();
        this.listFragment = new ScheduleListFragment();
        String order = this.buildSortQuery();
        this.listFragment.initArguments(defaultID, this.yearState, order);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragListContainer, this.listFragment);
        ft.commit();
        this.setupYearOptions(defaultID);
        FloatingActionButton btn = this.findViewById(R.id.fabButton);
        btn.setIcon(R.drawable.fab_add);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecialEventsListActivity.this.addEvent();
            }
        });
    }

    /**
     * The sort items are created here with ids 6 and 7, the same values as sortMenuId and the
     * cases in onOptionsItemSelected. If the stored id is not found, ascending is checked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_event_list, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (this.searchView != null) {
            this.searchView.setOnQueryTextListener(this.queryListener);
            this.searchView.setIconifiedByDefault(false);
        }

        this.prevMenuItem = menu.findItem(R.id.action_previousYear);
        this.nextMenuItem = menu.findItem(R.id.action_nextYear);
        MenuItem item = menu.findItem(R.id.action_sort);
        SubMenu sortMenu = item.getSubMenu();
        this.sortAscMenuItem = sortMenu.add(0, 6, 2, R.string.ascending);
        this.sortDescMenuItem = sortMenu.add(0, 7, 2, R.string.descending);
        this.sortAscMenuItem.setCheckable(true);
        this.sortDescMenuItem.setCheckable(true);
        MenuItem itemChecked = item.getSubMenu().findItem(this.sortMenuId);
        if (itemChecked == null) itemChecked = this.sortAscMenuItem;

        this.checkSortItem(itemChecked);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (this.adapter != null) {
            this.adapter.clear();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            switch (item.getItemId()) {
                // Finishes and then falls out of the switch, so this case returns false.
                case android.R.id.home:
                    this.finish();
                    break;
                case R.id.action_cancel:
                    this.setResult(Activity.RESULT_CANCELED);
                    this.finish();
                    return true;
                case R.id.action_export:
                case R.id.action_share:
                    // Remembered before running, so a permission prompt in the fragment can lead
                    // back to the same action.
                    this.lastMenuId = item.getItemId();
                    return this.handleExportShare();
                case R.id.action_previousYear:
                    this.previousYear();
                    return true;
                case R.id.action_nextYear:
                    this.nextYear();
                    return true;
                case 6:
                case 7:
                    this.changeSort(item);
                    return true;
                default:
                    return false;
            }

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean denied = !AppUtils.handlePermissionResult(this, requestCode, grantResults);
        // Only request codes 8501 and 8502 with a granted result run the remembered export or
        // share again.
        if (!denied && (requestCode == 8501 || requestCode == 8502)) {
            this.handleExportShare();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.lastMenuId = savedInstanceState.getInt("lastIdMenu");
        this.resultCode = savedInstanceState.getInt("ResultOk");
        // A -1 result is published again, because a recreated activity would otherwise lose the
        // changed result.
        if (this.resultCode == -1) {
            this.setResultCode();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lastIdMenu", this.lastMenuId);
        outState.putInt("ResultOk", this.resultCode);
        // yearState is saved so the year the user moved to survives recreation.
        if (this.yearState != null) {
            this.yearState.saveToBundle(outState, "Year");
        }

    }
}
