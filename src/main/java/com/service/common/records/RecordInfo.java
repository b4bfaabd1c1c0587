package com.service.common.records;

import android.content.Context;
import android.os.Bundle;

import com.service.common.DateUtils;

import app.util.StringUtils;

/** Describes a dated record from its row bundle ("Year", "Month", "Day" and "FullName"). */
public class RecordInfo {
	private final Bundle bundle;

	public RecordInfo(Bundle bundle) {
		this.bundle = bundle;
	}

	/** The date and the person, for example "05/01/2025 • John Smith". */
	public String getTitle(Context context) {
		// Without "Day" in the bundle the date is unset and its text is empty.
		return StringUtils.joinWithBullet(new DateUtils.SimpleDate(bundle).formatDate(context), bundle.getString("FullName"));
	}
}
