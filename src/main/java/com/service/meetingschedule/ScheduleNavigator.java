/*
 * Holds the static helpers shared by the meeting-schedule screens. They start detail, save and
 * list activities with the intent extras each screen takes, and load one database row into a
 * Bundle. They also build integer keys from ids or dates, and format display text and
 * comma-separated id selections. Each database helper that opens its own MeetingScheduleDatabase
 * calls setDefaultOrder before its query and closes the connection in a finally block. The one
 * piece of shared state is pendingListIds: handleActivityResult stores the ids a list screen
 * returned, and the saveNewItem methods apply them to the next record they insert and then clear
 * them. ListSelection carries such a selection as parallel comma- and semicolon-separated strings,
 * and ProfilePreferences maps four profile flags to the "meeting" shared preferences.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import app.db.DatabaseAdapter;
import app.util.AppMessenger;
import app.util.StringUtils;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

/**
 * All methods of this abstract class are static, so callers reach it only through the class name;
 * the two nested static classes are the only types declared here that can be created.
 */
public abstract class ScheduleNavigator {
    public static String sortAscending = "SortAsc";

    public static long noneId = -10L;
    // Ids picked in a list, linked to the next item that gets inserted
    public static String pendingListIds = "";

    /**
     * The title getters pass matching numbers to AppUtils.trackAndGetString: meetings -5, outlines
     * -7, publishers and import -8; the S89 title uses -6, which has no field here.
     */
    public static int outlinesCode = -7;
    public static int meetingsCode = -5;
    public static int sundayCode = -4;

    public static int publishersCode = -8;
    public static int exportFolder = -9;

    public static final String KEY_WITH_DETAILS = "WithDetails";

