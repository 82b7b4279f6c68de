package sk.rensavio.budikprespacov

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Alarm setup helpers that adjust the alarm and failsafe times and offsets, the vibration strength,
// and the save, enable and deactivate actions, plus a few small callbacks.
private fun updateVibrationStrengthAndPreview(
    context: Context,
    vibrationStrengthState: MutableIntState,
    dirty: MutableState<Boolean>,
    vibrationEnabledState: MutableState<Boolean>,
    strengthPercent: Int
) {
    // Strength is held to 5..100 percent before it is stored or previewed.
    val safeStrength = strengthPercent.coerceIn(5, 100)
    vibrationStrengthState.intValue = safeStrength
    dirty.value = true

    // The preview runs only when vibration is on. The new strength is still stored when it is off.
    if (vibrationEnabledState.value) {
        previewAlarmVibration(context, safeStrength)
    }
}

private fun recalculateFailsafeFromOffset(
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    alarmHourValue: Int,
    alarmMinuteValue: Int,
    offsetMinutes: Int
) {
    val totalAlarmMinutes = (alarmHourValue * 60) + alarmMinuteValue
    // Adding the offset can pass midnight, so the sum wraps into one day; alarm 23:30 (1410) with
    // offset 60 gives 1470 % 1440 = 30, which is 00:30. An offset of 1440 lands on the alarm time
    // itself.
    val totalFailsafeMinutes = (totalAlarmMinutes + offsetMinutes) % (24 * 60)
    failsafeHourState.intValue = totalFailsafeMinutes / 60
    failsafeMinuteState.intValue = totalFailsafeMinutes % 60
}

private fun syncOffsetFromFailsafeTime(
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    failsafeHourValue: Int,
    failsafeMinuteValue: Int
) {
    val alarmMinutes = (alarmHourState.intValue * 60) + alarmMinuteState.intValue
    val failsafeMinutes = (failsafeHourValue * 60) + failsafeMinuteValue
    // Kotlin's % keeps the sign of the dividend, so a full day is added first to keep the result
    // at 0 or above. Alarm 23:00 (1380) and failsafe 00:30 (30) give 30 - 1380 + 1440 = 90
    // minutes.
    val offset = (failsafeMinutes - alarmMinutes + (24 * 60)) % (24 * 60)
    // The same time as the alarm counts as a full day later.
    failsafeOffsetState.intValue = if (offset == 0) 24 * 60 else offset
}

private fun setAlarmFromDurationMinutes(
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    dirty: MutableState<Boolean>,
    durationMinutes: Int
) {
    // The clamp to 1..1439 keeps the target after the current minute and less than a full day
    // ahead. Calendar carries any overflow into the next day, and only the hour and minute are
    // kept.
    val safeDuration = durationMinutes.coerceIn(1, (24 * 60) - 1)
    val targetTime = Calendar.getInstance().apply {
        add(Calendar.MINUTE, safeDuration)
    }

    alarmHourState.intValue = targetTime.get(Calendar.HOUR_OF_DAY)
    alarmMinuteState.intValue = targetTime.get(Calendar.MINUTE)
    // The failsafe follows the new alarm time and keeps its current offset.
    recalculateFailsafeFromOffset(
        failsafeHourState,
        failsafeMinuteState,
        alarmHourState.intValue,
        alarmMinuteState.intValue,
        failsafeOffsetState.intValue
    )
    dirty.value = true
}

private fun shiftMainAlarmByMinutes(
    context: Context,
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    dirty: MutableState<Boolean>,
    deltaMinutes: Int
) {
    performUiHaptic(context)
    val totalMinutes = (alarmHourState.intValue * 60) + alarmMinuteState.intValue
    // A full day is added before the modulo so a negative delta wraps back to the previous
    // evening: 00:05 shifted by -10 gives 5 - 10 + 1440 = 1435, which is 23:55. This holds only
    // for deltas of -1440 or more.
    val newMinutes = (totalMinutes + deltaMinutes + (24 * 60)) % (24 * 60)
    alarmHourState.intValue = newMinutes / 60
    alarmMinuteState.intValue = newMinutes % 60
    recalculateFailsafeFromOffset(
        failsafeHourState,
        failsafeMinuteState,
        alarmHourState.intValue,
        alarmMinuteState.intValue,
        failsafeOffsetState.intValue
    )
    dirty.value = true
}

