/*
 * Shows a meeting schedule as a header-grouped cursor list and exports or imports it as
 * spreadsheet workbooks. mOption, mWeekDate, mShowAll, mScheduleOptions and mInvitationMode are
 * the shared state: setters and restoreExtraState write them, saveExtraState stores them, and
 * ScheduleCursorLoader reads the same bundle keys back to pick one of three database queries.
 * buildAdapter uses the same state to choose bound columns, row layout and a ViewBinder, and the
 * bind methods turn cursor columns, addressed by position, into text, colours and visibility.
 * runExport and runImport start threads whose runnables reopen the database, build a Workbook and
 * share it or hand it to importers.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.db.GroupListAdapter;
import app.db.HeaderCursorAdapter;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import app.cursorlist.CursorListFragment;
import data.CellVisitor;
import data.CursorTable;
import data.Workbook;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;

public class MeetingScheduleFragment2 extends CursorListFragment {

	/**
	 * Bundle key for mInvitationMode, written by saveExtraState and read by restoreExtraState and
	 * ScheduleCursorLoader.
	 */
	public static String INVITATION_KEY = "forInvitation";
	/**
	 * Selected option group; ids -11 and -10 pick the layout, query and export path. It is neither
	 * saved nor restored in invitation mode, so it can be null there, which isPublicTalkSchedule
	 * and isMidweekSchedule allow for.
	 */
	private GroupListAdapter.GroupItem mScheduleOptions;
	DateUtils.SimpleDate mWeekDate;
	/**
	 * -10 switches the list to the Year column and weekend layouts, 1 sorts exports ascending and
	 * drops the subtitle row in fillScheduleSheet, and -1 makes applyOption rebuild the adapter.
	 */
	int mOption;
	/**
	 * Passed to every query as the show-all flag and saved under the
	 * ScheduleNavigator.sortAscending key.
	 */
	public boolean mShowAll;
	/**
	 * Monday of the current week, reset in buildAdapter; position-3 dates are compared with it for
	 * highlighting.
	 */
	private DateUtils.SimpleDate mScratchDate;
	private boolean mInvitationMode = false;

	public MeetingScheduleFragment2() {
	}

	/**
	 * Highlights the cell when date and today are the same day, otherwise gives it the normal
	 * style.
	 */
	static public void applyHighlight(Context context, View cell, DateUtils.SimpleDate date, DateUtils.SimpleDate today) {
		applyTextStyle(context, cell, date.isSameDate(today));
	}

	/**
	 * True gives the accent colour in bold, false the subtitle colour at normal weight. The cell
	 * must be a TextView or the cast throws.
	 */
	static public void applyTextStyle(Context context, View cell, boolean dim) {
		TextView text = (TextView) cell;
		int i;
		if (dim) {
			text.setTextColor( AppUtils.getAccentColor(context) );
			i = Typeface.BOLD;
		} else {
			text.setTextColor( AppUtils.getColorCompat(context, R.color
					.subtitle_text_color) );
			i = Typeface.NORMAL;
		}
		text.setTypeface(null, i);
	}

	/**
	 * Binder for the layout with chairman, reader and prayer columns: positions 22, 25 and 28 and
	 * their flag positions 23, 26 and 29 are handled here, and anything else goes to
	 * bindCellWithFlag with bolding on.
	 */
	private boolean bindPrimaryCell(View cell, Cursor cursor, int index) {
		boolean bound;

		if (index == 22) {
			// Accepted status 1 keeps this cell for weeks whose position 9 is 0 or 1; the two
			// label cells pass 0 and stay only on weeks where it is 0.
			bound = bindAssignmentCell(cell, cursor, index, R.string.label_chairman_t, 1);
		} else if (index == 25) {
			bound = bindCellWithLabel(cell, cursor, index, 2131755494);
		} else if (index == 28) {
			// Position 8 equal to 1 hides this cell completely.
			if (cursor.getInt(8) == 1) {
				cell.setVisibility(View.GONE);
				bound = true;
			} else
				bound = bindCellWithLabel(cell, cursor, index, 2131755481);
		} else if (index == 23
				|| index == 26
				|| index == 29
				) {
			boolean favorite = cursor.getInt(index)
					== 1;
			// INVISIBLE keeps the view's space in the layout, unlike GONE.
			cell.setVisibility((favorite) ? View.VISIBLE : View.INVISIBLE);
			bound = true;
		} else {
			bound = bindCellWithFlag(cell, cursor, index, true);
		}
		return bound;
	}

	/**
	 * Default binder: the shared cell logic without the bold wrap on position 12.
	 */
	private boolean bindCell(View cell, Cursor cursor, int index) {
		return bindCellWithFlag(cell, cursor, index, false);
	}

	/**
	 * Binds by cursor position and returns false for any position it does not handle, so
	 * SimpleCursorAdapter then does its default binding. highlightClosing only matters for
	 * position 12, where it adds bold when position 14 is 0.
	 */
	private boolean bindCellWithFlag(View cell, Cursor cursor, int index,
									 boolean highlightClosing) {
		boolean bound = false;

		// Builds a date from positions 1 and 2 with a fixed 1 as its last part; an unset date
		// hides the view, otherwise its month-year text is shown.
		if (index == 2) {
			DateUtils.SimpleDate d = new DateUtils.SimpleDate(
					cursor.getInt(1),
					cursor.getInt(index), 1);
			if (d.isUnset()) {
				cell.setVisibility(View.GONE);
			} else {
				cell.setVisibility(View.VISIBLE);
				TextView tv = (TextView) cell;
				tv.setText(d.getMonthYearText(context));
			}
			bound = true;
		} else if (index == 3) {
			// Position 3 builds its date from positions 4 to 6 and highlights it when it matches
			// mScratchDate. It leaves bound false, so the adapter still writes the column's own
			// value as text.
			DateUtils.SimpleDate d1 = new DateUtils.SimpleDate(
					cursor.getInt(4),
					cursor.getInt(5),
					cursor.getInt(6));
			applyHighlight(context, cell, d1, mScratchDate);
		} else if (index == 9) {
			TextView tv = (TextView) cell;
			// A non-zero week type marks a special week; whether column 14 is set decides between
			// the confirmed or not-confirmed text and the bold dark yellow warning.
			if (cursor.getInt(index) != 0) {
				if (cursor.getLong(14) != 0) {
					int color;
					if (cursor.getInt(7) == 1) {
						tv.setText(R.string.text_ongoing_cb);
						color = AppUtils.getColorCompat(context, R.color
								.text_color_green);
					} else {
						tv.setText(StringUtils.joinWithBullet(ScheduleListFragment
										.getWeekTypeNameFromCursor
												(context, cursor, index),
								context.getString(R.string.msg_confirmed)));
						color = AppUtils.getColorCompat(context, 2131099785);
					}
					tv.setTextColor(color);
					tv.setTypeface(null, Typeface.NORMAL);
				} else {
					tv.setText(ScheduleListFragment.getWeekTypeNameFromCursor
							(context, cursor, index));
					tv.setTextColor( AppUtils.getColorCompat(context, R.color
							.text_color_dark_yellow) );
					tv.setTypeface(null, Typeface.BOLD);
				}
			} else {
				// Regular week: a negative column 0 shows the empty label instead of not confirmed.
				if (cursor.getInt(7) == 1) {
					tv.setText(R.string.text_ongoing_cb);
					tv.setTextColor( AppUtils.getColorCompat(context, R.color
							.text_color_green) );
				} else {
					if (cursor.getInt(0) < 0) {
						tv.setText(R.string.label_empty);
					}else
						tv.setText(R.string.msg_confirmed);
					tv.setTextColor( AppUtils.getColorCompat(context, 2131099785) );
				}
			}
			bound = true;
		} else if (index == 12) {
			StringBuilder builder = new StringBuilder();
			// Joins position 12, then " / " and position 19 if present, then position 15 in
			// parentheses when position 14 is 0 or after an arrow otherwise. For example A, B and
			// C with position 14 at 0 give "A / B (C)", in bold when highlightClosing is set.
			if (!cursor.isNull(index)) {
				boolean inc = cursor.getLong(14) == 0;
				builder = new StringBuilder();
				if (highlightClosing && inc)
					builder.append("<b>");
				builder.append(cursor.getString(index));

				if (!cursor.isNull(19)) {
					builder.append(" / ").append(cursor.getString(19));
				}

				if (!cursor.isNull(15)) {
					if (  inc )
						builder.append(" (").append(cursor.getString(15))
							.append(")");
					else builder.append(" ➔ ").append(cursor.getString(15));
				}

				if (highlightClosing && inc)
					builder.append("</b>");
			} else {
				// A null position 12 hides the view on weeks whose position 9 is non-zero;
				// otherwise it shows the speaker label, plus orange empty text when position 0 is
				// positive.
				if (cursor.getInt(9) != 0){
					cell.setVisibility(View.GONE);
					return true;
				}

				builder.append(StringUtils.appendSuffixRes(context, R.string
						.txtSpeaker)).append(" ");
				if ( cursor.getInt(0) > 0 )
					builder.append(AppUtils.wrapHtmlColor(context, R.string
						.label_empty, context.getString(R.string.text_color_orange)));
			}

			TextView tv = (TextView) cell;
			// Html.fromHtml turns the bold tags and colour wrappers added above into styled text.
			tv.setText(Html.fromHtml(builder.toString()));
			tv.setVisibility(View.VISIBLE);
			bound = true;
		} else if (index == 31) {
			StringBuilder builder = new StringBuilder();

			if (!cursor.isNull(index)) {
				builder.append(cursor.getString(index));
				if (cursor.getInt(32) != 0)
					builder.append(" (").append(cursor.getInt(32)).append(")");
			} else {
				builder.append(StringUtils.appendSuffixRes(context, 2131755757)).append(" ");
				if (cursor.getInt(32) != 0)
					builder.append(cursor.getInt(32));
				else {
					if ( cursor.getInt(9) == 0 &&
							cursor.getInt(0) > 0 )
						builder.append(AppUtils.wrapHtmlColor(context, R.string
								.label_empty, context.getString(R.string.text_color_orange)));
				}
			}

			TextView tv = (TextView) cell;
			tv.setText(Html.fromHtml(builder.toString()));
			tv.setVisibility(View.VISIBLE);
			bound = true;
		} else if (index == 13) {
			boolean favorite = cursor.getInt(index) == 1;
			cell.setVisibility((favorite) ? View.VISIBLE : View.INVISIBLE);
			bound = true;
		} else if (index == 34) {
			if (!cursor.isNull(index))
				cell.setVisibility(View.VISIBLE);
			else cell.setVisibility(View.GONE);
		}
		return bound;
	}

	/**
	 * Binder for the layout that adds ChairmanName and ChairmanFavorite: position 22 shows the
	 * chairman label with the value or hides when null, position 23 is the flag, and all else
	 * falls to bindCell.
	 */
	private boolean bindChairmanCell(View cell, Cursor cursor, int index) {
		boolean bound = false;

		if (index == 22) {
			if (!cursor.isNull(index)) {
				TextView tv = (TextView) cell;
				tv.setText(StringUtils.joinResourceText(context, R.string
						.label_chairman_t, cursor.getString(index)));
				tv.setVisibility(View.VISIBLE);
			} else {
				cell.setVisibility(View.GONE);
			}
			bound = true;

		} else if (index == 23) {
			boolean favorite = cursor.getInt(index) == 1;
			cell.setVisibility((favorite) ? View.VISIBLE : View.INVISIBLE);
			bound = true;
		}

		if (!bound)
			bound = bindCell(cell, cursor, index);
		return bound;
	}

	/**
	 * Shown only on regular weeks, because accepted status 0 means any non-zero position 9 hides
	 * the cell.
	 */
	private boolean bindCellWithLabel(View cell, Cursor cursor, int index, int
			labelRes) {
		return bindAssignmentCell( cell, cursor, index, labelRes, 0 );
	}


	/**
	 * Always returns true. The cell hides when position 9 is neither 0 nor acceptedStatus. A
	 * filled slot shows the grey label and the value; an empty slot shows the label, plus orange
	 * empty text when position 0 is positive.
	 */
	private boolean bindAssignmentCell(View cell, Cursor cursor, int index, int
			labelRes, int acceptedStatus ) {
		boolean bound = true;

		int week = cursor.getInt(9);

		if (week != 0 && week != acceptedStatus) {
			cell.setVisibility(View.GONE);
		} else {
			TextView tv;
			String text;

			if ( cursor.isNull(index) ) {
				// The row date comes from positions 1 to 3; min is the first of this month and max
				// two months later, both ends included. If today is the 15th of month M, the
				// window runs from the 1st of M to the 1st of M+2, so a slot on the 8th of M+2 is
				// hidden.
				DateUtils.SimpleDate current = new DateUtils.SimpleDate(cursor.getInt(1),
						cursor.getInt(2), cursor.getInt(3));
				DateUtils.SimpleDate min = DateUtils.today();
				min.day = 1;
				DateUtils.SimpleDate max = min.copy();
				max.addMonths(2);
				// an empty slot is only shown from the start of this month up to two months ahead
				if ( !current.isOnOrAfter(min) || !max.isOnOrAfter(current) ) {
					cell.setVisibility(View.GONE);
					return true;
				}

				StringBuilder builder = new StringBuilder();
				builder.append( AppUtils.htmlColor(StringUtils.appendSuffixRes(context,
						labelRes), "#727272") )
						.append(" ");
				if ( cursor.getInt(0) > 0 )
						builder.append(AppUtils.wrapHtmlColor(context, R.string
								.label_empty, context.getString(R.string.text_color_orange)));
				tv = (TextView) cell;
				text = builder.toString();
			} else {
				String label = AppUtils.htmlColor(
						StringUtils.appendSuffixRes(context, labelRes), "#727272");
				text = label + " " + cursor.getString(index);
				tv = (TextView) cell;
			}

			tv.setText(Html.fromHtml(text));
			tv.setVisibility(View.VISIBLE);
		}

		return bound;
	}


	/**
	 * Position 3 shows the full date from positions 1, 2 and 3; everything else goes to bindCell.
	 * In the weekend binder a false result passes the view on to bindPrimaryCell.
	 */
	private boolean bindDateCell(View cell, Cursor cursor, int index) {
		boolean bound = false;
		if (index == 3) {
			DateUtils.SimpleDate d1 = new DateUtils.SimpleDate(
					cursor.getInt(1),
					cursor.getInt(2),
					cursor.getInt(index));
			((TextView) cell).setText(d1.formatDate(context));
			bound = true;
		} else {
			bound = bindCell(cell, cursor, index);
		}
		return bound;
	}

	/**
	 * Fills a sheet named IMPORT_SCHEDULE_WEEKEND_MS with eleven named columns, one row per
	 * assignment; the styler only formats dates and blanks zero numbers and songs. Returns false
	 * after reporting any Error or Exception and true otherwise; the database is closed either
	 * way.
	 */
	static public boolean exportSchedule( Workbook book, Activity activity,
			DateUtils.SimpleDate mWeekDate ,
			int mOption, boolean mShowAll) {

		MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
		boolean r = true;

		try {
			db.setDefaultOrder();
			Cursor curData = db.getTalkAssignments(mWeekDate, mOption, mShowAll,
					false);

			CellVisitor styler = new CellVisitor() {

				@Override
				public boolean accept(Workbook.Sheet sheet, Cursor cursor, int index, int outIndex, Workbook.Sheet.Row
						mainRow) {
					if ( index == cursor.getColumnIndex("Year") ){
						mainRow.setString(outIndex,
								new DateUtils.SimpleDate(cursor).formatDate(activity));
						return true;
					}

					// empty numbers and songs are left blank
					if ( index == cursor.getColumnIndex("Number") ||
							index == cursor.getColumnIndex("Song") ){
						if ( cursor.getInt(index) == 0 )
							return true;
					}

					return false;
				}

				@Override
				public void handle(Workbook.Sheet sheet, Cursor cursor, int index, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row) {

				}

				@Override
				public void finish(Workbook.Sheet sheet, Cursor cursor, int index, int outIndex, Workbook.Sheet.Row row) {

				}
			};

			CursorTable table = new CursorTable(activity, curData );
            table.hidden = true;
			table.addColumnWithName("Year", activity.getString(R.string.label_date), 1.4f);
			table.addColumnWithName("ChairmanName", activity.getString(R.string
					.label_chairman_t), 2.5f);
			table.addColumnWithName("Song", activity.getString(R.string
					.label_song), 1.5f);
			table.addColumnWithName("Number", activity.getString(2131755757), 1.5f);
			table.addColumnWithName("Title", activity.getString(R.string
					.label_title), 4f);
			table.addColumnWithName("StudentName", activity.getString(R.string
					.student), 2.5f);
			table.addColumnWithName("Congregation", activity.getString(R.string
					.congregation), 2.5f);
			table.addColumnWithName("SymposiumName", activity.getString(R.string
					.label_co_assistant), 2.5f);
			table.addColumnWithName("ReaderName", activity.getString(R.string
					.label_reader), 2.5f);
			table.addColumnWithName("PrayerName_C", activity.getString(R.string
					.label_prayer), 2.5f);
			table.addColumnWithName("Notes", activity.getString(R.string
					.label_remarks), 3f);

			Workbook.Sheet sheet = book.addSheetNamed("IMPORT_SCHEDULE_WEEKEND_MS");
			// Steps the write position back one row before fillTable starts writing.
			sheet.currentRow--;

			FileUtils.fillTable(activity, sheet, curData, table,
					styler);
		} catch( Error error ){
			AppMessenger.reportError(error, activity);
			r = false;
		} catch (Exception ex) {
			AppMessenger.reportActivityException(ex, activity);
			r = false;
		}finally {
			db.closeDatabase();
		}
		return r;
	}



	private void clearAdapter() {
		setAdapter(null);
	}

	/**
	 * locColumnNames and locColumnLabels are parallel lists: each name is bound to the view id at
	 * the same position, so they are always added in pairs. Also resets mScratchDate to this
	 * week's Monday for position-3 highlighting.
	 */
	private SimpleCursorAdapter buildAdapter() {
		SimpleCursorAdapter adapter;
		SimpleCursorAdapter.ViewBinder viewBinder;

		mScratchDate = DateUtils.today();
		mScratchDate.moveBackToMonday();

		List<String> locColumnNames = new ArrayList<String>();
		List<Integer> locColumnLabels = new ArrayList<Integer>();

		// Option -10 starts with Year; other options start with Month and, for the -11 group, add
		// idCongregation.
		if (mOption == -10) {
			locColumnNames.add("Year");
			locColumnLabels.add(2131296835);

		} else {
			boolean isMidWeek = isMidweekSchedule();

			locColumnNames.add("Month");
			locColumnLabels.add(2131296835);

			if (isMidWeek) {
				locColumnNames.add("idCongregation");
				locColumnLabels.add(2131296834);
			}
		}

		locColumnNames.add("Day");
		locColumnLabels.add(2131296814);

		int layoutResId;

		locColumnNames.add("WeekType");
		locColumnLabels.add(2131296938);

		locColumnNames.add("Title");
		locColumnLabels.add(2131296948);

		locColumnNames.add("StudentName");
		locColumnLabels.add(2131296935);

		locColumnNames.add("StudentFavorite");
		locColumnLabels.add(2131296936);

		locColumnNames.add("Notes");
		locColumnLabels.add(2131296889);

		if (mInvitationMode) {
			locColumnNames.add("Invitations");
			locColumnLabels.add(2131296781);

			// Position 35 shows the plural invitation count in indigo, for example the plural text
			// for 3 when it holds 3, and hides the view at 0; everything else goes to bindCell.
			viewBinder = new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor, int index) {
					boolean bound = false;

					if (index == 35) {
						int v = cursor.getInt(index);
						if (v == 0) {
							bound = true;
							view.setVisibility(View.GONE);
						} else {
							bound = true;
							view.setVisibility(View.VISIBLE);
							TextView tv = (TextView) view;
							tv.setText(context.getResources()
									.getQuantityString(
											R.plurals.text_num_invitations, v,
											v));
							
							tv.setTextColor(AppUtils.getColorCompat(context, R.color
									.text_color_indigo) );
						}
					}

					if (!bound)
						bound = bindCell(view, cursor, index);

					return bound;
				}
			};

			layoutResId = R.layout.part_week_header_schedule_invitations;
		} else {
			// Outside invitation mode: the -11 group uses bindCell. The -10 group with option -10
			// uses the weekend layout with bindDateCell; with another option it uses bindCell when
			// the profile flag is set, and otherwise adds the chairman columns with
			// bindChairmanCell. Any other group adds the chairman columns and, unless the option
			// is -10, the reader and prayer columns bound by bindPrimaryCell.
			boolean optionIsMidweek = isMidweekSchedule();
			layoutResId = R.layout.part_week_header_schedule;
			if (optionIsMidweek) {
				viewBinder = new SimpleCursorAdapter.ViewBinder() {

					@Override
					public boolean setViewValue(View view, Cursor cursor, int index) {
						return bindCell(view, cursor, index);
					}
				};
			} else {
				boolean optionIsSpecial = isPublicTalkSchedule();
				if (optionIsSpecial) {
					if ( mOption != -10 ){
						boolean optionIsOneHourWeek = isCongregationFlagSet();
						if (optionIsOneHourWeek) {
							viewBinder = new SimpleCursorAdapter.ViewBinder() {

								@Override
								public boolean setViewValue(View view, Cursor cursor, int index) {
									return bindCell(view, cursor, index);
								}

							};
						} else {
							locColumnNames.add("ChairmanName");
							locColumnLabels.add(2131296781);

							locColumnNames.add("ChairmanFavorite");
							locColumnLabels.add(2131296783);

							viewBinder = new SimpleCursorAdapter.ViewBinder() {

								@Override
								public boolean setViewValue(View view, Cursor cursor,
										int index) {
									return bindChairmanCell(view, cursor, index);
								}

							};
						}
					} else {
						viewBinder = new SimpleCursorAdapter.ViewBinder() {

							@Override
							public boolean setViewValue(View view, Cursor cursor, int index) {
								return bindDateCell(view, cursor, index);
							}

						};
						layoutResId = R.layout.part_week_header_schedule_weekend;
					}
				} else {
					locColumnNames.add("ChairmanName");
					locColumnLabels.add(2131296781);

					locColumnNames.add("ChairmanFavorite");
					locColumnLabels.add(2131296783);

					if ( mOption != -10 ) {
						locColumnNames.add("ReaderName");
						locColumnLabels.add(2131296914);

						locColumnNames.add("ReaderFavorite");
						locColumnLabels.add(2131296920);

						locColumnNames.add("PrayerName_C");
						locColumnLabels.add(2131296904);

						locColumnNames.add("PrayerFavorite_C");
						locColumnLabels.add(2131296903);

						viewBinder = new SimpleCursorAdapter.ViewBinder() {

							@Override
							public boolean setViewValue(View view, Cursor cursor, int index) {
								return bindPrimaryCell(view, cursor, index);
							}
						};
					} else {
						viewBinder = new SimpleCursorAdapter.ViewBinder() {

							@Override
							public boolean setViewValue(View view, Cursor cursor, int index) {
								boolean r = bindDateCell(view, cursor, index);
								if (r)
									return true;

								return bindPrimaryCell(view, cursor, index);
							}
						};

						layoutResId = R.layout.part_week_header_schedule_weekend;
					}
				}
			}
		}

		adapter = new HeaderCursorAdapter(context, layoutResId,
				R.layout.part_note_item, null, locColumnNames,
				locColumnLabels);

		adapter.setViewBinder(viewBinder);

		return adapter;
	}

	/**
	 * Reads mWeekDate, mOption and mShowAll when it runs, not when it is created. It fills the
	 * schedule sheet, adds the tasks sheet when the profile flag is set, writes the file and
	 * shares it.
	 */
	private Runnable createShareTask(final FileUtils.ShareAction action, final Activity
			activity) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					String filTitle = activity	.getString(R.string.label_schedule);
					FileUtils.FileTarget xlsFile = FileUtils.getFileForExport(activity);
					// Returns without a message when access for this action is not granted.
					if (!xlsFile.ensureAccessFor( activity, action ))
						return;

					AppMessenger.showShortToast(activity, activity
							.getString(R.string.msg_please_wait));

					String reason = ScheduleHelper
							.buildScheduleSubtitle(activity, mWeekDate, mOption);

					ScheduleNavigator.ProfilePreferences profPrefs = new ScheduleNavigator.ProfilePreferences(activity);

					final Workbook book = new Workbook();

					MeetingScheduleFragment2.fillScheduleSheet(activity, book,
							mWeekDate, mOption, mShowAll, reason, profPrefs );

					if ( profPrefs.cbeProfile ) {
						TasksFragment.fillTasksSheet(activity, book, -18,
								mWeekDate, mOption, mShowAll, reason);
					}

					Uri fileUri = xlsFile.exportExcelNamed
							(activity, book, filTitle, reason);

					// A null URI means no file was written, so nothing is shared.
					if (fileUri != null) {
						FileUtils.exportXlsx( action, fileUri, activity,
							filTitle, reason, ScheduleNavigator
							.computeMeetingKeyAlt
									(mWeekDate, mOption), R.drawable
									.ic_notify_excel, null,
								ScheduleNavigator.getMeetingsTitle(context) );
					}
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, activity);
				}
			}
		};
	}

	/**
	 * Passes the fragment itself, so the runnable reads the week date, option and show-all flag
	 * only when it runs.
	 */
	private Runnable createCoordinatorTask(final FileUtils.ShareAction action, final Activity
			activity) {
		return new CoordinatorExportRunnable( this, activity, action );
	}

	private Runnable createPublicTalkTask(FileUtils.ShareAction action, Activity activity) {
		// Lays out each week over several sheet rows. this.mainRow holds the first row of the
		// current week, and any row the writer passes that differs from it gets only the summary
		// style. lastDate holds the date of the last month header written.
		class ExportCallback implements CellVisitor {
			Workbook.CellFormat boldStyle;
			Workbook.CellFormat rightAlignStyle;
			Workbook.CellFormat titleStyle;
			Workbook.CellFormat numberStyle;
			Workbook.CellFormat redStyle;
			Workbook.CellFormat summaryStyle;
			private Workbook.Sheet.Row mainRow;
			private DateUtils.SimpleDate lastDate = new DateUtils.SimpleDate();
			private boolean hasSymposium = false;
			/**
			 * False for option -10, which suppresses month header rows.
			 */
			private final boolean addYear;

			ExportCallback(boolean addYear) {
				this.addYear = addYear;
			}

			@Override
			public boolean accept(Workbook.Sheet sheet, Cursor cursor, int index, final int cellIndex, Workbook.Sheet.Row mainRow) {

				int colIndex = cursor.getColumnIndex("Year");
				if (index == colIndex) {
					this.mainRow = mainRow;
					DateUtils.SimpleDate valueDate = new DateUtils.SimpleDate(cursor );

					long id = cursor.getLong(cursor
							.getColumnIndex("_id"));
					if ( id == 0 ){
						// A month header is written only when addYear is set and lastDate is not
						// before this row's date; lastDate then takes that date.
						if ( addYear && !lastDate.isBefore( valueDate) ) {
							mainRow.setHeightOffset(2.8f);
							lastDate = valueDate.copy();

							mainRow.setString(cellIndex, valueDate.getMonthYearText(context))
									.setStyle(summaryStyle);
							// this.mainRow moves below the header, so the other cells of the
							// header row no longer match it and get the summary style.
							this.mainRow = sheet.createRow(mainRow.rowNumber + 1);
						}
					}else {
						mainRow.setString(
								cellIndex, "    " + valueDate
										.formatDate(context));

						// Reserves two rows per week: the congregation goes one row down, and song
						// and notes rows are created under the week.
						sheet.currentRow += 2;
					}

					return true;
				}

				int index1 = cursor.getColumnIndex("StudentName");
				if (index == index1) {
					// rows added below a week only get the summary style
					if (this.mainRow != mainRow){
						mainRow.createCell(cellIndex).setStyle(summaryStyle);
						return true;
					}

					String str = cursor.getString(cursor
							.getColumnIndex("Congregation"));

					// The congregation goes in parentheses, right-aligned, on the row below.
					if ( !StringUtils.isEmpty(str)){
						sheet.getRow(mainRow.rowNumber + 1)
								.setString(cellIndex, "(" + str + ")")
								.setStyle(rightAlignStyle);
					}

					str = cursor.getString(cursor
							.getColumnIndex("SymposiumName"));
					// With a symposium name the cell shows student and symposium joined by " / ",
					// and the column is widened to 11.2 once per export; without one, false lets
					// the writer put the plain student name.
					if ( !StringUtils.isEmpty(str)){
						mainRow.setString
								( cellIndex, StringUtils.joinNonEmpty
										( cursor.getString(index ), " / ",
												str ));

						if ( !hasSymposium ){
							hasSymposium = true;
							sheet.findColumn(cellIndex).setWidth(11.2f);
						}
						return true;
					}

					return false;
				}

				index1 = cursor.getColumnIndex("Number");
				if (index == index1) {
					if (this.mainRow != mainRow) {
						mainRow.createCell(cellIndex).setStyle(
								summaryStyle);
						return true;
					}

					int numIndex = cursor.getInt(index);
					// 0 leaves the number blank; other numbers get a trailing space in the
					// right-aligned number style.
					if ( numIndex == 0 )
						return true;

					mainRow.setString
							(cellIndex, String.valueOf(cursor.getInt(index))+" ")
							.setStyle(numberStyle);
					return true;
				}

				index1 = cursor.getColumnIndex("Title");
				if (index == index1) {
					if (this.mainRow != mainRow) {
						mainRow.createCell(cellIndex).setStyle(
								summaryStyle);
						return true;
					}

					Workbook.Sheet.Cell cell;
					// A null title shows the empty label for week type 0 and that week type's name
					// otherwise, in bold.
					if (cursor.isNull(index)) {
						int weekType = cursor.getInt(cursor
								.getColumnIndex("WeekType"));
						String info = weekType == 0 ? context.getString
								(R.string
										.label_empty) :
								ScheduleListFragment.getWeekTypeName(context, weekType);

						cell = mainRow.setString(cellIndex, info);
						cell.setStyle(boldStyle);
					} else {
						cell = mainRow.setString(cellIndex, cursor.getString(index));
						cell.setStyle(titleStyle);
					}

					int song = cursor
							.getInt(cursor.getColumnIndex("Song"));
					// A positive song adds a row below with the song label and number in bold.
					if (song > 0) {
						mainRow = sheet.createRow(mainRow.rowNumber + 1);

						mainRow.setString(cellIndex, StringUtils.joinWithLabel
								(context, context.getString(R.string
										.label_song), String.valueOf(song)))
								.setStyle(boldStyle);
					}

					String str = cursor.getString(cursor
							.getColumnIndex("Notes"));

					// Adds the not-confirmed text to the notes when Confirmed is 0 and both title and
					// student are present.
					if (cursor.getInt(cursor.getColumnIndex("Confirmed") ) == 0
							&& !cursor.isNull(cursor.getColumnIndex("Title")) &&
							!cursor.isNull(cursor.getColumnIndex("StudentName")))
						str = StringUtils.joinNonEmpty(context.getString(R.string
                                .msg_confirmed), "\n", str);

					if ( !StringUtils.isEmpty(str) ) {
						mainRow = sheet.createRow(mainRow.rowNumber + 1);
						mainRow .setString(cellIndex, str);
					}

					// The next write position is past the last row created and at least two rows
					// below the week. A week on row 10 with song and notes rows 11 and 12 gives
					// max(13, 12) = 13; with neither it gives max(11, 12) = 12.
					sheet.currentRow = Math.max(mainRow.rowNumber + 1, this.mainRow.rowNumber + 2);
					return true;
				}

				// Any other column on a row below the week's first row gets only the summary
				// style.
				if ( this.mainRow != mainRow ) {
					mainRow.createCell(cellIndex).setStyle( summaryStyle );
					return true;
				}

				return false;
			}

			@Override
			public void handle(Workbook.Sheet sheet, Cursor cursor, int index, Workbook.Sheet.Cell cell, Workbook.Sheet.Row mainRow) {
				int index1;
				index1 = cursor.getColumnIndex("StudentName");

				// The six styles are built when handle reaches the StudentName column; accept
				// reads them, so they are null before that.
				if (index == index1) {
					redStyle = sheet.newDefaultStyle();
					redStyle.font = sheet.workbook.copyDefaultFont();
					redStyle.font.color = new Workbook.Color("C0392B");

					boldStyle = sheet.newDefaultStyle();
					boldStyle.font = sheet.workbook.copyDefaultFont();
					boldStyle.font.bold = true;

					rightAlignStyle = sheet.copyStyle
							(boldStyle);

					rightAlignStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment
							.Right);

					titleStyle = sheet.newDefaultStyle();
					titleStyle.font = sheet.workbook
							.getBoldFont();
					titleStyle.alignment = new Workbook.Alignment();
					titleStyle.alignment.indent = 1;

					numberStyle = sheet.copyStyle
							(titleStyle);
					numberStyle.alignment = new Workbook.Alignment
					(Workbook.Alignment.HorizontalAlignment.Right);

					summaryStyle = sheet.newDefaultStyle();
					summaryStyle.font = sheet.workbook.getBoldFont();

					// Summary cells get a light fill and a border with all four sides set to none.
					summaryStyle.fill = sheet
							.createSolidFill("d9e5fa");

					summaryStyle.border = sheet.createBorder();
					Workbook.Border border = summaryStyle.border;
					Workbook.BorderSide.BorderStyle none = Workbook.BorderSide.BorderStyle.none;
					border.left.style = none;
					border.right.style = none;
					border.top.style = none;
					border.bottom.style = none;
				} else if (index == cursor.getColumnIndex("Title")) {
					sheet.mergeCells( cell.column - 1, mainRow.rowNumber,
								cell.column, mainRow.rowNumber);
				}
			}

			@Override
			public void finish(Workbook.Sheet sheet, Cursor cursor, int index, int outIndex, Workbook.Sheet.Row row) {

			}
		}

		// Queries with the public-talk flag set to true, lays out Year, Number, Title and
		// StudentName, and exports through ExportCallback; Number and Title share one header text.
		class ExportRunnable implements Runnable {
			final protected Activity activity;

			@Override
			public void run() {
				MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);

				try {
					db.setDefaultOrder();
					Cursor curData = db.getTalkAssignments(mWeekDate, mOption, mShowAll,
							true);

					String filTitle = activity
							.getString(R.string.label_public_talks);

					String reason = ScheduleHelper
							.buildScheduleSubtitle(activity, mWeekDate, mOption);

					boolean addYear = mOption != -10;
					ExportCallback callback = new ExportCallback(addYear);
					CursorTable table;
					table = new CursorTable(activity, curData);
					if (mOption == 1)
						table.ascending = true;

					table.addColumnWithName("Year", activity.getString(R.string
							.label_date), 1.5f);

					String title = "   " + activity.getString(2131755757);
					table.addColumnWithName("Number", title, 0.7f);

					table.addColumnWithName("Title", title, 5.7f);
					table.addColumnWithName("StudentName", activity
							.getString(R.string.student), 2.5f);

					FileUtils.exportCursorFile(action, curData,
							table, context.getString(2131755581), callback, activity,
							filTitle, reason, ScheduleNavigator.computeKey120000
									(mWeekDate, mOption), R.drawable
                                    .ic_notify_excel, null,
							ScheduleNavigator.getMeetingsTitle(context) );

				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, activity);
				}finally {
					db.closeDatabase();
				}
			}

			public ExportRunnable(Activity activity) {
				this.activity = activity;
			}
		}

		return new ExportRunnable( activity );
	}

	/**
	 * Reads the state bundle once in its constructor. loadInBackground uses the public-talk query
	 * in invitation mode, the cursor query with flag false for group -11, and getTalkAssignments
	 * with flag true for anything else.
	 */
	public static final class ScheduleCursorLoader extends CursorLoader {
		private Context mContext;
		private DateUtils.SimpleDate mWeekDate;
		private int mOption;
		private String mSortKey;
		private boolean mShowAll;
		private GroupListAdapter.GroupItem mScheduleOptions;
		private boolean mInvitationMode;

		public ScheduleCursorLoader(Context context, Bundle
				stateBundle) {
			super(context);

			mContext = context;
			mWeekDate = new DateUtils.SimpleDate(stateBundle);
			mOption = stateBundle.getInt("Option");
			mSortKey = stateBundle.getString
					(CursorListFragment.sortKey);
			mShowAll = stateBundle.getBoolean(ScheduleNavigator.sortAscending);

			// Built from the bundle even in invitation mode, when saveExtraState writes no group;
			// it is only consulted outside that mode.
			mScheduleOptions = new GroupListAdapter.GroupItem(
					stateBundle);
			
			mInvitationMode = stateBundle.getBoolean(INVITATION_KEY);
		}

		@Override
		public Cursor loadInBackground() {
			MeetingScheduleDatabase meetingScheduleDatabase = new
					MeetingScheduleDatabase(mContext, true);
			Cursor curAssignments;
			try {
				meetingScheduleDatabase.setDefaultOrder();

				if ( mInvitationMode ){
					curAssignments = meetingScheduleDatabase
							.queryPublicTalkAssignments(mWeekDate, mOption, mShowAll );
				}else if ( mScheduleOptions.getId() == -11 ) {
					curAssignments = meetingScheduleDatabase
							.getTalkAssignmentCursor(mWeekDate, mOption, mShowAll, false);
				}else {
					curAssignments = meetingScheduleDatabase
						.getTalkAssignments(mWeekDate, mOption, mShowAll, true);
				}

				//cache values
				if ( curAssignments != null )
					curAssignments.getCount();

			} finally {
				// The count is taken before this finally block closes the database.
				meetingScheduleDatabase.closeDatabase();
			}
			return curAssignments;
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new ScheduleCursorLoader(context, args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showCount = false;
	}

	/**
	 * Reads the same keys saveExtraState writes; the option group is restored only outside
	 * invitation mode, matching how it is saved.
	 */
	@Override
	public void restoreExtraState(Bundle savedInstanceState) {
		mWeekDate = new DateUtils.SimpleDate(savedInstanceState);
		mOption = savedInstanceState.getInt("Option");
		mShowAll = savedInstanceState.getBoolean(ScheduleNavigator.sortAscending);

		mInvitationMode = savedInstanceState.getBoolean(INVITATION_KEY);
		if ( !mInvitationMode )
			mScheduleOptions = new GroupListAdapter.GroupItem(
					savedInstanceState);
	}

	@Override
	public void onListCreated() {
		// The adapter is attached first, then the loader is started with the current state bundle.
		setAdapter(buildAdapter());
		initLoader(createStateBundle());
	}
	
	public void setOptionsAndDate(GroupListAdapter.GroupItem
										  options, int option, DateUtils.SimpleDate weekDate,
								  boolean allWeeks) {
		mScheduleOptions = options;
		setOptionAndDate(option, weekDate);
		mShowAll = allWeeks;
	}
	
	/**
	 * Switches to the invitation list with today's date, all weeks, multi-select and an order
	 * built for publictalks_assignments; mScheduleOptions stays as it was.
	 */
	public void setPublicTalksMode(){
		mInvitationMode = true;
		mWeekDate = DateUtils.today();
		mShowAll = true;
		
		sortOrder = MeetingScheduleDatabase.buildOrderQuery("publictalks_assignments", "",true);
		this.multiSelect = true;
	}

	public void setScheduleOptions(GroupListAdapter.GroupItem options) {
		mScheduleOptions = options;
	}

	public void setOptionAndDate(int option, DateUtils.SimpleDate weekDate) {
		mOption = option;
		mWeekDate = weekDate.copy();
	}

	/**
	 * mWeekDate must be set before this runs, and mScheduleOptions too outside invitation mode, or
	 * the calls below throw.
	 */
	@Override
	public void saveExtraState(Bundle outState) {
		mWeekDate.saveToBundle(outState);
		outState.putInt("Option", mOption);
		outState.putBoolean(ScheduleNavigator.sortAscending, mShowAll);
		outState.putBoolean( INVITATION_KEY, mInvitationMode);
		if ( !mInvitationMode )
			mScheduleOptions.saveTo(outState);
	}
	
	/**
	 * Group -11 goes to the coordinator export, group -10 with the profile flag to the public-talk
	 * export, and everything else to the general schedule workbook; each runs on a new thread.
	 */
	public void runExport(FileUtils.ShareAction action) {
		Thread thread;
		if (isMidweekSchedule())
			thread = new Thread(createCoordinatorTask(action, getActivity()));
		else if (isPublicTalkSchedule() && isCongregationFlagSet())
			thread = new Thread(createPublicTalkTask(action, getActivity()));
		else
			thread = new Thread(createShareTask(action, getActivity()));
		thread.start();
	}

	private boolean isCongregationFlagSet() {
		// A new ProfilePreferences is read on every call, so the result follows the current
		// preferences.
		ScheduleNavigator.ProfilePreferences profPrefs = new ScheduleNavigator.ProfilePreferences(context);
		return profPrefs.cbeProfile;
	}

	private boolean isPublicTalkSchedule() {
		return mScheduleOptions != null && mScheduleOptions.getId() == -10;
	}

	private boolean isMidweekSchedule() {
		return mScheduleOptions != null && mScheduleOptions.getId() == -11;
	}

	public void runImport(final FileUtils.ShareAction action) {
		new Thread(createImportTask(action, getActivity())).start();
	}

	/**
	 * Builds the workbook with exportSchedule and passes that same workbook to
	 * ScheduleListFragment2.runImport and SpeakerListFragment.importSpeakers before
	 * ImportPreference sends it. Nothing is sent when access is refused or exportSchedule returns
	 * false.
	 */
	private Runnable createImportTask(final FileUtils.ShareAction action, final Activity activity) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					FileUtils.FileTarget xlsFile = FileUtils.getFileForExport(activity);

					if (xlsFile.ensureAccess( activity, FileUtils.getRequestCode(action) )) {
						AppMessenger.showShortToast(activity, activity
								.getString(R.string.msg_please_wait));

						Workbook workbook = new Workbook();
						if (!MeetingScheduleFragment2.exportSchedule(workbook, activity,
								mWeekDate, mOption, mShowAll))
							return;

						ScheduleListFragment2.runImport(workbook, activity,
								ScheduleListFragment2.ScheduleMode.Brothers, null, new AppUtils.GroupSelection(-2L), 0, null);
						SpeakerListFragment.importSpeakers(workbook, activity,
								null,
								ScheduleNavigator.buildStudentsQuery
										(activity), null, -1, 2);

						ImportPreference.sendReadyToImport(action, activity, workbook,
								xlsFile, ScheduleNavigator.computeKey800(mWeekDate, mOption),
								activity.getString(R.string.label_schedule),
								ScheduleHelper.buildScheduleSubtitle(activity, mWeekDate, mOption), 0L);
					}
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, activity);
				}
			}
		};
	}

	/**
	 * Writes a two-column sheet: a big title, the subtitle unless the option is 1, then for each
	 * cursor row either a merged month header or a block of label and value rows for one week.
	 * Each row is created at the previous row number plus one. Exceptions are reported and the
	 * database is closed, and the sheet keeps whatever was written before the failure.
	 */
	public static void fillScheduleSheet(Context activity, Workbook workbook,
										 DateUtils.SimpleDate weekDate, int option,
										 boolean allWeeks, String reason, ScheduleNavigator.ProfilePreferences
												 profPrefs ) {

		MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
		try {
			db.setDefaultOrder();
			Cursor curAssignments = db.getTalkAssignments(weekDate, option, allWeeks, true);

			String filTitle = activity.getString(R.string.label_schedule);

			Workbook.Sheet sheet = workbook.addSheetNamed( activity.getString(2131755581) );

			sheet.addBigTitleRow(filTitle);
			if ( option != 1 )
				sheet.addTitleRow(reason);
			sheet.addColumn(24f);
			sheet.addColumn(62.4f);

			Workbook.CellFormat headerStyle = sheet.getHeaderStyleValue();
			headerStyle.font = sheet.workbook.copyDefaultFont();
			headerStyle.font.underline = true;
			headerStyle.font.size++;
			headerStyle.fill = sheet.createSolidFill("#d9e5fa");

			Workbook.CellFormat labelStyle = sheet.newDefaultStyle();
			labelStyle.font = sheet.workbook.copyDefaultFont();
			labelStyle.font.bold = true;
			labelStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);

			Workbook.CellFormat titleStyle = sheet.copyStyle
					(labelStyle);
			titleStyle.font = sheet.workbook.copyDefaultFont();
			titleStyle.font.bold = true;
			titleStyle.font.underline = true;
			titleStyle.alignment = new Workbook.Alignment
					(Workbook.Alignment.HorizontalAlignment.Right);

			Workbook.CellFormat headerLabel = sheet.newDefaultStyle();
			headerLabel.font = sheet.workbook.getBoldFont();
			headerLabel.fill = sheet.createSolidFill("#F1F1F1");

			Workbook.CellFormat valueStyle = sheet.newDefaultStyle();
			valueStyle.alignment = new Workbook.Alignment
					(Workbook.Alignment.HorizontalAlignment.Left);
			valueStyle.alignment.indent = 1;

			Workbook.CellFormat detailStyle = sheet.copyStyle(valueStyle);
			detailStyle.font = sheet.workbook.getBoldFont();

			// Anchor row; the first header or week block is created on the row after it.
			Workbook.Sheet.Row mainRow = sheet.createRow( 4 );

			if ( curAssignments != null && curAssignments.moveToFirst()  ){

				int idIndex = curAssignments.getColumnIndex("_id");
				int yearIndex = curAssignments.getColumnIndex("Year");

				int monthIndex = curAssignments.getColumnIndex("Month");
				int dayIndex = curAssignments.getColumnIndex("Day");

				int indexIndex = curAssignments.getColumnIndex("ChairmanName");
				int songIndex = curAssignments.getColumnIndex("Song");
				int titleIndex = curAssignments.getColumnIndex("Title");
				int studIndex = curAssignments.getColumnIndex("Number");
				int exerciceIndex = curAssignments.getColumnIndex("StudentName");
				int congIndex = curAssignments.getColumnIndex("Congregation");
				int hearIndex = curAssignments.getColumnIndex("ReaderName");
				int conductIndex = curAssignments.getColumnIndex("PrayerName_C");
				int verseIndex = curAssignments.getColumnIndex("Prayer");
				int notesIndex = curAssignments.getColumnIndex("Notes");

				String watchtowerConductor = LocalCongregationPreference.getWatchtowerConductor
						(activity);

				boolean hasWatchtowerReader = false;
				boolean hasWatchtowerConductor = false;
				boolean hasPrayerRow = false;

				// With the profile flag, reader and prayer rows are always added and the conductor
				// row only when a conductor name is stored; without the flag none of the three
				// appear.
				if ( profPrefs.cbeProfile ) {
					hasWatchtowerConductor = !StringUtils.isEmpty(watchtowerConductor);
					hasWatchtowerReader = true;
					hasPrayerRow = true;
				}

				do {
					DateUtils.SimpleDate date = new DateUtils.SimpleDate(curAssignments,
							yearIndex, monthIndex, dayIndex);
					// An _id of 0 becomes one merged header row across both columns; continue in a
					// do-while still runs moveToNext.
					if ( curAssignments.getLong(idIndex) == 0 ){
						Workbook.Sheet.Row monthRow = sheet.createRow( mainRow.rowNumber + 1 );
						monthRow.setHeightOffset(6f);
						monthRow.setString( 0, date.getMonthYearText(activity))
								.setStyle(headerStyle);
						sheet.mergeCells(0, monthRow.rowNumber, 1, monthRow.rowNumber);
						mainRow = monthRow;
						continue;
					}

					Workbook.Sheet.Row row = sheet.createRow( mainRow.rowNumber + 1 );

					row.setString(0, "   " + date.formatDate(activity) )
							.setStyle(headerLabel);
					row.createCell(1).setStyle(headerLabel);

					sheet.mergeCells(0, row.rowNumber, 1, row.rowNumber);

					Workbook.Sheet.Row currentRow = sheet.createRow(row.rowNumber + 1);
					currentRow.setString(0, StringUtils.appendSuffixRes
							(activity, R.string.label_chairman_t))
							.setStyle(labelStyle);
					currentRow.setString(1,
							curAssignments.getString(indexIndex)).setStyle(valueStyle);

					currentRow = sheet.createRow(currentRow.rowNumber + 1);

					currentRow.setString(0, StringUtils.appendSuffixRes
							(activity, R.string.label_song))
							.setStyle(labelStyle);
					if ( curAssignments.getInt(songIndex) != 0 )
						currentRow.setInt(1,
								curAssignments.getInt(songIndex)).setStyle(valueStyle);

					currentRow = sheet.createRow( currentRow.rowNumber + 1  );
					currentRow.setString(0, StringUtils.appendSuffixRes
							(activity, 2131755757)).setStyle(titleStyle);

					String t = curAssignments.getString(titleIndex);
					// A non-zero number is appended in parentheses, so title T with number 5 gives
					// "T (5)".
					if (curAssignments.getInt(studIndex) != 0)
						t = t.concat(" (").concat(String.valueOf(curAssignments.getInt(studIndex))).concat(")");

					currentRow.setString(1, t).setStyle(detailStyle);

					t = curAssignments.getString(exerciceIndex);
					String cg = curAssignments.getString(congIndex);
					if (!StringUtils.isEmpty(cg))
						t = t.concat(" (").concat(cg).concat(")");

					currentRow = sheet.createRow(currentRow.rowNumber + 1);
					currentRow.setString(0, StringUtils.appendSuffixRes
							(activity, R.string.student)).setStyle(labelStyle);
		             currentRow.setString(1, t).setStyle( valueStyle);

					// The first optional row gets a height offset of 5: the conductor row when
					// present, otherwise the reader row.
					if ( hasWatchtowerConductor ){
						currentRow = sheet.createRow(currentRow.rowNumber + 1);
						currentRow.setHeightOffset( 5f );
						currentRow.setString(0, StringUtils.appendSuffixRes
								(activity, R.string.label_wt_leader))
								.setStyle(labelStyle);
						currentRow.setString(1, watchtowerConductor)
								.setStyle(valueStyle);
					}

					if ( hasWatchtowerReader ){
						currentRow = sheet.createRow(currentRow.rowNumber + 1);

						if ( !hasWatchtowerConductor )
							currentRow.setHeightOffset(5f);

						currentRow.setString(0, StringUtils.appendSuffixRes
								(activity, R.string.label_reader))
								.setStyle(labelStyle);
						currentRow.setString(1,
								curAssignments.getString(hearIndex)).setStyle(valueStyle);
					}

					if ( hasPrayerRow ) {
						currentRow = sheet.createRow( currentRow.rowNumber + 1  );
						currentRow.setString(0, StringUtils.appendSuffixRes
								(activity, R.string.label_prayer)).setStyle(labelStyle);
						// when the student says the prayer, the student's name is shown
						(curAssignments.getInt(verseIndex) == 1
								? currentRow.setString(1, curAssignments.getString(exerciceIndex))
								: currentRow.setString(1, curAssignments.getString(conductIndex)))
								.setStyle(valueStyle);
					}

					if (!StringUtils.isEmpty(curAssignments.getString(notesIndex))) {
						currentRow = sheet.createRow( currentRow.rowNumber + 1  );
						currentRow.setString(1,
								curAssignments.getString(notesIndex));
					}

					// The row after each block stays empty and anchors the next block.
					mainRow = sheet.createRow( currentRow.rowNumber + 1  );
				} while ( curAssignments.moveToNext() );
			}
		} catch (Exception e) {
			AppMessenger.reportException(e, activity);
		} finally {
			db.closeDatabase();
		}
	}

	/**
	 * Detaches the adapter, restarts loading with the current state, then attaches a new adapter
	 * built from that state.
	 */
	public void resetAndReload() {
		clearAdapter();
		restartLoader();
		setAdapter(buildAdapter());
	}


	public void resetList() {
		clearAdapter();
		setAdapter(buildAdapter());
	}

	/**
	 * Does nothing unless force is true. The adapter is rebuilt when the old option was -1 or when
	 * exactly one of the old and new options is -10; for example 3 to -10 rebuilds, while 3 to 4
	 * only restores state from the new bundle.
	 */
	public void applyOption(int option, DateUtils.SimpleDate date, boolean force) {
		if (force) {
			boolean clearState = mOption == -1;

			if ( (option == -10) ^ (mOption == -10) )
				clearState = true;

			setOptionAndDate(option, date);
			if (clearState)
				clearAdapter();
			restoreState(false, false, createStateBundle());
			if (clearState)
				setAdapter(buildAdapter());
		}
	}

	/**
	 * Forces an update only when the option differs or the week date is a different day; mWeekDate
	 * must already be set.
	 */
	public void setOptionIfChanged(int option, DateUtils.SimpleDate weekDate) {
		applyOption(option, weekDate, mOption != option || !mWeekDate
				.isSameDate(weekDate));
	}

	public void restartLoader() {
		startLoad(false, createStateBundle());
	}
}
