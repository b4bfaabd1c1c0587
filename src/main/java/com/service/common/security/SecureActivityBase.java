/*
 * Base activity for screens behind the PIN. Each onResume calls
 * AuthenticationActivity.requireAuthentication, and menu selections go through the same check.
 * onActivityResult passes results to onActivityResultSecurity, which relaunches the activity after
 * a data reset. It also offers dimension helpers, return-extra accessors and loader shortcuts.
 */
package com.service.common.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import com.service.common.AppUtils;

import app.cursorlist.DimenIds;

public abstract class SecureActivityBase extends AppCompatActivity
{
    public float getMarginCard()
    {
       return getMarginCard(false);
    }

    public float getMarginCard(boolean onlyMiddle)
    {
    	// Example: marginCard 8 and marginCardInner 4 give 12; with onlyMiddle and
    	// marginCardMiddle 6 the result is 15.
    	float result = getResources().getDimension(DimenIds.marginCard) + getResources().getDimension(DimenIds.marginCardInner);
    	if (onlyMiddle) result += getResources().getDimension(DimenIds.marginCardMiddle) / 2;
    	return result;
    }

    /**
     * Static so activities not derived from this class can share it. Every result with the
     * security request code is reported as handled, whatever its outcome. A DataReset result
     * finishes the activity and starts its own intent again, so it reloads over the emptied data.
     */
    public static boolean onActivityResultSecurity(Activity activity, int requestCode, int resultCode, Intent data)
    {
    	// request code of the security validation
    	if (requestCode == 7667)
    	{
    		if (resultCode == Activity.RESULT_OK && data != null)
    		{
    			Bundle extras = data.getExtras();
    			if (extras != null && extras.getBoolean("DataReset", false))
    			{	    	
    				Intent intent = activity.getIntent();
    				activity.setResult(Activity.RESULT_OK);
    				activity.finish();
    				activity.startActivity(intent);
    			}
    		}
    		return true;
    	}
    	return false;
    }

    public boolean ValidateSecurity()
    {
        return AuthenticationActivity.requireAuthentication(this);
    }

    protected void destroyLoader(int id)
    {
    	getSupportLoaderManager().destroyLoader(id);
    }

    public float getMarginList()
    {
    	return getResources().getDimension(DimenIds.marginList);
    }

    public long getReturnExtraId(Intent data)
    {
    	Bundle extras = getReturnExtras(data);
    	// Yields 0 when the result carries no _id, since getReturnExtras never returns null.
    	return extras.getLong("_id");
    }

    public Bundle getReturnExtras(Intent data)
    {
    	Bundle extras = (data != null ? data.getExtras() : null);
     	if (extras == null) extras = new Bundle();
    	return extras;
    }

	protected <D> void initLoader(int id, Bundle params, LoaderManager.LoaderCallbacks<D> callback)
	{
		// forceLoad starts a load even when the loader already existed.
		getSupportLoaderManager().initLoader(id, params, callback).forceLoad();
	}	

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		onActivityResultSecurity(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // When the check returns false, the item counts as handled and is not passed on.
        return !ValidateSecurity() || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ValidateSecurity();
    }

    protected <D> void restartLoader(int id, Bundle params, LoaderManager.LoaderCallbacks<D> callback)
    {
    	AppUtils.initLoader(this, id, params, callback);
    }
}
