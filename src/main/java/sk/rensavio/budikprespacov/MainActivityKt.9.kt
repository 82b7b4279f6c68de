package sk.rensavio.budikprespacov

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Parts of the alarm setup screen: the light mode row, the language and menu actions,
// and the alarm button handlers.
// Members used here but declared elsewhere in this package:
//   fun performUiHaptic(context: Context, ...)  // the Boolean parameter has a default value
//   fun getStrings(lang: String, failsafeOffset: Int, vibEnabled: Boolean, vibStrength: Int): AppStrings
//   fun readFailsafeOffset(state: MutableIntState): Int
//   fun readAlarmActive(state: MutableState<Boolean>): Boolean
//   fun readVibEnabled(state: MutableState<Boolean>): Boolean
//   fun readVibStrength(state: MutableIntState): Int
//   fun readLightMode(state: MutableState<Boolean>): Boolean
//   fun writeLightMode(state: MutableState<Boolean>, value: Boolean)
//   fun readLang(state: MutableState<String>): String
//   fun writeLang(state: MutableState<String>, value: String)
//   fun readWakeReason(state: MutableState<String>): String
//   fun writeWakeReason(state: MutableState<String>, value: String)
//   fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean)
//   fun writeShowColorSettings(state: MutableState<Boolean>, value: Boolean)
//   fun writeShowFailsafeOffsetMenu(state: MutableState<Boolean>, value: Boolean)
//   fun writeShowFailsafeSoundMenu(state: MutableState<Boolean>, value: Boolean)
//   fun writeShowVibrationMenu(state: MutableState<Boolean>, value: Boolean)
//   fun writeShowAboutMenu(state: MutableState<Boolean>, value: Boolean)
//   fun deactivateAlarmNow(context, preferences, strings, ...state holders)
//   fun saveAndEnableAlarmNow(context, preferences, alarmLabelEdit, strings, ...state holders)

@Composable
private fun LightModeRow(
    strings: AppStrings,
    selectedTextColor: Color,
    context: Context,
    sharedPreferences: SharedPreferences,
    isLightModeState: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = strings.lightModeLabel,
            color = selectedTextColor,
            fontWeight = FontWeight.SemiBold
        )
        // Keeps at least 12dp between label and switch when a long label leaves SpaceBetween no
        // free space.
        Spacer(Modifier.width(12.dp))
        // The switch shows the state holder's value. On a change it writes the state first, so the
        // UI updates, then persists it with `apply()`, which returns without waiting for the disk
        // write.
        Switch(
            checked = readLightMode(isLightModeState),
            onCheckedChange = { enabled ->
                performUiHaptic(context)
                writeLightMode(isLightModeState, enabled)
                sharedPreferences.edit().putBoolean("light_mode", enabled).apply()
            }
        )
    }
}

// Flips light mode when the whole row is tapped and stores the new value.
private fun toggleLightModeAction(
    context: Context,
    sharedPreferences: SharedPreferences,
    isLightModeState: MutableState<Boolean>
) {
    // Same pattern as the switch in LightModeRow: haptic first, then flip the state, then persist
    // it under the shared "light_mode" key.
    performUiHaptic(context)
    writeLightMode(isLightModeState, !readLightMode(isLightModeState))
    // The stored value is read back from the state holder after the flip, so the saved flag
    // matches what the screen now shows. The key must stay the same as the one the switch writes.
    sharedPreferences.edit().putBoolean("light_mode", readLightMode(isLightModeState)).apply()
}

