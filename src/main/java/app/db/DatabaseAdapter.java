/*
 * Wraps the app's Android SQLite database. It opens and migrates the database, builds SQL text for
 * joins, date ranges, accent-insensitive name searches and group pick lists, and runs reads and
 * writes through small guarded helpers. Successful writes through the instance helpers (insertRow,
 * updateWhereArgs, deleteRows, execSqlArgs) call scheduleBackup. That either posts a debounced
 * backup task on a main-thread Handler or marks the backup as pending, so closeAll or
 * closeDatabases runs it before closing. The static import and backup methods move the whole
 * database file: imports first release the application's open database and then overwrite the
 * file, while backups copy it out to a File or a content Uri. Until openDbFor succeeds, db is
 * null: the guarded query helpers then return null, and the count helpers fall back to their
 * defaults.
 */
package app.db;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;

import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupSelection;
import com.service.common.DateUtils;
import com.service.common.DateUtils.SimpleDate;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cursorlist.BackupHelper;
import app.cursorlist.BoolRes;
import app.cursorlist.SecurityApplication;
import app.cursorlist.StringIds;
import app.drive.DriveBackup;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;

public abstract class DatabaseAdapter implements AppUtils.DbUpgradeHandler {

	protected final Context context;
	/**
	 * Null until openDb succeeds and again after closeDatabases; queryTable, queryDb and
	 * rawQueryIfOpen check it and return null instead of querying a closed or missing connection.
	 */
	protected SQLiteDatabase db;

	/**
	 * Fixed at construction: a read-only adapter skips every backup setting and opens with
	 * getReadableDatabase, without turning foreign keys on.
	 */
	private boolean readOnly;
	private boolean autoLocalBackup = false;
	private boolean autoOnlineBackup = false;
	private DriveBackup backupNotifier;
	/**
	 * Created only when local or online auto-backup is enabled, so it is non-null whenever
	 * scheduleBackup can set backupPending.
	 */
	private Runnable backupTask;
	/**
	 * Set by scheduleBackup when no Handler exists; closeAll and closeDatabases clear it and run
	 * the backup task synchronously before closing.
	 */
	private boolean backupPending = false;
	/**
	 * Non-null only when the adapter was built on the main thread; it decides whether backups are
	 * debounced by delay or deferred until close.
	 */
	private Handler handler = null;
    private DbOpenHelper openHelper = null;
	private BackupHelper backupManager = null;
	
	public DatabaseAdapter(Context context, boolean readOnly) {
		this.context = context;
		this.readOnly = readOnly;

		if (!this.readOnly) {
			// preferences
			if (BackupHelper.hasBackup())
				backupManager = BackupHelper.create(context);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// When the preference was never saved, local auto-backup falls back to the app's
			// boolean resource default.
			autoLocalBackup = prefs.getBoolean("prefDBLocalBackupAuto",
					context.getResources().getBoolean(BoolRes.bool_config_backup_default));
			// Online auto-backup needs both the account flag and its own auto flag; both default
			// to false, so a fresh install never backs up online.
			autoOnlineBackup = prefs.getBoolean("prefDBOnlineAccountDefault", false)
					&& prefs.getBoolean("prefDBOnlineBackupAuto", false);
			if (autoOnlineBackup) backupNotifier = new DriveBackup(context);

			if (hasAutoBackup()) {
				// new Handler() binds to the looper of the calling thread, which here is the main
				// thread; off the main thread no Handler is made and writes only flag the backup
				// as pending.
				if (AppMessenger.isMainThread())
					handler = new Handler();
				backupTask = new Runnable() {
					@Override
					public void run() {
						Log.w("Backup!", "Backup auto");
						// restoreLocal copies the live database file out to the configured local
						// backup target; true and false make it silent and suppress the saved-path
						// toast.
						if (autoLocalBackup)
							restoreLocal(context, true, false);
						if (autoOnlineBackup)
							backupNotifier.backupWithProgress(true);
					}
				};
			}
		}
	}

	/**
	 * A separate subclass so openDb can catch a version downgrade apart from every other
	 * SQLiteException and react differently.
	 */
	private static class DowngradeException extends SQLiteException {
		public DowngradeException(String error) {
			super(error);
		}
	}

	/**
	 * Open helper that forwards creation and upgrade callbacks to the owning adapter; it keeps the
	 * owner's context for exception reporting during migrations.
	 */
	private static class DbOpenHelper extends SQLiteOpenHelper {
        private final DatabaseAdapter owner;
		private final Context context;
		private final int version;

		DbOpenHelper(DatabaseAdapter owner, String databaseName, int version) {
			super(owner.context, databaseName, null, version);
			context = owner.context;
			this.owner = owner;
			this.version = version;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The two security tables are created before the owner's onDbOpen hook; an
			// SQLException from either is only printed, so opening still completes.
			try {
				createSecurityTables(db); 
				owner.onDbOpen(db);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The owner can veto the whole upgrade: when onVersionCheck returns false, no
			// migration step runs.
			if (!owner.onVersionCheck(db, oldVersion, newVersion)) return;
			
			Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will ???");
			int v = oldVersion;

			// Runs one migration per version above oldVersion up to newVersion. For example, 3 to
			// 5 calls onDbMigrate(db, 4) and then onDbMigrate(db, 5). A failing step is reported
			// and the loop goes on with the next version.
			while (++v <= newVersion) {
				try {
					owner.onDbMigrate(db, v);
				} catch (Exception e) {
					AppMessenger.reportException(e, context);
				}
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Thrown out of getReadableDatabase or getWritableDatabase; openDb catches it, shows a
			// message, opens the store page and finishes the Activity if the context is one.
			throw new DowngradeException("Can't downgrade database from version "
					+ oldVersion + " to " + newVersion);
		}
	}

	/**
	 * The file that every import overwrites and every backup copies; the name comes from
	 * databaseName.
	 */
	public static File getDatabaseFile(Context context) {
		return context.getDatabasePath(databaseName(context));
	}
	
	/**
	 * Builds a SQL expression for the full name. For table P with last-name-first it yields
	 * Trim(IfNull(P.LastName,'') || IfNull(' ' || P.MiddleName, '') || IfNull(' ' || P.FirstName,
	 * '')). Because ' ' || NULL is NULL in SQLite, a missing middle or first name adds no extra
	 * space.
	 */
	protected static String fullNameSql(Context context, String table) {
		String format = null;

		if (isLastNameFirst(context))
			format = "Trim(IfNull("
					.concat(table).concat(".").concat("LastName").concat(",'') ")
					.concat("||  IfNull(' ' || ").concat(table).concat(".").concat("MiddleName").concat(", '') ")
					.concat("||  IfNull(' ' || ").concat(table).concat(".").concat("FirstName").concat(", ''))");
		else
			format = "Trim(IfNull("
					.concat(table).concat(".").concat("FirstName").concat(",'') ")
					.concat("||  IfNull(' ' || ").concat(table).concat(".").concat("MiddleName").concat(", '') ")
					.concat("||  IfNull(' ' || ").concat(table).concat(".").concat("LastName").concat(", ''))");

		return format;
	}

	/**
	 * Plain inner join with no alias and no extra column pairs.
	 */
	protected static StringBuilder innerJoin(String leftTable, String rightTable,
											 String leftColumn, String rightColumn) {
		return innerJoinWith(leftTable, rightTable, null, leftColumn, rightColumn);
	}

	/**
	 * Extra conditions come in left/right column pairs, as buildJoin explains.
	 */
	protected static StringBuilder innerJoinWith(String leftTable,
												 String rightTable, String rightAlias,
												 String leftColumn, String rightColumn,
												 String... extraConditions) {
		return buildJoin("   INNER JOIN ", leftTable, rightTable, rightAlias,
				leftColumn, rightColumn, extraConditions);
	}

	/**
	 * Returns null rather than throwing when the connection is missing or closed, so every caller
	 * must handle a null cursor.
	 */
	public static Cursor rawQueryIfOpen(SQLiteDatabase db, String query,
										String[] selectionArgs) {
		if (db == null || !db.isOpen())
			return null;
		return db.rawQuery(query, selectionArgs);
	}

	/**
	 * Two-part name expression without the middle name. The ' ' separator is always inserted, and
	 * Trim removes it when one side is NULL; for table P, first-name-first gives
	 * Trim(IfNull(P.FirstName,'') || ' ' || IfNull(P.LastName,'')).
	 */
	protected static String shortNameSql(Context context, String table) {
		String format = null;

		if (isLastNameFirst(context))
			format = "Trim(IfNull(" + table + "." + "LastName"
					+ ",'') || ' ' || " + "IfNull(" + table + "."
					+ "FirstName" + ",''))";
		else
			format = "Trim(IfNull(" + table + "." + "FirstName"
					+ ",'') || ' ' || " + "IfNull(" + table + "."
					+ "LastName" + ",''))";

		return format;
	}

	/**
	 * Builds a join clause. The extra conditions are pairs of a left
	 * column and a right column, joined with AND.
	 */
	private static StringBuilder buildJoin(String joinKeyword,
										   String leftTable, String rightTable,
										   String rightAlias, String leftColumn,
										   String rightColumn, String... extraConditions) {
		// Example: innerJoinWith("A", "B", "b", "IdB", "_id", "IdC", "IdC") builds "   INNER JOIN
		// B AS b ON A.IdB=b._id AND A.IdC=b.IdC".
		StringBuilder sql = new StringBuilder();
		sql.append(joinKeyword).append(rightTable);
		// When an alias is given, all right-hand column references use the alias instead of the
		// table name.
		String referenceTable = rightTable;

		if (rightAlias != null) {
			sql.append(" AS ").append(rightAlias);
			referenceTable = rightAlias;
		}

		sql.append(" ON ").append(leftTable).append(".").append(leftColumn)
				.append("=").append(referenceTable).append(".").append(rightColumn);

		// Steps two at a time, so extraConditions must have an even length; an odd count would
		// read past the end of the array.
		for (int i = 0; i < extraConditions.length; i += 2) {
			sql.append(" AND ")
					.append(leftTable).append(".").append(extraConditions[i])
					.append("=")
					.append(referenceTable).append(".").append(extraConditions[i + 1]);
		}

		return sql;
	}

	/**
	 * Left outer join with no alias and no extra column pairs.
	 */
	protected static StringBuilder leftJoin(String leftTable, String rightTable,
											String leftColumn, String rightColumn) {
		return leftOuterJoin(leftTable, rightTable, null, leftColumn, rightColumn);
	}

	/**
	 * Turns user text into a GLOB pattern body. Input is trimmed and lowercased; null gives an
	 * empty string. Each letter with accented forms becomes a bracket class, single quotes are
	 * doubled so the text can sit inside a quoted SQL literal, and * and ? are made literal.
	 */
	private String normalizeSearch(String source){
		if (source == null) return "";

		source = source.trim().toLowerCase();

		// Each replacement swaps any one of the listed characters for a class holding all of them,
		// so an e and an é in the search both match either form in the data. The order is safe
		// because no inserted class contains a base letter that a later line replaces.
		source = source.replaceAll("[a\u00e1\u00e0\u00e4\u00e2\u00e3\u0103]", "\\[a\u00e1\u00e0\u00e4\u00e2\u00e3\u0103\\]");
		source = source.replaceAll("[e\u00e9\u00e8\u00eb\u00ea\u011b]", "\\[e\u00e9\u00e8\u00eb\u00ea\u011b\\]");
		source = source.replaceAll("[i\u00ed\u00ec\u00ef\u00ee]", "\\[i\u00ed\u00ec\u00ef\u00ee\\]");
		source = source.replaceAll("[o\u00f3\u00f2\u00f6\u00f4\u00f5]", "\\[o\u00f3\u00f2\u00f6\u00f4\u00f5\\]");
		source = source.replaceAll("[u\u00fa\u00f9\u00fc\u00fb\u016f]", "\\[u\u00fa\u00f9\u00fc\u00fb\u016f\\]");
		source = source.replaceAll("[s\u0161\u0219]", "\\[s\u0161\u0219\\]");
		source = source.replaceAll("[z\u017e]", "\\[z\u017e\\]");
		source = source.replaceAll("[c\u010d]", "\\[c\u010d\\]");
		source = source.replaceAll("[y\u00fd]", "\\[y\u00fd\\]");
		source = source.replaceAll("[r\u0159]", "\\[r\u0159\\]");
		source = source.replaceAll("[n\u0148]", "\\[n\u0148\\]");
		source = source.replaceAll("[d\u010f]", "\\[d\u010f\\]");
		source = source.replaceAll("[t\u0165\u021b]", "\\[t\u0165\u021b\\]");

		// escaping
		source = source.replace("'", "''");
		// Wrapping * and ? in brackets makes GLOB match them as literal characters instead of
		// wildcards.
		source = source.replace("*", "[*]");
		source = source.replace("?", "[?]");

		return source;
	}
	
	/**
	 * Same as innerJoinWith but keeps left rows that have no match.
	 */
	protected static StringBuilder leftOuterJoin(String leftTable,
												 String rightTable, String rightAlias, String leftColumn,
												 String rightColumn, String... extraConditions) {
		return buildJoin("   LEFT OUTER JOIN ", leftTable, rightTable,
				rightAlias, leftColumn, rightColumn, extraConditions);
	}

	/**
	 * Permet l'insertion uniquement du champs
	 * 
	 * @param name
	 *            Champs Name de la table
	 */
	private ContentValues nameValues(String name) {
		// Only the Name column is set. Non-null names are trimmed, and a null name is stored as
		// NULL.
		ContentValues record = new ContentValues();

		if (name != null)
			name = name.trim();

		record.put("Name", name);

		return record;
	}

	private int firstIntOrZero(Cursor c) {
		return firstIntOr(c, 0);
	}

	/**
	 * Reads column 0 of the first row as an int and always closes the cursor. A null cursor or an
	 * empty result gives defaultValue.
	 */
	private int firstIntOr(Cursor c, int defaultValue) {
		if (c != null) {
			try {
				if (c.moveToFirst())
					return c.getInt(0);
			} finally {
				c.close();
			}
		}

		return defaultValue;
	}

	/**
	 * The app is treated as busy while its PIN lock is enabled; backups are refused in that state.
	 */
	public static boolean isBusy(Context context) {
		return ((SecurityApplication) context.getApplicationContext())
				.isPinEnabled(context);
	}

	/**
	 * Returns null for a null list, so the result can be passed directly as selectionArgs; every
	 * element must be a String or the cast fails.
	 */
	protected static String[] toStringArray(List list) {
		if (list == null) return null;
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * Through queryFirst, groupBy lands in the ORDER BY slot and having in the LIMIT slot, and the
	 * returned cursor is already on its first row.
	 */
	private Cursor queryByColumn(String table, String[] columns, String idFieldName,
								  String idAsString, String groupBy, String having) {

		String selection = new StringBuilder(idFieldName).append("=?").toString();
		return queryFirstRows(table, columns, selection, new String[]{idAsString}, groupBy, having);
	}

	/**
	 * Opens the Uri's stream and passes it to importStream; the stream is closed quietly even on
	 * failure, and a null Uri returns false without doing anything.
	 */
	public static boolean importFromUri(Activity context, ImportListener listener, Uri uri) {
		boolean result = false;
		InputStream inputStream = null;

		if (uri != null) {
		    try {
				inputStream = context.getContentResolver().openInputStream(uri);
				result = importStream(context, listener, inputStream);		

			} catch (Exception e) {
				AppMessenger.reportActivityException(e, context);
			} finally {
				FileUtils.closeQuietly(inputStream);
			}
		}
		
		return result;
	}
	
	private static long firstLongOrZero(Cursor c) {
		return firstLongOr(c, 0);
	}

	/**
	 * Writes an in-memory database image over the database file. The app's open database is
	 * released first so the file is not in use, and any exception is reported and yields false.
	 */
	public static boolean importFromStream(Activity context, ImportListener listener, ByteArrayOutputStream source) {
		boolean result = false;
		
		try {
			prepareImport(context);
			
	        File databaseFile = getDatabaseFile(context);

    		result = FileUtils.writeStreamToFile(source, databaseFile, context, true);

    		if (result) notifyImported(context, listener);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, context);
		}

		return result;
	}

	private static long firstLongOr(Cursor c, long defaultValue) {
		if (c != null) {
			try {
				if (c.moveToFirst())
					return c.getLong(0);
			} finally {
				c.close();
			}
		}

		return defaultValue;
	}

	/**
	 * Opens a writable adapter through the application, runs the subclass check and always closes
	 * it again, even when the open throws an SQLException.
	 */
	public static void verifyDatabase(Context context) {
		DatabaseAdapter adapter = null;

		try {
			adapter = ((SecurityApplication) context.getApplicationContext())
                    .openDatabase(context, false);

			adapter.openForCheck();
		} catch (SQLException e) {
			AppMessenger.reportException(e, context);
		} finally {
			if (adapter != null)
				adapter.closeDatabases();
		}
	}

	/**
	 * Copies a backup file over the live database; the toast and listener run only when the copy
	 * succeeds.
	 */
	public static boolean restoreFromFile(Activity context, ImportListener listener, File source) {
		boolean result = false;

	    try {
			File databaseFile = getDatabaseFile(context);
			// A missing source file shows the restore error together with its path and returns
			// false, without releasing the open database.
			if (source.exists()) {
				prepareImport(context);

				result = FileUtils.copyFile(source, databaseFile, context, true);

				if (result) notifyImported(context, listener);
			} else
				AppMessenger.showLongToast(context, StringUtils.joinLines(
						context.getString(StringIds.messageErrorRestore),
						source.getAbsolutePath()));

		} catch (Exception e) {
			AppMessenger.reportActivityException(e, context);
		}

		return result;
	}

	/**
	 * Shared by importFromUri: releases the database, streams the input over the file and, on
	 * success, hands the listener to migratePasswordToPrefs.
	 */
	private static boolean importStream(Activity context, ImportListener listener, InputStream source) {
		boolean result = false;

		try {
			prepareImport(context);

			File databaseFile = getDatabaseFile(context);

			result = FileUtils.writeInputToFile(source, databaseFile, context, true);
			if (result) notifyImported(context, listener);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, context);
		}

		return result;
	}

