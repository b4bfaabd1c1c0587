/*
 * Keeps the checked state and shows it by swapping the background of the row's title text between
 * a highlighted and a default drawable.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.service.common.widgets.ListItemClickable;

public class InvitationRowClickable extends ListItemClickable {
	
	public InvitationRowClickable(Context context, AttributeSet attribute) {
		super(context, attribute);
	}
	
	private TextView backgroundView = null;

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// The title view is looked up once and cached; if it is absent, the lookup is retried on
		// the next call.
		if (backgroundView == null) {
			backgroundView = (TextView)findViewById(R.id.textTitle);
		}
		if (backgroundView != null) 
			backgroundView.setBackgroundResource(checked ? 
        			R.drawable.back_auto_highlighted_small : 
        			R.drawable.back_auto_default_small);
	}

}
