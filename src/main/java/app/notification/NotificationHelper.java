/*
 * Builds and posts notifications through one fluent builder that wraps either the platform
 * Notification.Builder on API 26 and later, or NotificationCompat.Builder below it, and each
 * setter forwards to whichever one exists. Channel helpers register high- or low-importance
 * channels on API 26 and later and return null below it; the builder reads a channel only on 26
 * and later, where it takes the channel's id. createNotificationBuilder fills a builder with
 * title, icon, color, timestamp and grouping, and setAlarmCategory adds a category; both handle
 * the version gaps through null.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.List;

import androidx.core.app.NotificationCompat;
import app.util.AppMessenger;
import com.service.common.AppUtils;

/*
 * Declares a set of classes and methods to create and manage notifications on devices of different Android API levels.
 */
public abstract class NotificationHelper {
	
	/**
	 * Wraps either a platform action or a NotificationCompat.Action, choosing by the same rule as
	 * CompatNotificationBuilder, so the two can be mixed.
	 */
	public static class CompatAction {
		
		/**
		 * Exactly one of these two fields is set, by the same isLegacyPlatform test that picks the
		 * builder, so addAction finds the matching one.
		 */
		private Notification.Action action;
		private NotificationCompat.Action compatAction;
		
		public CompatAction(int iconRes, CharSequence title, PendingIntent intent) {
			if (CompatNotificationBuilder.isLegacyPlatform()) {
				compatAction = new NotificationCompat.Action(iconRes, title, intent);
			} else {
				action = new Notification.Action(iconRes, title, intent);
			}
		}
		
	}
	
