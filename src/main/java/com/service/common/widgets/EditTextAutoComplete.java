/*
 * A compound field that pairs an AutoCompleteTextView with an image button and tracks both the
 * typed text and a selected row id. The constructor inflates the layout, finds both children and
 * applies the XML attributes. It then installs the listeners: losing focus runs the validator, and
 * each edit sets textChanged and switches the button icon between the select and more-options
 * drawables. A button click goes straight to the search listener when the text is empty; otherwise
 * it opens a popup with select, select-other and clear items. setRowId and setText reset the
 * change flags, while updateRowId and user edits set them. saveState and restoreState carry all
 * three values through a Bundle.
 */
package com.service.common.widgets;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.service.common.AppUtils;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.cursorlist.ColorRes;
import app.cursorlist.DrawableRes;
import app.cursorlist.IdRes;
import app.cursorlist.LayoutRes;
import app.cursorlist.PopupMenuHelper;
import app.cursorlist.StringIds;
import app.cursorlist.StyleIds;
import app.cursorlist.StyleableRes;

public class EditTextAutoComplete extends RelativeLayout {

    public AutoCompleteTextView autoCompleteText;

    private ImageButton button;
    public Context context;

    /**
     * Records whether the text was empty at the last icon update, and getImageResource reads it to
     * pick the drawable; it starts as true, so the first non-empty edit swaps the icon.
     */
    private boolean emptyText = true;
    /**
     * Also controls the popup: when it is null the select-other item is hidden.
     */
    private View.OnLongClickListener longClickListener = null;
    /**
     * Runs through invokeClickSearch, both from a click on empty text and from the popup's select
     * item.
     */
    private View.OnClickListener clickListener = null;

    /**
     * 0 means no selection: validateSelection and validateId treat 0 as missing, and hasRowId
     * needs a positive value.
     */
    private long rowId = 0;
    /**
     * Set only by updateRowId when the id really changes; setRowId clears it.
     */
    public boolean rowIdChanged = false;
    /**
     * The watcher sets this on every edit, including edits made by setText and clearText, so those
     * methods reset it afterwards.
     */
    public boolean textChanged;
    private AutoCompleteTextView.Validator validator;


    /**
     * Each key gets getId() appended so several instances can share one Bundle, for example
     * "Id_42" for view id 42.
     */
    private final String idKey = "Id_";
    private final String textKey = "Text_";
    private final String changedKey = "Changed_";


    /**
     * Setting "" fires the watcher, which switches the icon to select and sets textChanged;
     * resetting the flag afterwards makes validateIfChanged skip this field.
     */
    public void clearText() {
        autoCompleteText.setText("");
        textChanged = false;
    }


    /**
     * Runs the validator first, because it may rewrite or clear the text, and then checks only for
     * empty text, not rowId. On failure it shows errorRequired and can take focus.
     */
    public boolean validateRequired(boolean scroll) {
        autoCompleteText.performValidation(); // force validation.
        if (StringUtils.isEditTextEmpty(autoCompleteText)) {
            setError(context.getString(StringIds.errorRequired));
            if (scroll) {
                requestFocus();
            }
            return false;
        }
        setError(null);
        return true;
    }

    public boolean validateSelected(boolean scroll) {
        return validateSelection(scroll, getRowId());
    }

    /**
     * Fails only when text is present but no row is selected. Id 0 with "abc" gives errorInvalid,
     * while id 0 with empty text passes, so an optional field may stay blank.
     */
    public boolean validateSelection(boolean scroll, long id) {
        if (id == 0 && !StringUtils.isEditTextEmpty(autoCompleteText)) {
            setError(context.getString(StringIds.errorInvalid));
            if (scroll) {
                requestFocus();
            }
            return false;
        }
        setError(null);
        return true;
    }

    public boolean validateIdRequired(boolean scroll) {
        return validateId(scroll, getRowId());
    }

    /**
     * Fails on id 0 whatever the text holds.
     */
    public boolean validateId(boolean scroll, long id) {
        if (id == 0) {
            setError(context.getString(StringIds.errorRequired));
            if (scroll) {
                requestFocus();
            }
            return false;
        }
        setError(null);
        return true;
    }

