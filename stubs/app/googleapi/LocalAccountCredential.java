/*
 * Sign-in stand-in for the OAuth token that GoogleAccountCredential gets from Play services
 * (GoogleAuthUtil), which isn't on this machine. It fetches no token from anywhere: it hands on
 * the name of the account the run chose as its bearer token, which LocalGoogleApiServer takes as
 * the account. DriveBackup.createCredential uses it only while the "prefGoogleApiRootUrl" setting
 * points the app at that server.
 */
package app.googleapi;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class LocalAccountCredential extends GoogleAccountCredential {

    public LocalAccountCredential(Context context, String scope) {
        super(context, "oauth2: " + scope);
    }

    @Override
    public String getToken() {
        return getSelectedAccountName();
    }
}