	/**
	 * Reads the user's name-order preference and falls back to the resource default when the
	 * preference is unset.
	 */
	public static boolean isLastNameFirst(Context context) {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		return preferences.getBoolean("prefConfLastNameFirst",
				context.getResources().getBoolean(BoolRes.bool_lastname_first));
	}

	/**
	 * Orders by the date parts with the given postfix. For example, buildOrderBy("T", "Due",
	 * false) gives "T.YearDue DESC,T.MonthDue DESC,T.DayDue DESC".
	 */
	public static String buildOrderBy(String table, String postOrder, boolean firstLastOrder) {
		OrderBuilder orderBy = new OrderBuilder(table, firstLastOrder);
		orderBy.addOrderSuffix(postOrder);

		return orderBy.toString();
	}

	/**
	 * Static helper used during migration and contact linking; unlike updateWhereArgs it does not
	 * schedule a backup.
	 */
	protected static boolean updateById(SQLiteDatabase db, String table, ContentValues values, long id) {
		return updateByColumn(db, table, values, "_id", id);
	}

	/**
	 * Matches the placeholders of periodWhere. Same year gives from.year, from.month, to.month.
	 * Across years, from 2023/10 to 2024/1, it gives "2023", "10", "2023", "2024", "1", "2024".
	 */
	private String[] rangeArgs(SimpleDate from, SimpleDate to) {
		return (from.year == to.year) ? new String[]{AppUtils.integerToString(from.year),
				AppUtils.integerToString(from.month), AppUtils.integerToString(to.month)}
				: new String[]{AppUtils.integerToString(from.year), AppUtils
				.integerToString(from.month), AppUtils
				.integerToString(from.year), AppUtils
				.integerToString(to.year), AppUtils.integerToString(to.month),
				AppUtils.integerToString(to.year)};
	}

	protected static boolean updateByColumn(SQLiteDatabase db, String table, ContentValues values,
											String idFieldName, long id) {

		String where = new StringBuilder(idFieldName).append("=?").toString();
		return updateRows(db, table, values, where, AppUtils.longToString(id));
	}

	/**
	 * Covers firstDay through firstDay plus six days; six date arguments per bound give the twelve
	 * that dateBetweenSql needs.
	 */
	private String[] periodArgs(SimpleDate firstDay) {
		SimpleDate nextDay = firstDay.copy();
		nextDay.addDays(6);

		return concatArrays(dateArgs(firstDay), dateArgs(nextDay));
	}

	/**
	 * True when at least one row changed; an update matching nothing returns false.
	 */
	protected static boolean updateRows(SQLiteDatabase db, String table, ContentValues values,
										String whereClause, String... args) {
		int rows = db.update(table, values, whereClause, args);

		return (rows > 0);
	}

	/**
	 * SQL expression for Unix seconds built from the Year, Month and Day columns. Month gets 1
	 * added and each part is zero-padded to two digits by substr('0' || x, -2, 2). Year 2024,
	 * Month 2, Day 5 gives '2024-03-05', and all NULL gives '1970-01-01', which is 0.
	 */
	protected static StringBuilder dateEpochSql(String table) {
		return new StringBuilder().append(" strftime('%s', ifNull(")
				.append(table).append(".").append("Year").append(",1970)")
				.append(" || '-' || substr('0' || ifNull(").append(table).append(".").append("Month")
				.append("+1, 1), -2, 2) ")
				.append(" || '-' || substr('0' || ifNull(").append(table).append(".").append("Day")
				.append(",1), -2, 2) ")
				.append(") ");
	}

	/**
	 * Uses the string resource when it is non-empty, otherwise the fixed name "datas".
	 */
	private static String databaseName(Context context) {
		String stringDatabaseName = context.getString(StringIds.app_database);

        return StringUtils.isEmpty(stringDatabaseName) ?
                "datas" : stringDatabaseName;
	}
	
	/**
	 * Retourne la liste des groupes.
	 * <p>
	 * <b>Note:</b> Utilisez {@link Cursor#close()} à la fin
	 * de son utilisation
	 * 
	 * @param table
	 *            Table du formulaire
	 * @param allEntry
	 *            Ajouter <i>tous</i> à la liste
	 * @param distinctGroup
	 *            Ajouter les groupes distincts à la liste
	 * @param noneEntry
	 *            Ajouter <i>aucun</i> à la liste
	 * @param currentGroup
	 *            Ajouter <i>groupe cours en cours</i> à la liste
	 * @param allCaption
	 *            Libellé <i>tous</i>
	 * @param postField
	 *            Champs apres <tt>AS <i>champs</i></tt>
	 * @param templateUnion
	 *            SQL pour union chaque segment
	 * @return Le curseur pointant sur la liste des groupes
	 */
	private Cursor queryGroups(String table, boolean allEntry,
							   boolean distinctGroup, boolean noneEntry, boolean currentGroup,
							   int allCaption, String postField, String templateUnion) {
		// Fixes the "none" caption and uses the distinct-group caption for the row that
		// buildSelect labels with idGroup 3.
		return queryBuild(table, allEntry, distinctGroup, noneEntry,
				currentGroup, allCaption, StringIds.caption_none_group,
				StringIds.caption_distinct_group, postField, templateUnion);
	}

	protected static String queryFirstString(SQLiteDatabase db, String table, String column,
											 String selection, String[] selectionArgs) {
		return queryFirstStringWith(db, table, column, selection, selectionArgs, "");
	}

	/**
	 * Returns column 0 of the first row, or null when there is no row or the database is closed;
	 * the cursor is always closed.
	 */
	protected static String queryFirstStringWith(SQLiteDatabase db, String table,
												 String column, String selection,
												 String[] selectionArgs, String order) {
		String[] columns = {column};
		String limit = "1";
		Cursor c = queryDb(db, false, table, columns, selection, selectionArgs, null, null, order, limit);

		if (c != null) {
			try {
				if (c.moveToFirst()) return c.getString(0);
			} finally {
				c.close();
			}
		}

		return null;
	}

	/**
	 * Six values in the order that one dateRangeSql clause binds them: year, then year and month,
	 * then year, month and day.
	 */
	protected static String[] dateArgs(SimpleDate when) {
		return new String[]{String.valueOf(when.year),
				String.valueOf(when.year), String.valueOf(when.month),
				String.valueOf(when.year), String.valueOf(when.month),
				String.valueOf(when.day)};
	}

	/**
	 * Three values in the order that dayMatch binds them: year, month, day.
	 */
	protected static String[] dateArgsShort(SimpleDate when) {
		return new String[]{String.valueOf(when.year),
				String.valueOf(when.month), String.valueOf(when.day)};
	}

	/**
	 * Lexicographic date comparison over three columns. For example, greaterOrEqualSql("T", "")
	 * gives " (T.Year>? Or (T.Year=? And T.Month>?) Or (T.Year=? And T.Month=? And T.Day>=?))".
	 * orEqual affects only the day comparison, and the clause needs the six dateArgs values.
	 */
	private static StringBuilder dateRangeSql(String table, String fieldModifier,
											  String operator, boolean orEqual) {
		String year = table.concat(".").concat("Year").concat(fieldModifier);
		String month = table.concat(".").concat("Month").concat(fieldModifier);
		String day = table.concat(".").concat("Day").concat(fieldModifier);

		return new StringBuilder().append(" (")
				.append(year).append(operator).append("?")
				.append(" Or (")
				.append(year).append("=?")
				.append(" And ").append(month).append(operator).append("?)")
				.append(" Or (")
				.append(year).append("=?")
				.append(" And ").append(month).append("=?")
				.append(" And ").append(day).append(operator).append(orEqual ? "=" : "").append("?)")
				.append(")");
	}

	/**
	 * Three values for monthRangeSql: year, then year and month.
	 */
	protected static String[] dateArgsCompare(SimpleDate firstDay) {
		return new String[]{String.valueOf(firstDay.year),
				String.valueOf(firstDay.year), String.valueOf(firstDay.month)};
	}

