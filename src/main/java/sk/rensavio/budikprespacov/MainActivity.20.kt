package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

// Snooze length card: a -/+ stepper around the current value and a row of preset chips.
@Composable
private fun ColumnScope.SnoozeCardContent(
    strings: AppStrings,
    titleColor: Color,
    buttonColor: Color,
    context: Context,
    textColor: Color,
    snoozeMinutes: MutableIntState,
    settingsChanged: MutableState<Boolean>,
    accentColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = strings.snoozeTitle,
            color = titleColor,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The decrement is clamped with coerceAtLeast(1), so the stepper never goes below 1
            // minute. At 1 it saves 1 again, which still marks the settings as changed.
            FilledTonalButton(
                onClick = {
                    saveSnoozeMinutes(
                        context,
                        (snoozeMinutes.intValue - 1).coerceAtLeast(1),
                        snoozeMinutes,
                        settingsChanged
                    )
                },
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(text = "\u2212", color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                text = "${snoozeMinutes.intValue}\u00a0${strings.minUnit}",
                modifier = Modifier.padding(horizontal = 24.dp),
                color = textColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // There is no upper clamp here, so repeated taps can raise the value past the largest
            // preset of 15.
            FilledTonalButton(
                onClick = {
                    saveSnoozeMinutes(
                        context,
                        snoozeMinutes.intValue + 1,
                        snoozeMinutes,
                        settingsChanged
                    )
                },
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(text = "+", color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (minutes in listOf(3, 5, 10, 15)) {
                // A chip is highlighted only on an exact match, so a stepper value such as 7
                // leaves every chip unselected.
                val selected = snoozeMinutes.intValue == minutes
                // weight(1f) splits the row into four equal-width chips whatever their label
                // length.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) accentColor else accentColor.copy(alpha = 0.16f))
                        .border(
                            if (selected) 2.dp else 1.dp,
                            if (selected) accentColor else accentColor.copy(alpha = 0.55f),
                            RoundedCornerShape(10.dp)
                        )
                        .clickable {
                            saveSnoozeMinutes(context, minutes, snoozeMinutes, settingsChanged)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // softWrap is off and maxLines is 1 so a label like "15 min" stays on one line
                    // inside a narrow chip.
                    Text(
                        text = "$minutes\u00a0${strings.minUnit}",
                        color = if (selected) contentColorForBg(accentColor) else textColor,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

// Stores the chosen snooze length and marks the settings as changed.
private fun saveSnoozeMinutes(
    context: Context,
    minutes: Int,
    snoozeMinutes: MutableIntState,
    settingsChanged: MutableState<Boolean>
) {
    // The state is updated before the write so the UI recomposes at once. apply() commits to disk
    // asynchronously and reports no failure.
    snoozeMinutes.intValue = minutes
    context.getSharedPreferences("budik_settings", Context.MODE_PRIVATE)
        .edit()
        .putInt("snooze_minutes", minutes)
        .apply()
    // This is set on every call, even when the minutes did not change, for example when the
    // already selected chip is tapped again.
    settingsChanged.value = true
}
