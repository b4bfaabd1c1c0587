/*
 * A TextView that shows a labelled contact value and acts on it. setEmail or setPhone records
 * which kind the value is, then shows it with its label or hides the view when the value is empty.
 * A tap opens the email sender or the phone dialler with the stored value, and a long press copies
 * it to the clipboard under its label. The listeners are installed once in the constructor and
 * read the three fields when the event fires, so they act on the latest value given to
 * setLabelAndValue.
 */
package com.service.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.service.common.AppUtils;

import app.util.AppMessenger;
import app.util.StringUtils;

@SuppressLint("AppCompatCustomView")
public class TextViewContact extends TextView {

    /**
     * Read by both listeners when they fire; it is written only by setLabelAndValue.
     */
    private String contactValue;
    private String contactLabel;
    /**
     * Chooses email or dialling on tap; setEmail and setPhone set it before showing the value.
     */
    private boolean isEmail;

    /**
     * Shows the value with its label, or hides the view when the value is empty.
     * @return true if some text is shown.
     */
    private boolean showValue(String value, int labelRes) {
        // GONE removes the view from layout entirely, so an empty contact leaves no gap.
        if (StringUtils.isEmpty(value)) {
            setVisibility(View.GONE);
            setText("");
            return false;
        }
        setVisibility(View.VISIBLE);
        setLabelResource(labelRes, value);
        return true;
    }

    public void setLabelResource(int labelRes, String value) {
        setLabelAndValue(getContext().getString(labelRes), value);
    }

    public void setLabelAndValue(String label, String value) {
        contactValue = value;
        contactLabel = label;
        // The shown text is built from label and value by StringUtils.joinWithSuffix, while the
        // raw value is kept apart for the listeners.
        setText(StringUtils.joinWithSuffix(getContext(), label, value));
    }

    public boolean setEmail(String value, int labelRes) {
        isEmail = true;
        return showValue(value, labelRes);
    }

    public boolean setPhone(String value, int labelRes) {
        isEmail = false;
        return showValue(value, labelRes);
    }

    public TextViewContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        setListener(context);
    }

    private void setListener(final Context context) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without a stored value a tap does nothing.
                    if (!StringUtils.isEmpty(contactValue)) {
                        if (isEmail) {
                            AppMessenger.sendEmail(context, contactValue);
                        } else {
                            Intent intentCall = new Intent(Intent.ACTION_DIAL);
                            // ACTION_DIAL with a "tel:" URI opens the dialler with the number
                            // filled in but does not place the call.
                            intentCall.setData(Uri.parse("tel:".concat(contactValue)));
                            context.startActivity(intentCall);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, such as no app able to handle the intent, is reported instead
                    // of propagating out of the click handler.
                    AppMessenger.reportException(ex, context);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The result of the copy is returned to the system as whether the long press was
                // consumed.
                return AppUtils.copyToClipboard(context, contactLabel, contactValue);
            }
        });
    }
}
