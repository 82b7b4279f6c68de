package sk.rensavio.budikprespacov

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job
import kotlin.math.roundToInt

private class TimeChangeReceiver(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val hour: MutableIntState,
    private val minute: MutableIntState,
    private val volumeLevel: MutableIntState
) : BroadcastReceiver() {
    override fun onReceive(receivedContext: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                // A clock or zone change moves the next trigger, so it is rebuilt from the current
                // hour and minute, but only while the alarm is enabled.
                if (prefs.getBoolean("alarm_enabled", false)) {
                    AlarmScheduler.scheduleDailyAlarm(
                        context,
                        hour.intValue,
                        minute.intValue
                    )
                }
            }
            "android.media.VOLUME_CHANGED_ACTION" -> {
                // Only alarm stream changes update volumeLevel; a missing extra defaults to -1,
                // which never matches.
                if (intent?.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) ==
                    AudioManager.STREAM_ALARM
                ) {
                    val audioManager =
                        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // Raising max to at least 1 keeps the division below from dividing by zero.
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM).coerceAtLeast(1)
                    val current = audioManager
                        .getStreamVolume(AudioManager.STREAM_ALARM)
                        .coerceIn(1, max)
                    // Maps the alarm index to a percent, e.g. max 7 and current 5 give 5/7*100 =
                    // 71.4, stored as 71; a muted stream still reports at least 1.
                    volumeLevel.intValue = (current.toFloat() / max * 100f)
                        .roundToInt()
                        .coerceIn(1, 100)
                }
            }
        }
    }
}

// Converts a 0-100 percentage into an alarm stream index (at least 1), stores it and applies it.
private fun applySystemAlarmStreamVolume(
    context: Context,
    volumeLevel: MutableIntState,
    percent: Int
) {
    try {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // For example 50% of max 7 is 3.5, rounded to 4; 0% becomes 1, so this never mutes the
        // alarm stream.
        val targetVolume = (percent / 100f * max).roundToInt().coerceAtLeast(1)
        // If setStreamVolume throws below, volumeLevel already holds the new value.
        volumeLevel.intValue = targetVolume
        audioManager.setStreamVolume(
            AudioManager.STREAM_ALARM,
            targetVolume,
            0
        )
    } catch (_: Exception) {}
}

// Converts a 0-100 percentage into a media stream index (at least 1) and applies it.
private fun applyMediaStreamVolumeForExternalPreview(
    context: Context,
    percent: Int
) {
    try {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val targetVolume = (percent / 100f * max).roundToInt().coerceAtLeast(1)
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            targetVolume,
            0
        )
    } catch (_: Exception) {}
}

fun stopPreview(
    previewJob: MutableState<Job?>,
    timeoutJob: MutableState<Job?>,
    player: MutableState<MediaPlayer?>,
    previewSource: MutableState<String>,
    previewRunning: MutableState<Boolean>,
    stopPressed: MutableState<Boolean>,
    saveSuccess: MutableState<Boolean>
) {
    // Jobs are cancelled before the player is released so they cannot touch it afterwards; every
    // step tolerates nothing running.
    previewJob.value?.cancel()
    timeoutJob.value?.cancel()
    // A player in a bad state may throw here; it is still cleared below.
    try {
        player.value?.stop()
        player.value?.release()
    } catch (_: Exception) {}
    player.value = null
    previewSource.value = ""
    previewRunning.value = false
    stopPressed.value = false
    saveSuccess.value = false
}

@Composable
fun lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    resumeTick: MutableIntState,
    overlayReady: MutableState<Boolean>,
    exactAlarmReady: MutableState<Boolean>,
    alarmEnabled: MutableState<Boolean>,
    hour: MutableIntState,
    minute: MutableIntState,
    previewJob: MutableState<Job?>,
    timeoutJob: MutableState<Job?>,
    player: MutableState<MediaPlayer?>,
    previewSource: MutableState<String>,
    previewRunning: MutableState<Boolean>,
    stopPressed: MutableState<Boolean>,
    saveSuccess: MutableState<Boolean>
) {
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumeTick.intValue = resumeTick.intValue + 1
                // Permissions can change in system settings while the app is away, so both are
                // re-read on every resume.
                overlayReady.value = Settings.canDrawOverlays(context)

                // Below API 31, exactAlarmReady keeps whatever value it already had.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    exactAlarmReady.value = am.canScheduleExactAlarms()
                }

                if (alarmEnabled.value && exactAlarmReady.value) {
                    AlarmScheduler.scheduleDailyAlarm(
                        context,
                        hour.intValue,
                        minute.intValue
                    )
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                // Preview sound stops once the screen is no longer visible.
                stopPreview(
                    previewJob, timeoutJob, player, previewSource,
                    previewRunning, stopPressed, saveSuccess
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Leaving composition also ends any running preview.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopPreview(
                previewJob, timeoutJob, player, previewSource,
                previewRunning, stopPressed, saveSuccess
            )
        }
    }
}

@Composable
fun timeChangeEffect(
    context: Context,
    prefs: SharedPreferences,
    hour: MutableIntState,
    minute: MutableIntState,
    volumeLevel: MutableIntState
) {
    DisposableEffect(context) {
        val receiver = TimeChangeReceiver(
            context = context,
            prefs = prefs,
            hour = hour,
            minute = minute,
            volumeLevel = volumeLevel
        )

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction("android.media.VOLUME_CHANGED_ACTION")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(receiver, filter)
        }

        onDispose {
            // Pairs with the registration above; a new context re-registers.
            context.unregisterReceiver(receiver)
        }
    }
}
