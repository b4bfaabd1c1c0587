/*
 * Forwards text typed into the list activity's toolbar search to its speaker list fragment as a
 * filter.
 */
package com.service.meetingschedule;

import app.cursorlist.SearchToolbarActivity;

class SpeakerSearchListener extends SearchToolbarActivity.SearchQueryListener {

	final SpeakerListActivity activity;

	SpeakerSearchListener(SpeakerListActivity activity) {
		activity.super();
		this.activity = activity;
	}

	@Override
	public void runQuery(String query) {
		activity.listFragment.setFilter(query);
	}
}
