/*
 * Declares one conversion from a Google sign-in result to its signed-in account.
 */
package signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public interface ResultConverter {
  GoogleSignInAccount convert(GoogleSignInResult task);
}