	/**
	 * A File target must first pass checkWriteStorage with requestCode; a Uri target skips that
	 * check. Either way the copy itself is done by restoreFromResult.
	 */
	public static boolean restoreBackup(Activity activity, int requestCode, boolean silently, boolean warn) {
		LocalBDPreference.BackupResult backupUri = LocalBDPreference.GetBackupUri(activity);

		return ((backupUri.backupFile == null) || AppUtils.checkWriteStorage(activity, requestCode))
				&& restoreFromResult(activity, silently, warn, backupUri);
	}

	/**
	 * Backup target taken from the local backup preference; it is used by the automatic backup
	 * task.
	 */
	private static boolean restoreLocal(Context context, boolean silently, boolean warn) {
		return restoreFromResult(context, silently, warn,
				LocalBDPreference.GetBackupUri(context));
	}

	/**
	 * Varargs form of concatArrays, with the same null rules.
	 */
	public static String[] concatArgs(String[] array1, String... array2){
		return concatArrays(array1, (String[]) array2);
	}

	/**
	 * Doubles single quotes so the resource text can be placed inside a '...' SQL literal.
	 */
	public static String escapedString(Context context, int id) {
		return context.getString(id).replace("'", "''");
	}

	/**
	 * Copies the live database file out to a backup File or content Uri and returns true on
	 * success. Nothing is copied while isBusy is true, and a toast explains this unless the call
	 * is silent. Every exception is reported and gives false.
	 */
	public static boolean restoreFromResult(Context context, boolean silently, boolean warn, LocalBDPreference.BackupResult backupResult) {
		try {
			if (!isBusy(context)) {
				try {
					File databaseFile = getDatabaseFile(context);
					if (backupResult.backupFile != null) {
						// copy to the backup file
						if (!FileUtils.copyFile(databaseFile, backupResult.backupFile, context, !silently)) {
							// A silent copy that failed because storage permission is missing
							// tells the user once and then turns local auto-backup off, so later
							// writes stop retrying.
							if (silently && !AppUtils.hasWriteStoragePermission(context)) {
								String errorMessage = StringUtils.joinResourceLines(context, StringIds.messageBackupAutoError, StringIds.messageBackupLocalSummary);
								// The preference is changed only when the toast could actually be
								// shown.
								if (AppMessenger.showShortToast(context, errorMessage)) {
									// disable auto backup
									final SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(context);
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("prefDBLocalBackupAuto", false);
									editor.apply();
								}
							}

							return false;
						}
					} else {
						// copy to the backup uri
						Uri uri = backupResult.backupUri;
						// A BackupResult with neither a File nor a Uri shows the write error with
						// its path and fails.
						if (uri == null) {
							AppMessenger.showLongToast(context, StringUtils.joinLines(
									context.getString(StringIds.messageBackupWrite),
									backupResult.getPath()));
							return false;
						}
						
						if (!FileUtils.copyFileToUri(databaseFile, uri, context, !silently)) {
							return false;
						}
						
						// On Android 11 and later, the MediaStore entry is updated after the copy:
						// its modification time and favorite flag are set.
						if (backupResult.fromMediaStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							// update the modification date and clear the favorite flag
							ContentValues contentValues = new ContentValues();
							// DATE_MODIFIED is stored in seconds, so the millisecond clock is
							// divided by 1000.
							contentValues.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
							contentValues.put(MediaStore.Files.FileColumns.IS_FAVORITE, 0);
							context.getContentResolver().update(backupResult.backupUri, contentValues, null);
						}
					}

					// warn only controls the confirmation toast; the result is true either way
					// once the copy succeeded.
					if (warn) {
						AppMessenger.showLongToast(context, StringUtils.joinLines(
								context.getString(StringIds.messageDatabaseSaved),
								backupResult.getPath()));
					}
					
					return true;
				} catch (Exception e) {
					AppMessenger.reportException(e, context);
				}
			} else if (!silently)
				AppMessenger.showShortToastRes(context, StringIds.messageSecurityBusy);
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
		}

		return false;
	}

	/**
	 * When one side is null the other array itself is returned, not a copy; otherwise a new array
	 * holds array1 followed by array2.
	 */
	public static String[] concatArrays(String[] array1, String[] array2) {
		if (array2 == null)
			return array1;

		if (array1 == null)
			return array2;

		String[] array = new String[array1.length + array2.length];

		int count = 0;
		for (String arg : array1)
			array[count++] = arg;

		for (String arg : array2)
			array[count++] = arg;

		return array;
	}

	protected static StringBuilder greaterThanSql(String table) {
		return greaterThanSql(table, "");
	}

	private boolean hasAutoBackup() {
		return autoLocalBackup || autoOnlineBackup;
	}
	
	/**
	 * Wraps a plain File in a BackupResult so it follows the File branch of restoreFromResult.
	 */
	public static boolean restoreFile(Context context, boolean silently, boolean warn, File backupFile) {
		LocalBDPreference.BackupResult backupResult = new LocalBDPreference.BackupResult();
		backupResult.backupFile = backupFile;

		return restoreFromResult(context, silently, warn, backupResult);
	}

	protected static StringBuilder greaterThanSql(String table, String fieldModifier) {
		return dateRangeSql(table, fieldModifier, ">", false);
	}

	/**
	 * Called after each successful write. Backup-service notification happens every time, while
	 * the auto-backup task is debounced on the Handler or deferred until close.
	 */
	private void scheduleBackup() {
		if (backupManager != null)
			backupManager.notifyDataChanged();

		if (hasAutoBackup())
			if (handler != null) {
				// Removing the earlier post first means a burst of writes leads to a single
				// backup, 2000 ms after the last write.
				handler.removeCallbacks(backupTask);
				handler.postDelayed(backupTask, 2000);
			} else
				backupPending = true;
	}

	protected static StringBuilder greaterOrEqualSql(String table) {
		return greaterOrEqualSql(table, "");
	}

	/**
	 * Both tables hold only a Password and a Salt; saveSecurity and saveResetData keep a single
	 * row in each by clearing before inserting.
	 */
	public static void createSecurityTables(SQLiteDatabase db) {
		db.execSQL("create table security(Password text not null, Salt text not null)");
		db.execSQL("create table datareset(Password text not null, Salt text not null)");
	}

	protected static StringBuilder greaterOrEqualSql(String table, String fieldModifier) {
		return dateRangeSql(table, fieldModifier, ">", true);
	}

	protected static StringBuilder lessThanSql(String table) {
		return lessThanSql(table, "");
	}

	/**
	 * The application drops its open database so the file can be overwritten without a live
	 * connection on it.
	 */
	private static void prepareImport(Activity context) {
		((SecurityApplication) context.getApplicationContext()).releaseDatabase();
	}

	protected static StringBuilder lessThanSql(String table, String fieldModifier) {
		return dateRangeSql(table, fieldModifier, "<", false);
	}

	/**
	 * Shows a loading toast, then lets the application migrate the imported password data and
	 * report to the listener.
	 */
	private static void notifyImported(Activity context, ImportListener listener) {
		AppMessenger.showLongToastRes(context, StringIds.messageLoading);
		((SecurityApplication) context.getApplicationContext()).migratePasswordToPrefs(context, listener);
	}

	protected static StringBuilder lessOrEqualSql(String table) {
		return lessOrEqualSql(table, "");
	}

	protected static StringBuilder lessOrEqualSql(String table, String fieldModifier) {
		return dateRangeSql(table, fieldModifier, "<", true);
	}

	/**
	 * Two-column version of dateRangeSql where orEqual applies to the month. For example,
	 * monthRangeOrEqualSql("T", "") gives " (T.Year>? Or (T.Year=? And T.Month>=?))", bound by
	 * dateArgsCompare.
	 */
	private static StringBuilder monthRangeSql(String table, String fieldModifier,
											   String operator, boolean orEqual) {
		String year = table.concat(".").concat("Year").concat(fieldModifier);
		String month = table.concat(".").concat("Month").concat(fieldModifier);

		return new StringBuilder().append(" (")
				.append(year).append(operator).append("?")
				.append(" Or (")
				.append(year).append("=?")
				.append(" And ").append(month).append(operator)
				.append(orEqual ? "=" : "").append("?)")
				.append(")");
	}

	protected static StringBuilder monthRangeOrEqualSql(String table, String fieldModifier) {
		return monthRangeSql(table, fieldModifier, ">", true);
	}

	/**
	 * Errors are logged and swallowed, so a failed drop does not abort a migration.
	 */
	protected static void dropTable(SQLiteDatabase db, String table) {
		try {
			db.execSQL("  DROP TABLE if exists " + table);
		} catch (Exception e) {
			AppMessenger.logException(e);
		}
	}

	/**
	 * Returns a clause starting with " AND " that keeps months between firstDay and lastDay
	 * inclusive; the placeholder order matches rangeArgs.
	 */
	private String periodWhere(String table, String fieldModifier, SimpleDate firstDay, SimpleDate lastDay) {
		if (fieldModifier == null)
			fieldModifier = "";

		StringBuilder where = new StringBuilder();

		// Within one year only the month bounds are needed; across years each bound also admits
		// whole later or earlier years.
		if (firstDay.year == lastDay.year) {
			where.append(" AND ").append(table).append(".")
					.append("Year").append(fieldModifier)
					.append("=?").append(" AND ");
			where.append(table).append(".").append("Month")
					.append(fieldModifier).append(">=?").append(" AND ");
			where.append(table).append(".").append("Month")
					.append(fieldModifier).append("<=?");
		} else {
			where.append(" AND ((");
			where.append(table).append(".").append("Year")
					.append(fieldModifier).append("=?").append(" AND ");
			where.append(table).append(".").append("Month")
					.append(fieldModifier).append(">=?");
			where.append(") OR ");
			where.append(table).append(".").append("Year")
					.append(fieldModifier).append(">?").append(")")
					.append(" AND ((");
			where.append(table).append(".").append("Year")
					.append(fieldModifier).append("=?").append(" AND ");
			where.append(table).append(".").append("Month")
					.append(fieldModifier).append("<=?");
			where.append(") OR ");
			where.append(table).append(".").append("Year")
					.append(fieldModifier).append("<?").append(")");
		}

		return where.toString();
	}

	/**
	 * Builds a new helper with the requested schema version, which triggers onCreate, onUpgrade or
	 * onDowngrade as needed. Failures leave db null, and the adapter is returned in any case so
	 * calls can be chained.
	 */
	private DatabaseAdapter openDb(int dbVersion) {
		openHelper = new DbOpenHelper(this, databaseName(context), dbVersion);
		try {
			if (readOnly)
				db = openHelper.getReadableDatabase();
			else {
				db = openHelper.getWritableDatabase();
				// SQLite turns foreign keys on per connection, so this runs on every writable
				// open; read-only opens leave them off.
				db.execSQL("PRAGMA foreign_keys = ON");
			}
		} catch (DowngradeException exDowngrade) {
			AppMessenger.showLongToastRes(context, StringIds.messageErrorDowngrade);
			AppUtils.openStorePage(context);
			if (context instanceof Activity)
				((Activity)context).finish();
		} catch (SQLiteException e) {
			AppMessenger.reportException(e, context);
		}

		return this;
	}

	/**
	 * Inclusive range that needs twelve arguments: six for the lower date followed by six for the
	 * upper date, as periodArgs supplies.
	 */
	private String dateBetweenSql(String table, String fieldModifier) {
		return greaterOrEqualSql(table, fieldModifier)
				.append(" AND ")
				.append(lessOrEqualSql(table, fieldModifier))
				.toString();
	}

	/**
	 * An empty or null value is stored as NULL and returns false; otherwise the value is stored
	 * and the method returns true.
	 */
	protected static boolean putStringOrNull(ContentValues values, String columnName, String value) {
		if (StringUtils.isEmpty(value)) {
			values.putNull(columnName);
			return false;
		} else
			values.put(columnName, value);

		return true;
	}

	/**
	 * 0 is stored as NULL and returns false, so zero can't be kept as a real value in such a
	 * column.
	 */
	protected static boolean putIntOrNull(ContentValues values, String columnName, int value) {
		if (value == 0) {
			values.putNull(columnName);
			return false;
		} else
			values.put(columnName, value);

		return true;
	}

