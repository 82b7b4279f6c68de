/*
 * Runs a repeating beep-and-vibrate loop for the ringing screen until isClosingScreen turns true.
 * It does nothing if shouldBeepFailsafe is false or the screen is already closing. When
 * isFailsafeActive is set, it first stops the activity's media player and vibration and brings the
 * ring screen to the front. The boost values are summed, capped and turned into a starting volume.
 * Each pass then optionally ramps the volume up, picks a vibration strength, vibrates, beeps on
 * the IO dispatcher and waits, checking isClosingScreen along the way.
 */
package sk.rensavio.budikprespacov

import kotlin.math.roundToInt

class AlarmRingFailsafeLoop(
        private val shouldBeepFailsafe: Boolean,
        private val activity: AlarmRingActivity,
        private val baseFailsafeVolume: Int,
        private val failsafeSoundType: Int,
        private val gradualVolumeEnabled: Boolean,
        private val vibrationEnabled: Boolean,
        private val baseVibrationStrength: Int,
        private val isClosingScreen: androidx.compose.runtime.MutableState<Boolean>,
        private val isFailsafeActive: androidx.compose.runtime.MutableState<Boolean>,
        private val failsafeEscalationBoost: androidx.compose.runtime.MutableIntState,
        private val inactivityBoostPercent: androidx.compose.runtime.MutableIntState,
        private val vibEscalationBoost: androidx.compose.runtime.MutableIntState
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        if (shouldBeepFailsafe && !isClosingScreen.value) {
            if (isFailsafeActive.value) {
                activity.isFailsafeCurrentlyActive = true
                activity.stopMediaPlayerOnly()
                stopAlarmVibration(activity)
                activity.bringAlarmRingToFront()
            }
            // Both boosts include inactivityBoostPercent and are capped at 100, so an escalation
            // of 70 plus an inactivity boost of 50 gives 100.
            val finalFailsafeBoost =
                    (failsafeEscalationBoost.intValue + inactivityBoostPercent.intValue).coerceAtMost(100)
            val finalVibBoost =
                    (vibEscalationBoost.intValue + inactivityBoostPercent.intValue).coerceAtMost(100)
            // The starting volume stays within 10..100 even when the base is below 10 or the sum
            // goes past 100.
            val startVol = (baseFailsafeVolume + finalFailsafeBoost).coerceIn(10, 100)
            activity.setAlarmAndMediaVolumesForMainAlarm(startVol, "DEFAULT_1")

            // Sound type 2 repeats about every second and all other types about every 2.1 seconds,
            // with the wait starting after the beep call returns.
            val intervalMs =
                    when (failsafeSoundType) {
                        2 -> 1000L
                        else -> 2100L
                    }
            val totalSteps = 10 // Ramp up over 10 loops
            var tick = 0

            while (!isClosingScreen.value) {
                val progress = (tick.toFloat() / totalSteps).coerceIn(0f, 1f)
                // For example, with startVol 60, tick 5 gives progress 0.5 and a volume of 35, and
                // from tick 10 on the volume stays at 60; with startVol 10 the ramp is skipped.
                val currentVol =
                        if (gradualVolumeEnabled && startVol > 10) {
                            // Linear ramp from 10 up to startVol
                            (10 + (startVol - 10) * progress).roundToInt().coerceIn(10, startVol)
                        } else startVol

                tick++

                // Tiered vibration boost
                val escalationVibPower =
                        if (isFailsafeActive.value) {
                            when {
                                tick == 3 -> 25
                                tick == 4 -> 50
                                tick >= 5 -> 100
                                else -> 0
                            }
                        } else 0

                val currentVibStrength =
                        if (vibrationEnabled) {
                            (baseVibrationStrength + finalVibBoost).coerceIn(5, 100)
                        } else 0
                val finalVibStrength = maxOf(currentVibStrength, escalationVibPower)

                if (finalVibStrength > 0 && !isClosingScreen.value) {
                    previewAlarmVibration(activity, finalVibStrength)
                }
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    if (!isClosingScreen.value) {
                        playEmergencyBeepOnce(currentVol, failsafeSoundType, 0)
                    }
                }
                // Checked again after the beep, so closing during playback skips the wait.
                if (isClosingScreen.value) break
                kotlinx.coroutines.delay(intervalMs)
            }
        }
    }
}
