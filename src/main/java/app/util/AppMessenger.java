/*
 * Gathers static helpers that tell the user about results and failures and hand content to other
 * apps. The share and email methods build an ACTION_SEND, ACTION_SEND_MULTIPLE or ACTION_SENDTO
 * intent, fill its extras and start it, and any exception while starting goes to reportException.
 * Failures are logged through logException and then shown in one of two ways. One is a toast
 * through showToast, which reaches the UI thread through a live Activity or the main looper. The
 * other is an error dialog, posted to the main thread when called from elsewhere. Message text
 * comes from a throwable by walking its cause chain for the first non-empty message.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class AppMessenger {
  /**
   * Shows the two message resources as one short toast, joined by a newline through
   * joinResourceLines.
   */
  public static void showFormattedMessage(Context context) {
    showShortToast(context,
       StringUtils.joinResourceLines(context, AppStrings.messageFirstLine, AppStrings.messageSecondLine));
  }

  /**
   * On API 31 (S) and above, the error label and the text are joined by a single space. Below that
   * they go on separate lines through joinLines, which drops an empty part. errorText never
   * returns null, so concat is never handed null here.
   */
  private static String errorMessage(Context context, Error throwable) {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
      ? context.getString(AppStrings.error).concat(" ").concat(errorText(throwable)) : 
      StringUtils.joinLines(context.getString(AppStrings.error), errorText(throwable));
  }

  /**
   * On API 31 and above, joinWithSuffix builds label, label suffix, a space and the text as one
   * line. Below that, the two parts go on separate lines. For a null throwable, throwableText
   * gives null and both paths return just the label.
   */
  private static String throwableMessage(Context context, Throwable throwable) {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
      ? StringUtils.joinResourceText(context, AppStrings.error, throwableText(throwable)) :
      StringUtils.joinLines(context.getString(AppStrings.error), throwableText(throwable));
  }

  /**
   * Prefers the cause's text when a cause is set; without one, an ExceptionInInitializerError is
   * described by its wrapped exception. Otherwise it uses the error's own message, or its toString
   * when that message is empty, so the result is never null.
   */
  public static String errorText(Error throwable) {
    Throwable cause = throwable.getCause();
    if (cause != null) {
      return throwableText(cause);
    } else if (throwable instanceof ExceptionInInitializerError) {
      ExceptionInInitializerError error = (ExceptionInInitializerError) throwable;
      if (error.getException() != null) {
        return throwableText(error.getException());
      }
    }
    String message = throwable.getMessage();
    return StringUtils.isEmpty(message) ? throwable.toString() : message;
  }
  
  /**
   * Walks the cause chain and returns the first non-empty message; a link with no message and no
   * cause is described by its toString. For example, a throwable with an empty message whose cause
   * carries "disk full" yields "disk full". Only a null argument gives null.
   */
  private static String throwableText(Throwable throwable) {
    if (throwable == null) { 
      return null; 
    }
    String message = throwable.getMessage();
    if (!StringUtils.isEmpty(message)) {
      return message;
    } else if (throwable.getCause() != null) {
      return throwableText(throwable.getCause());
    }
    
    return throwable.toString();
  }

  public static String getVersionName(Context context) {
    try {
      // versionName is read from the installed package info for this app's own package name.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      logException(e);
    }
    
    // Returned when the lookup fails, after the failure has been logged.
    return ""; 
  }
  
  public static String getVersionSuffix(Context context) {
    String version = getVersionName(context);
    // An empty or null name is passed back unchanged; otherwise "1.2" becomes " (1.2)", with a
    // leading space so it can be appended to a title.
    return StringUtils.isEmpty(version) ? version : " ".concat("(").concat(version).concat(")");
  }
  
  public static boolean isActivityGone(Activity activity) {
    // A null activity counts as gone.
    if (activity == null) { 
      return true; 
    } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return activity.isFinishing() || activity.isDestroyed();
    }
    return activity.isFinishing();
  }
  
  public static boolean isCurrentThreadMain(Context context) {
    // Looper.isCurrentThread needs API 23; below that the answer is true without any check.
    return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M 
      ? context.getMainLooper().isCurrentThread() : true;
  }

  public static boolean isMainThread() {
    // A thread with no looper gets null from myLooper, which compares unequal, so the answer is
    // false.
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /**
   * Resolves the title resource and shares through a chooser. Traced through shareFile and
   * startEmailIntent, the text argument ends up in EXTRA_SUBJECT and the subject argument in
   * EXTRA_TEXT.
   */
  public static void shareFileChooserRes(Context context, 
                                         int titleId, 
                                         String text, 
                                         String subject,
                                         String file, 
                                         Uri fileUri, 
                                         String ... emailAddresses) {

    shareFile(true, context, context.getString(titleId), text, subject, fileUri, emailAddresses);
  }

  /**
   * Creates an ACTION_SEND intent and attaches fileUri as EXTRA_STREAM only when it is present.
   * startEmailIntent then sets the extras and type and launches it. There, this method's subject
   * becomes EXTRA_SUBJECT and its file argument becomes EXTRA_TEXT, the message body.
   */
  public static void shareFile(boolean useChooser,
                               Context context, 
                               String title, 
                               String subject, 
                               String file, 
                               Uri fileUri, 
                               String ... emailAddresses) {

    Intent intent = new Intent(Intent.ACTION_SEND);
   
    if (fileUri != null) {
      intent.putExtra(Intent.EXTRA_STREAM, fileUri);
      // setFlags replaces any flags already on the intent. The read grant lets the receiving app
      // open a content URI it has no permission of its own for.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
   
    startEmailIntent(intent, useChooser, context, title, subject, file, emailAddresses);
  }

  /**
   * Prints the stack trace, then logs the text found by throwableText under the "Error" tag.
   */
  public static void logException(Exception e) {
    e.printStackTrace();
    logError(throwableText(e));
  }

  private static void logError(String message) {
    // Skips null, which throwableText returns only for a null throwable.
    if (message != null) {
      Log.e("Error", message);
    }
  }

  /**
   * Same as shareFileChooserRes with no file name; the trailing strings are used as recipient
   * addresses.
   */
  public static void shareFileChooserTitleRes(Context context, 
                                              int titleId, 
                                              String text, 
                                              String subject, 
                                              Uri fileUri, 
                                              String ... fileAddresses) {

    shareFileChooserRes(context, titleId, text, subject, null, fileUri, fileAddresses);
  }
  
  /**
   * Launches without a chooser. subject fills both EXTRA_TITLE and EXTRA_SUBJECT, and text becomes
   * EXTRA_TEXT after passing through shareFile's file slot.
   */
  public static void shareFileDirect(Context context, 
                                     String subject,
                                     String text,
                                     Uri fileUri,
                                     String ... emailAddresses) {

    shareFile(false, context, subject, subject, text, fileUri, emailAddresses);
  }

  /**
   * Sends several stream URIs at once without a chooser. As in shareFileDirect, subject serves as
   * both title and subject, and text becomes the body.
   */
  public static void shareMultipleFiles(Context context, 
                                        String subject, 
                                        String text, 
                                        String autoFillExtension,
                                        ArrayList<Parcelable> fileUris, 
                                        String ... emailAddresses) { 

    startMultipleIntent(
      false, context, subject, subject, text, autoFillExtension, fileUris, emailAddresses);
  }

  /**
   * Fills the shared extras and launches the intent, wrapped in a chooser titled by title when
   * useChooser is set. Its text argument goes into EXTRA_SUBJECT and its subject argument into
   * EXTRA_TEXT, so callers pass the subject before the body. Any exception is caught and passed to
   * reportException, including ActivityNotFoundException when no app handles the intent.
   */
  private static void startEmailIntent(Intent intent,
                                       boolean useChooser,
                                       Context context,
                                       String title,
                                       String text,
                                       String subject,
                                       String ... recipientsEmailAddresses) {

    try {
      // Recipients are added only when the first entry is non-empty, so an empty varargs call or a
      // leading empty string leaves EXTRA_EMAIL unset.
      if (recipientsEmailAddresses != null && recipientsEmailAddresses.length > 0 && 
          !StringUtils.isEmpty(recipientsEmailAddresses[0])) {

        intent.putExtra(Intent.EXTRA_EMAIL, recipientsEmailAddresses);
      }
      
      intent.putExtra(Intent.EXTRA_SUBJECT, text);
      intent.putExtra(Intent.EXTRA_TITLE, title);
      intent.putExtra(Intent.EXTRA_TEXT, subject);
      intent.setType("text/Message");

      context.startActivity(useChooser ? Intent.createChooser(intent, title) : intent); 

    } catch (Exception e) {
      reportException(e, context);
    }
  }

  /**
   * Creates an ACTION_SEND_MULTIPLE intent carrying the URI list as EXTRA_STREAM and hands it to
   * startEmailIntent, keeping the argument order it received.
   */
  private static void startMultipleIntent(boolean useChooser,
                                          Context context,
                                          String title,
                                          String text,
                                          String subject,
                                          String autoFillExtension,
                                          ArrayList<Parcelable> fileUris,
                                          String ... recipientsEmailAddresses) {

    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    
    if (autoFillExtension != null) {
      MimeTypeMap map = MimeTypeMap.getSingleton();
      // getMimeTypeFromExtension takes the extension without a dot, such as "pdf", and returns
      // null for one it does not know.
      intent.setType(map.getMimeTypeFromExtension(autoFillExtension));
    }
    
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startEmailIntent(intent, useChooser, context, title, text, subject, recipientsEmailAddresses);
  }

  /**
   * Opens a mailto: compose screen for one recipient; Uri.fromParts encodes the address part.
   * Failures, such as no mail app being installed, go to reportException.
   */
  public static void sendEmail(Context context, String emailAddress) {
    try {
      Intent sendToIntent =
        new Intent(
          Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));

      context.startActivity(sendToIntent);
    } catch (Exception e) {
      reportException(e, context);
    }
  }

  // plural is ";" delimited
  public static void sendEmailAddresses(Context context,
                                        String emailAddresses,
                                        String subject,
                                        String message) {
    // The empty mailto: URI limits the handlers to mail apps, while the recipients travel in
    // EXTRA_EMAIL. Splitting "a;b" gives two entries, and String.split drops trailing empty
    // strings, so "a;" gives one. A null list throws inside the try and is reported like any other
    // failure.
    try {
      Intent sendToIntent =
        new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

      sendToIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses.split(";"));
      sendToIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      sendToIntent.putExtra(Intent.EXTRA_TEXT, message);      
      context.startActivity(sendToIntent);
    } catch (Exception e) {
      reportException(e, context);
    }
  }
  
  // plural is ";" delimited
  public static void sendBlindCopy(Context context,
                                   String emailAddresses,
                                   String subject,
                                   String message) {
    // Same as sendEmailAddresses, except that the split recipients go into EXTRA_BCC instead of
    // EXTRA_EMAIL.
    try {
      Intent sendToIntent =
        new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
      
      sendToIntent.putExtra(Intent.EXTRA_BCC, emailAddresses.split(";"));
      sendToIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      sendToIntent.putExtra(Intent.EXTRA_TEXT, message);      
      context.startActivity(sendToIntent);
    } catch (Exception e) {
      reportException(e, context);
    }
  }
  
  /**
   * Sends an optional stream plus an HTML body through startHtmlIntent, with or without a chooser.
   */
  public static void shareHtmlAttachment(Context context, 
                                         boolean chooser,
                                         String subject,
                                         String html,
                                         Uri fileUri,
                                         String ... recipientsEmailAddresses) {

    Intent intent = new Intent(Intent.ACTION_SEND);

    if (fileUri != null) {
      intent.putExtra(Intent.EXTRA_STREAM, fileUri);
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    startHtmlIntent(intent, context, chooser, subject, html, recipientsEmailAddresses);
  }
  
  /**
   * subject serves as EXTRA_SUBJECT, as EXTRA_TITLE and, when chooser is set, as the chooser's
   * title.
   */
  private static void startHtmlIntent(Intent intent,
                                      Context context,
                                      boolean chooser,
                                      String subject,
                                      String html,
                                      String ... recipientsEmailAddresses) {

    try {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TITLE, subject);

      // With no HTML, no body extra is added, only the type.
      if (html == null) {
        intent.setType("text/message");
      } else {
        // FROM_HTML_MODE_LEGACY exists from API 24; older versions use the one-argument fromHtml.
        final Spanned text = 
          android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N 
            ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);

        // The plain form of the parsed text, with markup removed, is what goes into EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.setType("text/plain");
          
        // EXTRA_HTML_TEXT exists from API 16, so it is added only there and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          intent.putExtra(Intent.EXTRA_HTML_TEXT, text);
        }
      }
      
      // Same recipient rule as startEmailIntent: only a non-empty first address adds EXTRA_EMAIL.
      if (recipientsEmailAddresses != null && recipientsEmailAddresses.length > 0 &&
          !StringUtils.isEmpty(recipientsEmailAddresses[0])) {

        intent.putExtra(Intent.EXTRA_EMAIL, recipientsEmailAddresses);
      }

      context.startActivity(chooser ? Intent.createChooser(intent, subject) : intent); 
    } catch (Exception e) {
      reportException(e, context);
    }
  }

  public static void sendSms(Context context, String phoneNumber, String message) {
    try {
      Intent sendIntent = new Intent(Intent.ACTION_VIEW);

      // The number is appended to smsto: as given. The address and sms_body extras repeat the
      // number and message for SMS apps that read those keys instead.
      sendIntent.setData(Uri.parse("smsto:" + phoneNumber)); 
      sendIntent.putExtra("address", phoneNumber);
      sendIntent.putExtra("sms_body", message);
      context.startActivity(sendIntent);
    } catch (Exception e) {
      reportException(e, context);
    }
  }
  
  /**
   * Passes its arguments on by position, so in shareTextChooser the text becomes EXTRA_SUBJECT and
   * the subject becomes EXTRA_TEXT.
   */
  public static void shareTextRes(Context context, int titleId, String text, String subject) {
    shareTextChooser(context, context.getString(titleId), text, subject);
  }
  
  public static void shareText(Context context, String subject, String text) {
    // subject is used as both the chooser title and EXTRA_SUBJECT, and text becomes EXTRA_TEXT.
    shareTextChooser(context, subject, subject, text);
  }

  /**
   * Puts the third argument in EXTRA_SUBJECT and the fourth in EXTRA_TEXT, whatever their names;
   * the chooser is always shown, titled by title.
   */
  public static void shareTextChooser(Context context, String title, String text, String subject) {
    try {
      Intent sendIntent = new Intent();

      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, text);
      sendIntent.putExtra(Intent.EXTRA_TITLE, title);
      context.startActivity(Intent.createChooser(sendIntent, title));
    } catch (Exception e) {
      reportException(e, context);
    }
  }
  
  /**
   * Builds the label-plus-text message and shows it as a long toast. Logging happens only for a
   * non-empty message, while the toast is attempted in every case.
   */
  public static void reportError(Error error, Context context) {
    String message = errorMessage(context, error);
    if (!StringUtils.isEmpty(message)) {
      logError(message);
      Log.e("Error", message);
    }
    
    showLongToast(context, message);
  }
  
  /**
   * ActivityNotFoundException gets the fixed no-activity text. Any other exception is shown as
   * label plus message, on one line or two depending on API level, as in throwableMessage.
   */
  public static void reportActivityException(Exception e, Activity activity) {
    logException(e);

    if (e instanceof ActivityNotFoundException) {
      showLongToastRes(activity, AppStrings.noActivityFound); 
    } else {
      showLongToast(activity, throwableMessage(activity, e));
    }
  }
  
  /**
   * Unlike reportActivityException, a failure that is not ActivityNotFoundException is shown in a
   * dialog rather than a toast.
   */
  public static void reportException(Exception e, Context context) {
    logException(e);

    try {
      if (e instanceof ActivityNotFoundException) {
        showLongToastRes(context, AppStrings.noActivityFound); 
      } else {
        showErrorDialog(throwableText(e), context);
      }
    } catch (Exception e2) {
      // If showing the toast or dialog itself throws, a toast with the message is tried, but only
      // for an Activity context.
      if (context instanceof Activity) {
        showLongToast(context, throwableText(e));
      }
    }
  }
  
  /**
   * On the main thread the dialog is shown at once; from another thread it is posted to the UI
   * thread. A live Activity runs it through runOnUiThread, and any other context posts it to a
   * Handler on its main looper. Below API 23 isCurrentThreadMain always answers true, so the
   * direct path is taken whatever the thread.
   */
  public static void showErrorDialog(final String message, final Context context) {
    try {
      if (isCurrentThreadMain(context)) {
        new AlertDialog.Builder(context)
          .setTitle(AppStrings.error)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, null)
          .show();
      } else {
        Runnable action = new Runnable() {
          public void run() {
            try {
              new AlertDialog.Builder(context)
                .setTitle(AppStrings.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
            } catch (Exception e) {
              // The posted dialog may fail after this method has returned, so the fallback toast
              // is handled inside the Runnable as well.
              if (context instanceof Activity) {
                showLongToast(context, message);
              }
            }
          }
        };
        
        if (context instanceof Activity && !isActivityGone((Activity) context)) {
          ((Activity) context).runOnUiThread(action);
        } else {
          new Handler(context.getMainLooper()).post(action);
        }
      }
    } catch (Exception e2) {
      if (context instanceof Activity) {
        showLongToast(context, message);
      }
    }
  }

  /**
   * Returns whether a toast was shown or scheduled. A live Activity gets it through runOnUiThread,
   * which runs at once on the UI thread and posts otherwise. A gone Activity or any other context
   * gets the toast directly only on the main thread. From a background thread the method returns
   * false and nothing appears.
   */
  private static boolean showToast(Context context, 
                                   final CharSequence message, 
                                   final int duration) {

    if (context instanceof Activity) {
      final Activity activity = (Activity) context;
      if (!isActivityGone(activity)) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
              Toast.makeText(activity, message, duration).show();
          }
        });
        return true;
      }
    }
    
    if (isMainThread()) {
      Toast.makeText(context, message, duration).show();
      return true;
    }
    
    return false;
  }

  public static boolean showExceptionToast(Context context, Exception e) {
    // A null exception gives a null message through throwableText.
    return showLongToast(context, throwableText(e));
  }
  
  public static boolean showLongToastRes(Context context, int messageId) {
    return showToast(context, context.getString(messageId), Toast.LENGTH_LONG);
  }
  
  public static boolean showLongToast(Context context, CharSequence message) {
    return showToast(context, message, Toast.LENGTH_LONG);
  }
  
  public static boolean showShortToastRes(Context context, int messageId) {
    return showToast(context, context.getString(messageId), Toast.LENGTH_SHORT);
  }
  
  public static boolean showShortToast(Context context, CharSequence message) {
    return showToast(context, message, Toast.LENGTH_SHORT);
  }

  public static void logException(Exception e, Context context) {
    logException(e);
  }

  /**
   * Takes an exception, unlike the private logError that takes plain text, and logs it through
   * logException.
   */
  public static void logError(Exception e) {
    logException(e);
  }

  public static void reportError(Exception e, Context context) {
    // Exception overload of reportError: it goes to reportException, so most failures appear as a
    // dialog, while the Error overload shows a toast.
    reportException(e, context);
  }

  public static void sendEmail(Context context, String emailAddresses, String subject, String message) {
    // The addresses are split on ";" as in sendEmailAddresses.
    sendEmailAddresses(context, emailAddresses, subject, message);
  }

  public static void handleError(Exception e, Activity activity) {
    // Logs the failure and shows it as a long toast through reportActivityException.
    reportActivityException(e, activity);
  }

  public static void handleFatalError(Error error, Activity activity) {
    // The Error is reported as a long toast carrying the error label and its text.
    reportError(error, activity);
  }

  public static boolean showMessage(Context context, int messageId) {
    // Short toast from a string resource; returns whether it was shown or scheduled.
    return showShortToastRes(context, messageId);
  }

  public static boolean showLongMessage(Context context, int messageId) {
    // Long toast from a string resource; returns whether it was shown or scheduled.
    return showLongToastRes(context, messageId);
  }

  /** A short confirmation of a switched state, such as "added to favourites". */
  public static boolean showYesNoToast(Context context, int messageId) {
    // Returns whether the toast was shown or scheduled, as showToast reports it.
    return showShortToastRes(context, messageId);
  }
}
