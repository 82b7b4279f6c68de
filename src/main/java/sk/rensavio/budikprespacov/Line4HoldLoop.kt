package sk.rensavio.budikprespacov

import android.content.SharedPreferences

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Hold line 4 until progress reaches 1, then close the ring screen and schedule the wake-up check.
 */
internal suspend fun runLine4HoldLoop(
    activity: AlarmRingActivity,
    prefs: SharedPreferences,
    failsafeStage: MutableIntState,
    isHoldingLine4: MutableState<Boolean>,
    isClosingScreen: MutableState<Boolean>,
    line4HoldProgress: MutableFloatState,
    failsafeEscalationBoost: MutableIntState,
    vibEscalationBoost: MutableIntState,
) {
    if (failsafeStage.intValue != 4 ||
        !isHoldingLine4.value ||
        isClosingScreen.value
    ) {
        // Only releasing the hold resets progress; a wrong stage or a closing screen leaves it as
        // it is.
        if (!isHoldingLine4.value) {
            line4HoldProgress.floatValue = 0f
        }
        return
    }
    stopEmergencyBeepImmediately()
    stopAlarmVibration(activity)
    val totalTicks = 80
    // Resumes from saved progress, e.g. 0.5 gives tick 40, so 2 seconds remain.
    var currentTick = (line4HoldProgress.floatValue * totalTicks).toInt()
    val delayMs = 50L
    while (isHoldingLine4.value && currentTick < totalTicks && !isClosingScreen.value) {
        delay(delayMs)
        currentTick++
        line4HoldProgress.floatValue = (currentTick.toFloat() / totalTicks).coerceIn(0f, 1f)
        // A pulse every 10 ticks is one every 500 ms, eight over a full hold.
        if (currentTick % 10 == 0) performUiHaptic(activity, true)
    }
    // Progress is 1 only if the loop reached 80 ticks; an early release leaves it below 1, so
    // nothing closes.
    if (line4HoldProgress.floatValue >= 1f && !isClosingScreen.value) {
        isClosingScreen.value = true
        activity.isActivelyRingingSession = false
        stopEmergencyBeepImmediately()
        activity.stopAllSounds()
        performUiHaptic(activity)
        AlarmRingActivity.saveFailsafeEscalationToPrefsOnly(prefs, failsafeEscalationBoost, vibEscalationBoost)
        prefs.edit().putInt("failsafe_stage", 2).apply()
        AlarmScheduler.scheduleWakeupCheck(activity, 2)
        activity.cancelAlarmNotification()
        activity.finish()
    }
}
