/*
 * Asks the user to confirm the chosen options before applying them. A click shows a non-cancelable
 * dialog whose message joins two string resources. Its OK button hands this listener to
 * ConfirmOkListener, which reads the fourteen checkboxes at that moment and passes their states,
 * with the date and the selection list, to MainActivity.applyConfirmed. It then dismisses the
 * stored options dialog. Cancel closes only the confirmation.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import java.util.List;

import app.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils.SimpleDate;

class ConfirmClickListener implements View.OnClickListener
{
	final MainActivity activity;
	
	final SimpleDate date;

	/**
	 * Only the references are stored; ConfirmOkListener reads the checked states when OK is
	 * pressed.
	 */
	final CheckBox option1;
	final CheckBox option2;
	final CheckBox option3;
	final CheckBox option4;
	final CheckBox option5;
	final CheckBox option6;
	final CheckBox option7;
	final CheckBox option8;
	final CheckBox option9;
	final CheckBox option10;
	final CheckBox option11;
	final CheckBox option12;
	final CheckBox option13;
	final CheckBox option14;
	
	/**
	 * Held by reference and passed on unchanged to applyConfirmed.
	 */
	final List selected;
	
	/**
	 * The options dialog; it is dismissed only after confirmation.
	 */
	final AlertDialog dialog;
	
	ConfirmClickListener
	(
		MainActivity activity,
		SimpleDate date,
		CheckBox option1,
		CheckBox option2,
		CheckBox option3,
		CheckBox option4,
		CheckBox option5,
		CheckBox option6,
		CheckBox option7,
		CheckBox option8,
		CheckBox option9,
		CheckBox option10,
		CheckBox option11,
		CheckBox option12,
		CheckBox option13,
		CheckBox option14,
		List selected,
		AlertDialog dialog
	)
	{
		this.activity = activity;
		this.date = date;
		
		this.option1 = option1;
		this.option2 = option2;
		this.option3 = option3;
		this.option4 = option4;
		this.option5 = option5;
		this.option6 = option6;
		this.option7 = option7;
		this.option8 = option8;
		this.option9 = option9;
		this.option10 = option10;
		this.option11 = option11;
		this.option12 = option12;
		this.option13 = option13;
		this.option14 = option14;
		
		this.selected = selected;
		
		this.dialog = dialog;
	}
	
	@Override
	public void onClick (View view)
	{
		// Confirm selected values
		
		AlertDialog.Builder applyBuilder = new AlertDialog.Builder (activity);
		
		applyBuilder.setIcon (AppUtils.getTintedIconDefault (activity, R.drawable.confirm_small));
		
		applyBuilder.setTitle (R.string.dlg_confirm_title);
		
		// The two resources are combined into one message through StringUtils.joinResourceLines.
		applyBuilder.setMessage (StringUtils.joinResourceLines (activity, R.string.dlg_confirm_message, R.string.dlg_confirm_warning));
		// Not cancelable, so back or an outside touch cannot close it; the user has to pick OK or
		// cancel.
		applyBuilder.setCancelable (false);
		
		applyBuilder.setPositiveButton (android.R.string.ok, new ConfirmOkListener (this));
		
		applyBuilder.setNegativeButton (android.R.string.cancel, null);
		
		applyBuilder.show();
	}
}
