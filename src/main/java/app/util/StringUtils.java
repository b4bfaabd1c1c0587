/*
 * Provides null-tolerant string helpers for empty checks, comparisons, joining and labelling, many
 * of which read Android string resources through a Context. The join helpers funnel into
 * joinNonEmpty, which places a separator only between two non-empty parts. joinWithSuffix and the
 * appendSuffix family add the label suffix resource. The view helpers rewrite a TextView's text in
 * place by appending that suffix.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public abstract class StringUtils {
  /**
   * The view must not be null; its text is checked through isCharSequenceEmpty.
   */
  public static boolean isEditTextEmpty(EditText editText) {
    return isCharSequenceEmpty(editText.getText());
  }
  
  public static boolean isTextViewEmpty(TextView editText) {
    return isCharSequenceEmpty(editText.getText());
  }
  
  public static boolean isCharSequenceEmpty(CharSequence sequence) {
    // Unlike isEmpty, a null sequence throws, since toString is called on it.
    return isEmpty(sequence.toString());
  }
  
  public static boolean isEmpty(String v) {
    return v == null || v.length() == 0;
  }
  
  /**
   * Null sorts lowest. A null v is never greater, even than a null v2, and any non-null v beats a
   * null v2. Otherwise strings compare by UTF-16 code units, so "b" is greater than "a" but "B" is
   * not.
   */
  public static boolean isGreater(String v, String v2) {
    if (v == null) {
      return false;
    } else if (v2 == null) {
      return true;
    }
    return v.compareTo(v2) > 0;
  }

  /**
   * Accepts one optional leading minus, digits and at most one dot after trimming, so "-3.5"
   * passes while "1.2.3", "+5" and "1e3" fail. Character.isDigit also accepts non-ASCII digits.
   */
  public static boolean isNumeric(String value) {
    if (isEmpty(value)) {
      return false;
    }
    
    value = value.trim();
    if (value.startsWith("-")) {
      value = value.substring(1);
    }

    boolean decimal = false;
    for (char c : value.toCharArray()) {
      if (c == '.') {
        if (decimal) {
          return false;
        }
        
        decimal = true;
      } else if (!Character.isDigit(c)) {
        return false;
      }
    }

    return true;
  }

  /**
   * A null argument yields the other one. On equal strings v is returned, and max("b", "a") gives
   * "b".
   */
  public static String max(String v, String v2) {
    if (v == null) {
      return v2;
    } else if (v2 == null) {
      return v;
    } else if (v.compareTo(v2) < 0) {
      return v2;
    }

    return v;
  }

  /**
   * On equal strings v2 is returned, the mirror of max; both null gives null.
   */
  public static String min(String v, String v2) {
    if (v == null) {
      return v2;
    } else if (v2 == null) {
      return v;
    } else if (v.compareTo(v2) < 0) {
      return v;
    }

    return v2;
  }

  public static final String withEllipsis(Context context, int resourceId) {
    // Appends the single ellipsis character U+2026, not three dots.
    return context.getString(resourceId).concat("\u2026");
  }
  
  public static final String appendSuffixRes(Context context, int resourceId) {
    return appendSuffix(context, context.getString(resourceId));
  }
  
  public static final String appendSuffix(Context context, String text) {
    // A null text gives "" rather than the suffix alone.
    if (text == null) {
      return "";
    }
    
    return text.concat(context.getString(AppStrings.labelSuffix));
  }
  
  public static final void appendSuffixToView(Context context , TextView textView) {
    // A null view, such as one whose id findViewById did not find, is skipped. The suffix is
    // appended on every call, so two calls add it twice.
    if (textView != null) {
      textView.setText(
        textView.getText().toString().concat(context.getString(AppStrings.labelSuffix)));
    }
  }

  public static final void appendSuffixToViews(Activity activity, int ... ids) {
    for (int id : ids) {
      appendSuffixToView(activity, activity.<TextView>findViewById(id));
    }
  }
  
  /**
   * Ids are looked up inside itemView, such as a list row, rather than in a whole activity.
   */
  public static final void appendSuffixToViewIds(Context context, View itemView, int ... ids) {
    for (int id : ids) {
      appendSuffixToView(context, itemView.<TextView>findViewById(id));
    }
  }
  
  public static boolean equalsNullSafe(String a, String b) {
    // Two nulls count as equal.
    if (a == null) {
      return b == null;
    } else if (b == null) {
      return false;
    }
    
    return a.equals(b);
  }  
  
  /**
   * Upper-cases only the first character, using the default locale, and leaves the rest as is:
   * "hello World" becomes "Hello World".
   */
  public static String capitalize(String word) {
    if (StringUtils.isEmpty(word)) {
      return word;
    }
    
    return word.substring(0, 1).toUpperCase().concat(word.substring(1));
  }
  
  public static String parenthesize(String s) {
    // A null s gives "(null)" through string concatenation.
    return "(" + s + ")";
  }
  
  public static final String appendSuffixSpacedRes(Context context, int resourceId) {
    return appendSuffixSpaced(context, context.getString(resourceId));
  }
  
  public static String joinResources(Context context, int firstId, int secondId) {
    return joinResourceText(context, firstId, context.getString(secondId));
  }
  
  public static String joinResourceText(Context context, int resourceId, String value) {
    return joinWithSuffix(context, context.getString(resourceId), value);
  }
  
  public static String appendSuffixSpaced(Context context, String text) {
    // A null text throws, since StringBuilder does not accept a null String.
    return new StringBuilder(text).append(context.getString(AppStrings.labelSuffix)).append(" ").toString();
  }

  /**
   * Builds concept, the label suffix, a space, then details. When one side is empty the other is
   * returned alone with no suffix, so two empty sides return details, which may be null.
   */
  public static final String joinWithSuffix(Context context, 
                                            String concept, 
                                            String details) {

    if (isEmpty(concept)) {
      return details;
    } else if (isEmpty(details)) {
      return concept;
    }

    return new StringBuilder(concept)
      .append(context.getString(AppStrings.labelSuffix))
      .append(" ")
      .append(details)
      .toString();
  }
  
  /**
   * The result is never null. ("a", ", ", "b") gives "a, b", ("a", ", ", null) gives "a", and two
   * empty parts give "".
   */
  public static String joinNonEmpty(String first, 
                                    String separator,
                                    String second) {

    boolean firstEmpty = isEmpty(first);
    boolean secondEmpty = isEmpty(second);
    StringBuilder builder = new StringBuilder();
    
    if (!firstEmpty) {
      builder.append(first);
    }
    
    if (!firstEmpty && !secondEmpty) {
      builder.append(separator);
    }
    
    if (!secondEmpty) {
      builder.append(second);
    }

    return builder.toString();
  }
  
  public static String joinWithBullet(String a, String b) {
    return joinNonEmpty(a, " \u2022 ", b);
  }

  /**
   * Unlike joinLines, every resource is kept, even an empty one, each after a newline.
   */
  public static String joinResourceLines(Context context, int firstId, int ... secondIds) {
    StringBuilder builder = new StringBuilder(context.getString(firstId));

    for (int id : secondIds) {
      builder.append("\n").append(context.getString(id));
    }

    return builder.toString();
  }

  public static String joinLines(String a, String b) {
    return joinNonEmpty(a, "\n", b);
  }
  
  public static String joinLinesAll(String first, String second, String ... others) {
    StringBuilder builder = new StringBuilder(joinLines(first, second));
    for (String line : others) {
      // Extra lines are added only when non-empty, each after a newline.
      if (!isEmpty(line)) {
        builder.append("\n").append(line);
      }
    }

    return builder.toString();
  }

  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  /**
   * ("Milk", "2") gives "Milk (2)". With an empty first part the second is returned bare, without
   * parentheses, and may be null.
   */
  public static String appendParenthesized(String appendeeText, String parenthesizeText) {
    if (!isEmpty(appendeeText) && !isEmpty(parenthesizeText)) {
      return appendeeText.concat(" (").concat(parenthesizeText).concat(")");
    } else if (!isEmpty(appendeeText)) {
      return appendeeText;
    }
    return parenthesizeText;
  }
  
  public static String joinWithLabel(Context context, String label, String second) {
    // The separator is the label suffix plus a space, dropped when either part is empty.
    return joinNonEmpty(label, context.getString(AppStrings.labelSuffix).concat(" "), second);
  }

  /**
   * Joins the resources with single spaces and does not check for empty ones.
   */
  public static String joinResourcesSpaced(Context context, int firstId, int ... secondIds) {
    StringBuilder builder = new StringBuilder(context.getString(firstId));
    for (int id : secondIds) {
      builder.append(" ").append(context.getString(id));
    }

    return builder.toString();
  }

  public static String joinWithSpace(String a, String b) {
    return joinNonEmpty(a, " ", b);
  }

  public static boolean isNullOrEmpty(String s) {
    return isEmpty(s);
  }

  public static boolean areEqual(String a, String b) {
    return equalsNullSafe(a, b);
  }

  public static boolean equalsNullable(String a, String b) {
    return equalsNullSafe(a, b);
  }

  /** Trimmed text; null becomes "". */
  public static String normalize(String s) {
    return nullToEmpty(s).trim();
  }

  /** The separator appears only between two non-empty parts. */
  public static String join(String a, String separator, String b) {
    return joinNonEmpty(a, separator, b);
  }

  public static String join(String a, String b) {
    return joinWithSpace(a, b);
  }

  /** a followed by b, where either may be null. */
  public static String concatNullable(String a, String b) {
    // Both null gives null.
    return a == null ? b : b == null ? a : a.concat(b);
  }

  public static String getString(Context context, int resourceId) {
    return context.getString(resourceId);
  }

  public static String getResourceText(Context context, int resourceId) {
    // getText may carry styling spans; toString keeps only the characters.
    return context.getText(resourceId).toString();
  }

  public static String formatWith(Context context, int formatId, String value) {
    // value fills the format argument of the resource string.
    return context.getString(formatId, value);
  }

  public static String formatString(Context context, int formatId, String value) {
    return formatWith(context, formatId, value);
  }

  /** The date first, for example "05/01/2025 \u2022 Bible reading". */
  public static String withDate(Context context, String text, String dateText) {
    // An empty date leaves only the text, with no bullet.
    return joinWithBullet(dateText, text);
  }

  /** Each resource on its own line. */
  public static String formatMessage(Context context, int firstId, int ... otherIds) {
    return joinResourceLines(context, firstId, otherIds);
  }

  public static String formatDateTimeText(String format, String dateTime) {
    // Uses the default locale; a format needing more than one argument throws
    // MissingFormatArgumentException.
    return String.format(format, dateTime);
  }
}
