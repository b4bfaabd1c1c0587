/*
 * Builds and shares a printable table of speakers on a background thread. run turns the assignment
 * mode, menu item and item type into column switches and picks one of four queries. It then lays
 * out a CursorTable in a fixed column order and hands the cursor, the table and a PrintCellStyler
 * to FileUtils.shareCursorWithTitle. The styler reads this task's activity for its strings. Both
 * kinds of throwable are reported to the activity, and the database is closed on every path.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import data.CursorTable;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

class PrintTask implements Runnable {
    final SpeakerListFragment fragment;
    final Activity activity;
    final boolean assignmentMode;
    /**
     * A value of 0 means the list is not for one talk. The rows then come from queryTalkRows and a
     * qualified-talks column is added.
     */
    final long talkId;
    final int itemId;
    final int itemType;
    final String searchText;
    final String sortOrder;
    final int sortOption;
    final long groupId;
    final FileUtils.ShareAction listener;
    final String title;
    final String subject;

    PrintTask(SpeakerListFragment fragment, Activity activity, boolean mode,
                       long id, int menuId, int itemType, String search,
                      String order, int sortOption, long groupId,
                      FileUtils.ShareAction listener, String title, String subject)
    {
        this.fragment = fragment;
        this.activity = activity;
        assignmentMode = mode;
        talkId = id;
        itemId = menuId;
        this.itemType = itemType;
        searchText = search;
        sortOrder = order;
        this.sortOption = sortOption;
        this.groupId = groupId;
        this.listener = listener;
        this.title = title;
        this.subject = subject;
    }

    @Override
    public void run() {
        MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, true);
        Cursor cursor;

        try {
            boolean showStatus = !assignmentMode;
            boolean showPioneer = !assignmentMode;
            // In grouped output the congregation appears in the title rows that PrintCellStyler
            // writes for _id 0, so the per-row congregation column is dropped.
            boolean grouped = SpeakerListActivity.isUnassigned(fragment.sortOption, talkId);
            boolean showCongregation = !grouped;
            boolean showContacts = !assignmentMode;
            boolean printNotes;

            // Each group of four ids selects the same column set. Any other item prints no notes
            // and keeps the columns chosen above.
            switch (itemId) {
                case 2131296570:
                case 2131296599:
                case R.id.action_export_comments:
                case R.id.action_share_comments:
                    printNotes = true;
                    break;

                case 2131296571:
                case 2131296600:
                case R.id.action_export_summary:
                case R.id.action_share_summary:
                    showPioneer = false;
                    showStatus = false;
                    showCongregation = false;
                    printNotes = false;
                    break;

                case 2131296579:
                case 2131296608:
                case R.id.action_export_talks:
                case R.id.action_share_talks:
                    showContacts = false;
                    printNotes = false;
                    break;

                default:
                    printNotes = false;
                    break;
            }
            // The item type can only remove columns further: 8 and 9 drop Status, and 10 drops
            // Pioneer.
            switch (itemType) {
                case 8:
                case 9:
                    showStatus = false;
                    break;

                case 10:
                    showPioneer = false;
                    break;

                default:
                    break;
            }

            database.setDefaultOrder();
            // A non-empty search takes precedence over the talk id. Otherwise a talk id of 0 lists
            // rows by group, and any other talk id uses getPublicTalkStudents in assignment mode
            // and getSpeakerStudents outside it.
            if (!StringUtils.isEmpty(searchText)) {
                cursor = database.getStudentsByIds(sortOrder, searchText, sortOption, false,
                                                   true, false);
            }
            else if (talkId == 0) {
                cursor = database.queryTalkRows(sortOrder, "", groupId, itemType,
                                                sortOption, false, true);
            }
            else if (assignmentMode) {
                cursor = database.getPublicTalkStudents(sortOrder, talkId);
            }
            else
                cursor = database.getSpeakerStudents(sortOrder, talkId, true);

            PrintCellStyler visitor = new PrintCellStyler(this);

            CursorTable table = new CursorTable(activity, cursor);
            // Columns print in the order they are added. For example, assignment mode with talk id
            // 5 and a summary item turns off status, pioneer, contacts and congregation, leaving
            // Year and FullName, with the narrow _id column in front when grouped.
            if (grouped)
                table.addColumnWithName("_id", "", 0.4f);
            if (assignmentMode)
                table.addColumn("Year", R.string.meeting_month_current, 1.5f);
            table.addColumn("FullName", 2131755280, 3);
            if (talkId == 0)
                table.addColumn("ListTalks", R.string.title_speaker_qualified, 4);

            if (showContacts) {
                table.addColumn("PhoneMobile", R.string.phone_cell, 2);
                table.addColumn("Email", R.string.phone_email, 3.8f);
            }
            if (showStatus)
                table.addColumn("Status", R.string.service_status, 2);
            if (showPioneer)
                table.addColumn("Pioneer", R.string.service_pioneer, 1.2f);

            if (showCongregation)
                table.addColumn("Congregation", R.string.student_congregation, 2.9f);
            if (printNotes)
                table.addColumn("Notes", R.string.student_notes, 5);

            // The styler is passed as the visitor, so the _id, Status, Pioneer and ListTalks cells
            // are written by it rather than copied raw.
            FileUtils.shareCursorWithTitle(listener, cursor, table, null, visitor, activity, title, subject,
                         ScheduleNavigator.sundayCode, 2131230912, null);
        }
        catch (Error e)  {
            AppMessenger.reportError(e, activity);
        }
        catch (Exception e)  {
            AppMessenger.reportActivityException(e, activity);
        }
        finally {
            database.closeAll();
        }
    }
}