@Composable
private fun LanguageLabel(selectedTextColor: Color, langState: MutableState<String>) {
    // This label is hard-coded in both languages instead of coming from `strings`, so it always
    // names the current language and the one the tap switches to. Any value other than "SK" shows
    // the English text.
    Text(
        text = if (readLang(langState) == "SK") "Jazyk: Slovenčina (Prepni na EN)" else "Language: English (Switch to SK)",
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun VibrationMenuLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.vibrationMenuLabel,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun FailsafeOffsetLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.failsafeOffsetSettingMenu,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun FailsafeSoundLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.failsafeSoundMenu,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun ColorSettingsLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.colorSettingsBtn,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun AboutMenuLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.aboutMenuLabel,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Toggles between SK and EN, carries an unedited wake reason over to the new language, saves the
 * choice and closes the menu.
 */
private fun languageButtonPressed(
    context: Context,
    strings: AppStrings,
    prefs: android.content.SharedPreferences,
    langState: MutableState<String>,
    failsafeOffsetState: MutableIntState,
    vibEnabledState: MutableState<Boolean>,
    vibStrengthState: MutableIntState,
    wakeReasonState: MutableState<String>,
    isMenuOpenState: MutableState<Boolean>
) {
    performUiHaptic(context)
    // Capture the old language's default text before the language flips. Once `langState` changes,
    // only this saved copy can tell whether the user edited the wake reason.
    val wakeReasonDefaultText = strings.wakeReasonDefaultText
    // Only "SK" maps to "EN"; every other value, including an unknown one, switches to "SK".
    writeLang(langState, if (readLang(langState) == "SK") "EN" else "SK")
    // Strings for the new language are built from the current failsafe offset and vibration
    // settings, because getStrings formats text from them.
    val newStrings = getStrings(
        readLang(langState),
        readFailsafeOffset(failsafeOffsetState),
        readVibEnabled(vibEnabledState),
        readVibStrength(vibStrengthState)
    )
    // Replace the wake reason only while it still equals the old default. A reason the user typed
    // stays untouched across language switches.
    if (readWakeReason(wakeReasonState) == wakeReasonDefaultText) {
        writeWakeReason(wakeReasonState, newStrings.wakeReasonDefaultText)
    }
    // Besides the language itself, this records that the choice was made by hand. Both values go
    // in one `apply()`, so they are written together.
    prefs.edit().putString("app_lang", readLang(langState)).putBoolean("app_lang_manually_set", true).apply()
    writeMenuOpen(isMenuOpenState, false)
}

private fun openVibrationMenuAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showVibrationMenuState: MutableState<Boolean>
) {
    performUiHaptic(context)
    // The dropdown closes before the vibration panel flag is raised. No other panel flag is
    // cleared here, so already open panels stay open.
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowVibrationMenu(showVibrationMenuState, true)
}

private fun openFailsafeOffsetMenuAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showFailsafeOffsetMenuState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowFailsafeOffsetMenu(showFailsafeOffsetMenuState, true)
}

private fun openFailsafeSoundMenuAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showFailsafeSoundMenuState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowFailsafeSoundMenu(showFailsafeSoundMenuState, true)
}

private fun openColorSettingsAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showColorSettingsState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowColorSettings(showColorSettingsState, true)
}

private fun openAboutMenuAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showAboutMenuState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowAboutMenu(showAboutMenuState, true)
}

private fun alarmButtonPressed(
    alarmActiveState: MutableState<Boolean>,
    context: Context,
    prefs: android.content.SharedPreferences,
    strings: AppStrings,
    timeState: MutableState<String>,
    selectedDaysState: MutableState<BooleanArray>,
    enabledDaysState: MutableState<BooleanArray>,
    daysExpandedState: MutableState<Boolean>,
    themeColorState: MutableState<String>,
    alarmLabelState: MutableState<String>,
    statusTextState: MutableState<*>,
    nextAlarmTextState: MutableState<*>,
    colorAnimCounter: MutableIntState,
    nextAlarmDayState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    alarmLabelEdit: String,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    weeklyShiftWeek1HourState: MutableIntState,
    weeklyShiftWeek1MinuteState: MutableIntState,
    weeklyShiftWeek2HourState: MutableIntState,
    weeklyShiftWeek2MinuteState: MutableIntState,
    weeklyShiftEnabledState: MutableState<Boolean>,
    weeklyShiftWeek2StartDateState: MutableState<String>,
    weeklyShiftWeekTypeState: MutableIntState,
    prespChoiceShowState: MutableState<Boolean>,
    prespChoiceStartDateState: MutableState<String>,
    prespChoiceStartTimeState: MutableState<String>,
    prespChoiceEndTimeState: MutableState<String>,
    prespChoiceOldTimeState: MutableState<String>,
    prespChoiceNewTimeState: MutableState<String>
) {
    // Behaves as a toggle: the current active flag alone decides the branch, so a tap on an active
    // alarm always turns it off. Deactivation needs none of the time, weekly shift or presp choice
    // holders.
    if (readAlarmActive(alarmActiveState)) {
        deactivateAlarmNow(context, prefs, strings, timeState, selectedDaysState, enabledDaysState, daysExpandedState, themeColorState, alarmLabelState, statusTextState, alarmActiveState, nextAlarmTextState, colorAnimCounter, nextAlarmDayState, failsafeHourState, failsafeMinuteState)
    } else {
        saveAndEnableAlarmNow(
            context, prefs, alarmLabelEdit, strings, timeState, selectedDaysState, enabledDaysState, daysExpandedState, themeColorState, alarmLabelState, statusTextState, alarmActiveState, nextAlarmTextState, hourState, minuteState,
            colorAnimCounter, nextAlarmDayState, failsafeHourState, failsafeMinuteState,
            weeklyShiftWeek1HourState, weeklyShiftWeek1MinuteState, weeklyShiftWeek2HourState, weeklyShiftWeek2MinuteState, weeklyShiftEnabledState, weeklyShiftWeek2StartDateState, weeklyShiftWeekTypeState,
            prespChoiceShowState, prespChoiceStartDateState, prespChoiceStartTimeState, prespChoiceEndTimeState, prespChoiceOldTimeState, prespChoiceNewTimeState
        )
    }
}

