/*
 * Feeds two kinds of system broadcasts into Compose state. Time ticks and clock or timezone
 * changes bump a counter. Volume changes copy the alarm stream level into the app's alarm volume
 * state and into SharedPreferences. lastSyncedSystemAlarmStep records the last stream step
 * handled, so a repeated broadcast for the same step does nothing.
 */
package sk.rensavio.budikprespacov

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import androidx.compose.runtime.MutableIntState
import kotlin.math.roundToInt

class AlarmSetupReceiver(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val timeCheckTick: MutableIntState,
    private val lastSyncedSystemAlarmStep: MutableIntState,
    private val alarmVolume: MutableIntState
) : BroadcastReceiver() {

    override fun onReceive(ctx: Context?, intent: Intent?) {
        // A null intent, or one without an action, is ignored.
        val action = intent?.action ?: return
        when (action) {
            Intent.ACTION_TIME_TICK,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                // The counter's value means nothing by itself; incrementing it only produces a new
                // state value for whatever observes timeCheckTick.
                timeCheckTick.intValue = timeCheckTick.intValue + 1
            }

            "android.media.VOLUME_CHANGED_ACTION" -> {
                // This broadcast can fire for any stream. The code always re-reads STREAM_ALARM,
                // so changes to other streams leave the step unchanged and are filtered out below.
                try {
                    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val streamType = AudioManager.STREAM_ALARM
                    val maxVol = am.getStreamMaxVolume(streamType)
                    val currentVol = am.getStreamVolume(streamType)

                    // Mirror the system alarm stream volume into the app setting (10-100 %)
                    if (maxVol > 0 && currentVol != lastSyncedSystemAlarmStep.intValue) {
                        lastSyncedSystemAlarmStep.intValue = currentVol
                        // Example: step 3 of max 7 gives 42.86, rounded to 43. Step 0 gives 0,
                        // which is raised to the 10 % floor.
                        val mappedVolume = ((currentVol.toFloat() / maxVol.toFloat()) * 100f).roundToInt().coerceIn(10, 100)
                        alarmVolume.intValue = mappedVolume
                        // apply writes asynchronously, while the in-memory state above is already
                        // updated.
                        prefs.edit().putInt("alarm_volume_v3", mappedVolume).apply()
                    }
                } catch (_: Exception) {}
            }
        }
    }
}
