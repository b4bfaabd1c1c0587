/*
 * A broadcast receiver for public talk reminders. The notify PendingIntents built here target this
 * receiver with one action and the ScheduleNavigator.meetingsCode request code. onReceive then
 * notifies every upcoming talk when there is no "_id" extra, notifies one assignment when there is
 * one, snoozes one assignment by a day for the delay action sent by the notification's button, or
 * sets a cancel flag on CalendarEmailFragment. showNotification turns a cursor-row bundle into a
 * grouped notification with a snooze action that opens WeekendAssignmentDetailSave when tapped,
 * and notifyUpcoming schedules the next general reminder after each run.
 */
package com.service.meetingschedule;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;

import app.cursorlist.ImportBootReceiver;
import app.notification.NotificationHelper;
import app.util.AppMessenger;
import app.util.StringUtils;

import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows and snoozes the public talk reminders.
 */
public class AlarmReceiver extends ImportBootReceiver {

    /**
     * The notification is cancelled under the same key showNotification posted it with, then a
     * one-off notify for this id is scheduled a day from now. Example: snoozed at 18:30 on Friday,
     * it fires at 18:30 on Saturday, and Calendar rolls 31 January over to 1 February.
     */
    private void snoozeReminder(Context context, long idAssignment) {

        //delete current reminder
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(ScheduleNavigator.computeKey500000(idAssignment));

        Calendar calendar = Calendar.getInstance();

        //post pone one day
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        // The id-specific intent carries "_id", so onReceive routes it to notifyForId rather than
        // notifyUpcoming.
        ImportBootReceiver.scheduleAlarmAt(context, calendar, getNotifyIntentForId(context,
                idAssignment));
    }

    /**
     * Draws the number on a round badge.
     */
    public static Bitmap createBadgeBitmap(final Context context, int number) {
        try  {
            // 48-pixel left-aligned text is drawn on a fixed 128 by 128 bitmap.
            Paint textPaint = new TextPaint() {
                {
                    setColor(AppUtils.getColorCompat(context, R.color.notificationBadge));
                    setTextAlign(Align.LEFT);
                    setTextSize(48f);
                    setAntiAlias(true);
                }
            };

            String text = String.valueOf(number);

            Rect bounds = new Rect();
            // The measured text bounds are used below to centre the number.
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            Point size = new Point(128, 128);
            int width = size.x;
            int height = size.y;

            Bitmap imageOriginal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(imageOriginal);

            Paint circlePaint = new Paint() {
                {
                    setColor(AppUtils.getColorCompat(context, R.color.colorPrimary));
                }
            };

            // Radius width/2, which is 64, centred at (64, 64), so the circle fills the bitmap.
            c.drawCircle(width / 2, height / 2, width / 2, circlePaint);

            // With left alignment, x is the text's left edge and y its baseline; subtracting the
            // bounds centre centres the glyph box. Example: bounds from x 2 to 26 and y -34 to 0
            // have centre (14, -17), so the text is drawn at (50, 81).
            c.drawText(text, width / 2 - bounds.centerX(), height / 2 - bounds.centerY(), textPaint);

            return imageOriginal;
        } catch (OutOfMemoryError ex) {
            // Every failure path returns null, and the caller then posts the notification without
            // a large icon.
            AppMessenger.showShortToastRes(context, R.string.imageTooLarge);
        } catch (Error ex) {
            AppMessenger.reportError(ex, context);
        } catch (Exception ex) {
            AppMessenger.reportException(ex, context);
        }
        return null;
    }

