/*
 * Lists cursor rows, treating any row whose _id column is 0 as a section header. For view type,
 * enabling and view creation, the code moves the stored cursor to the row and checks that id.
 * Header rows get view type 0 and their own layout, and data rows get type 1 and the normal
 * SimpleCursorAdapter layout. The stored cursor and its id column index must track the adapter's
 * cursor, so the constructor and swapCursor both refresh them.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import app.util.AppMessenger;

public class HeaderCursorAdapter extends BaseCursorAdapter {

    private LayoutInflater inflater;
    private int layoutResId;
    private boolean allItemsEnabled;
    private Cursor cursor;
    /**
     * Set only for a non-null cursor, so after a swap to null it keeps the previous cursor's
     * value.
     */
    private int idColumnIndex;
    private int dataViewType = 1;

    public HeaderCursorAdapter(Context context, int layout, int headerLayout,
                               Cursor c, String[] from, int[] to) {
        this(context, layout, headerLayout, c, from, to, false);
    }

    public HeaderCursorAdapter(Context context, int layout, int headerLayout,
                               Cursor c, List colList, List idList) {
        this(context, layout, headerLayout, c, toStringArray(colList), toIntArray(idList));
    }

    public HeaderCursorAdapter(Context context, int layout, int headerLayout,
                               Cursor c, String[] from, int[] to, boolean allItemsEnabled) {
        super(context, layout, c, from, to, 0);
        setCursorInternal(c);
        inflater = LayoutInflater.from(context);
        layoutResId = headerLayout;
        this.allItemsEnabled = allItemsEnabled;
    }

    // Header rows carry an _id of 0.
    public static boolean isZeroId(long id){
        return id == 0;
    }

    private boolean isHeaderRow(Cursor cursor){
        return isZeroId(cursor.getLong(idColumnIndex));
    }

    public static boolean isHeaderMenuItem(ContextMenu.ContextMenuInfo menuInfo){
        // The cast needs menuInfo to come from an AdapterView; its id is the row id the adapter
        // reports, which is 0 for a header row.
        return isZeroId(((AdapterView.AdapterContextMenuInfo) menuInfo).id);
    }

    private void setCursorInternal(Cursor c) {
        cursor = c;
        if (cursor != null){
            idColumnIndex = c.getColumnIndex("_id");
        }
    }
    @Override
    public boolean areAllItemsEnabled() {
        return allItemsEnabled;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Falls through to 0, the header type, when the cursor is null, cannot reach the position,
        // or throws; the failure is reported rather than rethrown.
        try {
            if (cursor != null && cursor.moveToPosition(position)) {
                if (!isHeaderRow(cursor))
                    return dataViewType;
            }
        }
        catch(Exception e){
            AppMessenger.reportException(e, context);
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // With two view types, header 0 and data 1, list recycling never hands a header view to a
        // data row or a data view to a header.
        return 2;
    }

    /**NewView is called by the CursorAdapter when getView is not given a view to convert*/
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // CursorAdapter has already moved the cursor to this row before calling newView, so the id
        // read here belongs to the row being built.
        if (isHeaderRow(cursor)){
            return inflater.inflate(layoutResId, parent, false);
        }else {
            return super.newView(context, cursor, parent);
        }
    }


    @Override
    public boolean isEnabled(int position) {
        try {
            // With allItemsEnabled every row is clickable; otherwise only data rows are, and a
            // null cursor or a failure disables the row.
            if (cursor != null)
                return allItemsEnabled || getItemViewType(position) != 0;
        }
        catch(Exception e){
            AppMessenger.reportException(e, context);
        }
        return false;
    }



    @Override
    public Cursor swapCursor(Cursor c) {

        // Updated before super.swapCursor so that getCount and the view-type lookups already see
        // the new cursor when the base notifies observers.
        setCursorInternal(c);
        return super.swapCursor(c);
    }
}
