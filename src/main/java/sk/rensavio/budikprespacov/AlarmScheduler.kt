package sk.rensavio.budikprespacov

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/**
 * Sets the daily alarm, the snooze and the rescue-line-5 wake-up check as alarm clocks that fire
 * AlarmReceiver, and keeps the ongoing "alarm set" notification.
 */
object AlarmScheduler {
    // The ringing activity starts in wake-up-check mode when this boolean extra is true.
    const val EXTRA_WAKEUP_CHECK = "is_wakeup_check"
    const val EXTRA_ALARM_KIND = "alarm_kind"

    // Each kind is also its PendingIntent's request code, so a snooze or check never replaces the
    // daily alarm.
    const val KIND_DAILY = 0
    const val KIND_SNOOZE = 1
    const val KIND_WAKEUP_CHECK = 2

    private const val STATUS_CHANNEL_ID = "alarm_status"
    private const val STATUS_NOTIFICATION_ID = 1001

    fun scheduleDailyAlarm(context: Context, hour: Int, minute: Int) {
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time already reached today rings tomorrow.
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        setAlarm(context, KIND_DAILY, next.timeInMillis)
    }

    fun scheduleSnooze(context: Context, minutes: Int) {
        setAlarm(context, KIND_SNOOZE, System.currentTimeMillis() + minutes * 60_000L)
    }

    fun scheduleWakeupCheck(context: Context, minutes: Int) {
        setAlarm(context, KIND_WAKEUP_CHECK, System.currentTimeMillis() + minutes * 60_000L)
        WakeUpMotionTracker.startMonitoring(context)
    }

    fun cancelWakeupCheck(context: Context) {
        alarmManager(context).cancel(alarmIntent(context, KIND_WAKEUP_CHECK))
    }

    fun cancelAlarm(context: Context) {
        val am = alarmManager(context)
        for (kind in KIND_DAILY..KIND_WAKEUP_CHECK) am.cancel(alarmIntent(context, kind))
    }

    fun updateScheduledStatusNotification(
        context: Context,
        enabled: Boolean,
        hour: Int,
        minute: Int,
        failsafeHour: Int,
        failsafeMinute: Int,
        strings: AppStrings
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!enabled) {
            nm.cancel(STATUS_NOTIFICATION_ID)
            return
        }
        // Creating an existing channel only updates its name.
        nm.createNotificationChannel(
            NotificationChannel(STATUS_CHANNEL_ID, strings.appName, NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(context, STATUS_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("${strings.activeNotifTitlePrefix} ${formatTimeNoLeadingZero(hour, minute)}")
            .setContentText("${strings.activeNotifBodyPrefix} ${formatTimeNoLeadingZero(failsafeHour, failsafeMinute)}")
            .setContentIntent(openAppIntent(context))
            .setOngoing(true)
            .build()
        nm.notify(STATUS_NOTIFICATION_ID, notification)
    }

    private fun setAlarm(context: Context, kind: Int, triggerAtMillis: Long) {
        val am = alarmManager(context)
        val operation = alarmIntent(context, kind)
        // Without the exact-alarm permission (API 31+) setAlarmClock throws; the alarm then still
        // rings, only inexactly, until the permissions card gets it granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
        } else {
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, openAppIntent(context)), operation)
        }
    }

    private fun alarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun alarmIntent(context: Context, kind: Int): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .putExtra(EXTRA_ALARM_KIND, kind)
            .putExtra(EXTRA_WAKEUP_CHECK, kind == KIND_WAKEUP_CHECK)
        return PendingIntent.getBroadcast(
            context, kind, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun openAppIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