	/**
	 * Guarded query without DISTINCT or LIMIT; returns null when the database is not open.
	 */
	public static Cursor queryTable(SQLiteDatabase db, String table,
									String[] columns, String selection, String[] selectionArgs,
									String groupBy, String having, String orderBy) {

		if (db == null || !db.isOpen())
			return null;

		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	/**
	 * A null table leaves the field unqualified; otherwise the result has the form table.field.
	 */
	protected static String qualify(String tableName, String fieldName) {
		if (tableName == null)
			return fieldName;
		else
			return tableName.concat(".").concat(fieldName);
	}

	/**
	 * Guarded full-argument query that returns null when the database is not open.
	 */
	public static Cursor queryDb(SQLiteDatabase db, boolean distinct, String table,
								 String[] columns, String selection, String[] selectionArgs,
								 String groupBy, String having, String orderBy,
								 String limit) {

		if (db == null || !db.isOpen())
			return null;

		return db.query(distinct, table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
	}

	// ************
	// ** Query **
	// ************

	public static class ColumnList {
		/**
		 * Table that addColumn, addAliased, addDistinct and the date helpers use for
		 * qualification; null leaves those columns unqualified.
		 */
		private String tableName;
		private List columnList;

		/**
		 * One select-list entry; a null tableName means columnName is used as a raw SQL
		 * expression.
		 */
		public class Column {
			private String tableName;
			private String columnName;
			private String aliasName;

			public Column(String tableName, String columnName, String aliasName) {
				this.tableName = tableName;
				this.columnName = columnName;
				this.aliasName = aliasName;
			}

			@Override
			public String toString() {
				// For example, table T, column Name and alias Caption give "T.Name AS Caption".
				StringBuilder sb = new StringBuilder();

				if (tableName != null)
					sb.append(tableName).append(".");
				sb.append(columnName)
						.append(" AS ")
						.append(aliasName);

				return sb.substring(0);
			}
		}

		public ColumnList(String tableName) {
			this.tableName = tableName;
			columnList = new ArrayList();
		}

		public ColumnList() {
			this(null);
		}

		public void addColumn(String fieldName) {
			addAliased(fieldName, fieldName);
		}

		public void addAliased(String fieldName, String aliasName) {
			addTableColumn(tableName, fieldName, aliasName);
		}

		public void addTableColumn(String tableName, String fieldName,
								   String aliasName) {
			columnList.add(new Column(tableName, fieldName, aliasName));
		}

		/**
		 * Adds Count(Distinct T.field) under the given alias, qualified with the list's own table.
		 */
		public void addDistinct(String fieldName, String aliasName) {
			addCountDistinct(tableName, fieldName, aliasName);
		}

		public void addCountDistinct(String tableName, String fieldName,
									 String aliasName) {
			columnList.add(new Column(null, "Count(Distinct "
					.concat(qualify(tableName, fieldName)).concat(
							")"), aliasName));
		}

		/**
		 * Both columns are qualified with the list's own table: the tableName argument is used as
		 * the first column name, so the result is IfNull(T.tableName, T.fieldName).
		 */
		public void addCoalesceSelf(String tableName, String fieldName,
									String aliasName) {
			addIfNullPair(this.tableName, tableName, this.tableName,
					fieldName, aliasName);
		}

		/**
		 * defaultValue is inserted as raw SQL, so text defaults must already be quoted, for
		 * example "''" or "0".
		 */
		public void addIfNullDefault(String tableName, String fieldName,
									 String defaultValue, String aliasName) {
			columnList.add(new Column(null, "IfNull("
					.concat(qualify(tableName, fieldName)).concat(",")
					.concat(defaultValue).concat(")"), aliasName));
		}

		public void addIfNullPair(String tableName1, String fieldName1,
								  String tableName2, String fieldName2, String aliasName) {
			columnList.add(new Column(null, "IfNull("
					.concat(qualify(tableName1, fieldName1)).concat(",")
					.concat(qualify(tableName2, fieldName2)).concat(")"),
					aliasName));
		}

		/**
		 * Keeps the original column name as the alias, so cursor readers find it under the same
		 * name.
		 */
		public void addIfNullSelf(String fieldName, String nullValue) {
			addIfNullDefault(tableName, fieldName, nullValue, fieldName);
		}

		/**
		 * Adds the street, city and the two corner latitude/longitude pairs, each aliased to its
		 * own name.
		 */
		public void addAddressColumns() {
			addColumn("Street");
			addColumn("City");
			addColumn("dbl_NE_Latitude");
			addColumn("dbl_NE_Longitude");
			addColumn("dbl_SW_Latitude");
			addColumn("dbl_SW_Longitude");
		}

		public void addRaw(String expression, String aliasName) {
			columnList.add(new Column(null, expression, aliasName));
		}

		public void addRawBuilder(StringBuilder expression, String aliasName) {
			addRaw(expression.toString(), aliasName);
		}

		public void addDateColumns() {
			addDateColumnsFor("");
		}

		public void addDateColumnsFor(String postfix) {
			addDateParts(tableName, postfix);
		}

		/**
		 * Add date part SQL segments to the query, with aliases that use the same
		 * postfix as source columns
		 */
		public void addDateParts(String table, String postfix) {
			// With postfix "Due" and table T this adds T.YearDue AS YearDue, T.MonthDue AS
			// MonthDue and T.DayDue AS DayDue.
			addTableColumn(table, "Year".concat(postfix), "Year".concat(postfix));
			addTableColumn(table, "Month".concat(postfix), "Month".concat(postfix));
			addTableColumn(table, "Day".concat(postfix), "Day".concat(postfix));
		}

		// *********************
		// ** Output methods **
		// *********************

		public String[] toArray() {
			// One "expr AS alias" string per column, in the order they were added, ready for
			// SQLiteDatabase.query.
			List strings = new ArrayList();

			for (Object item : columnList)
				strings.add(item.toString());

			return toStringArray(strings);
		}

		public String toString() {
			// Produces the comma-separated select list.
			StringBuilder sbColumnName = new StringBuilder();

			for (Object objCN : columnList)
				sbColumnName.append(", ").append(objCN.toString());

			// substring(1) drops only the leading comma, so the text starts with a space; an empty
			// list makes substring throw.
			return sbColumnName.substring(1).toString();
		}
	}

	public static class OrderBuilder {
		private String tableName;
		private boolean order;
		/**
		 * Despite its name, this holds the direction suffix: "" for ascending or " DESC".
		 */
		private String collate;
		private List orderList;

		public OrderBuilder(String tableName, boolean order) {
			this.tableName = tableName;
			this.order = order;
			collate = directionSuffix(order);
			orderList = new ArrayList();
		}

		/**
		 * One ORDER BY term: an optional table prefix, the field name and the direction suffix.
		 */
		private class OrderItem {
			protected String prefix;
			private String tableName;
			private String fieldName;
			private String collate;
			/**
			 * When true, the term gets COLLATE LOCALIZED; only addSimpleOrder sets it.
			 */
			private boolean unLocalized = false;

			public OrderItem(String tableName, String fieldName, String collate) {
				this.tableName = tableName;
				prefix = !StringUtils.isEmpty(tableName) ? tableName.concat(".") : "";
				this.fieldName = fieldName;
				this.collate = collate;
			}

			public OrderItem(String tableName, String fieldName, String collate, boolean unLocalized) {
				this(tableName, fieldName, collate);
				this.unLocalized = unLocalized;
			}

			/**
			 * For example, "P.Name DESC"; with the flag set it becomes "P.Name COLLATE LOCALIZED
			 * DESC", or ends in a trailing space when ascending.
			 */
			public String toString() {
				StringBuilder stringBuilder = new StringBuilder();

				stringBuilder.append(prefix).append(fieldName);
				if (unLocalized) stringBuilder.append(" COLLATE LOCALIZED ");
				stringBuilder.append(collate);

				return stringBuilder.toString();
			}
		}

		/**
		 * Expands to three terms for the Year, Month and Day columns with a shared postfix; a null
		 * postfix means none.
		 */
		private class DateOrder extends OrderItem {
			private String postfix;

			public DateOrder(String tableName, String postfix, String collate) {
				super(tableName, null, collate);

				if (postfix == null)
					this.postfix = "";
				else
					this.postfix = postfix;
			}

			/**
			 * Each of the three parts carries the same direction, so the dates sort as a whole in
			 * one direction.
			 */
			public String toString() {
				StringBuilder str = new StringBuilder();

                str.append(prefix).append("Year").append(postfix).append(collate)
                   .append(",").append(prefix).append("Month").append(postfix).append(collate)
                   .append(",").append(prefix).append("Day").append(postfix).append(collate);

				return str.toString();
			}
		}

		/**
		 * Free SQL order text; no table prefix is added, only the direction suffix.
		 */
		private class RawOrder extends OrderItem {
			private String rawOrder;

			public RawOrder(String rawOrder, String collate) {
				super(null, null, collate);
				this.rawOrder = rawOrder;
			}

			public String toString() {
				return rawOrder.concat(collate);
			}
		}

		/**
		 * Orders by name parts, each with COLLATE LOCALIZED, in first-then-last or last-then-first
		 * order.
		 */
		private class NameOrder extends OrderItem {
			private boolean firstLast;
			private boolean middleName;

			public NameOrder(String tableName, boolean firstLast, boolean middleName, String collate) {
				super(tableName, null, collate);

				this.firstLast = firstLast;
				this.middleName = middleName;
			}

			/**
			 * For P, first-last order with middle name, ascending, the result is "P.FirstName
			 * COLLATE LOCALIZED ,P.MiddleName COLLATE LOCALIZED ,P.LastName COLLATE LOCALIZED ".
			 */
			public String toString() {
				StringBuilder stringBuilder = new StringBuilder();

				if (firstLast) {
					stringBuilder.append(prefix).append("FirstName").append(" COLLATE LOCALIZED ").append(collate).append(",");
					if (middleName)
						stringBuilder.append(prefix).append("MiddleName").append(" COLLATE LOCALIZED ").append(collate).append(",");
					stringBuilder.append(prefix).append("LastName");
				} else {
					stringBuilder.append(prefix).append("LastName").append(" COLLATE LOCALIZED ").append(collate).append(",");
					if (middleName)
						stringBuilder.append(prefix).append("MiddleName").append(" COLLATE LOCALIZED ").append(collate).append(",");
					stringBuilder.append(prefix).append("FirstName");
				}
				stringBuilder.append(" COLLATE LOCALIZED ").append(collate);

				return stringBuilder.toString();
			}
		}

		/**
		 * true means ascending, which SQL expresses with no keyword; false gives " DESC".
		 */
		private static String directionSuffix(boolean order) {
			return order ? "" : " DESC";
		}

		public void addDefaultOrder(String collate) {
			addOrder(tableName, collate);
		}

		/**
		 * The second parameter is the field name; the builder's own direction is applied.
		 */
		public void addOrder(String tableName, String collate) {
			orderList.add(new OrderItem(tableName, collate, this.collate));
		}

		/**
		 * Like addOrder but with its own direction instead of the builder's.
		 */
		public void addOrderDirection(String tableName, String collate,
									  boolean order) {
			orderList.add(new OrderItem(tableName, collate, directionSuffix(order)));
		}

		public void addOrderOn(String collate, boolean order) {
			orderList.add(new OrderItem(tableName, collate, directionSuffix(order)));
		}

		public void addEmptyOrder() {
			addOrderSuffix("");
		}

		/**
		 * Date-part ordering on the builder's table using the given column postfix.
		 */
		public void addOrderSuffix(String postfix) {
			addPrefixedOrder(tableName, postfix);
		}

		public void addPrefixedOrder(String prefix, String postfix) {
			orderList.add(new DateOrder(prefix, postfix, collate));
		}

		/**
		 * The preference is inverted: last-name-first users get the LastName term first.
		 */
		public void addNameOrder(Context context, String tableName, boolean middleName) {
			orderList.add(new NameOrder(tableName, !isLastNameFirst(context), middleName, collate));
		}

		public void addDefaultNameOrder(Context context, boolean middleName) {
			addNameOrder(context, tableName, middleName);
		}

		public void addFirstLastOrder(boolean middleName) {
			orderList.add(new NameOrder(tableName, true, middleName, collate));
		}

		public void addLastFirstOrder(boolean middleName) {
			orderList.add(new NameOrder(tableName, false, middleName, collate));
		}

		public void addRawOrder(String rawOrder) {
			orderList.add(new RawOrder(rawOrder, collate));
		}

		/**
		 * Same as addOrder, except that this term uses localized collation.
		 */
		public void addSimpleOrder(String tableName, String collate) {
			orderList.add(new OrderItem(tableName, collate, this.collate, true));
		}

		/**
		 * Joins the terms with commas in the order added; an empty builder gives "", which SQLite
		 * accepts as no ordering.
		 */
		public String toString() {
			StringBuilder sbOrder = new StringBuilder();

			for (Object orderItem : orderList)
				sbOrder.append(",").append(orderItem.toString());

			if (sbOrder.length() == 0) {
				return "";
			}
			return sbOrder.substring(1).toString();
		}
	}

	/**
	 * Only the table's own rows are returned, with no extra entries, ordered by Name.
	 */
	public Cursor queryGroupList(String table, String postField, String templateUnion) {
		return queryGroups(table, false, false, false, false, StringIds.caption_all_group,
				postField, templateUnion);
	}

	/**
	 * Returns the first matching _id, or 0 when nothing matches, rather than a count; callers only
	 * test it against 0.
	 */
	protected long countMatching(String table, String where, List args) {
		return firstIdWhere(table, where, toStringArray(args));
	}

	public Cursor queryColumnsList(String table, String[] columns, String selection, List selectionArgs,
								   String groupBy, String having, String orderBy) {
		return queryColumns(table, columns, selection, toStringArray(selectionArgs), groupBy, having, orderBy);
	}

	protected String trimOrNull(String value) {
		if (StringUtils.isEmpty(value))
			return null;

		return value.trim();
	}

	public Cursor queryDistinctGroupList(String table) {
		return queryDistinctGroupsFor(table, true);
	}

	/**
	 * Reads _id with LIMIT 1; 0 means no row or a closed database.
	 */
	protected long firstIdWhere(String table, String where, String[] args) {
		return firstLongOrZero(queryDbWith(false, table, new String[]{"_id"}, where, args, null, null, null, "1"));
	}

	public Cursor queryColumns(String table, String[] columns, String selection, String[] selectionArgs,
							   String groupBy, String having, String orderBy) {
		return queryTable(db, table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	/**
	 * Adds the none row (id 0) and the row that buildSelect labels with idGroup 3 (id -2) before
	 * the table rows.
	 */
	protected Cursor queryGroupsWithNone(String table, int allResId, int noneResId, int groupResId) {
		return queryGroupsWith(table, true, allResId, noneResId, groupResId, "", "");
	}

	public Cursor queryDbWith(boolean distinct, String table, String[] columns, String selection,
							  String[] selectionArgs, String groupBy, String having, String orderBy,
							  String limit) {
		return queryDb(db, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	protected String fullNameSqlFor(String table) {
		return fullNameSql(context, table);
	}

	public Cursor queryDistinctGroupsFor(String table, boolean noneEntry) {
		return queryDistinctGroups(table, noneEntry, "", "");
	}

	/**
	 * Row order follows idGroup: none (1), table rows (2), then the idGroup 3 row; Name breaks
	 * ties inside each.
	 */
	protected Cursor queryGroupsWith(String table, boolean noneEntry, int allResId, int noneResId,
									 int groupResId, String postField, String templateUnion) {
		String select = buildSelect(table, false, true, noneEntry, false, allResId, noneResId,
				groupResId, postField, templateUnion);

		StringBuilder sql = new StringBuilder(select);
		sql.append(" ORDER BY ").append("idGroup").append(",").append("Name");

		return rawQueryArgs(sql.toString(), new String[]{});
	}

	public Cursor rawQuery(String stringQuery) {
		return rawQueryArgs(stringQuery, null);
	}

	protected String shortNameSqlFor(String table) {
		return shortNameSql(context, table);
	}

	public Cursor queryDistinctGroups(String table, boolean noneEntry, String postField, String templateUnion) {
		return queryGroups(table, false, true, noneEntry, false, StringIds.caption_all_group,
				postField, templateUnion);
	}

	public Cursor rawQueryList(String query, List selectionArgs) {
		return rawQueryArgs(query, toStringArray(selectionArgs));
	}

	/**
	 * Empty selection, order and limit strings are ignored by SQLite's query builder, so all rows
	 * are returned, positioned on the first row.
	 */
	public Cursor securityCursor() {
		return queryFirstRows("security", new String[]{"Password", "Salt"}, "", new String[]{}, "", "");
	}

	/**
	 * Runs a raw query on the database.
	 * 
	 * @param selectionArgs
	 *            Values bound to the ?s in the query, as Strings.
	 * @return A Cursor positioned before the first entry, or null
	 *         when the database is not open.
	 * @see Cursor
	 */
	public Cursor rawQueryArgs(String query, String[] selectionArgs) {
		return rawQueryIfOpen(db, query, selectionArgs);
	}

	/**
	 * The sixth argument is placed in the ORDER BY slot, and the cursor is moved to its first row
	 * before being returned, so callers can read it at once when it is not empty.
	 */
	protected Cursor queryFirst(SQLiteDatabase db, String table, String[] columns,
								String selection, String[] selectionArgs, String groupBy, String limit) {
		Cursor c = db.query(false, table, columns, selection, selectionArgs, null, null, groupBy, limit);
		if (c != null)
			c.moveToFirst();

		return c;
	}

	/**
	 * Needs API 25 (Android 7.1), where dynamic shortcuts exist; the shortcut id is the row id as
	 * a string. Failures are reported, not thrown.
	 */
	protected void removeShortcut(long id) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				ShortcutManager shortcutManager =
						context.getSystemService(ShortcutManager.class);
				shortcutManager.removeDynamicShortcuts(Arrays.asList(String.valueOf(id)));

				// When the remaining shortcuts still fill the per-activity limit, the subclass
				// rebuilds the shortcut set.
				if((shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size()) ==
						shortcutManager.getMaxShortcutCountPerActivity())
					refreshShortcuts();
			}
		} catch (Exception e) {
            AppMessenger.reportException(e, context);
        }
	}

	/**
	 * db.insert returns -1 on failure; only a real new row id triggers a backup.
	 */
	protected long insertRow(SQLiteDatabase db, String table, ContentValues values) {
		long returnValue = db.insert(table, null, values);
		if (returnValue != -1)
			scheduleBackup();

		return returnValue;
	}

	protected Cursor queryById(String table, StringBuilder sql, long id) {
		return queryByIdText(table, sql, String.valueOf(id));
	}

	/**
	 * Clearing first keeps at most one reset row, so resetCursor always reads the current one.
	 */
	public void saveResetData(String password, String salt) {
		clearDatareset();

		ContentValues values = new ContentValues();

		values.put("Password", password);
		values.put("Salt", salt);

		insertRecord("datareset", values);
	}

	/**
	 * Méthode de base pour les autres méthodes d'insertion.
	 * 
	 * @param table
	 *            Nom de la table
	 * @param values
	 *            les informations à insérer
	 * 
	 * @return la valeur de retour est l'Id du nouvel article ou -1
	 *         en cas de d'erreur d'insertion
	 */
	protected long insertRecord(String table, ContentValues values) {
		return insertRow(db, table, values);
	}

	/**
	 * Appends the WHERE to the caller's builder, so the same builder can't be reused for a second
	 * query.
	 */
	protected Cursor queryByIdText(String table, StringBuilder sql, String id) {
		sql.append(" WHERE ").append(table).append(".")
				.append("_id").append("=?");

		return rawQueryFirst(sql.toString(), new String[]{id});
	}

	/**
	 * Reads fieldName from the row whose _id equals intTrigger and returns 0 when there is none;
	 * nothing is written.
	 */
	protected int updateInt(String table, String fieldName, long intTrigger, int value) {
		String where = "_id".concat("=?");
		String[] whereArgs = new String[]{String.valueOf(intTrigger)};
		return updateCount(table, fieldName, where, whereArgs, value);
	}

	public void saveSecurity(String password, String salt) {
		clearSecurity();

		ContentValues values = new ContentValues();

		values.put("Password", password);
		values.put("Salt", salt);

		insertRecord("security", values);
	}

	protected Cursor queryListArgs(String queryString, List selectorArgs) {
		return rawQueryFirst(queryString, toStringArray(selectorArgs));
	}

	protected int updateRowsCount(String table, String fieldName, String where, String[] whereArgs) {
		return updateCount(table, fieldName, where, whereArgs, 0);
	}

	/**
	 * Returns false at once when contacts permission is granted; otherwise it reports whether any
	 * row has a non-null IdContact.
	 */
	protected boolean hasLinkedContacts(Context context, SQLiteDatabase db, String table) {
	    if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS))
            return false;

	    boolean result = false;
	    Cursor cursor = null;
	    
		try {
			StringBuilder where = new StringBuilder();

	        where.append(" Not ").append("IdContact").append(" Is null ");
	        cursor = db.query(table, new String[] {"_id"}, where.toString(), null, null, null, null, "1");
	        result = (cursor != null && cursor.moveToFirst()); 
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
		} finally {
			if (cursor != null) cursor.close();
		}

		return result;
    }

	/**
	 * Like rawQueryArgs, but the cursor is already on its first row when there is one.
	 */
	protected Cursor rawQueryFirst(String queryString, String[] selectorArgs) {
		Cursor c = rawQueryArgs(queryString, selectorArgs);
		if (c != null)
			c.moveToFirst();

		return c;
	}

	protected int updateCount(String table, String fieldName, String where, String[] whereArgs, int defaultValue) {
		return countInt(table, fieldName, where, whereArgs, null, null, defaultValue);
	}

	/**
	 * A closed database also reads as empty, because countRaw gives 0 for a null cursor.
	 */
	public boolean isTableEmpty(String table) {
		return (countRaw("SELECT Count(*) FROM ".concat(table), null) == 0);
	}

	protected Cursor queryByRowId(String table, String[] columns, long intRowId) {
		return queryByColumnId(table, columns, "_id", intRowId);
	}

	/**
	 * groupBy and having are forwarded into the ORDER BY and LIMIT slots of queryDbWith; the first
	 * row's value is read as an int, with defaultValue when there is none.
	 */
	protected int countInt(String table, String fieldName, String where, String[] whereArgs,
						   String groupBy, String having, int defaultValue) {
		return firstIntOr(queryDbWith(false, table, new String[]{fieldName}, where, whereArgs, null, null,
				groupBy, having), defaultValue);
	}

	/**
	 * Fills IdContact for rows that lack it by looking up a contact from the Email and/or
	 * PhoneMobile columns; the table is skipped when it has neither column.
	 */
	protected boolean linkContacts(Context context, SQLiteDatabase db, String table) {
		Cursor c = null;
		boolean result = false;
		
		try {
			boolean hasEmailField = false;
			boolean hasMobileField = false;

            c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Column 1 of table_info holds the column name.
                        String columnName = c.getString(1);
                        if ("Email".equals(columnName))
                            hasEmailField = true;
                        else if ("PhoneMobile".equals(columnName))
                            hasMobileField = true;
                    } while (c.moveToNext());
                }
                // Closed and cleared right away so c can hold the second cursor and the finally
                // block closes only that one.
                c.close(); c = null;
            }
            
