/*
 * Shows one meeting location in a tabbed pager with a single details tab, and turns menu, toolbar
 * and add-button actions into calls on that tab's MeetingDetailFragment. The activity builds a
 * LocationPagerHelper in onCreate, loads its state from the saved bundle or the launching intent,
 * and forwards results, permission answers and menu picks to it. The helper keeps the location id
 * and name, the last share action and the result code. It rebuilds the activity's result intent
 * whenever these change, so a caller sees the location's id and name once an edit or delete has
 * finished.
 */
package com.service.meetingschedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.cursorlist.SearchToolbarActivity;
import app.db.TabPagerAdapter;
import app.share.FileUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.security.SecureActivityBase;
import com.service.common.widgets.MyToolbar;

public class LocationDetailActivity extends SecureActivityBase {
    /**
     * Pager adapter and controller in one: it owns the menu items, the add button and the activity
     * result for the shown location; the menu item fields stay null until bindMenu runs.
     */
    public static class LocationPagerHelper extends TabPagerAdapter {
        private FloatingActionButton addButton;
        private long locationId;
        private MeetingDetailFragment detailFragment = null;
        private ActionBar actionBar2 = null;
        /**
         * Id of the share, report or send action chosen last, or -1 before any; it is saved as
         * "lastIdMenu" so a permission answer can replay the action.
         */
        private int lastMenuId = -1;
        /**
         * Set to true by the toolbar listener just before it forwards a click to
         * onMenuItemSelected.
         */
        public boolean fromToolbar;

        /**
         * Deletes the location (hasLocation deletes the row), closing the connection even when
         * the delete throws; the dialog finishes with a result only when it succeeds.
         */
        private boolean deleteLocation() {
            boolean result;
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, false);
            try {
                db.open();
                result = db.hasLocation(locationId);
            } finally {
                db.close();
            }
            return result;
        }

