/*
 * An EditText for a time of day that normalises typed text through DateUtils.parseTime when it
 * loses focus, on editor actions and during validation. A watcher sets changed on each edit.
 * normalizeText parses only while that flag is set; it then writes the parsed form back, clears
 * the flag and notifies the listener. Text that fails to parse is cleared on focus loss.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.DateUtils;

import app.util.StringUtils;

import app.cursorlist.StringIds;

public class EditTextHour extends EditText {
    AppUtils.ViewReadyCallback changeListener = null;
    private Context context;
    private boolean changed;

    private void notifyChanged() {
         if (changeListener != null) {
            changeListener.onViewReady(this);
        }
    }

    private void selectContent() {
        selectAll();
    }

    public void clearText() {
        getText().clear();
        changed = false;
    }

    /**
     * A null parse is acceptable only for empty text. setText fires the watcher again, which is
     * why changed is cleared after it.
     */
    public boolean normalizeText() {
        if (!changed) {
            return true;
        }
        String val = DateUtils.parseTime(getText().toString(),context);
        if (val == null) {
            return StringUtils.isEditTextEmpty(this);
        }
        setText(val);
        changed = false;
        notifyChanged();
        return true;
    }

    /**
     * Invalid text gives errorInvalid. Empty text gives errorRequired only when requiredField is
     * true.
     */
    public boolean validate(boolean scroll, boolean requiredField) {
        if (!normalizeText()) {
            setError(context.getString(StringIds.errorInvalid));
            if (scroll) requestFocus();
            return false;
        }
        if (isEmpty()) {
            if (requiredField) {
                setError(context.getString(StringIds.errorRequired));
                if (scroll) requestFocus();
                return false;
            }
            setError(null);// clear error.
        } else {
            setError(null);
            return true;
        }
        return true;
    }

    public boolean isEmpty() {
        return StringUtils.isEditTextEmpty(this);
    }

    public EditTextHour(Context ctx, AttributeSet atrs) {
        super(ctx, atrs);

        context = ctx;


        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                changed = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Leaving the field clears text that does not parse; entering it selects non-empty text
        // for replacement.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!normalizeText())
                        clearText();
                } else {
                    if (!isEmpty())
                        selectContent();
                }
            }
        });

        // Unparsable text consumes the editor action, so the default next-field handling does not
        // run.
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                EditTextHour view = EditTextHour.this;
                return !view.normalizeText();
            }
        });

        // Empties any text set from XML and starts in the unchanged state.
        clearText();
    }

    public void setOnChangedListener(AppUtils.ViewReadyCallback listener) {
        changeListener = listener;
    }
}
