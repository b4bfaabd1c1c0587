/*
 * Passes each query the toolbar search delivers to the student list's tabs adapter through
 * setQuery.
 */
package com.service.meetingschedule;

import app.cursorlist.SearchToolbarActivity;

class QueryTextListener extends SearchToolbarActivity.SearchQueryListener 
{
	final StudentListActivity listActivity;

	@Override
	public void runQuery(String query)
	{
		listActivity.tabsAdapter.setQuery(query);
	}

	QueryTextListener(StudentListActivity activity)
	{
		// The superclass is an inner class of SearchToolbarActivity, so it is constructed against
		// the given activity instance.
		activity.super();
		listActivity = activity;
	}
}
