/*
 * Shows a four-digit PIN pad. Depending on the AuthMode passed in the "operation" extra, it
 * checks, defines, confirms or removes the app PIN or a separate reset PIN. Each digit press goes
 * through clickPin, which calls checkPin once four digits are typed. checkPin then finishes with
 * RESULT_OK, moves from a Define mode to its Confirm mode, or starts PinCheckTask, which waits
 * retryDelayMs and then calls onPinMismatch. Both PINs are stored AES-encrypted with a random salt
 * in private shared preferences and copied to the database. requireAuthentication launches this
 * screen once the last validation time plus the chosen timeout has passed, and a fingerprint match
 * through FingerprintHandler ends in onVerified.
 */
package com.service.common.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.preferences.SecurityPreference;

import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.cursorlist.ArrayIds;
import app.cursorlist.DrawableRes;
import app.cursorlist.IdRes;
import app.cursorlist.LayoutRes;
import app.cursorlist.SecurityApplication;
import app.cursorlist.StringIds;

import app.db.DatabaseAdapter;

import app.util.AppMessenger;
import app.util.StringUtils;

public class AuthenticationActivity extends Activity implements FingerprintHandler.FingerprintCallback
{
	/**
	 * Digits typed so far, from 0 to 4 characters; clickPin stops appending at four.
	 */
	private String pin = "";
	/**
	 * PIN from a Define step, kept so the Confirm step can compare the second entry with it; it is
	 * emptied again after a mismatch.
	 */
	private String firstPin = "";
	/**
	 * Looked up in onCreate only when the activity starts in DefinePin or DefineResetPin mode, so
	 * it stays null in the other start modes.
	 */
	private TextView titleText;
	private View dot1, dot2, dot3, dot4;
	private View nextButton;
	/**
	 * Wait before a failed entry may be retried. It grows by 1500 ms for each mismatch outside the
	 * Confirm modes, e.g. 2000, 3500, 5000, and is kept across recreation through
	 * onSaveInstanceState.
	 */
	private int retryDelayMs = 2000;
	/**
	 * Created in onCreate only for Authenticate or ConfirmOperation with fingerprint enabled on
	 * API 23 or later; otherwise it stays null, which the lifecycle methods check for.
	 */
	private FingerprintHandler fingerprint = null;

	/**
	 * The ordinal of these values travels in the "operation" intent extra, so reordering them
	 * changes what existing callers request.
	 */
	public enum AuthMode { Authenticate, DefinePin, ConfirmPin, RemovePin, ConfirmOperation, DefineResetPin, ConfirmResetPin }

	private AuthMode mode;

    private void clearEntry()
    {
  	  pin = "";
  	  updateDots();
    }

    /**
     * Wipes the reset PIN, the app PIN and all database tables; checkPin calls it when the reset
     * PIN is entered instead of the normal one. A failure while clearing tables is reported, and
     * the database is closed whenever it was opened.
     */
    private void resetData()
    {
    	clearResetPrefs(this);
    	clearSecurityPrefs();
		DatabaseAdapter database = null;

		try
    	{		    
    		database = ((SecurityApplication)getApplicationContext()).openDatabase(this, false);
    		database.clearTables();       	
    	}
    	catch (Exception ex) { AppMessenger.reportActivityException(ex, this); }
    	finally
    	{
    		if (database != null) database.closeDatabases();
    	}    	
    }

    /**
     * Runs on the UI thread after PinCheckTask's wait. A mismatch while confirming a new PIN
     * restarts the matching Define step and does not lengthen the delay; in the other modes the
     * delay grows for the next failure. Re-enables nextButton, which checkPin disabled.
     */
    private void onPinMismatch()
    {
        if (mode == AuthMode.ConfirmPin)
        {
			titleText.setText(StringIds.definePin);
			firstPin = "";
			mode = AuthMode.DefinePin;
        }    
        else if (mode == AuthMode.ConfirmResetPin)
        {
			titleText.setText(StringIds.definePin);
			firstPin = "";
			mode = AuthMode.DefineResetPin;
      	}	    
        else
        	retryDelayMs += 1500;
        clearEntry();
        nextButton.setEnabled(true);
    }

