/*
 * Flips the flag every 450 ms until the coroutine is cancelled, so one on-off blink takes 900 ms.
 */
package sk.rensavio.budikprespacov

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun flashToggleLoop(flashToggle: MutableState<Boolean>) {
    while (true) {
        delay(450)
        flashToggle.value = !flashToggle.value
    }
}
