/*
 * Serves the settings as a header-based PreferenceActivity. onBuildHeaders produces the section
 * list, getPreferenceFragmentName maps each section to a fragment name, and isValidFragment only
 * admits names from that same list. The built-in sections keep a fixed order, and
 * SecurityApplication inserts its own entries between them. Authentication is requested through
 * ValidateSecurity on resume, on header clicks and in addPreferences7. The mPreference helper set
 * by addPreferences7 receives the forwarded permission, activity result and save/restore calls,
 * and onDestroy closes it.
 */
package com.service.common.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.service.common.AppUtils;
import com.service.common.security.AuthenticationActivity;
import com.service.common.security.SecureActivityBase;

import java.util.ArrayList;
import java.util.List;

import app.cursorlist.StringIds;
import app.cursorlist.XmlResources;
import app.cursorlist.SecurityApplication;

// -------------------------------------------------------------------------

@SuppressLint("NewApi")
public class MainPreferencesBaseHeader extends AppCompatPreferenceActivity 
{
// -------------------------------------------------------------------------

public boolean ValidateSecurity()
{
	// Returns what AuthenticationActivity.requireAuthentication reports. The callers in this class
	// do not use the returned value.
	return AuthenticationActivity.requireAuthentication(this);
}


// -------------------------------------------------------------------------

private void addPreferences7(String preferenceName)
{
	ValidateSecurity();

	// Stays null on the root-screen branch, so mPreference is null whenever no section is named.
	PreferenceBase preference = null;
	
	if (preferenceName == null)
		addMainPreferencesMain7();
    else if (preferenceName.equals("PREFS_LANGUAGES"))
    {
    	// The XML is inflated before the helper is built because helpers such as
    	// OnlineBDPreference look up their preferences by key in their constructor.
    	addPreferencesFromResource(XmlResources.languagePreferences);
    	preference = new LanguagePreference(this);
    }
    else if (preferenceName.equals("PREFS_ONLINEBD"))
    {
    	addPreferencesFromResource(XmlResources.onlineDatabasePreferences);
    	preference = new OnlineBDPreference(this);
    }
    else if (preferenceName.equals("PREFS_LOCALBD"))
    {
		addPreferencesFromResource(XmlResources.localDatabasePreferences);
    	preference = new LocalBDPreference(this);
    }
	else if (preferenceName.equals("PREFS_SECURITY"))
    {
    	addPreferencesFromResource(XmlResources.securityPreferences);
    	preference = new SecurityPreference(this);
    }
    else if (preferenceName.equals("PREFS_ABOUT"))
    {
		addPreferencesFromResource(XmlResources.aboutPreferences);
    	preference = new AboutPreference(this);
    }
	else
		preference = ((SecurityApplication)getApplicationContext()).createPreference(this, preferenceName);
	
	mPreference = preference;
}


// ---------------------------------------------------------------------------

private void addMainPreferencesMain7()
{
	PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);		

    // The root screen is built in code rather than from XML, passing this class to
    // PreferenceBase.buildPreferenceScreen.
    setPreferenceScreen(PreferenceBase.buildPreferenceScreen(root, this, MainPreferencesBaseHeader.class));
}


// ---------------------------------------------------------------------------

@Override
public boolean isValidFragment(String fragmentName)
{
	// A null name, or any name not produced by onBuildHeaders, is refused, so only listed fragment
	// classes can be instantiated from an intent extra.
	if (fragmentName == null)
		return false;

	List<Header> headers = new ArrayList<Header>();
	// The header list is rebuilt on every check, so the accepted set matches what onBuildHeaders
	// currently returns, including application-supplied entries.
	onBuildHeaders(headers);

	for (Header header : headers)
		if (fragmentName.equals(header.fragment))
			return true;

	return false;
}


// ---------------------------------------------------------------------------

public static Header getHeader(int headerTitleId, String preferenceName, Context context)
{
	Header header = new Header();

	// titleRes expects a string resource id, so headerTitleId must be one.
	header.fragment = getPreferenceFragmentName(preferenceName, context);
	header.titleRes = headerTitleId;

	return header;
}


// ---------------------------------------------------------------------------

