/*
 * Cursor adapter that also acts as a SectionIndexer: each time a cursor is set or swapped it reads
 * one integer per row from a section column and exposes those values as the section array. The
 * column is found by name when a name was given, otherwise the index set through setSectionColumn
 * is used. Sections and positions map one to one.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import app.db.BaseCursorAdapter;

import java.util.ArrayList;
import java.util.List;

public class SectionedCursorAdapter extends BaseCursorAdapter implements
		SectionIndexer {
	private String sectionColumnName;
	protected int sectionColumn;
	private Object[] sections = null;

	private int getSectionColumnIndex(Cursor cursor) {
		if (cursor != null && !cursor.isClosed() && sectionColumnName != null)
			return cursor.getColumnIndex(sectionColumnName);
		else
			return -1;
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// Sections are rebuilt from the incoming cursor before the swap.
		updateSections(c);
		return super.swapCursor(c);
	}

	public void setSectionColumn(int index) {
		sectionColumn = index;
	}

	public void updateSections(Cursor cursor) {
		List items = new ArrayList();
		if (cursor != null) {
			if (sectionColumnName != null)
				setSectionColumn(getSectionColumnIndex(cursor));
			// A missing column (index -1), a null cursor or an empty cursor yields an empty array;
			// e.g. three rows with values 2, 2, 5 give sections [2, 2, 5].
			if (sectionColumn >= 0) {
				if (cursor.getCount() > 0) {
					// Save current position
					int position = cursor.getPosition();
					if (cursor.moveToFirst()) {
						do {
							items.add(cursor.getInt(sectionColumn));
						} while (cursor.moveToNext());
					}
					// Leave cursor as we'd found it
					cursor.moveToPosition(position);
				}
			}
		}
		sections = items.toArray(new Object[items.size()]);
	}

	public SectionedCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags, String sectionColumnName) {

		super(context, layout, c, from, to, flags);

		this.sectionColumnName = sectionColumnName;
		updateSections(c);
	}

	public int getPositionForSection(int section) {
		return section;
	}

	public int getSectionForPosition(int position) {
		return position;
	}

	public Object[] getSections() {
		return sections;
	}
}
