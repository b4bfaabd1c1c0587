/*
 * Resource ids of the checkbox and text box inside the size-editor dialog layout.
 */
package com.service.pdf;

import com.service.meetingschedule.R;

public abstract class ViewIds
{
	public static final int checkBoxId = R.id.checkBox;
	public static final int editTextId = R.id.editText;
}
