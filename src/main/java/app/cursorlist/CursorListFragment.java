/*
 * An abstract list fragment that shows the rows of a cursor from loader 0 in a
 * SimpleCursorAdapter, with a footer item count, an optional status header, and single or multiple
 * choice. onCreate restores the sort, search, group, index, multi-select and tab values;
 * onCreateView binds the empty view; onActivityCreated configures the ListView and adds the
 * footer. The subclass calls setAdapter and then initLoader or startLoad, and handleLoadFinished
 * swaps in each new cursor and activates a pending row id. Clicks and context menus go to the host
 * activity's listener. List positions count header views, and headerCount converts them to adapter
 * positions.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import com.service.common.AppUtils;
import androidx.loader.content.Loader;
import app.util.AppMessenger;

/**
 * Subclasses supply the adapter, the loader and the save and restore hooks. This class is itself
 * the LoaderCallbacks object that setAdapter installs.
 */
public abstract class CursorListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks {

    /**
     * Bundle key for tabIndex, written by saveListState and read back in onCreate.
     */
    private static String tabKey = "keyTab";
    public int tabIndex;

    /**
     * The sort key is read in three places: onCreate reads it from saved state, and startLoad and
     * initLoader read it from the loader arguments.
     */
    protected static String sortKey = "Sort";
    protected static String indexKeyName = "indexKey";
    protected static String searchKey = "Search";
    protected static String groupIdKey = "idGroup";
    protected static String multiSelectKey = "ForMultiSelection";

    /**
     * Set to the activity in onCreate. It is used to inflate the status header and as the context
     * for exception reports.
     */
    public Context context;
    protected ListView listView;
    private Activity activity;
    /**
     * Count of data rows, excluding HeaderCursor header rows. updateCount computes it only while a
     * footer count view exists; otherwise it stays 0, which also affects setStatus and
     * getItemCount.
     */
    protected int itemCount;
    private SimpleCursorAdapter adapter;
    private TextView countText;
    /**
     * Incremented once for each addHeaderView call. Subtracting it from a ListView position gives
     * the adapter position.
     */
    private int headerCount = 0;
    /**
     * A ListView position that includes header views. It is set by clicks, by a restored state and
     * by the pending-row lookup.
     */
    private int checkedPosition = ListView.INVALID_POSITION;
    /**
     * Cursor row of the pending id found during a load. handleLoadFinished converts it to a list
     * position and always resets it to -1, the value INVALID_POSITION has.
     */
    private int pendingPosition = ListView.INVALID_POSITION;
    /**
     * Null until setAdapter assigns this fragment. initLoader and startLoad pass this value on, so
     * setAdapter must run before them.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;

    /**
     * The current sort order applied, if any.
     */
    protected String sortOrder = "";

    /**
     * The current specific index value, if any.
     */
    protected String indexKeyValue = "";

    /**
     * The current search query, if any.
     */
    protected String searchQuery = "";

    /**
     * The current group, if any.
     */
    protected long groupId = 0;

    /**
     * Indicates whether the list supports multiple item selection.
     */
    protected boolean multiSelect = false;

    /**
     * Indicates whether a count should be shown of the total items in the list.
     */
    protected boolean showCount = true;

    /**
     * When true, onActivityCreated selects single choice mode and adds side padding. setPendingId
     * uses it as the scroll flag.
     */
    protected boolean singleChoice;

    /**
     * Makes initLoader run its body only once while this stays true.
     */
    protected boolean loaded = false;
    /**
     * _ID of the row to activate after the next load; 0 means none. findPendingPosition clears it
     * after one search, whether or not the row was found.
     */
    private long pendingId = 0L;
    /**
     * When true, the row activated after a load is also reported to the listener as a click.
     */
    private boolean scrollToPending = false;
    protected boolean fastScroll = false;

    /**
     * Points at the host activity between onAttach and onDetach, and at the no-op listener
     * otherwise, so calls on it never need a null check.
     */
    protected ItemActionListener listener = emptyListener;
    private TextView emptyView = null;
    /**
     * Message restored on the empty view when loader 0 finishes. startLoad shows a loading message
     * meanwhile.
     */
    public int emptyMessageId = R.string.no_data;
    /**
     * -1 means setEmptyMessage has not been called, and bindEmptyView then falls back to
     * emptyMessageId.
     */
    private int emptyResId = -1;
    private CharSequence emptyMessage = null;

