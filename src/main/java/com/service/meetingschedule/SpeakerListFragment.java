/*
 * Shows a list of speakers and can print it, export it as a formatted workbook or package it into
 * an import workbook. The fragment keeps its mode in fields: sort option, item type, talk id,
 * assignment flag, selection type, student and reference date. saveExtraState and
 * restoreExtraState move these through a Bundle, and SpeakerListLoader reads keys of the same
 * names to choose a database query on a background thread. createAdapter derives row columns,
 * layout and a ViewBinder from the same mode, with static bind helpers rendering single cells.
 * runAction starts a thread that runs PrintTask, the export runnable or the import runnable.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import app.cursorlist.LockScreenBase;
import androidx.loader.content.Loader;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.meetingschedule.preferences.ImportPreference;

import app.cursorlist.CursorListFragment;
import app.cursorlist.SearchToolbarActivity;
import data.CellVisitor;
import data.CursorTable;
import data.Workbook;
import app.db.BaseCursorAdapter;
import app.db.HeaderCursorAdapter;
import app.db.ImageLoader;
import app.db.IndexedCursorAdapter;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SpeakerListFragment extends CursorListFragment
    implements LoaderManager.LoaderCallbacks
{
    /**
     * These Bundle keys, together with the literal keys beside them, are shared by saveExtraState,
     * restoreExtraState and SpeakerListLoader. Renaming one on only one side breaks restoring or
     * loading.
     */
    private static String sortKeyArg = "IdMenuSort";
    private static String itemKeyArg = "Item";

    /**
     * Package-visible because PrintTask reads it directly through its fragment reference to decide
     * whether the printout is grouped.
     */
    int sortOption;
    private int itemType;
    /**
     * A value of 0 means no single talk. It is set from saved state and from onIdChanged, and it
     * is derived from a placeholder group id inside createAdapter and the loader.
     */
    private long talkId;
    private boolean assignmentMode;

    /**
     * Chooses the query, row layout and binder. It is stored in the Bundle as its ordinal.
     */
    private SpeakerListActivity.SpeakerListType selectOption;
    private long studentId;
    private String studentName;
    /**
     * Reference date. Visiting rows colour their previous and next visits by their distance from
     * it, the visiting query receives it, and the symposium header shows it.
     */
    private SimpleDate person;

    private BaseCursorAdapter adapter2;
    private ImageLoader dataHelper;

    /**
     * When true, rows show only photo, name, phone and email.
     */
    private boolean contactMode = false;
    /**
     * Header text view of the symposium list. It is non-null once the header is added, which stops
     * onListCreated from adding a second header.
     */
    private TextView congregationText = null;

    /**
     * Reverses the ordinal written by saveExtraState, so 1, 2 and 3 must match the declaration
     * order of SpeakerListType. A 0 or any unknown value gives none.
     */
    private static SpeakerListActivity.SpeakerListType toSelectOption(int value)
    {
        switch (value) {
        case 1:
            return SpeakerListActivity.SpeakerListType.speaker;
        case 2:
            return SpeakerListActivity.SpeakerListType.symposium;
        case 3:
            return SpeakerListActivity.SpeakerListType.visiting;
        default:
            return SpeakerListActivity.SpeakerListType.none;
        }
    }

    /**
     * Starts a cell's text with the date from the Last column, greyed when that date is before
     * today. An empty date hides the view and returns an empty builder, which the caller may still
     * extend.
     */
    private static StringBuilder bindNameCell(Context context, View view,
                                              Cursor cursor, int cIndex,
                                              long groupId)
    {
        StringBuilder sb = new StringBuilder();
        SimpleDate date = new SimpleDate(cursor, "Last");
        if (date.isEmpty()) {
            view.setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.VISIBLE);
            sb.append(date.format(context));
            ((TextView) view).setTextColor(
                AppUtils.getColor(context, date.isBefore(DateUtils.today())
                                    ? R.color.text_disabled
                                    : R.color.text_normal));
        }
        return sb;
    }

    // Group ids at or below noneId carry a talk id (groupId / noneId).
    private static boolean isPlaceholderId(long groupId)
    {
        return groupId <= ScheduleNavigator.noneId;
    }

    /**
     * Ids -5, -3 and -2 are fixed groups. -2 is the group set by configureTalk, setSpeakerFilter
     * and createNameAdapter, and the export adds a congregation column only for -5 and -2.
     * Placeholder ids also count as special.
     */
    private static boolean isSpecialId(long groupId)
    {
        int itemId = (int) groupId;
        return itemId == -5 ||
               itemId == -3 ||
               itemId == -2 ||
               isPlaceholderId(groupId);
    }


    /**
     * Writes every matching speaker into a hidden sheet named IMPORT_SPEAKERS_MS with one fixed
     * column set, via FileUtils.fillTable and the visitor below. Returns true when the sheet was
     * filled and false after an error has been reported. The database is closed in both cases.
     */
    public static boolean importSpeakers(Workbook workbook, Activity activity,
                                         String searchTerm, String sortOrder, AppUtils.GroupSelection group,
                                         int itemType, int sortOption)
    {
        MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, true);
        Cursor cursor = null;

        try {
            database.setDefaultOrder();

            // A non-empty search term selects by getStudentsByIds. Otherwise the group selection
            // and item type filter searchStudents.
            if (!StringUtils.isEmpty(searchTerm)) {
                cursor = database.getStudentsByIds(sortOrder, searchTerm, sortOption,
                                                   false, true, true);
            }
            else {
                cursor = database.searchStudents(sortOrder, "", group, itemType,
                                                 sortOption, false, true, true);
            }
            // Makes flag columns sparse. Each branch returns true without writing when the value
            // should stay out of the sheet, and returns false to leave the cell to the table's
            // normal output.
            CellVisitor visitor = new CellVisitor() {
                @Override
                public boolean accept(Workbook.Sheet sheet, Cursor cursor, int cellIndex,
                                      int cursorIndex, Workbook.Sheet.Row r)
                {
                    // Status is always claimed here, so only status 3 produces a value, the number
                    // 1. Every other status leaves the cell empty.
                    if (cellIndex == cursor.getColumnIndex("Status")) {
                        if (cursor.getInt(cellIndex) == 3)
                            r.setNumber(cursorIndex, 1);
                        return true;
                    }
                    else if (cellIndex == cursor.getColumnIndex("Rating") ||
                             cellIndex == cursor.getColumnIndex("Pioneer") ||
                             cellIndex == cursor.getColumnIndex("Approved") ||
                             cellIndex == cursor.getColumnIndex("Visiting") ||
                             cellIndex == cursor.getColumnIndex("Symposium") ||
                             cellIndex == cursor.getColumnIndex("Disabled"))
                    {
                        // A rating or flag of 0 is claimed without writing. A nonzero value falls
                        // through to false and is output normally.
                        if (cursor.getInt(cellIndex) == 0)
                            return true;
                    }
                    else if (cellIndex == cursor.getColumnIndex("Congregation")) {
                        // getColumnIndexOrThrow throws when the cursor has no idCongregation
                        // column. The catch below then reports the exception and the method
                        // returns false.
                        if (cursor.isNull(cursor.getColumnIndexOrThrow("idCongregation")))
                            return true;
                    }
                    return false;
                }

                @Override
                public void handle(Workbook.Sheet sheet, Cursor cursor, int cellIndex,
                                   Workbook.Sheet.Cell c, Workbook.Sheet.Row r)
                {
                }

                @Override
                public void finish(Workbook.Sheet sheet, Cursor cursor, int cellIndex,
                                   int cursorIndex, Workbook.Sheet.Row r)
                {
                }
            };
            // The table is marked hidden. The first column is FirstName with an empty title, and
            // the remaining thirteen columns carry string titles and widths in the order the sheet
            // shows them.
            CursorTable table = new CursorTable(activity, cursor);
            table.hidden = true;
            table.addColumnWithName("FirstName", "", 2.5f);
            table.addColumn("LastName", R.string.student_last, 2.5f);
            table.addColumn("ListTalks", R.string.title_speaker_qualified, 4f);
            table.addColumn("Rating", R.string.rating_share, 1.5f);
            table.addColumn("Congregation", R.string.student_congregation, 2.9f);
            table.addColumn("Pioneer", R.string.service_pioneer, 1.2f);
            table.addColumn("Status", R.string.student_status, 1.2f);
            table.addColumn("Approved", R.string.student_approved, 1.2f);
            table.addColumn("Visiting", R.string.title_speaker_visiting, 1.2f);
            table.addColumn("Symposium", R.string.symposium, 1.2f);
            table.addColumn("Disabled", R.string.time_away, 1.2f);
            table.addColumn("PhoneMobile", R.string.phone_cell, 2f);
            table.addColumn("Email", R.string.phone_email, 3.8f);
            table.addColumn("Notes", R.string.student_notes, 5);

            Workbook.Sheet sheet = workbook.addSheetNamed("IMPORT_SPEAKERS_MS");
            // Moves the sheet's current row back by one before fillTable starts writing.
            sheet.currentRow--;

            FileUtils.fillTable(activity, sheet, cursor, table, visitor);

            return true;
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
        return false;
    }

    /**
     * Shared by the grouped and default binders. It sets the text itself and returns true for
     * Rating, Number, the last-year column, Status and Invitations. For any other column it only
     * hides empty values and returns false, so SimpleCursorAdapter then sets the text as usual.
     */
    private static boolean bindCell(Context context, View view, Cursor cursor,
                                    int cIndex, long groupId)
    {
        if (cIndex == cursor.getColumnIndex("Rating"))
            return bindRatingCell(context, view, cursor, cIndex);

        StringBuilder sb;
        // Number cells show the Last date followed by the number: number 12 gives "<date> • 12",
        // and 0 shows the date alone. An empty date hides the view even when a number exists.
        if (cIndex == cursor.getColumnIndex("Number")) {
            sb = bindNameCell(context, view, cursor, cIndex, groupId);

            int number = cursor.getInt(cIndex);
            if (number != 0)
                sb.append(" • ").append(number);
        }
        else if (cIndex == cursor.getColumnIndex(MeetingScheduleDatabase.yearLast))
            sb = bindNameCell(context, view, cursor, cIndex, groupId);
        else if (cIndex == cursor.getColumnIndex("Status"))
            return bindStatusCell(context, view, cursor, cIndex);
        else if (cIndex == cursor.getColumnIndex("Invitations")) {
            // The count picks the plural form and is also the format argument, so 3 invitations
            // fill the plural text with 3. A count of 0 hides the view and sets empty text.
            int invited = cursor.getInt(cIndex);
            String name = "";
            if (invited == 0) {
                view.setVisibility(View.GONE);
            }
            else {
                view.setVisibility(View.VISIBLE);
                Resources res = context.getResources();
                name = res.getQuantityString(R.plurals.invite_title, invited, invited);
            }
            TextView text = (TextView) view;
            text.setText(name);
            return true;
        }
        else {
            view.setVisibility(StringUtils.isEmpty(cursor.getString(cIndex)) ?
                                    View.GONE : View.VISIBLE);
            return false;
        }

        TextView text = (TextView) view;
        text.setText(sb.toString());
        return true;
    }

    /**
     * Shows the date read from fieldName followed by an arrow and this column's congregation. The
     * view is hidden when that date is empty. Returns true in every case, so the adapter never
     * overwrites the text.
     */
    private static boolean bindArrowCell(Context context, View view,
                                         Cursor cursor, int cIndex, SimpleDate rangedDate,
                                         String fieldName)
    {
        SimpleDate date = new SimpleDate(cursor, fieldName);
        if (date.isEmpty()) {
            view.setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder(date.format(context));
            sb.append(" ➔ ").append(cursor.getString(cIndex));

            TextView text = (TextView) view;
            text.setText(sb.toString());

            // Distance is taken in either direction. For example, 45 days from rangedDate gives
            // month_color_other, while 10 days gives month_color_week, as does exactly 30.
            int diff = Math.abs(date.daysTo(rangedDate));
            int colorId = diff > 30 ? R.color.month_color_other
                                    : R.color.month_color_week;
            text.setTextColor(AppUtils.getColor(context, colorId));
        }
        return true;
    }

    /**
     * A rating of 0 hides the view with empty text. Any other rating is shown as the letter from
     * SpeakerDetailSave.ratingToLetter.
     */
    private static boolean bindRatingCell(Context context, View view,
                                          Cursor cursor, int cIndex)
    {
        int rating = cursor.getInt(cIndex);
        TextView text = (TextView) view;
        String name = "";
        if (rating == 0) {
            view.setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.VISIBLE);
            name = SpeakerDetailSave.ratingToLetter(rating);
        }
        text.setText(name);
        return true;
    }

    /**
     * Shows pioneer and offline labels from appendDetails, or hides the view when neither applies.
     */
    private static boolean bindStatusCell(Context context, View view,
                                          Cursor cursor, int cIndex)
    {
        StringBuilder sb = new StringBuilder();
        appendDetails(context, cursor, sb, cIndex);
        if (sb.length() == 0) {
            view.setVisibility(View.GONE);
        }
        else {
            TextView text = (TextView) view;
            view.setVisibility(View.VISIBLE);
            // Each detail starts with a three-character " • " separator, and substring(3) removes
            // only the first one. For example, a pioneer with status 3 gives " • <pioneer> •
            // <offline>", shown as "<pioneer> • <offline>".
            text.setText(sb.toString().substring(3));
        }
        return true;
    }

    /**
     * Passes the current field values to createAdapter. Primitive values are copied into the
     * binders, so later field changes take effect only through rebuildAdapter.
     */
    private BaseCursorAdapter buildAdapter()
    {
        return createAdapter(context, this, dataHelper, contactMode,
                             groupId, itemType, indexKeyValue, sortOption,
                             assignmentMode, talkId, person, selectOption);
    }

    private static BaseCursorAdapter createAdapter(final Context context,
                                  CursorListFragment fragment,
                                  final ImageLoader dataHelper,
                                  boolean contactMode, final long groupId,
                                  int itemType, String indexAlias, int sortOption,
                                  boolean assignmentMode, long talkId, final SimpleDate person,
                                  SpeakerListActivity.SpeakerListType selectOption)
    {
        // These are parallel lists: the column at each position is bound to the view id at the
        // same position, so every add must come in a pair.
        List<String> fromCols = new ArrayList<>();
        List<Integer> toView = new ArrayList<>();

        fromCols.add("IdContact");
        toView.add(R.id.photo);
        fromCols.add("FullName");
        toView.add(R.id.name);

        // Read once per adapter, so a permission granted later takes effect only after the adapter
        // is rebuilt.
        final boolean hasContacts = AppUtils.hasPermission(context,
                                                android.Manifest.permission.READ_CONTACTS);
        int style;
        BaseCursorAdapter adapter;

        SimpleCursorAdapter.ViewBinder binder;
        // Contact mode uses an indexed adapter. Its binder handles only the photo badge and leaves
        // name, phone and email to default binding.
        if (contactMode) {
            fromCols.add("PhoneMobile");
            toView.add(R.id.phone);

            fromCols.add("Email");
            toView.add(R.id.email);

            style = R.layout.list_item_whom_recipient;

            adapter = new IndexedCursorAdapter(context, style, null,
                    fromCols, toView, 0, indexAlias);

            binder = new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int cIndex)
                {
                    if (cIndex == cursor.getColumnIndex("IdContact")) {
                        if (hasContacts)
                            dataHelper.displayContactBadge(view, cursor.getString(cIndex),
                                         cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                        return true;
                    }
                    return false;
                }
            };
        }
        else {
            // A placeholder group id selects the speakers of one talk
            if (isPlaceholderId(groupId)) {
                // Only the local parameters change here. The loader derives the same talk id on
                // its own and also turns assignment off.
                talkId = groupId / ScheduleNavigator.noneId;
                assignmentMode = false;
            }

            fromCols.add("Rating");
            toView.add(R.id.level);

            // Qualified talks are shown only outside symposium lists, outside assignment mode and
            // when no placeholder group is selected.
            if (selectOption != SpeakerListActivity.SpeakerListType.symposium) {
                if (!assignmentMode && !isPlaceholderId(groupId)) {
                    fromCols.add("ListTalks");
                    toView.add(R.id.revisit);
                }
            }
            // Assignment lists show confirmation and date. Visiting lists show neither invitations
            // nor a number, and all other lists show both.
            if (assignmentMode) {
                fromCols.add("Confirmed");
                toView.add(R.id.invited);

                fromCols.add("Year");
                toView.add(R.id.year);
            }
            else if (selectOption != SpeakerListActivity.SpeakerListType.visiting) {
                fromCols.add("Invitations");
                toView.add(R.id.mark);
                fromCols.add("Number");
                toView.add(R.id.number);
            }

            // isUnassigned chooses the grouped layout here and in the loader, which wraps its
            // cursor in a HeaderCursor under the same condition. This keeps the header adapter
            // paired with a header cursor.
            if (SpeakerListActivity.isUnassigned(sortOption, talkId)) {
                fromCols.add("Congregation");
                toView.add(R.id.congregation);

                fromCols.add("Status");
                toView.add(R.id.status);
            }
            else if (selectOption == SpeakerListActivity.SpeakerListType.symposium) {
                fromCols.add("Status");
                toView.add(R.id.status);
            }
            else if (selectOption == SpeakerListActivity.SpeakerListType.visiting) {
                fromCols.add("Status");
                toView.add(2131296938);

                // These composite names are looked up again by the visiting binder with the same
                // concatenation, so both sides must spell them alike.
                fromCols.add("Congregation" + "Prev");
                toView.add(R.id.duration);

                fromCols.add("Congregation" + "Next");
                toView.add(R.id.status_where);

                fromCols.add("Year" + "Recent");
                toView.add(R.id.recent);
            }
            else {
                fromCols.add("Congregation");
                toView.add(R.id.status);
            }

            // Assignment and visiting lists use fixed layouts. The plain list lets
            // SearchToolbarActivity choose among three layouts, and symposium lists use the
            // symposium layout.
            if (assignmentMode)
                style = 2131493010;
            else if (selectOption == SpeakerListActivity.SpeakerListType.none)
                style = SearchToolbarActivity.pickByMultiChoiceOrWidth(context, fragment,
                                                R.layout.list_item_select_speaker,
                                                R.layout.list_item_select_speaker_sym,
                                                R.layout.list_item_select_speaker_visit);
            else if (selectOption == SpeakerListActivity.SpeakerListType.visiting)
                style = 2131493015;
            else
                style = R.layout.list_item_select_speaker_sym;

            // Grouped lists use HeaderCursorAdapter with a separator row layout. The visiting and
            // default lists use an IndexedCursorAdapter keyed by indexAlias.
            if (SpeakerListActivity.isUnassigned(sortOption, talkId)) {
                adapter = new HeaderCursorAdapter(context, style,
                                R.layout.separator_students, null,
                                fromCols, toView);

                binder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int cIndex)
                    {
                        if (cIndex == cursor.getColumnIndex("IdContact")) {
                            if (hasContacts)
                                dataHelper.displayContactBadge(view, cursor.getString(cIndex),
                                             cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                            return true;
                        }
                        return bindCell(context, view, cursor, cIndex, groupId);
                    }
                };
            }
            else if (selectOption == SpeakerListActivity.SpeakerListType.visiting) {
                adapter = new IndexedCursorAdapter(context, style, null,
                                    fromCols, toView, 0, indexAlias);

                binder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int cIndex)
                    {
                        if (cIndex == cursor.getColumnIndex("IdContact")) {
                            if (hasContacts)
                                dataHelper.displayContactBadge(view, cursor.getString(cIndex),
                                             cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                            return true;
                        }
                        // Previous and next visits are coloured by their distance from person, the
                        // reference date.
                        if (cIndex == cursor.getColumnIndex("Congregation" + "Prev"))
                            return bindArrowCell(context, view, cursor, cIndex, person, "Prev");

                        if (cIndex == cursor.getColumnIndex("Congregation" + "Next"))
                            return bindArrowCell(context, view, cursor, cIndex, person, "Next");

                        // Shows the most recent date followed by the meeting_last label in
                        // parentheses. An empty date hides the view.
                        if (cIndex == cursor.getColumnIndex("Year" + "Recent")) {
                            SimpleDate date = new SimpleDate(cursor, "Recent");
                            if (date.isEmpty()) {
                                view.setVisibility(View.GONE);
                            }
                            else {
                                view.setVisibility(View.VISIBLE);
                                StringBuilder sb = new StringBuilder(date.format(context));
                                sb.append(" (").append(context.getString(R.string.meeting_last)).append(")");
                                ((TextView) view).setText(sb.toString());
                            }
                            return true;
                        }

                        // A value of 1 hides the marker view, and any other value shows it. The
                        // default binder below treats Confirmed the same way.
                        if (cIndex == cursor.getColumnIndex("Confirmed")) {
                            view.setVisibility(cursor.getInt(cIndex) == 1
                                                ? View.GONE : View.VISIBLE);
                            return true;
                        }
                        if (cIndex == cursor.getColumnIndex("Rating"))
                            return bindRatingCell(context, view, cursor, cIndex);

                        if (cIndex == cursor.getColumnIndex("Status"))
                            return bindStatusCell(context, view, cursor, cIndex);

                        // Remaining columns are hidden when empty and left to default text binding
                        // by returning false.
                        view.setVisibility(StringUtils.isEmpty(cursor.getString(cIndex)) ?
                                                View.GONE : View.VISIBLE);
                        return false;
                    }
                };
            }
            else {
                adapter = new IndexedCursorAdapter(context, style, null,
                         fromCols, toView, 0, indexAlias);

                binder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int cIndex)
                    {
                        if (cIndex == cursor.getColumnIndex("IdContact")) {
                            if (hasContacts)
                                dataHelper.displayContactBadge(view, cursor.getString(cIndex),
                                             cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                            return true;
                        }

                        // Year cells are always shown: greyed when the date is before today,
                        // otherwise coloured month_color_other.
                        if (cIndex == cursor.getColumnIndex("Year")) {
                            SimpleDate date = new SimpleDate(cursor);
                            TextView text = (TextView) view;
                            text.setText(date.format(context));

                            int colorId = date.isBefore(DateUtils.today()) ? R.color.text_disabled : R.color.month_color_other;
                            text.setTextColor(AppUtils.getColor(context, colorId));
                            return true;
                        }
                        if (cIndex == cursor.getColumnIndex("Confirmed")) {
                            view.setVisibility(cursor.getInt(cIndex) == 1
                                                ? View.GONE : View.VISIBLE);
                            return true;
                        }

                        // Only special group ids prefix the congregation name, using
                        // congregation_self when the column is null. Status details follow. For
                        // example, a pioneer with a null congregation gives " • <self> •
                        // <pioneer>", shown as "<self> • <pioneer>". With no prefix and no details
                        // the view is hidden.
                        if (cIndex == cursor.getColumnIndex("Congregation")) {
                            StringBuilder sb = new StringBuilder();
                            if (isSpecialId(groupId))
                                sb.append(" • ").append(cursor.isNull(cIndex) // our own speakers have none
                                        ? context.getString(R.string.congregation_self) : cursor.getString(cIndex));

                            appendStatusDetails(context, cursor, sb);
                            if (sb.length() == 0) {
                                view.setVisibility(View.GONE);
                            }
                            else {
                                TextView text = (TextView) view;
                                view.setVisibility(View.VISIBLE);
                                text.setText(sb.toString().substring(3));
                            }
                            return true;
                        }

                        return bindCell(context, view, cursor, cIndex, groupId);
                    }
                };
            }
        }
        adapter.setViewBinder(binder);
        return adapter;
    }

    /**
     * Builds a list adapter with no fragment, using fixed group -2, sort option 2, talk id 0,
     * assignment off and FullName as the index column. Only the reference date and the selection
     * type come from the caller.
     */
    public static BaseCursorAdapter createNameAdapter(Context context, ImageLoader dataHelper,
                                        SimpleDate person, SpeakerListActivity.SpeakerListType selectOption)
    {
        return createAdapter(context, null, dataHelper, false, -2L, 0,
                             "FullName", 2,
                             false, 0L, person, selectOption);
    }

    /**
     * Returns work for a background thread. It checks export access, shows a toast, fills a new
     * workbook with importSpeakers and, only when that succeeds, hands it to
     * ImportPreference.sendReadyToImport with a subtitle computed from the group id.
     */
    private Runnable createImportRunnable(final FileUtils.ShareAction listener, final int itemId,
                                final Activity activity, final String title,
                                final String subject, final String searchTerm,
                                final String sortOrder, final long t,
                                final int itemType, final int sortOption)
    {
        return new Runnable() {
            @Override
            public void run()
            {
                try {
                    FileUtils.FileTarget target = FileUtils.getFileForExport(activity);

                    // ensureAccess receives a request code derived from the listener. When it
                    // returns false this runnable does nothing more.
                    if (target.ensureAccess(activity, FileUtils.getRequestCode(listener))) {
                        AppMessenger.showShortToast(activity, activity.getString(2131755284));
                        Workbook workbook = new Workbook();

                        if (importSpeakers(workbook, activity, searchTerm, sortOrder,
                                        new AppUtils.GroupSelection(t), itemType, sortOption))
                        {
                            int subtitle = ScheduleNavigator.computeKey300(t);
                            String source = activity.getString(R.string.import_speakers);

                            ImportPreference.sendReadyToImport(listener, activity, workbook,
                                                               target, subtitle, source,
                                                               subject, t);
                        }
                    }
                }
                catch (Error e)  {
                    AppMessenger.reportError(e, activity);
                }
                catch (Exception e)  {
                    AppMessenger.reportActivityException(e, activity);
                }
            }
        };
    }

    /**
     * The fragment itself is passed so that PrintTask can read its sortOption when the task runs.
     */
    private Runnable createPrintRunnable(final FileUtils.ShareAction listener, final int itemId,
                                final Activity activity, final String title,
                                final String subject, final String searchTerm,
                                final String sortOrder, final long t, final int itemType,
                                final int sortOption, final boolean assignmentMode,
                                final long talkId)
    {
        return new PrintTask(this, activity, assignmentMode, talkId, itemId, itemType,
                             searchTerm, sortOrder, sortOption, t, listener, title, subject);
    }

    /**
     * Writes a formatted workbook by hand: two title rows, a header at row 5, then for each
     * speaker a name row, a detail row and one row per talk. It then exports the file and, when a
     * Uri comes back, shares it. The cursor and the database are closed in finally.
     */
    private Runnable createExportRunnable(final FileUtils.ShareAction listener,
                                final int itemId, final Activity activity,
                                final String title, final String subject,
                                final String searchTerm, final String sortOrder, final long t,
                                final int itemType, final int sortOption)
    {
        return new Runnable() {
            @Override
            public void run()
            {
                Cursor cursor;
                MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, true);
                cursor = null;
                try {
                    FileUtils.FileTarget target = FileUtils.getFileForExport(activity);

                    if (target.ensureAccessFor(activity, listener)) {
                        AppMessenger.showShortToast(activity, activity.getString(2131755284));

                        // The congregation column appears only for groups -5 and -2, and only when
                        // sortOption is not 5.
                        boolean showCong = sortOption != 5 &&
                                            (t == -5L || t == -2L);

                        Workbook workbook = new Workbook();

                        Workbook.CellFormat mainStyle;
                        Workbook.CellFormat lineStyle;
                        Workbook.CellFormat nameStyle;
                        Workbook.CellFormat idStyle;

                        Workbook.Sheet sheet = workbook.addSheet();
                        sheet.addBigTitleRow(title);
                        sheet.addTitleRow(subject);

                        String[] values;
                        float[] widths;
                        if (showCong) {
                            values = new String[]{
                                    context.getString(R.string.service_status), "",
                                    context.getString(R.string.student_name),
                                    context.getString(R.string.student_congregation)
                            };
                            // The name column is 48 wide alone and 24 plus 24 with the
                            // congregation, so both layouts have the same total width.
                            widths = new float[]{18.4f, 8.8f, 24, 24};
                        }
                        else {
                            values = new String[]{
                                    context.getString(R.string.service_status), "",
                                    context.getString(R.string.student_name)
                            };
                            widths = new float[]{18.4f, 8.8f, 48};
                        }

                        Workbook.CellFormat labelStyle = sheet.getHeaderStyleValue();
                        Workbook.Sheet.Row r = sheet.createRow(5);
                        for (int i = 0; i < values.length; i++) {
                            sheet.addColumn(widths[i]);
                            r.setString(i, values[i]).setStyle(labelStyle);
                        }
                        // The first header label spans columns 0 and 1, whose title is empty.
                        sheet.mergeCells(0, r.rowNumber, 1, r.rowNumber);

                        // mainStyle and labelStyle below are given the same font, fill and border
                        // objects as lineStyle and nameStyle. Changing one of those objects
                        // changes every style that holds it.
                        lineStyle = sheet.newDefaultStyle();
                        (lineStyle.font = sheet.workbook.copyDefaultFont()).italic = true;

                        nameStyle = sheet.newDefaultStyle();
                        nameStyle.fill = sheet.createSolidFill("E9E9E9");
                        nameStyle.border = workbook.createBorder();
                        Workbook.BorderSide.BorderStyle none = Workbook.BorderSide.BorderStyle.none;
                        nameStyle.border.left.style = none;
                        nameStyle.border.top.style = none;
                        nameStyle.border.right.style = none;
                        nameStyle.border.bottom.style = none;

                        mainStyle = sheet.newDefaultStyle();
                        mainStyle.font = lineStyle.font;
                        mainStyle.fill = nameStyle.fill;
                        mainStyle.border = nameStyle.border;

                        // labelStyle is reassigned here. The header row above was already styled
                        // with the sheet's header style.
                        labelStyle = sheet.newDefaultStyle();
                        labelStyle.font = workbook.getBoldFont();
                        labelStyle.fill = nameStyle.fill;
                        labelStyle.border = nameStyle.border;

                        idStyle = sheet.newDefaultStyle();
                        idStyle.font = workbook.getBoldFont();
                        idStyle.fill = sheet.createSolidFill("CCCCFF");
                        idStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Center);

                        database.setDefaultOrder();

                        long id = 0;
                        String sort = sortOrder;
                        // A null search term lists rows by group with queryTalkRows. Any other
                        // term, including an empty one, goes to getStudentsByIds.
                        if (searchTerm == null) {
                            cursor = database.queryTalkRows(sort, "", t, itemType, sortOption, true, true);
                        }
                        else {
                            cursor = database.getStudentsByIds(sortOrder, searchTerm, sortOption,
                                                               true, true, false);
                        }
                        // An empty or null result skips both writing and exporting.
                        if (cursor != null && cursor.moveToFirst()) {
                            int cIndex = cursor.getColumnIndex("_id");
                            int nameIndex = cursor.getColumnIndex("FullName");
                            int statIndex = cursor.getColumnIndex("Status");
                            int roleIndex = cursor.getColumnIndex("Pioneer");
                            int emailIndex = cursor.getColumnIndex("Email");
                            int phoneIndex = cursor.getColumnIndex("PhoneMobile");
                            int contIndex = cursor.getColumnIndex("Number");
                            int titleIndex = cursor.getColumnIndex("Title");
                            int congIndex = cursor.getColumnIndex("Congregation");
                            // Rows with _id 0 become congregation headings merged over columns 0
                            // to 2. A new _id starts a speaker block, and later rows with the same
                            // _id add only their talk. A speaker's rows must therefore arrive
                            // together, or a new block starts again.
                            do {
                                if (cursor.getLong(cIndex) == 0) {
                                    r = sheet.createRow(r.rowNumber + 1);
                                    r.setString(0, cursor.getString(congIndex)).setStyle(idStyle);
                                    sheet.mergeCells(0, r.rowNumber, 2, r.rowNumber);
                                }
                                else if (id != cursor.getLong(cIndex)) {
                                    id = cursor.getLong(cIndex);

                                    r = sheet.createRow(r.rowNumber + 1);
                                    r.setString(0, cursor.getString(nameIndex)).setStyle(labelStyle);

                                    // The three leading spaces indent the detail text, and a
                                    // length above 3 means the pioneer label was appended. For
                                    // example, a pioneer with status 3 gives "   <pioneer>,
                                    // <student_status>", while a non-pioneer with status 3 gives "
                                    // <offline> ".
                                    StringBuilder sb = new StringBuilder("   ");
                                    if (cursor.getInt(roleIndex) == 1)
                                        sb.append(context.getString(R.string.service_pioneer));

                                    if (cursor.getInt(statIndex) == 3) {
                                        if (sb.length() > 3) {
                                            sb.append(", ");
                                            sb.append(context.getString(R.string.student_status));
                                        }
                                        else {
                                            sb.append(context.getString(R.string.student_offline));
                                            sb.append(" ");
                                        }
                                    }
                                    r.createCell(1).setStyle(nameStyle);
                                    r.setString(2, cursor.getString(phoneIndex)).setStyle(nameStyle);

                                    if (showCong)
                                        r.setString(3, cursor.getString(congIndex)).setStyle(nameStyle);

                                    r = sheet.createRow(r.rowNumber + 1);
                                    r.setString(0, sb.toString()).setStyle(mainStyle);
                                    r.createCell(1).setStyle(nameStyle);
                                    r.setString(2, cursor.getString(emailIndex)).setStyle(nameStyle);

                                    if (showCong)
                                        r.createCell(3).setStyle(nameStyle);
                                    r = sheet.createRow(r.rowNumber + 1);
                                    // When the block's first row has a talk Number, a row of
                                    // height 5 labelled time_anyday is inserted before the talk
                                    // rows.
                                    if (!cursor.isNull(contIndex)) {
                                        r.setHeight(5);
                                        r.setString(1, context.getString(R.string.time_anyday)).setStyle(lineStyle);
                                        r = sheet.createRow(r.rowNumber + 1);
                                    }
                                }

                                // A row with a Number writes it and the Title into the current
                                // row. Every cursor row then moves output to a new row.
                                if (!cursor.isNull(contIndex)) {
                                    r.setNumber(0, cursor.getInt(contIndex));
                                    r.setString(1, cursor.getString(titleIndex));
                                }
                                r = sheet.createRow(r.rowNumber + 1);
                            }
                            while (cursor.moveToNext());

                            // Creates a row four below the last one written.
                            sheet.createRow(r.rowNumber + 4);

                            // A null Uri from the export means nothing is offered for sharing.
                            Uri fileUri = target.exportExcelNamed(activity, workbook, title, subject);

                            if (fileUri != null) {
                                FileUtils.exportXlsNoBitmap(FileUtils.ShareAction.Export, fileUri, activity, title,
                                             subject, ScheduleNavigator.sundayCode, 2131230912);
                            }
                        }
                    }
                }
                catch (Error e)  {
                    AppMessenger.reportError(e, activity);
                }
                catch (Exception e)  {
                    AppMessenger.reportActivityException(e, activity);
                }
                finally {
                    if (cursor != null)
                        cursor.close();
                    database.closeAll();
                }
            }
        };
    }

    private static void appendStatusDetails(Context context, Cursor cursor,
                                            StringBuilder sb)
    {
        appendDetails(context, cursor, sb, cursor.getColumnIndex("Status"));
    }

    /**
     * A Pioneer value of 1 and a status of 3 each add a label prefixed by " • ". Callers strip the
     * first separator with substring(3).
     */
    private static void appendDetails(Context context, Cursor cursor,
                                      StringBuilder sb, int sIndex)
    {
        if (cursor.getInt(cursor.getColumnIndex("Pioneer")) == 1)
            sb.append(" • ").append(context.getString(R.string.service_pioneer));

        if (cursor.getInt(sIndex) == 3)
            sb.append(" • ").append(context.getString(R.string.student_offline));
    }

    /**
     * Sets the list mode before the list is built. It leaves the talk id and assignment flag
     * unchanged and reloads nothing.
     */
    public void configureSpeakers(String sortOrder, int sortOption, String indexAlias, long groupId,
                                  int itemType, boolean multiSelect, boolean contactMode,
                                  SpeakerListActivity.SpeakerListType selectOption)
    {
        this.sortOrder = sortOrder;
        this.sortOption = sortOption;
        this.indexKeyValue = indexAlias;
        this.groupId = groupId;
        this.itemType = itemType;
        this.multiSelect = multiSelect;
        this.contactMode = contactMode;
        this.selectOption = selectOption;
    }

    /**
     * Lists the speakers of one talk. The group is fixed to -2 and the selection type to none,
     * while the item type and contact mode keep their earlier values.
     */
    public void configureTalk(String sortOrder, int sortOption, String indexAlias,
                              boolean assignmentMode, long talkId)
    {
        this.sortOrder = sortOrder;
        this.sortOption = sortOption;
        this.indexKeyValue = indexAlias;
        this.groupId = -2L;
        this.assignmentMode = assignmentMode;
        this.talkId = talkId;

        this.selectOption = SpeakerListActivity.SpeakerListType.none;
    }

    /**
     * The student id is passed to the symposium candidate query, and the name appears in the
     * symposium header.
     */
    public void setStudent(long id, String name, SimpleDate person)
    {
        this.studentId = id;
        this.studentName = name;
        this.person = person;
    }

    /**
     * An empty date is replaced by today's date.
     */
    public void setPerson(SimpleDate person)
    {
        this.person = person;
        if (person.isEmpty())
            this.person = DateUtils.today();
    }

    /**
     * equals is called on the stored query, so that field must not be null. An unchanged query
     * does not reload the list.
     */
    public void setFilter(String searchQuery)
    {
        if (!this.searchQuery.equals(searchQuery)) {
            this.searchQuery = searchQuery;

            reloadList();
        }
    }

    /**
     * Each call starts a new thread. The two import commands build the import workbook, the two
     * speaker-import menu items build the formatted export, and any other id prints through
     * PrintTask. title and subject are cast to String, so any other CharSequence throws
     * ClassCastException.
     */
    public void runAction(final FileUtils.ShareAction listener, final int itemId, final CharSequence title,
                          final CharSequence subject, final String searchTerm)
    {
        Thread task;
        switch (itemId) {
        case R.id.command_import_app:
        case R.id.command_import_xls:
            task = new Thread(createImportRunnable(listener, itemId, getActivity(),
                                                (String) title, (String) subject, searchTerm,
                                                sortOrder, groupId, itemType, sortOption));
            break;
        case R.id.menu_import_speakers_app:
        case R.id.menu_import_speakers_xls:
            task = new Thread(createExportRunnable(listener, itemId, getActivity(),
                                                (String) title, (String) subject, searchTerm,
                                                sortOrder, groupId, itemType, sortOption));
            break;
        default:
            task = new Thread(createPrintRunnable(listener, itemId, getActivity(),
                                                (String) title, (String) subject, searchTerm,
                                                sortOrder, groupId, itemType, sortOption,
                                                assignmentMode, talkId));
            break;
        }
        task.start();
    }

    public void reloadList()
    {
        startLoad(false, createStateBundle());
    }

    /**
     * The new talk id comes from the bundle's _id. The list reloads only when the id differs.
     */
    public void onIdChanged(Bundle bundle)
    {
        if (talkId != bundle.getLong("_id")) {
            talkId = bundle.getLong("_id");
            reloadList();
        }
    }

    public void setSpeakerFilter(String sortOrder, int sortOption, String indexAlias)
    {
        updateFilter(sortOrder, sortOption, indexAlias, -2L, 0);
    }

    /**
     * groupId is compared before it is replaced, because the adapter depends on it only through
     * isSpecialId and isPlaceholderId. sortOption and itemType are stored without forcing a
     * rebuild, and the list always reloads.
     */
    public void updateFilter(String sortOrder, int sortOption,
                             String indexAlias, long t, int itemType)
    {
        // The adapter is rebuilt when the kind of list or the sort order changes
        boolean filterChange = isSpecialId(groupId) != isSpecialId(t);
        if (isPlaceholderId(groupId) != isPlaceholderId(t))
            filterChange = true;
        groupId = t;

        this.sortOption = sortOption;
        if (!this.sortOrder.equals(sortOrder)) {
            this.sortOrder = sortOrder;
            this.indexKeyValue = indexAlias;
            filterChange = true;
        }
        this.itemType = itemType;
        
        if (filterChange)
            rebuildAdapter();

        reloadList();
    }

    /**
     * Cached contact images are cleared first, then the list gets an adapter built from the
     * current fields.
     */
    public void rebuildAdapter()
    {
        dataHelper.clearCache();
        adapter2 = buildAdapter();
        setAdapter(adapter2);
    }
    
    @Override
    public void onActivityCreated(Bundle arg0)
    {
        super.onActivityCreated(arg0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new SpeakerListLoader(context, args);
    }

    /**
     * dataHelper is created here, so rebuildAdapter, buildAdapter and onDestroy need onCreate to
     * have run. The empty-list message is set only for a single talk outside assignment mode.
     */
    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        fastScroll = true;
        dataHelper = new ImageLoader(context);
        if (!assignmentMode) {
            if (talkId != 0)
                emptyMessageId = R.string.service_qualified;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        dataHelper.clearCache();
    }

    /**
     * Missing keys read as 0, false or null, so an empty bundle gives sort option 0, talk id 0,
     * assignment off and selection none.
     */
    @Override
    public void restoreExtraState(Bundle extras)
    {
        sortOption = extras.getInt(sortKeyArg);
        itemType = extras.getInt(itemKeyArg);
        talkId = extras.getLong("idTalk");
        assignmentMode = extras.getBoolean("Assignment");
        selectOption = toSelectOption(extras.getInt("SelectOption"));

        studentId = extras.getLong("idStudent");
        studentName = extras.getString("StudentName");
        person = new SimpleDate(extras);
    }

    /**
     * A symposium list with a student name gets one header showing the name, joined with the
     * formatted reference date when one is set. The adapter is then built and the loader started
     * from the current state.
     */
    @Override
    public void onListCreated()
    {
        switch (selectOption) {
        case symposium:
            if (!StringUtils.isEmpty(studentName) && congregationText == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.list_item_schedule, null);

                congregationText = (TextView) view.findViewById(R.id.congregation);
                addHeaderView(view);

                String text = studentName;
                if (person == null || person.isEmpty()) {
                    congregationText.setText(text);
                }
                else {
                    text = StringUtils.joinWithBullet(text, person.format(context));
                    congregationText.setText(text);
                }
            }
            break;
        default:
            break;
        }
        adapter2 = buildAdapter();
        setAdapter(adapter2);
        initLoader(createStateBundle());
    }

    /**
     * person is written only when it is set, while restoreExtraState builds a SimpleDate from the
     * bundle in every case.
     */
    @Override
    public void saveExtraState(Bundle map)
    {
        map.putInt(sortKeyArg, sortOption);
        map.putInt(itemKeyArg, itemType);
        map.putLong("idTalk", talkId);
        map.putBoolean("Assignment", assignmentMode);
        map.putInt("SelectOption", selectOption.ordinal());

        map.putLong("idStudent", studentId);
        map.putString("StudentName", studentName);
        if (person != null)
            person.saveTo(map);
    }


    /**
     * Holds the list state read from the load bundle. talkId and assignment are not final because
     * a placeholder group id overrides them during loading.
     */
    public static final class SpeakerListLoader extends LockScreenBase<Cursor> {
        private final Context context;
        private final String sortKey;
        private final String searchKey;
        private final long groupId;
        private final int itemType;
        private final int sortOption;
        private long talkId;
        private boolean assignment;
        private final SpeakerListActivity.SpeakerListType selectOption;
        private final long studentId;
        private final SimpleDate person;

        public SpeakerListLoader(Context context, Bundle bundle)
        {
            super(context);

            this.context = context;
            sortKey = bundle.getString(CursorListFragment.sortKey);
            searchKey = bundle.getString(CursorListFragment.searchKey);
            groupId = bundle.getLong(CursorListFragment.groupIdKey);
            itemType = bundle.getInt(itemKeyArg);
            sortOption = bundle.getInt(sortKeyArg);
            talkId = bundle.getLong("idTalk");
            assignment = bundle.getBoolean("Assignment");
            selectOption = toSelectOption(bundle.getInt("SelectOption"));

            studentId = bundle.getLong("idStudent");
            person = new SimpleDate(bundle);
        }


        @Override
        public Cursor loadInBackground()
        {
            MeetingScheduleDatabase database = new MeetingScheduleDatabase(context, true);
            Cursor cursor = null;
            try {
                database.setDefaultOrder();

                // The override is stored in this loader's fields, so every later load by the same
                // loader keeps it.
                if (SpeakerListFragment.isPlaceholderId(groupId)) {
                    talkId = groupId / ScheduleNavigator.noneId;
                    assignment = false;
                }
                // The first matching branch wins: assignment mode, a speaker selection of a
                // placeholder group, symposium candidates for studentId, visiting speakers around
                // person, group rows when talkId is 0, and otherwise the talk's speakers.
                if (assignment) {
                    cursor = database.getPublicTalkStudents(sortKey, talkId);
                }
                else if (selectOption == SpeakerListActivity.SpeakerListType.speaker &&
                         SpeakerListFragment.isPlaceholderId(groupId))
                {
                    cursor = database.getSpeakerStudents(sortKey, talkId, false);
                }
                else if (selectOption == SpeakerListActivity.SpeakerListType.symposium) {
                    cursor = database.queryStudentCandidates(sortKey, searchKey, groupId,
                                                             itemType, sortOption, studentId);
                }
                else if (selectOption == SpeakerListActivity.SpeakerListType.visiting) {
                    cursor = database.getStudentsWithRecentAssignments(sortKey, searchKey, person, talkId);
                }
                else if (talkId == 0) {
                    cursor = database.queryTalkRows(sortKey, searchKey, groupId, itemType,
                                                    sortOption, false, false);
                }
                else
                    cursor = database.getSpeakerStudents(sortKey, talkId, false);

                // Grouped lists are wrapped in a HeaderCursor to match the header adapter from
                // createAdapter. Otherwise getCount() makes the cursor run its query on this
                // background thread.
                if (cursor != null) {
                    if (SpeakerListActivity.isUnassigned(sortOption, talkId))
                        cursor = new HeaderCursor(cursor);
                    else
                        cursor.getCount();
                }
            }
            finally {
                database.closeAll();
            }
            return cursor;
        }
    }
}
