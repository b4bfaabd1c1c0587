/*
 * Variants of the checked-item and column-type helpers that read state directly. Checked ids and
 * counts come from scanning every ListView position with isItemChecked. Column types come from the
 * SQLiteCursor's CursorWindow at the cursor's current row.
 */
package com.service.common;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.widget.ListView;

public abstract class CursorWindowTypes {
	
	protected static String joinCheckedIds(ListView listView) {

		int total = listView.getCount();
		String s = "";
		// Scans from the last position down, so ids come out in reverse list order: positions 1
		// and 3 holding ids 10 and 30 give "30,10", and substring(1) drops the leading comma.
		for (int i = total-1; i >= 0; i--) {
			if (listView.isItemChecked(i)) s = s.concat(",").concat(String.valueOf(listView.getItemIdAtPosition(i)));
		}
		return (s.length() == 0 ? s : s.substring(1));
	}

	protected static int countChecked(ListView listView) {

		int count = 0;
		int total = listView.getCount();
		for (int i = total-1; i >= 0; i--) {
			if (listView.isItemChecked(i)) count++;
		}
		return count;
	}

	// Id columns are reported as 8, "dbl" columns as 9.
	public static int[] getColumnTypesFromWindow(Cursor cursor) {

		int i;
		int[] types = new int[cursor.getColumnCount()];
		// Only SQLiteCursor instances are accepted; any other Cursor makes this cast throw
		// ClassCastException.
		CursorWindow window = ((SQLiteCursor)cursor).getWindow();
		// The types describe the current row only, so the cursor must already be moved onto the
		// row to inspect.
		int position = cursor.getPosition();
		for (String col : cursor.getColumnNames()) {
			i = cursor.getColumnIndex(col);
			if (window.isNull(position, i)) types[i] = Cursor.FIELD_TYPE_NULL;
			else if (window.isString(position, i)) types[i] = Cursor.FIELD_TYPE_STRING;
			else if (window.isLong(position, i)) {
				switch (col) {
					case "_id":
						types[i] = 8;
						break;
					case "Disabled":
						types[i] = Cursor.FIELD_TYPE_INTEGER;
						break;
					default:
						if (col.startsWith("id")) types[i] = 8;
						else types[i] = Cursor.FIELD_TYPE_INTEGER;
				}
			}
			else if (window.isFloat(position, i)) {
				if (col.startsWith("dbl")) types[i] = 9;
				else types[i] = Cursor.FIELD_TYPE_FLOAT;
			}
			else if (window.isBlob(position, i)) types[i] = Cursor.FIELD_TYPE_BLOB;
		}
		// A column matching none of the checks keeps the array default 0, which equals
		// FIELD_TYPE_NULL.
		return types;
	}
}
