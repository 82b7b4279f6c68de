package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import java.util.Calendar

// Content of the daily alarm card: title, time display with arrow buttons and the action buttons.
@Composable
private fun ColumnScope.AlarmSetupCard(
    index: Int,
    enabledFlag: MutableState<Boolean>,
    hour: MutableIntState,
    minute: MutableIntState,
    stepHour: MutableIntState,
    stepMinute: MutableIntState,
    tempValue: MutableIntState,
    showPicker: MutableState<Boolean>,
    showTimePicker: MutableState<Boolean>,
    highlightHour: MutableState<Boolean>,
    buttonColor: Color,
    textColor: Color,
    accentColor: Color,
    tonalColor: Color,
    strings: AppStrings,
    showDialog: MutableState<Boolean>,
    context: Context
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            strings.dailyAlarmTitle,
            color = textColor,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(6.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Šípka vľavo — hodiny o -1 (wrap 23)
            FilledTonalButton(
                onClick = {
                    val nowMillis = System.currentTimeMillis()
                    // ak je cieľ v minulosti, presuň o 24h dopredu
                    var target = Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, hour.intValue)
                        set(Calendar.MINUTE, minute.intValue)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                        // Anchors the stored time to its next occurrence: today if still ahead of
                        // now, else tomorrow. For example, 6:30 seen at 9:00 becomes 6:30
                        // tomorrow. The hour step then moves from a real instant, so Calendar
                        // handles the wrap across midnight (0:15 minus one hour gives 23:15).
                        if (timeInMillis <= nowMillis) add(Calendar.DAY_OF_MONTH, 1)
                    }

                    target.add(Calendar.HOUR_OF_DAY, -1)

                    val diff = target.timeInMillis - nowMillis
                    if (diff <= 10 * 60 * 1000L) { // pod 10 min -> preskoč na zajtra
                        // This only shifts the date. Hour and minute stay the same, and only those
                        // are stored, so the saved value is unaffected. For example, at 7:55 an
                        // alarm of 8:00 stepped back gives 7:00, which is already past, so the
                        // date moves to tomorrow and 7:00 is still what gets saved.
                        target.add(Calendar.DAY_OF_MONTH, 1)
                    }

                    hour.intValue = target.get(Calendar.HOUR_OF_DAY)
                    minute.intValue = target.get(Calendar.MINUTE)
                    stepHour.intValue = hour.intValue
                    stepMinute.intValue = minute.intValue
                    tempValue.intValue = hour.intValue
                    showPicker.value = false
                    context.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
                        .edit { putInt("alarm_hour", hour.intValue).putInt("alarm_minute", minute.intValue) }
                },
                modifier = Modifier.size(46.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = tonalColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) { Text("\u2190", color = accentColor, fontSize = 14.sp) }

            // Hodinky
            Box(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable {
                        // Opening the picker by tapping the clock resets habitica_progress to 0
                        // first, the same as the "change time" button below. Keep both paths in
                        // step so each entry point resets it.
                        context.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
                            .edit { putInt("habitica_progress", 0) }
                        showTimePicker.value = true
                    }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = formatTimeNoLeadingZero(hour.intValue, minute.intValue),
                    color = if (highlightHour.value) accentColor else textColor,
                    fontSize = 54.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
            }

            // Šípka vpravo — hodiny +1 (wrap 0)
            FilledTonalButton(
                onClick = {
                    val nowMillis = System.currentTimeMillis()
                    // ak je cieľ v minulosti, presuň o 24h dopredu
                    var target = Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, hour.intValue)
                        set(Calendar.MINUTE, minute.intValue)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                        // Same anchoring as the left arrow. For example, 23:40 stepped forward
                        // gives 0:40 on the following day, so wrapping past midnight needs no
                        // manual modulo.
                        if (timeInMillis <= nowMillis) add(Calendar.DAY_OF_MONTH, 1)
                    }

                    target.add(Calendar.HOUR_OF_DAY, 1)

                    val diff = target.timeInMillis - nowMillis
                    if (diff <= 10 * 60 * 1000L) { // pod 10 min -> preskoč na zajtra
                        // Date-only shift, as on the left arrow. Only hour and minute are
                        // persisted, so a step that lands within ten minutes still saves the
                        // stepped time.
                        target.add(Calendar.DAY_OF_MONTH, 1)
                    }

                    hour.intValue = target.get(Calendar.HOUR_OF_DAY)
                    minute.intValue = target.get(Calendar.MINUTE)
                    stepHour.intValue = hour.intValue
                    stepMinute.intValue = minute.intValue
                    tempValue.intValue = hour.intValue
                    showPicker.value = false
                    context.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
                        .edit { putInt("alarm_hour", hour.intValue).putInt("alarm_minute", minute.intValue) }
                },
                modifier = Modifier.size(46.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = tonalColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) { Text("\u2192", color = accentColor, fontSize = 14.sp) }
        }

        Spacer(Modifier.height(10.dp))

        // "Zmeniť čas budíka" button (bez šípky)
        val pillShape = RoundedCornerShape(50)
        // A faint accent outline at 25% alpha marks the pill edge when buttonColor is close to the
        // card background.
        val pillBorder = BorderStroke(1.dp, accentColor.copy(alpha = 0.25f))
        // This is the second entry to the time picker. Like the clock tap, it clears
        // habitica_progress before showing the picker.
        Button(
            onClick = {
                context.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
                    .edit { putInt("habitica_progress", 0) }
                showTimePicker.value = true
            },
            shape = pillShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonColor,
                contentColor = contentColorForBg(buttonColor)
            ),
            border = pillBorder
        ) {
            // Kept to one line with an ellipsis so that a longer translation cannot make the pill
            // taller.
            Text(strings.changeAlarmTime, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        Spacer(Modifier.height(6.dp))

        // Here index is used as a string resource id. When enabledFlag is false the label is
        // dimmed to half alpha, but the button stays clickable and still opens the dialog.
        TextButton(onClick = { showDialog.value = true }) {
            Text(
                stringResource(index),
                fontSize = 14.sp,
                color = if (enabledFlag.value) buttonColor else buttonColor.copy(alpha = 0.5f)
            )
        }
    }
}
