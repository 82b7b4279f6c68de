package sk.rensavio.budikprespacov

import android.content.Context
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Body of the alarm setup content: the duration text, the minus and plus buttons, the
 * circular duration slider and the linear slider.
 */
@Composable
fun alarmSetupContent(
    strings: AppStrings,
    textColor: Color,
    timeSelectionColor: Color,
    controlAccentColor: Color,
    buttonTextColor: Color,
    context: Context,
    hours: Int,
    minutes: Int,
    durationState: MutableIntState,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    targetHourState: MutableIntState,
    targetMinuteState: MutableIntState,
    wakeDurationState: MutableIntState,
    enabledState: MutableState<Boolean>
) {
    // Every control first stores the new duration in durationState, then passes that same value to
    // setAlarmFromDurationMinutes, so the shown duration and the alarm come from one number.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = strings.sleepDurationDialogDesc,
            color = textColor,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilledTonalButton(
                onClick = {
                    // Wraps around to the longest duration below one minute
                    val nextDuration = if (durationMinutesOf(durationState) <= 1) {
                        // 1439 minutes is 23 h 59 min, the upper bound shared with the plus button
                        // and the linear slider, so stepping down from 1 keeps the duration within
                        // 1..1439.
                        1439
                    } else {
                        durationMinutesOf(durationState) - 1
                    }
                    setDurationMinutes(durationState, nextDuration)
                    setAlarmFromDurationMinutes(
                        hourState,
                        minuteState,
                        targetHourState,
                        targetMinuteState,
                        wakeDurationState,
                        enabledState,
                        nextDuration
                    )
                    performUiHaptic(context)
                },
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = controlAccentColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    text = "-",
                    color = buttonTextColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Non-breaking spaces keep each number with its unit, so 7 and 30 show as "7 h 30 min"
            // with no line break between a number and its unit.
            Text(
                text = "$hours\u00A0h $minutes\u00A0min",
                modifier = Modifier.padding(horizontal = 14.dp),
                color = timeSelectionColor,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )

            FilledTonalButton(
                onClick = {
                    // Wraps around to one minute above the longest duration
                    val nextDuration = if (durationMinutesOf(durationState) < 1439) {
                        1 + durationMinutesOf(durationState)
                    } else {
                        // Past 1439 the duration restarts at 1, the lower bound, so the buttons
                        // never produce 0 or a full day.
                        1
                    }
                    setDurationMinutes(durationState, nextDuration)
                    setAlarmFromDurationMinutes(
                        hourState,
                        minuteState,
                        targetHourState,
                        targetMinuteState,
                        wakeDurationState,
                        enabledState,
                        nextDuration
                    )
                    performUiHaptic(context)
                },
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = controlAccentColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    text = "+",
                    color = buttonTextColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // The centre label shows the wake time read from hourState and minuteState, the states
        // each control passes to setAlarmFromDurationMinutes with the new duration.
        CircularDurationSlider(
            durationMinutesOf(durationState),
            timeSelectionColor,
            controlAccentColor,
            buttonTextColor,
            textColor,
            strings.targetWakeTimeLabel,
            formatTimeNoLeadingZero(hourOf(hourState), minuteOf(minuteState)),
            strings.targetWakeTimeSubtext,
            { newDuration ->
                if (newDuration != durationMinutesOf(durationState)) {
                    // This runs only when the dial reports a different minute, so dragging within
                    // the same minute neither updates the alarm again nor repeats the haptic tick.
                    setDurationMinutes(durationState, newDuration)
                    setAlarmFromDurationMinutes(
                        hourState,
                        minuteState,
                        targetHourState,
                        targetMinuteState,
                        wakeDurationState,
                        enabledState,
                        newDuration
                    )
                    // The dial asks for a light tick while the buttons call without isLightTick,
                    // since a drag can cross many minutes in a row.
                    performUiHaptic(context, isLightTick = true)
                }
            }
        )

        Spacer(modifier = Modifier.height(8.dp))

        // The range 1f..1439f matches the button bounds. The raw Float is handed to
        // sliderValueChanged together with the same states the buttons and dial pass to
        // setAlarmFromDurationMinutes.
        Slider(
            value = durationMinutesOf(durationState).toFloat(),
            onValueChange = { value ->
                sliderValueChanged(
                    context = context,
                    durationState = durationState,
                    hourState = hourState,
                    minuteState = minuteState,
                    targetHourState = targetHourState,
                    targetMinuteState = targetMinuteState,
                    wakeDurationState = wakeDurationState,
                    enabledState = enabledState,
                    value = value
                )
            },
            modifier = Modifier.padding(horizontal = 8.dp),
            valueRange = 1f..1439f,
            colors = SliderDefaults.colors(
                thumbColor = timeSelectionColor,
                activeTrackColor = timeSelectionColor,
                inactiveTrackColor = controlAccentColor
            )
        )

    }
}
