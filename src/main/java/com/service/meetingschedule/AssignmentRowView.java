/*
 * Displays one schedule assignment as a list row: bindAssignment stores the assignment, sets the
 * row id and fills the title and detail texts. updateViews can later rebuild those texts for
 * another date. Clicks set on the row are redirected to the inner content area, and getAssignment
 * hands the bound data back to callers.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.DateUtils;
import app.util.StringUtils;

public class AssignmentRowView extends RelativeLayout {
    
    public void bindAssignment(DayScheduleFragment.AssignmentData assignment, DateUtils.SimpleDate date) {
		this.assignment = assignment;
		// The row id is the negated assignment type, so type 3 becomes id -3.
		this.setId(-assignment.assignmentType);
		updateViews(date);
	}

	/**
	 * Needs bindAssignment to have run first, since it reads the stored assignment.
	 */
	public void updateViews(DateUtils.SimpleDate date) {
    	String label;
    	// Free text is used only for type 0 with a non-empty otherText; every other case takes the
    	// localized name for the type and date.
    	if (assignment.assignmentType != 0 || StringUtils.isEmpty(assignment.otherText)) { 
			label = ScheduleHelper.getAssignmentName(context, assignment.assignmentType, date);
        }
        else {
        	label = assignment.otherText;
    	}
    	if (assignment.number != 0)
			label = StringUtils.joinWithBullet(String.valueOf(assignment.number), label);
        titleView.setText(label);
		String timeInfo = assignment.minutes == 0 ? "" : context.getString(R.string.strScheduleTimeMinutes, String.valueOf(assignment.minutes));
        // Only one suffix is added: video wins over studyPointText, which wins over a nonzero
        // studyPoint.
        if (assignment.video) {
        	String videoText = context.getString(R.string.strMultipartFilmTitle);
	        timeInfo = StringUtils.joinWithSpace(timeInfo, videoText);
        } else if (!StringUtils.isEmpty(assignment.studyPointText)) {
	        timeInfo = StringUtils.joinWithSpace(timeInfo, assignment.studyPointText);
        } else if (assignment.studyPoint != 0) {
	        timeInfo = StringUtils.joinWithSpace(timeInfo, context.getString(R.string.strDisplayStudyPoint, assignment.studyPoint));
        }
        // With no minutes and no suffix, the detail line is hidden instead of being left blank.
        if (StringUtils.isEmpty(timeInfo)) {
        	detailView.setVisibility(View.GONE);
        } else {
	        detailView.setText(timeInfo);
        	detailView.setVisibility(View.VISIBLE);
        }
    }
    
    private Context context;
	private RelativeLayout clickArea;
	private TextView titleView;
	private TextView detailView;
    private DayScheduleFragment.AssignmentData assignment;

    public AssignmentRowView(Context context) {
    	super(context);
		LayoutInflater.from(context).inflate(R.layout.schedule_assignment_row, this, true);
    	this.context = context;
		clickArea = (RelativeLayout)findViewById(R.id.assignmentContent);
		titleView = (TextView)findViewById(R.id.titleView);
		detailView = (TextView)findViewById(R.id.detailView);
    }

	@Override
	public void setOnClickListener(OnClickListener listener) {
		clickArea.setOnClickListener(listener);
	}

	@Override
	public boolean performClick() {
		return clickArea.performClick();
	}
	
	public DayScheduleFragment.AssignmentData getAssignment() {
		return assignment;
	}
}
