package sk.rensavio.budikprespacov

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.chunked

@Composable
private fun alarmSetupSmallText(
    text: String,
    active: Boolean
) {
    // Weight, not size, marks the active option, so the text width barely shifts when it toggles.
    Text(
        text = text,
        fontSize = 11.sp,
        fontWeight = if (active) FontWeight.ExtraBold else FontWeight.SemiBold
    )
}

private fun saveAndEnableAlarm(
    context: Context,
    prefs: SharedPreferences,
    language: String,
    strings: AppStrings,
    alarmEnabled: MutableState<Boolean>,
    soundEnabled: MutableState<Boolean>,
    vibrationEnabled: MutableState<Boolean>,
    mondayEnabled: MutableState<Boolean>,
    tuesdayEnabled: MutableState<Boolean>,
    wednesdayEnabled: MutableState<Boolean>,
    thursdayEnabled: MutableState<Boolean>,
    fridayEnabled: MutableState<Boolean>,
    saturdayEnabled: MutableState<Boolean>,
    hour: MutableIntState,
    minute: MutableIntState,
    snoozeMinutes: MutableIntState,
    snoozeCount: MutableIntState,
    alarmVolumePercent: MutableIntState,
    alarmFadeSeconds: MutableIntState,
    alarmRepeatCount: MutableIntState,
    alarmRepeatSeconds: MutableIntState,
    vibrationStrength: MutableIntState,
    preAlarmMinutes: MutableIntState,
    routineAlarmEnabled: MutableState<Boolean>,
    routineAlarmText: MutableState<String>,
    routineAlarmDuration: MutableIntState,
    nightModeEnabled: MutableState<Boolean>,
    smartWakeEnabled: MutableState<Boolean>,
    snoozeDirectOnly: MutableState<Boolean>,
    extraAlarmLabel: MutableState<String>,
    extraAlarmEnabled: MutableState<Boolean>,
    extraAlarmSoundEnabled: MutableState<Boolean>
) {
    // Arguments are passed by position and many share a type, so a swapped pair of MutableIntState
    // or Boolean states would still compile; keep this order identical to saveAndEnableAlarmNow's
    // parameters.
    saveAndEnableAlarmNow(
        context,
        prefs,
        language,
        strings,
        alarmEnabled,
        soundEnabled,
        vibrationEnabled,
        mondayEnabled,
        tuesdayEnabled,
        wednesdayEnabled,
        thursdayEnabled,
        fridayEnabled,
        saturdayEnabled,
        hour,
        minute,
        snoozeMinutes,
        snoozeCount,
        alarmVolumePercent,
        alarmFadeSeconds,
        alarmRepeatCount,
        alarmRepeatSeconds,
        vibrationStrength,
        preAlarmMinutes,
        routineAlarmEnabled,
        routineAlarmText,
        routineAlarmDuration,
        nightModeEnabled,
        smartWakeEnabled,
        snoozeDirectOnly,
        extraAlarmLabel,
        extraAlarmEnabled,
        extraAlarmSoundEnabled
    )
}

@Composable
private fun RowScope.buttonLabel(text: String) {
    Text(
        text = text,
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center
    )
}

private fun deactivateAlarm(
    context: Context,
    prefs: SharedPreferences,
    strings: AppStrings,
    alarmEnabled: MutableState<Boolean>,
    soundEnabled: MutableState<Boolean>,
    vibrationEnabled: MutableState<Boolean>,
    mondayEnabled: MutableState<Boolean>,
    tuesdayEnabled: MutableState<Boolean>,
    wednesdayEnabled: MutableState<Boolean>,
    thursdayEnabled: MutableState<Boolean>,
    fridayEnabled: MutableState<Boolean>,
    saturdayEnabled: MutableState<Boolean>,
    hour: MutableIntState,
    minute: MutableIntState,
    snoozeMinutes: MutableIntState,
    snoozeCount: MutableIntState
) {
    // Same positional forwarding as the save path; the order must match deactivateAlarmNow's
    // parameters exactly.
    deactivateAlarmNow(
        context,
        prefs,
        strings,
        alarmEnabled,
        soundEnabled,
        vibrationEnabled,
        mondayEnabled,
        tuesdayEnabled,
        wednesdayEnabled,
        thursdayEnabled,
        fridayEnabled,
        saturdayEnabled,
        hour,
        minute,
        snoozeMinutes,
        snoozeCount
    )
}

@Composable
private fun RowScope.deactivateButtonLabel(
    strings: AppStrings,
    alarmEnabled: MutableState<Boolean>
) {
    // The label reflects the current state, so it switches text as soon as alarmEnabled stops
    // counting as active.
    val isAlreadyDeactivated = !alarmSetupIsActive(alarmEnabled)
    Text(
        text = if (isAlreadyDeactivated) strings.btnAlreadyDeactivated else strings.btnDeactivateActive,
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center
    )
}

private fun Int.valueForSlider(): Float {
    // Clamps to the slider's 1..120 range before converting, so 0 becomes 1.0f and 300 becomes
    // 120.0f.
    return coerceIn(1, 120).toFloat()
}

@Composable
fun ColorGridSelector(
    selectedKey: String,
    language: String,
    onSelect: (PaletteColor) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Two swatches per row
        AppColorPalette.chunked(2).forEach { rowColors ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                rowColors.forEach { paletteColor ->
                    val isSelected = paletteColor.key == selectedKey
                    // Any language code other than exactly "EN" falls back to the Slovak name.
                    val name = if (language == "EN") paletteColor.nameEn else paletteColor.nameSk
                    val contentColor = contentColorForBg(paletteColor.color)
                    // The selected border reuses the text's contrast color so it stays visible on
                    // both light and dark swatches. Unselected swatches share one neutral gray.
                    val borderColor = if (isSelected) contentColor else Color.Gray.copy(alpha = 0.5f)
                    val borderWidth = if (isSelected) 3.dp else 1.dp
                    // The check mark makes the selection readable without relying on the border
                    // alone.
                    val displayText = if (isSelected) "✓ $name" else name

                    // Order matters: clip comes before background so the fill takes the rounded
                    // shape. Clickable comes before padding, so the padded area is still tappable.
                    // With an odd palette size the last row holds one swatch, and weight(1f)
                    // stretches it to full width.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(paletteColor.color)
                            .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
                            .clickable { onSelect(paletteColor) }
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = displayText,
                            color = contentColor,
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
