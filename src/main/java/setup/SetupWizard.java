package setup;

import android.content.Context;

/**
 * Prepares the application's code before any component starts (MyApplication.attachBaseContext).
 * From Android 5 (API 21, the manifest's minimum) the ART runtime loads every classes.dex of the
 * APK itself, so there is nothing left to load.
 */
public abstract class SetupWizard {
	/**
	 * The empty body keeps the call from attachBaseContext harmless on every supported API level.
	 */
	public static void install(Context context) {
	}
}
