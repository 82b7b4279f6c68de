/*
 * Plays one emergency beep of the given type at the failsafe volume read at call time.
 */
package sk.rensavio.budikprespacov

import androidx.compose.runtime.MutableIntState

suspend fun playFailsafeBeep(
    typeId: Int,
    failsafeVolume: MutableIntState
) {
    playEmergencyBeepOnce(
        failsafeVolume.intValue,
        typeId
    )
}
