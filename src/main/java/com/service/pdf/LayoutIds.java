/*
 * Holds the dialog layout resource used by the size editor.
 */
package com.service.pdf;

import com.service.meetingschedule.R;

public abstract class LayoutIds
{
	public static final int dialogLayoutId = R.layout.dialog_check_editor;
}
