package com.service.meetingschedule;

import android.app.Activity;

import com.service.pdf.PdfFormFiller;

import java.util.Locale;

/**
 * Names the date fields of the S-99 form, one per talk number and year column (0 to 5). A form
 * without the first of them is not recognized and is reported, as ScheduleLabels does.
 */
public class S99FieldMapper
{
    /**
     * The format takes the talk number first and the one-based year column second.
     */
    private final String pattern;
    private final boolean errors;

    public S99FieldMapper(Activity activity, PdfFormFiller filler)
    {
        pattern = activity.getString(R.string.s99_date_field);
        // Talk 1 in year column 0 is the probe field; a form without it counts as not an S-99
        // form.
        errors = !filler.hasField(fieldName(0, 1));
        if (errors)
            filler.reportProblem();
    }

    public boolean hasErrors() { return errors; }

    public String fieldName(int yearNumber, int talkNumber)
    {
        // With yearNumber 0 and talkNumber 3 this formats the pattern with (3, 1).
        return String.format(Locale.US, pattern, talkNumber, yearNumber + 1);
    }
}