	public static NotificationChannel createHighImportanceChannel(Context context, String channelId, int nameRes) {
		NotificationChannel channel = null;
		
		// Channels exist only from API 26; below it null is returned and nothing is registered.
		if (Build.VERSION.SDK_INT >= 26) {
			channel = new NotificationChannel(channelId, context.getString(nameRes), NotificationManager.IMPORTANCE_HIGH);
			// The high-importance channel also turns on lights and vibration and shows full
			// content on the lock screen.
			channel.enableLights(true);
			channel.enableVibration(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// If the service is unavailable, the channel is still returned but it was never
			// registered.
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
		
		return channel;
	}
	
	public static NotificationChannel createLowImportanceChannel(Context context, String channelId, int nameRes) {
		NotificationChannel channel = null;
		
		if (Build.VERSION.SDK_INT >= 26) {
			// Low importance, with no lights or vibration enabled, but still public on the lock
			// screen.
			channel = new NotificationChannel(channelId, context.getString(nameRes), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
		
		return channel;
	}
	
	public static CompatNotificationBuilder createBuilder(Context context, int titleRes, int smallIconRes, int colorRes, String groupId, NotificationChannel channel) {
		String title = context.getString(titleRes);
		return createNotificationBuilder(context, title, smallIconRes, colorRes, groupId, channel);
	}
	
	public static CompatNotificationBuilder createBuilderWithCommonColor(Context context, int titleRes, int smallIconRes, String groupId, NotificationChannel channel) {
		// The accent color from AppUtils is passed as colorRes, and setColor hands it to the
		// underlying builder unchanged.
		int colorRes = AppUtils.getAccentColor(context);
		return createBuilder(context, titleRes, smallIconRes, colorRes, groupId, channel);
	}
	
	public static CompatNotificationBuilder createNotificationBuilder(Context context, String title, int smallIconRes, int colorRes, String groupId, NotificationChannel channel) {
		CompatNotificationBuilder builder = null;
		
		// Below API 24 no builder is made and null is returned, so callers must check before
		// chaining; API 24 and 25 get a compat builder, and 26 and later a platform one.
		if (Build.VERSION.SDK_INT >= 24) {
			// Auto-cancel removes the notification when it is tapped, and the builder starts as
			// its group's summary; the timestamp is taken now, not when the notification is shown.
			builder = new CompatNotificationBuilder(context, channel)
				.setContentTitle(title)
				.setTicker(title)
				.setSmallIcon(smallIconRes)
				.setColor(colorRes)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setGroup(groupId)
				.setGroupSummary(true);
		}
		
		return builder;
	}
	
	/**
	 * Picks the category by API level: 23 and up get CATEGORY_REMINDER, 21 and 22 get
	 * CATEGORY_ALARM, and below 21 nothing is set. For example, SDK 22 sets CATEGORY_ALARM. A null
	 * builder, as createNotificationBuilder returns below 24, is ignored.
	 */
	public static void setAlarmCategory(CompatNotificationBuilder builder) {
		if (builder != null) {
			String category = null;
			
			if (Build.VERSION.SDK_INT >= 23) {
				category = Notification.CATEGORY_REMINDER;
			} else if (Build.VERSION.SDK_INT >= 21) {
				category = Notification.CATEGORY_ALARM;
			}
			
			if (category != null) {
				builder.setCategory(category);
			}
		}
	}
	
	public static class CompatNotificationBuilder {
		
		private Notification.Builder builder;
		private NotificationCompat.Builder compatBuilder;
		
		/**
		 * channel is read only on API 26 and later, where it must be non-null; below 26 it may be
		 * null because the compat builder takes no channel.
		 */
		public CompatNotificationBuilder(Context context, NotificationChannel channel) {
			builder = null;
			compatBuilder = null;
			
			if (isLegacyPlatform()) {
				compatBuilder = new NotificationCompat.Builder(context);
			} else {
				builder = new Notification.Builder(context, channel.getId());
			}
		}
		
		public CompatNotificationBuilder(Context context, String channelId, int channelNameRes) {
			// Always creates a low-importance channel first, which is non-null on 26 and later, so
			// the other constructor's need is met; below 26 the helper returns null, which that
			// constructor accepts.
			this(context, createLowImportanceChannel(context, channelId, channelNameRes));
		}
		
		/**
		 * Single switch between platform and compat objects; CompatAction uses it too, so actions
		 * and builders made on one device always agree.
		 */
		public static boolean isLegacyPlatform() {
			return (Build.VERSION.SDK_INT < 26);
		}
		
		public CompatNotificationBuilder addActionWithIcon(int iconRes, CharSequence title, PendingIntent intent) {
			addAction(new CompatAction(iconRes, title, intent));
			return this;
		}
		
		/**
		 * The action must come from a CompatAction made on the same device, so the field read here
		 * is the one its constructor set.
		 */
		public CompatNotificationBuilder addAction(CompatAction action) {
			if (builder != null) {
				builder.addAction(action.action);
			} else {
				compatBuilder.addAction(action.compatAction);
			}
			return this;
		}
		
		public CompatNotificationBuilder setInboxLines(List<String> lines) {
			// Null lines leave any current style unchanged, while an empty list still installs an
			// inbox style with no lines.
			if (lines != null) {
				if (builder != null) {
					Notification.InboxStyle inbox = new Notification.InboxStyle();
					for (String line : lines) {
						inbox.addLine(line);
					}
					builder.setStyle(inbox);
				} else {
					NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
					for (String line : lines) {
						inbox.addLine(line);
					}
					compatBuilder.setStyle(inbox);
				}
			}
			return this;
		}
		
		public Notification build() {
			if (builder != null) {
				return builder.build();
			} else {
				return compatBuilder.build();
			}
		}
		
		/**
		 * Posting with an id that is already shown replaces that notification. A SecurityException
		 * is logged, and the notification is then not posted.
		 */
		public void show(Context context, int id) {
			try {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(id, build());
			} catch (SecurityException e) {
				AppMessenger.logException(e);
			}
		}
		
		/**
		 * Every setter below follows this pattern: it forwards to whichever builder exists and
		 * returns this for chaining.
		 */
		public CompatNotificationBuilder setAutoCancel(boolean autoCancel) {
			if (builder != null) {
				builder.setAutoCancel(autoCancel);
			} else {
				compatBuilder.setAutoCancel(autoCancel);
			}
			return this;
		}
		
		public CompatNotificationBuilder setCategory(String category) {
			if (builder != null) {
				builder.setCategory(category);
			} else {
				compatBuilder.setCategory(category);
			}
			return this;
		}
		
		public CompatNotificationBuilder setColor(int colorRes) {
			if (builder != null) {
				builder.setColor(colorRes);
			} else {
				compatBuilder.setColor(colorRes);
			}
			return this;
		}
		
		public CompatNotificationBuilder setContentIntent(PendingIntent intent) {
			if (builder != null) {
				builder.setContentIntent(intent);
			} else {
				compatBuilder.setContentIntent(intent);
			}
			return this;
		}
		
		public CompatNotificationBuilder setContentText(String text) {
			if (builder != null) {
				builder.setContentText(text);
			} else {
				compatBuilder.setContentText(text);
			}
			return this;
		}
		
		public CompatNotificationBuilder setSubText(CharSequence text) {
			if (builder != null) {
				builder.setSubText(text);
			} else {
				compatBuilder.setSubText(text);
			}
			return this;
		}
		
		public CompatNotificationBuilder setContentTitle(CharSequence title) {
			if (builder != null) {
				builder.setContentTitle(title);
			} else {
				compatBuilder.setContentTitle(title);
			}
			return this;
		}
		
		public CompatNotificationBuilder setGroup(String groupId) {
			if (builder != null) {
				builder.setGroup(groupId);
			} else {
				compatBuilder.setGroup(groupId);
			}
			return this;
		}
		
		/**
		 * The flag passes straight to setGroupSummary of the active builder; true makes this
		 * notification its group's summary.
		 */
		public CompatNotificationBuilder setGroupSummary(boolean ungrouping) {
			if (builder != null) {
				builder.setGroupSummary(ungrouping);
			} else {
				compatBuilder.setGroupSummary(ungrouping);
			}
			return this;
		}
		
		public CompatNotificationBuilder setLargeIcon(Bitmap icon) {
			if (builder != null) {
				builder.setLargeIcon(icon);
			} else {
				compatBuilder.setLargeIcon(icon);
			}
			return this;
		}
		
		public CompatNotificationBuilder setOngoing(boolean ongoing) {
			if (builder != null) {
				builder.setOngoing(ongoing);
			} else {
				compatBuilder.setOngoing(ongoing);
			}
			return this;
		}
		
		public CompatNotificationBuilder setPriority(int priority) {
			if (builder != null) {
				builder.setPriority(priority);
			} else {
				compatBuilder.setPriority(priority);
			}
			return this;
		}
		
		public CompatNotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
			if (builder != null) {
				builder.setProgress(max, progress, indeterminate);
			} else {
				compatBuilder.setProgress(max, progress, indeterminate);
			}
			return this;
		}
		
		public CompatNotificationBuilder setSmallIcon(int iconRes) {
			if (builder != null) {
				builder.setSmallIcon(iconRes);
			} else {
				compatBuilder.setSmallIcon(iconRes);
			}
			return this;
		}
		
		public CompatNotificationBuilder setTicker(CharSequence text) {
			if (builder != null) {
				builder.setTicker(text);
			} else {
				compatBuilder.setTicker(text);
			}
			return this;
		}
		
		/**
		 * Time in milliseconds, as set from System.currentTimeMillis in createNotificationBuilder.
		 */
		public CompatNotificationBuilder setWhen(long when) {
			if (builder != null) {
				builder.setWhen(when);
			} else {
				compatBuilder.setWhen(when);
			}
			return this;
		}
		
	}
	
}
