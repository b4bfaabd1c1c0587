/*
 * Handles the OK button of the confirmation dialog built by DeleteConfirmListener: it asks that
 * listener, cast to GroupEditListener, to delete the stored group id, and refreshes the activity
 * only when that call returns true.
 */
package com.service.common;

import android.content.DialogInterface;

class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {

	final DeleteConfirmListener outer;

	ConfirmDeleteClickListener(DeleteConfirmListener outer) {
	
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		if (((AppUtils.GroupEditListener)outer.listener).onDeleteGroup(outer.groupId))  AppUtils.notifyActivityRefresh(outer.activity);
	}
}
