/*
 * Adds fast-scroll section indexing to a cursor list. Each SectionIndexer call is passed to a
 * ReversibleAlphabetIndexer built on the given index column, with its alphabet read from a string
 * resource. The indexer must read the same cursor as the adapter, and swapCursor keeps the two in
 * step.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import java.util.List;

import app.cursorlist.ReversibleAlphabetIndexer;
import app.cursorlist.StringIds;

public class IndexedCursorAdapter extends BaseCursorAdapter implements SectionIndexer {

    private ReversibleAlphabetIndexer indexer;

    public IndexedCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, String indexColumn) {
        super(context, layout, cursor, from, to, flags);
        // Built on the cursor passed in, which may be null until a later swapCursor supplies one.
        indexer = new ReversibleAlphabetIndexer(cursor, indexColumn, context.getString(StringIds.indexAlphabet));
    }

    public IndexedCursorAdapter(Context context, int layout, Cursor cursor, List colList, List idList, int flags, String indexColumn) {
        this(context, layout, cursor, toStringArray(colList), toIntArray(idList), flags, indexColumn);
    }

    @Override
    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // positions past the end map to the first section
        if (getCount() <= position) {
            // For example, with 10 rows, positions 10 and up return 0 here, so the indexer is
            // never asked about a row past the cursor's end.
            return 0;
        }
        int section = indexer.getSectionForPosition(position);
        return section;
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    /**
     * Keeps the indexer on the same cursor as the adapter.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        indexer.setCursor(cursor);
        return super.swapCursor(cursor);
    }

}
