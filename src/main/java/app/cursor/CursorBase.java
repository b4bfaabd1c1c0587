package app.cursor;

import android.database.AbstractCursor;

import java.util.List;

/**
 * Read-only cursor over a list of row objects: one row per list entry. Subclasses fill
 * columnNames in their constructor and read the current row at position.
 */
public abstract class CursorBase extends AbstractCursor {

    private final List rows;
    protected List<String> columnNames;
    /**
     * -1 is before the first row, where AbstractCursor starts.
     */
    protected int position = -1;

    public CursorBase(List rows) {
        this.rows = rows;
    }

    @Override
    public int getCount() {
        // A null list is an empty cursor.
        return rows == null ? 0 : rows.size();
    }

    @Override
    public String[] getColumnNames() {
        // Subclasses must fill columnNames before the cursor is read.
        return columnNames.toArray(new String[0]);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // AbstractCursor checks bounds before calling this, so every move that gets here is valid.
        position = newPosition;
        return true;
    }
}
