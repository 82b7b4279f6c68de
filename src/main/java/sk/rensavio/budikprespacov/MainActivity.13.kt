package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private fun toggleVibrationPreview(context: Context, vibrationOn: MutableState<Boolean>, flag: MutableState<Boolean>, strength: MutableIntState) {
    performUiHaptic(context)
    val newState = !vibrationOn.value; vibrationOn.value = newState
    // The flag is set on both paths, whether the preview starts or stops.
    flag.value = true; if (newState) previewAlarmVibration(context, strength.intValue) else stopAlarmVibration(context)
}

private fun setVibrationPreview(context: Context, vibrationOn: MutableState<Boolean>, flag: MutableState<Boolean>, strength: MutableIntState, value: Boolean) {
    // Unlike the toggle, this takes an explicit value, so it restarts or stops the preview even
    // when the value is already set.
    performUiHaptic(context); vibrationOn.value = value; flag.value = true; if (value) previewAlarmVibration(context, strength.intValue) else stopAlarmVibration(context)
}

private fun decreaseVibrationStrength(vibrationOn: MutableState<Boolean>, strength: MutableIntState, context: Context, flag: MutableState<Boolean>) {
    // Pressing minus while vibration is off switches it on first. The decremented value is passed
    // to updateVibrationStrengthAndPreview as is.
    vibrationOn.value = true; updateVibrationStrengthAndPreview(context, strength, flag, vibrationOn, strength.intValue - 1)
}

// Slider moves are clamped to 5..100; the light haptic tick fires only when the value changes.
private fun onStrengthSliderChanged(context: Context, strength: MutableIntState, value: Float) {
    // Rounding happens before clamping, so 4.4 becomes 4 and then 5. Dragging within the same
    // whole number changes nothing and gives no tick.
    val next = value.roundToInt().coerceIn(5, 100); if (next != strength.intValue) { strength.intValue = next; performUiHaptic(context, isLightTick = true) }
}

private fun onStrengthSliderChangeFinished(strength: MutableIntState, context: Context, flag: MutableState<Boolean>, vibrationOn: MutableState<Boolean>) {
    // Slider moves only write the state. The preview runs here once the drag ends, using the value
    // already stored.
    updateVibrationStrengthAndPreview(context, strength, flag, vibrationOn, strength.intValue)
}

private fun increaseVibrationStrength(vibrationOn: MutableState<Boolean>, strength: MutableIntState, context: Context, flag: MutableState<Boolean>) {
    // Pressing plus while vibration is off switches it on first, as minus does.
    vibrationOn.value = true; updateVibrationStrengthAndPreview(context, strength, flag, vibrationOn, strength.intValue + 1)
}

@Composable private fun RowScope.MinusLabel(color: Color) { Text("-", color = color, fontWeight = FontWeight.Bold, fontSize = 22.sp) }
@Composable private fun RowScope.PlusLabel(color: Color) { Text("+", color = color, fontWeight = FontWeight.Bold, fontSize = 22.sp) }
@Composable private fun StopVibrationButton(context: Context, color: Color, showDialog: MutableState<Boolean>, strings: AppStrings) {
    // Vibration is stopped before the dialog closes, so the preview does not keep running after
    // it.
    Button(onClick = { performUiHaptic(context); stopAlarmVibration(context); showDialog.value = false }, colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = contentColorForBg(color))) { Text(strings.closeBtn, fontWeight = FontWeight.Bold) }
}

private fun dismissFailsafeInfoDialog(showDialog: MutableState<Boolean>) { showDialog.value = false }

@Composable private fun FailsafeInfoTitle(strings: AppStrings) { Text(strings.failsafeInfoDialogTitle, fontWeight = FontWeight.Bold, fontSize = 18.sp) }

@Composable private fun FailsafeInfoContent(dialogBodyScrollState: ScrollState, thumbColor: Color, trackColor: Color, strings: AppStrings) {
    // The body is capped at 370 dp, so longer text scrolls. The scrollbar and the scroll share one
    // ScrollState, so the bar follows the scroll position.
    Column(modifier = Modifier.fillMaxWidth().heightIn(max = 370.dp).verticalScrollbar(dialogBodyScrollState, thumbColor.copy(alpha = 0.85f), trackColor.copy(alpha = 0.16f)).verticalScroll(dialogBodyScrollState).padding(end = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(strings.failsafeInfoDialogBody, color = trackColor, fontSize = 14.sp, lineHeight = 21.sp)
    }
}

@Composable private fun CloseFailsafeButton(context: Context, color: Color, showDialog: MutableState<Boolean>, strings: AppStrings) {
    // This only closes the dialog. Unlike StopVibrationButton, it does not stop vibration.
    Button(onClick = { performUiHaptic(context); showDialog.value = false }, colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = contentColorForBg(color))) { Text(strings.closeBtn, fontWeight = FontWeight.Bold) }
}

private fun dismissFailsafeSoundDialog(showDialog: MutableState<Boolean>) { showDialog.value = false }

@Composable private fun FailsafeSoundTitle(strings: AppStrings) { Text(strings.failsafeSoundDialogTitle, fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 23.sp) }
