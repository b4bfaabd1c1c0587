/*
 * Shows one entry loaded by item id (name, disabled flag, group caption, place and notes) and can
 * share it as an HTML message or open editors for it. onItemIdChanged reloads the arguments bundle
 * and refreshes every view. groupId and arguments from the latest load feed applyGroupChange,
 * applyEntryChange and sendDetails.
 */
package com.service.meetingschedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cursorlist.IdFragment;
import app.share.FileUtils;

import com.service.common.AppUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.common.widgets.ViewCaption;
import com.service.placepicker.ViewPlace;

public class MeetingDetailFragment extends IdFragment
{

    private TextView nameView;
    private TextView disabledView;

    private ViewCaption titleCaption;
    private long groupId;

    private ViewPlace placeView;

    private ViewCaption notesCaption;
    private TextView notesView;

    public MeetingDetailFragment() {
        super();
    }

    /**
     * Requires onCreateView to have bound the views. When no bundle is found an empty one is used,
     * so the text fields are cleared and the numeric reads give 0.
     */
    @Override
    protected void onItemIdChanged() {
        arguments = ScheduleNavigator.loadSpeakerBundle(itemId, context);
        if (arguments == null)
            arguments = new Bundle();

        nameView.setText(arguments.getString("Name"));
        // Only a Disabled value of 1 shows the marker.
        disabledView.setVisibility(arguments.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

        groupId = arguments.getLong("idGroup");
        // The caption names the group: 2 the public witnessing places, any other my locations.
        titleCaption.setTitle(groupId == 2 ? R.string.MeetingSpeakerList_Weekend_Caption : R.string.MeetingSpeakerList_Midweek_Caption);

        placeView.setText(arguments);

        // The notes caption follows the notes view, so both appear or hide together.
        boolean visible = AppUtils.setTextOrHide(notesView, arguments.getString("Notes"));
        notesCaption.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void applyGroupChange(int requestCode) {
        ScheduleNavigator.openLocationNew(getActivity(), groupId, requestCode);
    }

    public void applyEntryChange(int requestCode) {
        ScheduleNavigator.openLocationSave(getActivity(), arguments, requestCode);
    }

    /**
     * The message repeats the screen in order: caption title, name as a bullet, place, then notes.
     */
    public void sendDetails(FileUtils.ShareAction shareAction, int photoIcon, String attachment) {

        HtmlMessageBuilder builder = new HtmlMessageBuilder(context);

        builder.appendTitle(titleCaption.getTitle());
        builder.appendBullet(nameView.getText().toString());

        placeView.appendTo(builder);
        builder.appendSection(arguments.getString("Notes"));

        builder.sendText(shareAction, attachment);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up before onItemIdChanged runs, since it writes into all of them.
        View view = inflater.inflate(R.layout.service_meeting_schedule_speaker_item, container, false);
        titleCaption = (ViewCaption)view.findViewById(R.id.title);

        nameView = (TextView)view.findViewById(R.id.fmsl_CAPTION);
        disabledView = (TextView)view.findViewById(R.id.fmsl_DISABLED);

        placeView = (ViewPlace)view.findViewById(R.id.place);

        notesCaption = (ViewCaption)view.findViewById(R.id.fmsl_NOTES2);
        notesView = (TextView)view.findViewById(R.id.fmms_NOTES);

        onItemIdChanged();
        return view;
    }

}
