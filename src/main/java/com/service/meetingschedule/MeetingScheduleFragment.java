/*
 * Shows the meeting schedule as a list that loads in the background, and exports the same data as
 * Excel workbooks. The fragment's state (option, dateKey, filter, withDetails, groupBy) is written
 * to a bundle by saveExtraState under keys that ScheduleCursorLoader's constructor and
 * restoreExtraState read back, so all three must use the same keys. buildAdapter installs
 * bindColumnView as the view binder, which reads cursor columns by fixed position. The two export
 * tasks each run on a new thread, open their own database and close it in a finally block. The two
 * static sheet writers add import sheets to a workbook that the caller supplies.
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

import app.cursorlist.CursorListFragment;
import app.db.GroupListAdapter;
import app.db.HeaderCursorAdapter;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import data.CellVisitor;
import data.CursorTable;
import data.Workbook;
import data.Workbook.Sheet;

import java.util.ArrayList;
import java.util.List;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class MeetingScheduleFragment extends CursorListFragment
{

	/* I N S T A N C E   M E M B E R S */

	private DateUtils.SimpleDate dateKey, lastDateKey;
	/**
	 * Passed to every schedule query and saved or restored through GroupItem's own bundle methods.
	 */
	private GroupListAdapter.GroupItem filter; // group filter
	/**
	 * Forwarded to every database query in this class and saved under
	 * ScheduleNavigator.KEY_WITH_DETAILS.
	 */
	public boolean withDetails;
	/**
	 * Picks the grouped list layout, adds the "Day" binding, is passed to bindColumnView as
	 * dateHeader and goes into the loader's query.
	 */
	public boolean groupBy;
	/**
	 * Selected schedule option; applyOption treats -1 and -10 specially, and the workbook export
	 * skips its subtitle row when it is 1.
	 */
	private int option;

	/**
	 * Queries the service assignments for monthKey and type and fills a sheet named
	 * IMPORT_PUBLIC_WITNESSING_MS through a hidden six-column table. Any Error or Exception is
	 * reported and turned into false, and the database is closed in every case.
	 */
	public static boolean writePublicWitnessingSheet(
		Workbook workbook, Activity activity, DateUtils.SimpleDate monthKey,
		int type, boolean withDetails)
	{
		/* db */
		MeetingScheduleDatabase db =
				new MeetingScheduleDatabase(activity, true);
		try
		{
			db.setDefaultOrder();
			Cursor cursor = db.queryServiceAssignments(
					new DateUtils.DateChange(monthKey, type), withDetails);

			// accept returns true for the columns it writes itself; "Notes" also returns true but
			// writes nothing, as its own comment marks.
			CellVisitor visitor = new CellVisitor()
			{
				@Override
				public boolean accept(Sheet sheet, Cursor cursor,
									  int columnIndex, int sheetColumn,
									  Sheet.Row row)
				{
					// The date cell is built from the whole cursor row and written as localized
					// text instead of the raw column value.
					if (columnIndex == cursor.getColumnIndex("Year"))
					{
						row.setString(sheetColumn,
								new DateUtils.SimpleDate(cursor)
										.formatDate(activity));
						return true;
					} else if (columnIndex == cursor
							.getColumnIndex("PublisherName"))
					{
						/* join the names of consecutive rows with the same id and start hour */
						StringBuilder sb = new StringBuilder();
						sb.append(cursor.getString(columnIndex));
						int idIdx = cursor.getColumnIndex("_id");
						int hourIdx = cursor.getColumnIndex("HourStartPW");
						final long id = cursor.getLong(idIdx);
						final String hour = cursor.getString(hourIdx);
						// When the last row is joined, moveToNext fails and moveToPrevious returns
						// to that last row.
						while (cursor.moveToNext())
						{
							if (cursor.getLong(idIdx) != id ||
								!cursor.getString(hourIdx).equals(hour))
								break;
							sb.append(", ")
							  .append(cursor.getString(columnIndex));
						}
						cursor.moveToPrevious();
						row.setString(sheetColumn, sb.toString());
						// The cursor column right after the name goes into the next sheet column,
						// read from the last joined row where the cursor now sits.
						if (!cursor.isNull(columnIndex + 1))
							row.setString(sheetColumn + 1,
									cursor.getString(columnIndex + 1));
						return true;
					} else
						return columnIndex ==
						       cursor.getColumnIndex("Notes"); // ignore
				}

				@Override
				public void handle(Sheet sheet, Cursor cursor, int columnIndex,
								   Sheet.Cell cell, Sheet.Row row)
				{

				}

				@Override
				public void finish(Sheet sheet, Cursor cursor,
								   int columnIndex, int rowIndex,
								   Sheet.Row row)
				{

				}
			};

			// Column widths are relative weights; the table is marked hidden.
			CursorTable table = new CursorTable(activity, cursor);
			table.hidden = true;

			table.addColumnWithName("LocationName",
					activity.getString(R.string.title_house_site), 2.5f);
			table.addColumnWithName("Year",
					activity.getString(R.string.text_date), 1.4f);
			table.addColumnWithName("HourStartPW",
					activity.getString(R.string.text_shift_start), 1f);
			table.addColumnWithName("HourEndPW",
					activity.getString(R.string.text_hour_end), 1f);
			table.addColumnWithName("PublisherName",
					activity.getString(R.string.label_publisher_name), 3.5f);
			table.addColumnWithName("Notes",
					activity.getString(R.string.title_notes), 3f);

			Sheet sheet = workbook.addSheetNamed("IMPORT_PUBLIC_WITNESSING_MS");
			// Moves the sheet's current row back by one before fillTable writes the table.
			sheet.currentRow--;
			FileUtils.fillTable(activity, sheet, cursor, table, visitor);

		} catch (Error e)
		{
			AppMessenger.reportError(e, activity);
			return false;
		} catch (Exception e)
		{
			AppMessenger.reportActivityException(e, activity);
			return false;
		} finally
		{
			db.closeAll();
		}
		return true;
	}

	/**
	 * Same pattern as the public witnessing sheet, but only the date column needs custom text and
	 * the sheet is named IMPORT_SERVICE_MEETINGS_MS.
	 */
	public static boolean writeServiceMeetingsSheet(
		Workbook workbook, Activity activity, DateUtils.SimpleDate monthKey,
		final int type, boolean withDetails)
	{
		/* db */
		MeetingScheduleDatabase db =
				new MeetingScheduleDatabase(activity, true);
		try
		{
			db.setDefaultOrder();
			Cursor cursor = db.getAssignmentsByType(
					-16, monthKey, type, withDetails, false,
					false, true);

			CellVisitor visitor = new CellVisitor()
			{
				@Override
				public boolean accept(Sheet sheet, Cursor cursor,
									  int columnIndex, int sheetColumn,
									  Sheet.Row row)
				{
					if (columnIndex == cursor.getColumnIndex("Year"))
					{
						row.setString(sheetColumn,
								new DateUtils.SimpleDate(cursor)
										.formatDate(activity));
						return true;
					}
					// Returning false leaves every other column to fillTable.
					return false;
				}

				@Override
				public void handle(Sheet sheet, Cursor cursor, int columnIndex,
								   Sheet.Cell cell, Sheet.Row row)
				{

				}

				@Override
				public void finish(Sheet sheet, Cursor cursor,
								   int columnIndex, int rowIndex,
								   Sheet.Row row)
				{

				}
			};

			CursorTable table = new CursorTable(activity, cursor);
			table.hidden = true;

			table.addColumnWithName("LocationName",
					activity.getString(R.string.title_house_site), 2.5f);
			table.addColumnWithName("Year",
					activity.getString(R.string.text_date), 1.4f);
			table.addColumnWithName("HourStart",
					activity.getString(R.string.text_hour_start), 1f);
			table.addColumnWithName("ConductorName",
					activity.getString(R.string.cap_conductor_assistant), 2.5f);
			table.addColumnWithName("GroupListNames",
					activity.getString(R.string.text_participants), 2.5f);
			table.addColumnWithName("Notes",
					activity.getString(R.string.title_notes), 3f);

			Sheet sheet = workbook.addSheetNamed("IMPORT_SERVICE_MEETINGS_MS");
			sheet.currentRow--;
			FileUtils.fillTable(activity, sheet, cursor, table, visitor);

		} catch (Error e)
		{
			AppMessenger.reportError(e, activity);
			return false;
		} catch (Exception e)
		{
			AppMessenger.reportActivityException(e, activity);
			return false;
		} finally
		{
			db.closeAll();
		}
		return true;
	}

	/* helper */
	private boolean bindColumnView(
		Context context, View view, Cursor c, int column, boolean dateHeader)
	{
		// Returns true when it set the view itself and false when SimpleCursorAdapter should still
		// bind the column text. Columns are read by position: 6 to 8 make up the date, 3 is the
		// event type and 5 is the week type.
		TextView tv;
		String s = "";

		if (column == 7)
		{
			// Column 7 shows the full date built from columns 6, 7 and 8.
			tv = (TextView) view;
			s = new DateUtils.SimpleDate(c, column - 1, column, column + 1)
					.formatDate(context);
		} else if (column == 6)
		{
			tv = (TextView) view;
			// In grouped mode this column shows a fixed caption; otherwise it shows the weekday
			// name of the date that starts at this column.
			if (dateHeader)
				tv.setText(
						R.string.cap_weekly_event);
			else
				tv.setText(new DateUtils.SimpleDate(
						c, column, column + 1, column + 2).getLongWeekdayName(
						context));
			return true;
		} else if (column == 8)
		{
			// Highlights the row when its date matches lastDateKey, which buildAdapter sets to
			// today; it returns false so the text is still bound.
			MeetingScheduleFragment2.applyTextStyle(context, view,
					new DateUtils.SimpleDate(c.getInt(6), c.getInt(7),
							c.getInt(column)).matches(lastDateKey));
			return false; // we did not handle view
		} else if (column == 9)
		{
			// Example: grouped, week type 0 and event type 1 give the weekday name, a space, then
			// the hour. With event type 2 only the weekday prefix remains.
			if (dateHeader && c.getInt(5) <= 0)
			{
				DateUtils.SimpleDate date =
						new DateUtils.SimpleDate(c, 6, 7, 8);
				s = date.getLongWeekdayName(context).concat(" ");
			}
			if (c.getInt(3) == 1)
				s = s.concat(c.getString(column));
			tv = (TextView) view;
		} else if (column == 5) // week type
		{
			int cursorType = c.getInt(column);
			if (cursorType <= 0)
				view.setVisibility(View.GONE);
			else
			{
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText(ScheduleListFragment
						.getWeekTypeName(context, cursorType));
			}
			return true;
		} else if (column == 3) // event type
		{
			int cursorType = c.getInt(column);
			// Event type 1 builds an HTML summary, type 2 shows participants or a shift line, and
			// any other type hides the view.
			switch (cursorType)
			{
				case 1:
				{
					StringBuilder sb = new StringBuilder();
					// This reads column 3 again, which is 1 in this branch, so case 1 runs and
					// falls into case 2.
					final int roleType = c.getInt(3);
					switch (roleType)
					{
						case 1:
							sb.append(" • ").append(StringUtils
									.appendSuffixSpacedRes(context,
											R.string.cap_conductor_assistant));

							// With no value in column 13 a generic assignment label is shown;
							// otherwise the name from column 14, starred when column 15 is 1.
							if (c.isNull(13))
								ScheduleNavigator.appendAssignmentLabel(
										sb, context);
							else
							{
								sb.append(c.getString(14));
								if (c.getInt(15) == 1)
									ScheduleNavigator
											.appendStarToBuilder(sb, context);
							}
							// falls through
						case 2:
							String participants =
									c.getString(22);
							if (!StringUtils.isEmpty(participants))
								sb.append(" • ").append(participants);
					}

					// The note from column 18 is put on a new line only when something comes
					// before it.
					final String note = c.getString(18);
					if (!StringUtils.isEmpty(note))
					{
						if (sb.length() > 0)
							sb.append("<br></br>");

						sb.append(" • ").append(note);
					}
					// With no conductor, participants or note, the view is hidden rather than left
					// empty.
					if (sb.length() == 0)
					{
						view.setVisibility(View.GONE);
						return true;
					}

					view.setVisibility(View.VISIBLE);
					tv = (TextView) view;
					// Html.fromHtml renders the bullets and the line break built above.
					CharSequence cs = Html.fromHtml(sb.toString());
					tv.setText(cs);

					return true; // we did handle view
				}
				case 2:
				{
					String participants =
							c.getString(22);
					view.setVisibility(View.VISIBLE);
					tv = (TextView) view;
					if (StringUtils.isEmpty(participants))
					{
						// With no participants, a shift line is shown: an arrow from columns 9 and
						// 10, the shift text and an assignment label.
						StringBuilder sb = new StringBuilder();
						sb.append(" • ");
						ScheduleNavigator.appendArrow(context, sb,
								c.getString(9), c.getString(10));
						sb.append(context.getString(R.string.text_shift));
						sb.append(" ");
						ScheduleNavigator.appendAssignmentLabel(sb, context);
						tv.setText(Html.fromHtml(sb.toString()));
					} else
						tv.setText(Html.fromHtml(participants));

					return true; // we did handle view
				}
				default:
					view.setVisibility(View.GONE);
					return true; // we did present view
			}

		} else
		{
			// Any other bound column is hidden when empty; returning false lets the adapter set
			// its text.
			view.setVisibility(StringUtils
					.isEmpty(c
							.getString(column)) ? View.GONE : View.VISIBLE);
			return false;
		}
		/* use text view */
		tv.setText(s);

		return true; // we did handle view
	}

	private void clearList()
	{
		// Detaches the current adapter so a fresh one from buildAdapter can replace it.
		setAdapter(null);
	}

	/* helper */
	private SimpleCursorAdapter buildAdapter()
	{
		// Resets the highlight date on every build, so refreshing the list moves it to the current
		// day.
		lastDateKey = DateUtils.today();
		// cols and binds are parallel lists: each column name maps to the view id at the same
		// index.
		List<String> cols = new ArrayList<>();
		List<Integer> binds = new ArrayList<>();

		cols.add("LocationName");
		binds.add(R.id.text1);
		cols.add("HourStart");
		binds.add(R.id.text2);
		// "Day" is bound only in grouped mode, so the cursor must have that column only then.
		if (groupBy) {
			cols.add("Day");
			binds.add(R.id.text3);
		}
		cols.add("WeekType");
		binds.add(R.id.text6);
		cols.add("idGroup");
		binds.add(R.id.text4);
		cols.add("Notes");
		binds.add(R.id.text7);
		cols.add("Month");
		binds.add(R.id.indicator1);
		cols.add("Year");
		binds.add(R.id.indicator2);

		// The cursor starts as null and arrives later from the loader.
		SimpleCursorAdapter adapter = new HeaderCursorAdapter(context,
				groupBy ?
						R.layout.meeting_schedule_group_list_item :
						R.layout.meeting_schedule_list_item,
				R.layout.section_header_item,
				null, cols, binds);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(
				View view, Cursor cursor, int columnIndex)
			{
				// groupBy is read at bind time, not when the adapter is built.
				return bindColumnView(context, view, cursor, columnIndex,
						groupBy);
			}
		});
		return adapter;
	}

	private Runnable createSchedulePdfTask(
		final FileUtils.ShareAction action, final Activity host)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{

				// The task runs on its own thread, so it opens its own database and closes it in
				// finally.
				MeetingScheduleDatabase db =
						new MeetingScheduleDatabase(host, true);
				try
				{
					db.setDefaultOrder();
					Cursor cursor = db.getAssignmentsForRecord(
							filter, dateKey, option, withDetails,
							false, true, false);
					final String title =
							host.getString(R.string.title_meetings);
					final String subtitle =
							ScheduleHelper.buildScheduleSubtitle(
									host, dateKey, option);
					FileUtils.FileTarget target =
							FileUtils.getFileForExport(host);

					// If access to the export target is not granted, no workbook is built.
					if (target.ensureAccessFor(host, action))
					{
						AppMessenger
								.showShortToast(host,
										host.getString(R.string.progress_wait));

						/* The Excel workbook */
						Workbook wb = new Workbook();
						Sheet sheet = wb.addSheet(); // Main worksheet

						sheet.addBigTitleRow(title);
						// The subtitle row is left out when option is 1.
						if (option != 1)
							sheet.addTitleRow(subtitle);

						// Column 0 holds the labels and column 1 the values.
						sheet.addColumn(24f);
						sheet.addColumn(78f * 0.8f);

						Workbook.CellFormat headerStyle =
								sheet.getHeaderStyleValue();
						{
							headerStyle.font = sheet.workbook.copyDefaultFont();
							headerStyle.font.bold = true;
							++headerStyle.font.size;
							headerStyle.fill
									= sheet.createSolidFill(
									"#d9e5fa");
						}
						Workbook.CellFormat labelStyle = sheet.newDefaultStyle();
						{
							labelStyle.font = sheet.workbook.copyDefaultFont();
							labelStyle.font.italic = true;
							labelStyle.alignment =
									new Workbook.Alignment(
									Workbook.Alignment.HorizontalAlignment.Right);
						}

						// Starts from a copy of labelStyle, then replaces the font with one that
						// is bold as well as italic.
						Workbook.CellFormat labelStyle2 =
								sheet.copyStyle(labelStyle);
						{
							labelStyle2.font = sheet.workbook.copyDefaultFont();
							labelStyle2.font.italic = true;
							labelStyle2.font.bold = true;
							labelStyle2.alignment =
									new Workbook.Alignment(
									Workbook.Alignment.HorizontalAlignment.Right);
						}
						Workbook.CellFormat fillStyle = sheet.newDefaultStyle();
						{
							fillStyle.font = sheet.workbook.getBoldFont();
							fillStyle.fill
									= sheet.createSolidFill("#F1F1F1");
						}
						Workbook.CellFormat valueStyle = sheet.newDefaultStyle();
						{
							valueStyle.alignment = new Workbook.Alignment(
									Workbook.Alignment.HorizontalAlignment.Left);
							valueStyle.alignment.indent = 1;
						}

						Workbook.CellFormat valueStyleBold =
								sheet.copyStyle(valueStyle);
						{
							valueStyleBold.font = sheet.workbook.getBoldFont();
						}

						Workbook.CellFormat valueStyleBoldRed =
								sheet.copyStyle(valueStyleBold);
						{
							valueStyleBoldRed.font = sheet.workbook.copyDefaultFont();
							valueStyleBoldRed.font.bold = true;
							valueStyleBoldRed.font.italic = true;
							valueStyleBoldRed.font.color =
									new Workbook.Color(
									"C0392B");

						}
						/* worksheet row */
						Sheet.Row row = sheet.createRow(4);

						if (cursor != null && cursor.moveToFirst())
						{
							// A month header row is written whenever isSameDate reports a
							// different date from the one last seen.
							DateUtils.SimpleDate lastDate = new DateUtils.SimpleDate();
							do
							{
								DateUtils.SimpleDate date =
										new DateUtils.SimpleDate(
												cursor, 6, 7, 8);

								if (!lastDate.isSameDate(date))
								{
									row = sheet.createRow(row.rowNumber + 1);
									row.setHeightOffset(6f);
									row.setString(0,
											date.getMonthYearText(host))
											.setStyle(headerStyle);
									sheet.mergeCells(0, row.rowNumber, 1,
											row.rowNumber);
									lastDate = date;
								}
								// A row whose id in column 0 is 0 becomes a merged date line with
								// the weekday in brackets.
								if (cursor.getLong(0) == 0)
								{
									row = sheet.createRow(row.rowNumber + 1);
									row.setString(
											0, "   " + date.formatDate(host)
													.concat("  (")
													.concat(
															date
																	.getLongWeekdayName(
																	host)
													)
													.concat(")")
									)
											.setStyle(fillStyle);
									row.createCell(1).setStyle(fillStyle);
									sheet.mergeCells(0, row.rowNumber, 1,
											row.rowNumber);
									// Inside do-while, continue goes to moveToNext, so separator
									// rows skip the blank spacer row below.
									continue;
								}

								// Only week types 0 through 6 are looked up in the array; other
								// values leave the new row empty.
								if (!cursor.isNull(5)) // week type
								{
									row = sheet.createRow(row.rowNumber + 1);
									int weekType = cursor.getInt(5);
									if (weekType >= 0 && weekType <= 6)
										row.setString(
												1,
												host.getResources()
														.getStringArray(
														R.array.week_types)[weekType])
												.setStyle(valueStyleBoldRed);
								} else
								{
									// Event rows: type 1 adds a start hour row (column 9), every
									// event gets its site (column 2), then type-specific rows
									// follow.
									int typeInt = cursor.getInt(3);
									if (typeInt == 1)
									{
										row = sheet.createRow(row.rowNumber + 1);
										row.setString(0, StringUtils
												.appendSuffixRes(
														host,
														R.string
																.text_hour_start))
												.setStyle(labelStyle);
										row.setString(1,
												cursor.getString(9))
												.setStyle(valueStyle);
									}
									row = sheet.createRow(row.rowNumber + 1);

									row.setString(0, StringUtils
											.appendSuffixRes(host,
													R.string.title_house_site))
											.setStyle(labelStyle);
									row.setString(1, cursor.getString(2))
											.setStyle(valueStyle);

									// Type 1 lists the conductor from column 14, then participants
									// from column 22 when present.
									if (typeInt == 1)
									{
										row = sheet.createRow(row.rowNumber + 1);
										row.setString(0, StringUtils
												.appendSuffixRes(
														host,
														R.string
																.cap_conductor_assistant))
												.setStyle(labelStyle2);
										row.setString(1,
												cursor.getString(14))
												.setStyle(valueStyleBold);

										if (!cursor.isNull(22))
										{
											row = sheet.createRow(row.rowNumber + 1);
											row.setString(0, StringUtils
													.appendSuffixRes(
															host,
															R.string
																	.text_participants))
													.setStyle(labelStyle);
											row.setString(1, cursor
													.getString(22))
													.setStyle(valueStyle);
										}
									} else if (typeInt == 2)
									{
										row = sheet.createRow(row.rowNumber + 1);
										row.setString(0, StringUtils
												.appendSuffixRes(host,
														R.string
																.label_publisher_name))
												.setStyle(labelStyle2);

										// Converting the HTML to a plain string drops the markup,
										// and each " ★" is removed so only names remain.
										String participants =
												cursor.isNull(22) ?
														"" :
														Html
																.fromHtml(cursor
																.getString(
																		22))
																.toString().replace(
																		" ★", "");
										row.setString(1, participants)
												.setStyle(valueStyle);
									}

									// A value in column 16 gets a row of its own, in the value
									// column.
									if (!cursor.isNull(16))
									{
										row = sheet.createRow(row.rowNumber + 1);
										row.setString(1, cursor.getString(16));
									}
								}
								// Blank spacer row after each entry.
								row = sheet.createRow(row.rowNumber + 1);
							} while (cursor.moveToNext());
						}

						/* Write file */
						Uri uri =
								target.exportExcelNamed(host, wb, title,
										subtitle);
						// Sharing happens only when the workbook was written and a Uri came back.
						if (uri != null)
							FileUtils
									.exportXlsx(action, uri, host,
											title, subtitle,
											ScheduleNavigator
													.computeKey140000(dateKey,
															option),
											R.drawable.ic_event_note_24dp, null,
											ScheduleNavigator
													.getMeetingsTitle(host));
					}
				} catch (Exception e)
				{
					AppMessenger.reportActivityException(e, host);
				} finally
				{
					db.closeAll();
				}
			}
		};
	}

	private Runnable createImportTask(
		final FileUtils.ShareAction action, final Activity host)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					FileUtils.FileTarget target = FileUtils.getFileForExport(host);

					if (target.ensureAccess(
							host, FileUtils.getRequestCode(action)))
					{
						AppMessenger
								.showShortToast(host,
										host.getString(R.string.progress_wait));
						/* Create an excel workbook */
						Workbook wb = new Workbook();
						boolean success = false;
						// The |= operator evaluates both calls, so both sheets are attempted; the
						// workbook is sent if at least one succeeds.
						success |= writeServiceMeetingsSheet(
								wb, host, dateKey, option, withDetails);
						success |= writePublicWitnessingSheet(
								wb, host, dateKey, option, withDetails);

						// The full workbook goes to ImportPreference together with a key, title
						// and subtitle built from the same dateKey and option.
						if (success)
							ImportPreference.sendReadyToImport(action, host, wb,
									target,
									ScheduleNavigator.computeKeyB180000(
											dateKey, option),
									host.getString(R.string.title_meetings),
									ScheduleHelper
											.buildScheduleSubtitle(host, dateKey, option),
									0L);
					}

				} catch (Exception e)
				{
					AppMessenger.reportActivityException(e, host);
				}

			}
		};

	}

	/* Facade: my public interface */
	public void startSchedulePdf(final FileUtils.ShareAction action)
	{
		// The activity is taken at call time and the task runs on a new thread, away from the UI
		// thread.
		new Thread(createSchedulePdfTask(action, getActivity())).start();
	}

	public void startImport(final FileUtils.ShareAction action)
	{
		new Thread(createImportTask(action, getActivity())).start();
	}

	public void reloadCursor()
	{
		startLoad(false, createStateBundle());
	}

	/* my public interface */
	public void selectOption(final int selId,
							 DateUtils.SimpleDate dateKey)
	{
		// Counts as updated when the option changes or the new date does not match the stored
		// dateKey.
		applyOption(selId, dateKey, this.option != selId ||
		                            !this.dateKey.matches(dateKey));
	}

	public void applyOption(int selId, DateUtils.SimpleDate dateKey,
							boolean isUpdated)
	{
		if (isUpdated)
		{
			// == binds tighter than ^, which binds tighter than ||. Example: 3 to -10 gives false
			// ^ true, so the list is rebuilt; -10 to -10 with a new date keeps the adapter.
			boolean updateList =
					this.option == -1 ||
					this.option == -10 ^ selId == -10;
			/* reset */
			setOptionKey(selId, dateKey);
			// State is set before restoreState so that createStateBundle carries the new option
			// and date.
			if (updateList)
				clearList();
			/* load cursor adapter w/ title */
			restoreState(false, false, createStateBundle());
			// A new adapter is attached only after the reload has been started with the new state.
			if (updateList)
				setAdapter(buildAdapter());
		}
	}

	public void refreshAll()
	{
		// Reloads the cursor and rebuilds the adapter, while refreshList below only rebuilds the
		// adapter.
		clearList();
		reloadCursor();
		setAdapter(buildAdapter());
	}

	public void refreshList()
	{
		clearList();
		setAdapter(buildAdapter());
	}

	public void initState(
		GroupListAdapter.GroupItem filter, int option, DateUtils.SimpleDate dateKey,
		boolean withDetails, boolean groupBy)
	{
		// Sets fields only; nothing is loaded until the list is created or reloaded.
		this.filter = filter;
		/* init state of fragment */
		setOptionKey(option, dateKey);
		this.withDetails = withDetails;
		this.groupBy = groupBy;
	}

	public void setFilter(GroupListAdapter.GroupItem groupFilter)
	{
		this.filter = groupFilter;
	}

	public void setOptionKey(int selId, DateUtils.SimpleDate dateKey)
	{
		this.option = selId;
		// Stored key that selectOption compares against to detect a change.
		this.dateKey = dateKey.copy(); // to verify change
	}

	/* K - cursor loader listener */
	@Override
	public Loader onCreateLoader(int i, Bundle bundle)
	{
		// The loader reads everything it needs from the bundle, not from this fragment's fields.
		return new ScheduleCursorLoader(context, bundle);
	}

	/**
	 * Runs the schedule query from a snapshot of the fragment's state, taken from the bundle keys
	 * that saveExtraState writes.
	 */
	public static final class ScheduleCursorLoader
			extends CursorLoader
	{

		/* members - private */
		private Context context;
		private GroupListAdapter.GroupItem filter;
		private DateUtils.SimpleDate dateKey;
		private int option;
		private boolean withDetails, groupBy;
		private String title;

		public ScheduleCursorLoader(Context context, Bundle state)
		{
			super(context);
			this.context = context;
			dateKey = new DateUtils.SimpleDate(state);
			option = state.getInt("Option");
			title = state.getString(CursorListFragment.sortKey);
			withDetails = state.getBoolean(ScheduleNavigator.KEY_WITH_DETAILS);
			groupBy = state.getBoolean("GroupBy");
			filter = new GroupListAdapter.GroupItem(state);
		}

		/* Hoe moet de cursor geladen worden */
		@Override
		public Cursor loadInBackground()
		{
			final MeetingScheduleDatabase db =
					new MeetingScheduleDatabase(context, true);
			Cursor cursor = null;
			try
			{
				db.setDefaultOrder();
				// Unlike the workbook export, this query passes groupBy, which matches the layout
				// chosen in buildAdapter.
				cursor = db.getAssignmentsForRecord(filter,
						dateKey, option, withDetails, groupBy, true, false);
				/* dit wakker de cursor */
				if (cursor != null)
					cursor.getCount();

			} finally
			{
				// The database is closed even when the query throws; the getCount call above lets
				// any lazy loading happen on this thread before the close.
				db.closeAll();
			}
			return cursor;
		}

	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// Hides the row count and sets the message shown when the list is empty.
		showCount = false;
		emptyMessageId = R.string.msg_empty_app;
	}

	/* base class: to restore instance state */
	@Override
	public void restoreExtraState(Bundle savedInstanceState)
	{
		// Reads the same keys that saveExtraState writes.
		dateKey = new DateUtils.SimpleDate(savedInstanceState);
		option = savedInstanceState.getInt("Option");
		withDetails = savedInstanceState.getBoolean(ScheduleNavigator.KEY_WITH_DETAILS);
		groupBy = savedInstanceState.getBoolean("GroupBy");
		filter = new GroupListAdapter.GroupItem(savedInstanceState);
	}

	@Override
	public void onListCreated()
	{
		// The adapter exists before the loader starts, so the first cursor has somewhere to go.
		setAdapter(buildAdapter());
		/* init data */
		initLoader(createStateBundle());
	}

	/* list fragment: to save instance state */
	@Override
	public void saveExtraState(Bundle outState)
	{
		// The date writes its own keys into the bundle, which the SimpleDate(Bundle) constructor
		// reads back.
		dateKey.saveToBundle(outState);
		outState.putInt("Option", option);
		outState.putBoolean(ScheduleNavigator.KEY_WITH_DETAILS, withDetails);
		outState.putBoolean(ScheduleNavigator.KEY_WITH_DETAILS, withDetails);
		outState.putBoolean("GroupBy", groupBy);
		// Read back by the GroupItem(Bundle) constructor in restoreExtraState and the loader.
		filter.saveTo(outState);
	}

}
