/*
 * Handles OK in the confirmation dialog by forwarding the originating listener's date, its
 * fourteen current checkbox states and its selection list to MainActivity.applyConfirmed. It then
 * closes the options dialog.
 */
package com.service.meetingschedule;

import android.content.DialogInterface;

class ConfirmOkListener implements DialogInterface.OnClickListener
{
	final ConfirmClickListener clickListener;
	ConfirmOkListener (ConfirmClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	@Override
	public void onClick (DialogInterface dlg, int which)
	{
		clickListener.activity.applyConfirmed
		(
			clickListener.date,
			clickListener.option1.isChecked(),
			clickListener.option2.isChecked(),
			clickListener.option3.isChecked(),
			clickListener.option4.isChecked(),
			clickListener.option5.isChecked(),
			clickListener.option6.isChecked(),
			clickListener.option7.isChecked(),
			clickListener.option8.isChecked(),
			clickListener.option9.isChecked(),
			clickListener.option10.isChecked(),
			clickListener.option11.isChecked(),
			clickListener.option12.isChecked(),
			clickListener.option13.isChecked(),
			clickListener.option14.isChecked(),
			clickListener.selected
		);
		
		// This runs after applyConfirmed returns, so if that call throws, the options dialog stays
		// open.
		clickListener.dialog.dismiss();
	}
}