	/**
	 * Static so the reset PIN can be dropped without an activity instance: it clears the reset
	 * preferences with a synchronous commit, then the reset data in the database.
	 */
	public static void clearResetPrefs(Context context)
	{
		SharedPreferences preferences = getResetPrefs(context);
		DatabaseAdapter database = null;

		try
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
			database = ((SecurityApplication)context.getApplicationContext()).openDatabase(context, false);
			database.clearDatareset();
		}
		catch (Exception ex) { AppMessenger.reportException(ex, context); }
		finally
		{
			if (database != null) database.closeDatabases();
		}
	}

	/**
	 * Stores the current time in seconds under validateLastTime, which requireAuthentication
	 * compares against the timeout.
	 */
	private void saveValidateTime()
	{
		long now = DateUtils.nowUnixSeconds();			
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("validateLastTime", now);
	    editor.commit();
	}

    /**
     * Called once the fourth digit is entered. Success paths set a result and fall through to
     * finish; Define steps and mismatches return early so the activity stays open. A wrong entry
     * is not rejected at once: PinCheckTask shows a dialog, sleeps, and only then calls
     * onPinMismatch. Exceptions, e.g. from decrypting stored values, are printed and leave the
     * activity open.
     */
    private void checkPin()
    {
        try
        {
	        nextButton.setEnabled(false);
	        if (mode == AuthMode.Authenticate || mode == AuthMode.ConfirmOperation)
	        {
	        	// Compares the entry with the decrypted stored PIN. On success it records the
	        	// validation time and clears needFirstPin, so fingerprint can be offered next
	        	// time.
	        	if (pin.equals(getSecurityHash(this)))
	        	{
		        	saveValidateTime(); 
	        		markFirstPinDone(); 
	        		setResult(Activity.RESULT_OK);
	        	}
	        	// pin matches the reset pin
	        	else if (hasResetPassword(this) && pin.equals(getResetHash(this)))
				{
					// clear all data and return a 'reset' result
					resetData(); 	        	
		        	// The DataReset extra is what onActivityResultSecurity in SecureActivityBase
		        	// looks for when deciding to restart the calling activity.
		        	Intent reset = new Intent();
		        	reset.putExtra("DataReset", true);
		        	setResult(Activity.RESULT_OK, reset);
				}
		        else
	            {	
	            	// Returns without finishing, so the user can try again after the delay.
	            	new PinCheckTask(this, retryDelayMs).execute((Void) null);
	            	return;
	            }
	        }
	        else if (mode == AuthMode.DefinePin)
	        {
    			titleText.setText(StringIds.confirmPin);
	        	// Holds the first entry; the Confirm step must match it before anything is saved.
	        	firstPin = pin;
	        	mode = AuthMode.ConfirmPin;
	        	clearEntry();
	        	return;       	
        	}
	        else if (mode == AuthMode.DefineResetPin)
	        {
        		titleText.setText(StringIds.confirmPin);
	        	firstPin = pin;
	        	mode = AuthMode.ConfirmResetPin;
	        	clearEntry();
	        	return;       	
        	}
	        else if (mode == AuthMode.ConfirmPin)
	        {
	        	if (pin.equals(firstPin))
	        	{
	        		// A new PIN is encrypted and stored only when the second entry matches the
	        		// first.
	        		savePassword(firstPin);
	            	setResult(Activity.RESULT_OK);
	        	}
	            else
	            {
                	new PinCheckTask(this, retryDelayMs).execute((Void) null);
	                return;
	            }
	        }
	        else if (mode == AuthMode.ConfirmResetPin)
	        {
	        	if (pin.equals(firstPin))
	        	{
	        		savePasswordReset(firstPin);
	            	setResult(Activity.RESULT_OK);
	        	}
	            else
	            {
                	new PinCheckTask(this, retryDelayMs).execute((Void) null);
	                return;
	            }
	        }	        
	        else if (mode == AuthMode.RemovePin)
	        {
	            // Removing the PIN requires the current one; on success both the preferences and
	            // the database security data are cleared.
	            if (pin.equals(getSecurityHash(this)))
	            {
	        		clearSecurityPrefs();
	            	setResult(Activity.RESULT_OK);
	            }
	            else
	            {
                	new PinCheckTask(this, retryDelayMs).execute((Void)null);
		        	return;
	            }           	
			}
	        else
	        	return;
		    finish();		
		}
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Decides whether the caller may go on. With no PIN stored it returns true at once. Otherwise
     * the timeout index defaults to 2 when none was chosen and picks a seconds value from
     * securityTimeoutValues. Example: timeout 60, last validation 1000, now 1061; since 1061 >
     * 1060 the PIN screen is launched and false is returned, because 60 is not below 10. With now
     * 1050 the stored time becomes 1050, sliding the window, and true is returned. Any exception
     * is reported and also yields true.
     */
    public static boolean requireAuthentication(Activity activity)
    {
    	try
    	{
        	if (!hasPassword(activity)) return true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            int index = prefs.getInt("prefSecurityTimeoutIndex", -1);
            if (index == -1)
            	index = 2;
            String seconds = activity.getResources().getStringArray(ArrayIds.securityTimeoutValues)[index];                
        	int timeoutSeconds = AppUtils.parseIntSafe(seconds);
            long timeWindow = prefs.getLong("validateLastTime", 0);
            long now = DateUtils.nowUnixSeconds();
            if (now > (timeWindow + timeoutSeconds))
            {
                // SINGLE_TOP avoids stacking a second copy when this activity is already on top;
                // the result returns under the request code that onActivityResultSecurity matches.
                Intent intent = new Intent(activity, AuthenticationActivity.class);
                intent.putExtra("operation", AuthMode.Authenticate.ordinal());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // request code of the security validation
                activity.startActivityForResult(intent, 7667);
                // Timeouts under 10 seconds still let the caller go on while the PIN screen opens;
                // longer ones make it return false, which SecureActivityBase uses to swallow a
                // menu selection.
                return (timeoutSeconds < 10);
            }
            else
                prefs.edit().putLong("validateLastTime", now).commit();
         }
         catch (Exception ex) { AppMessenger.reportActivityException(ex, activity); }
         return true;
    }

    /**
     * Returns the stored app PIN, decrypted with the salt saved beside it.
     */
    private static String getSecurityHash(Context context) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SharedPreferences prefs = getSecurityPrefs(context);
        return AesUtil.decrypt(prefs.getString("salt", null), prefs.getString("password", null));
    }

    /**
     * Same as getSecurityHash, but for the reset PIN kept in its own preference file.
     */
    private static String getResetHash(Context context) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SharedPreferences prefs = getResetPrefs(context);
        return AesUtil.decrypt(prefs.getString("salt", null), prefs.getString("password", null));
    }	

    /**
     * The reset PIN and the app PIN live in separate private preference files, each with its own
     * password and salt keys.
     */
    public static SharedPreferences getResetPrefs(Context context)
    {
        return context.getSharedPreferences("PREF_DATARESET", MODE_PRIVATE);
    } 	

    public static SharedPreferences getSecurityPrefs(Context context)
    {
        return context.getSharedPreferences("PREF_SECURITY", MODE_PRIVATE);
    }

    /**
     * True when an encrypted PIN is stored; an empty or missing value counts as none, and an
     * exception is reported and treated as none.
     */
    public static boolean hasPassword(Context context)
    {
    	try
    	{	    	
	        SharedPreferences prefs = getSecurityPrefs(context);
	        String password = prefs.getString("password", null);
	        return !StringUtils.isEmpty(password);
    	}
    	catch (Exception ex) { AppMessenger.reportException(ex, context); }
    	return false;
    }

    /**
     * Same test, run against the reset preference file.
     */
    public static boolean hasResetPassword(Context context)
    {
    	try
    	{	    	
	        SharedPreferences prefs = getResetPrefs(context);
	        String password = prefs.getString("password", null);
	        return !StringUtils.isEmpty(password);
    	}
    	catch (Exception ex) { AppMessenger.reportException(ex, context); }
    	return false;
    }

    /**
     * Encrypts the reset PIN with a fresh random salt, commits both values to the reset
     * preferences and then copies them to the database. Preferences are written before the
     * database is opened, so a database failure leaves the preferences saved and is only reported.
     */
    private void savePasswordReset(String password)
    {       
		SharedPreferences preferences = getResetPrefs(this);
		DatabaseAdapter database = null;

		try
    	{
    		String salt = AesUtil.randomToken();    		
            String encrypted = AesUtil.encrypt(salt, password);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("password", encrypted);
            editor.putString("salt", salt);
            editor.commit();
    		database = ((SecurityApplication)getApplicationContext()).openDatabase(this, false);
			database.saveResetData(encrypted, salt);
    	}
    	catch (Exception ex) { AppMessenger.reportActivityException(ex, this); }
    	finally
    	{
    		if (database != null) database.closeDatabases();
    	}   			   
    }

    /**
     * Works like savePasswordReset, but for the app PIN and the database security entry.
     */
    private void savePassword(String password) {

		SharedPreferences preferences = getSecurityPrefs(this);
		DatabaseAdapter database = null;

		try {
			String salt = AesUtil.randomToken();
			String encrypted = AesUtil.encrypt(salt, password);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("password", encrypted);
			editor.putString("salt", salt);
			editor.commit();

			database = ((SecurityApplication)getApplicationContext()).openDatabase(this, false);

			database.saveSecurity(encrypted, salt);
    	}
    	catch (Exception ex) { AppMessenger.reportActivityException(ex, this); }
    	finally
    	{
    		if (database != null) database.closeDatabases();
    	}
    }

    /**
     * Fills as many dots as digits typed, e.g. a length of 2 fills dot1 and dot2; clickPin keeps
     * the length from going past 4.
     */
    private void updateDots()
    {
    	switch (pin.length())
    	{
	    	case 0:
	    		dot1.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		dot2.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		dot3.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		dot4.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		break;

	    	case 1:
	    		dot1.setBackgroundResource(DrawableRes.pinDotFilled);
	    		dot2.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		dot3.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		dot4.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		break;

	    	case 2:
	    		dot1.setBackgroundResource(DrawableRes.pinDotFilled);
	    		dot2.setBackgroundResource(DrawableRes.pinDotFilled);
	    		dot3.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		dot4.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		break;

	    	case 3:
	    		dot1.setBackgroundResource(DrawableRes.pinDotFilled);
	    		dot2.setBackgroundResource(DrawableRes.pinDotFilled);
	    		dot3.setBackgroundResource(DrawableRes.pinDotFilled);
	    		dot4.setBackgroundResource(DrawableRes.pinDotEmpty);
	    		break;

	    	case 4:
	    		dot1.setBackgroundResource(DrawableRes.pinDotFilled);
	    		dot2.setBackgroundResource(DrawableRes.pinDotFilled);
	    		dot3.setBackgroundResource(DrawableRes.pinDotFilled);
	    		dot4.setBackgroundResource(DrawableRes.pinDotFilled);
	    		break;
    	}
    }

    /**
     * Fingerprint success counts as a validation, like a correct PIN. It leaves needFirstPin
     * alone, which must already be false for fingerprint to be offered.
     */
    @Override
    public void onVerified()
    {
     	saveValidateTime(); 
 		setResult(Activity.RESULT_OK);
 		finish();

    }

    @Override
    public void onRetry()
    {    	
    }

    /**
     * True until markFirstPinDone runs after a correct PIN entry; while it is true, onCreate
     * offers no fingerprint.
     */
    public boolean isFirstPinRequired()
    {
    	SharedPreferences prefs = getSecurityPrefs(this);
    	return prefs.getBoolean("needFirstPin", false);
    }

    /**
     * Commits an empty app PIN preference file and clears the database security data; afterwards
     * hasPassword returns false.
     */
    public void clearSecurityPrefs()
    {
		SharedPreferences preferences = getSecurityPrefs(this);
		DatabaseAdapter database = null;

		try
    	{    		
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.clear();
    		editor.commit();
    		database = ((SecurityApplication)getApplicationContext()).openDatabase(this, false);
    		database.clearSecurity();
 	 	}
    	catch (Exception ex) { AppMessenger.reportActivityException(ex, this); }
    	finally
    	{
    		if (database != null) database.closeDatabases();
    	}    			
    }

    public void markFirstPinDone()
    {
    	 // apply writes in the background, unlike the commit calls used elsewhere here.
    	 getSecurityPrefs(this).edit().putBoolean("needFirstPin", false).apply();
    }

    /**
     * Click handler for the digit buttons. It appends the button's label, so each label must be
     * the digit itself. Presses after the fourth digit are ignored until the entry is cleared.
     */
    public void clickPin(View v)
    {
    	if (pin.length() < 4)
    	{
    		Button b = (Button)v;
    		pin = pin.concat(b.getText().toString());
    		updateDots();
    		if (pin.length() == 4)
    			checkPin();
    	}
    }    

    /**
     * In Authenticate mode, back sends the user to the home screen and leaves this activity in
     * place, so the caller is not reached without a PIN.
     */
    @Override
    public void onBackPressed()
    {
    	if (mode == AuthMode.Authenticate)
    	{
    		Intent startMain = new Intent(Intent.ACTION_MAIN);
    		startMain.addCategory(Intent.CATEGORY_HOME);
    		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(startMain);
    	}
    	else
    		super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Intent sourceIntent = getIntent();
        Bundle extras = sourceIntent.getExtras();
    	
        super.onCreate(savedInstanceState);
        AppUtils.applyLanguagePref(this);
        setTitle(getApplicationInfo().labelRes);
        setContentView(LayoutRes.activityAuthentication);
        // The mode comes from the ordinal in the "operation" extra and defaults to Authenticate;
        // an ordinal outside the enum's range throws here.
        mode = AuthMode.values()[extras.getInt("operation", AuthMode.Authenticate.ordinal())];
        dot1 = findViewById(IdRes.pinDot1);
        dot2 = findViewById(IdRes.pinDot2);
        dot3 = findViewById(IdRes.pinDot3);
        dot4 = findViewById(IdRes.pinDot4);
        TextView appName = (TextView) findViewById(IdRes.appName);
        appName.setText(getApplicationInfo().labelRes);
        nextButton = findViewById(IdRes.nextButton);
        ImageButton backButton = (ImageButton) findViewById(IdRes.backButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
               // Deletes the last digit; with nothing typed it does nothing.
               if (pin.length() > 0)
               {
                	pin = pin.substring(0, pin.length() - 1);
                	updateDots();
               }
            }

        });
        backButton.setOnLongClickListener(new View.OnLongClickListener()
        {
        	@Override
        	public boolean onLongClick(View v)
        	{
        		clearEntry();
        		// Returning false leaves the long press unconsumed, so the click listener may
        		// still run afterwards and finds an empty entry.
        		return false;
        	}
		});
        ImageView fingerprintIcon = (ImageView) findViewById(IdRes.fingerprintIcon);
        TextView fingerprintText = (TextView) findViewById(IdRes.fingerprintText);
        if (mode == AuthMode.Authenticate || mode == AuthMode.ConfirmOperation)
        {
            // FingerprintManager exists from API 23 (M); listening starts later, in onResume,
            // through fingerprint.resume().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (SecurityPreference.GetFingerprintEnabled(this) && !isFirstPinRequired())
                {
                    fingerprint = new FingerprintHandler(
                            this.getSystemService(FingerprintManager.class),
                            fingerprintIcon,
                            fingerprintText,
                            this);
                    // Icon and text stay as the layout defines them unless hardware is present and
                    // a fingerprint is enrolled.
                    if (fingerprint.isFingerprintAvailable())
                    {
                        fingerprintIcon.setVisibility(View.VISIBLE);
                        fingerprintText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else if (mode == AuthMode.DefinePin || mode == AuthMode.DefineResetPin)
        {
            titleText = (TextView) findViewById(IdRes.titleText);
            titleText.setText(StringIds.definePin);
        }
        // restore wait time between failed attempts
        if (savedInstanceState != null)
            retryDelayMs = savedInstanceState.getInt("milliseconds", retryDelayMs);
    }

    /**
     * Routes the hardware back key through onBackPressed so the Authenticate-mode rule applies to
     * it too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Cancels fingerprint listening while the activity is not in the foreground; onResume starts
	 * it again.
	 */
	@Override
	public void onPause()
    {
        super.onPause();
		if (fingerprint != null)
            fingerprint.stopListening();
    }

	@Override
	public void onResume()
    {
		super.onResume();
		if (fingerprint != null)
            fingerprint.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // store retry wait time for the pin check
        outState.putInt("milliseconds", retryDelayMs);
    }

    /**
     * Shows a wrong-PIN dialog, sleeps delayMs on a background thread, then dismisses the dialog
     * and calls onPinMismatch on the UI thread. The activity is held through a WeakReference so
     * the task does not keep it alive.
     */
    private static class PinCheckTask extends AsyncTask<Void, Void, Boolean>
    {
        private final WeakReference activityRef;
        private final ProgressDialog progressDialog;
        private final int delayMs;

        PinCheckTask(AuthenticationActivity activity, int delayMs)
        {
            activityRef = new WeakReference<>(activity);
            this.delayMs = delayMs;
            // Indeterminate is true and cancelable is false, so the user cannot dismiss the wait.
            progressDialog = ProgressDialog.show(activity, activity.getString(StringIds.wrongPin), activity.getString(StringIds.tryAgain), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // An interrupted sleep ends the wait early and still leads to onPostExecute, which
                // ignores the result value.
                Thread.sleep(delayMs);
                return Boolean.TRUE;
            }
            catch (InterruptedException e) { return Boolean.FALSE; }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (activityRef != null)
            {
                AuthenticationActivity activity = (AuthenticationActivity) activityRef.get();
                if (AppUtils.isPaidVersion(activity)) return;
                progressDialog.dismiss();
                activity.onPinMismatch();
            }
        }
    }
}
