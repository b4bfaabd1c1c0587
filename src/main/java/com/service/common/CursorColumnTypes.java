/*
 * Maps each column of a cursor's current row to a type code, using the standard Cursor FIELD_TYPE
 * values refined by column name. getColumnTypes fills an array indexed by column position by
 * calling getColumnType once for every column name. getCheckedCount only reports the ListView's
 * own checked count.
 */
package com.service.common;

import android.database.Cursor;
import android.widget.ListView;

public abstract class CursorColumnTypes {

	protected static int getCheckedCount(ListView listView) {

		return listView.getCheckedItemCount();
	}

	// Id columns are reported as 8, "dbl" columns as 9; blobs and unknown types as -1.
	public static int getColumnType(Cursor cursor, String columnName, int index) {

		// Reads the type of the value in the current row, so the cursor must already be positioned
		// on a row.
		int type = cursor.getType(index);
		switch (type) {
			case Cursor.FIELD_TYPE_NULL:
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				switch (columnName) {
					case "_id":
						type = 8;
						break;
					case "Disabled":
						type = Cursor.FIELD_TYPE_INTEGER;
						break;
					default:
						// Name matching is case-sensitive: "idGroup" becomes 8, while "groupId" or
						// "Id" stay FIELD_TYPE_INTEGER.
						if (columnName.startsWith("id")) type = 8;
						else type = Cursor.FIELD_TYPE_INTEGER;
				}
				break;
			case Cursor.FIELD_TYPE_STRING:
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				if (columnName.startsWith("dbl")) type = 9;
				else type = Cursor.FIELD_TYPE_FLOAT;
				break;
			default:
				type = -1;
		}
		return type;
	}

	public static int[] getColumnTypes(Cursor cursor) {

		int index;
		int[] columnTypes;
		columnTypes = new int[cursor.getColumnCount()];
		for (String name : cursor.getColumnNames()) {
			columnTypes[index = cursor.getColumnIndex(name)] = getColumnType(cursor, name, index);
		}
		return columnTypes;
	}
}
