/*
 * Hosts one preference fragment inside a secure activity, choosing the fragment from the launching
 * intent's action, and relays lifecycle callbacks to it. onCreate either reuses the fragment the
 * framework restored (API 26 and later) or builds one through getFragment and places it in the
 * content view. The public mPreference field is the shared handle that onActivityResult,
 * onRequestPermissionsResult and the save/restore callbacks forward to. A result for request code
 * 96 that carries RESTART_ACTIVITY is not forwarded; instead it finishes this activity and
 * relaunches it with the same intent.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.List;

import com.service.common.AppUtils;
import com.service.common.security.SecureActivityBase;

import app.cursorlist.StringIds;
import app.cursorlist.SecurityApplication;

// ---------------------------------------------------------------------------

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesBase extends SecureActivityBase 
{


// ---------------------------------------------------------------------------

private PreferenceFragmentBase getFragment(String fragmentName)
{
	// A null action means no section was named, so the root screen built by
	// MainPreferencesBaseFragment is shown.
	if (fragmentName == null)
		return new MainPreferencesBaseFragment();
	
	if (fragmentName.equals("PREFS_LANGUAGES"))
		return new LanguagePreferenceFragment();
	
	if (fragmentName.equals("PREFS_ONLINEBD"))
		return new OnlineBDPreferenceFragment();
	
	if (fragmentName.equals("PREFS_LOCALBD"))
		return new LocalBDPreferenceFragment();
	
	if (fragmentName.equals("PREFS_SECURITY"))
		return new SecurityPreferenceFragment();
	
	if (fragmentName.equals("PREFS_ABOUT"))
		return new AboutPreferenceFragment();
	
	// Any name not matched above goes to the application object, so the application context must
	// be a SecurityApplication or this cast throws ClassCastException.
	return ((SecurityApplication)getApplicationContext()).createFragment(fragmentName);
}

// ---------------------------------------------------------------------------

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) 
{
	super.onActivityResult(requestCode, resultCode, data);
	
	// Request code 96 is consumed here and never reaches the fragment, whether or not the restart
	// extra is set.
	if (requestCode == 96)
	{
		if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false))
		{
			Intent intent = getIntent();
			
			// The result is handed back to the caller before finishing, and the original intent is
			// started again, so the restarted screen opens on the same section.
			setResult(resultCode, data);
			finish();
			startActivity(intent);
		}
		return;
	}

	if (mPreference != null)
		mPreference.onActivityResult(requestCode, resultCode, data);
}


// ---------------------------------------------------------------------------

@Override
protected void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	AppUtils.applyLanguagePref(this);

	setTitle(StringIds.preferencesTitle);
	
	
	// After a configuration change the framework recreates the fragment itself, and reusing it
	// avoids replacing it with a fresh one. getFragments exists only from API 26, so on older
	// versions mPreference stays null and a new fragment replaces the restored one below.
	if (savedInstanceState != null)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			List<Fragment> fragments = getFragmentManager().getFragments();
			if (fragments != null)
				for (Fragment fragment : fragments)
					if (fragment instanceof PreferenceFragmentBase)
					{
						mPreference = (PreferenceFragmentBase)fragment;
						break;
					}
		}
	}
		

	// replace, rather than add, leaves only the new fragment in android.R.id.content.
	if (mPreference == null)
	{
		mPreference = getFragment(getIntent().getAction());
		
		getFragmentManager()
			.beginTransaction()
			.replace(android.R.id.content, mPreference)
			.commit();
	}
}


// ---------------------------------------------------------------------------

@Override
public boolean onOptionsItemSelected(MenuItem item) 
{
	// Respond to the action bar's Up/Home button
	if (item.getItemId() == android.R.id.home) 
	{
		onBackPressed();
		return true;
	}
	
	return super.onOptionsItemSelected(item);
}



// ---------------------------------------------------------------------------
/**
 * (non-Javadoc)
 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
 */
// ---------------------------------------------------------------------------

@TargetApi(Build.VERSION_CODES.M)
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
{
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    
	if (mPreference != null)
		mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
}


// ---------------------------------------------------------------------------
/**
 * (non-Javadoc)
 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
 */
// ---------------------------------------------------------------------------

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) 
{
	super.onRestoreInstanceState(savedInstanceState);
	
	if (mPreference != null)
		mPreference.onRestoreInstanceStateBase(savedInstanceState);
}


// ---------------------------------------------------------------------------
/**
 * (non-Javadoc)
 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
 */
// ---------------------------------------------------------------------------

@Override
protected void onSaveInstanceState(Bundle outState) 
{
	super.onSaveInstanceState(outState);
	
	if (mPreference != null)
		mPreference.onSaveInstanceStateBase(outState);
}


    /**
     * Null until onCreate assigns it, which is why every forwarding callback checks it for null
     * first.
     */
    public PreferenceFragmentBase  mPreference;
}