private fun alarmSwitchChanged(
    context: Context,
    prefs: android.content.SharedPreferences,
    alarmLabelEdit: String,
    strings: AppStrings,
    timeState: MutableState<String>,
    selectedDaysState: MutableState<BooleanArray>,
    enabledDaysState: MutableState<BooleanArray>,
    daysExpandedState: MutableState<Boolean>,
    themeColorState: MutableState<String>,
    alarmLabelState: MutableState<String>,
    statusTextState: MutableState<*>,
    alarmActiveState: MutableState<Boolean>,
    nextAlarmTextState: MutableState<*>,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    colorAnimCounter: MutableIntState,
    nextAlarmDayState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    weeklyShiftWeek1HourState: MutableIntState,
    weeklyShiftWeek1MinuteState: MutableIntState,
    weeklyShiftWeek2HourState: MutableIntState,
    weeklyShiftWeek2MinuteState: MutableIntState,
    weeklyShiftEnabledState: MutableState<Boolean>,
    weeklyShiftWeek2StartDateState: MutableState<String>,
    weeklyShiftWeekTypeState: MutableIntState,
    prespChoiceShowState: MutableState<Boolean>,
    prespChoiceStartDateState: MutableState<String>,
    prespChoiceStartTimeState: MutableState<String>,
    prespChoiceEndTimeState: MutableState<String>,
    prespChoiceOldTimeState: MutableState<String>,
    prespChoiceNewTimeState: MutableState<String>,
    isChecked: Boolean
) {
    // Unlike alarmButtonPressed, this follows the switch's requested value rather than the current
    // flag. A check event while the alarm is already active still runs the full save and enable.
    if (isChecked) {
        saveAndEnableAlarmNow(
            context, prefs, alarmLabelEdit, strings, timeState, selectedDaysState, enabledDaysState, daysExpandedState, themeColorState, alarmLabelState, statusTextState, alarmActiveState, nextAlarmTextState, hourState, minuteState,
            colorAnimCounter, nextAlarmDayState, failsafeHourState, failsafeMinuteState,
            weeklyShiftWeek1HourState, weeklyShiftWeek1MinuteState, weeklyShiftWeek2HourState, weeklyShiftWeek2MinuteState, weeklyShiftEnabledState, weeklyShiftWeek2StartDateState, weeklyShiftWeekTypeState,
            prespChoiceShowState, prespChoiceStartDateState, prespChoiceStartTimeState, prespChoiceEndTimeState, prespChoiceOldTimeState, prespChoiceNewTimeState
        )
    } else {
        // Turning the switch off deactivates with the same state holders as the button path, so
        // both controls leave the screen in the same state.
        deactivateAlarmNow(context, prefs, strings, timeState, selectedDaysState, enabledDaysState, daysExpandedState, themeColorState, alarmLabelState, statusTextState, alarmActiveState, nextAlarmTextState, colorAnimCounter, nextAlarmDayState, failsafeHourState, failsafeMinuteState)
    }
}