            if (hasEmailField || hasMobileField) {
	            StringBuilder where = new StringBuilder();
	
                where.append("IdContact").append(" Is null ");
                ColumnList columnList = new ColumnList(table);
                columnList.addColumn("_id");
                
                if (hasEmailField)
                    columnList.addColumn("Email");

                if (hasMobileField)
                    columnList.addColumn("PhoneMobile");
                c = db.query(table, columnList.toArray(), where.toString(), null, null, null, null);
                if (c != null && c.moveToFirst()) {
	                int idxId = c.getColumnIndex("_id");
	                int idxEmail = hasEmailField ? c.getColumnIndex("Email") : -1;
	                int idxMobile = hasMobileField ? c.getColumnIndex("PhoneMobile") : -1;

                    do {
	                    // Columns the table lacks pass null, so the lookup works with just one of
	                    // the two fields.
	                    String uriContact = ImportPreferenceBase
                               .getContactUri(context, 
		                                      idxEmail != -1 ? c.getString(idxEmail) : null, 
                                              idxMobile != -1 ? c.getString(idxMobile) : null);
	                    ContentValues values = new ContentValues();
                       if (uriContact == null)
		                   values.putNull("IdContact");
                       else
	                       values.put("IdContact", uriContact);

	                   // Writes through the static helper, so no backup is scheduled during
	                   // linking.
	                   updateById(db, table, values, c.getLong(idxId));
                    } while (c.moveToNext());
                    
                    // True once at least one unlinked row was processed, even if no contact was
                    // found for it.
                    result = true;
                }
            }
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
		} finally {
			if (c != null) c.close();
		}
		
