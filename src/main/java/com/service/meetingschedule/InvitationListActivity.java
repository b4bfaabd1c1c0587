package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.List;

import app.db.GroupListAdapter.GroupItem;
import app.util.AppMessenger;
import app.util.StringUtils;

/**
 * Invitations are a speaker's outgoing talks (weekend assignments in another congregation). These
 * statics list, open and delete them and give the local meeting time a visiting speaker is
 * invited to.
 */
public class InvitationListActivity {

	public static boolean deleteInvitation(Context context, long id) {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
		try {
			db.setDefaultOrder();
			return db.deletePublicTalkAssignment(id);
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
			return false;
		} finally {
			db.close();
		}
	}

	/**
	 * Adds an item per invitation on or after the day (an unset day means today) that opens it,
	 * and with withDelete one more that deletes it: negative id, the confirmation text as tag.
	 */
	public static void fillInvitationItems(Context context, List<GroupItem> items, Cursor cursor, boolean withDelete,
										   DateUtils.SimpleDate day) {
		if (cursor == null || !cursor.moveToFirst())
			return;
		if (day == null || day.isUnset())
			day = DateUtils.today();
		do {
			DateUtils.SimpleDate date = new DateUtils.SimpleDate(cursor);
			if (date.isBefore(day))
				continue;
			int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			String title = StringUtils.joinWithBullet(date.formatDate(context),
					cursor.getString(cursor.getColumnIndexOrThrow("Congregation")));
			String talk = StringUtils.joinWithSpace(cursor.getString(cursor.getColumnIndexOrThrow("Number")),
					cursor.getString(cursor.getColumnIndexOrThrow("Title")));
			items.add(new GroupItem(id, title, talk, R.drawable.ic_visits_dark));
			if (withDelete) {
				String text = context.getString(R.string.menu_Delete, title);
				GroupItem delete = new GroupItem(-id, text, R.drawable.ic_action_delete);
				delete.setTag(text);
				items.add(delete);
			}
		} while (cursor.moveToNext());
	}

	public static void openInvitation(Activity activity, long id) {
		ScheduleNavigator.openWeekendAssignmentSave(activity, ScheduleNavigator.loadScheduleBundle(id, activity), 3500);
	}

	/** Opens a copy of the invitation on the date (unset: the editor asks for one); the caller deletes the old one once the copy is saved. */
	public static void openInvitationOnDate(Activity activity, long id, DateUtils.SimpleDate date) {
		Bundle bundle = ScheduleNavigator.loadScheduleBundle(id, activity);
		if (bundle == null)
			return;
		bundle.remove("_id");
		if (!date.isUnset())
			date.saveToBundle(bundle);
		ScheduleNavigator.openWeekendAssignmentSave(activity, bundle, 4189);
	}

	/** The weekend meeting's weekday and hour in force on the date, or an empty text. */
	public static String getInvitationText(Context context, DateUtils.SimpleDate date) {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
		Cursor cursor = null;
		try {
			db.setDefaultOrder();
			cursor = db.getMidweekSchedule(date, true);
			return cursor != null && cursor.isFirst()
					? LocalCongregationPreference.getMeetingTimeSummary(context, cursor, cursor.getColumnIndexOrThrow("DayOfWeek"))
					: "";
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
	}
}
