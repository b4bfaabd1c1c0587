/*
 * Passes each search query typed in the activity's toolbar to its talk list fragment; the owning
 * activity is the inner-class outer instance.
 */
package com.service.meetingschedule;

import app.cursorlist.SearchToolbarActivity;

class PublicTalkSearchListener
	extends SearchToolbarActivity.SearchQueryListener
{
	final PublicTalkListActivity owner;

	@Override
	public void runQuery(String query)
	{
		owner.listFragment.setQuery(query);
	}

	PublicTalkSearchListener(PublicTalkListActivity publictalkListActivity)
	{
		publictalkListActivity.super();
		owner = publictalkListActivity;
	}

}
