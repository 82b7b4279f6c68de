/*
 * Raises alarm volume step by step to a target built from base volume plus both boosts. It stops
 * as soon as failsafe, wake-check or closing state turns on.
 */
package sk.rensavio.budikprespacov

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Gradual volume ramp during normal ringing (main alarm path).
 */
internal suspend fun rampAlarmVolume(
    activity: AlarmRingActivity,
    baseAlarmVolume: Int,
    gradualVolumeEnabled: Boolean,
    soundSource: String,
    isFailsafeActive: MutableState<Boolean>,
    isWakeupCheckMode: MutableState<Boolean>,
    isClosingScreen: MutableState<Boolean>,
    alarmEscalationBoost: MutableIntState,
    inactivityBoostPercent: MutableIntState,
) {
    if (isFailsafeActive.value || isWakeupCheckMode.value || isClosingScreen.value) return

    // For example, 70 + 20 + 20 = 110 is clamped to 100.
    val finalVol =
        (
            baseAlarmVolume +
                alarmEscalationBoost.intValue +
                inactivityBoostPercent.intValue
            ).coerceIn(10, 100)
    if (!gradualVolumeEnabled) {
        activity.setAlarmAndMediaVolumesForMainAlarm(finalVol, soundSource)
        return
    }

    val steps = 25
    // There are 26 steps from 0 to 25 with 1 s each, so the first step is silent and the ramp
    // lasts about 26 s.
    for (i in 0..steps) {
        // If something else happens, stop the ramp
        if (isClosingScreen.value || isFailsafeActive.value || isWakeupCheckMode.value) break
        val pct = i.toFloat() / steps
        // With finalVol 80, i = 10 gives pct 0.4 and volume 32.
        val curVol = Math.round(finalVol * pct)
        activity.applyProgressiveAlarmVolume(curVol, finalVol, soundSource)
        delay(1000)
    }
}
