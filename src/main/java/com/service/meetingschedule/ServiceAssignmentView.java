/*
 * Displays one hour row as a list item: it inflates its layout into itself and routes clicks and
 * performClick to the inner container. setData must run before refreshLabels, which reads the row
 * to fill both labels.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ServiceAssignmentView extends RelativeLayout {
    private TextView descriptionText, hoursText;
    private RelativeLayout container;
    private ServiceAssignmentDetailSave.HourRow assignment;
    private Context context;

    /**
     * The hours label gets publisherNames for the row; the description shows the chosen names only
     * when a publisher set with ids exists.
     */
    public void refreshLabels() {
        // Show the row text, and the selected publishers or
        // a placeholder when none are selected.
        hoursText.setText(assignment.publisherNames(context));
        if (assignment.publishers != null && assignment.publishers.hasIds()) {
            descriptionText.setText(assignment.publishers.names);
        } else {
            descriptionText.setText(R.string.app_NoPubsSelected);
        }
    }

    public ServiceAssignmentView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.row_hours_detail, this, true);
        container = findViewById(R.id.hour_RowContainer);
        hoursText = findViewById(R.id.hour_HoursText);
        descriptionText = findViewById(R.id.hour_DescriptionText);
    }

    public ServiceAssignmentDetailSave.HourRow getAssignment() {
        return assignment;
    }

    public String getHours() {
        return hoursText.getText().toString();
    }

    @Override
    public boolean performClick() {
        return container.performClick();
    }

    public void setData(ServiceAssignmentDetailSave.HourRow assignment) {
        this.assignment = assignment;
        // The view id is the row index negated, so index 3 gives id -3.
        setId(-assignment.index);
        refreshLabels();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        container.setOnClickListener(l);
    }
}
