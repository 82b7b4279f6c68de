/*
 * Runs one step of the line-2 wake check, chosen by the phase string. COUNTDOWN_45 silences the
 * beep, media player and vibration, then counts 45 seconds down before moving to WINDOW_10S.
 * WINDOW_10S plays a prompt, then counts 10 seconds down before escalating to BEEPING. The
 * closing-screen flag stops either countdown and blocks the phase change. Each call handles one
 * phase and returns, so the caller must call again after the phase changes.
 */
package sk.rensavio.budikprespacov

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sk.rensavio.budikprespacov.AlarmRingActivity.Companion.escalateFailsafeInPlace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun line2Sequence(
    activity: AlarmRingActivity,
    prefs: SharedPreferences,
    line2Phase: MutableState<String>,
    line2SilenceRemainingSec: MutableIntState,
    isClosingScreen: MutableState<Boolean>,
    line2WindowRemainingSec: MutableIntState,
    unattendedSeconds: MutableIntState,
    failsafeEscalationBoost: MutableIntState,
    vibEscalationBoost: MutableIntState,
    failsafeStage: MutableIntState
) {
    if (line2Phase.value == "COUNTDOWN_45") {
        stopEmergencyBeepImmediately()
        activity.stopMediaPlayerOnly()
        stopAlarmVibration(activity)
        line2SilenceRemainingSec.intValue = 45
        // The flag is checked only once per second, so closing can take up to a second to end the
        // loop.
        while (line2SilenceRemainingSec.intValue > 0 && !isClosingScreen.value) {
            delay(1000)
            line2SilenceRemainingSec.intValue -= 1
        }
        if (!isClosingScreen.value) {
            line2Phase.value = "WINDOW_10S"
        }
        return
    }

    // Any other phase, such as BEEPING, does nothing.
    if (line2Phase.value != "WINDOW_10S") return

    // Second prompt: gentle beep plus haptic feedback, then a 10 second response window
    withContext(Dispatchers.IO) {
        playGentleWakeCheckPromptBeep()
    }
    performUiHaptic(activity)
    line2WindowRemainingSec.intValue = 10
    while (line2WindowRemainingSec.intValue > 0 && !isClosingScreen.value) {
        delay(1000)
        line2WindowRemainingSec.intValue -= 1
    }
    if (!isClosingScreen.value) {
        // Escalation restarts unattended time from zero, saves stage 3 to prefs, and switches the
        // phase to BEEPING.
        unattendedSeconds.intValue = 0
        escalateFailsafeInPlace(prefs, failsafeEscalationBoost, vibEscalationBoost)
        failsafeStage.intValue = 3
        prefs.edit().putInt("failsafe_stage", 3).apply()
        line2Phase.value = "BEEPING"
    }
}
