/*
 * Hides the line-2 cancel circle for four seconds and then shows it again, but only while failsafe
 * stage 2 is beeping outside wake-up check mode.
 */
package sk.rensavio.budikprespacov

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun cancelCircleAfterPause(
    isWakeupCheckMode: MutableState<Boolean>,
    isFailsafeActive: MutableState<Boolean>,
    failsafeStage: MutableIntState,
    line2Phase: MutableState<String>,
    showLine2CancelCircle: MutableState<Boolean>
) {
    if (!isWakeupCheckMode.value && isFailsafeActive.value && failsafeStage.intValue == 2 && line2Phase.value == "BEEPING") {
        showLine2CancelCircle.value = false
        // If the calling coroutine is cancelled during this wait, the circle stays hidden.
        delay(4000)
        showLine2CancelCircle.value = true
    }
}