    /**
     * Marks a change only on a real difference: going from 5 to 5 leaves rowIdChanged as it was.
     */
    public void updateRowId(long id) {
        if (rowId != id) {
            rowId = id;
            rowIdChanged = true;
        }
    }

    public void clearRowId() {
        updateRowId(0);
    }

    /**
     * Negative ids count as no row here, although validateId rejects only 0.
     */
    public boolean hasRowId() {
        return rowId > 0;
    }

    private int getImageResource() {
        return emptyText ? DrawableRes.icSelect : DrawableRes.icMoreOptions;
    }

    /**
     * Reloads the drawable only when emptiness flips, so typing more characters into non-empty
     * text does not touch the button.
     */
    private void setBtnIcon(boolean isEmpty) {
        if (emptyText != isEmpty) {
            emptyText = isEmpty;
            button.setImageResource(getImageResource());
        }
    }

    /**
     * The text view runs this validator from performValidation, which the focus listener,
     * validateRequired and validateIfChanged trigger.
     */
    public void setValidator(AutoCompleteTextView.Validator validator) {
        this.validator = validator;
        autoCompleteText.setValidator(validator);
    }

    /**
     * Focus lookups go to the inner text view, so the error display and requestFocus act on the
     * field itself.
     */
    @Override
    public View findFocus() {
        return autoCompleteText.findFocus();
    }

    /**
     * Parent layouts align on the text's baseline instead of the RelativeLayout's.
     */
    @Override
    public int getBaseline() {
        return autoCompleteText.getBaseline();
    }

    /**
     * The order matters. setRowId clears rowIdChanged, so the saved flag is applied after it.
     * setText comes last to reset textChanged and close the dropdown. A missing id key gives 0.
     */
    public void restoreState(Bundle savedInstanceState) {
        setRowId(savedInstanceState.getLong(idKey + getId(), 0));
        rowIdChanged = savedInstanceState.getBoolean(changedKey + getId(), false);
        setText(savedInstanceState.getString(textKey + getId()));
    }

    public void saveState(Bundle outState) {
        outState.putLong(idKey + getId(), getRowId());
        outState.putBoolean(changedKey + getId(), rowIdChanged);
        outState.putString(textKey + getId(), getText().toString());
    }

    public void validateIfChanged() {
        if (textChanged) {
            autoCompleteText.performValidation();
        }
    }

    public void invokeClickSearch() {
        if (clickListener != null) {
            clickListener.onClick(button);
        }
    }

    public CharSequence getHint() {
        return autoCompleteText.getHint();
    }

