package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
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

// About section: description, author label and the external link buttons.
@Composable
private fun aboutContent(
    strings: AppStrings,
    textColor: Color,
    lineColor: Color,
    context: Context,
    authorColor: Color,
    primaryColor: Color,
    secondaryColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = strings.aboutDescription,
            color = textColor,
            fontSize = 13.sp,
            textAlign = TextAlign.Start,
            lineHeight = 19.sp
        )

        Spacer(modifier = Modifier.height(14.dp))
        HorizontalDivider(color = lineColor)
        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = strings.aboutAuthorLabel,
            color = authorColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )

        Spacer(modifier = Modifier.height(12.dp))

        Button(
            onClick = { openExternalWebUrl(context, "https://alarm-app.example") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryColor, contentColor = contentColorForBg(primaryColor)),
            content = {
                Text(
                    text = strings.aboutWebBtn,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    fontSize = 13.sp
                )
            }
        )

        Spacer(modifier = Modifier.height(8.dp))

        Button(
            onClick = { openExternalWebUrl(context, "https://alarm-app.example/podpora") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = secondaryColor, contentColor = contentColorForBg(secondaryColor)),
            content = {
                Text(
                    text = strings.aboutSupportBtn,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    fontSize = 13.sp
                )
            }
        )

        Spacer(modifier = Modifier.height(14.dp))

        Text(
            text = strings.aboutFeedbackHint,
            color = textColor,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        OutlinedButton(
            onClick = { openExternalWebUrl(context, "https://alarm-app.example/spatna-vazba/") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.5.dp, primaryColor),
            content = {
                Text(
                    text = strings.aboutFeedbackBtn,
                    color = primaryColor,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    fontSize = 13.sp
                )
            }
        )
    }
}

@Composable
private fun alarmDismissButton(
    context: Context,
    containerColor: Color,
    testRunning: MutableState<Boolean>
) {
    Button(
        onClick = {
            performUiHaptic(context)
            setTestRunning(testRunning, false)
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColorForBg(containerColor)
        ),
        content = {
            Text(text = "OK")
        }
    )
}

private fun stopVibrationAndClose(context: Context, vibrating: MutableState<Boolean>) {
    // The vibration is stopped before the flag is cleared, so the UI never shows it off while it
    // is still running.
    stopAlarmVibration(context)
    setVibrating(vibrating, false)
}

private fun closePicker(offsetPickerOpen: MutableState<Boolean>) {
    setOffsetPickerOpen(offsetPickerOpen, false)
}

// Stores the picked offset and moves the failsafe time to match it.
private fun applyOffsetPick(
    selectedHour: Int,
    selectedMinute: Int,
    offsetHour: MutableIntState,
    offsetMinute: MutableIntState,
    offsetMinutesState: MutableIntState,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    offsetHint: MutableState<Boolean>,
    offsetPickerOpen: MutableState<Boolean>
) {
    setOffsetHour(offsetHour, selectedHour)
    setOffsetMinute(offsetMinute, selectedMinute)
    // The failsafe is computed from the picked hour and minute passed in directly, not read back
    // from the states set just above, so it does not depend on those writes being visible yet.
    recalculateFailsafeFromOffset(failsafeHour, failsafeMinute, selectedHour, selectedMinute, offsetMinutes(offsetMinutesState))
    setEditedFlag(offsetHint, true)
    // The picker closes only after every value and the edited flag are stored, so no intermediate
    // state is left if it closes early.
    setOffsetPickerOpen(offsetPickerOpen, false)
}

private fun closeFailsafePicker(failsafePickerOpen: MutableState<Boolean>) {
    setFailsafePickerOpen(failsafePickerOpen, false)
}

// Stores the picked failsafe time and derives the offset from it.
private fun applyFailsafePick(
    selectedHour: Int,
    selectedMinute: Int,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    offsetMinutesState: MutableIntState,
    offsetHour: MutableIntState,
    offsetMinute: MutableIntState,
    failsafeEdited: MutableState<Boolean>,
    failsafePickerOpen: MutableState<Boolean>
) {
    setFailsafeHour(failsafeHour, selectedHour)
    setFailsafeMinute(failsafeMinute, selectedMinute)
    // The offset is derived from the picked values rather than re-read from the failsafe states,
    // so the two stay consistent within this one pick.
    syncOffsetFromFailsafeTime(offsetMinutesState, offsetHour, offsetMinute, selectedHour, selectedMinute)
    setEditedFlag(failsafeEdited, true)
    // Closed last for the same reason as the offset picker: the stored time, offset and edited
    // flag are all set first.
    setFailsafePickerOpen(failsafePickerOpen, false)
}
