/*
 * Shows, sorts and exports people lists in four modes (Students, Publishers, Brothers,
 * Assignments) on top of CursorListFragment. The set*Args methods and updateArgs store the mode, a
 * numeric sort code, an item, a group and a bundle of assignment arguments in fields.
 * onListCreated then builds an adapter through buildAdapter and starts ScheduleLoader, which reads
 * the same state back from bundle keys, picks a database query and wraps the cursor for section
 * headers when the view is grouped. buildSelection turns the sort code into ORDER BY text, and the
 * static bind helpers and ViewBinders turn flag and frequency columns into row text, with
 * frequency 100 adding no note and 0 showing the not-mandatory text. Exports run on worker
 * threads: runImport fills a workbook sheet through a CursorTable and a CellVisitor, and
 * makeGroupDescTask lays people out in side-by-side group columns.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ImportPreference;

import app.db.DatabaseAdapter;
import app.db.HeaderCursorAdapter;
import app.db.ImageLoader;
import app.db.IndexedCursorAdapter;
import app.db.BaseCursorAdapter;
import app.cursorlist.CursorListFragment;
import app.cursorlist.ListLayouts;
import data.CellVisitor;
import data.CursorTable;
import data.Workbook;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List fragment and loader callbacks for the schedule lists. Its state lives in fields set by the
 * set*Args methods and updateArgs. The same state is written to a bundle for the loader and for
 * saved state, so the key names below have to stay the same in every place that writes or reads
 * them.
 */
