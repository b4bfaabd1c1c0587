/*
 * Sets a RemoteViews as the heads-up content view of a notification, replacing any previous one.
 */
package app.compat;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class NotificationHeadsUpView {
	public static void setHeadsUpContentView(Notification notification, RemoteViews contentView) {
		notification.headsUpContentView = contentView;
	}
}
