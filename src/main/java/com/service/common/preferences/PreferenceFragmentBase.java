/*
 * Hosts a PreferenceBase and forwards activity results, permission results and state hooks to it,
 * closing it on destroy; setPreferenceBase also hands the same object to a
 * MainPreferencesBaseHeader host activity.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

@TargetApi(11)
public class PreferenceFragmentBase extends PreferenceFragment {

	private PreferenceBase mPreference;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPreference != null) {
			mPreference.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		if (mPreference != null) {
			mPreference.close();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mPreference != null) {
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Call only once attached, since getActivity is null before and the header host would not be
	 * updated.
	 */
	public void setPreferenceBase(PreferenceBase preferenceBase) {
		this.mPreference = preferenceBase;
		if (getActivity() instanceof MainPreferencesBaseHeader) {
			((MainPreferencesBaseHeader) getActivity()).mPreference = preferenceBase;
		}
	}

	/**
	 * Not framework callbacks; subclasses call these from their own lifecycle methods.
	 */
	protected void onRestoreInstanceStateBase(Bundle savedInstanceState) {
		if (mPreference != null) {
			mPreference.onRestoreInstanceState(savedInstanceState);
		}
	}

	public void onSaveInstanceStateBase(Bundle outState) {
		if (mPreference != null) {
			mPreference.onSaveInstanceState(outState);
		}
	}
}