    /**
     * Created by the first inflateHeader call. setStatus dereferences it, so showStatusHeader must
     * run first.
     */
    private TextView statusText = null;
    private View emptyContainer;
    /**
     * The most recently added header. inflateHeader re-adds it when the list reports no headers.
     */
    private View headerView;
    /**
     * When true, the base listener methods are called even if the listener implements the extended
     * interface.
     */
    protected boolean useBaseCallbacks;

    /**
     * Listener with empty methods, used before attach and after detach.
     */
    private static ItemActionListener emptyListener = new ItemActionListener() {
        @Override
        public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        }

        @Override
        public void onBindItem(Cursor cursor, View v, int position, boolean checked) {
        }

    };

    /**
     * Sets checkedPosition. With INVALID_POSITION it falls back to pendingPosition, and if that is
     * also invalid nothing is checked. For example, position -1 with pendingPosition 5 checks and
     * selects row 5.
     */
    private void applyActivatedPosition(int position, boolean activated) {
        if (position == ListView.INVALID_POSITION) {
            checkedPosition = pendingPosition;
        }
        else {
            checkedPosition = position;
        }

        if (checkedPosition != ListView.INVALID_POSITION) {
            listView.setItemChecked(checkedPosition, activated);
            listView.setSelection(checkedPosition);
        }
    }

    private void setActivatedPosition(int position) {
        applyActivatedPosition(position, true);
    }

    /**
     * Touches only data rows. For example, 12 list rows with 2 headers and 1 footer give last =
     * 10, so rows 2 to 10 change.
     */
    private void setAllChecked(boolean value) {
        int last = listView.getCount() - listView.getFooterViewsCount() - 1;

        for (int i = headerCount; i <= last; i++)
            listView.setItemChecked(i, value);

        listView.getItemAtPosition(0);
    }

    /**
     * Clearing emptyMessage makes the resource id take priority the next time bindEmptyView runs.
     */
    private void setEmptyMessage(int resId) {
        emptyMessage = null;
        emptyResId = resId;
        if (emptyView != null) emptyView.setText(resId);
    }

    /**
     * Subtracts HeaderCursor header rows from the adapter count. For example, 10 rows with 2
     * header rows give 8, shown as "8 items". A count of 3 or less hides the text with INVISIBLE,
     * which keeps the footer's layout space.
     */
    private void updateCount() {
        itemCount = 0;

        if (countText != null) {
            Cursor cursor = adapter != null ? adapter.getCursor() : null;
            boolean shown = false;

            if (cursor != null) {
                int count = adapter.getCount();

                itemCount = count;

                if (cursor instanceof HeaderCursor)
                    itemCount = count - ((HeaderCursor) cursor).getHeaderRows();

                if (itemCount > 3) {
                    countText.setText(activity.getResources().getString(R.string.sf_items, itemCount));
                    shown = true;
                }
            }

            countText.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Adds the status header view.
     * It is inflated the first time and re-added later if the list has no header.
     *
     * @param headerId layout of the header
     * @return true if creating the header
     */
    private boolean inflateHeader(final int headerId) {
        // On the first call the header is inflated without a parent and added through
        // addHeaderView, so headerCount grows. The status views stay hidden until setStatus shows
        // them.
        if (statusText == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(headerId, null);

            statusText = view.findViewById(R.id.status);
            emptyContainer = view.findViewById(R.id.f_status);

            addHeaderView(view);

            statusText.setVisibility(View.GONE);
            if (emptyContainer != null) emptyContainer.setVisibility(View.GONE);

            return true; // was created
        }
        // On later calls the stored header is added back only when the list has no headers.
        // headerCount is left unchanged, because this header was already counted.
        if (listView.getHeaderViewsCount() == 0)
            listView.addHeaderView(headerView, null, false);

        return false;
    }

    /**
     * Converts position in the list view to position in the dataset (discounts header views).
     *
     * @param listViewPosition position in the list view
     * @return position in the dataset
     */
    private int toAdapterPosition(final int listViewPosition) {
        // For example, with one header, list position 3 maps to adapter row 2.
        return listViewPosition - headerCount;
    }

    /**
     * Text precedence is emptyMessage first, then emptyResId, then emptyMessageId.
     */
    private void bindEmptyView(View rootView) {
        emptyView = rootView.findViewById(android.R.id.empty);

        if (emptyView != null) {
            if (emptyMessage != null) {
                emptyView.setText(emptyMessage);
            } else {
                emptyView.setText(emptyResId == -1 ? emptyMessageId : emptyResId);
            }
        }
    }

    /**
     * Returns true with the cursor left on the matching row, so the caller reads getPosition. It
     * tries the checked row first, then scans every row, and if nothing matches it parks the
     * cursor before the first row. Errors are reported and give false, and a pendingId of 0 or
     * less leaves the cursor untouched.
     */
    private boolean findPendingPosition(Cursor cursor) {
        if (pendingId > 0) {
            try {
                int idCol = cursor.getColumnIndex(BaseColumns._ID);

                // Let's see if it's the current position first
                if (checkedPosition != ListView.INVALID_POSITION &&
                        cursor.moveToPosition(checkedPosition - headerCount) &&
                        cursor.getLong(idCol) == pendingId) {
                    // When the pending id is already the checked row, the cursor stays on that
                    // row and this returns true.
                    return true;
                }
                else {
                    if (cursor.moveToFirst()) {
                        do {
                            if (cursor.getLong(idCol) == pendingId)
                                return true;
                        } while (cursor.moveToNext());
                        cursor.moveToPosition(-1);
                    }
                }
            } catch (Exception e) {
                AppMessenger.reportException(e, context);
            } finally {
                // The id is cleared on every path, including a match, so one setPending call
                // yields at most one lookup.
                pendingId = 0;
            }
        }
        return false;
    }

    /**
     * Called at the end of saveListState, so the subclass writes into the same bundle as the base
     * keys.
     */
    public abstract void saveExtraState(Bundle state);

    /**
     * Called from onCreate after the base keys are restored, and only when a saved state exists.
     */
    public abstract void restoreExtraState(Bundle state);

    /**
     * Writes the keys that onCreate reads back. createStateBundle reuses this method to build
     * loader arguments.
     */
    public void saveListState(Bundle outState) {
        outState.putString(sortKey, sortOrder);
        outState.putString(searchKey, searchQuery);
        outState.putLong(groupIdKey, groupId);
        outState.putString(indexKeyName, indexKeyValue);
        outState.putBoolean(multiSelectKey, multiSelect);
        outState.putInt(tabKey, tabIndex);

        saveExtraState(outState);
    }

    /**
     * Scrolling to the pending row, and reporting it as a click, happen only in single choice
     * mode.
     */
    public void setPendingId(long id) {
        setPending(id, singleChoice);
    }

    /**
     * Takes effect at the next handleLoadFinished for loader 0.
     */
    public void setPending(long id, boolean scroll) {
        pendingId = id;
        scrollToPending = scroll;
    }

    /**
     * Besides attaching the adapter, this installs this fragment as the loader callbacks.
     * Exceptions are reported rather than thrown.
     */
    protected void setAdapter(SimpleCursorAdapter adapter) {
        try {
            this.adapter = adapter;
            setListAdapter(adapter);

            updateCount();
            loaderCallbacks = this;

        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        }
    }

    public void setItemChecked(int pos, boolean checked) {
        if (listView != null)
            listView.setItemChecked(pos, checked);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is skipped when nothing is activated. onActivityCreated only restores the
        // position when the key is present.
        if (checkedPosition != ListView.INVALID_POSITION)
            outState.putInt("activated_position", checkedPosition);

        saveListState(outState);
    }

    /**
     * Displays or hides the status display.
     *
     * @param bShow   whether the status is shown
     * @param message status text to show
     */
    public void setStatus(boolean bShow, String message) {
        // The container beside the status text is shown only when itemCount is above 0.
        if (bShow) {
            statusText.setText(message);
            statusText.setVisibility(View.VISIBLE);
            if (emptyContainer != null) emptyContainer.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
        else {
            statusText.setVisibility(View.GONE);
            if (emptyContainer != null) emptyContainer.setVisibility(View.GONE);
        }
    }

    /*----------------------------------------------------------------------------------------------------
      Events
      ----------------------------------------------------------------------------------------------------*/
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Stored as a ListView position, which includes the header views.
        checkedPosition = position;

        notifyItemClick(v, position);
    }

    /**
     * getCursorAt converts the header-inclusive position. The checked flag is always true, and v
     * is null when handleLoadFinished fires this.
     */
    protected void notifyItemClick(View v, int position) {
        if (listener instanceof ExtendedItemActionListener && ! useBaseCallbacks)
            ((ExtendedItemActionListener) listener).onBindItemSelected(getCursorAt(position), v, position, true);
        else
            listener.onBindItem(getCursorAt(position), v, position, true);
    }

    public void reloadIfNeeded() {
        restartLoader(false);
    }

    /**
     * Only destroys loader 0; it does not start a new load.
     */
    public void restartLoader(boolean force) {
        LoaderManager loaderManager = getLoaderManager();

        // Without force, loader 0 is destroyed only while the manager reports running loaders.
        // onDestroy calls this.
        if (force || loaderManager.hasRunningLoaders())
            loaderManager.destroyLoader(0);
    }

    /*------------------------------------------------------------------------------------------------
      LoaderCallbacks
	------------------------------------------------------------------------------------------------*/
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return null;
    }

    /**
     * The cast requires the loader to deliver a Cursor; any other type fails with
     * ClassCastException.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        clearAdapterCursor();
    }

    /*----------------------------------------------------------------------------------------------------
      Base functionality
      ----------------------------------------------------------------------------------------------------*/
    public interface ItemActionListener {
        void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo);

        void onBindItem(Cursor cursor, View v, int position, boolean checked);
    }

    /**
     * These methods replace the base ones for clicks and context menus unless useBaseCallbacks is
     * set.
     */
    public interface ExtendedItemActionListener extends ItemActionListener {
        void onPrepareContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo);

        void onBindItemSelected(Cursor cursor, View v, int position, boolean checked);
    }

    protected void clearAdapterCursor() {
        if (adapter != null)
            adapter.changeCursor(null);
    }

    public String getCheckedValues() {
        return AppUtils.getCheckedItemText(listView);
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Builds a new bundle holding the current list state, in the form startLoad and initLoader
     * expect as loader arguments.
     */
    protected Bundle createStateBundle() {
        Bundle state = new Bundle();

        saveListState(state);

        return state;
    }

    /**
     * The loading message stays until handleLoadFinished restores emptyMessageId. A bundle without
     * the sort key sets sortOrder to null, because Bundle.getString returns null for a missing
     * key.
     */
    protected void startLoad(boolean resetChecks, Bundle bundle) {
        setEmptyMessage(R.string.no_data_loading);
        if (bundle != null)
            sortOrder = bundle.getString(sortKey);

        AppUtils.initFragmentLoader(this, 0, bundle, loaderCallbacks, false);
    }

    protected void restoreState(boolean resetChecks, boolean transientStateLost, Bundle bundle) {
        // Unchecks the remembered row before reloading when the list's check state is stale.
        if (transientStateLost)
            listView.setItemChecked(checkedPosition, false);

        startLoad(resetChecks, bundle);
    }

    public void checkAll() {
        setAllChecked(true);
    }

    /**
     * args must be non-null. Setting loaded first means later calls do nothing, even if this one
     * throws.
     */
    protected void initLoader(Bundle args) {
        if (!loaded) {
            loaded = true;
            sortOrder = args.getString(sortKey);

            getLoaderManager().initLoader(0, args, loaderCallbacks);
        }
    }


    public void uncheckAll() {
        setAllChecked(false);
    }

    /**
     * Returns true only on the call that creates the header.
     */
    public boolean showStatusHeader() {
        return inflateHeader(R.layout.autohide_status);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = getListView();
        if (fastScroll)
            listView.setFastScrollEnabled(true);

        if (singleChoice) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            int padding = (int) getResources().getDimension(R.dimen.default_padding);
            getView().setPadding(padding, 0, padding, 0);
        }
        registerForContextMenu(listView);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activated_position"))
                setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }

        // Add list count footer
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.f_footer, null);

        if (showCount)
            countText = footerView.findViewById(R.id.count);
        listView.addFooterView(footerView, null, false);

        if (multiSelect)
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        onListCreated();

        if (multiSelect && getCheckedCount() > 0) {
            // Clear any checks already present in multiple selection mode
            uncheckAll();
        }
    }

    /**
     * Hook that runs after the list, its choice mode and its footer are set up.
     */
    protected void onListCreated() {
    }

    /**
     * Hook that runs after the adapter has the new cursor and the count is updated, and before a
     * pending row is activated.
     */
    protected void onCursorUpdated(Cursor cursor) {
    }

    /**
     * Every call increments headerCount, and only the last view is kept for inflateHeader to
     * re-add.
     */
    public void addHeaderView(View headerView) {
        listView.addHeaderView(headerView, null, false);
        headerCount++;
        this.headerView = headerView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof ItemActionListener))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        listener = (ItemActionListener) activity;
    }

    /**
     * position is a ListView position. A negative value, such as INVALID_POSITION, returns null.
     */
    public Bundle getItemArguments(int position) {
        Bundle args = null;

        if (position >= 0) {
            args = AppUtils.cursorRowToBundle(getCursorAt(position));
        }
        return args;
    }

    /**
     * ListView.getPositionForView returns INVALID_POSITION for a view that is not in the list, so
     * the result is then null.
     */
    public Bundle getItemArgumentsForView(View view) {
        return getItemArguments(getPositionForView2(view));
    }

    /**
     * Any exception is reported and counted as 0 checked items.
     */
    public int getCheckedCount() {
        try {
            return AppUtils.getCheckedPositionCompat(listView);

        } catch (Exception e) {
            AppMessenger.reportException(e, context);
            return 0;
        }
    }

    /**
     * Keys are ListView positions and include headers.
     */
    public SparseBooleanArray getCheckedPositions() {
        return listView.getCheckedItemPositions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields hold the same activity. The saved keys are restored only when present, so
        // missing ones keep the field defaults.
        context = activity = getActivity();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(sortKey))
                sortOrder = savedInstanceState.getString(sortKey);
            if (savedInstanceState.containsKey(searchKey))
                searchQuery = savedInstanceState.getString(searchKey);
            if (savedInstanceState.containsKey(indexKeyName))
                indexKeyValue = savedInstanceState.getString(indexKeyName);
            if (savedInstanceState.containsKey(groupIdKey))
                groupId = savedInstanceState.getLong(groupIdKey);
            if (savedInstanceState.containsKey(multiSelectKey))
                multiSelect = savedInstanceState.getBoolean(multiSelectKey);
            if (savedInstanceState.containsKey(tabKey))
               tabIndex = savedInstanceState.getInt(tabKey);

            restoreExtraState(savedInstanceState);
        }
    }

    /**
     * CursorAdapter.getItem moves the shared cursor to the row and returns it, so later moves
     * change what callers see.
     */
    public Cursor getCursorAt(int position) {
        return (Cursor) getListAdapter().getItem(toAdapterPosition(position));
    }

    public int getHeaderCount() {
        return headerCount;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, v, contextMenuInfo);

        if (listener instanceof ExtendedItemActionListener && ! useBaseCallbacks)
           ((ExtendedItemActionListener) listener).onPrepareContextMenu(menu, v, contextMenuInfo);
        else
           listener.onItemContextMenu(menu, v, contextMenuInfo);
    }

    public int getPositionForView2(View child) {
        return getListView().getPositionForView(child);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The empty view is bound here, so its text is set before any load begins.
        View rootView = inflater.inflate(R.layout.f_list, container, false);
        if (rootView != null)
            bindEmptyView(rootView);

        return rootView;
    }

    public boolean hasContext() {
        return context != null;
    }

    /**
     * Running loader check runs before the superclass destroy.
     */
    @Override
    public void onDestroy() {
        reloadIfNeeded();

        super.onDestroy();
    }

    /**
     * position includes header views.
     */
    public boolean isItemChecked(int position) {
        return listView.isItemChecked(position);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Callbacks that arrive after detach reach the no-op listener.
        listener = emptyListener;
    }

    /**
     * Loads or reloads inner adapter contents with the given cursor from the loader.
     *
     * @param loader loader that finished
     * @param data   loaded cursor, may be null
     */
    public void handleLoadFinished(Loader loader, Cursor data) {
        // Only loader 0 is handled. findPendingPosition must run before changeCursor, because it
        // moves the cursor and its position is read straight after.
        if (loader.getId() == 0) {
            setEmptyMessage(emptyMessageId);

            if (data != null) {
                // Look for pending record
                if (findPendingPosition(data))
                    pendingPosition = data.getPosition();

                adapter.changeCursor(data);

                updateCount();

                onCursorUpdated(data);

                data.getCount();

                // In multiple choice mode the pending row is not activated. For example, a pending
                // id on cursor row 4 with one header activates list position 5.
                if (pendingPosition != -1 && listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                    pendingPosition += headerCount;

                    setActivatedPosition(pendingPosition);

                    if (scrollToPending) // here we actually fire the event
                        notifyItemClick(null, checkedPosition);
                }

                // Always reset, so a stale position cannot be applied after the next load.
                pendingPosition = -1;
            } else
                clearAdapterCursor();
        }
    }

    /**
     * Delegates every Cursor method to the wrapped cursor, and adds only the count of header rows.
     */
    public static class HeaderCursor implements Cursor {
        private Cursor cursor;
        private int headerRows;

        /**
         * Header rows are counted only when the first row's _ID is 0. Every later row with _ID 0
         * is then counted, not just consecutive ones: ids 0,0,5,7 give 2, and ids 5,0 give 0. The
         * scan leaves the cursor past its last row.
         */
        public HeaderCursor(Cursor cursor) {
            this.cursor = cursor;
            this.headerRows = 0;

            if (cursor != null) {
                cursor.getCount();

                if (cursor.moveToFirst()) {
                    int idCol = cursor.getColumnIndex(BaseColumns._ID);

                    if (cursor.getLong(idCol) == 0) {
                        headerRows = 1; // rows with id zero are counted as header rows

                        while (cursor.moveToNext()) {
                            if (cursor.getLong(idCol) == 0)
                                headerRows++;
                        }
                    }
                }
            }
        }

        public int getHeaderRows() {
            return headerRows;
        }

        @Override
        public void close() {
            // Already-closed cursors are skipped, so close can be called more than once.
            if (cursor != null && ! cursor.isClosed())
                cursor.close();
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            cursor.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        public void deactivate() {
            cursor.deactivate();
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            return cursor.getBlob(columnIndex);
        }

        @Override
        public int getColumnCount() {
            return cursor.getColumnCount();
        }

        @Override
        public int getColumnIndex(String columnName) {
            return cursor.getColumnIndex(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            return cursor.getColumnIndexOrThrow(columnName);
        }

        @Override
        public String getColumnName(int columnIndex) {
            return cursor.getColumnName(columnIndex);
        }

        @Override
        public String[] getColumnNames() {
            return cursor.getColumnNames();
        }

        @Override
        public int getCount() {
            // Includes header rows; updateCount subtracts getHeaderRows.
            return cursor.getCount();
        }

        @Override
        public double getDouble(int columnIndex) {
            return cursor.getDouble(columnIndex);
        }

        @Override
        public Bundle getExtras() {
            return cursor.getExtras();
        }

        @Override
        public float getFloat(int columnIndex) {
            return cursor.getFloat(columnIndex);
        }

        @Override
        public int getInt(int columnIndex) {
            return cursor.getInt(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            return cursor.getLong(columnIndex);
        }

        @Override
        public Uri getNotificationUri() {
            return cursor.getNotificationUri();
        }

        @Override
        public int getPosition() {
            return cursor.getPosition();
        }

        @Override
        public short getShort(int columnIndex) {
            return cursor.getShort(columnIndex);
        }

        @Override
        public String getString(int columnIndex) {
            return cursor.getString(columnIndex);
        }

        @Override
        public int getType(int columnIndex) {
            return cursor.getType(columnIndex);
        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            return cursor.getWantsAllOnMoveCalls();
        }

        @Override
        public boolean isAfterLast() {
            return cursor.isAfterLast();
        }

        @Override
        public boolean isBeforeFirst() {
            return cursor.isBeforeFirst();
        }

        @Override
        public boolean isClosed() {
            return cursor.isClosed();
        }

        @Override
        public boolean isFirst() {
            return cursor.isFirst();
        }

        @Override
        public boolean isLast() {
            return cursor.isLast();
        }

        @Override
        public boolean isNull(int columnIndex) {
            return cursor.isNull(columnIndex);
        }

        @Override
        public boolean move(int offset) {
            return cursor.move(offset);
        }

        @Override
        public boolean moveToFirst() {
            return cursor.moveToFirst();
        }

        @Override
        public boolean moveToLast() {
            return cursor.moveToLast();
        }

        @Override
        public boolean moveToNext() {
            return cursor.moveToNext();
        }

        @Override
        public boolean moveToPosition(int position) {
            return cursor.moveToPosition(position);
        }

        @Override
        public boolean moveToPrevious() {
            return cursor.moveToPrevious();
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            cursor.registerContentObserver(observer);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the wrapped cursor and receive its change events
            // directly.
            cursor.registerDataSetObserver(observer);
        }

        @Override
        public boolean requery() {
            return cursor.requery();
        }

        @Override
        public Bundle respond(Bundle extras) {
            return cursor.respond(extras);
        }

        @Override
        public void setExtras(Bundle extras) {
            cursor.setExtras(extras);
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {
            cursor.setNotificationUri(cr, uri);
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            cursor.unregisterContentObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            cursor.unregisterDataSetObserver(observer);
        }
    }
}
