/*
 * Sets a RemoteViews as the expanded content view of a notification, replacing any previous one.
 */
package app.compat;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class NotificationBigView {
	public static void setBigContentView(Notification notification, RemoteViews contentView) {
		notification.bigContentView = contentView;
	}
}
