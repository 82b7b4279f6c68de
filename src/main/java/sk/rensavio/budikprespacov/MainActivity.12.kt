package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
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

// Sekcia vibrácie na obrazovke nastavenia budíka: riadok s vypínačom, popis,
// zobrazená sila a ovládanie sily (tlačidlá a slider).
@Composable
private fun AlarmSetupVibrationSection(
    strings: AppStrings,
    vibrationStrengthState: MutableIntState,
    vibrationEnabledState: MutableState<Boolean>,
    lastSavedCustomState: MutableState<Int?>,
    currentLanguageState: MutableState<String>,
    context: Context,
    accentColor: Color,
    mutedTextColor: Color,
    containerColor: Color,
    contentColor: Color
) {
    // Vibrácia — vypínač + slider 5-100 %
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Riadok s vypínačom
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(containerColor)
                .clickable {
                    // The whole row is clickable, not just the switch. clip comes before
                    // background and clickable so the fill and ripple follow the rounded corners.
                    // padding comes after clickable, so the padded area also reacts to taps.
                    onRowClick(context, vibrationEnabledState, lastSavedCustomState, vibrationStrengthState)
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the leftover width, so a long label wraps instead of
            // pushing the Switch off the row.
            Text(
                text = strings.vibrationEnableToggleLabel,
                modifier = Modifier.weight(1f),
                color = contentColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Switch taps go to onVibrationToggled, not to the row's onRowClick.
            Switch(
                checked = isVibrationOn(vibrationEnabledState),
                onCheckedChange = {
                    onVibrationToggled(context, vibrationEnabledState, lastSavedCustomState, vibrationStrengthState, it)
                }
            )
        }

        Spacer(Modifier.height(16.dp))

        Text(
            text = strings.vibrationStrengthDesc,
            color = mutedTextColor,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))

        // Zobrazená sila vibrácie
        val strengthDisplay = if (isVibrationOn(vibrationEnabledState))
            "${vibrationStrength(vibrationStrengthState)}\u00A0%"
        else if (currentLanguage(currentLanguageState) == "EN") "0\u00A0% (OFF)" else "0\u00A0% (Vyp.)"
        // When vibration is off, the text shows 0 % instead of the stored strength. Only the exact
        // language code "EN" gets the English label; any other value falls back to "Vyp.". The
        // non-breaking space keeps the number and % on one line.
        Text(
            text = strengthDisplay,
            color = if (isVibrationOn(vibrationEnabledState)) accentColor else mutedTextColor,
            fontSize = 32.sp,
            fontWeight = FontWeight.ExtraBold,
        )

        Spacer(Modifier.height(10.dp))

        // Ovládanie: − | slider | +
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The −/+ buttons stay enabled even when vibration is off, unlike the slider, so their
            // handlers receive the enabled state. Zero content padding lets the icon fit inside
            // the 42 dp circle.
            FilledTonalButton(
                onClick = {
                    onDecrementClick(vibrationEnabledState, vibrationStrengthState, context, lastSavedCustomState)
                },
                modifier = Modifier.size(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = containerColor),
                contentPadding = PaddingValues(0.dp),
            ) { decrementButtonContent(contentColor) }

            // Slider je aktívny len pri zapnutej vibrácii
            val isSliderEnabled = isVibrationOn(vibrationEnabledState)
            // valueRange 5..100 means the slider never reaches 0; "off" is expressed only by the
            // switch. onValueChange fires on every drag step and updates only the strength.
            // onValueChangeFinished fires once on release and also gets the enabled and last-saved
            // states.
            Slider(
                value = vibrationStrength(vibrationStrengthState).toFloat(),
                onValueChange = {
                    onStrengthChanged(context, vibrationStrengthState, it)
                },
                valueRange = 5f..100f,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                enabled = isSliderEnabled,
                onValueChangeFinished = {
                    onStrengthChangeFinished(vibrationStrengthState, context, lastSavedCustomState, vibrationEnabledState)
                },
                colors = SliderDefaults.colors(
                    thumbColor = accentColor,
                    activeTrackColor = accentColor,
                    inactiveTrackColor = containerColor,
                ),
            )

            FilledTonalButton(
                onClick = {
                    onIncrementClick(vibrationEnabledState, vibrationStrengthState, context, lastSavedCustomState)
                },
                modifier = Modifier.size(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = containerColor),
                contentPadding = PaddingValues(0.dp),
            ) { incrementButtonContent(contentColor) }
        }
    }
}
