/*
 * A compound date field: an EditText plus a button, backed by a SimpleDate stored in date.
 * parseText reads the typed text only while the watcher-set textChanged flag is on, and it runs on
 * focus loss, editor actions, button clicks, getDate and validate. refreshText writes the
 * formatted date, clears the flag, clears any error and notifies the change listener. The button
 * opens a date picker seeded with the current date or today, and a long press clears the date.
 * State is saved and restored through SimpleDate's own Bundle methods, under an optional key
 * suffix.
 */
package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.preferences.LanguagePreference;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.cursorlist.DrawableRes;
import app.cursorlist.IdRes;
import app.cursorlist.LayoutRes;
import app.cursorlist.StringIds;
import app.cursorlist.StyleableRes;

public class EditTextDate extends RelativeLayout {
    private EditText textField;
    private ImageButton button;
    private Context context;
    /**
     * The constructor calls clearDate, so this holds a date once construction completes;
     * isEmptyDate still checks for null.
     */
    private DateUtils.SimpleDate date;
    private boolean textChanged;
    private AppUtils.ViewReadyCallback changeListener = null;

    private int savedId;


    /**
     * The picker opens on today when no date is set.
     */
    private DateUtils.SimpleDate getDateOrNow() {
        return isEmptyDate() ? DateUtils.today() : date;
    }

    private void notifyChanged() {
        setError(null);
        if (changeListener != null) {
            changeListener.onViewReady(this);
        }

    }

    /**
     * setText fires the watcher, so textChanged is reset afterwards; otherwise the next parseText
     * would parse the formatted text again.
     */
    private void refreshText() {
        textField.setText(date.formatDate(context));
        textChanged = false;
        notifyChanged();
    }

    /**
     * Selects the day portion of slash-separated three-part text, found through the locale's date
     * order. With order m,d,y and "03/14/2024", 'm' adds 3 to start, then 'd' stops the loop and
     * selects characters 3 to 5, which is "14". If the order has no 'd', nothing is selected.
     * Failures are reported.
     */
    private void selectDatePart() {
        try {
            char[] fmt = LanguagePreference.getDateFormatOrder(context);
            if (fmt.length == 3) {
                String[] parts = textField.getText().toString().split("/");
                if (parts.length == 3) {

                    int start = 0;
                    int i;
                    for (i = 0; i < 3; i++) {
                        if (fmt[i] == 'd') {// day piece
                            break;
                        }
                        start += (parts[i].length() + 1);
                    }
                    if (i < 3) {
                        textField.setSelection(start, start + parts[i].length());
                    }
                }
            }
        } catch (Exception ex) {
            AppMessenger.reportException(ex, context);
        }
    }

    /**
     * Returns true at once when nothing was typed since the last refresh. An unset result is valid
     * only if the text is empty. Either way, date already holds the new value before the checks.
     */
    private boolean parseText() {

        if (!textChanged) {
            return true;
        }
        DateUtils.SimpleDate val = new DateUtils.SimpleDate(textField.getText().toString(),context);
        // Reformats only when the parsed value differs from the previous date, so a new typed date
        // is normalised to the canonical format and listeners are notified.
        boolean same = !val.differsFrom(date);
        date = val;
        if (date.isUnset()) {
            return StringUtils.isEditTextEmpty(textField);
        }
        // The month is zero-based, as the picker supplies it, so day 15, month 1, year 2024
        // passes. Day 31 passes for any month.
        if ((date.day >= 1 && date.day <= 31) && (date.month >= 0 && date.month <= 11) && (date.year >= 0 && date.year <= 9999)) {
            if (!same) {
                refreshText();
            }
            return true;
        }
        return false;
    }

    /**
     * Installs an unset date and notifies the listener through refreshText.
     */
    public void clearDate() {
        date = new DateUtils.SimpleDate();
        refreshText();
    }

    /**
     * Text that fails to parse is discarded and an unset date is returned in its place.
     */
    public DateUtils.SimpleDate getDate() {
        if (!parseText())
            clearDate();
            
        return date;
    }

    public void saveState(Bundle savedInstanceState) {
        saveState(savedInstanceState, "");
    }

    /**
     * The suffix lets several date fields share one Bundle; restoreState has to use the same
     * suffix.
     */
    public void saveState(Bundle savedInstanceState, String suffix) {
        date.saveToBundle(savedInstanceState, suffix);
    }

