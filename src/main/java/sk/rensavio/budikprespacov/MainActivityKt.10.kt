package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private fun incrementMinutes(context: Context, selectedMinutes: MutableIntState, hasChanges: MutableState<Boolean>) {
    // Haptic feedback fires on every press, even at the 60 limit where the value stays unchanged.
    performUiHaptic(context)
    if (selectedMinutes.intValue < 60) {
        selectedMinutes.intValue = selectedMinutes.intValue + 1
        hasChanges.value = true
    }
}

private fun decrementMinutes(context: Context, selectedMinutes: MutableIntState, hasChanges: MutableState<Boolean>) {
    performUiHaptic(context)
    // The lower bound is 1, so decrementing never reaches zero.
    if (selectedMinutes.intValue > 1) {
        selectedMinutes.intValue = selectedMinutes.intValue - 1
        hasChanges.value = true
    }
}

/**
 * Unlike the step buttons, a preset is not clamped to 1..60 and marks a change even when it equals
 * the current value.
 */
private fun setMinutesPreset(context: Context, minutes: Int, selectedMinutes: MutableIntState, hasChanges: MutableState<Boolean>) {
    performUiHaptic(context)
    selectedMinutes.intValue = minutes
    hasChanges.value = true
}

@Composable
private fun RowScope.minusButtonContent(accent: Color) {
    Text(
        text = "-",
        color = accent,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.plusButtonContent(accent: Color) {
    Text(
        text = "+",
        color = accent,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
}
