package sk.rensavio.budikprespacov

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fired by the alarms AlarmScheduler sets: brings up the ringing screen (in wake-up-check mode for
 * the check) and, after a daily ring, sets the next day's alarm.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
        // A deactivated alarm rings nothing, even if a broadcast was already on its way.
        if (!prefs.getBoolean("is_enabled", false)) return
        val kind = intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_KIND, AlarmScheduler.KIND_DAILY)
        val isWakeupCheck = kind == AlarmScheduler.KIND_WAKEUP_CHECK
        if (kind == AlarmScheduler.KIND_DAILY) {
            // The alarm clock is one-shot, so tomorrow's is set as soon as today's fires.
            AlarmScheduler.scheduleDailyAlarm(context, prefs.getInt("alarm_hour", 7), prefs.getInt("alarm_min", 0))
        }
        if (isWakeupCheck) WakeUpMotionTracker.stopMonitoring()
        // Starting an activity from the background relies on the overlay permission.
        context.startActivity(
            Intent(context, AlarmRingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(AlarmScheduler.EXTRA_WAKEUP_CHECK, isWakeupCheck)
        )
    }
}