    /**
     * Opens the speaker edit form: a visiting list type adds a Visiting flag of 1, a symposium
     * type adds a Symposium flag of 1, and any other type adds neither.
     */
    public static void openSpeakerSave(Activity activity, SpeakerListActivity.SpeakerListType listType, long idCongregation, int requestCode) {

        Intent intent;
        intent = new Intent(activity, SpeakerDetailSave.class);
        if (listType == SpeakerListActivity.SpeakerListType.visiting) {
            intent.putExtra("Visiting", 1);
        } else {
            if (listType == SpeakerListActivity.SpeakerListType.symposium) {
                intent.putExtra("Symposium", 1);
            }
        }

        // -5 means no congregation is passed; every other value goes through as idCongregation,
        // including the 0 sent by openSpeakerDetailOrSave.
        if (idCongregation != -5L) {
            intent.putExtra("idCongregation", idCongregation);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the text of a DatabaseAdapter.OrderBuilder for the table after its default name
     * order is added; buildStudentsSql calls this for the students table.
     */
    public static String buildSelectSql(Context context, String tableName) {
        DatabaseAdapter.OrderBuilder builder = new DatabaseAdapter.OrderBuilder(tableName, true);

        builder.addDefaultNameOrder(context, false);

        return builder.toString();
    }

    /**
     * Puts the list activity into selection mode with IdItem -2000. The caller's extras are not
     * merged into the intent but stored whole as one nested Bundle under Assistant, so the list
     * screen has to unpack them from that key.
     */
    private static void startSelectionForResult(Intent intent, Activity activity, Bundle extras, int requestCode) {

        intent.putExtra("ForSelection", true);
        intent.putExtra("IdItem", -2000);

        intent.putExtra("Assistant", extras);

        activity.startActivityForResult(intent, requestCode);
    }

    public static void openSpeakerDetail(Activity activity, long idSpeaker, String fullName, int favorite, int requestCode) {
        Intent intent;
        intent = new Intent(activity, SpeakerDetailActivity.class);

        intent.putExtra("_id", idSpeaker);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", favorite);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Passes -8 like getPublishersTitle, so both titles hand the same code to trackAndGetString.
     */
    public static String getImportTitle(Context context) {
        return AppUtils.trackAndGetString(context, "import", R.string.title_activity_umo_import, R.drawable.ic_import_export, -8);
    }

    /**
     * Differs from openStudentSelectionForOther only in the SelectToPublisher flag; both go
     * through startSelectionForResult.
     */
    public static void openPublisherStudentSelection(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        intent = new Intent(activity, StudentListActivity.class);

        intent.putExtra("SelectToPublisher", true);

        startSelectionForResult(intent, activity, extras, requestCode);
    }

    /**
     * Starts the special events form only when extras are given; with null nothing is started, so
     * no result will come back to the caller.
     */
    public static void openSpecialEventsSave(Activity activity, Bundle extras, int requestCode) {

        Intent intent;

        if (extras != null) {
            intent = new Intent(activity, SpecialEventsDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static String getMeetingsTitle(Context context) {
        return AppUtils.trackAndGetString(context, "meetings", R.string.title_arrangement_list, R.drawable.ic_calendar_checked, -5);
    }

    /**
     * Links the ids a list screen returned under ListIds to the assignment through
     * linkFamilyStudents, passing clearFlag through. A null result intent does nothing. Errors are
     * not caught here, but the database is still closed.
     */
    public static void applyListIds(Context context, long idAssignment, Intent data, boolean clearFlag) {
        MeetingScheduleDatabase mdb;

        if (data != null) {
            mdb = new MeetingScheduleDatabase(context, false);

            try {
                Bundle extras = data.getExtras();
                // When data is non-null it must carry extras, since getExtras() is used without a
                // check.
                String listIds = extras.getString("ListIds");

                mdb.setDefaultOrder();

                mdb.linkFamilyStudents(idAssignment, listIds, clearFlag);

            } finally {
                mdb.close();
            }
        }
    }

    /**
     * Same guard as the other extras-based openers: the assignment form opens with the extras
     * copied in, or not at all when they are null.
     */
    public static void openAssignmentSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        if (extras != null) {
            intent = new Intent(activity, AssignmentDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Passes idTask 0, so no idTask extra is added; an idStudent of 0 opens the empty save form
     * instead of the detail view.
     */
    public static void openStudentDetail(Activity activity, long idStudent, int status, String fullName, int requestCode) {
        openStudentDetailOrSave(activity, idStudent, status, fullName, 0L, requestCode);
    }

    public static String getOutlinesTitle(Context context) {
        return AppUtils.trackAndGetString(context, "Outlines", R.string.title_outline_list, R.drawable.ic_tools, -7);
    }

    public static String getPublishersTitle(Context context) {
        return AppUtils.trackAndGetString(context, "publishers", R.string.title_activity_publisher_list, R.drawable.ic_group_border, -8);
    }

    /**
     * A zero id means a new student and goes to the save form with the given status and name.
     * Otherwise the row is read again through loadSpecialEventBundle, and its FullName and
     * Favorite replace the passed fullName and status before the detail view opens.
     */
    public static void openStudentDetailOrSave(Activity activity, long idStudent, int status, String fullName, long idTask, int requestCode) {

        Bundle bundle;
        if (idStudent == 0L) {
            openStudentSaveWithStatus(activity, status, fullName, idTask, requestCode);
        } else {
            bundle = loadSpecialEventBundle(idStudent, activity);

            // A failed load returns null, in which case no screen opens at all.
            if (bundle != null) {
                fullName = bundle.getString("FullName");
                status = bundle.getInt("Favorite");
                openStudentDetailView(activity, idStudent, fullName, status, requestCode);
            }
        }
    }

    /**
     * -6 matches none of the code fields declared above.
     */
    public static String getS89Title(Context context) {
        return AppUtils.trackAndGetString(context, "S89", R.string.title_service_group_list, R.drawable.ic_brush_1, -6);
    }

    /**
     * Copies all given extras into the student form intent and starts it.
     */
    public static void openStudentSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        intent = new Intent(activity, StudentDetailSaveActivity.class);

        intent.putExtras(extras);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the id that findCongregationStudentId finds for the name within the filter. Unlike
     * the count helpers it catches nothing, so query errors reach the caller after the database is
     * closed; name must be non-null because toString() is called on it.
     */
    public static long findIdByName(Context context, CharSequence name, String filter) {
        long id;

        MeetingScheduleDatabase mdb;

        mdb = new MeetingScheduleDatabase(context, true);

        try {
            mdb.setDefaultOrder();
            id = mdb.findCongregationStudentId(name.toString(), filter);

        } finally {

            mdb.close();
        }

        return id;
    }

    /**
     * Chains to openStudentNewWithStatus and then openStudentSaveWithStatus with status 0, no name
     * and no task.
     */
    public static void openStudentNew(Activity activity, int requestCode) {
        openStudentNewWithStatus(activity, 0, requestCode);
    }

    /**
     * Same pattern as findIdByName, but the lookup is scoped by parentId through
     * findStudentIdForTask.
     */
    public static long findIdByNameAndParent(Context context, CharSequence name, long parentId) {

        long id;
        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);

        try {
            mdb.setDefaultOrder();
            id = mdb.findStudentIdForTask(name.toString(), parentId);
        } finally {

            mdb.close();
        }

        return id;
    }

    public static void openStudentNewWithStatus(Activity activity, int status, int requestCode) {
        openStudentNewWithName(activity, status, null, requestCode);
    }

    /**
     * Returns the number countStudentsByCongregation gives for the id, or 0 when the query throws,
     * after the error is reported through AppMessenger.
     */
    public static long getCountForId(long id, Context context) {

        long total;

        total = 0;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);

        try {
            mdb.setDefaultOrder();
            total = mdb.countStudentsByCongregation(id);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            mdb.close();
        }

        return total;
    }

    /**
     * Adds the id to 800000 as an int; for example, id 12 gives 800012.
     */
    public static int offsetByBase800000(long idPublicTalk) {
        return addOffset(idPublicTalk, 800000);
    }

    /**
     * Passes idTask 0, so the form gets no idTask extra.
     */
    public static void openStudentNewWithName(Activity activity, int status, String name, int requestCode) {
        openStudentSaveWithStatus(activity, status, name, 0L, requestCode);
    }

    /**
     * computeMeetingKeyAlt makes the identical call, so both return equal keys for equal
     * arguments.
     */
    public static int computeMeetingKey(DateUtils.SimpleDate w, int padding) {
        return AppUtils.computeRecordHash(110000, w, padding);
    }

    /**
     * Builds the student save intent from status, name and task. Null or empty names and a zero
     * task add nothing.
     */
    public static void openStudentSaveWithStatus(Activity activity, int status, String name, long idTask, int requestCode) {
        Intent intent;
        intent = new Intent(activity, StudentDetailSaveActivity.class);

        // Status 5 is not sent as is: it becomes Status 2 plus a Pioneer flag of 1, while every
        // other status goes through unchanged.
        if (status == 5) {
            intent.putExtra("Status", 2);
            intent.putExtra("Pioneer", 1);
        } else {
            intent.putExtra("Status", status);
        }

        // A non-empty name is used as the extra's key, with value 1, rather than as a value under
        // a fixed key.
        if (!StringUtils.isEmpty(name)) {
            intent.putExtra(name, 1);
        }

        // idTask 0 means no task, so the extra is left out.
        if (idTask != 0L) {
            intent.putExtra("idTask", idTask);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    public static void openStudentDetailView(Activity activity, long idStudent, String fullName, int status, int requestCode) {
        Intent intent;
        intent = new Intent(activity, StudentDetailActivity.class);

        intent.putExtra("_id", idStudent);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", status);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns offset + id after casting id to int. Ids beyond the int range lose their high bits
     * and large sums wrap, as Java int arithmetic does; every addOffset-based key below inherits
     * this.
     */
    private static int addOffset(long id, int offset) {
        return offset + (int) id;
    }

    /**
     * Opens the task assignment form with the caller's extras copied in; null extras start
     * nothing.
     */
    public static void openTaskAssignmentSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        if (extras != null) {
            intent = new Intent(activity, TaskAssignmentDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Key from AppUtils.hashKey with base 180000; computeKey900 and computeKey190000 make the same
     * call with other bases.
     */
    public static int computeKey180000(long key, int paddingRight) {
        return AppUtils.hashKey(180000, key, paddingRight);
    }

    /**
     * Opens the weekend assignment form with the extras copied in; null extras start nothing.
     */
    public static void openWeekendAssignmentSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        if (extras != null) {
            intent = new Intent(activity, WeekendAssignmentDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 8000 is passed as the id and partId as the offset; since addOffset just adds them, part 3
     * gives 8003.
     */
    public static int computeWeekendKey(long partId) {
        return addOffset(8000L, (int) partId);
    }

    /**
     * Sends the id under idTalk, days under Number and the title under Title.
     */
    public static void openWeekendTalkSave(Activity activity, long midweekAssignmentId, int days, String title, int requestCode) {
        Intent intent;
        intent = new Intent(activity, WeekendAssignmentDetailSave.class);

        intent.putExtra("idTalk", midweekAssignmentId);

        intent.putExtra("Number", days);
        intent.putExtra("Title", title);

        activity.startActivityForResult(intent, requestCode);
    }

    public static int computeKey900(long id, int position) {
        return AppUtils.hashKey(900, id, position);
    }

    /**
     * Opens the weekend form prefilled with a student through putStudentAndStart.
     */
    public static void openWeekendAssignmentForStudent(Activity activity, long idStudent, String fullName, int requestCode) {
        Intent intent;
        intent = new Intent(activity, WeekendAssignmentDetailSave.class);

        putStudentAndStart(activity, idStudent, fullName, requestCode, intent);
    }

    public static int computeKey700(DateUtils.SimpleDate week, int position) {
        return AppUtils.computeRecordHash(700, week, position);
    }

    /**
     * Adds idStudent and StudentName to an intent the caller built and starts it;
     * openAssignmentForStudent puts the same two extras inline.
     */
    public static void putStudentAndStart(Activity activity, long idStudent, String fullName, int requestCode, Intent intent) {
        intent.putExtra("idStudent", idStudent);
        intent.putExtra("StudentName", fullName);

        activity.startActivityForResult(intent, requestCode);
    }

    public static int computeKeyB180000(DateUtils.SimpleDate week, int position) {
        return AppUtils.computeRecordHash(180000, week, position);
    }

    /**
     * Starts the weekend form with idCongregation set to -1 and no other extras.
     */
    public static void openWeekendCongregationNew(Activity activity, boolean flag, int requestCode) {
        Intent intent;
        intent = new Intent(activity, WeekendAssignmentDetailSave.class);

        intent.putExtra("idCongregation", -1L);

        activity.startActivityForResult(intent, requestCode);
    }

    public static int computeKey600(DateUtils.SimpleDate week, int position) {
        return AppUtils.computeRecordHash(600, week, position);
    }

    /**
     * Adds one menu item per row of queryStudentContacts. The Favorite column becomes the item's
     * group id, the negated _id its item id, and FullName its title. An empty idStudent skips the
     * query; any error is reported, and both the cursor and the database are closed.
     */
    public static void fillContextMenu(Context context, ContextMenu menu, String idStudent) {
        Cursor c;
        int co0, co1, co2;
        MeetingScheduleDatabase mdb;

        int pos;

        if (!StringUtils.isEmpty(idStudent)) {
            mdb = new MeetingScheduleDatabase(context, true);
            c = null;
            try {
                mdb.setDefaultOrder();
                c = mdb.queryStudentContacts(idStudent);
                if (c != null && c.moveToFirst()) {
                    // Orders start at 5 and rise by one per row, so the added items keep the
                    // cursor's row order.
                    pos = 5;

                    co0 = c.getColumnIndex("_id");
                    co1 = c.getColumnIndex("FullName");
                    co2 = c.getColumnIndex("Favorite");
                    // negative ids keep these items apart from the menu's own entries
                    do {
                        menu.add(c.getInt(co2), (int) (-c.getLong(co0)), pos, c.getString(co1));
                        pos++;
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                AppMessenger.reportException(e, context);
            } finally {
                if (c != null) {
                    c.close();
                }
                mdb.close();
            }
        }
    }

    public static int computeKey800(DateUtils.SimpleDate week, int position) {
        return AppUtils.computeRecordHash(800, week, position);
    }

    /**
     * Opens the student list in multi-selection mode for one student, always with request code
     * 184. The parent filter is turned off and editing mode follows isChecked.
     */
    public static void openStudentMultiSelect(Activity activity, long idFilter, String studentName, boolean isChecked) {

        Intent intent;

        intent = new Intent(activity, StudentListActivity.class);

        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("idStudent", idFilter);
        intent.putExtra("FullName", studentName);
        intent.putExtra(ScheduleListFragment2.FilerParentKey, false);
        intent.putExtra(ScheduleListFragment2.EditingModeKey, isChecked);

        activity.startActivityForResult(intent, 184);
    }

    /**
     * Adds 7000 to the week id before AppUtils.combineHash with 400; computeKey300 does the same
     * with 6000 and 300. The sum is cast to int first.
     */
    public static int computeKey400(long weekId) {
        return AppUtils.combineHash(400L, (int) (weekId + 7000L));
    }

    public static int computeKey300(long weekId) {
        return AppUtils.combineHash(300L, (int) (weekId + 6000L));
    }

    /**
     * Returns a new string with the coloured space-and-star text from AppUtils.colorizeText
     * appended; name must be non-null. The ListSelection Bundle constructor strips this same
     * space-and-star sequence from names.
     */
    public static String appendStar(String name, Context context) {
        return name.concat(AppUtils.colorizeText(context, " \u2605", R.color.star));
    }

    /**
     * Appends the same coloured star as appendStar and returns the builder it was given.
     */
    public static StringBuilder appendStarToBuilder(StringBuilder sb, Context context) {
        sb.append(AppUtils.colorizeText(context, " \u2605", R.color.star));
        return sb;
    }

    /**
     * Key is 7000 plus the option's groupId cast to int, so group 4 gives 7004.
     */
    public static int computeKey7000(AppUtils.GroupSelection option) {
        return addOffset(7000L, (int) option.groupId);
    }

    /**
     * Writes "name arrow name1", or the localized none text when both names are empty.
     */
    public static StringBuilder appendArrow(Context context, StringBuilder sb, String name, String name1) {

        // Only both names empty triggers this; if just one is empty the arrow is still written, so
        // an empty name with name1 Bob yields the arrow followed by Bob.
        if (StringUtils.isEmpty(name) && StringUtils.isEmpty(name1)) {

            name = context.getString(R.string.text_none);
            sb.append(name);

            return sb;
        }
        sb = appendWithArrow(sb, name);

        sb.append(name1);

        return sb;
    }

    /**
     * 6000 plus the midweek id, so id 15 gives 6015.
     */
    public static int computeKey6000(long midweekId) {
        return addOffset(6000L, (int) midweekId);
    }

    /**
     * Writes name, then the arrow and a space, and returns the same builder for chaining.
     */
    public static StringBuilder appendWithArrow(StringBuilder sb, String name) {
        sb.append(name);
        sb.append("\u279d ");
        return sb;
    }

    public static int computeKey100000(DateUtils.SimpleDate date, int position) {

        return AppUtils.computeRecordHash(100000, date, position);
    }

    /**
     * Appends the assignment label, wrapped by AppUtils.wrapHtmlColor with the assignment title
     * format, and returns the same builder.
     */
    public static StringBuilder appendAssignmentLabel(StringBuilder name, Context context) {

        name.append(AppUtils.wrapHtmlColor(context, R.string.format_assignment_title, context.getString(R.string.label_assignment)));

        return name;
    }

    /**
     * Computes meetYear * 200 + 5000 + sectionId; for year 2024 and section 3 that is 404800 +
     * 5000 + 3 = 409803.
     */
    public static int computeKey5000(int meetYear, int sectionId) {
        return addOffset(meetYear * 200 + 5000, sectionId);
    }

    /**
     * Runs clearFamilyOperation for the id on a connection opened with false, as applyListIds and
     * handleActivityResult also do. Errors are not caught, but the database is always closed.
     */
    public static void deleteById(Context context, long id) {
        MeetingScheduleDatabase mdb;
        mdb = new MeetingScheduleDatabase(context, false);

        try {
            mdb.setDefaultOrder();
            mdb.clearFamilyOperation(id);

        } finally {
            mdb.close();
        }
    }

    public static int computeKey120000(DateUtils.SimpleDate week, int position) {
        return AppUtils.computeRecordHash(120000, week, position);
    }

    public static void openAbsenceSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;
        intent = new Intent(activity, AbsenceDetailSave.class);

        intent.putExtras(extras);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the absence row with getAbsence and turns it into a Bundle with
     * AppUtils.cursorRowToBundle; on any error it reports it and returns null. Each load…Bundle
     * method below follows this shape and differs only in the query it runs.
     */
    public static Bundle loadAbsenceBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;
        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);

        try {
            mdb.setDefaultOrder();
            c = mdb.getAbsence(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Builds 4000 * (weekId + 1) plus a part term: a special part adds partId as is, any other
     * part adds 100 * partId. For week 2 and part 3 that is 12000 + 300 = 12300, or 12003 when
     * special.
     */
    public static int computeKeyWithFlag(long weekId, long partId, boolean isSpecial) {

        return addOffset(4000 * (weekId + 1),
                (int) (isSpecial ? partId : 100 * partId));
    }

    /**
     * Starts an empty absence form with no extras.
     */
    public static void openAbsenceNew(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, AbsenceDetailSave.class), requestCode);
    }

    /**
     * The cast means this works only for menus raised from an AdapterView; ai.id is the adapter's
     * id for the long-pressed row.
     */
    public static Bundle loadAbsenceFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadAbsenceBundle(ai.id, context);
    }

    /**
     * suffix is cast to int before hashing, so its high bits are dropped.
     */
    public static int computeKey190000(long assignmentId, long suffix) {
        return AppUtils.hashKey(190000, assignmentId, (int) suffix);
    }

    /**
     * Opens the arrangement form with the extras copied in; null extras start nothing.
     */
    public static void openArrangementSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        if (extras != null) {
            intent = new Intent(activity, ArrangementDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Loads with getArrangementById; returns null on failure.
     */
    public static Bundle loadArrangementBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;
        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getArrangementById(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * 500000 plus the week id; week 7 gives 500007.
     */
    public static int computeKey500000(long weekId) {
        return addOffset(weekId, 500000);
    }

    /**
     * idGroup is sent only when positive, so 0 or a negative id opens the form with no group.
     */
    public static void openArrangementNew(Activity activity, long idGroup, int requestCode) {
        Intent intent;

        intent = new Intent(activity, ArrangementDetailSave.class);

        if (idGroup > 0) {
            intent.putExtra("idGroup", idGroup);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads the arrangement for the long-pressed AdapterView row through loadArrangementBundle.
     */
    public static Bundle loadArrangementFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadArrangementBundle(ai.id, context);
    }

    /**
     * year * 140 + position; 2024 and position 5 give 283360 + 5 = 283365.
     */
    public static int computeKey140(DateUtils.SimpleDate week, int position) {
        return addOffset(week.year * 140, position);
    }

    /**
     * Starts an empty assignment form with no extras.
     */
    public static void openAssignmentNew(Activity activity, int requestCode) {
        Intent intent;

        intent = new Intent(activity, AssignmentDetailSave.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads with getAssignmentsWithNames; returns null on failure.
     */
    public static Bundle loadAssignmentBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;
        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getAssignmentsWithNames(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * altId * 2000 + year + 1234; alt 3 in 2024 gives 6000 + 3258 = 9258.
     */
    public static int computeKey2000(long altId, DateUtils.SimpleDate d) {
        return addOffset(altId * 2000L, d.year + 1234);
    }

    /**
     * Same two extras as putStudentAndStart, written out here for the assignment form.
     */
    public static void openAssignmentForStudent(Activity activity, long idStudent, String fullName, int requestCode) {
        Intent intent;
        intent = new Intent(activity, AssignmentDetailSave.class);

        intent.putExtra("idStudent", idStudent);
        intent.putExtra("StudentName", fullName);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads the long-pressed AdapterView row through loadAssignmentBundle.
     */
    public static Bundle loadAssignmentFromMenu(ContextMenu.ContextMenuInfo menuInfo,
                                                Context context) {

        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadAssignmentBundle(ai.id, context);
    }

    /**
     * year * 100 + position; 2024 and position 7 give 202407. Distinct years give distinct keys
     * only while position stays between 0 and 99.
     */
    public static int computeKey100(DateUtils.SimpleDate week, int position) {

        return addOffset(week.year * 100, position);
    }

    /**
     * Reads a date from column s of the cursor's current row and describes the time since it with
     * formatElapsedTime; returns null when that date is unset.
     */
    public static String describeSchedule(Context context, int year, Cursor c, String s) {
        DateUtils.SimpleDate date;
        date = new DateUtils.SimpleDate(c, s);

        return formatElapsedTime(context, year, date);
    }

    /**
     * Loads the congregation row with getCongregation; returns null on failure.
     */
    public static Bundle loadServiceBundle(long id, Context context) {

        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getCongregation(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Subtracts the sum of the comma-separated numbers in listIds, each read by
     * AppUtils.parseIntSafe, from position before calling computeKey100. With listIds 2,3 the
     * reduction is 5, so position 10 becomes 5. listIds must be non-null.
     */
    public static int computeAdjustedKey(DateUtils.SimpleDate week, int position, String listIds) {

        int reduce;
        reduce = 0;
        for (String s : listIds.split(",")) {
            reduce += AppUtils.parseIntSafe(s);
        }

        return computeKey100(week, position - reduce);
    }

    /**
     * Returns the time from date to today as a localized plural of months or years, passed to
     * StringUtils.joinResourceText with the year argument; returns null when the date is unset.
     */
    public static String formatElapsedTime(Context context, int year, DateUtils.SimpleDate date) {
        String value;
        int y, m;

        if (date.isUnset()) {
            return null;
        }
        DateUtils.SimpleDate now = DateUtils.today();

        // Starts with the plain field differences; the next two steps borrow when today falls
        // before the date's anniversary.
        y = now.year - date.year;
        m = now.month - date.month;

        // When today's month and day come before the date's within the year, one year is borrowed
        // as 12 months. For date 2020-05-20 and today 2024-03-10: y 4 and m -2 become y 3 and m
        // 10.
        if (now.month < date.month || (now.month == date.month && now.day < date.day)) {
            y--;
            m += 12;
        }

        // A day earlier in the month than the date's day means the current month is incomplete, so
        // one month is dropped; the example ends with m 9, that is 3 years 9 months.
        if (now.day < date.day) {
            m--;
        }

        Resources r = context.getResources();

        // Under a year, the months plural is used with m as both quantity and format argument.
        if (y == 0) {

            value = r.getQuantityString(R.plurals.normal_custom_months, m,
                    m);
        } else {
            // The plural is chosen by whole years but formatted with the fraction: 3 years 9
            // months gives 3.75.
            float years = y + m / 12.0f;

            value = r.getQuantityString(R.plurals.normal_custom_years, y, years);
        }

        // year is passed straight to joinResourceText together with the formatted text.
        return StringUtils.joinResourceText(context, year, value);
    }

    /**
     * Loads with getLocation; loadSpeakerFromMenu reads through it.
     */
    public static Bundle loadSpeakerBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getLocation(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Loads the long-pressed AdapterView row through loadSpeakerBundle.
     */
    public static Bundle loadSpeakerFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadSpeakerBundle(ai.id, context);
    }

    /**
     * year * 248 + month; March 2024 gives 501952 + 3 = 501955.
     */
    public static int computeKey248(DateUtils.SimpleDate week) {
        return addOffset(week.year * 248, week.month);
    }

    public static int computeKey140000(DateUtils.SimpleDate week, int position) {
        return AppUtils.computeRecordHash(140000, week, position);
    }

    /**
     * Adds idCongregation to the builder before the default name order, so it comes first in the
     * returned text.
     */
    public static String buildStudentsQuery(Context context) {
        DatabaseAdapter.OrderBuilder builder = new DatabaseAdapter.OrderBuilder("students", true);

        builder.addDefaultOrder("idCongregation");
        builder.addDefaultNameOrder(context, false);

        return builder.toString();
    }

    public static String buildStudentsSql(Context context) {
        return buildSelectSql(context, "students");
    }

    /**
     * Loads with getMidweekAssignment; returns null on failure.
     */
    public static Bundle loadTalkBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getMidweekAssignment(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    public static int computeKey130000(DateUtils.SimpleDate week, int position) {
        return AppUtils.computeRecordHash(130000, week, position);
    }

    /**
     * Constant key: AppUtils.combineHash of 0 and 388000.
     */
    public static int getBaseKey() {
        return AppUtils.combineHash(0L, 388000);

    }

    /**
     * Loads with getAssignmentById; loadLocationFromMenu also reads through this method.
     */
    public static Bundle loadTaskBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getAssignmentById(id);

            bundle = AppUtils.cursorRowToBundle(c);

        } catch (Exception e) {

            AppMessenger.reportException(e, context);
        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * -2 is replaced by the date's year; any other position is returned cast to int.
     */
    public static int resolveId(long meetingPos, DateUtils.SimpleDate date) {
        if (meetingPos == -2) {
            return date.year;
        }
        return (int) meetingPos;
    }

    /**
     * Opens the location form with the extras copied in; null extras start nothing.
     */
    public static void openLocationSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        if (extras != null) {

            intent = new Intent(activity, LocationDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Reads the long-pressed AdapterView row through loadTaskBundle, which queries
     * getAssignmentById.
     */
    public static Bundle loadLocationFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {

        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadTaskBundle(ai.id, context);
    }

    /**
     * maxId * 1000 + position; id 4 and position 12 give 4012.
     */
    public static int computeKey1000(long maxId, int position) {
        return addOffset(maxId * 1000, position);
    }

    public static void openLocationNew(Activity activity, long idGroup, int requestCode) {
        Intent intent;

        intent = new Intent(activity, LocationDetailSave.class);

        if (idGroup > 0) {
            intent.putExtra("idGroup", idGroup);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Looks the row up by number through getMidweekAssignmentByNumber, not by row id.
     */
    public static Bundle loadCongregationBundle(int kind, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getMidweekAssignmentByNumber(kind);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Brothers shifts groupIdOffset by 100 and Publishers by 200, while other modes leave it
     * unchanged; offset + position is the second combineHash argument. For example, group 2 in
     * Publishers mode hashes 202 with offset + position.
     */
    public static int computeKeyByGroupType(ScheduleListFragment2.ScheduleMode type, long groupIdOffset, int offset, int position) {
        if (type == ScheduleListFragment2.ScheduleMode.Brothers) {
            groupIdOffset += 100;
        } else {
            if (type == ScheduleListFragment2.ScheduleMode.Publishers) {
                groupIdOffset += 200;
            }
        }

        return AppUtils.combineHash(groupIdOffset, offset + position);

    }

    /**
     * Opens the location view with its _id and Name.
     */
    public static void openLocationDetail(Activity activity, long idLocation, String name, int requestCode) {
        Intent intent;
        intent = new Intent(activity, LocationDetailActivity.class);

        intent.putExtra("_id", idLocation);
        intent.putExtra("Name", name);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads with queryPublisherScheduleById; loadLocationBundleFromMenu reads through it.
     */
    public static Bundle loadLocationBundle(long id, Context context) {

        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.queryPublisherScheduleById(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Like computeKeyByGroupType, but with shifts of 1500 and 3000 and offset + 5000 as the second
     * argument.
     */
    public static int computeKeyByGroupTypeB(ScheduleListFragment2.ScheduleMode type, long groupId, int offset) {
        if (type == ScheduleListFragment2.ScheduleMode.Brothers) {
            groupId += 1500;

        } else if (type == ScheduleListFragment2.ScheduleMode.Publishers) {
            groupId += 3000;
        }

        return AppUtils.combineHash(groupId, offset + 5000);
    }

    /**
     * Opens the midweek assignment form with the extras copied in; null extras start nothing.
     */
    public static void openMidweekSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;
        if (extras != null) {

            intent = new Intent(activity, MidweekAssignmentDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Loads the long-pressed AdapterView row through loadLocationBundle.
     */
    public static Bundle loadLocationBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadLocationBundle(ai.id, context);
    }

    /**
     * Identical to computeMeetingKey.
     */
    public static int computeMeetingKeyAlt(DateUtils.SimpleDate w, int padding) {
        return AppUtils.computeRecordHash(110000, w, padding);
    }

    /**
     * Opens the public talk form with the extras copied in; null extras start nothing.
     */
    public static void openPublicTalkSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;
        if (extras != null) {
            intent = new Intent(activity, PublicTalkDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Loads with getStudentWithCongregation; openSpeakerDetailOrSave reads FullName and Favorite
     * from this Bundle.
     */
    public static Bundle loadPublicTalkBundle(long id, Context context) {

        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getStudentWithCongregation(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Loads the long-pressed AdapterView row through loadPublicTalkBundle.
     */
    public static Bundle loadPublicTalkFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadPublicTalkBundle(ai.id, context);
    }

    /**
     * Returns whatever countStudentsByTrimmedName gives for the name. Errors are not caught, and
     * the database is closed either way.
     */
    public static long getIdByName(Context context, CharSequence name) {

        long id;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);

        try {
            mdb.setDefaultOrder();
            id = mdb.countStudentsByTrimmedName(name.toString());
        } finally {

            mdb.close();
        }

        return id;
    }

    /**
     * Opens the public talk form for the group with an empty title.
     */
    public static void openPublicTalkNew(Activity activity, long idGroup, int requestCode) {
        openPublicTalkForGroup(activity, "", idGroup, requestCode);
    }

    /**
     * Builds a ListSelection from the _id and Name columns, joining ids with commas and names with
     * a semicolon and a space. Semicolons inside names become commas so the separator stays
     * unambiguous: rows 4 Ann and 9 Bo;b give ids 4,9 and names Ann; Bo,b. The cursor is always
     * closed here, and a null or empty cursor gives empty strings.
     */
    public static ListSelection buildListFromCursor(Cursor c) {

        ListSelection option;
        int coId, coName;
        StringBuilder cuVal, cuDisplay;

        option = new ListSelection();

        cuVal = new StringBuilder();
        cuDisplay = new StringBuilder();

        if (c != null) {
            try {

                if (c.moveToFirst()) {
                    // A missing _id or Name column throws here, and the finally still closes the
                    // cursor.
                    coId = c.getColumnIndexOrThrow("_id");
                    coName = c.getColumnIndexOrThrow("Name");

                    do {
                        cuVal.append(",").append(c.getLong(coId));

                        cuDisplay.append(";").append(" ");
                        cuDisplay.append(c.getString(coName).replace(";", ","));

                    } while (c.moveToNext());
                }

            } finally {
                c.close();
            }
        }

        // Each id was written with a leading comma, so the first character is dropped.
        if (cuVal.length() == 0) {
            option.ids = "";
        } else {
            option.ids = cuVal.substring(1);
        }
        // previousIds starts equal to ids, so idsChanged stays false until the selection is
        // edited.
        option.previousIds = option.ids;

        if (cuDisplay.length() == 0) {
            option.names = "";
        } else {
            // Each name was written after a semicolon and a space, so the first two characters are
            // dropped.
            option.names = cuDisplay.substring(2);
        }

        return option;
    }

    public static void openPublicTalkForGroup(Activity activity, String title, long idGroup, int requestCode) {
        Intent intent;
        intent = new Intent(activity, PublicTalkDetailSave.class);

        intent.putExtra("idGroup", idGroup);
        intent.putExtra("Title", title);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads through getOpenPublicTalksExcept for the week and congregation; returns null on
     * failure.
     */
    public static Bundle loadPublisherBundle(DateUtils.SimpleDate week, long congregationId, Context context) {

        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);

        try {
            mdb.setDefaultOrder();
            c = mdb.getOpenPublicTalksExcept(week, congregationId);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Null ids give null, and blank ids give an empty ListSelection whose fields are null.
     * Otherwise the students for the ids are queried and converted by buildListFromCursor, which
     * closes the cursor. A query error is reported and also yields null.
     */
    public static ListSelection loadListFromIds(Context context, String ids) {
        Cursor c;

        ListSelection result;

        result = null;

        if (ids != null) {
            // Only spaces count as blank here; a value such as a lone comma still goes to the
            // query.
            if (ids.trim().length() == 0) {
                result = new ListSelection();
            } else {

                MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);

                try {
                    mdb.setDefaultOrder();

                    c = mdb.queryStudentsByIds(ids);

                    result = buildListFromCursor(c);

                } catch (Exception e) {

                    AppMessenger.reportException(e, context);
                } finally {

                    mdb.close();
                }
            }
        }

        return result;
    }

    /**
     * Opens the public talk view with its _id, Number and Title.
     */
    public static void openPublicTalkDetail(Activity activity, long id, int number, String title, int requestCode) {
        Intent intent;
        intent = new Intent(activity, PublicTalkDetailActivity.class);

        intent.putExtra("_id", id);
        intent.putExtra("Number", number);
        intent.putExtra("Title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads with getSpecialWeekById; loadPublisherScheduleFromMenu reads through it.
     */
    public static Bundle loadPublisherScheduleBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;

        c = null;
        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);

        try {
            mdb.setDefaultOrder();
            c = mdb.getSpecialWeekById(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Appends a percent sign: 45 gives 45%.
     */
    public static String formatPercent(int chancePercent) {

        return String.valueOf(chancePercent).concat("%");
    }

    /**
     * Opens the publisher schedule form with the extras copied in; null extras start nothing.
     */
    public static void openPublisherScheduleSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        if (extras != null) {
            intent = new Intent(activity, PublisherScheduleDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Loads the long-pressed AdapterView row through loadPublisherScheduleBundle.
     */
    public static Bundle loadPublisherScheduleFromMenu(ContextMenu.ContextMenuInfo menuInfo,
                                                       Context context) {

        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadPublisherScheduleBundle(ai.id, context);
    }

    /**
     * Returns the result of updateSpecialWeekType for the week, or 0 when it throws.
     */
    public static int countItems(DateUtils.SimpleDate week, Context context) {

        int no;

        no = 0;
        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();

            no = mdb.updateSpecialWeekType(week);

        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {

            mdb.close();
        }

        return no;
    }

    /**
     * Opens a new publisher schedule for the given publisher id and name.
     */
    public static void openPublisherScheduleNew(Activity activity, long idPublisher, String studentName, int requestCode) {

        Intent intent;
        intent = new Intent(activity, PublisherScheduleDetailSave.class);

        intent.putExtra("idPublisher", idPublisher);
        intent.putExtra("PublisherName", studentName);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads with getSpecialWeeks for the week; returns null on failure.
     */
    public static Bundle loadStudentBundle(DateUtils.SimpleDate week, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);

        try {
            mdb.setDefaultOrder();
            c = mdb.getSpecialWeeks(week);

            bundle = AppUtils.cursorRowToBundle(c);

        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Returns hasOtherMidweekAssignment for the week and idTalk, or false when it throws.
     */
    public static boolean hasRecord(DateUtils.SimpleDate week, long idTalk, Context context) {

        boolean hasMidweekAssignment;

        hasMidweekAssignment = false;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);

        try {
            mdb.setDefaultOrder();

            hasMidweekAssignment = mdb.hasOtherMidweekAssignment(week, idTalk);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            mdb.close();
        }

        return hasMidweekAssignment;
    }

    /**
     * Opens the service assignment form with the extras copied in; null extras start nothing.
     */
    public static void openServiceAssignmentSave(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        if (extras != null) {
            intent = new Intent(activity, ServiceAssignmentDetailSave.class);

            intent.putExtras(extras);

            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Loads with getStudentsWithGroups; openStudentDetailOrSave takes FullName and Favorite from
     * it.
     */
    public static Bundle loadSpecialEventBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getStudentsWithGroups(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Handles the result of a list screen opened to pick items. data must be non-null with extras:
     * ListIds goes into pendingListIds and IdParent picks the record. An IdParent of -2 skips the
     * rest, so the ids stay pending for the next saveNewItem call.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {

        MeetingScheduleDatabase mdb;
        long idRecord;

        pendingListIds = data.getExtras().getString("ListIds");
        idRecord = data.getExtras().getLong("IdParent");

        if (idRecord != -2) {

            mdb = new MeetingScheduleDatabase(activity, false);
            try {
                mdb.setDefaultOrder();

                // Request codes 1025, 1016 and 1015 each run one check and open a preference list
                // only when it passes. A failed check returns at once, which skips the toast and
                // leaves pendingListIds set, though the finally still closes the database.
                switch (requestCode) {
                    case 1025:
                        if (mdb.hasStudentInCongregation(pendingListIds, idRecord)) {
                            GeneralPreference.OpenListCongregation(activity);
                        } else {
                            return;
                        }

                        break;
                    case 1016:
                        if (mdb.existsStudent(pendingListIds, idRecord)) {
                            LocalCongregationPreference.OpenListGroupsService(activity);
                        } else {
                            return;
                        }

                        break;
                    case 1015:
                        if (mdb.existsPublicTalk(pendingListIds, idRecord)) {
                            GeneralPreference.OpenListPublicTalkSubject(activity);
                        } else {
                            return;
                        }

                        break;
                    // Other request codes skip the checks and go straight to the toast.
                    default:
                        break;
                }

            } catch (Exception e) {
                // A reported error does not stop the toast and the reset below.
                AppMessenger.reportActivityException(e, activity);
            } finally {
                mdb.close();
            }

            AppMessenger.showShortToastRes(activity, R.string.message_activity_new_item);

            // Cleared so the ids are not applied again to a later insert.
            pendingListIds = "";
        }
    }

    /**
     * Starts an empty service assignment form with no extras.
     */
    public static void openServiceAssignmentNew(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ServiceAssignmentDetailSave.class), requestCode);
    }

    /**
     * Loads the long-pressed AdapterView row through loadSpecialEventBundle.
     */
    public static Bundle loadSpecialEventFromMenu(ContextMenu.ContextMenuInfo menuInfo,
                                                  Context context) {

        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadSpecialEventBundle(ai.id, context);
    }

    /**
     * Inserts from the view using the caller's open database, which this method does not close.
     * When ids are pending and the insert did not return -1, they go to hasStudentInCongregation
     * with the new id, the check handleActivityResult runs for code 1025. They are then cleared,
     * so each pending set is used once.
     */
    public static long saveNewItemFromView(String tableName, View extraView,
                                           MeetingScheduleDatabase mdb) {

        long id;

        id = mdb.insertCongregationFromView(tableName, extraView);

        if (pendingListIds.length() != 0 && id != -1L) {
            mdb.hasStudentInCongregation(pendingListIds, id);

            pendingListIds = "";
        }

        return id;
    }

    /**
     * Speaker counterpart of openStudentDetailOrSave. An id of 0 opens the new speaker form with
     * idCongregation 0; otherwise the row from loadPublicTalkBundle supplies the name and favorite
     * for the detail view, and a null Bundle opens nothing.
     */
    public static void openSpeakerDetailOrSave(Activity activity, long idSpeaker, SpeakerListActivity.SpeakerListType listType, int requestCode) {

        Bundle bundle;
        String fullName;
        int status;

        if (idSpeaker == 0L) {
            openSpeakerSave(activity, listType, 0L, requestCode);
        } else {
            bundle = loadPublicTalkBundle(idSpeaker, activity);

            if (bundle != null) {
                fullName = bundle.getString("FullName");
                status = bundle.getInt("Favorite");
                openSpeakerDetail(activity, idSpeaker, fullName, status, requestCode);
            }
        }
    }

    /**
     * Loads with getTaskAssignment; returns null on failure.
     */
    public static Bundle loadStudentDetailBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.getTaskAssignment(id);

            bundle = AppUtils.cursorRowToBundle(c);
        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Same flow as saveNewItemFromView, using insertPublicTalkSubject and existsPublicTalk, the
     * pair used for code 1015.
     */
    public static long saveNewItem(String tableName, MeetingScheduleDatabase mdb) {
        long id = mdb.insertPublicTalkSubject(tableName);

        if (pendingListIds.length() != 0 && id != -1L) {
            mdb.existsPublicTalk(pendingListIds, id);

            pendingListIds = "";
        }

        return id;
    }

    /**
     * Returns without starting anything when extras are null.
     */
    public static void openSpeakerSaveWithBundle(Activity activity, Bundle extras, int requestCode) {
        if (extras == null) {
            return;
        }
        Intent intent;
        intent = new Intent(activity, SpeakerDetailSave.class);

        intent.putExtras(extras);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads with queryPublicTalkAssignment; loadSpeakerScheduleFromMenu reads through it.
     */
    public static Bundle loadScheduleBundle(long id, Context context) {
        Cursor c;
        Bundle bundle;

        bundle = null;
        c = null;

        MeetingScheduleDatabase mdb = new MeetingScheduleDatabase(context, true);
        try {
            mdb.setDefaultOrder();
            c = mdb.queryPublicTalkAssignment(id);

            bundle = AppUtils.cursorRowToBundle(c);

        } catch (Exception e) {

            AppMessenger.reportException(e, context);

        } finally {
            if (c != null) {
                c.close();
            }
            mdb.close();
        }

        return bundle;
    }

    /**
     * Same flow, using insertServiceGroup and existsStudent, the pair used for code 1016.
     */
    public static long saveNewItemB(String tableName, MeetingScheduleDatabase mdb) {

        long id;

        id = mdb.insertServiceGroup(tableName);

        if (pendingListIds.length() != 0 && id != -1L) {
            mdb.existsStudent(pendingListIds, id);

            pendingListIds = "";
        }

        return id;
    }

    /**
     * The none list type adds neither the Visiting nor the Symposium flag.
     */
    public static void openSpeakerNewDefault(Activity activity, long idCongregation, int requestCode) {

        openSpeakerSave(activity, SpeakerListActivity.SpeakerListType.none, idCongregation, requestCode);
    }

    /**
     * Loads the long-pressed AdapterView row through loadScheduleBundle.
     */
    public static Bundle loadSpeakerScheduleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;

        return loadScheduleBundle(ai.id, context);
    }

    /**
     * Opens the student list for picking with the SelectToOther flag through
     * startSelectionForResult.
     */
    public static void openStudentSelectionForOther(Activity activity, Bundle extras, int requestCode) {
        Intent intent;

        intent = new Intent(activity, StudentListActivity.class);

        intent.putExtra("SelectToOther", true);

        startSelectionForResult(intent, activity, extras, requestCode);
    }

    /**
     * Holds a selection as three strings: ids joined by commas, names joined by a semicolon and a
     * space in the same order, and the ids as first loaded. Entry i in ids matches entry i in
     * names, which removeItemAt relies on.
     */
    public static class ListSelection {
        protected String ids;
        protected String previousIds;
        protected String names;

        public ListSelection() {
            super();
        }

        /**
         * Reads prefix + Ids, IdsPrev and Names, the keys saveToBundle writes, so a selection
         * survives a Bundle round trip; missing keys leave fields null.
         */
        public ListSelection(Bundle extras, String prefix) {
            this.ids = extras.getString(prefix + "Ids");
            this.previousIds = extras.getString(prefix + "IdsPrev");

            this.names = extras.getString(prefix + "Names");
            if (this.names != null) {
                // Drops the space-and-star text that appendStar adds, so the stored names are
                // plain.
                this.names = this.names.replace(" \u2605", "");
            }
        }

        /**
         * True when ids no longer equal previousIds, which happens after removeItemAt because it
         * never touches previousIds.
         */
        protected boolean idsChanged() {
            return !StringUtils.equalsNullSafe(this.ids, this.previousIds);
        }

        protected boolean hasIds() {
            return !StringUtils.isEmpty(this.ids);
        }

        /**
         * Writes under the same three keys that the Bundle constructor reads.
         */
        protected void saveToBundle(Bundle bundle, String prefix) {
            bundle.putString(prefix + "Ids", this.ids);
            bundle.putString(prefix + "IdsPrev", this.previousIds);

            bundle.putString(prefix + "Names", this.names);
        }

        /**
         * Removes the entry at position from both lists and rebuilds them with the same
         * separators, trimming each name. For ids 4,9,12 and names Ann; Bob; Cy, position 1 leaves
         * 4,12 and Ann; Cy. ids and names must be non-null, and names needs at least as many parts
         * as ids, or the array access throws.
         */
        protected void removeItemAt(int position) {

            String[] vals = this.ids.split(",");
            String[] displays = this.names.split(";");

            StringBuilder prVal = new StringBuilder();
            StringBuilder cuDisplay = new StringBuilder();
            for (int i = 0; i < vals.length; i++) {
                if (i != position) {
                    prVal.append(",").append(vals[i]);

                    cuDisplay.append(";").append(" ");
                    cuDisplay.append(displays[i].trim());
                }
            }
            // The leading comma and the leading semicolon-space are stripped as in
            // buildListFromCursor; removing the only entry leaves empty strings.
            if (prVal.length() == 0) {
                this.ids = "";
            } else {
                this.ids = prVal.substring(1);
            }

            if (cuDisplay.length() == 0) {
                this.names = "";
            } else {
                this.names = cuDisplay.substring(2);
            }
        }
    }

    /**
     * Four profile flags stored as PROFILE_CBE, PROFILE_PTC, PROFILE_LMMO and PROFILE_SO in the
     * private "meeting" preferences file.
     */
    public static class ProfilePreferences {

        public boolean cbeProfile;
        public boolean ptcProfile;
        public boolean lmmoProfile;
        public boolean soProfile;

        public ProfilePreferences(Context context) {
            // With this constructor, keys not yet stored read as false.
            this(context.getSharedPreferences("meeting", Context.MODE_PRIVATE), false);
        }

        public boolean hasAnyProfile() {
            return cbeProfile || ptcProfile || lmmoProfile || soProfile;
        }

        /**
         * Writes all four flags in one editor and commits synchronously, returning whether the
         * write succeeded.
         */
        public boolean saveProfiles(Context context) {
            SharedPreferences sp = context.getSharedPreferences("meeting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean("PROFILE_CBE", cbeProfile);
            editor.putBoolean("PROFILE_PTC", ptcProfile);
            editor.putBoolean("PROFILE_LMMO", lmmoProfile);
            editor.putBoolean("PROFILE_SO", soProfile);

            return editor.commit();
        }

        /**
         * defaultValue is used for each key that is not stored yet.
         */
        public ProfilePreferences(SharedPreferences sp, boolean defaultValue) {
            this.cbeProfile = sp.getBoolean("PROFILE_CBE", defaultValue);
            this.ptcProfile = sp.getBoolean("PROFILE_PTC", defaultValue);
            this.lmmoProfile = sp.getBoolean("PROFILE_LMMO", defaultValue);
            this.soProfile = sp.getBoolean("PROFILE_SO", defaultValue);
        }
    }

}
