/*
 * Drives fingerprint authentication for the PIN screen and mirrors its state in an icon and a
 * status text. startListening opens a session with a new CancellationSignal; stopListening cancels
 * it and sets cancelled, so the error the system then reports is ignored. Errors, help messages
 * and failed matches show a red message, which showHint reverts to the idle hint after 1600 ms.
 * Success shows the success state and calls FingerprintCallback.onVerified after 600 ms, while
 * errors call onRetry after 1600 ms.
 */
package com.service.common.security;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import app.cursorlist.ColorRes;
import app.cursorlist.DrawableRes;
import app.cursorlist.StringIds;

import app.util.AppMessenger;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback
{    
    private final FingerprintManager fingerprintManager;
    private final FingerprintCallback callback;
    private final ImageView icon;
    private final TextView statusText;
    private CancellationSignal cancelSignal;

    /**
     * Set by stopListening before it cancels; cleared each time a new session starts.
     */
    private boolean cancelled;

    private Runnable resetHintTask = new Runnable()
    {
        @Override
        public void run()
        {
            statusText.setTextColor(statusText.getResources().getColor(ColorRes.hintColor, null));
            statusText.setText(StringIds.fingerprintHint);
            icon.setImageResource(DrawableRes.fingerprintIdle);
        }
    };

    /**
     * Removing the pending reset first means only the latest message gets the full 1600 ms before
     * the hint returns.
     */
    private void showHint(CharSequence s)
    {
        icon.setImageResource(DrawableRes.fingerprintError);
        statusText.setText(s);
        statusText.setTextColor(statusText.getResources().getColor(ColorRes.errorColor, null));
        statusText.removeCallbacks(resetHintTask);
        statusText.postDelayed(resetHintTask, 1600);
    }

    /**
     * Any exception from the manager is logged and treated as no fingerprint available.
     */
    public boolean isFingerprintAvailable()
    {
        try
        {
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }
        catch (Exception ex)
  	  	{
  	  		AppMessenger.logException(ex);
  	  		return false;
        }
    }

    public void resume()
    {
        // A null CryptoObject authenticates without binding the result to a key.
        this.startListening(null);
    }

    public void startListening(FingerprintManager.CryptoObject crypto)
    {
        if (!isFingerprintAvailable())
            return;
        cancelSignal = new CancellationSignal();
        cancelled = false;
        // The flags argument must be 0. A null Handler delivers the callbacks on the main looper,
        // where the view updates here must run.
        fingerprintManager.authenticate(crypto, cancelSignal, 0, this, null);
        icon.setImageResource(DrawableRes.fingerprintIdle);
    }

    public void stopListening()
    {
  	   try
  	   {
	        if (cancelSignal != null)
	        {
	            cancelled = true;
	            cancelSignal.cancel();
	            cancelSignal = null;
	        }
	    }
  	   catch (Exception ex) { AppMessenger.logException(ex); }
    }

    public FingerprintHandler(FingerprintManager fingerprintManager,
                              ImageView fingerprintIcon,
                              TextView hintText,
                              FingerprintCallback callback)
    {
        this.fingerprintManager = fingerprintManager;
        icon = fingerprintIcon;
        statusText = hintText;
        this.callback = callback;
    }
    
    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString)
    {
        // errors caused by our own cancel are ignored
        if (!cancelled)
        {
            showHint(errString);
            icon.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onRetry();
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationFailed()
    {
        // Builds a two-line message, not recognized and then try again; showHint then applies the
        // error styling to it.
        StringBuilder sb = new StringBuilder();
        sb.append(icon.getResources().getText(StringIds.fingerprintNotRecognized));
        sb.append("\n");
        sb.append(icon.getResources().getText(StringIds.tryAgain));
        statusText.setText(sb.toString());
        showHint(sb.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString)
    {
        showHint(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        // Cancels a pending hint reset so it cannot overwrite the success state.
        statusText.removeCallbacks(resetHintTask);
        icon.setImageResource(DrawableRes.fingerprintSuccess);
        statusText.setTextColor(statusText.getResources().getColor(ColorRes.successColor, null));
        statusText.setText(StringIds.fingerprintRecognized);
        statusText.setText(StringIds.fingerprintRecognized);
        icon.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onVerified();
            }
        }, 600);
    }

    public interface FingerprintCallback
    {
        void onVerified();
        void onRetry();
    }
}
