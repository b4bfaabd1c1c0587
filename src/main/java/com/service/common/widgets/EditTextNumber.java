/*
 * A numeric EditText that notifies a listener once per round of edits. A watcher sets changed;
 * commitChange clears the flag and calls the listener when focus is lost or an editor action
 * fires. The text is not parsed there; getDouble and getInt delegate to AppUtils.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.AppUtils;

public class EditTextNumber extends EditText {
    private Context context;
    private boolean changed;
    private AppUtils.ViewReadyCallback changeListener = null;

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onViewReady(this);
        }
    }

    private void selectContent() {
        selectAll();
    }

    /**
     * Returns true in both branches; it only decides whether the listener is notified.
     */
    private boolean commitChange() {
        if (!changed) {
            return true;
        }
        changed = false;
        notifyChanged();
        return true;
    }

    public void clearText() {
        getText().clear();
        changed = false;
    }


    public boolean isEmpty() {
        return (getText().length() == 0);
    }

    /**
     * String.valueOf writes 3 as "3.0". setText sets changed, so the next commit notifies the
     * listener.
     */
    public void setValue(double value) {
        setText(String.valueOf(value));
    }
    /**
     * Widening keeps the float's binary value: 0.1f shows as "0.10000000149011612".
     */
    public void setValue(float value) {
        setValue((double) value);
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }

    public EditTextNumber(Context ctx, AttributeSet atrs) {
        super(ctx, atrs);

        context = ctx;
        // Any other type, for example number with the signed flag, is replaced by the plain number
        // class.
        if (getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL))  // if not set explicitly, this set the default.
            setInputType(InputType.TYPE_CLASS_NUMBER);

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


        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!commitChange())
                        clearText();
                } else {
                    if (!isEmpty())
                        selectContent();
                }
            }
        });

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                return !commitChange();
            }
        });

        // Empties any text set from XML and starts in the unchanged state.
        clearText();

    }
    public double getDouble() {
        return AppUtils.getDoubleText(this);
    }
    /**
     * Narrows the parsed double, so precision beyond float is lost.
     */
    public float getFloat() {
        return (float)getDouble();
    }

    public int getInt() {
        return AppUtils.getIntText(this);
    }

    public void setOnChangedListener(AppUtils.ViewReadyCallback listener) {
        changeListener = listener;
    }

}