    /**
     * Tells the newly attached adapter to refresh, so current cursor data is used for suggestions.
     */
    public void setAdapter(SimpleCursorAdapter adapter) {
        autoCompleteText.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void setHint(int resId) {
        autoCompleteText.setHint(resId);
    }

    public void setHint(CharSequence hint) {
        autoCompleteText.setHint(hint);
    }

    public long getRowId() {
        return rowId;
    }

    public CharSequence getText() {
        return autoCompleteText.getText();
    }

    public EditText getTextView() {
        return autoCompleteText;
    }

    @Override
    public boolean isEnabled() {
        return autoCompleteText.isEnabled();
    }

    /**
     * Recolours the hint and the text, then re-tints the icon that emptyText currently selects, so
     * the button keeps matching the text state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        autoCompleteText.setEnabled(enabled);

        int color = enabled ? ColorRes.hintEnabled : ColorRes.hintDisabled;
        autoCompleteText.setHintTextColor(AppUtils.getColorCompat(context, color));
        color = enabled ? ColorRes.textEnabled : ColorRes.textDisabled;
        autoCompleteText.setTextColor(AppUtils.getColorCompat(context, color));

        button.setEnabled(enabled);
        button.setImageDrawable(AppUtils.getIconDrawable(context,getImageResource(),enabled));
    }

    public void setError(CharSequence error) {
        autoCompleteText.setError(error);
    }

    public void setInputType(int type) {
        autoCompleteText.setInputType(type);
    }

    /**
     * Replaces the button's click handler. Empty text calls the listener directly; otherwise a new
     * popup menu anchored to the button's end is built on each click.
     */
    public void setOnClickSearchListener(View.OnClickListener listener) {
        clickListener = listener;
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isCharSequenceEmpty(autoCompleteText.getText())) {

                    invokeClickSearch();
                } else {
                    PopupMenuHelper popupMenu = new PopupMenuHelper(context, button, StyleIds.menuSearchOptions, Gravity.END);

                    // The select-other item calls longClickListener directly, so it is hidden when
                    // no long-click listener is set.
                    if (longClickListener == null) {
                        popupMenu.getMenu().findItem(IdRes.mnuSelectOther).setVisible(false);
                    } else {
                        // The title is formatted with an empty argument.
                        popupMenu.getMenu().findItem(IdRes.mnuSelectOther).setTitle(context.getString(StringIds.selectOther, ""));
                    }
                    popupMenu.setMenuItemClickListener(new PopupMenuHelper.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Any exception thrown by a listener is reported instead of escaping
                            // the menu callback.
                            try {
                                int id = item.getItemId();

                                if (id == IdRes.mnuSelect) {

                                    invokeClickSearch();
                                } else if (id == IdRes.mnuSelectOther) {
                                    longClickListener.onLongClick(button);
                                } else if (id == IdRes.mnuClear) {
                                    // Clearing through the Editable fires the watcher, which sets
                                    // textChanged and restores the select icon; rowId is left as
                                    // it was.
                                    autoCompleteText.getText().clear();
                                }
                            } catch (Exception e) {
                                AppMessenger.reportException(e, context);
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        autoCompleteText.setOnItemClickListener(listener);
    }

    /**
     * The listener is also stored for the popup's select-other item.
     */
    public void setOnLongClickSearchListener(final View.OnLongClickListener listener) {
        longClickListener = listener;
        // The long press is consumed, so the button's click does not follow it.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onLongClick(v);
                return true;
            }
        });
    }

    public EditTextAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        LayoutInflater.from(context).inflate(LayoutRes.editTextAutoComplete, this, true);

        autoCompleteText = findViewById(IdRes.txtAutoComplete);
        button = findViewById(IdRes.btnSearch);

        // Suggestions appear after the first typed character.
        autoCompleteText.setThreshold(1);


        // The validator runs each time the user leaves the field.
        autoCompleteText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    ((AutoCompleteTextView) view).performValidation();
                }
            }
        });

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.EditTextAuto);


            // When no inputType attribute is given, the inflated field keeps its own input type.
            autoCompleteText.setInputType(a.getInt(StyleableRes.EditTextAuto_android_inputType, autoCompleteText.getInputType()));
            // A missing hintText attribute yields null, which clears the hint.
            autoCompleteText.setHint(a.getString(StyleableRes.EditTextAuto_hintText));
            // The field is disabled only when the attribute is explicitly false; a missing
            // attribute keeps it enabled.
            if (!a.getBoolean(StyleableRes.EditTextAuto_android_enabled, true)) {
                setEnabled(false);
            }

            a.recycle();

        }


        autoCompleteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The icon follows emptiness after every edit, whether typed or set in code.
                setBtnIcon(StringUtils.isCharSequenceEmpty(autoCompleteText.getText()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textChanged = true;
            }
        });

    }

    /**
     * Unlike updateRowId, this assigns the id without marking a change, which suits loading an
     * existing value.
     */
    public void setRowId(long rowId) {
        this.rowId = rowId;
        rowIdChanged = false;
    }

    /**
     * The new text fires the watcher and may open the suggestion dropdown; closing it and clearing
     * textChanged makes text set in code look unedited.
     */
    public void setText(CharSequence cs) {
        autoCompleteText.setText(cs);
        autoCompleteText.dismissDropDown();
        textChanged = false;
    }
}
