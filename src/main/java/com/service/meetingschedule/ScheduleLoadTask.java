/*
 * Builds one spreadsheet export from the schedule database each time run is called, and hands it
 * to FileUtils.exportCursorFile for sharing. It picks a query from the fragment's state, and lets
 * the menu item choose the title, the share type and which column groups to add. Those columns are
 * added to a CursorTable in a fixed order, and the cursor, the table and an optional
 * ScheduleCellFormatter are passed to the export. While cells are written, the formatter reads
 * activity, fragment and menuItemId back from this task. Errors and exceptions are reported to the
 * activity, and the database is closed in every case.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import app.share.FileUtils;
import app.util.AppMessenger;
import data.CursorTable;

// loads the list and exports it as a shared file
class ScheduleLoadTask implements Runnable {
    final Activity activity;
    final ScheduleListFragment2 fragment;
    /**
     * When no family is selected and this is non-null, these ids choose the rows instead of the
     * list mode's query.
     */
    final String idList;
    final int menuItemId;
    final String mimeType;
    final String fileName;
    final FileUtils.ShareAction shareAction;
    final String filter;

    ScheduleLoadTask(ScheduleListFragment2 scheduleListFragment, Activity activity, String idList, int menuItemId,
                     String filter, FileUtils.ShareAction shareAction, String fileName, String mimeType) {
        this.fragment =scheduleListFragment;
        this.activity = activity;
        this.idList = idList;
        this.menuItemId = menuItemId;
        this.filter = filter;
        this.shareAction = shareAction;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public void run() {

        final Cursor cursor;
        // 500 remains for the names ids and any other menu id. The value feeds the share key built
        // for the export.
        int shareType = 500;
        // Starts true, but only the schedule ids keep it; every other branch of the switch clears
        // it.
        boolean createFormula = true;
        boolean showDetails = false;
        boolean addFullName = true;
        boolean addContacts = false;
        ScheduleCellFormatter cellFormatter = null;
        String historyTitle = null;

        MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);

        try {
            db.setDefaultOrder();

            // The order of tests sets precedence: a family id wins over an id list, which wins
            // over the list mode. For example, with familyId 7 and idList set, only the family's
            // students are read.
            if (fragment.familyId != 0L) {
                // get students of a family
                cursor = db.queryStudentsByGroup(fragment.fields, "", fragment.periodId, fragment.itemId, fragment.groupBy, fragment.familyId, true, false, true);
            } else if (idList != null) {
                // get the listed ids from db
                cursor = db.queryStudentsByIds(fragment.fields, idList, fragment.listMode, true, false);
            } else if (fragment.listMode == ScheduleListFragment2.ScheduleMode.Brothers) {
                cursor = db.queryAssignmentsForOwner(fragment.fields, "", fragment.periodId, fragment.itemId, fragment.groupBy, fragment.assignmentArgs, true, false);
            } else if (fragment.listMode == ScheduleListFragment2.ScheduleMode.Publishers) {
                cursor = db.queryAssignments(fragment.fields, "", fragment.periodId, fragment.itemId, fragment.groupBy, fragment.assignmentArgs, true, false);
            } else {
                cursor = db.queryStudents(fragment.fields, "", fragment.periodId, fragment.itemId, fragment.groupBy, fragment.assignmentArgs, true);
            }

            // The schedule ids give type 502 with sums, and the details ids give type 503 with
            // detail columns and no sums. The contacts ids give type 501 with contact columns, and
            // the names ids split the name into two columns and keep 500. Any other id leaves
            // historyTitle null.
            switch (menuItemId) {
                case R.id.action_next:
                case R.id.action_next2:
                    historyTitle = activity.getString(R.string.Meeting_midweek_schedule);
                    shareType = 502;
                    break;

                case R.id.action_details:
                case R.id.action_details2:
                    historyTitle = activity.getString(R.string.Schedule_Publishers);
                    shareType = 503;
                    showDetails = true;
                    createFormula = false;
                    break;

                case R.id.action_contacts:
                case R.id.action_contacts2:
                    historyTitle = activity.getString(R.string.Contacts_list);
                    shareType = 501;
                    addContacts = true;
                    createFormula = false;
                    break;

                case R.id.action_names:
                case R.id.action_names2:
                    historyTitle = activity.getString(R.string.Names_list);
                    addFullName = false;
                    createFormula = false;
                    break;

                default:
                    createFormula = false;
                    break;
            }

            // A formatter exists only for the schedule and details ids. These are the same ids for
            // which it decides its Publishers view, and other exports get a null formatter.
            if (createFormula || showDetails) {
                cellFormatter = new ScheduleCellFormatter(this);
            }

            CursorTable converter = new CursorTable(activity, cursor);
            converter.filter = filter;

            // add columns
            if (addFullName) {
                // Name columns are added first, so they become column 0, where the formatter adds
                // its extra header row and the summary label.
                converter.addColumn("FullName", R.string.Person, 3f);
            } else {
                converter.addColumn("FirstName", R.string.FirstName, 2.5f);
                converter.addColumn("LastName", R.string.LastName, 2.5f);
            }

            if (createFormula || showDetails) {

                ScheduleNavigator.ProfilePreferences profile = new ScheduleNavigator.ProfilePreferences(activity);

                // Brothers columns depend on the profile flags. Prayers needs cbe or lmmo, the
                // eight columns after it need lmmo, Chairman needs cbe or ptc, and ReaderW needs
                // cbe only.
                if (fragment.listMode == ScheduleListFragment2.ScheduleMode.Brothers) {
                    // availability and eligibility
                    if (profile.cbeProfile || profile.lmmoProfile) {
                        converter.addColumn("Prayers", R.string.ChairmanPrayers, 1.6f);
                    }
                    if (profile.lmmoProfile) {
                        converter.addColumn("ChairmanLAMM", R.string.Chairman, 1.6f);
                        converter.addColumn("Treasures", R.string.TreasuresPrayer, 1.6f);
                        converter.addColumn("Gems", R.string.GemsTalk, 1.6f);
                        converter.addColumn("discussion", R.string.StudentTalk, 1.6f);
                        converter.addColumn("Counselor", R.string.LivingAsChristians, 1.6f);
                        converter.addColumn("Living", R.string.LivingAsChristiansPart, 1.6f);
                        converter.addColumn("CongregationBS", R.string.BibleStudy, 1.6f);
                        converter.addColumn("ReaderBS", R.string.BibleReading, 1.6f);
                     }
                    if (profile.cbeProfile || profile.ptcProfile) {
                        converter.addColumn("Chairman", R.string.ChairmanMain, 1.6f);
                    }
                    if (profile.cbeProfile) {
                        converter.addColumn("ReaderW", R.string.Public_Talk, 1.6f);
                    }
                } else if (fragment.listMode == ScheduleListFragment2.ScheduleMode.Publishers) {
                    // ScheduleCellFormatter.handle relies on this order: it merges the
                    // FieldServiceMeeting title over the next column and the PublicWitnessing
                    // title over the next two.
                    converter.addColumn("FieldServiceMeeting", R.string.field_service_meeting, 1.6f);
                    converter.addColumn("FieldServiceMeetingFrequency", R.string.MonthlyGoal, 1.5f);
                    converter.addColumn("PublicWitnessing", R.string.field_public_witnessing, 1.6f);
                    converter.addColumn("PublicWitnessingFrequency", R.string.MonthlyGoal, 1.5f);
                    converter.addColumn("PublicMetropolitan", R.string.field_metropolitan, 1.6f);
                    converter.addColumn("GroupDesc", R.string.Servant, 2.7f);
               } else {
                    // Frequency comes last here; the formatter leaves its cell empty when null or
                    // 100 and does not sum it.
                    converter.addColumn("BibleReading", R.string.Student_obj1, 1.6f);
                    converter.addColumn("Assistant", R.string.Assistant, 1.6f);
                    converter.addColumn("InitialCall", R.string.Student_obj2, 1.6f);
                    converter.addColumn("ReturnVisits", R.string.ReturnVisit, 1.6f);
                    converter.addColumn("Explaining", R.string.Student_obj5, 1.6f);
                    converter.addColumn("BibleStudy", R.string.Student_obj3, 1.6f);
                    converter.addColumn("Talk", R.string.Student_obj0, 1.6f);
                    converter.addColumn("Frequency", R.string.MonthlyGoal, 1.5f);
                }
            }

            // Detail columns follow the mode columns, and the contact pair and Notes come after
            // them.
            if (showDetails) {
                converter.addColumn("Status", R.string.Status, 2.2f);
                converter.addColumn("Pioneer", R.string.Pioneer, 1.2f);
                converter.addColumn("SexMF", R.string.Gender, 1.3f);
                converter.addColumn(MeetingScheduleDatabase.YEAR_BIRTH, R.string.Year_of_birth, 1.7f);
                converter.addColumn(MeetingScheduleDatabase.yearBapt, R.string.YearBaptized, 1.7f);
            }

            // The contact pair is shared by the contacts ids and the details ids.
            if (addContacts || showDetails) {
                converter.addColumn("PhoneMobile", R.string.Mobile, 2.2f);
                converter.addColumn("Email", R.string.Email, 3.8f);
            }

            // For example, a details id in Publishers mode yields FullName, the six Publishers
            // columns, Status, Pioneer, SexMF, the two year columns, PhoneMobile, Email and then
            // Notes.
            if (showDetails) {
                converter.addColumn("Notes", R.string.Notes, 5f);
            }

            // copy to file
            FileUtils.exportCursorFile(shareAction, cursor, converter, historyTitle,
                    cellFormatter, activity, fileName, mimeType,
                    ScheduleNavigator.computeKeyByGroupType(fragment.listMode,
                            fragment.periodId, fragment.itemId, shareType), R.drawable.share, null,
                    ScheduleNavigator.getMeetingsTitle(activity));
        } catch (Error ex) {
            AppMessenger.reportError(ex, activity);
        } catch (Exception ex) {
            AppMessenger.reportActivityException(ex, activity);
        } finally {
            // Runs after success or after either report, so the database is closed even when a
            // query or the export throws.
            db.closeAll();
        }
    }
}
