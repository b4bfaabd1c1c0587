/*
 * Holds the columns used to show a cursor as a table, along with filter text and ascending and
 * hidden flags. Adding a column looks up its name in the cursor, stores the index with a label and
 * weight, and sets dirty.
 */
package data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CursorTable {
	public List<ColumnSpec> columns;
	private Cursor cursor;
	boolean dirty = false;
	public String filter;
	public boolean ascending = false;
	public boolean hidden = false;
	private Context context;

	public CursorTable(Context context, Cursor cursor) {
		this.cursor = cursor;
		this.context = context;
		columns = new ArrayList();
	}

	public void addColumn(String column, int stringId, float width) {
		addColumnWithName(column, context.getString(stringId), width);
	}

	public void addColumnWithName(String column, String name, float width) {
		// Cursor.getColumnIndex returns -1 when the cursor has no such column, and that -1 is
		// stored unchanged.
		columns.add(new ColumnSpec(cursor.getColumnIndex(column), name, width));
		dirty = true;
	}

	public boolean hasFilter() {
		// A null filter and an empty filter both count as no filter.
		return filter != null && filter.length() > 0;
	}

	public int getLastColumnIndex() {
		// Returns -1 when no columns have been added.
		return getColumnCount() - 1;
	}

	public int getColumnCount() {
		return columns.size();
	}

	public class ColumnSpec {
		/**
		 * Set from the width argument of addColumn and addColumnWithName.
		 */
		public float weight;
		public int columnIndex;
		public String name;

		public ColumnSpec(int columnIndex, float weight) {
			this.columnIndex = columnIndex;
			this.weight = weight;
		}

		public ColumnSpec(int columnIndex, String name, float weight) {
			this(columnIndex, weight);
			this.name = name;
		}
	}
}