public static String getPreferenceFragmentName(String preferenceName, Context context)
{
	// preferenceName must not be null, because equals is called on it directly.
	if (preferenceName.equals("PREFS_LANGUAGES"))
		return LanguagePreferenceFragment.class.getName();
	
	if (preferenceName.equals("PREFS_ONLINEBD"))
		return OnlineBDPreferenceFragment.class.getName();
	
	if (preferenceName.equals("PREFS_LOCALBD"))
		return LocalBDPreferenceFragment.class.getName();
	
	if (preferenceName.equals("PREFS_SECURITY"))
		return SecurityPreferenceFragment.class.getName();
	
	if (preferenceName.equals("PREFS_ABOUT"))
		return AboutPreferenceFragment.class.getName();
	
	// Names outside the five built-in sections become whatever the application's encryptValue
	// returns. isValidFragment compares against headers made by this same method, so both sides
	// get the same string.
	return ((SecurityApplication)context.getApplicationContext()).encryptValue(preferenceName);
}


// ---------------------------------------------------------------------------
/**
 * (non-Javadoc)
 * @see android.preference.PreferenceActivity#onBuildHeaders(java.util.List)
 */
// ---------------------------------------------------------------------------

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@Override
public void onBuildHeaders(List<Header> target) 
{
	Context context = getApplicationContext();
	SecurityApplication securityApp = (SecurityApplication)context;
	
	// Headers appear in the order they are added: languages, then collectEntries' entries, then
	// the online and local database sections, then loadEntries' entries, and finally security and
	// about.
	target.add(getHeader(StringIds.languagesHeader, "PREFS_LANGUAGES", context));

	securityApp.collectEntries(target);
	
	target.add(getHeader(StringIds.onlineDatabaseHeader, "PREFS_ONLINEBD", context));
	target.add(getHeader(StringIds.localDatabaseHeader, "PREFS_LOCALBD", context));

	securityApp.loadEntries(target, this);

	target.add(getHeader(StringIds.securityHeader, "PREFS_SECURITY", context));
	target.add(getHeader(StringIds.aboutHeader, "PREFS_ABOUT", context));
}

// ---------------------------------------------------------------------------

@SuppressWarnings("deprecation")
@Override
protected void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	AppUtils.applyLanguagePref(this);

	setTitle(StringIds.preferencesTitle);

	// The support action bar can be absent, hence the null check. Enabling Up routes taps to
	// onOptionsItemSelected below.
	ActionBar actionBar = getSupportActionBar();
	if (actionBar != null)
		actionBar.setDisplayHomeAsUpEnabled(true);
}


// ---------------------------------------------------------------------------

@Override
public void onDestroy() 
{
	// The helper is closed before the superclass tears the activity down.
	if (mPreference != null)
		mPreference.close();
	
	super.onDestroy();
}


// ---------------------------------------------------------------------------

@Override
public void onHeaderClick(Header header, int position) 
{
	// Authentication is requested again after the framework has handled the clicked header.
	super.onHeaderClick(header, position);
	
	ValidateSecurity();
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

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
{
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    
	if (mPreference != null)
		mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
}


// ---------------------------------------------------------------------------

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	super.onActivityResult(requestCode, resultCode, data);
	
	// Results that the security layer consumes stop here, before the restart check and before
	// mPreference sees them.
	if (SecureActivityBase.onActivityResultSecurity(this, requestCode, resultCode, data))
		return;

	if (requestCode == 96)
	{
		if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false))
		{
			Intent intent = getIntent();
			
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
protected void onRestoreInstanceState(Bundle savedInstanceState) 
{
	super.onRestoreInstanceState(savedInstanceState);
	
	if (mPreference != null)
		mPreference.onRestoreInstanceState(savedInstanceState);
}


// ---------------------------------------------------------------------------

@Override
public void onResume()
{
	super.onResume();
	
	ValidateSecurity();
}


// ---------------------------------------------------------------------------

@Override
protected void onSaveInstanceState(Bundle outState) 
{
	super.onSaveInstanceState(outState);
	
	if (mPreference != null)
		mPreference.onSaveInstanceState(outState);
}


	/**
	 * Null unless addPreferences7 has run and set it. Every forwarding callback checks it first.
	 */
	public PreferenceBase mPreference;
}
