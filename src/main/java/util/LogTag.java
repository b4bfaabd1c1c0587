package util;

/** The tag a TagLogger writes under. */
public class LogTag {
	/**
	 * Final and set once, so a logger's tag never changes after construction.
	 */
	public final String tag;

	public LogTag(String tag) {
		this.tag = tag;
	}
}
