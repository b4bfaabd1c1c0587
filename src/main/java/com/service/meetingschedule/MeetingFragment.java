/*
 * Shows a month header, a day number and a meeting-type spinner for the hosting ScheduleActivity's
 * meeting date, plus two option boxes the host can read. The prev and next buttons shift the
 * stored date by one month, recompute the weekday offset through ScheduleActivity and push the new
 * date and index to the host; picking another spinner entry sends only the index. The second
 * option is stored in the host's preferences under "titles" and stays enabled only for dates that
 * AssignmentDetailSave.isNewSchedule accepts.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.cursorlist.TabbedFragment;
import com.service.common.DateUtils;

public class MeetingFragment extends TabbedFragment {
    /**
     * Set in onAttach and cleared in onDetach; the host must be a ScheduleActivity or the cast
     * fails.
     */
    private ScheduleActivity activity;
    private TextView dateView;
    private Spinner meetingSpinner;
    private CheckBox optionOneBox;
    private CheckBox optionTwoBox;
    private TextView titleView = null;
    private DateUtils.SimpleDate meeting;
    private int meetingIndex;
    // Keeps the date and the selected meeting day

    private void reselectMeeting() {
        // The index is recomputed from the changed date before the host is notified, so
        // setMeetingIndex gets the offset for the new month.
        meetingIndex = ScheduleActivity.getWeekdayOffset(activity, meeting);
        activity.onDateChanged(meeting);
        activity.setMeetingIndex(meetingIndex);
        updateViews();
    }

    private void updateViews() {
        // Returns until both the views exist and a date is set; a setMeeting call made before
        // onCreateView therefore takes effect when onCreateView calls this.
        if (titleView == null || meeting == null) return;
        titleView.setText(DateUtils.getMonthName(activity, meeting.month));
        dateView.setText(String.valueOf(meeting.day));
        meetingSpinner.setSelection(meetingIndex);
        if (AssignmentDetailSave.isNewSchedule(meeting))
            optionTwoBox.setEnabled(true);
        else {
            // Unchecking fires the listener added in onCreateView, which writes false to "titles".
            optionTwoBox.setChecked(false);
            optionTwoBox.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is always saved, the date only when one is set.
        if (meeting != null) meeting.saveToBundle(outState);
        outState.putInt("MeetingIndex", meetingIndex);
    }

    /**
     * May be called before the view exists; updateViews applies the values once it does.
     */
    public void setMeeting(DateUtils.SimpleDate meeting, int dayIndex) {
        this.meeting = meeting;
        this.meetingIndex = dayIndex;
        updateViews();
    }

    public boolean isOptionOneChecked() {
        return optionOneBox.isChecked();
    }

    public boolean isOptionTwoChecked() {
        return optionTwoBox.isChecked();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach (activity);
        this.activity = (ScheduleActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Rebuilds the date from the bundle keys that saveToBundle wrote.
            meeting = new DateUtils.SimpleDate(savedInstanceState);
            meetingIndex = savedInstanceState.getInt("MeetingIndex");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting, container, false);
        titleView = view.findViewById(R.id.header_text);
        dateView = view.findViewById(R.id.date_number);
        meetingSpinner = view.findViewById(R.id.meeting_type);
        optionOneBox = view.findViewById(R.id.option_one);
        optionTwoBox = view.findViewById(R.id.option_two);
        if (activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            // The stored "titles" value is applied before the listener is added, so loading it
            // does not write back.
            optionTwoBox.setChecked(preferences.getBoolean("titles", false));
            optionTwoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("titles", isChecked).apply();
                }
            });
        }
        updateViews();
        meetingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                // The comparison keeps the setSelection in updateViews from echoing the same index
                // back to the host.
                if (meetingIndex != position) {
                    meetingIndex = position;
                    activity.setMeetingIndex(meetingIndex);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        Button prevButton = (Button)view.findViewById(R.id.prev_button);
        Button nextButton = (Button)view.findViewById(R.id.next_button);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects a date to be set already; each press moves it one month back, and the
                // next button one month forward, then reselects.
                meeting.addMonths(-1);
                reselectMeeting();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meeting.addMonths(1);
                reselectMeeting();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        activity = null;
    }
}
