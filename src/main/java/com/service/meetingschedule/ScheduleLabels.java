/*
 * Gives the display labels for schedule headings and lettered slots, which are worded differently
 * across PDF form layouts. The constructor probes the form with PdfFormFiller.hasField, using
 * selected label strings in a fixed order, and stores the first matching ScheduleVersion. Each
 * getter then switches on that version to pick a string resource id and resolves it through the
 * activity. Unlike ScheduleLabelArrays, detection here can yield en2019 and never yields br2019,
 * so a br2019 form gets the base labels or notRecognized. Versions without their own case,
 * including notRecognized, fall back to the unsuffixed resource.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;

import com.service.pdf.PdfFormFiller;

public class ScheduleLabels {

    /**
     * Set once by the constructor and read by every version-dependent getter. It is public, so
     * callers may override it.
     */
    public ScheduleVersion version;

    /**
     * The activity from the constructor, used to resolve string resources.
     */
    private Context context;

    // returns the actual scheduling labels, i.e. A, B, C, etc

    String getHeading1()
    {
        // The initial 0 is never returned, because every path through the switch, including
        // default, assigns a real resource id. v2019 and en2019 share one heading here.
        int textId = 0;
        switch (version)
        {
            case v2019:
            case en2019:
                textId=R.string.twm_label_heading1_2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_heading1_2020;
                break;
            case v2021:
                textId=R.string.twm_label_heading1_2021;
                break;
            case v2023:
                textId=R.string.twm_label_heading1_2023;
                break;
            default:
                textId=R.string.twm_label_heading1;
                break;
        }

        return context.getString(textId);
    }

    String getHeading2()
    {
        // en2019 has its own heading 2, and that same string is the constructor's en2019 probe.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_heading2_2019;
                break;
            case en2019:
                textId=R.string.twm_label_heading2_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_heading2_2020;
                break;
            case v2021:
                textId=R.string.twm_label_heading2_2021;
                break;
            default:
                textId=R.string.twm_label_heading2;
                break;
        }

        return context.getString(textId);
    }

    public String getHeading3()
    {
        // en2019 and v2019 have separate texts. v2023 has no case and gets the base heading.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_heading3_2019;
                break;
            case en2019:
                textId=R.string.twm_label_heading3_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_heading3_2020;
                break;
            case v2021:
                textId=R.string.twm_label_heading3_2021;
                break;
            default:
                textId=R.string.twm_label_heading3;
                break;
        }

        return context.getString(textId);
    }

    // assistant name, and the bible reading and talk boxes: one field name in every layout
    String getLabelA()
    {
        // No switch is used, so the version is ignored and every layout gets the same string. B
        // and C work the same way.
        return context.getString(R.string.twm_label_a);
    }

    String getLabelB()
    {
        return context.getString(R.string.twm_label_b);
    }

    String getLabelC()
    {
        return context.getString(R.string.twm_label_c);
    }

    String getLabelD()
    {
        // v2019 and en2019 share one label, while v2020 and v2020B differ (_v1 versus _v2). v2023
        // has its own.
        int textId = 0;
        switch (version)
        {
            case v2019:
            case en2019:
                textId=R.string.twm_label_d_2019;
                break;
            case v2020:
                textId=R.string.twm_label_d_2020_v1;
                break;
            case v2020B:
                textId=R.string.twm_label_d_2020_v2;
                break;
            case v2021:
                textId=R.string.twm_label_d_2021;
                break;
            case v2023:
                textId=R.string.twm_label_d_2023;
                break;
            default:
                textId=R.string.twm_label_d;
                break;

        }

        return context.getString(textId);
    }

    String getLabelH()
    {
        // en2019 has its own label, v2020 and v2020B share one, and v2023 falls to the base text.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_h_2019;
                break;
            case en2019:
                textId=R.string.twm_label_h_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_h_2020;
                break;
            case v2021:
                textId=R.string.twm_label_h_2021;
                break;
            default:
                textId=R.string.twm_label_h;
                break;
        }

        return context.getString(textId);
    }

    String getLabelI()
    {
        // Only v2020B gets a distinct text, and that string is also the constructor's v2020B
        // probe. All other versions read twm_label_i.
        int textId = 0;
        switch (version)
        {
            case v2020B:
                textId=R.string.twm_label_i_2020_v2;
                break;
            default:
                textId=R.string.twm_label_i;
        }

        return context.getString(textId);
    }

    public String getLabelJ()
    {
        // There is no v2023 case, so v2023 uses twm_label_j.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_j_2019;
                break;
            case en2019:
                textId=R.string.twm_label_j_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_j_2020;
                break;
            case v2021:
                textId=R.string.twm_label_j_2021;
                break;
            default:
                textId=R.string.twm_label_j;
                break;
        }

        return context.getString(textId);
    }

    public String getLabelK()
    {
        // There is no v2023 case; v2020 and v2020B share one label.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_k_2019;
                break;
            case en2019:
                textId=R.string.twm_label_k_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_k_2020;
                break;
            case v2021:
                textId=R.string.twm_label_k_2021;
                break;
            default:
                textId=R.string.twm_label_k;
                break;
        }

        return context.getString(textId);
    }

    String getLabelL()
    {
        // Same version split as J and K.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_l_2019;
                break;
            case en2019:
                textId=R.string.twm_label_l_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_l_2020;
                break;
            case v2021:
                textId=R.string.twm_label_l_2021;
                break;
            default:
                textId=R.string.twm_label_l;
                break;
        }

        return context.getString(textId);
    }

    String getLabelM()
    {
        // The switch has only a default branch, so every version gets the 2021 text.
        int textId = 0;
        switch (version)
        {
            default:
                textId=R.string.twm_label_m_2021;
                break;
        }

        return context.getString(textId);
    }

    String getLabelN()
    {
        // twm_label_n, twm_label_n_2019 and twm_label_n_2020 double as the constructor's probes
        // for normal, v2019 and v2020. v2019 and en2019 share one label here.
        int textId = 0;
        switch (version)
        {
            case v2019:
            case en2019:
                textId=R.string.twm_label_n_2019;
                break;
            case v2020:
                textId=R.string.twm_label_n_2020;
                break;
            case v2020B:
                textId=R.string.twm_label_n_2020_v2;
                break;
            case v2021:
                textId=R.string.twm_label_n_2021;
                break;
            case v2023:
                textId=R.string.twm_label_n_2023;
                break;
            default:
                textId=R.string.twm_label_n;
                break;
        }

        return context.getString(textId);
    }

    String getLabelO()
    {
        // v2019 and en2019 share one label; v2023 has its own.
        int textId = 0;
        switch (version)
        {
            case v2019:
            case en2019:
                textId=R.string.twm_label_o_2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_o_2020;
                break;
            case v2021:
                textId=R.string.twm_label_o_2021;
                break;
            case v2023:
                textId=R.string.twm_label_o_2023;
                break;
            default:
                textId=R.string.twm_label_o;
                break;
        }

        return context.getString(textId);
    }

    public String getLabelP()
    {
        // en2019 has a separate text; there is no v2023 case.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_p_2019;
                break;
            case en2019:
                textId=R.string.twm_label_p_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_p_2020;
                break;
            case v2021:
                textId=R.string.twm_label_p_2021;
                break;
            default:
                textId=R.string.twm_label_p;
                break;

        }

        return context.getString(textId);
    }



    public String getLabelE()
    {
        // Every listed version, including v2023, has its own text except v2020/v2020B, which share
        // one.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_e_2019;
                break;
            case en2019:
                textId=R.string.twm_label_e_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_e_2020;
                break;
            case v2021:
                textId=R.string.twm_label_e_2021;
                break;
            case v2023:
                textId=R.string.twm_label_e_2023;
                break;
            default:
                textId=R.string.twm_label_e;
                break;
        }

        return context.getString(textId);
    }

    public String getLabelF()
    {
        // twm_label_f_2023 and twm_label_f_2021 are also the first two probes in the constructor,
        // so these labels name fields that must exist on those forms.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_f_2019;
                break;
            case en2019:
                textId=R.string.twm_label_f_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_f_2020;
                break;
            case v2021:
                textId=R.string.twm_label_f_2021;
                break;
            case v2023:
                textId=R.string.twm_label_f_2023;
                break;
            default:
                textId=R.string.twm_label_f;
                break;

        }

        return context.getString(textId);
    }

    public String getLabelG()
    {
        // Same version split as E and F.
        int textId = 0;
        switch (version)
        {
            case v2019:
                textId=R.string.twm_label_g_2019;
                break;
            case en2019:
                textId=R.string.twm_label_g_en2019;
                break;
            case v2020:
            case v2020B:
                textId=R.string.twm_label_g_2020;
                break;
            case v2021:
                textId=R.string.twm_label_g_2021;
                break;
            case v2023:
                textId=R.string.twm_label_g_2023;
                break;
            default:
                textId=R.string.twm_label_g;
                break;

        }

        return context.getString(textId);
    }


    /**
     * True only when none of the probe labels was found on the form.
     */
    boolean isUnrecognized() { return version == ScheduleVersion.notRecognized; }

    /**
     * Detection happens only here, so an instance answers for the single form it was built
     * against.
     */
    public ScheduleLabels(Activity activity, PdfFormFiller filler)
    {
        context = activity;

        // The first probe found wins, so order matters. Newer layouts are tested first, and en2019
        // is tested before normal and v2019, so a form with the en2019 heading is classed en2019
        // even if other probes also match. For example, a form lacking both F probes but having
        // twm_label_n becomes normal.
        if (filler.hasField(context.getString(R.string.twm_label_f_2023)))
            version = ScheduleVersion.v2023;
        else if (filler.hasField(context.getString(R.string.twm_label_f_2021)))
            version = ScheduleVersion.v2021;
        else if (filler.hasField(context.getString(R.string.twm_label_heading2_en2019)))
            version = ScheduleVersion.en2019;
        else if (filler.hasField(context.getString(R.string.twm_label_n)))
            version = ScheduleVersion.normal;
        else if (filler.hasField(context.getString(R.string.twm_label_n_2019)))
            version = ScheduleVersion.v2019;
        else if (filler.hasField(context.getString(R.string.twm_label_i_2020_v2)))
            version = ScheduleVersion.v2020B;
        else if (filler.hasField(context.getString(R.string.twm_label_n_2020)))
            version = ScheduleVersion.v2020;
        else {
            // After this branch, every getter returns its default-branch resource.
            version = ScheduleVersion.notRecognized;

            // report the unrecognised form
            filler.reportProblem();
        }


    }

}
