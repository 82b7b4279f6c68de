package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import kotlin.math.roundToInt

@Composable
fun AlarmCloseButton(
    controlsPrimary: Color,
    alarmSetupOpen: MutableState<Boolean>,
    strings: AppStrings,
    context: Context
) {
    val content = contentColorForBg(controlsPrimary)
    Button(
        onClick = {
            performUiHaptic(context)
            setAlarmSetupOpen(alarmSetupOpen, false)
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = controlsPrimary,
            contentColor = content
        )
    ) {
        Text(strings.closeBtn, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun AboutDialogContent(
    strings: AppStrings,
    surfaceColor: Color,
    textColor: Color
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            strings.aboutDialogTitle,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 19.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(surfaceColor)
                .padding(horizontal = 12.dp, vertical = 4.dp)
        ) {
            Text(
                strings.aboutVersionAndDate,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

private fun dismissAlarmSetupPending(alarmSetupPending: MutableState<Boolean>) {
    setAlarmSetupPending(alarmSetupPending, false)
}

/**
 * This maps a raw slider position to whole minutes and updates the alarm fields from that
 * duration.
 */
private fun onAlarmSliderChanged(
    nextValue: Float,
    currentMinutes: MutableIntState,
    alarmDuration: MutableIntState,
    hours: MutableIntState,
    minutes: MutableIntState,
    offsetHours: MutableIntState,
    offsetMinutes: MutableIntState,
    alarmEnabled: MutableState<Boolean>,
    context: Context
) {
    // Slider value in minutes, kept within a single day
    val next = nextValue.roundToInt().coerceIn(1, 1439)
    // Drag events that round to the same minute are skipped, so the alarm is recomputed and the
    // tick fires once per minute step, not per pixel. For example, 30.2 and 29.8 both give 30.
    if (next != currentMinutesOf(currentMinutes)) {
        // This is stored before the alarm is derived, so the next drag event compares against the
        // new minute.
        setCurrentMinutes(currentMinutes, next)
        setAlarmFromDurationMinutes(
            alarmDuration,
            hours,
            minutes,
            offsetHours,
            offsetMinutes,
            alarmEnabled,
            next
        )
        // The light tick marks each minute step during a drag.
        performUiHaptic(context, isLightTick = true)
    }
}
