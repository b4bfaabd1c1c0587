/*
 * Displays one meeting schedule item and passes it on to edit, remove and share actions. When the
 * item id changes, ScheduleNavigator loads the item's fields into a Bundle, and the number, title,
 * disabled marker, subject and notes views are filled from it. onCreateView binds every view
 * before calling onItemIdChanged, because the load writes straight into those views. The loaded
 * Bundle stays in arguments and is reused by editItem and showInfoDialog, and the group id read
 * from it is used by removeItem.
 */
package com.service.meetingschedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cursorlist.IdFragment;
import app.share.FileUtils;
import app.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.ViewCaption;

public class MeetingItemFragment extends IdFragment {

	/**
	 * Read from the loaded Bundle under "idGroup"; it stays 0 until an item has been loaded.
	 */
	private long groupId;

	private TextView numberText;
	private TextView titleText;

	private TextView disabledText;

	private ViewCaption subjectCaption;
	private TextView subjectText;

	private ViewCaption notesCaption;
	private TextView notesText;

	@Override
	protected void onItemIdChanged() {
		// An empty Bundle replaces a failed load, so the getters below return 0 or null instead of
		// throwing. An item that cannot be found then shows number 0, no disabled marker and no
		// subject or notes.
		arguments = ScheduleNavigator.loadTaskBundle(itemId, context);
		if (arguments == null)
			arguments = new Bundle();

		numberText.setText(StringUtils.joinResourceText(context, R.string.button_number, String.valueOf(arguments.getInt("Number"))));
		titleText.setText(arguments.getString("Title"));

		// The flag is stored as an int, and only the value 1 shows the marker.
		disabledText.setVisibility(arguments.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

		// The caption's visibility follows the flag returned here, so a missing subject hides both
		// the caption and the text.
		boolean hasSubject = AppUtils.setTextOrHide(subjectText, arguments.getString("Subject"));
		subjectCaption.setVisibility(hasSubject ? View.VISIBLE : View.GONE);

		groupId = arguments.getLong("idGroup");

		boolean hasNotes = AppUtils.setTextOrHide(notesText, arguments.getString("Notes"));
		notesCaption.setVisibility(hasNotes ? View.VISIBLE : View.GONE);
	}

	public void removeItem(int position) {
		ScheduleNavigator.openPublicTalkNew(getActivity(), groupId, position);
	}

	public void editItem(int position) {
		ScheduleNavigator.openPublicTalkSave(getActivity(), arguments, position);
	}

	/**
	 * Builds the message from the same Bundle fields the views show, so it reflects the last item
	 * loaded. The text goes to reportListener under fileName.
	 */
	public void showInfoDialog(FileUtils.ShareAction reportListener, int reportId, String fileName)
	{
		HtmlMessageBuilder builder=new HtmlMessageBuilder(context);
		builder.appendTitle(getString(R.string.label_number).concat(" ").concat(String.valueOf(arguments.getInt("Number"))));
		builder.appendBullet(arguments.getString("Title"));
		builder.appendSectionIfNotEmpty(R.string.label_subject, arguments.getString("Subject"));
		builder.appendSection(arguments.getString("Notes"));
		builder.sendText(reportListener, fileName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.meetingitem_fragment, container, false);

		numberText = (TextView) view.findViewById(R.id.meetingItemNumberText);
		titleText = (TextView) view.findViewById(R.id.meetingItemTitleText);

		disabledText = (TextView) view.findViewById(R.id.timeTextView);
		// The marker text is set once here as "(" plus the disabled string plus ")";
		// onItemIdChanged only toggles its visibility.
		disabledText.setText('(' + getString(R.string.text_disabled) + ')');

		subjectCaption = (ViewCaption) view.findViewById(R.id.meetingItemSubjectCaption);
		subjectText = (TextView) view.findViewById(R.id.meetingItemSubjectText);

		notesCaption = (ViewCaption) view.findViewById(R.id.meetingItemNotesCaption);
		notesText = (TextView) view.findViewById(R.id.meetingItemNotesText);

		// Fills the freshly bound views at once, so the first item shows without waiting for an id
		// change.
		onItemIdChanged();

		return view;
	}

}
