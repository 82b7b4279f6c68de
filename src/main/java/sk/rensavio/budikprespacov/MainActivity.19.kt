package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Moves the main alarm one minute earlier by passing every state holder unchanged to
 * shiftMainAlarmByMinutes with a delta of -1.
 */
private fun shiftMainAlarmBackward(
    context: Context,
    hour: MutableIntState,
    minute: MutableIntState,
    startHour: MutableIntState,
    startMinute: MutableIntState,
    endHour: MutableIntState,
    endMinute: MutableState<Boolean>
) = shiftMainAlarmByMinutes(
    context,
    hour,
    minute,
    startHour,
    startMinute,
    endHour,
    endMinute,
    -1
)

// Plays the UI haptic and opens the dialog backed by the given state.
private fun openFirstDialog(context: Context, state: MutableState<Boolean>) {
    performUiHaptic(context)
    state.value = true
}

/**
 * Shares plusLabel's 26.sp bold style, so changing one alone makes the pair mismatch.
 */
@Composable
private fun RowScope.minusLabel(color: Color) {
    Text(
        text = "-",
        color = color,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Mirror of shiftMainAlarmBackward with a delta of +1, so each call moves the alarm one minute
 * later.
 */
private fun shiftMainAlarmForward(
    context: Context,
    hour: MutableIntState,
    minute: MutableIntState,
    startHour: MutableIntState,
    startMinute: MutableIntState,
    endHour: MutableIntState,
    endMinute: MutableState<Boolean>
) = shiftMainAlarmByMinutes(
    context,
    hour,
    minute,
    startHour,
    startMinute,
    endHour,
    endMinute,
    1
)

@Composable
private fun RowScope.plusLabel(color: Color) {
    Text(
        text = "+",
        color = color,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Same steps as openFirstDialog: the haptic plays first, then setting the state to true opens the
 * dialog.
 */
private fun openSecondDialog(context: Context, state: MutableState<Boolean>) {
    performUiHaptic(context)
    state.value = true
}

@Composable
private fun RowScope.changeAlarmButtonLabel(strings: AppStrings) {
    Text(strings.changeAlarmBtn, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), fontWeight = FontWeight.Bold)
}

/**
 * The change-alarm dialog opens only through this state, after the haptic.
 */
private fun openChangeAlarmDialog(context: Context, state: MutableState<Boolean>) {
    performUiHaptic(context)
    state.value = true
}

@Composable
private fun RowScope.startsInLabel(minutes: Int, color: Color, state: MutableState<String>) {
    // Reading state.value here makes this label recompose whenever that state changes, not only
    // when minutes changes.
    Text(
        text = "\u23f3 ${formatAlarmStartsInLabel(minutes, state.value)}",
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center
    )
}
