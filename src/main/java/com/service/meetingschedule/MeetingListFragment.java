/*
 * Shows schedule rows in a list and starts their export. buildAdapter maps cursor columns to item
 * views and picks a header adapter or an indexed adapter by the grouping flag, and bindRowView
 * formats the weekday, group and other cells. Sort mode, grouping, group id and search text are
 * kept as fields, saved and restored with the fragment state, and passed through a state bundle to
 * MeetingCursorLoader, which queries on a loader thread. Any change to grouping or sort order must
 * rebuild the adapter before reloadCursor, since the adapter type depends on both.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import app.db.BaseCursorAdapter;
import app.db.HeaderCursorAdapter;
import app.db.IndexedCursorAdapter;
import com.service.common.DateUtils;
import app.cursorlist.CursorListFragment;
import app.cursorlist.LockScreenBase;
import app.share.FileUtils;
import app.util.StringUtils;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class MeetingListFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks {
    private static String SORT_KEY = "IdMenuSort";
    private BaseCursorAdapter adapter;
    private boolean groupBy;
    int sortMode;

    /**
     * Returns true when the view is fully set here and false when the adapter's default binding
     * must still put the column text into the view.
     */
    private static boolean bindRowView(final Context context, final View view, Cursor cursor, int column) {
        if (column == 6) {
            int weekDay = cursor.getInt(column);
            StringBuilder sb = new StringBuilder();
            sb.append(DateUtils.getWeekdayLong(context, weekDay));
            sb.append(" ");

            // Rows of type 2 show the start and end hours through appendArrow; other rows show
            // only the start hour.
            if (cursor.getInt(3) == 2)
                ScheduleNavigator.appendArrow(context, sb, cursor.getString(8), cursor.getString(9));
            else
                sb.append(cursor.getString(8));

            int option = cursor.getInt(7);
            // Options 1 to 4 add a label line taken from AssignmentOptions; 0 or any other value
            // adds nothing.
            if (option > 0 & option < 5)
                sb.append("\n").append(context.getResources().getStringArray(R.array.AssignmentOptions)[option]);

            final DateUtils.SimpleDate from = new DateUtils.SimpleDate(cursor, 14, 13, 12);
            final DateUtils.SimpleDate to = new DateUtils.SimpleDate(cursor, 17, 16, 15);

            // Today is read on each bind, so a list left open across midnight shifts which dates
            // count as future.
            DateUtils.SimpleDate now = DateUtils.today();
            // Same date rule as the export, but a start with an earlier end gets the plain start
            // label instead of a bare date; each variant is added in parentheses on a new line.
            if (!from.isUnset() && from.isOnOrAfter(now)) {
                if (!to.isUnset() && to.isBefore(from)) {
                    sb.append("\n (").append(StringUtils.joinResourceText(context, R.string.start, from.formatDate(context))).append(")");
                } else {
                    sb.append("\n (").append(StringUtils.joinResourceText(context, R.string.assign_start2, from.formatDate(context))).append(")");
                }
            } else if (!to.isUnset()) {
                sb.append("\n (").append(StringUtils.joinResourceText(context, R.string.end_assign2, to.formatDate(context))).append(")");
            }
            ((TextView) view).setText(sb);
            return true;
        }
        // Column 3 holds the row type and fills the secondary line differently for type 1 and type
        // 2 rows.
        if (column == 3) {
            int group = cursor.getInt(column);
            String text;
            switch (group) {
            // Group names and conductor names each get a bullet prefix and are joined as lines,
            // then shown as HTML; if both are empty the view is hidden.
            case 1:
                text = cursor.getString(20);
                if (!StringUtils.isEmpty(text)) text = " • " + text;
                String comments = cursor.getString(22);
                if (!StringUtils.isEmpty(comments)) comments = " • " + comments;
                text = StringUtils.joinLines(text, comments);
                if (!StringUtils.isEmpty(text)) {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText((Html.fromHtml(text)));
                } else
                    view.setVisibility(View.GONE);
                return true;
            case 2:
                // With 3 shifts and 2 publishers the text is a bullet, the plural phrase for 3
                // shifts, " x " and the plural phrase for 2 publishers; 0 shifts hides the view.
                int count = cursor.getInt(10);
                if (count > 0) {
                    int publishers = cursor.getInt(11);
                    view.setVisibility(View.VISIBLE);
                    group = R.plurals.shifts;
                    ((TextView) view).setText(" • " +
                            context.getResources().getQuantityString(group, count, count) +
                            " x " + context.getResources().getQuantityString(R.plurals.publishers, publishers, publishers));
                } else
                    view.setVisibility(View.GONE);
                return true;
            }
            // Any other row type leaves the view as it was.
            return true;
        }
        // Remaining columns are hidden when empty, and returning false lets the adapter fill in
        // the text.
        view.setVisibility(!StringUtils.isEmpty(cursor.getString(column)) ? View.VISIBLE : View.GONE);
        return false;
    }

    private BaseCursorAdapter createAdapter() {
        return buildAdapter(context, this, indexKeyValue, sortMode, groupBy, null);
    }

    private static BaseCursorAdapter buildAdapter(Context context, CursorListFragment fragment, String indexKeyValue, int sortMode, boolean groupBy, Cursor cursor) {
        // The from and to lists are parallel: each column name must sit at the same index as its
        // view id.
        List<String> from = new ArrayList<>();
        List<Integer> to = new ArrayList<>();

        from.add("LocationName");
        to.add(R.id.primaryText);

        from.add("DayOfWeek");
        to.add(R.id.dayOfWeekValue);

        from.add("idGroup");
        to.add(R.id.secondaryText);

        from.add("Notes");
        to.add(R.id.notesValue);

        BaseCursorAdapter adapter;
        // GroupDesc feeds the section header when grouping and the fast-scroll index otherwise,
        // which is why the adapter class differs.
        if (LocationListActivity.returnFlag(groupBy)) {
            from.add("GroupDesc");
            to.add(R.id.headerText);
            adapter = new HeaderCursorAdapter(context, R.layout.list_item_meeting, R.layout.list_header_meetings, cursor, from, to);
        } else {
            from.add("GroupDesc");
            to.add(R.id.indexText);
            adapter = new IndexedCursorAdapter(context, R.layout.list_item_meeting, cursor, from, to, 0, indexKeyValue);
        }

        // Every column goes through bindRowView first, so the rules above apply to all mapped
        // views.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                return bindRowView(context, view, cursor, column);
            }
        });
        return adapter;
    }

    private Runnable newReportTask(final FileUtils.ShareAction action, Activity activity, String fileName, String name,
            String querySort, long groupId, int sortMode, boolean groupBy) {
        return new ReportTask(this, activity, name, querySort, groupId, groupBy, fileName, action);
    }

    public void setQuery(String value) {
        // Reloads only when the text changes; searchQuery must not be null here.
        if (!searchQuery.equals(value)) {
            searchQuery = value;
            reloadCursor();
        }
    }

    public void startReport(final FileUtils.ShareAction action, CharSequence fileName, String name) {
        // The report runs on a new plain thread, so ReportTask must not touch views directly.
        new Thread(newReportTask(action, getActivity(), (String) fileName, name, sortOrder, groupId, sortMode, groupBy)).start();
    }

    public void reloadCursor() {
        startLoad(false, createStateBundle());
    }

    public void updateArguments(String sort, int sortOrder, String indexKey, long groupId, boolean groupBy) {
        // A grouping change alone forces a rebuild; a new sort string also takes the new index key
        // and rebuilds. The cursor is reloaded in every case.
        boolean rebuild = this.groupBy != groupBy;
        this.groupId = groupId;
        this.sortMode = sortOrder;
        this.groupBy = groupBy;

        if (!this.sortOrder.equals(sort)) {
            this.sortOrder = sort;
            indexKeyValue = indexKey;
            rebuild = true;
        }
        if (rebuild) {
            rebuildAdapter();
        }
        reloadCursor();
    }

    public void rebuildAdapter() {
        adapter = createAdapter();
        setAdapter(adapter);
    }

    /**
     * Only stores the values; it neither rebuilds the adapter nor reloads the cursor.
     */
    public void applyState(String sort, int sortOrder, String indexKey, boolean groupBy, long groupId, boolean multiSelect) {
        this.sortOrder = sort;
        this.sortMode = sortOrder;
        indexKeyValue = indexKey;
        this.groupId = groupId;
        this.groupBy = groupBy;
        this.multiSelect = multiSelect;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new MeetingCursorLoader(context, args);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        fastScroll = true;
        useBaseCallbacks = true;
    }

    @Override
    public void restoreExtraState(Bundle state) {
        // Reads the same keys that saveExtraState writes.
        sortMode = state.getInt(SORT_KEY);
        groupBy = state.getBoolean("GroupBy");
    }

    @Override
    public void onListCreated() {
        // The adapter must exist before the loader starts so the first cursor has somewhere to go.
        adapter = createAdapter();
        setAdapter(adapter);
        initLoader(createStateBundle());
    }

    @Override
    public void saveExtraState(Bundle outState) {
        outState.putInt(SORT_KEY, sortMode);
        outState.putBoolean("GroupBy", groupBy);
    }

    /**
     * Loads the cursor for the list from a state bundle, copying its values into final fields on
     * the creating thread.
     */
    public static final class MeetingCursorLoader extends LockScreenBase {
        private final Context context;
        private final String query;
        private final String groupKey;
        private final long groupId;
        private final int sortModeValue;
        private boolean groupByValue;

        @Override
        public Cursor loadInBackground() {
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
            try {
                db.setDefaultOrder();
                Cursor cursor = db.queryAssignmentsByTime(query, groupKey, groupId, sortModeValue, groupByValue, false);
                if (cursor == null) return null;

                // When grouping, the cursor is wrapped in HeaderCursor; otherwise getCount runs
                // the query here so it does not run on the UI thread.
                if (LocationListActivity.returnFlag(groupByValue)) {
                    cursor = new HeaderCursor(cursor);
                } else cursor.getCount(); // Runs the query on the loader thread

                return cursor;
            } finally {
                // Runs on every exit path, including a null result or an exception.
                db.closeAll();
            }
        }

        public MeetingCursorLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            // The query string is read from sortKey and the group key from searchKey.
            query = args.getString(sortKey);
            groupKey = args.getString(searchKey);
            groupId = args.getLong(groupIdKey);
            sortModeValue = args.getInt(SORT_KEY);
            groupByValue = args.getBoolean("GroupBy");
        }
    }
}
