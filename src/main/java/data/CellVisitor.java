/*
 * Declares three callbacks that each get a sheet, a cursor, a row index and a row: accept returns
 * a boolean for a column index, handle gets a cell, and finish gets a column index.
 */
package data;

import android.database.Cursor;

public interface CellVisitor {
	boolean accept(Workbook.Sheet sheet, Cursor cur, int rowIndex, int columnIndex, Workbook.Sheet.Row row);
	void handle(Workbook.Sheet sheet, Cursor cur, int rowIndex, Workbook.Sheet.Cell currentCell, Workbook.Sheet.Row row);
	void finish(Workbook.Sheet sheet, Cursor cur, int rowIndex, int columnIndex, Workbook.Sheet.Row row);
}
