/*
 * Keeps isHoldingLine4 true while a press lasts and sets it back to false once tryAwaitRelease
 * returns, on release or on cancellation.
 */
package sk.rensavio.budikprespacov

import androidx.compose.foundation.gestures.detectTapGestures

class AlarmRingTapHandler(private val isHoldingLine4: androidx.compose.runtime.MutableState<Boolean>) {
    suspend operator fun invoke(scope: androidx.compose.ui.input.pointer.PointerInputScope) {
        scope.detectTapGestures(
            onPress = {
                isHoldingLine4.value = true
                tryAwaitRelease()
                isHoldingLine4.value = false
            }
        )
    }
}
