/*
 * Imports spreadsheet rows and a talk-title archive into the meeting-schedule database, and
 * supplies the help text that describes each expected spreadsheet layout. getItemsToImportBase
 * lists the importable items, each under an int key. The listener from GetImportListenerBase maps
 * a chosen key to one static importer. Each spreadsheet importer opens a MeetingScheduleDatabase,
 * fills a Workbook from the FileTarget, picks the sheet by the count carried on the item, saves
 * row by row while updating ProgressImport, and closes the database in finally. The archive path
 * instead unpacks a nested zip and reads titles from a SQLite file; getHowToImport builds one help
 * block per item, in the item list's order.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.service.common.AppUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.meetingschedule.PublisherScheduleDetailSave;
import com.service.meetingschedule.MeetingScheduleDatabase;
import com.service.meetingschedule.ScheduleNavigator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import data.Workbook;

public class ImportPreference extends ImportPreferenceBase {
    /**
     * Keys passed as the third argument of the matching ImportItem in getItemsToImportBase; they
     * are public, so code outside this class can refer to the same items.
     */
    public static final String IMPORT_STUDENTS = "IMPORT_STUDENTS_MS";
    public static final String IMPORT_PUBLISHERS = "IMPORT_PUBLISHERS_MS";
    public static final String IMPORT_BROTHERS = "IMPORT_BROTHERS_MS";

    public static final String IMPORT_SCHEDULE_STUDENTS = "IMPORT_SCHEDULE_STUDENTS_MS";
    public static final String IMPORT_SCHEDULE_MIDWEEK = "IMPORT_SCHEDULE_MIDWEEK_MS";
    public static final String IMPORT_SCHEDULE_WEEKEND = "IMPORT_SCHEDULE_WEEKEND_MS";
    public static final String IMPORT_SERVICE_MEETINGS = "IMPORT_SERVICE_MEETINGS_MS";
    public static final String IMPORT_PUBLIC_WITNESSING = "IMPORT_PUBLIC_WITNESSING_MS";
    public static final String IMPORT_PW_SCHEDULES = "IMPORT_PW_SCHEDULES_MS";
    public static final String IMPORT_TASKS = "IMPORT_TASKS_MS";
    public static final String IMPORT_ABSENCES = "IMPORT_ABSENCES_MS";

    public static final String IMPORT_SPEAKERS = "IMPORT_SPEAKERS_MS";
    public static final String IMPORT_PUBLIC_TALKS = "IMPORT_PUBLIC_TALKS_MS";
    public static final String IMPORT_PUBLIC_TALKS_S34 = "IMPORT_PUBLIC_TALKS_S34_MS";

    /**
     * Dispatch keys for the listener's switch. The switch matches on these values, not on list
     * position: ItemPublishers (2) is added second and ItemBrothers (1) third, yet each still
     * reaches its own importer.
     */
    private static final int ItemStudents = 0;
    private static final int ItemBrothers = 1;
    private static final int ItemPublishers = 2;
    private static final int ItemStudentsAssignments = 3;
    private static final int ItemMidweekAssignments = 4;
    private static final int ItemSpeakers = 5;
    private static final int ItemPublicTalks = 6;
    private static final int ItemPublicTalksS34 = 7;
    private static final int ItemWeekendAssignments = 8;
    private static final int ItemServiceMeetingAssignments = 9;
    private static final int ItemPublicWitnessingAssignments = 10;
    private static final int ItemPublicWitnessingSchedules = 11;
    private static final int ItemTasksAssignments = 12;
    private static final int ItemAbsences = 13;

    /**
     * Slot type collected by importPublicWitnessingSchedules: that method passes a List of these
     * to saveScheduleSlot for every row, then passes the filled list to saveScheduleHours once.
     */
    public static class Times extends PublisherScheduleDetailSave.ScheduleSlot {
        public Times(int currentMonth, int rowWeekIndex, String day, String time) {
            super(currentMonth, rowWeekIndex, day, time);
        }
        /**
         * Public and mutable; until something assigns it, it holds the language default of 0.
         */
        public long rowId;
    }

    /**
     * Both constructors hand the host to the base class, which provides the mActivity and mContext
     * fields used below.
     */
    public ImportPreference(PreferenceActivity activity) {
        super(activity);
    }

    public ImportPreference(PreferenceFragment fragment) {
        super(fragment);
    }

    /**
     * Exports a prepared workbook through the target and hands the result to FileUtils.exportXlsx
     * for sharing; requestCode goes with it so the caller can tell which request a later result
     * belongs to.
     */
    public static void sendReadyToImport(FileUtils.ShareAction action, Activity activity, Workbook workbook, FileUtils.FileTarget target,
    int requestCode, String excelTitleMonth, String excelTitleYear, long mainRoleId) {
        // The same localized title is used as the share title and as the suffix of the file name.
        String title = activity.getString(2131755766);
        String fileName = excelTitleMonth;
        String msg;
        // With any mainRoleId other than -2, the file name leads with the year and the message
        // leads with the month: month M and year Y give file name joinWithBullet(Y, M) and message
        // joinWithBullet(M, Y). With -2, both are M alone.
        if (mainRoleId != -2) {
            fileName = StringUtils.joinWithBullet(excelTitleYear, excelTitleMonth);
            msg = StringUtils.joinWithBullet(excelTitleMonth, excelTitleYear);
        } else {
            msg = fileName;
        }
        // The name sent to exportExcel is the chosen file name joined to the title by
        // joinWithUnderscore; the import title from ScheduleNavigator is the last argument to
        // exportXlsx.
        FileUtils.exportXlsx(action, target.exportExcel(activity, workbook, FileUtils.joinWithUnderscore(fileName, title)),
                activity, title, msg, requestCode, 2131230844, null, ScheduleNavigator.getImportTitle(activity));
    }

    /**
     * Static so that the instance override and any caller without an instance get the same list.
     * Students, Publishers, Brothers and Speakers pass true as a fourth argument and Absences
     * passes false; the rest use the three-argument constructor.
     */
    public static List<ImportItem> getItemsToImportBase() {
        List<ImportItem> items = new ArrayList<>();
        items.add(new ImportItem(ItemStudents, 2131755569, IMPORT_STUDENTS, true));
        items.add(new ImportItem(ItemPublishers, 2131755868, IMPORT_PUBLISHERS, true));
        items.add(new ImportItem(ItemBrothers, 2131755594, IMPORT_BROTHERS, true));
        items.add(new ImportItem(ItemStudentsAssignments, 2131755432, IMPORT_SCHEDULE_STUDENTS));
        items.add(new ImportItem(ItemMidweekAssignments, 2131755714, IMPORT_SCHEDULE_MIDWEEK));
        items.add(new ImportItem(ItemSpeakers, 2131755561, IMPORT_SPEAKERS, true));

        items.add(new ImportItem(ItemPublicTalks, 2131755758, IMPORT_PUBLIC_TALKS));

        // Built with the archive type instead of a boolean flag; GetHowToPublicTalksS34 marks the
        // matching help block the same way through setJWPUB(true).
        ImportItem item = new ImportItem(ItemPublicTalksS34, 2131755012, IMPORT_PUBLIC_TALKS_S34, ImportItem.Type.JWPUB);
        // Preset here instead of being left unset. The listener does not forward rowsCount to
        // importPublicTalksS34, so the archive importer never uses this value.
        item.rowsCount = 194;
        items.add(item);

        items.add(new ImportItem(ItemWeekendAssignments, 2131755718, IMPORT_SCHEDULE_WEEKEND));
        items.add(new ImportItem(ItemServiceMeetingAssignments, 2131755469, IMPORT_SERVICE_MEETINGS));
        items.add(new ImportItem(ItemPublicWitnessingAssignments, 2131755485, IMPORT_PUBLIC_WITNESSING));
        items.add(new ImportItem(ItemPublicWitnessingSchedules, 2131755488, IMPORT_PW_SCHEDULES));
        items.add(new ImportItem(ItemTasksAssignments, 2131755576, IMPORT_TASKS));
        items.add(new ImportItem(ItemAbsences, 2131755585, IMPORT_ABSENCES, false));
        return items;
    }

    /**
     * The activity is captured as final so the anonymous listener can pass it to every importer;
     * importPublicTalksS34 needs an Activity and not just a Context, for its content resolver and
     * its error report.
     */
    public static OnClickImportListener GetImportListenerBase(final Activity activity) {
        return new OnClickImportListener() {
            @Override
            public void onClick(FileUtils.FileTarget target, int itemKey, int rowsCount, ProgressImport progress) {
                // rowsCount arrives as the importers' colCount parameter, where it picks the sheet
                // through findSheet. A key not listed here matches no case and the click does
                // nothing.
                switch (itemKey) {
                    case ItemStudents:
                        importStudents(activity, target, rowsCount, progress);
                        break;
                    case ItemPublishers:
                        importPublishers(activity, target, rowsCount, progress);
                        break;
                    case ItemBrothers:
                        importBrothers(activity, target, rowsCount, progress);
                        break;
                    case ItemStudentsAssignments:
                        importStudentAssignments(activity, target, rowsCount, progress);
                        break;
                    case ItemMidweekAssignments:
                        importMidweekAssignments(activity, target, rowsCount, progress);
                        break;
                    case ItemSpeakers:
                        importSpeakers(activity, target, rowsCount, progress);
                        break;
                    case ItemPublicTalks:
                        importPublicTalks(activity, target, rowsCount, progress);
                        break;
                    // The only branch that ignores rowsCount, because this import reads an archive
                    // and not a spreadsheet sheet.
                    case ItemPublicTalksS34:
                        importPublicTalksS34(activity, target, progress);
                        break;
                    case ItemWeekendAssignments:
                        importWeekendAssignments(activity, target, rowsCount, progress);
                        break;
                    case ItemServiceMeetingAssignments:
                        importServiceMeetingAssignments(activity, target, rowsCount, progress);
                        break;
                    case ItemPublicWitnessingAssignments:
                        importPublicWitnessingAssignments(activity, target, rowsCount, progress);
                        break;
                    case ItemPublicWitnessingSchedules:
                        importPublicWitnessingSchedules(activity, target, rowsCount, progress);
                        break;
                    case ItemTasksAssignments:
                        importTasksAssignments(activity, target, rowsCount, progress);
                        break;
                    case ItemAbsences:
                        importAbsences(activity, target, rowsCount, progress);
                        break;
                }
            }
        };
    }

    /**
     * Delegates to the static builder, using the activity that the base class holds.
     */
    @Override
    public OnClickImportListener GetImportListener() {
        return GetImportListenerBase(mActivity);
    }

    @Override
    public List<ImportItem> getItemsToImport() {
        return getItemsToImportBase();
    }

    /**
     * Blocks are appended in the same order as the items in getItemsToImportBase, from students
     * through absences.
     */
    @Override
    public List<iStringBuilder> getHowToImport() {
        List<iStringBuilder> howToList = new ArrayList<>();
        howToList.add(GetHowToStudents());
        howToList.add(GetHowToPublishers());
        howToList.add(GetHowToBrothers());
        howToList.add(GetHowToStudentAssignments());
        howToList.add(GetHowToMidweekAssignments());
        howToList.add(GetHowToSpeakers());
        howToList.add(GetHowToPublicTalks());
        howToList.add(GetHowToPublicTalksS34());
        howToList.add(GetHowToWeekendAssignments());
        howToList.add(GetHowToServiceMeetingAssignments());
        howToList.add(GetHowToPublicWitnessingAssignments());
        howToList.add(GetHowToPublicWitnessingSchedules());
        howToList.add(GetHowToTasksAssignments());
        howToList.add(GetHowToAbsences());
        return howToList;
    }

    /**
     * Each appendColumn names the next sheet column, and the appendYesNo, appendInfo or
     * appendInfoLong calls that follow it describe that same column. The 22 columns map to indexes
     * 0 to 21 in importStudents: the third column, with appendManWoman, is read as getInt(2) != 0;
     * the frequency column is index 10; the last five are the two dates (17, 18), phone (19),
     * contact key (20) and the info string (21).
     */
    private iStringBuilder GetHowToStudents() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755569)
                .appendColumn(2131755275).appendColumn(2131755276)
                .appendColumn(2131755232).appendManWoman()
                .appendColumn(2131755523).appendYesNo()
                .appendColumn(2131755440).appendYesNo()
                .appendColumn(2131755543).appendYesNo()
                .appendColumn(2131755531).appendYesNo()
                .appendColumn(2131755535).appendYesNo()
                .appendColumn(2131755528).appendYesNo()
                .appendColumn(2131755545).appendYesNo()
                .appendColumn(2131755470).appendInfoLong(getInfoFrequency())
                .appendColumn(2131755865).appendYesNo()
                .appendColumn(2131755447).appendYesNo()
                .appendColumn(2131755479).appendYesNo()
                .appendColumn(2131755553).appendYesNo()
                .appendColumn(2131755461).appendYesNo()
                .appendColumn(2131755198).appendYesNo()
                .appendColumn(2131755450).appendColumn(2131755445)
                .appendColumn(2131755738).appendInfo(2131755174)
                .appendColumn(2131755630).appendInfo(2131755174)
                .appendColumn(2131755293);
    }

    /**
     * 20 columns, in the index order read by importPublishers: the third column (index 2) is the
     * service-group name; indexes 4 and 6 are the two frequency columns, read with a default of
     * 100; the man/woman column is index 9; dates, phone, contact key and info take indexes 15 to
     * 19.
     */
    private iStringBuilder GetHowToPublishers() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755569)
                .appendColumn(2131755275).appendColumn(2131755276)
                .appendColumn(2131755869)
                .appendColumn(2131755465).appendInfo(2131755455).appendYesNo()
                .appendColumn(2131755470).appendInfo(2131755455).appendInfoLong(getInfoFrequency())
                .appendColumn(2131755485).appendYesNo()
                .appendColumn(2131755470).appendInfo(2131755485).appendInfoLong(getInfoFrequency())
                .appendColumn(2131755486).appendYesNo()
                .appendColumn(2131755452).appendYesNo()
                .appendColumn(2131755232).appendManWoman()
                .appendColumn(2131755447).appendYesNo()
                .appendColumn(2131755479).appendYesNo()
                .appendColumn(2131755553).appendYesNo()
                .appendColumn(2131755461).appendYesNo()
                .appendColumn(2131755198).appendYesNo()
                .appendColumn(2131755450).appendColumn(2131755445)
                .appendColumn(2131755738).appendInfo(2131755174)
                .appendColumn(2131755630).appendInfo(2131755174)
                .appendColumn(2131755293);
    }

    /**
     * 22 columns matching importBrothers: indexes 2 to 16 are read as ints, then two dates at 17
     * and 18, phone at 19, contact key at 20 and the info string at 21.
     */
    private iStringBuilder GetHowToBrothers() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755594)
                .appendColumn(2131755275).appendColumn(2131755276)
                .appendColumn(2131755428).appendYesNo()
                .appendColumn(2131755603).appendYesNo()
                .appendColumn(2131755429).appendYesNo()
                .appendColumn(2131755423).appendYesNo()
                .appendColumn(2131755458).appendInfo(2131755472).appendYesNo()
                .appendColumn(2131755420).appendYesNo()
                .appendColumn(2131755472).appendYesNo()
                .appendColumn(2131755421).appendYesNo()
                .appendColumn(2131755496).appendYesNo()
                .appendColumn(2131755604).appendYesNo()
                .appendColumn(2131755497).appendYesNo()
                .appendColumn(2131755479).appendYesNo()
                .appendColumn(2131755553).appendYesNo()
                .appendColumn(2131755461).appendYesNo()
                .appendColumn(2131755198).appendYesNo()
                .appendColumn(2131755450).appendColumn(2131755445)
                .appendColumn(2131755738).appendInfo(2131755174)
                .appendColumn(2131755630).appendInfo(2131755174)
                .appendColumn(2131755293);
    }

    /**
     * 12 columns, indexes 0 to 11 in importStudentAssignments. The first column must hold a date,
     * because a row whose date is unset is skipped.
     */
    private iStringBuilder GetHowToStudentAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755436)
                .appendColumn(2131755186)
                .appendColumn(2131755417).appendInfoLong(getInfoStudentAssignment())
                .appendColumn(2131755539)
                .appendColumn(2131755294).appendInfoLong(2131755673)
                .appendColumn(2131755812).appendInfo(2131755810)
                .appendColumn(2131755791)
                .appendColumn(2131755821).appendYesNo()
                .appendColumn(2131755568).appendInfo(2131755280)
                .appendColumn(2131755440).appendInfo(2131755280)
                .appendColumn(2131755661).appendInfoLong(getInfoHall())
                .appendColumn(2131755634).appendYesNo()
                .appendColumn(2131755293);
    }

    /**
     * The extra titles and blank lines split the help into groups without adding columns, so the
     * 13 text columns after the date still map to indexes 1 to 13 in importMidweekAssignments.
     */
    private iStringBuilder GetHowToMidweekAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755714)
                .appendColumn(2131755186)
                .appendColumn(2131755603).appendInfo(2131755280)
                .appendColumn(2131755483).appendInfo(2131755280)
                .appendNewLine().appendNewLine()
                .appendTitle(2131755474)
                .appendColumn(2131755429).appendInfo(2131755280)
                .appendColumn(2131755423).appendInfo(2131755280)
                .appendNewLine().appendNewLine()
                .appendTitle(2131755473)
                .appendColumn(2131755505).appendInfo(2131755280)
                .appendColumn(2131755506).appendInfo(2131755280)
                .appendNewLine().appendNewLine()
                .appendTitle(2131755472)
                .appendColumn(2131755425).appendInfo(2131755280)
                .appendColumn(2131755426).appendInfo(2131755280)
                .appendColumn(2131755427).appendInfo(2131755280)
                .appendColumn(2131755422).appendInfo(2131755280)
                .appendColumn(2131755496).appendInfo(2131755280)
                .appendColumn(2131755482).appendInfo(2131755280)
                .appendColumn(2131755293);
    }

    /**
     * 14 columns for importSpeakers: the fifth (index 4) is the congregation name that is looked
     * up, phone is index 11, contact key index 12 and info index 13.
     */
    private iStringBuilder GetHowToSpeakers() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755562)
                .appendColumn(2131755275).appendColumn(2131755276)
                .appendColumn(2131755758).appendInfoLong(2131755672)
                .appendColumn(2131755492).appendInfoLong(2131755671)
                .appendColumn(2131755613)
                .appendColumn(2131755479).appendYesNo()
                .appendColumn(2131755553).appendYesNo()
                .appendColumn(2131755560).appendInfo(2131755616).appendYesNo()
                .appendColumn(2131755563).appendInfo(2131755616).appendYesNo()
                .appendColumn(2131755570).appendInfo(2131755553).appendYesNo()
                .appendColumn(2131755198).appendYesNo()
                .appendColumn(2131755738).appendInfo(2131755174)
                .appendColumn(2131755630).appendInfo(2131755174)
                .appendColumn(2131755293);
    }

    /**
     * Five columns: a talk number at index 0 (rows at 0 or below are skipped), the title, a
     * subject key looked up through findSubjectId, an int and a closing string.
     */
    private iStringBuilder GetHowToPublicTalks() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755758)
                .appendColumn(2131755294).appendInfo(2131755252)
                .appendColumn(2131755814).appendColumn(2131755794)
                .appendColumn(2131755198).appendYesNo()
                .appendColumn(2131755293);
    }

    /**
     * No column list, because this item reads an archive; the title is the public-talks string
     * with a fixed suffix appended.
     */
    private iStringBuilder GetHowToPublicTalksS34() {
        return new iStringBuilder(mContext)
                .appendTitle(mContext.getString(2131755758) + " (S-34)")
                .setJWPUB(true);
    }

    /**
     * 11 columns for importWeekendAssignments; index 6 is the congregation name resolved through
     * findCongregationId.
     */
    private iStringBuilder GetHowToWeekendAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755718)
                .appendColumn(2131755186)
                .appendColumn(2131755601).appendInfo(2131755280)
                .appendColumn(2131755790).appendInfo(2131755294)
                .appendColumn(2131755757).appendInfo(2131755294)
                .appendColumn(2131755760).appendInfo(2131755814)
                .appendColumn(2131755556).appendInfo(2131755280)
                .appendColumn(2131755613).appendInfoLong(2131755674)
                .appendColumn(2131755571).appendInfo(2131755280)
                .appendColumn(2131755497).appendInfo(2131755280)
                .appendColumn(2131755482).appendInfo(2131755280)
                .appendColumn(2131755293);
    }

    /**
     * Six columns: congregation name first and date second, so importServiceMeetingAssignments
     * reads the date from index 1, then a time at index 2 and three strings.
     */
    private iStringBuilder GetHowToServiceMeetingAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755469)
                .appendColumn(2131755707)
                .appendColumn(2131755186)
                .appendColumn(2131755350).appendInfoLong(2131755642)
                .appendColumn(2131755455).appendInfo(2131755280)
                .appendColumn(2131755870).appendInfoLong(2131755670)
                .appendColumn(2131755293);
    }

    /**
     * Same layout as service meetings except that indexes 2 and 3 are both times, read with
     * getValueTime.
     */
    private iStringBuilder GetHowToPublicWitnessingAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755485)
                .appendColumn(2131755707)
                .appendColumn(2131755186)
                .appendColumn(2131755350).appendInfo(2131755187).appendInfoLong(2131755642)
                .appendColumn(2131755350).appendInfo(2131755188).appendInfoLong(2131755642)
                .appendColumn(2131755868).appendInfoLong(2131755670)
                .appendColumn(2131755293);
    }

    /**
     * Eight columns: congregation, two dates, an int shown as yes/no, a day-of-week code explained
     * by getInfoDayOfWeek, two times and a closing string.
     */
    private iStringBuilder GetHowToPublicWitnessingSchedules() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755488)
                .appendColumn(2131755865).appendInfo(2131755280)
                .appendColumn(2131755186).appendInfo(2131755187)
                .appendColumn(2131755186).appendInfo(2131755188)
                .appendColumn(2131755443).appendYesNo()
                .appendColumn(2131755062).appendInfoLong(getInfoDayOfWeek())
                .appendColumn(2131755350).appendInfo(2131755187).appendInfoLong(2131755642)
                .appendColumn(2131755350).appendInfo(2131755188).appendInfoLong(2131755642)
                .appendColumn(2131755293);
    }

    /**
     * Four columns: date, congregation, task and a closing string, read by importTasksAssignments
     * at indexes 0 to 3.
     */
    private iStringBuilder GetHowToTasksAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755576)
                .appendColumn(2131755186)
                .appendColumn(2131755575).appendInfo(2131755280)
                .appendColumn(2131755592).appendInfo(2131755280)
                .appendColumn(2131755293);
    }

    /**
     * Four columns: name, start date, end date and comment, read at indexes 0 to 3 by
     * importAbsences.
     */
    private iStringBuilder GetHowToAbsences() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755585)
                .appendColumn(2131755865).appendInfo(2131755280)
                .appendColumn(2131755186).appendInfo(2131755187)
                .appendColumn(2131755186).appendInfo(2131755188)
                .appendColumn(2131755293);
    }

    /**
     * Builds a code legend of the form "1➝ a\n   2➝ b", with three spaces of indent after each
     * line break so the lines sit under the first. Codes 1 to 7 each take one localized label.
     */
    private String getInfoDayOfWeek() {
        return "1\u279d " + mContext.getString(2131755156)
                + "\n   2\u279d " + mContext.getString(2131755152)
                + "\n   3\u279d " + mContext.getString(2131755160)
                + "\n   4\u279d " + mContext.getString(2131755162)
                + "\n   5\u279d " + mContext.getString(2131755158)
                + "\n   6\u279d " + mContext.getString(2131755150)
                + "\n   7\u279d " + mContext.getString(2131755154);
    }

    /**
     * Legend for the frequency cells. Empty cells are not 0: importStudents reads its frequency
     * column with getInt(10, 100), so a blank cell takes the 100 code.
     */
    private String getInfoFrequency() {
        return "0\u279d " + mContext.getString(2131755646)
                + "\n   50\u279d " + mContext.getString(2131755645)
                + "\n   100\u279d " + mContext.getString(2131755644)
                + "\n   150\u279d " + mContext.getString(2131755643);
    }

    /**
     * Three-entry legend with codes 0, 1 and 2, laid out like the other legends.
     */
    private String getInfoHall() {
        return "0\u279d " + mContext.getString(2131755662)
                + "\n   1\u279d " + mContext.getString(2131755663)
                + "\n   2\u279d " + mContext.getString(2131755665);
    }

    /**
     * Codes do not run in a sequence (10, 20, 30, 60, 65, 66, 70), and 0 is listed last even
     * though it is the smallest.
     */
    private String getInfoStudentAssignment() {
        return "10\u279d " + mContext.getString(2131755523)
                + "\n   20\u279d " + mContext.getString(2131755533)
                + "\n   30\u279d " + mContext.getString(2131755540)
                + "\n   60\u279d " + mContext.getString(2131755525)
                + "\n   65\u279d " + mContext.getString(2131755528)
                + "\n   66\u279d " + mContext.getString(2131755529)
                + "\n   70\u279d " + mContext.getString(2131755545)
                + "\n   0\u279d " + mContext.getString(2131755537);
    }

    /**
     * Returns true only when an entry named "contents" exists and the nested read succeeds; an
     * archive without that entry returns false without touching the database.
     */
    private static boolean readFileTitles(Context context, FileInputStream file, ProgressImport progress) throws IOException {
        ZipInputStream zipFile = null;
        try {
            zipFile = new ZipInputStream(file);
            ZipEntry entry;
            // getNextEntry leaves the stream positioned at the start of the entry's data, which is
            // why the same stream can be handed on as that entry's content.
            while((entry = zipFile.getNextEntry()) != null) {
                if (entry.getName().equals("contents")) {
                    // The entry's bytes are themselves a zip, so readJwpubContent wraps them in a
                    // second ZipInputStream.
                    return readJwpubContent(context, zipFile, progress);
                }
            }
            return false;
        } finally {
            FileUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Scans the inner zip for the first entry whose name has the checked prefix and a .db suffix,
     * copies it to a temporary file and returns the result of reading that file. If no entry
     * matches, or every matching one fails, the result is false.
     */
    private static boolean readJwpubContent(Context context, InputStream file, ProgressImport progress) throws IOException {
        ZipInputStream jwpubContent = null;
        try {
            jwpubContent = new ZipInputStream(file);
            ZipEntry entry;
            while ((entry = jwpubContent.getNextEntry()) != null) {
                String jwFileName = entry.getName();
                if (jwFileName.startsWith("S-34") && jwFileName.endsWith(".db")) {
                    // SQLiteDatabase.openDatabase needs a file path, not a stream, so the entry is
                    // copied out first; deleteOnExit schedules the copy for removal when the
                    // process ends.
                    File jwFile = File.createTempFile("content", ".db");
                    jwFile.deleteOnExit();
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(jwFile);
                        FileUtils.copyStream(jwpubContent, outputStream);
                        // Returns on the first matching entry that gets this far; any later
                        // matching entries are not read.
                        return readJwpubDb(context, jwFile, progress);
                    } catch (Exception ex) {
                        // a failed entry is reported and the search goes on with the next one
                        AppMessenger.reportException(ex, context);
                    } finally {
                        FileUtils.closeQuietly(outputStream);
                    }
                }
            }
            // Reached when the inner zip has no matching entry or every attempt threw.
            return false;
        } finally {
            FileUtils.closeQuietly(jwpubContent);
        }
    }

    /**
     * Copies talk numbers and titles from the archive database into the app database. Returns true
     * when the Document table had at least one row, even if some saves failed, and false when the
     * cursor is null or empty.
     */
    private static boolean readJwpubDb(Context context, File jwFile, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        Cursor c = null;
        SQLiteDatabase database = null;
        try {
            // Called straight after opening, as in every importer in this class.
            db.setDefaultOrder();

            String[] columns = {"DocumentId", "Title"};
            // Opened read-only, so nothing in the temporary copy is changed.
            database = SQLiteDatabase.openDatabase(jwFile.getAbsolutePath(),
                    null, SQLiteDatabase.OPEN_READONLY);
            // Sorting by DocumentId (columns[0]) makes the talks save in document order.
            c = database.query("Document", columns,
                    null, null, null, null, columns[0]);
            if (c != null && c.moveToFirst()) {
                // The progress maximum is set only here, from the row count, because this path has
                // no spreadsheet row count.
                progress.UpdateMax(c.getCount());
                do {
                    // Default talk number is DocumentId + 1: a DocumentId of 4 gives talk 5 unless
                    // the title carries its own number.
                    int talkNo = c.getInt(0) + 1;
                    // Non-breaking spaces (U+00A0) become plain spaces, so the trim below also
                    // removes them.
                    String title = c.getString(1).replace("\u00a0", " ");
                    int ndx = title.indexOf(".");
                    // A number prefix is taken only when the first period sits at index 1 to 5.
                    // For "12. Some title", ndx is 2, talkNo becomes 12 and the title becomes
                    // "Some title". A period at index 0, or none, leaves both unchanged. If the
                    // prefix does not parse, as in "Ab. x", the default number stays but the title
                    // is still cut to "x".
                    if (ndx > 0 && ndx <= 5) {
                        talkNo = AppUtils.parseIntOrDefault(title.substring(0, ndx), talkNo);
                        title = title.substring(ndx + 1).trim();
                    }
                    // A failed save records the talk number rather than a row, because there is no
                    // sheet row here.
                    if (db.savePublicTalk(talkNo, title)) {
                        ++progress.Imported;
                    } else {
                        progress.addRowFailed(talkNo);
                    }
                    progress.Performstep();
                } while (c.moveToNext());
                return true;
            }
        } finally {
            // Closes the app database, then the cursor, then the archive database; the null checks
            // cover an exception thrown before these were assigned.
            db.close();

            if (c != null) {
                c.close();
            }

            if (database != null) {
                database.close();
            }
        }
        return false;
    }

    /**
     * Every spreadsheet importer follows the same shape: open the database, load the workbook,
     * pick the sheet by colCount, save row by row, and report any exception without rethrowing.
     * Rows saved before a failure stay saved.
     */
    private static void importStudents(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            // When exportTo returns false, nothing is imported and the progress object is left
            // untouched.
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    String ref = row.getString(0, "");
                    // Rows with an empty first column are skipped but still counted by Performstep
                    // below, so the progress moves through every sheet row.
                    if (!StringUtils.isEmpty(ref)) {
                        // The contact URI is resolved from the stored key and the normalized phone
                        // number, and the photo is then looked up from that URI, so the order of
                        // these calls matters.
                        String phoneNumber = getPhoneNumber(row.getString(19, ""));
                        String contactKey = row.getString(20, "");
                        String contactUri = getContactUri(context, contactKey, phoneNumber);
                        String photo = getPhotoUri(context, contactUri);
                        SimpleDate dtStart = getValueDate(context, row, 17);
                        SimpleDate dtLast = getValueDate(context, row, 18);
                        // Students are always saved with service group 0 here; only
                        // importPublishers resolves a real group.
                        long serviceGroup = 0;
                        String infoSetting = row.getString(21, "");
                        // Column 2 becomes a boolean (any nonzero value is true) and column 10
                        // defaults to 100 when empty, unlike the other int columns, which default
                        // to 0.
                        if (db.saveStudent(serviceGroup, ref, row.getString(1, ""), contactUri, photo,
                                (row.getInt(2, 0) != 0), row.getInt(3, 0), row.getInt(4, 0), row.getInt(5, 0),
                                row.getInt(6, 0), row.getInt(7, 0), row.getInt(8, 0),
                                row.getInt(9, 0), row.getInt(10, 100), row.getInt(11, 0), row.getInt(12, 0),
                                row.getInt(13, 0), row.getInt(14, 0), row.getInt(15, 0),
                                row.getInt(16, 0), dtStart, dtLast, phoneNumber, contactKey, infoSetting)) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            // One failing row aborts the rest of the sheet, because the catch wraps the whole
            // loop.
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Like importStudents, but it also turns the service-group name in column 2 into a row id,
     * creating the group when it is not found.
     */
    private static void importPublishers(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                // Holds the last group name so that consecutive rows in the same group reuse the
                // id without another query.
                String lastServiceGroup = "";
                long idServiceGroup = 0;
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    String ref = row.getString(0, "");
                    if (!StringUtils.isEmpty(ref)) {
                        String phoneNumber = getPhoneNumber(row.getString(17, ""));
                        String contactKey = row.getString(18, "");
                        String contactUri = getContactUri(context, contactKey, phoneNumber);
                        String photo = getPhotoUri(context, contactUri);
                        SimpleDate dtStart = getValueDate(context, row, 15);
                        SimpleDate dtLast = getValueDate(context, row, 16);
                        int baptism = row.getInt(6, 100);
                        int serviceGroupFreq = row.getInt(4, 100);
                        String serviceGroup = row.getString(2, "");
                        // An empty group clears the cache. For groups "A", "A", "", "A", the first
                        // row looks up (or inserts) A, the second reuses it, the third saves with
                        // id 0, and the fourth looks up A again.
                        if (StringUtils.isEmpty(serviceGroup)) {
                            lastServiceGroup = null;
                            idServiceGroup = 0;
                        } else if (!StringUtils.equalsNullSafe(lastServiceGroup, serviceGroup)) {
                            lastServiceGroup = serviceGroup;
                            idServiceGroup = db.findIdInTable("servicegroups", serviceGroup);
                            // findIdInTable returning 0 means no match, so the group is inserted
                            // and the new id is used.
                            if (idServiceGroup == 0) {
                                idServiceGroup = db.insertServiceGroup(serviceGroup);
                            }
                        }
                        // Arguments are not in column order: column 9 becomes the boolean, and
                        // columns 4 and 6 are passed through the variables read above with their
                        // default of 100.
                        if (db.savePublisher(0, ref, row.getString(1, ""), contactUri, photo,
                                (row.getInt(9, 0) != 0), row.getInt(3, 0), serviceGroupFreq, row.getInt(5, 0),
                                baptism, row.getInt(7, 0), row.getInt(8, 0),
                                idServiceGroup, row.getInt(10, 0), row.getInt(11, 0),
                                row.getInt(12, 0), row.getInt(13, 0), row.getInt(14, 0),
                                dtStart, dtLast, phoneNumber, contactKey, row.getString(19, ""))) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Same flow as importStudents without service groups; columns 2 to 16 are all passed as ints
     * with a default of 0.
     */
    private static void importBrothers(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    String ref = row.getString(0, "");
                    if (!StringUtils.isEmpty(ref)) {
                        String phoneNumber = getPhoneNumber(row.getString(19, ""));
                        String contactKey = row.getString(20, "");
                        String contactUri = getContactUri(context, contactKey, phoneNumber);
                        final String photo = getPhotoUri(context, contactUri);
                        SimpleDate dtStart = getValueDate(context, row, 17);
                        SimpleDate dtLast = getValueDate(context, row, 18);
                        if (db.saveBrother(ref, row.getString(1, ""), contactUri, photo,
                                row.getInt(2, 0), row.getInt(3, 0), row.getInt(4, 0),
                                row.getInt(5, 0), row.getInt(6, 0), row.getInt(7, 0), row.getInt(8, 0),
                                row.getInt(9, 0), row.getInt(10, 0), row.getInt(11, 0),
                                row.getInt(12, 0), row.getInt(13, 0), row.getInt(14, 0), row.getInt(15, 0),
                                row.getInt(16, 0), dtStart, dtLast, phoneNumber, contactKey, row.getString(21, ""))) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Rows are selected by a date in column 0 instead of a reference name; a row without a
     * readable date is skipped.
     */
    private static void importStudentAssignments(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    SimpleDate day = getValueDate(context, row, 0);
                    if (!day.isUnset()) {
                        String nameChecksum = row.getString(7, "");
                        String partChecksum = row.getString(8, "");
                        int assignment = row.getInt(3, 0);
                        int part = row.getInt(4, 0);
                        String source = row.getString(5, "");
                        int assistant = row.getInt(1, 0);
                        String info = row.getString(2, "");
                        int time = row.getInt(6, 0);
                        // The values are passed in a different order from the columns: indexes 7
                        // and 8 come first, and the date is passed between them and the ints.
                        if (db.saveAssignment(
                                nameChecksum, partChecksum, day, assignment, part, source,
                                assistant, info, time, row.getInt(9, 0), row.getInt(10, 0), row.getString(11, ""))) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Each dated row gives thirteen text cells, columns 1 to 13, which are passed in column order
     * to importMidweekAssignment.
     */
    private static void importMidweekAssignments(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    SimpleDate date = getValueDate(context, row, 0);
                    if (!date.isUnset()) {
                        String lac = row.getString(1, "");
                        String attendants = row.getString(2, "");
                        String treasure = row.getString(3, "");
                        String treasureOverseer = row.getString(4, "");
                        String hand1 = row.getString(5, "");
                        String hand2 = row.getString(6, "");
                        String reader = row.getString(7, "");
                        String riverOverseer = row.getString(8, "");
                        String pRiverOverseer = row.getString(9, "");
                        String overseer = row.getString(10, "");
                        String vidaMinha = row.getString(11, "");
                        String memoria = row.getString(12, "");
                        String autographs = row.getString(13, "");
                        if (db.importMidweekAssignment(
                                date, lac, attendants, treasure, treasureOverseer,
                                hand1, hand2, reader,
                                riverOverseer, pRiverOverseer, overseer, vidaMinha,
                                memoria, autographs)) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Resolves the congregation in column 4 to an id. A name equal to the local congregation's
     * name or label maps to 0 rather than a looked-up id.
     */
    private static void importSpeakers(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                // Both local identifiers are read once, before the loop, and compared against
                // every congregation cell.
                String localCongIds = LocalCongregationPreference.getCongregationName(context);
                String localCongLabels = db.getCongregationLabel();
                String lastCongregation = null;
                long idCongregation = 0;
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    String ref = row.getString(0, "");
                    if (!StringUtils.isEmpty(ref)) {
                        String phoneNumber = getPhoneNumber(row.getString(11, ""));
                        String contactKey = row.getString(12, "");
                        String contactUri = getContactUri(context, contactKey, phoneNumber);
                        String photo = getPhotoUri(context, contactUri);
                        String congregation = row.getString(4, "");
                        // The lookup repeats whenever the cached name is empty or differs. Two
                        // consecutive rows with "X" cost one lookup; two rows with an empty cell
                        // cost two.
                        if (StringUtils.isEmpty(lastCongregation) || !StringUtils.equalsNullSafe(lastCongregation, congregation)) {
                            lastCongregation = congregation;
                            if (StringUtils.equalsNullSafe(localCongIds, congregation) || StringUtils.equalsNullSafe(localCongLabels, congregation)) {
                                idCongregation = 0;
                            } else {
                                idCongregation = db.findCongregationId(congregation);
                            }
                        }
                        // Column 6 is passed before column 5, so the argument order differs from
                        // the sheet order.
                        if (db.saveSpeaker(0, ref, row.getString(1, ""), contactUri, photo,
                                row.getString(2, ""), row.getInt(3, 0), idCongregation, row.getInt(6, 0),
                                row.getInt(5, 0), row.getInt(7, 0), row.getInt(8, 0),
                                row.getInt(9, 0), row.getInt(10, 0), phoneNumber, contactKey, row.getString(13, ""))) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Rows need a talk number above 0 in column 0. A subject key in column 2 is resolved through
     * findSubjectId and cached across consecutive rows; an empty key saves with subject id 0.
     */
    private static void importPublicTalks(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                String lastSubject = null;
                long idSubject = 0;
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    int talkNo = row.getInt(0, 0);
                    if (talkNo > 0) {
                        String subjectId = row.getString(2, "");
                        // Unlike service groups in importPublishers, a subject that is not found
                        // is not inserted; whatever findSubjectId returns is saved as it is.
                        if (StringUtils.isEmpty(subjectId)) {
                            lastSubject = null;
                            idSubject = 0;
                        } else if (!StringUtils.equalsNullSafe(lastSubject, subjectId)) {
                            lastSubject = subjectId;
                            idSubject = db.findSubjectId(lastSubject);
                        }
                        if (db.savePublicTalkWithGroup(talkNo, row.getString(1, ""), idSubject, row.getInt(3, 0), row.getString(4, ""))) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Opens the picked file through the activity's content resolver and hands the stream to
     * readFileTitles; all progress reporting happens inside the archive readers.
     */
    private static void importPublicTalksS34(Activity activity, FileUtils.FileTarget target, ProgressImport progress) {
        FileInputStream fileInputStream = null;
        try {
            // Mode "r" opens the picked URI read-only, and the descriptor is wrapped so the zip
            // readers can use a normal stream.
            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(target.getPickUri(), "r");
            fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            // The true or false result is not used here; an empty or unmatched archive simply
            // leaves the progress untouched.
            readFileTitles(activity, fileInputStream, progress);
        } catch (Exception ex) {
            AppMessenger.reportActivityException(ex, activity);
        } finally {
            FileUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Rows are keyed by the date in column 0; the congregation name in column 6 is resolved
     * through findCongregationId and cached while it repeats.
     */
    private static void importWeekendAssignments(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                String lastCongregation = null;
                long idCongregation = 0;

                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    SimpleDate day = getValueDate(context, row, 0);
                    if (!day.isUnset()) {
                        String congregation = row.getString(6, "");
                        // As in importSpeakers, an empty cached name forces a fresh lookup on
                        // every row until a non-empty name is cached.
                        if (StringUtils.isEmpty(lastCongregation) || !StringUtils.equalsNullSafe(lastCongregation, congregation)) {
                            lastCongregation = congregation;
                            idCongregation = db.findCongregationId(congregation);
                        }
                        if (db.savePublicTalkAssignment(
                                day, row.getString(1, ""), row.getInt(2, 0), row.getInt(3, 0),
                                row.getString(4, ""), row.getString(5, ""), idCongregation,
                                row.getString(7, ""), row.getString(8, ""),
                                row.getString(9, ""), row.getString(10, ""))) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Here the congregation is column 0 and the date column 1, the reverse of the weekend layout;
     * a time is read from column 2 with getValueTime.
     */
    private static void importServiceMeetingAssignments(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                String lastCongregation = null;
                long idCongregation = 0;

                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    SimpleDate day = getValueDate(context, row, 1);
                    if (!day.isUnset()) {
                        String congregation = row.getString(0, "");
                        if (StringUtils.isEmpty(lastCongregation) || !StringUtils.equalsNullSafe(lastCongregation, congregation)) {
                            lastCongregation = congregation;
                            // findLocationId gets 1 as its second argument here;
                            // importPublicWitnessingAssignments passes 2 for its own rows.
                            idCongregation = db.findLocationId(congregation, 1);
                        }
                        if (db.saveLocationAssignment(
                                idCongregation, day, getValueTime(row, 2), row.getString(3, ""),
                                row.getString(4, ""), row.getString(5, ""))) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Same row layout as service meetings, except that columns 2 and 3 are both times and the rows
     * are saved through saveServiceAssignment.
     */
    private static void importPublicWitnessingAssignments(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                String lastCongregation = null;
                long idCongregation = 0;

                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    SimpleDate day = getValueDate(context, row, 1);
                    if (!day.isUnset()) {
                        String congregation = row.getString(0, "");
                        if (StringUtils.isEmpty(lastCongregation) || !StringUtils.equalsNullSafe(lastCongregation, congregation)) {
                            lastCongregation = congregation;
                            idCongregation = db.findLocationId(congregation, 2);
                        }
                        if (db.saveServiceAssignment(
                                idCongregation, day, getValueTime(row, 2),
                                getValueTime(row, 3), row.getString(4, ""), row.getString(5, ""))) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Saves one schedule slot per row and collects the slots in validTimes; the hours are written
     * in one call after the whole sheet has been read.
     */
    private static void importPublicWitnessingSchedules(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                // Shared across all rows and filled by saveScheduleSlot, so it must be created
                // before the loop and read only after it.
                List<Times> validTimes = new ArrayList<>();
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    String congregation = row.getString(0, "");
                    SimpleDate dateFormat = getValueDate(context, row, 1);
                    // A row is kept when it has either a congregation or a date, so a row with
                    // only one of the two is still passed on.
                    if (!StringUtils.isEmpty(congregation) || !dateFormat.isUnset()) {
                        if (db.saveScheduleSlot(congregation, dateFormat,
                                getValueDate(context, row, 2),
                                row.getInt(3, 0), row.getInt(4, 0),
                                getValueTime(row, 5), getValueTime(row, 6),
                                row.getString(7, ""), validTimes)) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
                // Runs only after the loop has finished without an exception; a throw in the
                // middle skips it and reports the error instead.
                db.saveScheduleHours(validTimes);
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Congregation names in column 1 are resolved with getOrInsertTaskCongregationId, which
     * supplies an id for new names as well as existing ones.
     */
    private static void importTasksAssignments(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                String lastCongregation = null;
                long idCongregation = 0;
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    SimpleDate day = getValueDate(context, row, 0);
                    String task = row.getString(2, "");
                    String congregation = row.getString(1, "");
                    // The congregation is resolved before the date check, so a row with an unset
                    // date still updates the cache and the lookup.
                    if (StringUtils.isEmpty(congregation)) {
                        lastCongregation = null;
                        idCongregation = 0;
                    } else if (!StringUtils.equalsNullSafe(lastCongregation, congregation)) {
                        lastCongregation = congregation;
                        idCongregation = db.getOrInsertTaskCongregationId(congregation);
                    }
                    // Only rows with a readable date in column 0 are saved; the others just
                    // advance the progress.
                    if (!day.isUnset()) {
                        if (db.saveTaskAssignment(day, idCongregation, task, row.getString(3, ""))) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

    /**
     * Saves one absence per row from a name, a start date, an end date and a comment.
     */
    private static void importAbsences(Context context, FileUtils.FileTarget target, int colCount, ProgressImport progress) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.setDefaultOrder();
            Workbook workbook = new Workbook();
            if (target.exportTo(context, workbook)) {
                Workbook.Sheet sheet = workbook.findSheet(colCount);
                for (Workbook.Sheet.Row row : sheet.getRows()) {
                    String lastName = row.getString(0, "");
                    SimpleDate dtStart = getValueDate(context, row, 1);
                    // A row is skipped only when the name is empty and the start date is also
                    // unset; a row with either one present is passed to saveAbsence.
                    if (!(StringUtils.isEmpty(lastName) && dtStart.isUnset())) {
                        SimpleDate dtEnd = getValueDate(context, row, 2);
                        String comment = row.getString(3, "");
                        if (db.saveAbsence(
                                row.getString(0, ""), dtStart, dtEnd, comment)) {
                            ++progress.Imported;
                        } else {
                            progress.addRowFailed(row);
                        }
                    }
                    progress.Performstep();
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        } finally {
            db.close();
        }
    }

}