private fun shiftFailsafeByMinutes(
    context: Context,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    dirty: MutableState<Boolean>,
    deltaMinutes: Int
) {
    performUiHaptic(context)
    val totalMinutes = (failsafeHourState.intValue * 60) + failsafeMinuteState.intValue
    // Wraps the same way as the main alarm shift, so the failsafe stays within 00:00 to 23:59.
    val newMinutes = (totalMinutes + deltaMinutes + (24 * 60)) % (24 * 60)
    failsafeHourState.intValue = newMinutes / 60
    failsafeMinuteState.intValue = newMinutes % 60
    // Moving the failsafe rewrites the stored offset and leaves the alarm where it is. Moving the
    // alarm does the opposite and keeps the offset.
    syncOffsetFromFailsafeTime(
        alarmHourState,
        alarmMinuteState,
        failsafeOffsetState,
        failsafeHourState.intValue,
        failsafeMinuteState.intValue
    )
    dirty.value = true
}

private fun saveAndEnableAlarmNow(
    context: Context,
    sharedPrefs: SharedPreferences,
    customUriFromIntent: String?,
    localizedLanguage: AppStrings,
    previewJob: MutableState<Job>,
    fadeJob: MutableState<Job>,
    mediaPlayer: MutableState<MediaPlayer>,
    previewSource: MutableState<String>,
    previewing: MutableState<Boolean>,
    fadingOut: MutableState<Boolean>,
    vibrationPreviewing: MutableState<Boolean>,
    enabledState: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    alarmVolumeState: MutableIntState,
    systemVolumeState: MutableIntState,
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    failsafeSoundTypeState: MutableIntState,
    failsafeVolumeState: MutableIntState,
    snoozeState: MutableIntState,
    gradualVolumeState: MutableState<Boolean>,
    vibrationEnabledState: MutableState<Boolean>,
    vibrationStrengthState: MutableIntState,
    soundSourceState: MutableState<String>,
    localUriState: MutableState<String>,
    spotifyUrlState: MutableState<String>,
    youtubeUrlState: MutableState<String>,
    wakeReasonState: MutableState<String>,
    languageState: MutableState<String>
) {
    performUiHaptic(context)
    // Any running sound or vibration preview is stopped before the alarm is armed.
    stopPreview(previewJob, fadeJob, mediaPlayer, previewSource, previewing, fadingOut, vibrationPreviewing)
    WakeUpMotionTracker.stopMonitoring()
    enabledState.value = true
    dirty.value = false

    // The alarm stream volume is applied before the settings are written.
    applySystemAlarmStreamVolume(context, systemVolumeState, alarmVolumeState.intValue)
    // The stage, escalation boosts, snooze count and first-ring time are reset so the newly saved
    // alarm starts from its first stage. A blank wake reason is stored as the localized default
    // text.
    sharedPrefs.edit()
        .putInt("alarm_hour", alarmHourState.intValue)
        .putInt("alarm_min", alarmMinuteState.intValue)
        .putInt("failsafe_hour", failsafeHourState.intValue)
        .putInt("failsafe_min", failsafeMinuteState.intValue)
        .putInt("failsafe_offset_min_v2", failsafeOffsetState.intValue)
        .putInt("failsafe_sound_type_v2", failsafeSoundTypeState.intValue)
        .putInt("failsafe_volume_v3", failsafeVolumeState.intValue)
        .putInt("snooze_min", snoozeState.intValue)
        .putInt("alarm_volume_v3", alarmVolumeState.intValue)
        .putBoolean("gradual_volume_enabled", gradualVolumeState.value)
        .putBoolean("vibration_enabled", vibrationEnabledState.value)
        .putInt("vibration_strength_v2", vibrationStrengthState.intValue)
        .putString("sound_source", soundSourceState.value)
        .putString("saved_local_uri", localUriState.value)
        .putString("saved_spotify_url", spotifyUrlState.value)
        .putString("saved_youtube_url", youtubeUrlState.value)
        .putString("custom_uri", customUriFromIntent)
        .putString(
            "wake_up_reason_text",
            wakeReasonState.value.ifBlank { localizedLanguage.wakeReasonDefaultText }
        )
        .putInt("failsafe_stage", 1)
        .putInt("alarm_escalation_boost", 0)
        .putInt("failsafe_escalation_boost", 0)
        .putInt("vib_escalation_boost", 0)
        .putInt("failsafe_snooze_count", 0)
        .putLong("first_ring_timestamp", 0L)
        .putBoolean("is_enabled", true)
        .apply()

    // apply() updates the in-memory preferences at once, so scheduling here sees the values just
    // written.
    AlarmScheduler.scheduleDailyAlarm(context, alarmHourState.intValue, alarmMinuteState.intValue)
    AlarmScheduler.updateScheduledStatusNotification(
        context,
        true,
        alarmHourState.intValue,
        alarmMinuteState.intValue,
        failsafeHourState.intValue,
        failsafeMinuteState.intValue,
        localizedLanguage
    )
    Toast.makeText(context, calculateTimeUntilAlarmText(alarmHourState.intValue, alarmMinuteState.intValue, languageState.value), Toast.LENGTH_LONG).show()
}