		return result;
	}

	/**
	 * Drops the first four characters only when at least five are present; "ABCD123" becomes
	 * "123", while null or shorter text is returned unchanged.
	 */
	protected String stripPrefix(String cardId) {
        return cardId == null || cardId.length() < 5 ? cardId :
                cardId.substring(4);
    }

	protected Cursor queryByColumnId(String table, String[] columns, String columnName, long longId) {
		return queryByColumn(table, columns, columnName, String.valueOf(longId), null, null);
	}

	protected int countWithList(String query, List selectorArgs) {
		return countRaw(query, toStringArray(selectorArgs));
	}

	protected boolean updateValues(String table, long longId, String sName) {
		return updateIdRow(table, nameValues(sName), longId);
	}

	/**
	 * Removes the first four characters in place, so " AND x=?" becomes " x=?"; builders shorter
	 * than five characters are left as they are.
	 */
	protected StringBuilder trimBuilder(StringBuilder buffer) {
		if (buffer != null && buffer.length()>=5)
			buffer.delete(0, 4);

		return buffer;
	}

	/**
	 * Reads the first int of a raw query, giving 0 when there is no row or the database is closed.
	 */
	protected int countRaw(String queryString, String[] selectorArgs) {
		return firstIntOrZero(rawQueryArgs(queryString, selectorArgs));
	}

	public boolean updateGroup(String table, String idsList, long groupId) {
		  return updateGroupIds(table, idsList, groupId, "idGroup");
	}

	protected Cursor queryList(String table, String[] columns, String selection,
								   List selectionArgs, String orderBy, String limit) {
		return queryFirstRows(table, columns, selection, toStringArray(selectionArgs), orderBy, limit);
	}

	/**
	 * idsList is spliced into the SQL as a comma list, so "3,7" gives "UPDATE T Set idGroup=5
	 * Where _id IN (3,7)"; this path does not schedule a backup.
	 */
	public boolean updateGroupIds(String table, String idsList, long groupId, String field) {
		boolean result = false;

		try {
			// An empty id list runs no SQL and returns false.
			if (idsList.length() > 0) {
		        db.execSQL("UPDATE " + table + " Set " + field + "=" + groupId + " Where _id IN (" + idsList + ")");
		        result = true;
			}
		} catch (SQLException e) {
			AppMessenger.reportException(e, context);
		}

		return result;
	}

	/**
	 * Instance form of queryFirst on this adapter's connection; groupBy is used as the ORDER BY.
	 */
	protected Cursor queryFirstRows(String table,
									String[] columns, String selection,
									String[] selectionArgs, String groupBy, String limit) {
		return queryFirst(db, table, columns, selection, selectionArgs, groupBy, limit);
	}

	/**
	 * Wraps the date and selector code in a DateChange and returns the arguments that rangeWhere's
	 * matching clause binds.
	 */
	public String[] sqlArgsFor(SimpleDate date, int type) {
		return argsFor(new DateUtils.DateChange(date, type));
	}

	protected long firstIdOf(String table, String column, long preferId) {
		return firstIdWhereId(table, column, preferId, 0);
	}

	/**
	 * Needs contacts permission; it links missing contacts first so newly linked rows also get
	 * thumbnails.
	 */
	protected boolean linkThumbnails(Context context, SQLiteDatabase db, String table) {
	    boolean result = false;
	    
	    if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
		    // The result of linking is ignored; only the thumbnail pass decides the return value.
		    linkContacts(context, db, table);
		        
	        Cursor c = null;
	        
	    	try {
				StringBuilder where = new StringBuilder();
				
		        where.append(" Not ").append("IdContact").append(" Is null ");
	        	ColumnList columnList = new ColumnList(table);
		        columnList.addColumn("_id");
	        	columnList.addColumn("IdContact");
		        c = db.query(table, columnList.toArray(), where.toString(), null, null, null, null);
		        if (c != null && c.moveToFirst()) {
	                int idxId = c.getColumnIndex("_id");
		        	int idxIdContact = c.getColumnIndex("IdContact");
		        	
		            do {
		            	ContentValues values = new ContentValues();
				        // A null thumbnail URI clears the stored value instead of keeping an old
				        // one.
				        Uri uriContact = ButtonContact.queryThumbnailUri(context,
				        		AppUtils.parseUriSafe(c.getString(idxIdContact)));
				        
		                if (uriContact == null)
		                	values.put("thumbnailUri", (String)null);
		                else
			                values.put("thumbnailUri", uriContact.toString());

		            	updateById(db, table, values, c.getLong(idxId));
		            } while (c.moveToNext());
		            
		            result = true;
	        	}
		    } catch (Exception e) {
		    	AppMessenger.reportException(e, context);
			} finally {
				if (c != null) c.close();
			}
	    }
		
	    return result;
    }

	// the cases are the date selector type codes
	public String[] argsFor(DateUtils.DateChange dateChange) {
		// Each case returns its values in the same order that the same case of rangeWhere places
		// its placeholders; the two switches must be changed together.
		switch (dateChange.type) {
			// Three values: year, month and day, for dayMatch.
			case 0:
				return dateArgsShort(dateChange.from);
			// Two values for the Year=? AND Month=? clause.
			case 1:
				return new String[]{
						AppUtils.integerToString(dateChange.from.year),
						AppUtils.integerToString(dateChange.from.month)
				};
			// Codes 2, 3 and 8 differ only in the month offset used for the start bound: -2, -5 or
			// -1.
			case 2:
				return argsForRange(-2, dateChange.from);
			case 3:
				return argsForRange(-5, dateChange.from);
			case 4:
				return new String[]{
						AppUtils.integerToString(dateChange.from.year)
				};
			// Binds the first placeholder to getSchoolYear() and the second to the following year.
			case 5:
				int schoolYear = dateChange.from.getSchoolYear();
				return new String[]{
						AppUtils.integerToString(schoolYear),
						AppUtils.integerToString(schoolYear + 1)
				};
			// Twelve values, six for each of the two date bounds of dateBetweenSql.
			case 6:
				return periodArgs(dateChange.from);
			case 8:
				return argsForRange(-1, dateChange.from);
			// Binds schoolYear-1, schoolYear+1 and schoolYear to the three Year placeholders of
			// rangeWhere case 9, in that order.
			case 9:
				schoolYear = dateChange.from.getSchoolYear();
				return new String[]{
						AppUtils.integerToString(schoolYear - 1),
						AppUtils.integerToString(schoolYear + 1),
						AppUtils.integerToString(schoolYear)
				};
			// Three values for monthRangeOrEqualSql.
			case 10:
			case 11:
				return dateArgsCompare(dateChange.from);
			// Only set bounds add values, matching rangeWhere, which omits the clause of an unset
			// bound; with both unset the array is empty.
			case 101:
			case 102:
				List args = new ArrayList();
				if (!dateChange.from.isUnset())
					addAllArray(args, dateArgs(dateChange.from));
				if (!dateChange.to.isUnset())
					addAllArray(args, dateArgs(dateChange.to));

				return toStringArray(args);
		}

		// Codes outside the switch, such as 7, give null, which query calls accept as no
		// arguments.
		return null;
	}

	/**
	 * Looks up column in the row whose _id equals preferId, falling back to defaultId.
	 */
	protected long firstIdWhereId(String table, String column, long preferId, long defaultId) {
		return firstIdOr(table, column, "_id".concat("=?"), new String[]{
                String.valueOf(preferId)}, defaultId);
	}

	/**
	 * Checks sqlite_master for a table entry with this exact name.
	 */
	protected boolean tableExists(SQLiteDatabase db, String table) {
		Cursor cr = null;
        try {
        	cr = db.query("sqlite_master", new String[]{"name"}, "type=? AND name=?"
					, new String[]{"table", table}, "", "", "", "1");
					
			return (cr != null && cr.getCount()>0);
        } finally {
            if (cr != null)
                cr.close();
        }
	}

	/**
	 * Moves a copy of when by typeRange months for the start bound, so when itself is not changed.
	 */
	public String[] argsForRange(int typeRange, SimpleDate when) {
		SimpleDate start = when.copy();
		start.addMonths(typeRange);

		return rangeArgs(start, when);
	}

	protected long firstIdInList(String table, String column, String where, List args) {
		return firstIdInListOr(table, column, where, args, 0);
	}

	protected long firstIdInListOr(String table, String column, String where, List args,
								   long defaultId) {

		return firstIdOr(table, column, where, toStringArray(args), defaultId);
	}

	/**
	 * Group-selection arguments come first, then the non-null extra values in order.
	 */
	protected String[] argsWithFilter(String fieldFilter, GroupSelection selection,
									  String... extraArgs) {
		List args = new ArrayList();
		if (selection != null)
			selection.addSelectionArgs(args);

		for (String arg : extraArgs)
			if (arg != null)
				args.add(arg);

		return toStringArray(args);
	}

	protected long firstIdWhereArgs(String table, String column, String where, String[] args) {
		return firstIdOr(table, column, where, args, 0);
	}

	protected String[] argsVarargs(String fieldFilter, String... extraArgs) {
		return argsWithFilter(fieldFilter, null, extraArgs);
	}

	/**
	 * Reads one column of the first matching row as a long, with defaultId when there is no row.
	 */
	protected long firstIdOr(String table, String column, String where, String[] args, long defaultId) {
		return firstLongOr(queryDbWith(false, table, new String[]{column}, where, args, null, null, null, "1"), defaultId);
	}

	/**
	 * Builds a UNION ALL of the table's rows and optional extra rows with columns _id, Name,
	 * Caption and idGroup. The extra rows are all (id -2, idGroup 0), none (id 0, idGroup 1), an
	 * idGroup 3 row (id -2) and current (id -3, idGroup 4). Sorting by idGroup places them around
	 * the table rows, which have idGroup 2.
	 */
	protected String buildSelect(String table, boolean allEntry,
								 boolean distinctGroup, boolean noneEntry, boolean currentGroup,
								 int allCaption, int noneCaption, int currentGroupCaption, String postField,
								 String templateUnion) {
		StringBuilder stringBuilder = new StringBuilder("SELECT ");

		// postField is appended after idGroup in the first SELECT, so templateUnion must add the
		// same number of columns to each extra row, for example ", Color" with ", NULL".
		stringBuilder.append("_id").append(",").append("Name").append(",")
						.append("Name").append(" AS ").append("Caption").append(",")
						.append(" 2 AS ").append("idGroup").append(postField)
				.append(" FROM ").append(table);

		// ajoute option tous
		if (allEntry)
			stringBuilder.append(" UNION ALL SELECT ")
			.append(-2).append(", ")
			.append(" '").append(escapedString(context, StringIds.caption_all_group)).append("',")
			.append(" '").append(escapedString(context, allCaption)).append("',")
			.append(" 0 ").append(templateUnion);

		// ajoute valeur 0
		if (noneEntry)
			stringBuilder
					.append(" UNION ALL SELECT ")
					.append("0, ")
					.append(" '").append(escapedString(context, noneCaption)).append("',")
					.append(" '").append(escapedString(context, noneCaption)).append("',")
					.append(" 1 ").append(templateUnion);

		// This row reuses id -2 and takes its text from currentGroupCaption.
		if (distinctGroup)
			stringBuilder
					.append(" UNION ALL SELECT ")
					.append(-2).append(", ")
					.append(" '").append(escapedString(context, currentGroupCaption)).append("',")
					.append(" '").append(escapedString(context, currentGroupCaption)).append("',")
					.append(" 3 ").append(templateUnion);

		// option données courantes
		if (currentGroup)
			stringBuilder
					.append(" UNION ALL SELECT ")
					.append(-3).append(", ")
					.append(" '").append(escapedString(context, StringIds.caption_current_group)).append("',")
					.append(" '").append(escapedString(context, StringIds.caption_current_group)).append("',")
					.append(" 4 ").append(templateUnion);

		// Captions are put inside quotes after escapedString has doubled any single quotes.
		return stringBuilder.toString();
	}

	protected boolean updateIdRow(String table, ContentValues values, long intIdTrigger) {
		return updateWhere(table, values, "_id", intIdTrigger);
	}

	protected long firstIdInArgs(String table, List args) {
		return firstIdArgs(table, toStringArray(args));
	}

	/**
	 * Full group list ordered by idGroup and then by Name.
	 */
	protected Cursor queryBuild(String table, boolean allEntry,
								boolean distinctGroup, boolean noneEntry, boolean currentGroup,
								int allCaption, int noneCaption, int currentGroupCaption, String postField,
								String templateUnion) {
		String select = buildSelect(table, allEntry, distinctGroup, noneEntry, currentGroup,
				allCaption, noneCaption, currentGroupCaption, postField, templateUnion);

		StringBuilder sql = new StringBuilder(select);
		sql.append(" ORDER BY ").append("idGroup").append(",").append("Name");

		return rawQueryArgs(sql.toString(), new String[]{});
	}

	protected boolean updateWhere(String table, ContentValues values, String idFieldName, long id) {
		String where = new StringBuilder(idFieldName).append("=?").toString();
		return updateWhereArgs(table, values, where, AppUtils.longToString(id));
	}

	public String periodLabel(String table, SimpleDate when, int typePeriod) {
		return periodLabelFor(table, "", when, typePeriod);
	}

	/**
	 * The first parameter is the complete SQL text, as pickId supplies; it is run raw and column 0
	 * of the first row is read as a long.
	 */
	protected long firstIdArgs(String table, String[] args) {
		return firstLongOrZero(rawQueryArgs(table, args));
	}

	protected boolean updateInList(String table, ContentValues values, String where, List whereArgs) {
		return updateWhereArgs(table, values, where, toStringArray(whereArgs));
	}

	public String rangeLabel(String table, DateUtils.DateChange dateChange) {
		return rangeWhere(table, "", dateChange);
	}

	/**
	 * Shared write path for the instance updates; only an update that changed rows schedules a
	 * backup.
	 */
	protected boolean updateWhereArgs(String table, ContentValues values, String where, String... args) {
		boolean result = updateRows(db, table, values, where, args);
		if (result)
			scheduleBackup();

		return result;
	}

	public String periodLabelFor(String table, String fieldModifier, SimpleDate when, int typePeriod) {
		return rangeWhere(table, fieldModifier, new DateUtils.DateChange(when, typePeriod));
	}

	/**
	 * Reconstruit une table
	 * 
	 * @param table
	 *            Nom de la table
	 * @param declareTab
	 *            Contenu de la table
	 */
	protected void rebuildTable(SQLiteDatabase db, String table, String cols, String selectedCols, String declareTab) {
		// Rebuilds a table through a temporary copy: drop any old tmp, create tmp, copy the rows,
		// drop the original and rename tmp. The order matters, because the rows must be copied
		// before the original is dropped.
		dropTable(db, "tmp");

		// semblable à alter table table add field
		db.execSQL(" Create table tmp " + declareTab);

		// cols and selectedCols must list the same number of columns in matching order, since
		// SQLite pairs them by position.
		db.execSQL("INSERT INTO tmp (" + selectedCols + ") "
				+" SELECT " + cols + " FROM " + table);

		db.execSQL("  DROP TABLE " + table);

		db.execSQL(" ALTER TABLE tmp"
				+" RENAME TO " + table);
	}

	// the cases are the date selector type codes
	public String rangeWhere(String table, String fieldModifier, DateUtils.DateChange dateChange) {
		// Returns a fragment starting with " AND ", or "" for unknown codes, that fits the
		// arguments argsFor builds for the same code.
		StringBuilder where = new StringBuilder();
		switch (dateChange.type) {
			case 0:
				where.append(" AND ")
						.append(dayMatch(table, fieldModifier));
				break;
			case 1:
				where.append(" AND ")
						.append(table).append(".")
						.append("Year").append(fieldModifier).append("=?")
						.append(" AND ")
						.append(table).append(".")
						.append("Month").append(fieldModifier).append("=?");
				break;
			case 2:
				where.append(periodWhereFor(table, fieldModifier, -2, dateChange.from));
				break;
			case 3:
				where.append(periodWhereFor(table, fieldModifier, -5, dateChange.from));
				break;
			case 6:
				where.append(" AND ").append(dateBetweenSql(table, fieldModifier));
				break;
			case 4:
				where.append(" AND ")
						.append(table).append(".")
						.append("Year").append(fieldModifier).append("=?");
				break;
			case 5:
				where.append(" AND ((")
						.append(table).append(".")
						.append("Year").append(fieldModifier).append("=?")
						.append(" AND ")
						.append(table).append(".")
						.append("Month").append(fieldModifier).append(">=8")
						.append("  ) OR (")
						.append(table).append(".")
						.append("Year").append(fieldModifier).append("=?")
						.append(" AND ")
						.append(table).append(".")
						.append("Month").append(fieldModifier).append("<8")
						.append("       ))");
				break;
			case 8:
				where.append(periodWhereFor(table, fieldModifier, -1, dateChange.from));
				break;
			case 9:
				where.append(" AND ((")
						.append(table).append(".")
						.append("Year").append(fieldModifier).append("=?")
						.append(" AND ")
						.append(table).append(".")
						.append("Month").append(fieldModifier).append(">=8")
						.append("  ) OR (")
						.append(table).append(".")
						.append("Year").append(fieldModifier).append("=?")
						.append(" AND ")
						.append(table).append(".")
						.append("Month").append(fieldModifier).append("<8")
						.append("  ) OR (")
						.append(table).append(".")
						.append("Year").append(fieldModifier).append("=?")
						.append("       ))");
				break;
			// Codes 101 and 102 build the same clause; each unset bound is simply left out.
			case 101:
				if (!dateChange.from.isUnset())
					where.append(" AND ").append(greaterOrEqualSql(table, fieldModifier));
				if (dateChange.to.isUnset())
					break;
				where.append(" AND ").append(lessOrEqualSql(table, fieldModifier));
				break;
			case 102:
				if (!dateChange.from.isUnset())
					where.append(" AND ").append(greaterOrEqualSql(table, fieldModifier));
				if (dateChange.to.isUnset())
					break;
				where.append(" AND ").append(lessOrEqualSql(table, fieldModifier));
				break;
			// Codes 10 and 11 keep rows in or after the given month.
			case 10:
			case 11:
				where.append(" AND ").append(monthRangeOrEqualSql(table, fieldModifier));
				break;
		}

		return where.toString();
	}

	/**
	 * Reads columns from the row with this _id as a string, or null when there is none.
	 */
	protected String selectById(String table, String columns, long longId) {
		return selectWhere(table, columns,"_id".concat("=?"),new String[]{
				String.valueOf(longId)});
	}

	/**
	 * The flag chooses the full-name expression, with middle name, or the short one; the word
	 * order inside each comes from the preference.
	 */
	protected String nameWhere(String table, String nameFilter, boolean lastNameFirst) {
		return searchClause(nameFilter, lastNameFirst ? fullNameSqlFor(table) : shortNameSqlFor(table));
	}

	protected String selectWhere(String table, String columns, String where, String[] whereArgs) {
		return selectWhereOrder(table, columns, where, whereArgs, "");
	}

	/**
	 * Appends a column with ALTER TABLE. The name and type are concatenated into the SQL and
	 * errors propagate to the caller.
	 */
	protected void addColumn(SQLiteDatabase db, String table, String newColumn, String columnType) {
		db.execSQL("ALTER TABLE ".concat(table).concat(" ADD ").concat(newColumn)
				.concat(" ").concat(columnType));
	}

	/**
	 * Matches the whole name with GLOB and adds no wildcards, so it needs an accent- and
	 * case-insensitive full match.
	 */
	protected StringBuilder likeClause(String prefix, String nameFilter, boolean lastNameFirst) {
		String sql = lastNameFirst ? fullNameSqlFor(prefix) : shortNameSqlFor(prefix);
		return new StringBuilder().append(" AND lower(")
								  .append(sql)
								  .append(") GLOB ")
								  .append("'").append(normalizeSearch(nameFilter)).append("' ");
	}

	protected String selectWhereOrder(String table, String columns, String where, String[] whereArgs, String orderBy) {
		return queryFirstStringWith(db, table, columns, where, whereArgs, orderBy);
	}

	protected void addIntColumn(SQLiteDatabase db, String table, String newColumn) {
		addColumnOf(db, table, newColumn, true);
	}

	/**
	 * Accent-insensitive word search on one qualified column.
	 */
	public String nameCondition(String prefix, String nameFilter, String fieldName) {
		return searchClause(nameFilter, prefix
                .concat(".").concat(fieldName));
	}

	/**
	 * Builds the full query that firstIdInArgs runs; Order By Disabled puts the lowest Disabled
	 * value first.
	 */
	protected long pickId(String table, StringBuilder where, List args) {
		return firstIdInArgs("Select _id From " + table + " Where " + where +
				" Order By Disabled Limit 1", args);
	}

	protected void addColumnOf(SQLiteDatabase db, String table, String newColumn, boolean isNull) {
		addColumn(db, table, newColumn, "integer ".concat(isNull ? "null" : "not null"));
	}

	/**
	 * Qualifies the entries of fieldNames in place, so an array passed by the caller is changed;
	 * empty input returns "".
	 */
	public String searchCondition(String prefix, String wordList, String... fieldNames) {
		if (StringUtils.isEmpty(wordList))
			return "";

		for (int i = 0; i < fieldNames.length; i++)
			fieldNames[i] = prefix.concat(".").concat(fieldNames[i]);

		return searchClause(wordList, fieldNames);
	}

	protected void addTextColumn(SQLiteDatabase db, String table, String newColumn) {
		addTextColumnOf(db, table, newColumn, true);
	}

	/**
	 * Permet la duplication des arguments pour deux clauses dans une
	 * même clause WHERE.
	 * 
	 * @param phoneArgs
	 *            Liste des éléments du where
	 */
	public void addAll(List phoneArgs, String... selectionArgs) {
		// Adds the arguments twice in order: a,b gives a,b,a,b, for two clauses that use the same
		// placeholders.
		if (selectionArgs != null) {
			for (String phoneId : selectionArgs)
				phoneArgs.add(phoneId);
			for (String phoneId : selectionArgs)
				phoneArgs.add(phoneId);
		}
	}

	/**
	 * Builds " AND (lower(f) GLOB 'p' Or ...)" over every field and pattern; an empty word list or
	 * no fields gives "".
	 */
	public String searchClause(String wordList, String... fieldNames) {
		StringBuilder stringBuilder = new StringBuilder();

		if (!StringUtils.isEmpty(wordList)) {
			String words = normalizeSearch(wordList);
			List searchWords = new ArrayList();

            // Fewer than three characters gives a prefix match ("jo" gives jo*). A trailing space
            // drops the final *, so the match must end at the last word. Otherwise "ann lee"
            // becomes *ann *lee*, with accented forms widened.
            if (wordList.length() < 3)
                searchWords.add(words.concat("*"));
            else if (wordList.endsWith(" ")) {
                searchWords.add("*".concat(words.replace(" ", " ".concat("*"))));
                searchWords.add("*".concat(words.trim().replace(" ", " ".concat("*"))));
            } else
                searchWords.add("*".concat(words.replace(" ", " ".concat("*"))).concat("*"));

            for (String fieldName : fieldNames)
                for (Object searchWord : searchWords)
                    stringBuilder.append(" Or lower(")
                            .append(fieldName).append(") GLOB '")
                            .append(searchWord).append("'");

            int length = stringBuilder.length();
            if (length > 0) {
				// Deletes the leading " Or" and wraps the terms in " AND (...)".
				stringBuilder.delete(0, 3);
				stringBuilder.insert(0," AND (").append(")");
			}
		}

		return stringBuilder.toString();
    }

	protected void addTextColumnOf(SQLiteDatabase db, String table,
								   String newColumn, boolean nullable) {
		addColumn(db, table, newColumn, "text ".concat(nullable ? "null" : "not null"));
	}

	/**
	 * Ajoute les éléments de la liste aux arguments du where.
	 * 
	 * @param arrayArgs
	 *            Liste des éléments du where
	 */
	public void addAllList(List arrayAllList, List arrayArgs) {
		if (arrayArgs != null)
			arrayAllList.addAll(arrayArgs);
	}

	/**
	 * Null arrays are ignored; elements are added in order.
	 */
	public void addAllArray(List arrayAllList, String... arrayArgs) {
		if (arrayArgs != null)
			for (String arg : arrayArgs)
				arrayAllList.add(arg);
	}

	protected StringBuilder dayMatch(String fieldPrefix) {
		return dayMatch(fieldPrefix, "");
	}

	public String getStringRes(int idRes) {
		return escapedString(context, idRes);
	}

	/**
	 * Exact date match that needs year, month and day arguments, as dateArgsShort supplies.
	 */
	protected StringBuilder dayMatch(String fieldPrefix, String fieldPostfix) {
		return new StringBuilder()
				.append(" (")
				.append(fieldPrefix).append(".")
				.append("Year").append(fieldPostfix).append("=?")
				.append(" AND ")
				.append(fieldPrefix).append(".")
				.append("Month").append(fieldPostfix).append("=?")
				.append(" AND ")
				.append(fieldPrefix).append(".")
				.append("Day").append(fieldPostfix).append("=?")
				.append(")");
	}

	/**
	 * Adds the shortcut only while the dynamic and manifest shortcuts together are below the
	 * per-activity limit; otherwise the subclass rebuilds the set.
	 */
	protected void addShortcut(ShortcutInfo shortcut) {
		if (shortcut != null)
			try {
				ShortcutManager shortcutManager =
						context.getSystemService(ShortcutManager.class);

				if((shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size()) <
						shortcutManager.getMaxShortcutCountPerActivity())
					shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
				else  // max shortcuts limit reached
					refreshShortcuts();
			} catch (Exception e) {
                AppMessenger.reportException(e, context);
            }
	}

	/**
	 * sectionId -1 stands for a new record; otherwise the record's own row is excluded so it does
	 * not count as its own duplicate.
	 */
	public boolean checkDuplicate(String tableName, String fieldName,
										 EditText edit, int value, long sectionId) {
		StringBuilder where = new StringBuilder();
		List args = new ArrayList();

		where.append(fieldName).append("=?");
		args.add(String.valueOf(value));

		// The match test uses countMatching, which gives the first matching _id; any non-zero
		// value sets the error and moves focus to the field.
		if (sectionId != -1) {
			where.append(" AND NOT ").append("_id").append("=?");
			args.add(String.valueOf(sectionId));
		}

		if (countMatching(tableName, where.toString(), args) != 0) {
			edit.setError(context.getString(StringIds.errorDuplicate));
			edit.requestFocus();

			return false;
		} else
			edit.setError(null);

		return true;
	}

	/**
	 * Matches when the column text appears anywhere in the table's CREATE statement, as a LIKE
	 * substring.
	 */
	protected boolean tableHasColumn(SQLiteDatabase db, String table, String column) {
		Cursor cr = null;
		try {
			cr = db.query("sqlite_master", new String[]{"rootpage"}, "type=? " +
							"AND name=? AND sql like '%" + column + "%'",
					new String[]{"table", table}, "", "", "", "1");

			return (cr != null && cr.getCount() > 0);
		} finally {
			if (cr != null)
				cr.close();
		}
	}

	/**
	 * Flags a row with the same day as the edited date, excluding the record itself when sectionId
	 * is not -1.
	 */
	public boolean checkDuplicateDate(String table, EditTextDate editTime, long sectionId) {
		StringBuilder where = dayMatch(table);
		List args = new ArrayList();

		addAllArray(args, dateArgsShort(editTime.getDate()));

		if (sectionId != -1) {
			where.append(" AND NOT ").append("_id").append("=?");
			args.add(String.valueOf(sectionId));
		}

		if (countMatching(table, where.toString(), args) != 0) {
			editTime.setError(context.getString(StringIds.errorDuplicate));
			editTime.requestFocus();

			return false;
		} else
			editTime.setError(null);

		return true;
	}

	/**
	 * Clear the table "datareset"
	 */
	public void clearDatareset() {
		deleteAll("datareset");
	}

	/**
	 * Compares against the start of the week of the edited date, using the date columns with the
	 * periodField postfix.
	 */
	public boolean checkDuplicateDated(String table, EditTextDate editTime, String periodField, long sectionId) {
		StringBuilder where = dayMatch(table, periodField);
		List args = new ArrayList();
		addAllArray(args, dateArgsShort(DateUtils.startOfWeek(editTime.getDate())));

		if (sectionId != -1) {
			where.append(" AND NOT ").append("_id").append("=?");
			args.add(String.valueOf(sectionId));
		}
		if (countMatching(table, where.toString(), args) != 0) {
			editTime.setError(context.getString(StringIds.errorDuplicate));
			editTime.requestFocus();

			return false;
		} else
			editTime.setError(null);

		return true;
	}

	/**
	 * Clear all tables
	 */
	public void clearTables() {
		// Deletes every row from every table listed in sqlite_master, the security tables
		// included; the tables themselves remain.
		Cursor c = null;

		try {
			c = queryByColumn("sqlite_master", new String[]{"name"},
					"type", "table", "", "");

			// queryByColumn returns a cursor already moved to its first row, so isFirst is the
			// non-empty test here.
			if (c != null && c.isFirst()) {
				do {
					deleteAll(c.getString(0));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Clear the table "security"
	 */
	public void clearSecurity() {
		deleteAll("security");
	}

	protected boolean deleteAll(String table) {
		return deleteRows(table, null, null);
	}

	/**
	 * Builds a new list; every element must be a String or the cast throws, and a null list gives
	 * an empty one.
	 */
	public List copyList(List listArgs) {
		List argList = new ArrayList();

		if (listArgs != null)
			for (Object arrayObj : listArgs)
				argList.add((String) arrayObj);

		return argList;
	}

	protected boolean deleteById(String table, long rowId) {
		return deleteRowById(table, "_id", rowId);
	}

	/**
	 * Close all database opened
	 */
	public void closeAll() {
		// A deferred backup runs first, while the file is still intact. Unlike closeDatabases,
		// this leaves db open.
		if (backupPending) {
			backupPending = false;
			backupTask.run();
		}
		if (openHelper != null) {
			openHelper.close();
			openHelper = null;
		}
	}

	protected boolean deleteWhere(String table, String where) {
		return deleteRows(table, where, new String[]{});
	}

	protected long insertRecordOf(String sTableM, String sName) {
		return insertRecord(sTableM, nameValues(sName));
	}

	protected boolean deleteRowById(String table, String fieldName, long intRowId) {
		String where = new StringBuilder(fieldName).append("=?").toString();
		return deleteRows(table, where, new String[]{AppUtils.longToString(intRowId)});
	}

	/**
	 * Close the helper and the database
	 */
	public void closeDatabases() {
		// Same backup flush as closeAll, then both the helper and the connection are closed and
		// cleared, so db is null afterwards.
		if (backupPending) {
			backupPending = false;
			backupTask.run();
		}
		if (openHelper != null) {
			openHelper.close();
			openHelper = null;
		}
		if (db != null) {
			db.close();
			db = null;
		}
	}

	protected boolean deleteWhereList(String table, String where, List whereList) {
		return deleteRows(table, where, toStringArray(whereList));
	}

	/**
	 * All reset rows, positioned on the first row, which is the only one after saveResetData.
	 */
	public Cursor resetCursor() {
		return queryFirstRows("datareset", new String[]{"Password", "Salt"}, "", new String[]{}, "", "");
	}

	/**
	 * Delete the rows matching the where clause
	 * 
	 * @return true if deleted, false otherwise
	 */
	protected boolean deleteRows(String table, String where, String[] whereList) {
		// A null where clause deletes every row; only a delete that removed rows schedules a
		// backup.
		boolean result = (db.delete(table, where, whereList) > 0);

		if (result)
			scheduleBackup();

		return result;
	}

	protected Cursor queryRowById(String table, long intIdTrigger) {
		return queryByRowId(table, new String[]{}, intIdTrigger);
	}

	/**
	 * Starts typeRange months before a copy of when and ends at when; see periodWhere for the
	 * clause shape.
	 */
	public String periodWhereFor(String table, String fieldModifier, int typeRange, SimpleDate when) {
		SimpleDate start = when.copy();
		start.addMonths(typeRange);

		return periodWhere(table, fieldModifier, start, when);
	}

	/**
	 * Public entry to openDb; it must be called before any instance query.
	 */
	public DatabaseAdapter openDbFor(int dbVersion) {
		return openDb(dbVersion);
	}

	/**
	 * Builds the group selections: all, none when allowed, the extra
	 * selections, the groups of the table and the current group.
	 */
	public List buildOptions(String table, boolean canBeNull, int labelResId, GroupSelection... extraSelections) {
		// Order of entries: all (-2), none (0) when allowed, the extras, the table rows sorted by
		// Name, and current (-3) last.
		List selections = new ArrayList();

		selections.add(new GroupSelection(-2, context.getString(StringIds.caption_all_group)));

		if (canBeNull)
			selections.add(new GroupSelection(0, context.getString(labelResId)));

		if (extraSelections.length > 0)
			for (GroupSelection extraSelection : extraSelections)
				selections.add(extraSelection);

		// build selection set
		Cursor c = null;
		
		try {
			c = queryFirstRows(table, new String[]{"_id", "Name"}, "", null, "Name", "");
			if (c != null && c.moveToFirst()) {
				int idx_id = c.getColumnIndex("_id");
				int idx_Name = c.getColumnIndex("Name");
				boolean first = true;

				// The third constructor argument is true only for the first table row.
				do {
					selections.add(new GroupSelection(c.getLong(idx_id), c.getString(idx_Name),
							first));
					first = false;
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}

		// The current entry is added even when the table is empty.
		selections.add(new GroupSelection(-3, context.getString(StringIds.caption_current_group), true));

		return selections;
	}

	/**
	 * Duplicate list items
	 * 
	 * @param list
	 */
	public void duplicateItems(List list) {
		// The size is read before the loop, so only the original items are copied: a,b becomes
		// a,b,a,b.
		int items = list.size();

		for (int idx = 0; idx < items; idx++)
			list.add((String) list.get(idx));
	}

	public List buildOptionsFor(String table, boolean canBeNull, GroupSelection... extraSelections) {
		return buildOptions(table, canBeNull, StringIds.caption_none_group, extraSelections);
	}

	/**
	 * Returns a new array twice as long with the original values repeated in order.
	 */
	protected String[] doubleArgs(String[] args) {
		int argsSize = args.length;
		String[] selectionArgs = new String[2 * argsSize];

		for (int idx = 0; idx < argsSize; idx++) {
			selectionArgs[idx] = args[idx];
			selectionArgs[idx + argsSize] = args[idx];
		}

		return selectionArgs;
	}

	public Cursor queryAllByName(String table) {
		return queryGroupList(table, "", "");
	}

	/**
	 * Compares Name with the given text and returns the first _id, or 0.
	 */
	public Long findIdByName(String table, String Name) {
		return findIdOf(table, "Name", Name);
	}

	/**
	 * Only a statement that ran without error schedules a backup; errors are logged and give
	 * false.
	 */
	protected boolean execSqlArgs(String sql, Object[] args) {
		try {
			if (args == null)
				db.execSQL(sql);
			else
				db.execSQL(sql, args);

			scheduleBackup();

			return true;
		} catch (Exception e) {
			AppMessenger.logException(e);
			return false;
		}
	}

	/**
	 * The none label also fills the group caption, although with every flag off only the table
	 * rows are selected.
	 */
	protected Cursor queryPagedRange(String table, int labelAllResId, int labelNoneResId) {
		return queryPagedAll(table, labelAllResId, labelNoneResId, labelNoneResId, "", "");
	}

	protected long findIdOf(String table, String filterField, String idField) {
		return findIdWhere(table, filterField, idField, null);
	}

	/**
	 * Query of the groups of the table, without the extra entries
	 * 
	 * @param table
	 *            table name
	 * @param postField
	 *            the field situated after the AS caption clause
	 * @param templateUnion
	 *            the sql template to unions each segment
	 * @return the cursor on the groups
	 */
	protected Cursor queryPagedAll(String table, int allResId,
			int noneResId, int groupResId, String postField, String templateUnion) {
		// All flags are false, so only the table rows (idGroup 2) are returned, ordered by Name.
		String selectGroups = buildSelect(table, false, false, false, false, allResId,
				noneResId, groupResId, postField, templateUnion);
		StringBuilder stringBuilder = new StringBuilder(selectGroups);
		stringBuilder.append(" ORDER BY ").append("idGroup").append(",")
				.append("Name");

		return rawQueryArgs(stringBuilder.toString(), new String[]{});
	}

	/**
	 * idField is the value compared against filterField; a null value returns 0 without querying.
	 * An optional extra where is joined with AND.
	 */
	protected long findIdWhere(String table, String filterField, String idField, String where) {
		if (idField != null) {
			String fieldSelection = filterField.concat(" = ?");
			if (where != null)
				fieldSelection = fieldSelection.concat(" AND ").concat(where);

			return firstIdWhere(table, fieldSelection, new String[]{idField});
		} else
			return 0;
	}

	public abstract boolean isBackupEnabled();

	public abstract void setBackupEnabled(boolean enable);

	public abstract boolean isRefreshNeeded();

	public abstract void refreshShortcuts();

	public abstract boolean openForCheck();

	public abstract boolean needsContactsPermission();

	/**
	 * Passed on to the application's password migration after an import, which reports the outcome
	 * through it.
	 */
	public interface ImportListener {
		void onSuccess();
		void onFailure();
	}

	/**
	 * Splits a full name into its parts using the last-name-first preference. Extra words are
	 * split at the middle, or around a middle name when that is asked for.
	 */
	public static class NameParts {
		public String firstName;
		public String middleName;
		public String lastName;

		public NameParts(Context context, String fullName) {
			this(context, fullName, false);
		}

		public NameParts(Context context, String fullName, boolean withMiddle) {
			// Null or blank input gives one empty part, so one name field becomes "" and the other
			// null; repeated spaces produce empty parts.
			fullName = fullName == null ? "" : fullName.trim();
			String[] parts = fullName.split(" ");

			if (isLastNameFirst(context)) {
				switch (parts.length) {
					case 1:
						firstName = null;
						lastName = parts[0];
						break;
					case 2:
						firstName = parts[1];
						lastName = parts[0];
						break;
					default:
						// Without a middle name the first half of the words goes to the leading
						// field: "Smith John Paul" gives last name "Smith" and first name "John
						// Paul". With withMiddle it gives last "Smith", middle "John" and first
						// "Paul".
						int splitIndex = withMiddle ? 1 : parts.length / 2;
						StringBuilder nameBuilder = new StringBuilder();
						for (int i = 0; i <= splitIndex - 1; i++) {
							nameBuilder.append(parts[i]);
							nameBuilder.append(" ");
						}
						lastName = nameBuilder.toString().trim();

						if (withMiddle) {
							nameBuilder = new StringBuilder();
							for (int i = 1; i <= parts.length - 2; i++) {
								nameBuilder.append(parts[i]);
								nameBuilder.append(" ");
							}
							middleName = nameBuilder.toString().trim();
							splitIndex = parts.length - 1;
						}

						nameBuilder = new StringBuilder();
						for (int i = splitIndex; i <= parts.length - 1; i++) {
							nameBuilder.append(parts[i]);
							nameBuilder.append(" ");
						}
						firstName = nameBuilder.toString().trim();

						break;
				}
			} else {
				switch (parts.length) {
					case 1:
						firstName = parts[0];
						lastName = null;
						break;
					case 2:
						firstName = parts[0];
						lastName = parts[1];
						break;
					default:
						// Mirrors the branch above: "Ann Marie Smith" gives first "Ann" and last
						// "Marie Smith", or first "Ann", middle "Marie" and last "Smith" with
						// withMiddle.
						int splitIndex = withMiddle ? 1 : parts.length / 2;
						StringBuilder nameBuilder = new StringBuilder();
						for (int i = 0; i <= splitIndex - 1; i++) {
							nameBuilder.append(parts[i]);
							nameBuilder.append(" ");
						}
						firstName = nameBuilder.toString().trim();

						if (withMiddle) {
							nameBuilder = new StringBuilder();
							for (int i = 1; i <= parts.length - 2; i++) {
								nameBuilder.append(parts[i]);
								nameBuilder.append(" ");
							}
							middleName = nameBuilder.toString().trim();
							splitIndex = parts.length - 1;
						}

						nameBuilder = new StringBuilder();
						for (int i = splitIndex; i <= parts.length - 1; i++) {
							nameBuilder.append(parts[i]);
							nameBuilder.append(" ");
						}
						lastName = nameBuilder.toString().trim();

						break;
				}
			}
		}
	}
}
