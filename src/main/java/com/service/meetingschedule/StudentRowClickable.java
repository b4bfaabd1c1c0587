/*
 * Row view that shows its full-name text only while the row is unchecked and the text is
 * non-empty; subclasses apply the same rule to more fields.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.util.StringUtils;
import com.service.common.widgets.RowCheckClickable;

public class StudentRowClickable extends RowCheckClickable
{
	private TextView nameView = null;
	
	public StudentRowClickable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	protected void setTextVisibility(TextView textView)
	{
		textView.setVisibility(!checked && !StringUtils.isTextViewEmpty(textView) ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		if (nameView == null)
			nameView = (TextView) findViewById(R.id.box_full_name);
		setTextVisibility(nameView);
	}
}
