/*
 * Maps the lettered slots A to P to PDF form field names, which differ between form layouts. The
 * constructor probes the form through PdfFormFiller.hasField, using entry 1 of selected string
 * arrays in a fixed order, and stores the first matching ScheduleVersion. Each getArrayItem method
 * then chooses the string-array resource for that version and returns the entry at itemIndex.
 * Versions without their own case read a base array with no suffix. If no probe matches, the
 * problem is reported, the getters fall back to those base arrays, and callers can detect the case
 * with isUnrecognized.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;

import com.service.pdf.PdfFormFiller;

public class ScheduleLabelArrays {

    /**
     * Set by the constructor and selects the array that every getter reads. Being public, a caller
     * can replace it after detection.
     */
    public ScheduleVersion version;

    /**
     * The activity passed to the constructor, used only to reach string-array resources.
     */
    private Context context;

    /**
     * Each call reloads the resource array and indexes it, so itemIndex must be below that array's
     * length or an ArrayIndexOutOfBoundsException is thrown. v2020 and v2020B share one array
     * here. normal, notRecognized and every other version without a case read meeting_a_list.
     */
    public String getArrayItemA(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_a_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_a_list_2020_v1)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_a_list_2021)[itemIndex];
            case v2023:
                return context.getResources().getStringArray(R.array.meeting_a_list_2023)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_a_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_a_list)[itemIndex];

        }
    }

    /**
     * There is no v2023 case, so a form detected as v2023 reads the base meeting_b_list array.
     */
    public String getArrayItemB(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_b_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_b_list_2020_v1)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_b_list_2021)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_b_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_b_list)[itemIndex];
        }
    }

    /**
     * As with B, there is no v2023 case, so v2023 falls through to meeting_c_list.
     */
    public String getArrayItemC(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_c_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_c_list_2020_v1)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_c_list_2021)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_c_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_c_list)[itemIndex];
        }
    }

    /**
     * v2020 and v2020B read different arrays here (_v1 and _v2), unlike A, B and C. v2023 has its
     * own array.
     */
    public String getArrayItemD(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_d_list_2019)[itemIndex];
            case v2020:
                return context.getResources().getStringArray(R.array.meeting_d_list_2020_v1)[itemIndex];
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_d_list_2020_v2)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_d_list_2021)[itemIndex];
            case v2023:
                return context.getResources().getStringArray(R.array.meeting_d_list_2023)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_d_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_d_list)[itemIndex];
        }
    }


    /**
     * The 2020 array has no _v1/_v2 suffix and is shared by v2020 and v2020B.
     */
    public String getArrayItemE(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_e_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_e_list_2020)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_e_list_2021)[itemIndex];
            case v2023:
                return context.getResources().getStringArray(R.array.meeting_e_list_2023)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_e_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_e_list)[itemIndex];
        }
    }

    /**
     * Same version split as E: a shared 2020 array, plus separate 2019, 2021, 2023 and br2019
     * arrays.
     */
    public String getArrayItemF(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_f_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_f_list_2020)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_f_list_2021)[itemIndex];
            case v2023:
                return context.getResources().getStringArray(R.array.meeting_f_list_2023)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_f_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_f_list)[itemIndex];
        }
    }

    /**
     * Same version split as E and F.
     */
    public String getArrayItemG(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_g_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_g_list_2020)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_g_list_2021)[itemIndex];
            case v2023:
                return context.getResources().getStringArray(R.array.meeting_g_list_2023)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_g_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_g_list)[itemIndex];
        }
    }

    /**
     * There is no v2023 case, so v2023 reads the base meeting_h_list.
     */
    public String getArrayItemH(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_h_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_h_list_2020_v1)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_h_list_2021)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_h_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_h_list)[itemIndex];
        }
    }

    /**
     * Only two arrays exist for slot I. v2020B reads the _v2 array, and every other version,
     * including v2023, normal and notRecognized, reads the 2020_v1 array. Entry 1 of the _v2 array
     * is also the constructor's v2020B probe.
     */
    public String getArrayItemI(int itemIndex)
    {
        switch (version)
        {
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_i_list_2020_v2)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_i_list_2020_v1)[itemIndex];
        }
    }

    /**
     * There is no v2023 case, so v2023 falls through to meeting_j_list.
     */
    public String getArrayItemJ(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_j_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_j_list_2020)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_j_list_2021)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_j_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_j_list)[itemIndex];
        }
    }

    /**
     * There is no v2023 case; v2020 and v2020B share the 2020 array.
     */
    public String getArrayItemK(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_k_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_k_list_2020)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_k_list_2021)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_k_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_k_list)[itemIndex];
        }
    }

    /**
     * There is no v2023 case; v2020 and v2020B share the 2020 array.
     */
    public String getArrayItemL(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_l_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_l_list_2020)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_l_list_2021)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_l_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_l_list)[itemIndex];
        }
    }

    /**
     * The switch has only a default branch, so every version, including notRecognized, reads the
     * 2021 array.
     */
    public String getArrayItemM(int itemIndex)
    {
        switch (version)
        {
            default:
                return context.getResources().getStringArray(R.array.meeting_m_list_2021)[itemIndex];
        }
    }

    /**
     * Entry 1 of the 2023 and 2021 arrays are the first two probes the constructor tries. v2020
     * and v2020B read separate arrays, as in D.
     */
    public String getArrayItemN(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_n_list_2019)[itemIndex];
            case v2020:
                return context.getResources().getStringArray(R.array.meeting_n_list_2020_v1)[itemIndex];
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_n_list_2020_v2)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_n_list_2021)[itemIndex];
            case v2023:
                return context.getResources().getStringArray(R.array.meeting_n_list_2023)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_n_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_n_list)[itemIndex];
        }
    }

    /**
     * Here br2019 shares the v2019 array instead of having its own. Entry 1 of the base
     * meeting_o_list is the probe that identifies the normal layout.
     */
    public String getArrayItemO(int itemIndex)
    {
        switch (version)
        {
            case v2019:
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_o_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_o_list_2020)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_o_list_2021)[itemIndex];
            case v2023:
                return context.getResources().getStringArray(R.array.meeting_o_list_2023)[itemIndex];

            default:
                return context.getResources().getStringArray(R.array.meeting_o_list)[itemIndex];
        }
    }

    /**
     * There is no v2023 case, so v2023 reads the base meeting_p_list.
     */
    public String getArrayItemP(int itemIndex)
    {
        switch (version)
        {
            case v2019:
                return context.getResources().getStringArray(R.array.meeting_p_list_2019)[itemIndex];
            case v2020:
            case v2020B:
                return context.getResources().getStringArray(R.array.meeting_p_list_2020)[itemIndex];
            case v2021:
                return context.getResources().getStringArray(R.array.meeting_p_list_2021)[itemIndex];
            case br2019:
                return context.getResources().getStringArray(R.array.meeting_p_list_br2019)[itemIndex];
            default:
                return context.getResources().getStringArray(R.array.meeting_p_list)[itemIndex];
        }
    }

    /**
     * True only when no probe field matched in the constructor, unless version has been reassigned
     * since.
     */
    public boolean isUnrecognized() { return version == ScheduleVersion.notRecognized; }

    /**
     * Detection runs once, here, and all getters depend on its result, so an instance is tied to
     * the form it was built with.
     */
    public ScheduleLabelArrays(Activity activity, PdfFormFiller filler)
    {
        context = activity;

        // The first probe found wins, so order matters. A form that has the 2023 probe field is
        // classed v2023 even if it also carries older field names. v2020B is tested before v2020,
        // so a form with both probe fields becomes v2020B. For example, a form with the 2021 N
        // field but not the 2023 one gives v2021.
        if (filler.hasField(context.getResources().getStringArray(R.array.meeting_n_list_2023)[1]))
            version = ScheduleVersion.v2023;
        else if (filler.hasField(context.getResources().getStringArray(R.array.meeting_n_list_2021)[1]))
            version = ScheduleVersion.v2021;
        else if (filler.hasField(context.getResources().getStringArray(R.array.meeting_o_list)[1]))
            version = ScheduleVersion.normal;
        else if (filler.hasField(context.getResources().getStringArray(R.array.meeting_b_list_2019)[1]))
            version = ScheduleVersion.v2019;
        else if (filler.hasField(context.getResources().getStringArray(R.array.meeting_i_list_2020_v2)[1]))
            version = ScheduleVersion.v2020B;
        else if (filler.hasField(context.getResources().getStringArray(R.array.meeting_b_list_2020_v1)[1]))
            version = ScheduleVersion.v2020;
        else if (filler.hasField(context.getResources().getStringArray(R.array.meeting_b_list_br2019)[1]))
            version = ScheduleVersion.br2019;
        else {
            // Getters still work in this state and return the base arrays' entries.
            version = ScheduleVersion.notRecognized;

            // report the unrecognised form
            filler.reportProblem();
        }


    }

}