    /**
     * Invalid text gives errorInvalid. An empty date gives errorRequired only when requiredField
     * is true; otherwise it passes with the error cleared.
     */
    public boolean validate(boolean scroll, boolean requiredField) {
        if (!parseText()) {
            setError(context.getString(StringIds.errorInvalid));
            if (scroll) requestFocus();
            return false;
        }
        if (isEmptyDate()) {
            if (requiredField) {
                setError(context.getString(StringIds.errorRequired));
                if (scroll) requestFocus();
                return false;
            }
            setError(null);
        } else {
            setError(null);
            return true;
        }
        return true;
    }

    public boolean isEmptyDate() {
        return (date == null || date.isUnset());
    }

    /**
     * Uses the empty suffix, matching saveState(Bundle).
     */
    public void setDate(Bundle savedInstanceState) {
        restoreState(savedInstanceState,"");
    }

    /**
     * The focus listener also selects the day part when the field gains focus with a date set.
     */
    public void focusDatePart() {
        selectDatePart();
        requestFocus();
    }

    public void restoreState(Bundle savedInstanceState, String suffix) {
        date = new DateUtils.SimpleDate(savedInstanceState,suffix);
        refreshText();
    }

    /**
     * If the layout lacks the text field, construction stops early, leaving context unset and the
     * button without listeners.
     */
    public EditTextDate(Context ctx, AttributeSet atrs) {
        super(ctx, atrs);

        LayoutInflater.from(ctx).inflate(LayoutRes.editTextDate, this, true);
        textField = findViewById(IdRes.txtDate);
        button = findViewById(IdRes.btnDate);

        if (textField == null)
            return;
        if (atrs != null) {
            // Reuses the autocomplete field's styleable but reads only the hint.
            TypedArray a = ctx.obtainStyledAttributes(atrs, StyleableRes.EditTextAuto);
            textField.setHint(a.getString(StyleableRes.EditTextAuto_hintText));
            a.recycle();

        }
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                textChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Leaving the field discards text that does not parse; entering it selects the day part
        // for quick replacement.
        textField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!parseText()) {
                        clearDate();
                    }
                } else {
                    if (!isEmptyDate())
                        selectDatePart();
                }
            }
        });
        // Invalid text consumes the editor action, so the default handling, such as moving to the
        // next field, does not run.
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                EditTextDate editTextDate = EditTextDate.this;
                return !editTextDate.parseText();
            }
        });

        // context must be set before clearDate, because refreshText formats the date with it.
        context = ctx;
        savedId = getId();
        clearDate();
        button.setOnClickListener(new OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // Invalid text is dropped first, so the picker starts
                                          // from today instead of from a bad value.
                                          if (!parseText()) clearDate();
                                          DateUtils.showDatePicker(context, new DatePickerDialog.OnDateSetListener() {
                                                      @Override
                                                      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                                          date = new DateUtils.SimpleDate(year, monthOfYear, dayOfMonth);
                                                          refreshText();
                                                      }
                                                  }, getDateOrNow()
                                          );
                                      }
                                  }
        );

        // Clears the date and returns focus to the text; returning true keeps a click from
        // following.
        button.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                clearDate();
                textField.requestFocus();

                return true;
            }


        });
    }

    public void setToday() {
        date = DateUtils.today();
        refreshText();
    }

    public void setDate(DateUtils.SimpleDate val) {
        date = val;
        refreshText();
    }

    public void setDate(Long ticks) {
        date = new DateUtils.SimpleDate(ticks);
        refreshText();
    }

    /**
     * The text change sets textChanged, so parseText really parses; its result is ignored.
     */
    public void setDate(String value) {
        textField.setText(value);
        parseText();
    }

    @Override
    public int getBaseline() {
        // Without a text field, the bottom edge is used as the baseline.
        if (textField == null) return getTop() + getHeight();
        return textField.getBaseline();
    }

    @Override
    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
        button.setEnabled(enabled);
        button.setImageDrawable(AppUtils.getIconDrawable(context,DrawableRes.icSelect,enabled));
    }

    public void setError(CharSequence error) {
        textField.setError(error);
    }


    public void setOnChangedListener(AppUtils.ViewReadyCallback listener) {
        changeListener = listener;
    }

    /**
     * Returns the raw text, which may not have been parsed yet.
     */
    @Override
    public String toString() {
        return textField.getText().toString();
    }
}