        /**
         * The dialog is titled with the location name; only a true return from deleteLocation
         * marks the result OK and hands the id to the listener before finishIfNotHandled runs.
         */
        private void confirmDelete() {
            AppUtils.showPlainMessage(activity, getName(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int n) {
                            if (deleteLocation()) {
                                finishWithResult();
                                finishIfNotHandled();
                            }
                        }
                    }
            );
        }

        /**
         * Looks up the floating button in the activity layout, so the content view must already be
         * set; clicks act only while tab 0, the details tab, is current, and there they start the
         * entry change through goNext.
         */
        private void setupAddButton() {
            addButton = activity.findViewById(R.id.addMeeting);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getCurrentTabId() == 0) {
                        goNext();
                    }
                }
            });
        }

        /**
         * Only tab 0 holds detailFragment, so only there are the details sent, with the location
         * name passed along; any other tab ignores the request.
         */
        private void shareSelected(FileUtils.ShareAction specifier, int actionCode) {
            if (getCurrentTabId() == 0) {
                detailFragment.sendDetails(specifier, actionCode, getName());
            }
        }

        private String locationName;
        private SearchToolbarActivity.ItemCallback resultListener;
        private MenuItem editItem = null;
        private MenuItem deleteItem = null;
        private MenuItem shareItem = null;
        private MenuItem exportItem = null;
        private MenuItem sendItem = null;
        private String getName() { return locationName;	}

        /**
         * Does nothing until bindMenu has looked up the items; on tab 0 the edit and delete items
         * are shown, and on every tab export is hidden and send is shown.
         */
        private void updateMenuVisibility(int tabId) {
            if (editItem == null) return;
            if (tabId == 0)
                setEditIcons(false);
            exportItem.setVisible(false);
            sendItem.setVisible(true);
            exportItem.setVisible(false);
        }

        /**
         * Builds the result from the current fields: the refresh flag only when it is set, and
         * "_id" plus "Name" only when resultCode is RESULT_OK, so a cancelled result carries no
         * location.
         */
        private void setResultIntent() {
            Intent data = new Intent();
            if (refreshRequested) data.putExtra("ActionBarRefresh", refreshRequested);
            if (resultCode == RESULT_OK) {
                data.putExtra("_id", locationId);
                data.putExtra("Name", locationName);
            }
            activity.setResult(resultCode, data);
        }

        /**
         * In edit mode the edit and delete items hide and the add button shows the done icon;
         * otherwise the items show and the add-location icon returns. Needs bindMenu to have run
         * first.
         */
        private void setEditIcons(boolean isEditMode) {
            deleteItem.setVisible(!isEditMode);
            editItem.setVisible(!isEditMode);
            addButton.setIcon(isEditMode ? R.drawable.ic_action_cloud_done : R.drawable.ic_action_add_location);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment result;
            switch(position) {
                case 0:
                    detailFragment = new MeetingDetailFragment();
                    detailFragment.setArguments(arguments);
                    result = detailFragment;
                    break;
                default:
                    result = new Fragment();
                    break;
            }
            return result;
        }

        @Override
        public void bindFragmentId(Fragment fragment, int position) {
            switch(position) {
                case 0:
                    detailFragment = (MeetingDetailFragment)fragment;
                    break;
            }
        }

        /**
         * Run by the edit menu item; it passes 1500, the request code handleActivityResult reacts
         * to, and does nothing while no details fragment exists.
         */
        public void goPrevious() {
            if (detailFragment != null)
                detailFragment.applyGroupChange(1500);
        }

        /**
         * Run by the add button on tab 0, with the same request code 1500 as goPrevious.
         */
        public void goNext() {
			if (detailFragment != null)
				detailFragment.applyEntryChange(1500);
        }

        public void setActionBar(ActionBar abSample) { actionBar2 = abSample; }

        /**
         * Toolbar clicks set fromToolbar and then take the same onMenuItemSelected path as the
         * options menu; the toolbar is kept so restoreState can put the name in its subtitle.
         */
        public void attachToolbar(MyToolbar toolbar, SearchToolbarActivity.ItemCallback resultListener) {
            this.toolbar = toolbar;
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){
                public boolean onMenuItemClick(MenuItem item) {
                    fromToolbar = true;
                    return onMenuItemSelected(item);
                }
            });
            this.resultListener = resultListener;
        }

        private MyToolbar toolbar = null;

        /**
         * Maps lastMenuId to a share action: report to Export, direct send to Send, share to
         * Share; any other id, including the initial -1, returns without sharing. Reading the
         * stored id lets handlePermissionResult repeat the action after a permission answer.
         */
        public void performMenuAction() {
            FileUtils.ShareAction action = null;
            int actionId = lastMenuId;
            switch (actionId) {
                case R.id.action_send_report:
                    action = FileUtils.ShareAction.Export;
                    break;
                case R.id.action_send_direct:
                    action = FileUtils.ShareAction.Send;
                    break;
                case R.id.action_share:
                    action = FileUtils.ShareAction.Share;
                    break;
                default:
                    return;
            }
            shareSelected(action, actionId);
        }

        /**
         * Keeps the five items for later visibility changes, applies the current tab's visibility,
         * then titles edit and delete by inserting the location word into the add and delete
         * format strings.
         */
        public boolean bindMenu(Menu menu) {
            editItem = menu.findItem(R.id.action_edit);
            deleteItem = menu.findItem(R.id.action_delete);
            shareItem = menu.findItem(R.id.action_share);
            exportItem = menu.findItem(R.id.action_send_report);
            sendItem = menu.findItem(R.id.action_send_direct);
            refreshMenu();
            editItem.setTitle(activity.getResources().getString(R.string.addItem, activity.getString(R.string.meeting_location)));
            deleteItem.setTitle(activity.getResources().getString(R.string.deleteItem, activity.getString(R.string.meeting_location)));
            return true;
        }

        public void passStateToFragment(Bundle state) {
            if (detailFragment != null) detailFragment.restoreItemId(state);
        }

        public void passSavedStateToFragment(Bundle state) {
            if (detailFragment != null) detailFragment.restoreItemId(state);
        }

        /**
         * Writes the same keys restoreState reads, so a recreated activity regains the id, name,
         * last action, refresh flag and result code.
         */
        protected void saveState(Bundle outState) {
            outState.putInt("ResultOk", resultCode);
            outState.putBoolean("ActionBarRefresh", refreshRequested);
            outState.putInt("lastIdMenu", lastMenuId);
            outState.putLong("_id", locationId);
            outState.putString("Name", locationName);
        }

        /**
         * Takes either a saved state or the launching intent's extras and expects a non-null
         * bundle. Missing keys give 0 or null, except the result code, which falls back to
         * RESULT_CANCELED; intent extras without "lastIdMenu", for example, leave lastMenuId at 0.
         * A restored RESULT_OK rebuilds the result intent at once, and the name goes to the title
         * and subtitle when those are set.
         */
        protected void restoreState(Bundle savedInstanceState) {
            locationId = savedInstanceState.getLong("_id");
            locationName = savedInstanceState.getString("Name");
            lastMenuId = savedInstanceState.getInt("lastIdMenu");
            refreshRequested = savedInstanceState.getBoolean("ActionBarRefresh", false);
            resultCode = savedInstanceState.getInt("ResultOk", RESULT_CANCELED);
            if (resultCode ==  RESULT_OK) setResultIntent();
            if (actionBar2 != null) actionBar2.setTitle(locationName);
            if (toolbar != null) toolbar.setSubtitle(locationName);
        }

        /**
         * Places the first page in the view
         */
        public void loadInitialPage() {
            addTabFromResource(R.string.details, 0);
        }

        // Returns whether the result belonged to the edit request
        protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            Bundle extras = null;
            boolean followUp = false;
            // Any result carrying ActionBarRefresh true marks the refresh and rebuilds the result
            // intent, whatever its request code.
            if (data != null) {
                extras = data.getExtras();
                if (extras != null) {
                    boolean refresh = extras.getBoolean("ActionBarRefresh", false);
                    if (refresh) {
                        refreshRequested = true;
                        setResultIntent();
                    }
                }
            }
            switch (requestCode) {
                case 1500:
                    // For 1500 with RESULT_OK, a bundle holding only "_id" and "Name", as
                    // LocationDetailSave returns, replaces the id and name and retitles the bar;
                    // its missing ResultOk key resets resultCode to RESULT_CANCELED, then
                    // finishWithResult sets RESULT_OK again and rebuilds the result with the new
                    // values.
                    if (resultCode == RESULT_OK) {
                        if (extras != null) {
                            restoreState(extras);
                            passSavedStateToFragment(extras);
                        } else handleBackPressed();
                        finishWithResult();
                    }
                    // The answer is true for 1500 even when that result was cancelled.
                    followUp = true;
                    break;
            }
            return followUp;
        }

        public boolean onUnhandledMenuItem(MenuItem item) {
            return false;
        }

        public void onContextMenuCreated(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { }

        public void onCursorChanged(Cursor data, boolean isDetail) { }

        /**
         * Delete, edit and the three share items are consumed; any other id returns false so the
         * caller can handle it. Share items store their id first, so saveState and the permission
         * callback can repeat them.
         */
        public boolean onMenuItemSelected(MenuItem item) {
            boolean result = false;
            int actionId = item.getItemId();
            switch (actionId) {
                case R.id.action_delete:
                    confirmDelete();
                    result = true;
                    break;
                case R.id.action_edit:
                    goPrevious();
                    result = true;
                    break;
                case R.id.action_share:
                case R.id.action_send_report:
                case R.id.action_send_direct:
                    lastMenuId = actionId;
                    performMenuAction();
                    result = true;
                    break;
            }
            return result;
        }

        /**
         * When the permission is granted, request codes 8501 and 8502 replay the last share
         * action; when it is refused, only 8502 still replays it.
         */
        protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            if (AppUtils.handlePermissionResult(activity, requestCode, grantResults)) {
                if (requestCode == 8501 || requestCode == 8502) {
                    performMenuAction();
                }
            } else {
                if (requestCode == 8502) {
                    performMenuAction();
                }
            }
        }

        protected void refreshMenu() {
            updateMenuVisibility(getCurrentTabId());
        }

        private boolean refreshRequested = false;
        private int resultCode = RESULT_CANCELED;

        /**
         * Tells the listener, if there is one, the location id first, then marks the result OK and
         * rebuilds the result intent so that finishing returns "_id" and "Name".
         */
        protected void finishWithResult() {
            if (resultListener != null) resultListener.onItemSelected(locationId);
            resultCode = RESULT_OK;
            setResultIntent();
        }

        /**
         * Stores the intent extras as fragment arguments before createFragment can use them, and
         * looks up the add button, so the activity layout must already be set.
         */
        public LocationPagerHelper(AppCompatActivity oldActivity, ViewPager mPager, Bundle extras) {
            super(oldActivity, mPager);
            fromToolbar = false;
            setArguments(extras);
            setupAddButton();
        }

        @Override
        public void clearTabs() {
            super.clearTabs();
        }

        public void selectPageAndShow(int defaultPage) {
            super.selectPageAndShow(defaultPage);
            // The tab listener is added after the first page is shown, so each later tab change
            // updates the menu visibility.
            setOnTabSelectedListener(new OnTabSelectedListener() {
                @Override
                public void onTabSelected(int position, int tabId, boolean swiped, boolean longClick) {
                    updateMenuVisibility(tabId);
                }
            });
        }
    }

    private LocationPagerHelper helper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper's boolean answer is ignored; every result reaches the helper after the base
        // class has seen it.
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives the layout resource; the pager here and the add button in the helper's
        // constructor are looked up only after this call.
        AppUtils.setTitleFromResource(this, R.layout.fragment_meeting_detail, R.string.meeting_location_title, true);
        Bundle extras = getIntent().getExtras();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        // Order matters: loadInitialPage adds the single details tab, setActionBar comes before
        // restoreState so the name reaches the title, and selectPageAndShow runs last on the
        // restored state.
        helper = new LocationPagerHelper(this, mPager, extras);
        helper.loadInitialPage();

        helper.setActionBar(actionBar);
        // Saved state wins over the intent extras whenever both exist.
        if (savedInstanceState != null) {
            helper.restoreState(savedInstanceState);
        } else {
            helper.restoreState(extras);
        }
        helper.selectPageAndShow(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.actions_meeting, menu);
        // bindMenu reads its items by id from the freshly inflated actions_meeting menu.
        helper.bindMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The tabs are cleared before the base class tears down the activity.
        helper.clearTabs();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the activity; any other item goes to the helper, and its false
        // answer leaves the item unhandled.
        if (super.onOptionsItemSelected(item)) return true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                if (helper.onMenuItemSelected(item)) return true;
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so a granted or refused answer can replay the stored share action.
        helper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper's id, name, action and result fields are added after the base state.
        helper.saveState(outState);
    }
}
