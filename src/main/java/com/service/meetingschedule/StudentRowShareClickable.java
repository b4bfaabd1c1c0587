/*
 * Row view whose share view is visible only while the row is unchecked, hiding it as soon as the
 * row is checked.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.service.common.widgets.RowCheckClickable;

public class StudentRowShareClickable extends RowCheckClickable
{
	private View shareView = null;
	
	public StudentRowShareClickable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		if (shareView == null)
			shareView = findViewById(R.id.boxShare);
		shareView.setVisibility(checked ?  View.GONE : View.VISIBLE);
	}
}
