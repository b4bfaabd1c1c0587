/*
 * Opens a second, confirming dialog when a button of an earlier dialog is clicked. It carries the
 * activity, title, listener and group id that ConfirmDeleteClickListener reads when OK is pressed.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.cursorlist.StringIds;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

	final Activity activity;
	final String title;
	final AppUtils.GroupCreateListener listener;
	final long groupId;

	DeleteConfirmListener(Activity activity, String title, AppUtils.GroupCreateListener listener, long groupId) {

		this.activity = activity;
		this.title = title;
		this.listener = listener;
		this.groupId = groupId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		new AlertDialog.Builder(activity)
		.setTitle(this.title)
		.setIcon(AppUtils.getSecondaryIcon(activity))
		.setMessage(StringIds.deleteGroupConfirm)
		.setPositiveButton(android.R.string.ok, new ConfirmDeleteClickListener(this))
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel notifies only listeners that also implement GroupEditListener; a plain
				// GroupCreateListener gets no callback.
				if (listener instanceof AppUtils.GroupEditListener) ((AppUtils.GroupEditListener)listener).onCancel();
			}
		})
		.show();
	}
}
