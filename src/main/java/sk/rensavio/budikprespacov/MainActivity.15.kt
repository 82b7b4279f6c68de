package sk.rensavio.budikprespacov

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This part of the class shows the alarm setup screen's close button, its color
// settings button, the auto-complement toggle, the color grids and their click handlers.
// Members it uses, declared in other parts:
//   fun contentColorForBg(bg: Color): Color
//   fun performUiHaptic(context: Context, ...), whose second parameter has a default
//   fun ColorGridSelector(selectedKey: String, paletteKey: String, onColorSelected: (PaletteColor) -> Unit)
@Composable
private fun CloseAlarmSetupButton(context: Context, bg: Color, state: MutableState<Boolean>, strings: AppStrings) {
    Button(
        onClick = { hideAlarmSetup(context, state) },
        colors = ButtonDefaults.buttonColors(
            containerColor = bg,
            contentColor = contentColorForBg(bg)
        )
    ) { CloseButtonLabel(strings) }
}

/**
 * Haptic fires before the flag drops and the screen leaves composition.
 */
private fun hideAlarmSetup(context: Context, state: MutableState<Boolean>) {
    performUiHaptic(context)
    state.value = false
}

@Composable
private fun CloseButtonLabel(strings: AppStrings) {
    Text(strings.closeBtn, fontWeight = FontWeight.Bold)
}

private fun dismissColorSettings(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun ColorSettingsButtonLabel(strings: AppStrings) {
    Text(strings.colorSettingsBtn, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun AlarmSetupContent(
    context: Context,
    preferences: SharedPreferences,
    strings: AppStrings,
    titleColor: Color,
    autoState: MutableState<Boolean>,
    labelColor: Color,
    primaryState: MutableState<String>,
    paletteState: MutableState<String>,
    secondaryState: MutableState<String>
) {
    // Scrolls so the second grid stays reachable when both palettes are taller than the available
    // space.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        // The whole row is clickable so the label text also toggles auto-complement, not just the
        // small checkbox.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { toggleAutoComplement(context, preferences, autoState) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AutoComplementCheckbox(context, preferences, autoState)
            AutoComplementLabelText(strings, labelColor)
        }
        Spacer(Modifier.height(8.dp))
        ColorPaletteSection(strings, titleColor, context, preferences, primaryState, autoState, secondaryState, paletteState)
    }
}

/**
 * Row tap handler. It flips the current value, while the checkbox handler receives the new value
 * from Compose; both write the same "auto_comp" key.
 */
private fun toggleAutoComplement(context: Context, preferences: SharedPreferences, state: MutableState<Boolean>) {
    performUiHaptic(context)
    val newValue = !state.value
    state.value = newValue
    // Reads state.value after the assignment, so this stores newValue.
    preferences.edit().putBoolean("auto_comp", state.value).apply()
}

/**
 * Checkbox path. It mirrors toggleAutoComplement, so the box and the whole row behave the same,
 * haptic included.
 */
private fun onAutoComplementChanged(
    context: Context,
    preferences: SharedPreferences,
    state: MutableState<Boolean>,
    value: Boolean
) {
    performUiHaptic(context)
    state.value = value
    preferences.edit().putBoolean("auto_comp", value).apply()
}

@Composable
private fun AutoComplementCheckbox(
    context: Context,
    preferences: SharedPreferences,
    state: MutableState<Boolean>
) {
    Checkbox(
        checked = state.value,
        onCheckedChange = { value ->
            onAutoComplementChanged(context, preferences, state, value)
        }
    )
}

@Composable
private fun AutoComplementLabelText(strings: AppStrings, labelColor: Color) {
    Text(strings.autoComplementaryLabel, color = labelColor, fontSize = 13.sp)
}

@Composable
private fun ColumnScope.ColorPaletteSection(
    strings: AppStrings,
    titleColor: Color,
    context: Context,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    paletteState: MutableState<String>
) {
    PrimaryColorPalette(strings, titleColor, context, preferences, primaryState, autoState, secondaryState, paletteState)
    Spacer(Modifier.height(16.dp))
    SecondaryColorPalette(strings, titleColor, context, preferences, primaryState, autoState, secondaryState, paletteState)
}

@Composable
private fun PrimaryColorPalette(
    strings: AppStrings,
    titleColor: Color,
    context: Context,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    paletteState: MutableState<String>
) {
    Text(strings.primaryColorTitle, color = titleColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // Highlights primaryState's key within the palette named by paletteState; a pick runs
    // onPrimaryColorChosen.
    ColorGridSelector(primaryState.value, paletteState.value) { option ->
        onPrimaryColorChosen(context, preferences, primaryState, autoState, secondaryState, option)
    }
}

private fun onPrimaryColorChosen(
    context: Context,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    option: PaletteColor
) {
    performUiHaptic(context)
    // State is set before the asynchronous apply(), so the grid recomposes at once without waiting
    // for the disk write.
    primaryState.value = option.key
    preferences.edit().putString("primary_color", option.key).apply()

    // Secondary follows primary when auto-complement is on, or when the new primary takes the
    // current secondary's key. Without the second check, picking the secondary's colour as primary
    // would leave both slots on the same key.
    if (autoState.value || option.key == secondaryState.value) {
        secondaryState.value = option.recommendedSecondaryKey
        preferences.edit().putString("secondary_color", option.recommendedSecondaryKey).apply()
    }
}

@Composable
private fun SecondaryColorPalette(
    strings: AppStrings,
    titleColor: Color,
    context: Context,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    paletteState: MutableState<String>
) {
    Text(strings.secondaryColorTitle, color = titleColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // Same grid as the primary one, but picks pass through the clash check in
    // onSecondaryColorChosen.
    ColorGridSelector(secondaryState.value, paletteState.value) { option ->
        onSecondaryColorChosen(context, strings, preferences, primaryState, autoState, secondaryState, option)
    }
}

private fun onSecondaryColorChosen(
    context: Context,
    strings: AppStrings,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    option: PaletteColor
) {
    performUiHaptic(context)
    // Choosing the primary's key as secondary is refused. Only the toast appears; neither state
    // nor preferences change.
    if (option.key == primaryState.value) {
        Toast.makeText(context, strings.sameColorWarning, Toast.LENGTH_SHORT).show()
    } else {
        // A manual secondary pick turns auto-complement off. Otherwise the next primary change
        // would overwrite the user's choice.
        autoState.value = false
        secondaryState.value = option.key
        // Both keys go in one editor, so "auto_comp" and "secondary_color" are committed together.
        preferences.edit()
            .putBoolean("auto_comp", false)
            .putString("secondary_color", option.key)
            .apply()
    }
}
