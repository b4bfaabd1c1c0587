/*
 * Forwards each search query typed in the locations toolbar to the activity's list fragment as its
 * filter text.
 */
package com.service.meetingschedule;

import app.cursorlist.SearchToolbarActivity;

class LocationListQueryListener extends SearchToolbarActivity.SearchQueryListener {
	final LocationListActivity owner;
	LocationListQueryListener(LocationListActivity locationListActivity) {
		locationListActivity.super();
		owner = locationListActivity;
	}

	@Override
	public void runQuery(String newText) {
		owner.listFragment.setFilterText(newText);
	}
}
