/*
 * Counts down 50 seconds while the wake check is shown and plays a gentle prompt beep at the start
 * and at 30, 15 and 5 seconds left. The loop stops when the activity's wake-check state clears,
 * the screen starts closing or time runs out. Only on timeout does it hand off to the failsafe.
 * That handoff resets the inactivity counters, escalates, jumps to stage 2 beeping, stores it, and
 * brings the ring screen to the front.
 */
package sk.rensavio.budikprespacov

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Line-2 wake-check countdown + failsafe handoff.
 */
internal suspend fun wakeCheckCountdown(
    activity: AlarmRingActivity,
    prefs: SharedPreferences,
    isWakeupCheckMode: MutableState<Boolean>,
    isClosingScreen: MutableState<Boolean>,
    wakeupCheckSecondsLeft: MutableIntState,
    unattendedSeconds: MutableIntState,
    inactivityBoostPercent: MutableIntState,
    failsafeEscalationBoost: MutableIntState,
    vibEscalationBoost: MutableIntState,
    failsafeStage: MutableIntState,
    line2Phase: MutableState<String>,
    isFailsafeActive: MutableState<Boolean>,
) {
    if (!isWakeupCheckMode.value) return
    if (isClosingScreen.value) return
    stopEmergencyBeepImmediately()
    activity.stopMediaPlayerOnly()
    stopAlarmVibration(activity)
    wakeupCheckSecondsLeft.intValue = 50
    withContext(Dispatchers.IO) {
        playGentleWakeCheckPromptBeep()
    }
    // The loop reads the activity's own wakeupCheckModeState, not the isWakeupCheckMode parameter,
    // so clearing that state ends the countdown.
    while (wakeupCheckSecondsLeft.intValue > 0 && activity.wakeupCheckModeState.value && !isClosingScreen.value) {
        delay(1000)
        wakeupCheckSecondsLeft.intValue = wakeupCheckSecondsLeft.intValue - 1
        if (wakeupCheckSecondsLeft.intValue == 30 ||
            wakeupCheckSecondsLeft.intValue == 15 ||
            wakeupCheckSecondsLeft.intValue == 5
        ) {
            withContext(Dispatchers.IO) {
                playGentleWakeCheckPromptBeep()
            }
        }
    }
    // A confirmed wake-up clears the state first, so this timeout branch is skipped.
    if (activity.wakeupCheckModeState.value && wakeupCheckSecondsLeft.intValue <= 0 && !isClosingScreen.value) {
        // Timeout: escalate to Stage 2 (Beeping) immediately
        unattendedSeconds.intValue = 0
        inactivityBoostPercent.intValue = 0
        // Escalation is saved before the stage is forced to 2. This way the next failsafe round
        // starts louder.
        AlarmRingActivity.escalateFailsafeInPlace(prefs, failsafeEscalationBoost, vibEscalationBoost)
        failsafeStage.intValue = 2 // Jump strictly to 2
        line2Phase.value = "BEEPING"
        prefs.edit().putInt("failsafe_stage", 2).apply()
        isFailsafeActive.value = true
        activity.isFailsafeCurrentlyActive = true
        // The wake-check state is cleared before bringing the screen forward, so the ring screen
        // shows the failsafe and not the countdown.
        activity.wakeupCheckModeState.value = false

        activity.bringAlarmRingToFront()
    }
}
