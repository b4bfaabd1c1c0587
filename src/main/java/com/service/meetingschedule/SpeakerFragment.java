package com.service.meetingschedule;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.cursorlist.IdFragment;
import app.share.FileUtils;

import com.service.common.AppUtils;
import com.service.common.HtmlMessageBuilder;

/**
 * The speaker tab of the speaker detail: his congregation, talks, contacts and notes, loaded for
 * the item id; the same text is what the tab shares or sends.
 */
public class SpeakerFragment extends IdFragment {

	/**
	 * Null until onCreateView, while onItemIdChanged can run earlier, so every use checks it.
	 */
	private TextView textView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView view = new ScrollView(getActivity());
		int padding = AppUtils.dpToPxInt(getActivity(), 16);
		textView = new TextView(getActivity());
		textView.setPadding(padding, padding, padding, padding);
		view.addView(textView);
		// Fills the text for the current id once the view exists.
		onItemIdChanged();
		return view;
	}

	@Override
	protected void onItemIdChanged() {
		arguments = ScheduleNavigator.loadPublicTalkBundle(itemId, context);
		// A speaker that is not found leaves an empty Bundle, so the text and the editor never get
		// a null bundle.
		if (arguments == null)
			arguments = new Bundle();
		if (textView != null)
			textView.setText(buildMessage(context, arguments).toSpanned());
	}

	/**
	 * The same builder makes the shown text and the shared one, so both keep this order of fields.
	 */
	private static HtmlMessageBuilder buildMessage(android.content.Context context, Bundle speaker) {
		HtmlMessageBuilder builder = new HtmlMessageBuilder(context);
		builder.appendTitle(speaker.getString("FullName"));
		builder.appendBullet(speaker.getString("Congregation"));
		builder.appendPairBullet(context.getString(R.string.talkLabel), speaker.getString("ListTalks"));
		builder.appendBullet(speaker.getString("PhoneMobile"));
		builder.appendBullet(speaker.getString("Email"));
		builder.appendSection(speaker.getString("Notes"));
		return builder;
	}

	/** Reads the speaker again from the database. */
	public void requestRefresh(int requestCode) {
		onItemIdChanged();
	}

	public void openEditor(int requestCode) {
		ScheduleNavigator.openSpeakerSaveWithBundle(getActivity(), arguments, requestCode);
	}

	/** Loads the speaker again off the main thread and shares, exports or sends the text. */
	public void startLoadThread(final FileUtils.ShareAction action, int menuId, final String title) {
		// The activity and id are read on the UI thread before the thread starts, so a later id
		// change does not alter which speaker is sent.
		final Activity activity = getActivity();
		final long id = itemId;
		new Thread(() -> {
			Bundle speaker = ScheduleNavigator.loadPublicTalkBundle(id, activity);
			// A speaker no longer found sends nothing.
			if (speaker != null)
				activity.runOnUiThread(() -> buildMessage(activity, speaker).sendText(action, title));
		}).start();
	}
}