private fun deactivateAlarmNow(
    context: Context,
    sharedPrefs: SharedPreferences,
    localizedLanguage: AppStrings,
    previewJob: MutableState<Job>,
    fadeJob: MutableState<Job>,
    mediaPlayer: MutableState<MediaPlayer>,
    previewSource: MutableState<String>,
    previewing: MutableState<Boolean>,
    fadingOut: MutableState<Boolean>,
    vibrationPreviewing: MutableState<Boolean>,
    enabledState: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState
) {
    performUiHaptic(context)
    stopPreview(previewJob, fadeJob, mediaPlayer, previewSource, previewing, fadingOut, vibrationPreviewing)
    WakeUpMotionTracker.stopMonitoring()
    enabledState.value = false
    dirty.value = false

    // Resets the same escalation counters as saving does, so a later enable starts clean.
    sharedPrefs.edit()
        .putBoolean("is_enabled", false)
        .putInt("failsafe_stage", 1)
        .putInt("alarm_escalation_boost", 0)
        .putInt("failsafe_escalation_boost", 0)
        .putInt("vib_escalation_boost", 0)
        .putInt("failsafe_snooze_count", 0)
        .putLong("first_ring_timestamp", 0L)
        .apply()

    AlarmScheduler.cancelAlarm(context)
    AlarmScheduler.updateScheduledStatusNotification(
        context,
        false,
        alarmHourState.intValue,
        alarmMinuteState.intValue,
        failsafeHourState.intValue,
        failsafeMinuteState.intValue,
        localizedLanguage
    )
    // setPackage limits this broadcast to receivers inside this app. It also stops an alarm that
    // is already ringing.
    context.sendBroadcast(Intent("sk.rensavio.budikprespacov.ACTION_FORCE_STOP_ALARM").setPackage(context.packageName))
    Toast.makeText(context, localizedLanguage.alarmDeactivatedToast, Toast.LENGTH_SHORT).show()
}

private fun openExternalWebUrl(context: Context, url: String) {
    performUiHaptic(context)
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        // Ignored when no app can open the link.
    }
}

private fun ignoreFlagChange(flag: Boolean) {
    // The new value is not used.
}

private fun onLocalUriPicked(
    context: Context,
    localUriState: MutableState<String>,
    soundSourceState: MutableState<String>,
    dirty: MutableState<Boolean>,
    scope: CoroutineScope,
    vibrationEnabledState: MutableState<Boolean>,
    alarmVolumeState: MutableIntState,
    vibrationStrengthState: MutableIntState,
    previewJob: MutableState<Job>,
    fadeJob: MutableState<Job>,
    mediaPlayer: MutableState<MediaPlayer>,
    previewSource: MutableState<String>,
    previewing: MutableState<Boolean>,
    fadingOut: MutableState<Boolean>,
    vibrationPreviewing: MutableState<Boolean>,
    selectedUri: Uri?
) {
    // A null selection, such as a cancelled picker, changes nothing.
    selectedUri?.let { uri ->
        try {
            // A persisted read grant keeps the file playable after a restart. If the grant fails,
            // the URI is still stored and used.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (e: Exception) {
            // Ignored when the permission can't be persisted.
        }

        val uriText = uri.toString()
        localUriState.value = uriText
        soundSourceState.value = "LOCAL"
        dirty.value = true
        // The picked file is previewed right away as the LOCAL source.
        playSoundPreview(
            scope,
            context,
            vibrationEnabledState,
            alarmVolumeState,
            vibrationStrengthState,
            localUriState,
            previewJob,
            fadeJob,
            mediaPlayer,
            previewSource,
            previewing,
            fadingOut,
            vibrationPreviewing,
            "LOCAL",
            8000L
        )
    }
}