public class ScheduleListFragment2 extends CursorListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Bundle key for the item. saveExtraState writes it, and restoreExtraState and the
     * ScheduleLoader constructor read it back, so renaming it breaks restore and loading together.
     */
    private static String ItemKey = "Item";
    public static String FilerParentKey = "FilerParent";
    public static String EditingModeKey = "EditingMode";

    /**
     * Fills one new sheet of the given workbook with the list for listMode and returns true only
     * when the sheet was filled. A null cursor, an Exception or an Error gives false; the last two
     * are reported through AppMessenger first. The database is opened here and closed in finally
     * on every path. Any mode other than Brothers or Publishers, Assignments included, uses the
     * students query and the students sheet name.
     */
    public static boolean runImport(Workbook workbook, Activity activity, ScheduleMode listMode, String sortOrder, AppUtils.GroupSelection groupId, int item, Bundle assignmentArgs) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);

        try {
            db.setDefaultOrder();
            Cursor cursor;
            if (listMode == ScheduleMode.Brothers) {
                cursor = db.queryAssignmentsFiltered(sortOrder, "", groupId, item, false, assignmentArgs, true, true);
            } else if (listMode == ScheduleMode.Publishers) {
                cursor = db.queryAssignmentsForPerson(sortOrder, "", groupId, item, false, assignmentArgs, true, true);
            } else {
                cursor = db.queryStudentsByGroup(sortOrder, "", groupId, item, false, assignmentArgs, true);
            }
            // A null cursor ends the export early with false; the finally block below still closes
            // the database.
            if (cursor == null) return false;

            // Per-cell visitor handed to FileUtils.fillTable. accept returns true for flag columns
            // holding 0, for frequency columns that are null or 100, for GroupDesc when idGroup is
            // null, and always for the four status-derived columns. Every other column gives
            // false. Columns are matched by index, and getColumnIndex gives -1 for a name the
            // cursor lacks, so such a name never matches a real column.
            final CellVisitor visitor = new CellVisitor() {
                @Override
                public boolean accept(Workbook.Sheet sheet, Cursor cursor, int columnIndex, int rowIndex, Workbook.Sheet.Row row) {
                    // Student qualification flags, plus Pioneer and Disabled: a flag holding 0
                    // makes accept return true, and 1 falls through to false.
                    if (columnIndex == cursor.getColumnIndex("BibleReading") || columnIndex == cursor.getColumnIndex("Assistant") || columnIndex == cursor.getColumnIndex("InitialCall") || columnIndex == cursor.getColumnIndex("ReturnVisits") || columnIndex == cursor.getColumnIndex("Explaining") || columnIndex == cursor.getColumnIndex("BibleStudy") || columnIndex == cursor.getColumnIndex("Talk") || columnIndex == cursor.getColumnIndex("Pioneer") || columnIndex == cursor.getColumnIndex("Disabled")) {
                        if (cursor.getInt(columnIndex) == 0)
                            return true;
                    } else if (columnIndex == cursor.getColumnIndex("Prayers") || columnIndex == cursor.getColumnIndex("ChairmanLAMM") || columnIndex == cursor.getColumnIndex("Treasures") || columnIndex == cursor.getColumnIndex("Gems") || columnIndex == cursor.getColumnIndex("discussion") || columnIndex == cursor.getColumnIndex("Counselor") || columnIndex == cursor.getColumnIndex("Living") || columnIndex == cursor.getColumnIndex("CongregationBS") || columnIndex == cursor.getColumnIndex("ReaderBS") || columnIndex == cursor.getColumnIndex("Chairman") || columnIndex == cursor.getColumnIndex("ReaderW")) {
                        if (cursor.getInt(columnIndex) == 0)
                            return true;
                    } else if (columnIndex == cursor.getColumnIndex("FieldServiceMeeting") || columnIndex == cursor.getColumnIndex("PublicWitnessing") || columnIndex == cursor.getColumnIndex("PublicMetropolitan")) {
                        if (cursor.getInt(columnIndex) == 0)
                            return true;
                    } else if (columnIndex == cursor.getColumnIndex("Frequency") || columnIndex == cursor.getColumnIndex("PublicWitnessingFrequency") || columnIndex == cursor.getColumnIndex("FieldServiceMeetingFrequency")) {
                        // Frequency columns: null and 100 both count as the default and return
                        // true. 0 and any other percentage return false.
                        if (cursor.isNull(columnIndex) || cursor.getInt(columnIndex) == 100)
                            return true;
                    } else if (columnIndex == cursor.getColumnIndex("Day".concat("Birth"))) {
                        if (cursor.getInt(cursor.getColumnIndex("Status")) == 1) {
                            row.setInt(rowIndex, 1);
                        }
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("Day".concat("Bapt"))) {
                        if (cursor.getInt(cursor.getColumnIndex("Status")) == 2) {
                            row.setInt(rowIndex, 1);
                        }
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("Status")) {
                        if (cursor.getInt(columnIndex) == 3) {
                            row.setInt(rowIndex, 1);
                        }
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("Month".concat("Bapt"))) {
                        if (cursor.getInt(cursor.getColumnIndex("Status")) == 4) {
                            row.setInt(rowIndex, 1);
                        }
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("GroupDesc")) {
                        // getColumnIndexOrThrow throws when the cursor has no idGroup column, so
                        // any query that returns GroupDesc must also return idGroup.
                        if (cursor.isNull(cursor.getColumnIndexOrThrow("idGroup")))
                            return true;
                    }
                    return false;
                }

                // Nothing extra is done per handled cell or at the end of a row; all the per-cell
                // logic is in accept.
                @Override
                public void handle(Workbook.Sheet sheet, Cursor cursor, int columnIndex, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row) {
                }

                @Override
                public void finish(Workbook.Sheet sheet, Cursor cursor, int columnIndex, int rowIndex, Workbook.Sheet.Row row) {
                }
            };

            // Columns are added in output order: first name and last name, then a block for the
            // mode, then a shared tail from Pioneer to Notes. Each call names a cursor column, a
            // header string resource and a float that is stored with that column in CursorTable.
            final CursorTable table = new CursorTable(activity, cursor);
            table.hidden = true;
            table.addColumnWithName("FirstName", "", 2.5f);
            table.addColumn("LastName", R.string.OutLastName, 2.5f);
            if (listMode == ScheduleMode.Brothers) {
                table.addColumn("Prayers", R.string.Prayers, 1.5f);
                // Brother columns depend on the stored profile preferences. lmmoProfile adds eight
                // role columns, and cbeProfile or ptcProfile adds Chairman and ReaderW. A brother
                // sheet with neither set has only Prayers before the shared tail.
                ScheduleNavigator.ProfilePreferences profile = new ScheduleNavigator.ProfilePreferences(activity);
                if (profile.lmmoProfile) {
                    table.addColumn("ChairmanLAMM", R.string.ChairmanLifeMinistry, 1.5f);
                    table.addColumn("Treasures", R.string.TreasuresFromGodsWord, 1.5f);
                    table.addColumn("Gems", R.string.ApplyYourselfToTheFieldMinistry, 1.5f);
                    table.addColumn("discussion", R.string.Discussion, 1.5f);
                    table.addColumn("Counselor", R.string.DescCounselor, 1.5f);
                    table.addColumn("Living", R.string.Living, 1.5f);
                    table.addColumn("CongregationBS", R.string.StudyReviewing, 1.5f);
                    table.addColumn("ReaderBS", R.string.CongregationReader, 1.5f);
                }
                if (profile.cbeProfile || profile.ptcProfile) {
                    table.addColumn("Chairman", R.string.ChairmanFieldMinistry, 1.5f);
                    table.addColumn("ReaderW", R.string.ReaderWatchtowerStudy, 1.5f);
                }
            } else if (listMode == ScheduleMode.Publishers) {
                table.addColumn("GroupDesc", R.string.OutGroup, 2.7f);
                table.addColumn("FieldServiceMeeting", R.string.FieldServiceMeeting, 1.5f);
                // Each publisher frequency column follows its flag column and shares the
                // message_attend_mandatory header.
                table.addColumn("FieldServiceMeetingFrequency", R.string.message_attend_mandatory, 1.5f);
                table.addColumn("PublicWitnessing", R.string.PublicWitnessing, 1.5f);
                table.addColumn("PublicWitnessingFrequency", R.string.message_attend_mandatory, 1.5f);
                table.addColumn("PublicMetropolitan", R.string.SantotrophWitnessing, 1.5f);
                table.addColumn("Transport", R.string.OutTransport, 1.5f);
                table.addColumn("SexMF", R.string.sex, 1.5f);
                // Publishers and students both get the Day-Bapt column that the visitor fills when
                // Status is 2. Brothers do not get it.
                table.addColumn("Day".concat("Bapt"), R.string.status_baptized, 1.7f);
            } else {
                table.addColumn("SexMF", R.string.sex, 1.5f);
                table.addColumn("BibleReading", R.string.qual_bible_reading, 1.5f);
                table.addColumn("Assistant", R.string.title_assistant_part, 1.5f);
                table.addColumn("InitialCall", R.string.qual_init_call, 1.5f);
                table.addColumn("ReturnVisits", R.string.qualRV, 1.5f);
                table.addColumn("Explaining", R.string.qual_explaining, 1.5f);
                table.addColumn("BibleStudy", R.string.qual_bible_study, 1.5f);
                table.addColumn("Talk", R.string.qual_talk, 1.5f);
                table.addColumn("Frequency", R.string.message_attend_mandatory, 1.5f);
                // Only the students sheet has the Day-Birth column, which the visitor fills when
                // Status is 1.
                table.addColumn("Day".concat("Birth"), R.string.age, 1.7f);
                table.addColumn("Day".concat("Bapt"), R.string.status_baptized, 1.7f);
            }
            table.addColumn("Pioneer", R.string.short_pioneer, 1.2f);
            table.addColumn("Status", R.string.status, 2.0f);
            table.addColumn("Month".concat("Bapt"), R.string.dont_baptized, 2.0f);
            table.addColumn("Disabled", R.string.disabled, 2.0f);
            table.addColumn(MeetingScheduleDatabase.YEAR_BIRTH, R.string.birthday, 1.7f);
            table.addColumn(MeetingScheduleDatabase.yearBapt, R.string.baptized, 1.7f);
            table.addColumn("PhoneMobile", R.string.mobile, 2.2f);
            table.addColumn("Email", R.string.email, 3.8f);
            table.addColumn("Notes", R.string.notes, 5.0f);
            // The sheet name follows the same three-way mode choice as the query above: Brothers,
            // Publishers, then everything else as students.
            final Workbook.Sheet sheet = workbook.addSheetNamed(listMode == ScheduleMode.Brothers ? "IMPORT_BROTHERS_MS" : listMode == ScheduleMode.Publishers ? "IMPORT_PUBLISHERS_MS" : "IMPORT_STUDENTS_MS");
            sheet.currentRow--;
            // This is where the cursor, the table's column list and the visitor come together. The
            // visitor built above is used only by this call.
            FileUtils.fillTable(activity, sheet, cursor, table, visitor);
            return true;
        } catch (Error e) {
            AppMessenger.reportError(e, activity);
        } catch (Exception e) {
            AppMessenger.reportActivityException(e, activity);
        } finally {
            db.close();
        }
        return false;
    }

    /**
     * Set by updateArgs when a change needs an adapter with a different layout or column set. Only
     * reloadAdapter clears it, so it stays true across calls until a rebuild happens.
     */
    boolean needsReload = false;

    /**
     * Status 3 shows as ministerial servant and 4 as elder. Any other value shows as
     * baptized. A pioneer flag of 1 adds the short pioneer label after it.
     */
    public static Boolean bindStatusColumn(Context c, View v, Cursor cursor, int columnIndex) {
        int statusMonth = cursor.getInt(columnIndex);
        // Example: Status 3 gives status_unbaptized, 4 gives dont_baptized, and any other value
        // gives status_baptized. With Pioneer 1 the short_pioneer text is joined after it. The
        // cursor must have a Pioneer column, because getColumnIndexOrThrow throws otherwise.
        String text = c.getString(statusMonth == 3 ? R.string.status_unbaptized : statusMonth == 4 ? R.string.dont_baptized : R.string.status_baptized);
        if (cursor.getInt(cursor.getColumnIndexOrThrow("Pioneer")) == 1) {
            text = StringUtils.join(text, c.getString(R.string.short_pioneer));
        }
        ((TextView) v).setText(text);
        return true;
    }

    /**
     * Maps the sort code to the column name kept in sortOrder: 11 gives FullName, 12 gives
     * LastName, and any other code gives null. sortOrder is passed to IndexedCursorAdapter as its
     * last argument. It is separate from the SQL ordering that buildSelection makes.
     */
    private String sortColumnName() {
        switch (menuSort) {
            case 11:
                return "FullName";
            case 12:
                return "LastName";
        }
        return null;
    }

    private static String formatDayOfWeek(Context c, Cursor cursor, String columnName) {
        // Reads the weekday number from the given column and lets DateUtils name it.
        // buildDescriptionText passes DayOfWeek with the Prev, Next or Last suffix.
        int dayOfWeek = cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
        return DateUtils.getDayOfWeekName(c, dayOfWeek);
    }

    /**
     * Example: 0 gives the comma_not_mandatory text, 100 gives an empty string, and 40 gives
     * formatPercent(40). The brother binder joins this result after the last date.
     */
    public static String frequencyText(Context context, int frequency) {
        if (frequency == 0) {
            return context.getString(R.string.comma_not_mandatory);
        } else if (frequency == 100) {
            return "";
        }
        return ScheduleNavigator.formatPercent(frequency);
    }

    /**
     * True only for sort codes 13 and 21, the two codes that buildSelection orders by the Birth
     * and Bapt suffixes. buildAdapter then uses the detail layout with birth and baptism views.
     * This differs from isGroupedView, which looks at groupBy and item instead of the sort code.
     */
    private static boolean isGroupView(int menuSort) {
        return menuSort == 13 || menuSort == 21;
    }

    /**
     * Builds the ORDER BY text for the students table from the sort code. Codes 5, 7 and 8 add
     * their time keys only when item is -2000, while code 6 adds them always. Most codes end with
     * the default name order, and any code not listed falls to first-then-last name order. The
     * result is also written to saved state and to the loader bundle as the sort text.
     */
    public static String buildSelection(Context c, int menuSort, boolean asc, int item, boolean groupBy, ScheduleMode listMode, Boolean hasOptions) {
        final DatabaseAdapter.OrderBuilder sql = new DatabaseAdapter.OrderBuilder("students", asc);
        switch (menuSort) {
            case 5:
                if (item == -2000) {
                    sql.addOrder(null, "AssignmentAssistant");
                    // MIN of the two times sorts by whichever of the next or previous time is
                    // smaller. The two single columns after it break ties. All three keys use
                    // !asc, the opposite of the builder's direction.
                    sql.addOrderDirection(null, "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")"), !asc);
                    sql.addOrderDirection(null, "TimeNext", !asc);
                    sql.addOrderDirection(null, "TimePrev", !asc);
                }
                sql.addDefaultNameOrder(c, false);
                break;
            case 6:
                sql.addOrderDirection(null, "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")"), !asc);
                sql.addOrderDirection(null, "TimeNext", !asc);
                sql.addOrderDirection(null, "TimePrev", !asc);
                sql.addDefaultNameOrder(c, false);
                break;
            case 7:
                if (item == -2000) {
                    sql.addOrderDirection(null, "TimeLast", !asc);
                    sql.addOrderDirection(null, "AssignmentNumber", asc);
                }
                sql.addDefaultNameOrder(c, false);
                break;
            case 8:
                if (item == -2000) {
                    // hasOptions is true when the -220 option is set. With it, TimeLast leads the
                    // order. Without it, the two _id columns are added at the end as final
                    // tie-breakers.
                    if (hasOptions) {
                        sql.addOrderDirection(null, "TimeLast", !asc);
                    }
                    sql.addOrderDirection(null, "MIN(".concat("TimeNext").concat(", ").concat("TimePrev").concat(")"), !asc);
                    sql.addOrderDirection(null, "TimeNext", !asc);
                    sql.addOrderDirection(null, "TimePrev", !asc);
                    sql.addOrderDirection(null, "HourStart".concat("Next"), asc);
                    sql.addOrderDirection(null, "HourStart".concat("Prev"), asc);
                    if (!hasOptions) {
                        sql.addOrderDirection(null, "_id".concat("Next"), asc);
                        sql.addOrderDirection(null, "_id".concat("Prev"), asc);
                    }
                }
                sql.addDefaultNameOrder(c, false);
                break;
            case 12:
                sql.addLastFirstOrder(false);
                break;
            case 13:
                sql.addOrderSuffix("Birth");
                sql.addDefaultNameOrder(c, false);
                break;
            case 21:
                sql.addOrderSuffix("Bapt");
                sql.addDefaultNameOrder(c, false);
                break;
            case 22:
                // Students, and any mode when item is -2000, order by the single Frequency column.
                if (listMode == ScheduleMode.Students || item == -2000) {
                    sql.addOrder(null, "Frequency");
                } else if (listMode == ScheduleMode.Brothers) {
                    String timing;
                    ScheduleNavigator.ProfilePreferences profile = new ScheduleNavigator.ProfilePreferences(c);
                    // In the grouped view each frequency column is a separate key in turn. In the
                    // ungrouped view one summed expression is used instead.
                    if (isGroupedView(item, groupBy)) {
                        if (profile.ptcProfile && !profile.cbeProfile && !profile.lmmoProfile) {
                            sql.addOrder(null, "ChairmanFrequency");
                        } else {
                            sql.addOrder(null, "PrayersFrequency");
                            if (profile.lmmoProfile) {
                                sql.addOrder(null, "ChairmanLAMMFrequency");
                                sql.addOrder(null, "TreasuresFrequency");
                                sql.addOrder(null, "GemsFrequency");
                                sql.addOrder(null, "DiscussionFrequency");
                                sql.addOrder(null, "CounselorFrequency");
                                sql.addOrder(null, "LivingFrequency");
                                sql.addOrder(null, "CongregationBSFrequency");
                                sql.addOrder(null, "ReaderBSFrequency");
                            }
                            if (profile.cbeProfile || profile.ptcProfile) {
                                sql.addOrder(null, "ChairmanFrequency");
                                sql.addOrder(null, "ReaderWFrequency");
                            }
                        }
                    } else {
                        // sum of all frequencies, a missing one counts as 100
                        if (profile.ptcProfile && !profile.cbeProfile && !profile.lmmoProfile) {
                            timing = " IfNull(".concat("ChairmanFrequency").concat(", 100)");
                        } else {
                            // Example with only lmmoProfile set: the expression is
                            // IfNull(PrayersFrequency, 100) plus eight more IfNull terms. A
                            // brother with all nine frequencies null sorts by 900, and one with
                            // Prayers at 0 and the rest null sorts by 800.
                            timing = "IfNull(".concat("PrayersFrequency".concat(", 100)"));
                            if (profile.lmmoProfile) {
                                timing = timing.concat("+ IfNull(").concat("ChairmanLAMMFrequency")
                                        .concat(", 100)").concat("+ IfNull(").concat("TreasuresFrequency")
                                        .concat(", 100)").concat("+ IfNull(").concat("GemsFrequency")
                                        .concat(", 100)").concat("+ IfNull(").concat("DiscussionFrequency")
                                        .concat(", 100)").concat("+ IfNull(").concat("CounselorFrequency")
                                        .concat(", 100)").concat("+ IfNull(").concat("LivingFrequency")
                                        .concat(", 100)").concat("+ IfNull(").concat("CongregationBSFrequency")
                                        .concat(", 100)").concat("+ IfNull(").concat("ReaderBSFrequency").concat(", 100)");
                            }
                            if (profile.cbeProfile || profile.ptcProfile) {
                                timing = timing.concat("+ IfNull(").concat("ChairmanFrequency")
                                        .concat(", 100)").concat("+ IfNull(").concat("ReaderWFrequency").concat(", 100)");
                            }
                        }
                        sql.addOrder(null, timing);
                    }
                } else if (listMode == ScheduleMode.Publishers) {
                    String timing;
                    // Grouped publishers sort by public witnessing frequency first, then by field
                    // service meeting frequency. Ungrouped publishers sort by the sum of both,
                    // with null counting as 100; for example, 0 plus null gives 100.
                    if (isGroupedView(item, groupBy)) {
                        sql.addOrder(null, "PublicWitnessingFrequency");
                        timing = "FieldServiceMeetingFrequency";
                    } else {
                        timing = "IfNull(".concat("PublicWitnessingFrequency".concat(", 100)"))
                                .concat("+ IfNull(").concat("FieldServiceMeetingFrequency").concat(", 100)");
                    }
                    sql.addOrder(null, timing);
                }
                sql.addDefaultNameOrder(c, false);
                break;
            case 23:
                sql.addDefaultNameOrder(c, false);
                break;
            default:
                sql.addFirstLastOrder(false);
        }

        final String result = sql.toString();
        return result;
    }

    /**
     * Builds text of the form date, then the weekday name and hour in parentheses, then a bullet
     * and the frequency text. The hour comes from HourStart plus the suffix and is added only when
     * isPreviousOrNext is set. The frequency part is added only when assistance is set and
     * Frequency is not 100, so 0 adds the not-mandatory text and 50 adds formatPercent(50).
     */
    private static String buildDescriptionText(Context c, DateUtils.SimpleDate schedule, View v, Cursor cursor, String suffix, boolean isPreviousOrNext, boolean assistance) {
        final StringBuilder text = new StringBuilder(schedule.formatDate(c));
        text.append(" (");
        text
            .append(formatDayOfWeek(c, cursor, "DayOfWeek" + suffix));
        if (isPreviousOrNext) {
            text.append(" ");
            text.append(cursor.getString(cursor.getColumnIndexOrThrow("HourStart" + suffix)));
        }
        text.append(")");
        if (assistance) {
            final int percent = cursor.getInt(cursor.getColumnIndexOrThrow("Frequency"));
            if (percent != 100) {
                text.append(" \u2022 ")
                        .append(frequencyText(c, percent));
            }
        }
        return text.toString();
    }

    /**
     * A null assignment hides the view. Otherwise the label is the assistant-part title when
     * Assistant plus the suffix is 1, or ScheduleHelper's assignment text when it is not, combined
     * with the date by StringUtils.withDate. Hall plus the suffix then appends hallA for 1 or
     * hallB for 2; 0 and any other value add nothing. It always returns true, so the default
     * binding never overwrites the view.
     */
    private static Boolean bindAssignmentColumn(Context c, View view, Cursor cursor, int columnIndex, String suffix) {
        if (cursor.isNull(columnIndex)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            DateUtils.SimpleDate schedule = new DateUtils.SimpleDate(cursor, suffix);
            int nHall = cursor.getInt(cursor.getColumnIndex("Hall".concat(suffix)));
            String description = StringUtils.withDate(c, cursor.getInt(cursor.getColumnIndex("Assistant".concat(suffix))) == 1 ? c.getString(R.string.title_assistant_part) : nHall == 0 ? ScheduleHelper.getAssignmentText(c, cursor, columnIndex, schedule, suffix) : ScheduleHelper.getAssignmentText(c, cursor, columnIndex, schedule, suffix), schedule.formatDate(c));
            if (nHall == 2) {
                description = description.concat(" (").concat(c.getString(R.string.hallB)).concat(")");
            } else if (nHall == 1) {
                description = description.concat(" (").concat(c.getString(R.string.hallA)).concat(")");
            }
            ((TextView) view).setText(description);
        }

        return true;
    }

    /**
     * The text comes from ScheduleNavigator.describeSchedule with the label resource and the Birth
     * or Bapt suffix. An empty result hides the view and also sets its text to null, so a reused
     * row view shows no old date.
     */
    private static Boolean bindDateColumn(Context c, View v, Cursor cursor, int column, String suffix) {
        final TextView view = (TextView) v;
        String text = ScheduleNavigator.describeSchedule(c, column, cursor, suffix);
        if (StringUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
            text = null;
        } else {
            view.setVisibility(View.VISIBLE);
        }
        view.setText(text);
        return true;
    }

    /**
     * Handles the Frequency and Assistant columns of student rows. It returns false for any other
     * column so SimpleCursorAdapter's default binding fills it. SexMF 1 weighs seven flags; any
     * other value weighs five, leaving out BibleReading and Talk.
     */
    private static boolean bindAssistantColumn(Context c, View view, Cursor cursor, int columnIndex) {
        if (columnIndex == cursor.getColumnIndex("Frequency")) {
            return bindFrequencyColumn(view, cursor, columnIndex);
        }
        if (columnIndex == cursor.getColumnIndex("Assistant")) {
            TextView v = (TextView) view;
            int isAssistant = cursor.getInt(columnIndex);
            int isInitialCall = cursor.getInt(cursor.getColumnIndex("InitialCall"));
            int isReturnVisit = cursor.getInt(cursor.getColumnIndex("ReturnVisits"));
            int isBibleStudy = cursor.getInt(cursor.getColumnIndex("BibleStudy"));
            int isExplaining = cursor.getInt(cursor.getColumnIndex("Explaining"));
            String text;
            // The order of the tests matters: all flags set, only Assistant, none set, exactly one
            // missing, and finally a list of the flags that are set.
            if (cursor.getInt(cursor.getColumnIndex("SexMF")) == 1) {
                int isBRead = cursor.getInt(cursor.getColumnIndex("BibleReading"));
                int isTalk = cursor.getInt(cursor.getColumnIndex("Talk"));
                if (isAssistant == 1 && isInitialCall == 1 && isReturnVisit == 1 && isBibleStudy == 1 && isExplaining == 1 && isBRead == 1 && isTalk == 1) {
                    v.setText(R.string.Qualified);
                    return true;
                }
                if (isAssistant == 1 && isInitialCall == 0 && isReturnVisit == 0 && isBibleStudy == 0 && isExplaining == 0 && isBRead == 0 && isTalk == 0) {
                    v.setText(R.string.Assistant);
                    return true;
                }
                if (isAssistant == 0 && isInitialCall == 0 && isReturnVisit == 0 && isBibleStudy == 0 && isExplaining == 0 && isBRead == 0 && isTalk == 0) {
                    v.setText(R.string.roleNotMandatory);
                    return true;
                }
                // all but one of the seven qualifications
                if (isBRead + isInitialCall + isReturnVisit + isBibleStudy + isExplaining + isTalk + isAssistant == 6) {
                    // Example with SexMF 1: all flags are 1 except Talk, so the sum is 6 and the
                    // text is MandatoryQualifications followed by the qualTalk text. The else-if
                    // chain names only the first missing flag it finds.
                    StringBuilder sb1 = new StringBuilder(c.getString(R.string.MandatoryQualifications));
                    if (isBRead == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualBRead));
                    } else if (isInitialCall == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualIC));
                    } else if (isReturnVisit == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualRV));
                    } else if (isBibleStudy == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualBS));
                    } else if (isExplaining == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualExplaining));
                    } else if (isTalk == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualTalk));
                    } else if (isAssistant == 0) {
                        sb1.append(" ").append(c.getString(R.string.title_assistant_part));
                    }
                    v.setText(sb1.toString());
                    return true;
                }
                // Each set flag adds a ", " prefix, and substring(2) drops the first one. For
                // example, BibleReading and Talk alone give the qualBRead text, a comma, and the
                // qualTalk text.
                StringBuilder sb1 = new StringBuilder();
                if (isBRead == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualBRead));
                }
                if (isInitialCall == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualIC));
                }
                if (isReturnVisit == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualRV));
                }
                if (isBibleStudy == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualBS));
                }
                if (isExplaining == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualExplaining));
                }
                if (isTalk == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualTalk));
                }
                if (isAssistant == 1) {
                    sb1.append(", ").append(c.getString(R.string.title_assistant_part));
                }
                if (sb1.length() > 0) {
                    text = sb1.substring(2);
                    v.setText(text);
                    return true;
                }
            } else {
                if (isAssistant == 1 && isInitialCall == 1 && isReturnVisit == 1 && isBibleStudy == 1 && isExplaining == 1) {
                    v.setText(R.string.Qualified);
                    return true;
                }
                if (isAssistant == 1 && isInitialCall == 0 && isReturnVisit == 0 && isBibleStudy == 0 && isExplaining == 0) {
                    v.setText(R.string.Assistant);
                    return true;
                }
                if (isAssistant == 0 && isInitialCall == 0 && isReturnVisit == 0 && isBibleStudy == 0 && isExplaining == 0) {
                    v.setText(R.string.roleNotMandatory);
                    return true;
                }
                // all but one of the five qualifications
                if (isInitialCall + isReturnVisit + isBibleStudy + isExplaining + isAssistant == 4) {
                    // Example: only ReturnVisits is 0, so the sum is 4 and qualRV is named after
                    // MandatoryQualifications.
                    StringBuilder sb1 = new StringBuilder(c.getString(R.string.MandatoryQualifications));
                    if (isInitialCall == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualIC));
                    } else if (isReturnVisit == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualRV));
                    } else if (isBibleStudy == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualBS));
                    } else if (isExplaining == 0) {
                        sb1.append(" ").append(c.getString(R.string.qualExplaining));
                    } else if (isAssistant == 0) {
                        sb1.append(" ").append(c.getString(R.string.title_assistant_part));
                    }
                    v.setText(sb1.toString());
                    return true;
                }
                StringBuilder sb1 = new StringBuilder();
                if (isInitialCall == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualIC));
                }
                if (isReturnVisit == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualRV));
                }
                if (isBibleStudy == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualBS));
                }
                if (isExplaining == 1) {
                    sb1.append(", ").append(c.getString(R.string.qualExplaining));
                }
                if (isAssistant == 1) {
                    sb1.append(", ").append(c.getString(R.string.title_assistant_part));
                }
                if (sb1.length() > 0) {
                    text = sb1.substring(2);
                    v.setText(text);
                    return true;
                }
            }
            // Reached when no case above matched and no flag equals 1, for example when flags hold
            // values other than 0 or 1. The text is cleared so a reused view keeps nothing from
            // another row.
            v.setText("");
            return true;
        }
        return false;
    }

    /**
     * Chooses the task by emailId: sendXlsImport or excelSendMessage builds the send-import task,
     * and any other id builds the ScheduleLoadTask path. Either one runs on a new plain thread.
     * makeImportTask runs here, before the thread starts, so its snapshot of fields is taken on
     * the calling thread. title, message and sheetName are cast to String, so they must be Strings
     * or null.
     */
    public void startTask(final FileUtils.ShareAction action, final int emailId, final CharSequence title, final CharSequence message, final CharSequence sheetName, final String URL) {
        Thread task = emailId == R.id.sendXlsImport || emailId == R.id.excelSendMessage ? new Thread(makeSendImportTask(action, emailId, getActivity(), (String) title, (String) message, URL)) : new Thread(makeImportTask(action, emailId, getActivity(), (String) title, (String) message, (String) sheetName, URL));
        task.start();
    }

    /**
     * Stores item, sort code and direction, then derives sortOrder from the new code, so sortOrder
     * always matches the latest menuSort set through here.
     */
    private void applyArgs(int sortMenuId, boolean isAsc, int item) {
        this.item = item;
        menuSort = sortMenuId;
        sortAsc = isAsc;
        sortOrder = sortColumnName();
    }

    /**
     * Copies every list argument into fields and resets listMode to Students. setPublishersArgs,
     * setBrothersArgs and setAssignmentArgs call this first and then overwrite listMode, so any
     * mode other than Students must be set after this call. Nothing is reloaded here;
     * onListCreated or updateArgs does that.
     */
    public void setListArgs(long groupId, int sort, boolean ascend, int item, boolean includeFrequency, boolean filterParent, long idFamily, String contextText, boolean filerParent, boolean editingMode, Bundle argumentBundle) {
        applyArgs(sort, ascend, item);
        this.groupId = groupId;
        this.groupBy = includeFrequency;
        multiSelect = filterParent;
        this.familyId = idFamily;
        this.filterText = contextText;
        this.filerParent = filerParent;
        this.editingMode = editingMode;
        this.assignmentArgs = argumentBundle;
        listMode = ScheduleMode.Students;
    }

    /**
     * Codes 0 to 3 are what saveExtraState writes and what the loader and restoreExtraState read
     * back. fromCode maps any unknown code to Students, and so does a missing key, whose getInt
     * default is 0.
     */
    public enum ScheduleMode {
        Students(0), Publishers(1), Brothers(2), Assignments(3);

        public static ScheduleMode fromCode(int code) {
            for (ScheduleMode mode : values()) {
                if (mode.getCode() == code)
                    return mode;
            }
            return Students;
        }

        private final int code;

        ScheduleMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Builds a sheet with one block of columns per group and the members of each group listed
     * below its name. Rows come from getAssignmentCursor ordered by GroupDesc before the list
     * sort, so a change of description marks the start of a new block. Nothing is exported when
     * storage access fails or the cursor is empty. Errors are reported, and the database and
     * cursor are closed in finally.
     */
    private Runnable makeGroupDescTask(final FileUtils.ShareAction shareAction, final Activity activity, final String sortOrder) {
        return new Runnable() {
            @Override
            public void run() {
                final FileUtils.FileTarget fileTarget = FileUtils.getFileForExport(activity);
                // Storage access is checked first; a false result ends the task before the
                // database is opened.
                if (fileTarget.ensureAccessFor(activity, shareAction)) {
                    final MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
                    Cursor cursor = null;
                    try {
                        // Putting GroupDesc first keeps the members of one group next to each
                        // other. Without it a group could appear as several separate blocks.
                        final String sortKey = "GroupDesc," + sortOrder;
                        db.setDefaultOrder();
                        cursor = db.getAssignmentCursor(sortKey, "", -2L, 0, false, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnId = cursor.getColumnIndex("GroupDesc");
                            final int columnIdGroup = cursor.getColumnIndex("idGroup");
                            final int columnFullName = cursor.getColumnIndex("FullName");
                            final int columnStatus = cursor.getColumnIndex("Status");
                            final int columnPioneer = cursor.getColumnIndex("Pioneer");
                            final String title = activity.getString(R.string.PublishersByGroup);

                            final Workbook workbook = new Workbook();
                            final Workbook.Sheet sheet = workbook.addSheet();

                            // Three styles are built once and shared by all cells: a bold 14-point
                            // centred filled title, a bold 12-point centred filled group header,
                            // and an italic centred filled status cell with its own font colour.
                            final Workbook.CellFormat titleFormat = sheet.newDefaultStyle();
                            final Workbook.Font titleFont = sheet.workbook.copyDefaultFont();
                            titleFormat.font = titleFont;
                            titleFont.bold = true;
                            titleFont.size = 14;
                            titleFormat.alignment = new Workbook.Alignment(Workbook.Alignment.VerticalAlignment.Center, Workbook.Alignment.HorizontalAlignment.Center);
                            titleFormat.fill = sheet.createSolidFill("#A4C2F4");

                            final Workbook.Sheet.Row titleRow = sheet.addRow();
                            titleRow.setHeight(30.0f);
                            titleRow.setString(0, title).setStyle(titleFormat);
                            // Row 3 is made taller and row 4 holds the group names, so the first
                            // member of each group lands on row 5.
                            sheet.getRow(3).setHeight(48.0f);

                            final Workbook.CellFormat groupNameFormat = sheet.newDefaultStyle();
                            final Workbook.Font groupNameFont = sheet.workbook.copyDefaultFont();
                            groupNameFormat.font = groupNameFont;
                            groupNameFont.bold = true;
                            groupNameFont.size = 12;
                            groupNameFormat.alignment = new Workbook.Alignment(Workbook.Alignment.VerticalAlignment.Center, Workbook.Alignment.HorizontalAlignment.Center);
                            groupNameFormat.fill = sheet.createSolidFill("#C9DAF8");

                            final Workbook.CellFormat orderNumFormat = sheet.newDefaultStyle();
                            final Workbook.Font orderNumFont = sheet.workbook.copyDefaultFont();
                            orderNumFormat.font = orderNumFont;
                            orderNumFont.italic = true;
                            orderNumFont.color = new Workbook.Color("#999999");
                            orderNumFormat.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Center);
                            orderNumFormat.fill = sheet.createSolidFill("#F3F3F3");

                            // Only the first letter of each label goes into the status cell. For
                            // example, status 4 with Pioneer 1 gives the first letter of
                            // dont_baptized followed by the first letter of short_pioneer.
                            final String statusMonthBapt = activity.getString(R.string.dont_baptized).substring(0, 1);
                            final String statusUnbaptized = activity.getString(R.string.status_unbaptized).substring(0, 1);
                            final String statusP = activity.getString(R.string.short_pioneer).substring(0, 1);

                            final Workbook.Sheet.Row groupNameRow = sheet.getRow(4);
                            groupNameRow.setHeight(20.0f);
                            int rowIndex = groupNameRow.rowNumber;
                            // each group uses three columns: status, name and a narrow spacer
                            int nGroupIndex = -3;
                            String prevGroupDesc = null;
                            while (true) {
                                String groupDesc;
                                // A null idGroup is labelled with the student_without_class text.
                                // Otherwise the description read from the cursor is normalized
                                // before it is compared with the previous one.
                                if (cursor.isNull(columnIdGroup)) {
                                    groupDesc = activity.getString(R.string.student_without_class);
                                } else {
                                    groupDesc = StringUtils.normalize(cursor.getString(columnId));
                                }
                                int groupColumn;
                                // A new description opens the next block. The header is merged
                                // over its status and name columns, the three column widths are
                                // set, and rowIndex goes back to the group-name row so the first
                                // member lands just below it.
                                if (!StringUtils.equalsNullable(prevGroupDesc, groupDesc)) {
                                    groupColumn = nGroupIndex + 3;
                                    groupNameRow.setString(groupColumn, groupDesc).setStyle(groupNameFormat);
                                    final int groupRowIndex = groupNameRow.rowNumber;
                                    final int nameColumn = nGroupIndex + 4;
                                    sheet.mergeCells(groupColumn, groupRowIndex, nameColumn, groupRowIndex);
                                    sheet.createColumn(groupColumn, 2.96f);
                                    sheet.createColumn(nameColumn, 21.92f);
                                    sheet.createColumn(nGroupIndex + 5, 2.22f);
                                    rowIndex = groupNameRow.rowNumber;
                                } else {
                                    groupDesc = prevGroupDesc;
                                    groupColumn = nGroupIndex;
                                }
                                rowIndex++;
                                final Workbook.Sheet.Row row1 = sheet.getRow(rowIndex);

                                String statusText;
                                // Status 4 and 3 each get their letter. Any other value starts
                                // empty, and the pioneer letter may still be added after it.
                                if (cursor.getInt(columnStatus) == 4) {
                                    statusText = statusMonthBapt;
                                } else if (cursor.getInt(columnStatus) == 3) {
                                    statusText = statusUnbaptized;
                                } else {
                                    statusText = "";
                                }
                                if (cursor.getInt(columnPioneer) == 1) {
                                    statusText = statusText.concat(statusP);
                                }
                                row1.setString(groupColumn, statusText).setStyle(orderNumFormat);
                                final int nameColumn = groupColumn + 1;
                                row1.setString(nameColumn, cursor.getString(columnFullName));

                                // After the last row, the title is merged across row 1 up to the
                                // last name column, today's date is put in row 2 above that
                                // column, and the file is written and shared. This break is the
                                // only way out of the loop.
                                if (!cursor.moveToNext()) {
                                    sheet.mergeCells(0, 1, nameColumn, 1);
                                    final Workbook.CellFormat dateFormat = sheet.newDefaultStyle();
                                    (dateFormat.font = sheet.workbook.copyDefaultFont()).italic = true;
                                    dateFormat.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);
                                    final Workbook.Sheet.Row dateRow = sheet.getRow(2);
                                    dateRow.setString(nameColumn, DateUtils.today().formatDate(activity)).setStyle(dateFormat);
                                    dateRow.setFormulaRow(groupColumn + 2);

                                    // A null Uri from exportExcel skips the share step. The
                                    // workbook is simply dropped.
                                    final Uri fileUri = fileTarget.exportExcel(activity, workbook, title);
                                    if (fileUri != null) {
                                        FileUtils.exportXlsx(shareAction, fileUri, activity, activity.getString(R.string.AppName_publisher), title, ScheduleNavigator.exportFolder, R.drawable.ic_excel, null, ScheduleNavigator.getPublishersTitle(activity));
                                    }
                                    break;
                                }
                                prevGroupDesc = groupDesc;
                                nGroupIndex = groupColumn;
                            }
                        }
                    } catch (Error e) {
                        AppMessenger.reportError(e, activity);
                    } catch (Exception e) {
                        AppMessenger.reportActivityException(e, activity);
                    } finally {
                        db.close();
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }
        };
    }

    /**
     * The ORDER BY text is built on the calling thread from the fragment's current fields and
     * passed in, so the worker thread never reads those fields.
     */
    public void startGroupTask(final FileUtils.ShareAction shareAction) {
        final FragmentActivity activity = getActivity();
        final String sortOrder = buildSortQuery();
        new Thread(makeGroupDescTask(shareAction, activity, sortOrder)).start();
    }

    /**
     * Null and 100 hide the view and clear its text. 0 shows the not-mandatory text, and any other
     * value shows formatPercent of it. getInt is read before the null test, but its value is used
     * only when the column is not null.
     */
    private static Boolean bindFrequencyColumn(View view, Cursor cursor, int columnIndex) {
        int freq = cursor.getInt(columnIndex);
        final TextView tv = (TextView) view;

        if (freq != 100 && !cursor.isNull(columnIndex)) {
            tv.setVisibility(View.VISIBLE);
            if (freq == 0) {
                tv.setText(R.string.comma_not_mandatory);
            } else {
                tv.setText(ScheduleNavigator.formatPercent(freq));
            }
        } else {
            tv.setVisibility(View.GONE);
            tv.setText("");
        }
        return true;
    }

    /**
     * For FieldServiceMeeting it builds up to four HTML lines, one for each flag set to 1 among
     * field service meeting, public witnessing, metropolitan witnessing and transport; the first
     * two also get a frequency note. When none is set it shows Unassigned. For GroupDesc it only
     * sets visibility and returns false so the default binding sets the text. Any other column
     * also returns false.
     */
    private static boolean bindFieldServiceColumn(Context c, View v, Cursor cursor, int columnIndex) {
        if (columnIndex == cursor.getColumnIndex("FieldServiceMeeting")) {
            TextView t = (TextView) v;
            StringBuilder sb = new StringBuilder();
            appendFieldLine(c, sb, cursor, columnIndex, "FieldServiceMeetingFrequency", R.string.FieldServiceMeeting);
            appendOptionalLine(c, sb, cursor, "PublicWitnessing", "PublicWitnessingFrequency", R.string.PublicWitnessing);
            appendOptionalLine(c, sb, cursor, "PublicMetropolitan", null, R.string.MetropolitanWitnessing);
            appendOptionalLine(c, sb, cursor, "Transport", null, R.string.OutTransport);
            if (sb.length() == 0) {
                t.setText(R.string.Unassigned);
            } else {
                t.setText(Html.fromHtml(sb.toString()));
            }
            return true;
        } else if (columnIndex == cursor.getColumnIndex("GroupDesc")) {
            View headingView = v;
            String desc = cursor.getString(columnIndex);
            int visibility = StringUtils.isEmpty(desc) ? View.GONE : View.VISIBLE;
            headingView.setVisibility(visibility);
        }
        return false;
    }

    /**
     * Sums up a brother's roles as one HTML text on the Prayers column. With ptcProfile alone it
     * shows only the chairman line. Otherwise lmmoProfile adds a block for nine roles, and
     * cbeProfile or ptcProfile adds a block for chairman, reader and prayers, with a line break
     * between the two blocks. An empty result hides the view. GroupDesc is handled as in
     * bindFieldServiceColumn.
     */
    private static boolean bindPrayerColumn(Context c, View v, Cursor cursor, int columnIndex, ScheduleNavigator.ProfilePreferences profile) {
        if (columnIndex == cursor.getColumnIndex("Prayers")) {
            TextView t = (TextView) v;
            StringBuilder sb = new StringBuilder();
            if (profile.ptcProfile && !profile.cbeProfile && !profile.lmmoProfile) {
                int isChairman = cursor.getInt(cursor.getColumnIndex("Chairman"));
                int frequencyChairman = cursor.getInt(cursor.getColumnIndex("ChairmanFrequency"));
                StringBuilder msg = new StringBuilder();
                appendRoleLine(c, msg, isChairman, frequencyChairman, R.string.ChairmanFieldMinistry);
                if (msg.length() > 0) {
                    // msg starts with ", ", so substring(1) keeps the leading space. For example,
                    // ", Chairman" becomes " Chairman" after the bullet.
                    sb.append("\u2022 ").append(msg.substring(1));
                }
            } else {
                if (profile.lmmoProfile) {

                    int isPrayer = cursor.getInt(columnIndex);
                    int frequencyPrayer = cursor.getInt(cursor.getColumnIndex("PrayersFrequency"));
                    int isCHairmanLamm = cursor.getInt(cursor.getColumnIndex("ChairmanLAMM"));
                    int frequencyChairman = cursor.getInt(cursor.getColumnIndex("ChairmanLAMMFrequency"));
                    int isTreasures = cursor.getInt(cursor.getColumnIndex("Treasures"));
                    int frequencyTreasures = cursor.getInt(cursor.getColumnIndex("TreasuresFrequency"));
                    int isGems = cursor.getInt(cursor.getColumnIndex("Gems"));
                    int frequencyGems = cursor.getInt(cursor.getColumnIndex("GemsFrequency"));
                    int isDiscussion = cursor.getInt(cursor.getColumnIndex("discussion"));
                    int frequencyDiscussion = cursor.getInt(cursor.getColumnIndex("DiscussionFrequency"));
                    int isCounselor = cursor.getInt(cursor.getColumnIndex("Counselor"));
                    int frequencyCounselor = cursor.getInt(cursor.getColumnIndex("CounselorFrequency"));
                    int isLiving = cursor.getInt(cursor.getColumnIndex("Living"));
                    int frequencyLiving = cursor.getInt(cursor.getColumnIndex("LivingFrequency"));
                    int isBS = cursor.getInt(cursor.getColumnIndex("CongregationBS"));
                    int frequencyBS = cursor.getInt(cursor.getColumnIndex("CongregationBSFrequency"));
                    int isReader = cursor.getInt(cursor.getColumnIndex("ReaderBS"));
                    int frequencyReader = cursor.getInt(cursor.getColumnIndex("ReaderBSFrequency"));

                    // sumLEM counts the roles held, out of nine. isMandatory is true when every
                    // held role has frequency 100, meaning no held role would carry a percentage
                    // or a not-mandatory note.
                    final int sumLEM = isCHairmanLamm + isPrayer + isTreasures + isGems + isDiscussion + isCounselor + isLiving + isBS + isReader;

                    boolean isMandatory =
                            (isCHairmanLamm == 0 || frequencyChairman == 100) &&
                                    (isPrayer == 0 || frequencyPrayer == 100) &&
                                    (isTreasures == 0 || frequencyTreasures == 100) &&
                                    (isGems == 0 || frequencyGems == 100) &&
                                    (isDiscussion == 0 || frequencyDiscussion == 100) &&
                                    (isCounselor == 0 || frequencyCounselor == 100) &&
                                    (isLiving == 0 || frequencyLiving == 100) &&
                                    (isBS == 0 || frequencyBS == 100) &&
                                    (isReader == 0 || frequencyReader == 100);

                    sb.append("<font color=\"#404040\">\u2022 ".concat(StringUtils.getString(c, profile.cbeProfile || profile.ptcProfile ? R.string.RoleAssignments : R.string.lmmo_assignment)).concat("</font>"));
                    // Example: all nine roles held at 100 gives Qualified, and none held gives
                    // roleNotMandatory. Eight held at 100 names the missing role after
                    // MandatoryQualifications. Any held role with another frequency falls to the
                    // full list, where appendRoleLine adds that frequency.
                    if (sumLEM == 9 && isMandatory) {
                        sb.append(" ").append(c.getString(R.string.Qualified));
                    } else if (sumLEM == 0) {
                        sb.append(" ").append(c.getString(R.string.roleNotMandatory));
                    } else if (sumLEM == 8 && isMandatory) {
                        sb.append(" ").append(c.getString(R.string.MandatoryQualifications)).append(" ");
                        if (isPrayer == 0) {
                            sb.append(c.getString(R.string.Prayers));
                        } else if (isCHairmanLamm == 0) {
                            sb.append(c.getString(R.string.Chairman));
                        } else if (isTreasures == 0) {
                            sb.append(c.getString(R.string.TreasuresFromGodsWord));
                        } else if (isGems == 0) {
                            sb.append(c.getString(R.string.ApplyYourselfToTheFieldMinistry));
                        } else if (isDiscussion == 0) {
                            sb.append(c.getString(R.string.Discussion));
                        } else if (isCounselor == 0) {
                            sb.append(c.getString(R.string.Counselor));
                        } else if (isLiving == 0) {
                            sb.append(c.getString(R.string.Living));
                        } else if (isBS == 0) {
                            sb.append(c.getString(R.string.CongregationBS));
                        } else if (isReader == 0) {
                            sb.append(c.getString(R.string.CongregationReader));
                        }
                    } else {
                        StringBuilder msg = new StringBuilder();
                        appendRoleLine(c, msg, isPrayer, frequencyPrayer, R.string.Prayers);
                        appendRoleLine(c, msg, isCHairmanLamm, frequencyChairman, R.string.Chairman);
                        appendRoleLine(c, msg, isTreasures, frequencyTreasures, R.string.TreasuresFromGodsWord);
                        appendRoleLine(c, msg, isGems, frequencyGems, R.string.ApplyYourselfToTheFieldMinistry);
                        appendRoleLine(c, msg, isDiscussion, frequencyDiscussion, R.string.Discussion);
                        appendRoleLine(c, msg, isCounselor, frequencyCounselor, R.string.Counselor);
                        appendRoleLine(c, msg, isLiving, frequencyLiving, R.string.Living);
                        appendRoleLine(c, msg, isBS, frequencyBS, R.string.CongregationBS);
                        appendRoleLine(c, msg, isReader, frequencyReader, R.string.CongregationReader);
                        if (msg.length() > 0) {
                            sb.append(msg.substring(1));
                        }
                    }
                }
                if (profile.cbeProfile || profile.ptcProfile) {
                    int isChairman = cursor.getInt(cursor.getColumnIndex("Chairman"));
                    int frequencyChairman = cursor.getInt(cursor.getColumnIndex("ChairmanFrequency"));
                    int isReader = cursor.getInt(cursor.getColumnIndex("ReaderW"));
                    int frequencyReader = cursor.getInt(cursor.getColumnIndex("ReaderWFrequency"));
                    int isPrayerW = cursor.getInt(cursor.getColumnIndex("Prayers"));
                    int frequencyPrayer = cursor.getInt(cursor.getColumnIndex("PrayersFrequency"));
                    int sumCWS = isChairman + isReader + isPrayerW;
                    boolean isMandatory =
                            (isChairman == 0 || frequencyChairman == 100) &&
                            (isPrayerW == 0 || frequencyPrayer == 100) &&
                            (isReader == 0 || frequencyReader == 100);
                    // The label of the second block depends only on whether lmmoProfile is set.
                    int roleName = profile.lmmoProfile ? R.string.assignment_role_conductor : R.string.lmmo_assignment;
                    if (sb.length() > 0) {
                        sb.append("<br></br>");
                    }
                    sb.append("<font color=\"#404040\">\u2022 ".concat(StringUtils.getString(c, roleName)).concat("</font>"));
                    // Same scheme for three roles: all three at 100 gives Qualified, and none held
                    // gives roleNotMandatory. Anything else, including all three held with some
                    // other frequency, lists the held roles with their notes.
                    if (sumCWS == 3 && isMandatory) {
                        sb.append(" ").append(c.getString(R.string.Qualified));
                    } else if (sumCWS != 0) {
                        StringBuilder msg = new StringBuilder();
                        appendRoleLine(c, msg, isPrayerW, frequencyPrayer, R.string.Prayers);
                        appendRoleLine(c, msg, isChairman, frequencyChairman, R.string.Chairman);
                        appendRoleLine(c, msg, isReader, frequencyReader, R.string.ReaderWatchtowerStudy);
                        if (msg.length() > 0) {
                            sb.append(msg.substring(1));
                        }
                    } else {
                        sb.append(" ").append(c.getString(R.string.roleNotMandatory));
                    }
                }
            }
            int visibility;
            if (sb.length() > 0) {
                t.setText(Html.fromHtml(sb.toString()));
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            t.setVisibility(visibility);
            return true;
        } else if (columnIndex == cursor.getColumnIndex("GroupDesc")) {
            View headingView = v;
            String desc = cursor.getString(columnIndex);
            int visibility = StringUtils.isEmpty(desc) ? View.GONE : View.VISIBLE;
            headingView.setVisibility(visibility);
        }
        return false;
    }

    /**
     * Adds ", " and the role name only when the flag is 1. Frequency 0 adds the not-mandatory text
     * in parentheses inside a coloured font, 100 adds nothing, and any other value adds
     * formatPercent in parentheses. Example: flag 1 with frequency 25 appends ", ", the role name,
     * " (", formatPercent(25) and ")".
     */
    private static void appendRoleLine(Context c, StringBuilder sb, int isRole, int frequency, int resId) {
        if (isRole == 1) {
            sb.append(", ").append(c.getString(resId));
            if (frequency == 0) {
                sb.append(" (").append("<font color=\"#C0392B\">").append(c.getString(R.string.comma_not_mandatory)).append("</font>").append(")");
            } else if (frequency != 100) {
                sb.append(" (").append(ScheduleNavigator.formatPercent(frequency)).append(")");
            }
        }
    }

    /**
     * Looks up the flag column by name. getColumnIndexOrThrow makes a missing column throw instead
     * of reading index -1.
     */
    private static void appendOptionalLine(Context c, StringBuilder sb, Cursor cursor, String ColumnName, String ColumnNameFreq, int resId) {
        appendFieldLine(c, sb, cursor, cursor.getColumnIndexOrThrow(ColumnName), ColumnNameFreq, resId);
    }

    /**
     * A set flag adds a line break when text already exists, then the bullet and the label. A
     * non-null frequency then adds " (" with either the not-mandatory text or a percent, and a
     * closing ")". Frequency 100 returns before anything is opened, so the parentheses stay
     * balanced. A null frequency, or a null frequency column name, adds no note.
     */
    private static void appendFieldLine(Context c, StringBuilder sb, Cursor cursor, int columnIndex, String ColumnNameFreq, int resId) {
        if (cursor.getInt(columnIndex) == 1) {
            if (sb.length() > 0) {
                sb.append("<br></br>");
            }
            sb.append("<font color=\"#404040\">\u2022 ");
            sb.append(c.getString(resId));
            sb.append("</font>");
            if (ColumnNameFreq != null) {
                final int columnIndexFreq = cursor.getColumnIndexOrThrow(ColumnNameFreq);
                if (!cursor.isNull(columnIndexFreq)) {
                    final int frequency = cursor.getInt(columnIndexFreq);
                    if (frequency == 0) {
                        sb.append(" (").append("<font color=\"#C0392B\">").append(c.getString(R.string.comma_not_mandatory)).append("</font>");
                    } else if (frequency == 100) return;
                    else {
                        sb.append(" (").append(ScheduleNavigator.formatPercent(frequency));
                    }
                    sb.append(")");
                }
            }
        }
    }

    /**
     * Always rebuilt from the current fields, so it reflects the latest sort code, direction,
     * item, grouping, mode and -220 option.
     */
    private String buildSortQuery() {
        return buildSelection(context, menuSort, sortAsc, item, groupBy, listMode, hasOption());
    }

    /**
     * True only when the Option entry is -220. A null bundle, or a missing key whose getInt
     * default is 0, gives false.
     */
    public static boolean hasOptionBundle(Bundle assignParams) {
        if (assignParams == null) return false;
        return assignParams.getInt("Option") == -220;
    }

    private boolean hasOption() {
        return hasOptionBundle(assignmentArgs);
    }

    /**
     * Bundle key for the mode code. listMode itself is set by the set*Args methods and by
     * restoreExtraState, and it must be set before saveExtraState calls getCode on it.
     */
    public static String ListModeKey = "ListMode";
    ScheduleMode listMode;

    /**
     * Returns true even without READ_CONTACTS, so the adapter's default binding never handles the
     * photo column. With the permission, the loader gets the contact id text and the thumbnailUri
     * column.
     */
    public static boolean bindContactPhoto(ImageLoader photoLoader, boolean hasPermission, View view, Cursor cursor, int columnIndex) {
        if (hasPermission) {
            photoLoader.displayContactBadge(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
        }
        return true;
    }

    /**
     * Binder for brothers when item is -2000. It fills status text, the last date with its
     * frequency, and an info line built from _id.
     */
    private static SimpleCursorAdapter.ViewBinder createBrotherBinder(final Context c, final Bundle assignmentArgs, final ImageLoader photoLoader, final boolean hasPermission) {
        return new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    return bindContactPhoto(photoLoader, hasPermission, view, cursor, columnIndex);
                } else if (columnIndex == cursor.getColumnIndex("Status")) {
                    return bindStatusColumn(c, view, cursor, columnIndex);
                } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearLast)) {
                    // The date is built from the Last-suffixed columns; an unset date hides the
                    // view. Frequency 100 gives an empty percent text, so only the date is joined.
                    DateUtils.SimpleDate last = new DateUtils.SimpleDate(cursor, "Last");
                    if (last.isUnset()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        final int freq = cursor.getInt(cursor.getColumnIndex("Frequency"));
                        final String percent = frequencyText(c, freq);
                        ((TextView) view).setText(StringUtils.join(last.formatDate(c), percent));
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("_id")) {
                    // The info line starts from the assignmentArgs entry keyed by this row's _id
                    // as text, for example key "42" for _id 42. A bullet and the assignment type
                    // are added when an Assignment column exists at an index above 0 and is not
                    // null. The type uses the date from assignmentArgs, or today when there are no
                    // arguments.
                    String desc = assignmentArgs != null ? assignmentArgs.getString(String.valueOf(cursor.getLong(columnIndex))) : null;
                    final int columnAssignment = cursor.getColumnIndex("Assignment");
                    if (columnAssignment > 0 && !cursor.isNull(columnAssignment)) {
                        final DateUtils.SimpleDate d = assignmentArgs != null ? new DateUtils.SimpleDate(assignmentArgs) : DateUtils.today();
                        final String type = ScheduleHelper.getAssignmentText(c, cursor, columnAssignment, d, "");
                        if (type != null) {
                            desc = StringUtils.concatNullable(desc, " \u2022 ".concat(type));
                        }
                    }
                    if (StringUtils.isEmpty(desc)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(desc);
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Used for publishers when item is -2000 and the -220 option is not set. Previous entries show
     * the frequency note and next entries do not. Transport 1 shows its view and any other value
     * hides it.
     */
    private static SimpleCursorAdapter.ViewBinder createTransportBinder(final Context c, final Bundle assignmentArgs, final ImageLoader photoLoader, final boolean hasPermission) {
        return new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    return bindContactPhoto(photoLoader, hasPermission, view, cursor, columnIndex);
                } else if (columnIndex == cursor.getColumnIndex("Status")) {
                    return bindStatusColumn(c, view, cursor, columnIndex);
                } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_PREV)) {
                    DateUtils.SimpleDate prev = new DateUtils.SimpleDate(cursor, "Prev");
                    if (prev.isUnset()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(buildDescriptionText(c, prev, view, cursor, "Prev", true, true));
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearNext)) {
                    DateUtils.SimpleDate next = new DateUtils.SimpleDate(cursor, "Next");
                    if (next.isUnset()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(buildDescriptionText(c, next, view, cursor, "Next", true, false));
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("Transport")) {
                    int isTransport = cursor.getInt(columnIndex);
                    if (isTransport == 1) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Used only when hasOptionBundle(assignmentArgs) is true, which means assignmentArgs is not
     * null for the SimpleDate that the colour tests build from it.
     */
    private static SimpleCursorAdapter.ViewBinder createPublisherBinder(final Context c, final Bundle assignmentArgs, final ImageLoader photoLoader, final boolean hasPermission) {
        return new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    return bindContactPhoto(photoLoader, hasPermission, view, cursor, columnIndex);
                } else if (columnIndex == cursor.getColumnIndex("Status")) {
                    return bindStatusColumn(c, view, cursor, columnIndex);
                } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearLast)) {
                    DateUtils.SimpleDate last = new DateUtils.SimpleDate(cursor, "Last");
                    if (last.isUnset()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(buildDescriptionText(c, last, view, cursor, "Last", true, true));
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_PREV)) {
                    DateUtils.SimpleDate prev = new DateUtils.SimpleDate(cursor, "Prev");
                    DateUtils.SimpleDate last = new DateUtils.SimpleDate(cursor, "Last");
                    // A previous entry is hidden when it is unset or when prev.overlaps(last) is
                    // true. The frequency note is added to it only when there is no last entry.
                    if (prev.isUnset() || prev.overlaps(last)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        TextView tv = ((TextView) view);
                        tv.setText(buildDescriptionText(c, prev, view, cursor, "Prev", true, last.isUnset()));
                        // Colour rule: within 3 days of the selected date in either direction
                        // gives red; for example, 2 days before gives an absolute difference of 2.
                        // Otherwise the colour is amber when there is no last entry and purple
                        // when there is one.
                        tv.setTextColor(Math.abs(prev.daysBetween(new DateUtils.SimpleDate(assignmentArgs))) <= 3 ? AppUtils.getColor(c, R.color.red) : last.isUnset() ? AppUtils.getColor(c, R.color.amber) : AppUtils.getColor(c, R.color.purple));
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearNext)) {
                    DateUtils.SimpleDate next = new DateUtils.SimpleDate(cursor, "Next");
                    if (next.isUnset()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        TextView tv = ((TextView) view);
                        tv.setText(buildDescriptionText(c, next, view, cursor, "Next", true, false));
                        // Next entries use the same 3-day test, with purple in place of amber.
                        tv.setTextColor(Math.abs(new DateUtils.SimpleDate(assignmentArgs).daysBetween(next)) <= 3 ? AppUtils.getColor(c, R.color.red) : AppUtils.getColor(c, R.color.purple));
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Used for the Students and Assignments modes when item is -2000. The three assignment columns
     * share bindAssignmentColumn, each with its own suffix. AssignmentAssistant shows a plural
     * count and is hidden at 0.
     */
    private static SimpleCursorAdapter.ViewBinder createAssignmentBinder(final Context c, final ImageLoader photoLoader, final boolean hasPermission) {
        return new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    return bindContactPhoto(photoLoader, hasPermission, view, cursor, columnIndex);
                } else if (columnIndex == cursor.getColumnIndex("AssignmentPrev")) {
                    return bindAssignmentColumn(c, view, cursor, columnIndex, "Prev");
                } else if (columnIndex == cursor.getColumnIndex("AssignmentNext")) {
                    return bindAssignmentColumn(c, view, cursor, columnIndex, "Next");
                } else if (columnIndex == cursor.getColumnIndex("AssignmentRecent")) {
                    return bindAssignmentColumn(c, view, cursor, columnIndex, "Recent");
                } else if (columnIndex == cursor.getColumnIndex("AssignmentAssistant")) {
                    int count = cursor.getInt(columnIndex);
                    if (count == 0) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(c.getResources().getQuantityString(R.plurals.assistant_count, count, Integer.valueOf(count)));
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Grouped means groupBy is on and item is not -2000. This test chooses both the
     * HeaderCursorAdapter in buildAdapter and the HeaderCursor wrapper in ScheduleLoader, so the
     * two agree for the same item and groupBy.
     */
    public static boolean isGroupedView(int item, boolean groupBy) {
        return shouldShowGroup(item, groupBy, false);
    }

    /**
     * multiSelect true turns grouping off whatever groupBy holds.
     */
    public static boolean shouldShowGroup(int item, boolean groupBy, boolean multiSelect) {
        return !multiSelect && groupBy && item != -2000;
    }

    public void setSearchText(String searchText) {
        // Only a changed search text triggers a reload; setting the same text again does nothing.
        if (!searchQuery.equals(searchText)) {
            searchQuery = searchText;
            reloadData();
        }
    }

    /**
     * Adapter for a plain list of photo, full name and group description. Only the photo column is
     * custom-bound; the other two use default text binding. FullName is passed as the last
     * IndexedCursorAdapter argument.
     */
    public static BaseCursorAdapter createGroupAdapter(Context c, final ImageLoader photoLoader) {
        List<String> columnNames = new ArrayList<>();
        List<Integer> viewBindings = new ArrayList<>();

        columnNames.add("IdContact");
        viewBindings.add(R.id.itemPhoto);

        columnNames.add("FullName");
        viewBindings.add(R.id.itemLabel);

        columnNames.add("GroupDesc");
        viewBindings.add(R.id.itemGroup);

        // The permission is checked once, when the adapter is built. A later grant is seen only by
        // a newly built adapter.
        final boolean hasPermission = AppUtils.hasPermission(c, "android.permission.READ_CONTACTS");
        IndexedCursorAdapter adapter = new IndexedCursorAdapter(c, R.layout.list_student_item, null, columnNames, viewBindings, 0, "FullName");
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    return bindContactPhoto(photoLoader, hasPermission, view, cursor, columnIndex);
                }
                return false;
            }
        });
        return adapter;
    }

    public static BaseCursorAdapter createStudentsAdapter(Context c, ImageLoader photoLoader) {
        return buildAdapterFor(c, photoLoader, ScheduleMode.Students);
    }

    public static BaseCursorAdapter createPublishersAdapter(Context c, ImageLoader photoLoader) {
        return buildAdapterFor(c, photoLoader, ScheduleMode.Publishers);
    }

    /**
     * Standalone adapters use fixed defaults: group -2, item 0, no grouping, FullName, sort code
     * 23 and no fragment. With these values buildAdapter always takes its compact, non-detail
     * path.
     */
    private static BaseCursorAdapter buildAdapterFor(Context c, ImageLoader photoLoader, ScheduleMode listMode) {
        return buildAdapter(c, null, photoLoader, -2L, 0, false, "FullName", 23, false, null, listMode);
    }

    public static BaseCursorAdapter createBrothersAdapter(Context c, ImageLoader photoLoader) {
        return buildAdapterFor(c, photoLoader, ScheduleMode.Brothers);
    }

    /**
     * Chooses the layout, columns and ViewBinder from the mode, item, sort code and grouping.
     * columnNames and viewBindings are parallel lists: the n-th column is bound to the n-th view
     * id, so every add must be made in pairs. Item -2000 gives layouts per mode; the Assignments
     * mode gives contact rows; sort codes 13 and 21 give the detail layout with birth and baptism;
     * everything else gives the compact layout.
     */
    private static BaseCursorAdapter buildAdapter(final Context context, CursorListFragment instance, final ImageLoader photoLoader, long groupId, int item, boolean groupBy, String sortOrder, int menuSort, boolean filerParent, Bundle assignmentArgs, ScheduleMode listMode) {
        BaseCursorAdapter adapter;
        List<String> columnNames = new ArrayList<>();
        List<Integer> viewBindings = new ArrayList<>();
        SimpleCursorAdapter.ViewBinder binder;

        columnNames.add("IdContact");
        viewBindings.add(R.id.itemPhoto);

        columnNames.add("FullName");
        viewBindings.add(R.id.itemLabel);

        // Set the flag whether this app has READ_CONTACTS permission.
        final boolean hasPermission = AppUtils.hasPermission(context, "android.permission.READ_CONTACTS");

        // In this branch the Students and Assignments modes both fall to the assignment layout
        // with the Prev, Next and Recent columns.
        if (item == -2000) {
            if (listMode == ScheduleMode.Brothers) {
                columnNames.add("Status");
                viewBindings.add(R.id.itemStatus);

                columnNames.add(MeetingScheduleDatabase.yearLast);
                viewBindings.add(R.id.itemLast);

                columnNames.add("_id");
                viewBindings.add(R.id.itemInfo);
                adapter = new IndexedCursorAdapter(context, R.layout.list_brother_all_item, null, columnNames, viewBindings, 0, sortOrder);
                binder = createBrotherBinder(context, assignmentArgs, photoLoader, hasPermission);
            } else if (listMode == ScheduleMode.Publishers) {
                columnNames.add("Status");
                viewBindings.add(R.id.itemStatus);

                columnNames.add(MeetingScheduleDatabase.YEAR_PREV);
                viewBindings.add(R.id.itemDetailPrev);

                columnNames.add(MeetingScheduleDatabase.yearNext);
                viewBindings.add(R.id.itemDetailNext);

                // The -220 option picks the layout with a last-entry column and the colour-coded
                // publisher binder. Without it, the transport layout and binder are used.
                if (hasOptionBundle(assignmentArgs)) {
                    columnNames.add(MeetingScheduleDatabase.yearLast);
                    viewBindings.add(R.id.itemDetailLast);
                    adapter = new IndexedCursorAdapter(context, R.layout.list_publisher_all_item, null, columnNames, viewBindings, 0, sortOrder);
                    binder = createPublisherBinder(context, assignmentArgs, photoLoader, hasPermission);
                } else {
                    columnNames.add("Transport");
                    viewBindings.add(R.id.itemCar);
                    adapter = new IndexedCursorAdapter(context, R.layout.list_publisher_transport_item, null, columnNames, viewBindings, 0, sortOrder);
                    binder = createTransportBinder(context, assignmentArgs, photoLoader, hasPermission);
                }
            } else {
                columnNames.add("AssignmentPrev");
                viewBindings.add(R.id.itemDetailPrev);

                columnNames.add("AssignmentNext");
                viewBindings.add(R.id.itemDetailNext);

                columnNames.add("AssignmentRecent");
                viewBindings.add(R.id.itemDetailRecent);

                // The assistant-count column is bound only when the bundle's AssignmentAssistant
                // flag is true.
                if (hasAssignmentAssistant(assignmentArgs)) {
                    columnNames.add("AssignmentAssistant");
                    viewBindings.add(R.id.itemAssistant);
                }
                adapter = new IndexedCursorAdapter(context, R.layout.list_schedule_all_item, null, columnNames, viewBindings, 0, sortOrder);
                binder = createAssignmentBinder(context, photoLoader, hasPermission);
            }
        } else {
            if (listMode == ScheduleMode.Assignments) {
                columnNames.add("PhoneMobile");
                viewBindings.add(R.id.itemPhone);

                columnNames.add("Email");
                viewBindings.add(R.id.itemEmail);

                // Grouped views add GroupDesc for the section view and use HeaderCursorAdapter,
                // which matches the HeaderCursor that the loader returns in that case.
                if (isGroupedView(item, groupBy)) {
                    columnNames.add("GroupDesc");
                    viewBindings.add(R.id.itemDesc);
                    adapter = new HeaderCursorAdapter(context, R.layout.list_participant_item, R.layout.displayed_section_header, null, columnNames, viewBindings);
                } else {
                    adapter = new IndexedCursorAdapter(context, R.layout.list_participant_item, null, columnNames, viewBindings, 0, sortOrder);
                }
                binder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                        if (columnIndex == cursor.getColumnIndex("IdContact")) {
                            return bindContactPhoto(photoLoader, hasPermission, view, cursor, columnIndex);
                        }
                        // Any column other than the photo is hidden when its text is empty, then
                        // false lets the default binding fill the visible ones.
                        int visibility = StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE;
                        view.setVisibility(visibility);
                        return false;
                    }
                };
            } else {
                // Sort codes 13 and 21 take this detail branch with birth and baptism views;
                // updateArgs rebuilds the adapter when that class of sort changes.
                boolean showGroup = isGroupView(menuSort);

                if (showGroup) {
                    columnNames.add(MeetingScheduleDatabase.YEAR_BIRTH);
                    viewBindings.add(R.id.itemBirth);

                    columnNames.add(MeetingScheduleDatabase.yearBapt);
                    viewBindings.add(R.id.itemBapt);

                    if (listMode == ScheduleMode.Students) {
                        columnNames.add("Assistant");
                        viewBindings.add(R.id.itemQualification);

                        columnNames.add("Frequency");
                        viewBindings.add(R.id.itemFrequency);
                        binder = new SimpleCursorAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
                                if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_BIRTH)) {
                                    return bindDateColumn(context, v, cursor, R.string.bday_label, "Birth");
                                } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearBapt)) {
                                    return bindDateColumn(context, v, cursor, R.string.bapt_label, "Bapt");
                                } else if (columnIndex == cursor.getColumnIndex("IdContact")) {
                                    return bindContactPhoto(photoLoader, hasPermission, v, cursor, columnIndex);
                                } else {
                                    return bindAssistantColumn(context, v, cursor, columnIndex);
                                }
                            }
                        };
                    } else if (listMode == ScheduleMode.Brothers) {
                        columnNames.add("Prayers");
                        viewBindings.add(R.id.itemQualification);

                        final ScheduleNavigator.ProfilePreferences profile = new ScheduleNavigator.ProfilePreferences(context);
                        binder = new SimpleCursorAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
                                if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_BIRTH)) {
                                    return bindDateColumn(context, v, cursor, R.string.bday_label, "Birth");
                                } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearBapt)) {
                                    return bindDateColumn(context, v, cursor, R.string.bapt_label, "Bapt");
                                } else if (columnIndex == cursor.getColumnIndex("IdContact")) {
                                    return bindContactPhoto(photoLoader, hasPermission, v, cursor, columnIndex);
                                } else {
                                    return bindPrayerColumn(context, v, cursor, columnIndex, profile);
                                }
                            }
                        };
                    } else {
                        binder = new SimpleCursorAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
                                if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_BIRTH)) {
                                    return bindDateColumn(context, v, cursor, R.string.bday_label, "Birth");
                                } else if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearBapt)) {
                                    return bindDateColumn(context, v, cursor, R.string.bapt_label, "Bapt");
                                } else if (columnIndex == cursor.getColumnIndex("IdContact")) {
                                    return bindContactPhoto(photoLoader, hasPermission, v, cursor, columnIndex);
                                } else {
                                    return bindFieldServiceColumn(context, v, cursor, columnIndex);
                                }
                            }
                        };
                    }
                    // Passes the fragment, which is null for standalone adapters, to ListLayouts,
                    // which picks one of the three detail layouts.
                    int list_all_layout = ListLayouts.selectLayout(context, instance, R.layout.list_person_detail_item, R.layout.list_person_detail_compact_item, R.layout.list_person_detail_minimal_item);
                    if (isGroupedView(item, groupBy)) {
                        columnNames.add("GroupDesc");
                        viewBindings.add(R.id.itemDesc);
                        adapter = new HeaderCursorAdapter(context, list_all_layout, R.layout.displayed_section_header, null, columnNames, viewBindings);
                    } else {
                        adapter = new IndexedCursorAdapter(context, list_all_layout, null, columnNames, viewBindings, 0, sortOrder);
                    }
                } else {
                    if (listMode == ScheduleMode.Students) {
                        columnNames.add("Assistant");
                        viewBindings.add(R.id.itemQualification);

                        columnNames.add("Frequency");
                        viewBindings.add(R.id.itemFrequency);
                    } else if (listMode == ScheduleMode.Brothers) {
                        columnNames.add("Prayers");
                        viewBindings.add(R.id.itemInfo);
                    } else if (listMode == ScheduleMode.Publishers) {
                        columnNames.add("FieldServiceMeeting");
                        viewBindings.add(R.id.itemInfo);
                    }
                    int resLayout;
                    // filerParent forces the list_schedule_asc_item layout whatever the mode.
                    if (filerParent) {
                        resLayout = R.layout.list_schedule_asc_item;
                    } else {
                        if (listMode == ScheduleMode.Students) {
                            resLayout = ListLayouts.selectLayoutPair(context, instance, R.layout.list_schedule_countonly_item, R.layout.list_schedule_only_item);
                        } else {
                            resLayout = R.layout.list_schedule_item;
                        }
                    }
                    if (isGroupedView(item, groupBy)) {
                        columnNames.add("GroupDesc");
                        viewBindings.add(R.id.itemDesc);
                        adapter = new HeaderCursorAdapter(context, resLayout, R.layout.displayed_section_header, null, columnNames, viewBindings);
                    } else {
                        // Ungrouped rows outside the Students mode still show the group, in their
                        // own itemGroup view.
                        if (listMode != ScheduleMode.Students) {
                            columnNames.add("GroupDesc");
                            viewBindings.add(R.id.itemGroup);
                        }
                        adapter = new IndexedCursorAdapter(context, resLayout, null, columnNames, viewBindings, 0, sortOrder);
                    }

                    if (listMode == ScheduleMode.Students) {
                        binder = new SimpleCursorAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
                                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                                    return bindContactPhoto(photoLoader, hasPermission, v, cursor, columnIndex);
                                } else {
                                    return bindAssistantColumn(context, v, cursor, columnIndex);
                                }
                            }
                        };
                    } else if (listMode == ScheduleMode.Brothers) {
                        final ScheduleNavigator.ProfilePreferences profile = new ScheduleNavigator.ProfilePreferences(context);
                        binder = new SimpleCursorAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
                                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                                    return bindContactPhoto(photoLoader, hasPermission, v, cursor, columnIndex);
                                } else {
                                    return bindPrayerColumn(context, v, cursor, columnIndex, profile);
                                }
                            }
                        };
                    } else {
                        binder = new SimpleCursorAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
                                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                                    return bindContactPhoto(photoLoader, hasPermission, v, cursor, columnIndex);
                                } else {
                                    return bindFieldServiceColumn(context, v, cursor, columnIndex);
                                }
                            }
                        };
                    }
                }
            }
        }
        // Every path above assigns both adapter and binder, so the binder is always set on the
        // adapter that is returned.
        adapter.setViewBinder(binder);
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // photoLoader is created here and used by every adapter this fragment builds. The
        // assignment title is chosen only when a set*Args call has already stored assignmentArgs.
        super.onCreate(savedInstanceState);
        optionsMenuEnabled = true;
        photoLoader = new ImageLoader(context);
        if (assignmentArgs != null) {
            titleRes = R.string.AppName_assignment;
        }
    }

    /**
     * Selected item. The value -2000 changes the ordering in buildSelection, the layouts in
     * buildAdapter and the grouping test in isGroupedView.
     */
    int item;
    // sort order, group and item of the list when an export task was made, read by ScheduleLoadTask
    String fields;
    /**
     * periodId and itemId are copies of groupId and item, taken in makeImportTask together with
     * fields.
     */
    long periodId;
    int itemId;
    boolean optionsMenuEnabled, isReady;
    int titleRes;
    /**
     * Sort code; buildSelection handles 5 to 8, 12, 13, 21, 22 and 23, and sortColumnName handles
     * 11 and 12.
     */
    private int menuSort;
    boolean groupBy;
    private String filterText;
    /**
     * A non-zero value switches the loader to queryStudentsWithGroups, and onListCreated to the
     * TitleStudentsWith header unless filerParent is set.
     */
    long familyId = 0L;
    Bundle assignmentArgs;

    /**
     * A null bundle, or a missing key whose getBoolean default is false, means no assistant
     * column.
     */
    private static boolean hasAssignmentAssistant(Bundle assignParams) {
        if (assignParams == null) return false;
        return assignParams.getBoolean("AssignmentAssistant");
    }

    private boolean isAssignmentAssistant() {
        return hasAssignmentAssistant(assignmentArgs);
    }

    /**
     * The adapter currently set on the list. onListCreated and reloadAdapter replace it.
     */
    private BaseCursorAdapter adapter3;
    private ImageLoader photoLoader;

    private boolean filerParent;
    private boolean editingMode;

    private boolean sortAsc;

    /**
     * setItem, setSortOrder and setGroupBy all go through updateArgs, so a switch that changes the
     * layout rebuilds the adapter.
     */
    public void setItem(int item) {
        updateArgs(groupId, menuSort, sortAsc, item, groupBy);
    }

    public void setSortOrder(int sort, boolean asc) {
        updateArgs(groupId, sort, asc, item, groupBy);
    }

    /**
     * Clears cached photos, builds a fresh adapter from the current fields and clears needsReload.
     */
    public void reloadAdapter() {
        photoLoader.clearCache();
        setAdapter(adapter3 = createAdapter());
        needsReload = false;
    }

    private BaseCursorAdapter createAdapter() {
        return buildAdapter(context, this, photoLoader, groupId, item, groupBy, sortOrder, menuSort, filerParent, assignmentArgs, listMode);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    public void setReady(boolean ready) {
        isReady = ready;
        loaded = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cached photos are dropped along with the fragment.
        photoLoader.clearCache();
    }

    @Override
    public void onListCreated() {
        // Header rules: when familyId is 0 or filerParent is set, a header appears only with
        // assignmentArgs present, item not -2020 and a mode other than Assignments. Otherwise a
        // TitleStudentsWith header names filterText. The adapter and the loader are started in
        // either case.
        if (familyId == 0L || filerParent) {
            if (assignmentArgs != null && item != -2020 && listMode != ScheduleMode.Assignments) {
                if (showStatusHeader()) {
                    // The date comes from assignmentArgs and falls back to today when unset.
                    // Publishers also get the weekday and the HourStart entry in parentheses.
                    DateUtils.SimpleDate selected = new DateUtils.SimpleDate(assignmentArgs);
                    if (selected.isUnset()) {
                        selected = DateUtils.today();
                    }
                    StringBuilder sb = new StringBuilder(selected.formatDate(context));
                    if (listMode == ScheduleMode.Publishers) {
                        sb.append(" (").append(selected.getLongWeekdayName(context));
                        String hour = assignmentArgs.getString("HourStart");
                        if (!StringUtils.isEmpty(hour)) {
                            sb.append(" ").append(hour);
                        }
                        sb.append(")");
                    }
                    String message;
                    // Message priority: assistant of the named student, then the plain assistant
                    // title, then the assignment name, then Hint. When none applies, only the date
                    // is shown.
                    if (isAssignmentAssistant()) {
                        if (assignmentArgs.containsKey("idStudent")) {
                            message = context.getString(R.string.assistant_of_x_, assignmentArgs.getString("StudentName"));
                        } else {
                            message = context.getString(R.string.title_assistant_part);
                        }
                    } else if (assignmentArgs.containsKey("Assignment")) {
                        message = ScheduleHelper.getAssignmentName(context, assignmentArgs.getInt("Assignment"), selected);
                    } else if (assignmentArgs.containsKey("Hint")) {
                        message = assignmentArgs.getString("Hint");
                    } else {
                        message = null;
                    }
                    message = StringUtils.join(sb.toString(), message);
                    setStatus(true, message);
                }
            }
        } else if (showStatusHeader()) {
            String s = StringUtils.formatString(context, R.string.TitleStudentsWith, filterText);
            setStatus(true, s);
        }
        // The adapter is set before initLoader, using the state bundle built from the current
        // fields.
        setAdapter(adapter3 = createAdapter());
        initLoader(createStateBundle());
    }

    @Override
    public void handleLoadFinished(Loader loader, Cursor cursor) {
        // After the base handling, checks are restored from the Checked column when the bundle has
        // ListIds, getCheckedPositionCompat returns 0 and the cursor has rows. Positions are
        // shifted by the header count; for example, checked rows 0 and 2 with one header become
        // list positions 1 and 3.
        super.handleLoadFinished(loader, cursor);
        Bundle assignmentArgs = this.assignmentArgs;
        if (assignmentArgs != null && assignmentArgs.containsKey("ListIds")
                && AppUtils.getCheckedPositionCompat(listView) == 0
                && cursor != null && cursor.moveToFirst()) {

            int columnChecked = cursor.getColumnIndexOrThrow("Checked");
            int headerCount = getHeaderCount();
            int index = 0;
            do {
                if (cursor.getInt(columnChecked) == 1) {
                    listView.setItemChecked(index + headerCount, true);
                }
                index++;
            } while (cursor.moveToPosition(index));
        }
    }

    public void setSelectMode(boolean selectMode) {
        singleChoice = selectMode;
        // Select mode sets the base class flags for single choice and base callbacks.
        useBaseCallbacks = true;
    }

    public void setGroupBy(boolean groupBy) {
        updateArgs(groupId, menuSort, sortAsc, item, groupBy);
    }

    public void reloadData() {
        // Restarts the load with a bundle built from the current fields; the adapter itself is
        // kept.
        startLoad(false, createStateBundle());
    }

    /**
     * Returns checked row ids joined by commas, for example "3,7". In the assignments list (the
     * calendar e-mail) checked rows without an email are unchecked and listed in a toast instead.
     */
    public String getCheckedIds() {
        StringBuilder strIds = new StringBuilder();
        StringBuilder unSelectedIds = new StringBuilder();
        int idxId = -1;
        int idxEMail = -1;
        int idxName = -1;
        for (int i = 0; i < listView.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                Object item = listView.getItemAtPosition(i);
                // List items that are not cursors, such as header rows, are skipped.
                if (item instanceof Cursor) {
                    final Cursor cursor = (Cursor) item;
                    // Column indexes are looked up once, on the first checked cursor row. _id,
                    // Email and FullName must exist in every mode, because getColumnIndexOrThrow
                    // throws otherwise.
                    if (idxId == -1) {
                        idxId = cursor.getColumnIndexOrThrow("_id");
                        idxEMail = cursor.getColumnIndexOrThrow("Email");
                        idxName = cursor.getColumnIndexOrThrow("FullName");
                    }
                    // Outside the Assignments mode, every checked row is kept whether or not it
                    // has an email.
                    if (listMode != ScheduleMode.Assignments || !cursor.isNull(idxEMail)) {
                        strIds.append(",").append(cursor.getLong(idxId));
                    } else {
                        unSelectedIds
                                .append(", ")
                                .append(cursor.getString(idxName));
                        listView.setItemChecked(i, false);
                    }
                }
            }
        }
        if (unSelectedIds.length() > 0) {
            AppMessenger.showLongToast(context, StringUtils.formatString(context, R.string.NotEMailAdress, unSelectedIds.substring(2)));
        }
        if (strIds.length() > 0) {
            return strIds.substring(1);
        }
        return "";
    }

    @Override
    public void saveExtraState(Bundle outState) {
        // The keys written here match those read by restoreExtraState and by the ScheduleLoader
        // constructor. sortKey holds the built ORDER BY text, not the sort code.
        outState.putInt("IdMenuSort", menuSort);
        outState.putBoolean("sortASC", sortAsc);
        outState.putBoolean("GroupBy", groupBy);
        outState.putInt(ItemKey, item);
        outState.putLong("idFamily", familyId);
        outState.putBoolean(FilerParentKey, filerParent);
        outState.putBoolean(EditingModeKey, editingMode);
        outState.putInt(ListModeKey, listMode.getCode());
        outState.putBundle("Assignment", assignmentArgs);
        outState.putString(CursorListFragment.sortKey, buildSortQuery());
    }

    @Override
    public void restoreExtraState(Bundle inState) {
        // Restores the same fields that saveExtraState writes except the sort text. A missing
        // ListMode key falls back to Students through fromCode.
        menuSort = inState.getInt("IdMenuSort");
        sortAsc = inState.getBoolean("sortASC");
        groupBy = inState.getBoolean("GroupBy");
        item = inState.getInt(ItemKey);
        familyId = inState.getLong("idFamily");
        filerParent = inState.getBoolean(FilerParentKey);
        editingMode = inState.getBoolean(EditingModeKey);
        listMode = ScheduleMode.fromCode(inState.getInt(ListModeKey));
        assignmentArgs = inState.getBundle("Assignment");
    }

    public void setDefaultArgs(long familyId, String nameOfParent, boolean filterAll, boolean editingMode) {
        // Defaults: group -2, sort code 23 ascending, item 0, no grouping, no multi-select and the
        // Students mode.
        setListArgs(-2L, 23, true, 0, false, false, familyId, nameOfParent, filterAll, editingMode, null);
    }

    public void updateArgs(long groupId, int sort, boolean sortAsc, int item, boolean groupBy) {
        // The adapter is flagged for a rebuild when the grouped view, the birth-or-baptism sort
        // class or the item -2000 test differs between the old and new values, because
        // buildAdapter picks its layout and columns from exactly these. Example: sort 22 to 13
        // flips isGroupView and forces a new adapter, while 22 to 23 only reloads the data.
        boolean showGroup1 = isGroupedView(this.item, this.groupBy);
        boolean showGroup2 = isGroupedView(item, groupBy);
        boolean isGroup1 = isGroupView(menuSort);
        boolean isGroup2 = isGroupView(sort);
        boolean isAllItems1 = this.item == -2000;
        boolean isAllItems2 = item == -2000;
        if (showGroup1 != showGroup2 || isGroup1 != isGroup2 || isAllItems1 != isAllItems2) {
            needsReload = true;
        }
        this.groupId = groupId;
        this.item = item;
        this.groupBy = groupBy;
        applyArgs(sort, sortAsc, item);
        // Without a context the new values are kept and needsReload stays set until reloadAdapter
        // runs later.
        if (!hasContext()) {
            return;
        }
        // Order: detach the old adapter, restart the load, then build a new adapter from the new
        // fields.
        if (needsReload) {
            setAdapter(null);
        }
        reloadData();

        if (needsReload) {
            reloadAdapter();
        }

    }


    public void refreshArgs(long groupId) {
        // Only the group changes here, so the adapter is rebuilt only if needsReload was already
        // set.
        updateArgs(groupId, menuSort, sortAsc, item, groupBy);
    }

    public void setPublishersArgs(long groupId, int sort, boolean sortAsc, int item, boolean groupBy, boolean filterParent, Bundle assignmentArgs) {
        setListArgs(groupId, sort, sortAsc, item, groupBy, filterParent, 0L, null, false, false, assignmentArgs);
        listMode = ScheduleMode.Publishers;
    }

    public void setBrothersArgs(long groupId, int sort, boolean sortAsc, int item, boolean groupBy, boolean filterParent, Bundle assignmentArgs) {
        setListArgs(groupId, sort, sortAsc, item, groupBy, filterParent, 0L, null, false, false, assignmentArgs);
        listMode = ScheduleMode.Brothers;
    }

    public void setAssignmentArgs(long groupId, int sort, boolean sortAsc, int item, boolean groupBy, Bundle assignmentArgs) {
        // Assignment lists always start with multi-select on.
        setListArgs(groupId, sort, sortAsc, item, groupBy, true, 0L, null, false, false, assignmentArgs);
        listMode = ScheduleMode.Assignments;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // args is the state bundle passed to initLoader or startLoad; ScheduleLoader reads it once
        // in its constructor.
        return new ScheduleLoader(context, args);
    }

    /**
     * Loads the list cursor on the loader's background thread from the state bundle given at
     * construction. Its fields are fixed then, so a changed sort or filter takes effect only
     * through a new load with a new bundle.
     */
    public static final class ScheduleLoader extends CursorLoader {

        private boolean groupBy;
        private final String sortOrder, selection;
        private final Bundle assignmentArgs;
        private final ScheduleMode listMode;
        private final long familyId, assignmentId;
        private final int item;
        private final boolean filerParent, editingMode;
        private final Context c;

        @Override
        public Cursor loadInBackground() {
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(c, true);
            Cursor cursor;
            try {
                db.setDefaultOrder();
                // A non-zero familyId takes priority over the mode. Otherwise the mode picks the
                // query, and Students falls through to the full-name search.
                if (familyId != 0L) {
                    cursor = db.queryStudentsWithGroups(sortOrder, selection, assignmentId, item, groupBy, familyId, filerParent, editingMode);
                } else if (listMode == ScheduleMode.Brothers) {
                    cursor = db.queryAssignments(sortOrder, selection, assignmentId, item, groupBy, assignmentArgs);
                } else if (listMode == ScheduleMode.Publishers) {
                    cursor = db.getAssignmentCursor(sortOrder, selection, assignmentId, item, groupBy, assignmentArgs);
                } else if (listMode == ScheduleMode.Assignments) {
                    cursor = db.queryAssignmentParticipants(sortOrder, selection, assignmentId, item, groupBy, assignmentArgs);
                } else {
                    cursor = db.searchByFullNameWithBundle(sortOrder, selection, assignmentId, item, groupBy, assignmentArgs);
                }
                if (cursor == null) {
                    return null;
                }
                // Grouped views return a HeaderCursor wrapper, using the same test that
                // buildAdapter uses to choose HeaderCursorAdapter.
                if (isGroupedView(item, groupBy)) {
                    return new CursorListFragment.HeaderCursor(cursor);
                }
                // getCount makes the query run here on the loader thread instead of later on the
                // main thread.
                cursor.getCount();
            } finally {
                db.close();
            }
            return cursor;
        }

        /**
         * Missing keys take the bundle defaults: 0 for numbers, false for flags, and null for
         * strings and the Assignment bundle. The mode therefore falls to Students.
         */
        public ScheduleLoader(Context context, Bundle args) {
            super(context);
            c = context;
            sortOrder = args.getString(CursorListFragment.sortKey);
            selection = args.getString(CursorListFragment.searchKey);
            assignmentId = args.getLong(CursorListFragment.groupIdKey);
            item = args.getInt(ItemKey);
            familyId = args.getLong("idFamily");
            filerParent = args.getBoolean(FilerParentKey);
            editingMode = args.getBoolean(EditingModeKey);
            groupBy = args.getBoolean("GroupBy");
            listMode = ScheduleMode.fromCode(args.getInt(ListModeKey));
            assignmentArgs = args.getBundle("Assignment");
        }

    }

    /**
     * Snapshots the sort text, group and item into fields, periodId and itemId on the calling
     * thread, then hands the fragment itself to ScheduleLoadTask, which reads them.
     */
    private Runnable makeImportTask(FileUtils.ShareAction action, int emailId, Activity act, String contentString, String labelText, String sheetName, String exportTo) {
        fields = buildSortQuery();
        periodId = groupId;
        itemId = item;
        return new ScheduleLoadTask(this, act, exportTo, emailId, sheetName, action, contentString, labelText);
    }

    /**
     * Unlike makeImportTask, this reads listMode, groupId, item, assignmentArgs and the sort text
     * when the worker runs. Changes made after startTask but before the run are therefore seen.
     * Errors and exceptions are reported and end the task.
     */
    private Runnable makeSendImportTask(final FileUtils.ShareAction action, final int emailId, final Activity act, final String contentString, final String labelText, final String fileName) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    final FileUtils.FileTarget fileTarget = FileUtils.getFileForExport(act);
                    // Storage access is checked first; without it no workbook is built.
                    if (fileTarget.ensureAccess(act, FileUtils.getRequestCode(action))) {
                        AppMessenger.showShortToast(act, act.getString(R.string.exporting_excelsheet_));
                        Workbook workbook = new Workbook();
                        // A false result from runImport, after a null cursor or a reported
                        // failure, skips sending.
                        boolean done = runImport(workbook, act, listMode, buildSortQuery(), new AppUtils.GroupSelection(groupId), item, assignmentArgs);

                        if (done) {
                            // Title by mode: Brothers use SheetNameB, Students use StudentList,
                            // and Publishers and Assignments use AppName_publisher.
                            String title =
                                    listMode == ScheduleMode.Brothers ?
                                            act.getString(R.string.SheetNameB) :
                                            listMode == ScheduleMode.Students ?
                                                    act.getString(R.string.StudentList) :
                                                    act.getString(R.string.AppName_publisher)
                                ;
                            // The key comes from ScheduleNavigator for this mode, group and item,
                            // and is passed on with the workbook and the group id.
                            int theKey = ScheduleNavigator.computeKeyByGroupTypeB(listMode, groupId, item);
                            ImportPreference.sendReadyToImport(action, act, workbook, fileTarget, theKey, title, labelText, groupId);
                        }
                    }
                } catch (Error e) {
                    AppMessenger.reportError(e, act);
                } catch (Exception e) {
                    AppMessenger.reportActivityException(e, act);
                }
            }
        };
    }

}
