package signin;

import api.SignInOutcome;
import api.SignInTask;

/**
 * Maps a finished sign-in task to the outcome the caller acts on.
 */
public interface ResultConverter {
  SignInOutcome convert(SignInTask task);
}
