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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the top-level functions of MainActivity.kt. This part holds the
// click handlers and labels for the alarm setup screen's stepper, offset and beep buttons.
// Members used here but declared in other parts:
//   fun performUiHaptic(context: Context, flag: Boolean) (flag has a default value)
//   fun MutableIntState.getOffsetMinutes(): Int
//   fun MutableIntState.getBeepCount(): Int
//   fun MutableIntState.getBeepPercent(): Int
//   fun MutableState<String>.getLanguage(): String
//   fun MutableState<Boolean>.setOffsetPickerOpen(open: Boolean)
//   fun MutableState<Boolean>.setBeepPickerOpen(open: Boolean)
//   fun MutableState<Boolean>.setFirstPickerOpen(open: Boolean)
//   fun MutableState<Boolean>.setSecondPickerOpen(open: Boolean)
//   fun shiftFailsafeByMinutes(context: Context, hours: MutableIntState, minutes: MutableIntState, seconds: MutableIntState, beepCount: MutableIntState, beepPercent: MutableIntState, enabled: MutableState<Boolean>, deltaMinutes: Int)
private fun shiftFailsafeBackward(
    context: Context,
    failsafeHour: MutableIntState,
    failsafeMin: MutableIntState,
    failsafeSec: MutableIntState,
    failsafeBeepCount: MutableIntState,
    failsafeBeepPercent: MutableIntState,
    failsafeEnabled: MutableState<Boolean>
) {
    // Moves the failsafe one minute earlier. The whole failsafe state goes along so
    // shiftFailsafeByMinutes can update all of it in one call.
    shiftFailsafeByMinutes(
        context,
        failsafeHour,
        failsafeMin,
        failsafeSec,
        failsafeBeepCount,
        failsafeBeepPercent,
        failsafeEnabled,
        -1
    )
}

private fun shiftFailsafeForward(
    context: Context,
    failsafeHour: MutableIntState,
    failsafeMin: MutableIntState,
    failsafeSec: MutableIntState,
    failsafeBeepCount: MutableIntState,
    failsafeBeepPercent: MutableIntState,
    failsafeEnabled: MutableState<Boolean>
) {
    // Same call as the backward shift, but with +1 for one minute later.
    shiftFailsafeByMinutes(
        context,
        failsafeHour,
        failsafeMin,
        failsafeSec,
        failsafeBeepCount,
        failsafeBeepPercent,
        failsafeEnabled,
        1
    )
}

/**
 * The RowScope receiver means this label can only be placed inside a Row. The caller picks the
 * color, so the sign can look dimmed.
 */
@Composable
private fun RowScope.MinusLabel(disabledSubtleText: Color) {
    Text("-", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = disabledSubtleText)
}

@Composable
private fun RowScope.PlusLabel(disabledSubtleText: Color) {
    Text("+", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = disabledSubtleText)
}

@Composable
private fun RowScope.ChangeFailsafeLabel(strings: AppStrings) {
    Text(
        text = strings.changeFailsafeBtn,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.OffsetLabel(disabledSubtleText: Color, currentLanguage: MutableState<String>, offsetMinutes: MutableIntState) {
    Text(
        text = if (currentLanguage.getLanguage() == "EN") {
            "⏱️ Offset (+${offsetMinutes.getOffsetMinutes()}\u00A0min)"
        } else {
            "⏱️ Posun (+${offsetMinutes.getOffsetMinutes()}\u00A0min)"
        },
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        color = disabledSubtleText
    )
}

@Composable
private fun RowScope.BeepLabel(disabledSubtleText: Color, currentLanguage: MutableState<String>, beepCount: MutableIntState, beepPercent: MutableIntState) {
    // As in the offset label, every non-"EN" value gets the Slovak text, and the non-breaking
    // spaces keep "č." with its number and the percent with its sign.
    Text(
        text = if (currentLanguage.getLanguage() == "EN") {
            "🚨 Beep #${beepCount.getBeepCount()} (${beepPercent.getBeepPercent()}\u00A0%)"
        } else {
            "🚨 Pípanie č.\u00A0${beepCount.getBeepCount()} (${beepPercent.getBeepPercent()}\u00A0%)"
        },
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        color = disabledSubtleText
    )
}

/**
 * The haptic fires first, with the default flag, and then the picker state is set to open. Each
 * picker opener below follows the same order.
 */
private fun openFirstPicker(context: Context, firstPickerOpen: MutableState<Boolean>) {
    performUiHaptic(context)
    firstPickerOpen.setFirstPickerOpen(true)
}

private fun openSecondPicker(context: Context, secondPickerOpen: MutableState<Boolean>) {
    performUiHaptic(context)
    secondPickerOpen.setSecondPickerOpen(true)
}

/**
 * Does the same steps as openSecondPicker.
 */
private fun openSecondPickerAgain(context: Context, secondPickerOpen: MutableState<Boolean>) {
    performUiHaptic(context)
    secondPickerOpen.setSecondPickerOpen(true)
}

private fun openOffsetPicker(context: Context, offsetPickerOpen: MutableState<Boolean>) {
    performUiHaptic(context)
    offsetPickerOpen.setOffsetPickerOpen(true)
}

private fun openBeepPicker(context: Context, beepPickerOpen: MutableState<Boolean>) {
    performUiHaptic(context)
    beepPickerOpen.setBeepPickerOpen(true)
}

/**
 * Does the same steps as openBeepPicker.
 */
private fun openBeepPickerAgain(context: Context, beepPickerOpen: MutableState<Boolean>) {
    performUiHaptic(context)
    beepPickerOpen.setBeepPickerOpen(true)
}
