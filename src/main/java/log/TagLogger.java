/*
 * Logs through android.util.Log under one tag, prefixes every message with the bracketed prefix
 * tags, and formats arguments with the US locale. Only debug checks a level, against the lowest
 * loggable level found once at construction.
 */
package log;

import android.util.Log;

import java.util.Locale;

import util.LogTag;

public class TagLogger {
	private final String tag;
	private final String prefix;
	private final int minLevel;
	private final LogTag logTag;
	public TagLogger(String tag, String... prefixTags) {
		this.prefix = prefixTags.length == 0 ? "" : prefixString(prefixTags);
		this.tag = tag;
		logTag = new LogTag(tag);
		// lowest log level enabled for this tag
		int level = 2;
		while (level <= 7 && !Log.isLoggable(this.tag, level)) level++;
		// Levels 2 to 7 run from VERBOSE to ASSERT; if INFO (4) is the lowest loggable level this
		// becomes 4 and debug is dropped, and if none is loggable it becomes 8.
		minLevel = level;
	}
	private static String prefixString(String[] prefixTags) {
		int len = prefixTags.length;
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (int i = 0; i < len; i++) {
			String tag = prefixTags[i];
			// A length of 1 means only "[" so far, so commas start at the second tag: {"a","b"}
			// gives "[a,b] ".
			if (sb.length() > 1) {
				sb.append(",");
			}
			sb.append(tag);
		}
		sb.append("] ");
		return sb.toString();
	}
	protected String format(String format, Object... args) {
		// With no arguments the text is used verbatim, so a '%' in it is not read as a format
		// specifier.
		String s = args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
		return prefix.concat(s);
	}
	public boolean isLoggable(int level) {
		return minLevel <= level;
	}
	public void error(String format, Object... args) {
		Log.e(tag, format(format, args));
	}
	public void info(String format, Object... args) {
		Log.i(tag, format(format, args));
	}
	public void debug(String format, Object... args) {
		if (isLoggable(3)) {
			Log.d(tag, format(format, args));
		}
	}
	public void warn(String format, Object... args) {
		Log.w(tag, format(format, args));
	}
}
