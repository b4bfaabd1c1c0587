package app.cursorlist;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Extends Android's alphabet indexer with support for descending order.
 * </p><p>
 * The order is detected from the alphabet when constructed and from the
 * data cursor whenever a cursor is set.
 * It also handles closed cursors.
 * </p><p>
 * Additionally, the column can be optionally referenced by name.
 */
public class ReversibleAlphabetIndexer extends AlphabetIndexer {

    boolean descending;

    // Indicates the desired column name instead of numeric index.
    private String columnName = null;

    public ReversibleAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);

        // Descending when the first alphabet character is greater than the last
        descending = alphabet.length() > 0 && alphabet.charAt(0) > alphabet.charAt(alphabet.length() - 1);
    }

    public ReversibleAlphabetIndexer(Cursor cursor, String columnName, CharSequence alphabet) {
       // Index 0 is only a placeholder until setColumnName resolves the name.
       this(cursor, 0, alphabet);

       setColumnName(columnName);
    }

    /**
     * Resolves the column name against the data cursor, -1 if not possible.
     */
    private int resolveColumnIndex() {
        // Returns -1 when the cursor is missing or closed, the name is unset, or the column is
        // absent.
        return (mDataCursor != null && ! mDataCursor.isClosed() && columnName != null) ? mDataCursor.getColumnIndex(columnName) : -1;
    }

    public void setColumnIndex(int columnIndex) {
        this.mColumnIndex = columnIndex;
    }

    /**
     * Sets automatic column setting based on column name.
     * Column index is resolved based on the indexer's data cursor.
     */
    public void setColumnName(final String columnName) {
        this.columnName = columnName;

        // Without a usable cursor the index becomes -1 until setCursor resolves it again.
        setColumnIndex(resolveColumnIndex());
    }

    @Override
    protected int compare(String word, String letter) {
        // Nulls go to the end in both orders; other results are the superclass comparison, negated
        // when descending.
        int value = 1;

        // null values sort last in the current order
        if (word == null)
            return descending ? -1 : 1;
        else if (letter == null)
            return descending ? 1 : -1;

        return value * (super.compare(word, letter) * (descending ? -1 : 1));
    }

    /*
     * Defaults are returned while the data cursor is missing or closed, or no column name is set.
     */

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Without a named column these give defaults even when a numeric index was set.
        return mDataCursor == null
               || mDataCursor.isClosed()
               || columnName == null ? 0 : super.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mDataCursor == null
               || mDataCursor.isClosed()
               || columnName == null ? 0 : super.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mDataCursor == null
               || mDataCursor.isClosed()
               || columnName == null ? null : super.getSections();
    }

    @Override
    public void setCursor(Cursor cursor) {
        // The superclass first takes the new cursor; the column and order are then checked against
        // it.
        super.setCursor(cursor);

        if (cursor != null) {
            // Re-resolve the column, the new cursor may use a different projection
            if (columnName != null)
                setColumnIndex(resolveColumnIndex());

            // Order detection is skipped without a resolved column, keeping the current order.
            if (mColumnIndex >= 0) {
                boolean desc = false;

                // Null first word means ascending. A null last word, or a first word greater
                // ignoring case, means descending. Empty cursors count as ascending.
                if (cursor.getCount() > 0) {
                    int pos = cursor.getPosition();

                    // Figure out sort order by comparing first and last words
                    cursor.moveToFirst();
                    String startWord = cursor.getString(mColumnIndex);

                    if (startWord != null) {
                        cursor.moveToLast();
                        String endWord = cursor.getString(mColumnIndex);

                        if (endWord == null || startWord.compareToIgnoreCase(endWord) > 0) {
                            desc = true;
                        }
                    }

                    // Restores the caller's cursor position after probing first and last rows.
                    cursor.moveToPosition(pos);
                }

                // When the detected order changes, reverse the alphabet and the sections
                if (descending != desc) {
                    descending = desc;
                    // The alphabet and the sections are both reversed so section order matches the
                    // rows again.
                    mAlphabet = new StringBuilder(mAlphabet).reverse().toString();

                    // The superclass sections array is used directly, since getSections here may
                    // return null when no column name is set.
                    String[] temp = (String[])super.getSections();

                    // Arrays.asList writes through to temp, so reversing the list reverses the
                    // sections array in place.
                    List<String> elements = Arrays.asList(temp);

                    Collections.reverse(elements);
                    elements.toArray(temp);

                }
            }
        }
    }
}
