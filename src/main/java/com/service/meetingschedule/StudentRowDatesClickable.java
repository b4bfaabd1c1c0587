/*
 * Adds two date fields to the parent row, which follow the same rule as the name and hide while
 * the row is checked or when they are empty.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StudentRowDatesClickable extends StudentRowClickable
{
	private TextView firstDateView = null;
	private TextView secondDateView = null;
	
	public StudentRowDatesClickable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		if (firstDateView == null)
			firstDateView = (TextView) findViewById(R.id.box_date1);
		setTextVisibility(firstDateView);	
		if (secondDateView == null)
			secondDateView = (TextView)findViewById(R.id.box_date2);
		setTextVisibility(secondDateView);	
	}	
}
