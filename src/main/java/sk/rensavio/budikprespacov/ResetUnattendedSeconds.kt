/*
 * Sets the unattended-seconds counter to zero without suspending, although it is declared suspend.
 */
package sk.rensavio.budikprespacov

import androidx.compose.runtime.MutableIntState

internal suspend fun resetUnattendedSeconds(unattendedSeconds: MutableIntState) {
    unattendedSeconds.value = 0
}