    /**
     * Without an "_id" extra, onReceive shows all upcoming reminders.
     */
    public static PendingIntent getNotifyIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);

        return getBroadcastIntent(context, intent);
    }

    public static PendingIntent getNotifyIntentWithCode(Context context, int code) {
        Intent intent = new Intent(context, AlarmReceiver.class);

        // The code argument is passed to getBroadcast as the PendingIntent flags.
        return getBroadcast(context, intent, code);
    }

    public static PendingIntent getNotifyIntentForId(Context context, long idAssignment) {
        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.putExtra("_id", idAssignment);
        // The data URI makes each assignment's intent differ under Intent.filterEquals, both from
        // other ids and from the one without extras; extras alone would not tell them apart under
        // the shared request code.
        intent.setData(android.net.Uri.parse("reminder:" + idAssignment));

        return getBroadcastIntent(context, intent);
    }

    private static PendingIntent getBroadcastIntent(Context context, Intent intent) {
        return getBroadcast(context, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getBroadcast(Context context, Intent intent,
                                              int pendingFlags) {
        // The fixed category and action are what onReceive matches to take the notify branch.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.service.reminder1.notify");

        // Every notify intent shares the same request code; a snooze's own data keeps it apart from
        // the weekly one, and with FLAG_UPDATE_CURRENT a newer intent replaces the extras of an equal older one.
        return AppUtils.broadcastIntent(context, ScheduleNavigator.meetingsCode, intent, pendingFlags);
    }

    private static PendingIntent getOpenIntent(Context context, Bundle data, long id) {
        // Without data, as for the notification about no talks, the screen opens at this week's
        // public talk assignment date; otherwise the whole row bundle becomes its extras. The
        // request code is derived from the id, so each assignment gets its own content intent.
        Intent intent = new Intent(context, WeekendAssignmentDetailSave.class);
        intent.putExtra("isReminder", true);
        if (data == null) {
            DateUtils.SimpleDate dateAssignment = LocalCongregationPreference.getPublictalkAssignmentDate(context, DateUtils.currentWeekStart());
            dateAssignment.putIntoIntent(intent);
        } else {
            intent.putExtras(data);
        }
        return AppUtils.activityIntent(context, ScheduleNavigator.offsetByBase800000(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows the notifications of the current public talk assignments.
     */
    public static void notifyUpcoming(Context context) {
        // Uses its own database instance, closed in finally; the rescheduling after the try runs
        // whether or not the queries failed.
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
        Cursor next = null;
        try {
            db.setDefaultOrder();

            DateUtils.SimpleDate curDate = DateUtils.currentWeekStart();
            next = db.queryUnassignedPublicTalks(curDate);
            //always display incomplete
            showNotification(context, AppUtils.cursorRowToBundle(next));
                //show open assignments
                next = db.getOpenPublicTalks(curDate);
                if (next != null && next.moveToFirst()) { //cursos position before first record (-1)
                    do {
                        Bundle bundle = AppUtils.cursorRowToBundle(next);

                        if (bundle != null) {
                            showNotification(context, bundle);
                        }
                    } while (next.moveToNext());
                }
        } catch (Exception ex) {
            AppMessenger.reportException(ex, context);
        } finally {
            if (next != null) {
                next.close();
            }
            db.closeAll();
        }
        //reschedule
        GeneralPreference.scheduleNotificationReminder(context);
    }

    /**
     * Shows a notification for specified reminder.
     */
    public static void notifyForId(Context context, long idAssignment) {
        // One row is read by id; if cursorRowToBundle returns null, showNotification posts the
        // notification about no talks.
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
        Cursor next = null;
        try {
            db.setDefaultOrder();
            next = db.queryPublicTalkAssignment(idAssignment);
            Bundle bundle = AppUtils.cursorRowToBundle(next);
            showNotification(context, bundle);
        } catch (Exception ex) {
            AppMessenger.reportException(ex, context);
        } finally {
            if (next != null) {
                next.close();
            }
            db.closeAll();
        }
    }

    /**
     * Shows the notification of an assignment, or of no assignment when data is null.
     */
    private static void showNotification(Context context, Bundle data) {
        // Stays the default date when there is no data, and is then passed to the slot check.
        DateUtils.SimpleDate theme_date = new DateUtils.SimpleDate();

        List<String> inboxLines = new ArrayList<>();
        long idAssignment;
        String nameStudent;
        String nameTitle = context.getString(R.string.publicTalk);
        int week_type;
        int num_talk = 0;
        Bitmap pictureImage = null;
        if (data != null) {
            idAssignment = data.getLong("_id");
            nameStudent = data.getString("StudentName");
            num_talk = data.getInt("Number");
            long idStudent = data.getLong("idStudent");
            pictureImage = SpeakerDetailActivity.loadContactPhoto(idStudent, context);
            week_type = data.getInt("WeekType");
            theme_date = new DateUtils.SimpleDate(data);
            inboxLines.add(nameStudent);
            String congr;
            // An idCongregation of 0 shows the congregation name as it is; any other id wraps it
            // in the loans text.
            if (data.getLong("idCongregation") == 0) {
                congr = data.getString("Congregation");
            } else {
                congr = StringUtils.joinResourceText(context, R.string.congregationLoans, data.getString("Congregation"));
            }
            // A null congregation line is skipped; the talk number and title lines are always
            // added.
            if (congr != null) inboxLines.add(congr);
            inboxLines.add(StringUtils.joinResourceText(context, R.string.talkLabel, String.valueOf(num_talk)));
            inboxLines.add(data.getString("Title"));
        } else {
            nameStudent = context.getString(R.string.noPublicTalks);
            // Without data, the week type comes from this week's item count and the id is -1,
            // which the snooze and open intents then carry.
            week_type = ScheduleNavigator.countItems(DateUtils.currentWeekStart(), context);
            nameTitle = nameStudent;
            idAssignment = -1;
        }
        // Nothing is posted unless the slot check passes for this week type and date.
        if (MeetingScheduleDatabase.isSlotAvailable(week_type, theme_date)) {
            NotificationChannel notificationChannel = NotificationHelper.createHighImportanceChannel(context, "Reminder",
                    R.string.notificationChannelAssignment);
            NotificationHelper.CompatNotificationBuilder summary = NotificationHelper.createBuilder(
                    context, R.string.publicTalk, R.drawable.calendar_clock, context.getResources().getColor(R.color.notificationBadge),
                    "PublicTalk", notificationChannel);
            NotificationHelper.setAlarmCategory(summary);
            // The number badge is drawn only when there is no contact photo and the talk number is
            // non-zero, so the notification about no talks has no large icon.
            if (pictureImage == null && num_talk != 0) {
                pictureImage = AlarmReceiver.createBadgeBitmap(context, num_talk);
            }

            //pending delay
            Intent intentDelay = new Intent(context, AlarmReceiver.class);
            intentDelay.addCategory(Intent.CATEGORY_DEFAULT);
            intentDelay.setAction("com.service.reminder1.delay");
            intentDelay.putExtra("_id", idAssignment);

            // The request code is the id cast to int, so each assignment's snooze action is a
            // separate PendingIntent; its "_id" extra carries the id back to onReceive.
            PendingIntent pendingIntent =  AppUtils.broadcastIntent(context, (int) idAssignment, intentDelay, 0);

            NotificationHelper.CompatAction delay = new NotificationHelper.CompatAction(R.drawable.snooze, context.getString(R.string.snooze), pendingIntent);

            NotificationHelper.CompatNotificationBuilder builder = new NotificationHelper.CompatNotificationBuilder(context, notificationChannel)
                    .setContentTitle(nameTitle)
                    .setContentText(nameStudent)
                    .setInboxLines(inboxLines)
                    .setTicker(context.getString(R.string.notificationChannelAssignment))
                    .setSmallIcon(R.drawable.calendar_clock)
                    .setLargeIcon(pictureImage)
                    .setColor(context.getResources().getColor(R.color.notificationBadge))
                    .addAction(delay)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setGroup("PublicTalk")
                    .setContentIntent(getOpenIntent(context, data, idAssignment));

            NotificationHelper.setAlarmCategory(builder);
            if (summary != null) {
                // The group summary is posted under the key for -2 and each item under the key for
                // its own id, which snoozeReminder uses to cancel it.
                summary.show(context, ScheduleNavigator.computeKey500000(-2L));
            }
            builder.show(context, ScheduleNavigator.computeKey500000(idAssignment));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver handles the intent first; actions not matched below are ignored.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if (action.equals("com.service.reminder1.notify")) {
            // The presence of "_id" decides between one assignment and all upcoming ones.
            if (intent.hasExtra("_id")) {
                long idAssignment = intent.getLongExtra("_id", -1);
                notifyForId(context, idAssignment);
            } else {
                notifyUpcoming(context);
            }
        } else if (action.equals("com.service.reminder1.delay")) {
            long idAssignment = intent.getLongExtra("_id", -1);
            snoozeReminder(context, idAssignment);
        } else if (action.equals("com.service.stop.email")) {
            // Sets a static flag on CalendarEmailFragment.
            CalendarEmailFragment.cancelled = true;
        }
    }
}
