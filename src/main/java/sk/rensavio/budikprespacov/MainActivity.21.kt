package sk.rensavio.budikprespacov

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Volume card body of the alarm setup screen: volume title with info button,
// volume slider between step buttons, low-volume warning and the gradual-volume row.
@Composable
private fun ColumnScope.AlarmSetupCardContent(
    strings: AppStrings,
    appAccentColor: Color,
    cardColor: Color,
    context: Context,
    coroutineScope: CoroutineScope,
    sharedPrefs: SharedPreferences,
    textColor: Color,
    infoIconColor: Color,
    selectedVolumePercent: MutableIntState,
    setupDialog: MutableState<SetupDialog>,
    gradualIncreaseJob: MutableState<Job?>,
    plannedAlarmDayOffset: MutableIntState,
    verticalDragAccumulator: MutableState<Float>,
    gradualInfoReturnToAlarmSetup: MutableState<Boolean>,
    gradualEnabled: MutableState<Boolean>,
    alarmHour: MutableState<Int>,
    alarmMinute: MutableState<Int>,
    alarmDate: MutableState<LocalDate>,
    bottomAlarmButtonsHeight: MutableState<Float>,
    showAlarmStoppedMessage: MutableState<Boolean>,
    volumeChangeJob: MutableState<Job?>,
    alarmTimeZoomProgress: MutableState<Float>,
    gradualRowHeight: MutableState<Float>,
    gradualSeconds: MutableState<Int>,
    isPlayingAlarm: MutableState<Boolean>,
    isPlayingPreview: MutableState<Boolean>,
    volumePreviewRunning: MutableState<Boolean>,
    infoTextColor: Color
) {
    // The inner column adds 20 dp padding on every side and centers its children. The low-volume
    // warning and title rows depend on that centering.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The non-breaking space keeps the number and the percent sign together when the title
            // wraps.
            Text(
                text = strings.volumeTitle + ": ${selectedVolumePercent.intValue}\u00A0%",
                color = textColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.width(8.dp))

            // The info button opens the volume explanation through setupDialog. It uses the card
            // color for its decoration, unlike the one in the gradual row.
            SmallInfoIconButton(
                tintColor = infoIconColor,
                decorationColor = cardColor,

                onClick = { showVolumeInfo(context = context, strings = strings, setupDialog = setupDialog) }
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The step buttons are fixed 42 dp circles with zero content padding. The default
            // button padding would squeeze the icon inside such a small size. This button goes
            // through decreaseVolume with the full state set, not through the lighter
            // volumeChanged path the slider uses while dragging.
            FilledTonalButton(
                onClick = {
                    decreaseVolume(
                        context = context,
                        selectedVolumePercent = selectedVolumePercent,
                        gradualIncreaseJob = gradualIncreaseJob,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        coroutineScope = coroutineScope,
                        gradualEnabled = gradualEnabled,
                        alarmHour = alarmHour,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        volumeChangeJob = volumeChangeJob,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        gradualRowHeight = gradualRowHeight,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        volumePreviewRunning = volumePreviewRunning
                    )
                },
                modifier = Modifier.size(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = cardColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                VolumeDownButtonContent(textColor = textColor)
            }

            // The slider value is a Float over 10 to 100 with no steps, so the thumb moves
            // continuously and cannot go below 10 percent. Every drag update goes only to
            // volumeChanged with the raw value. The heavier work with jobs, preferences and
            // playback state runs once in onValueChangeFinished, when the drag or tap ends.
            Slider(
                value = selectedVolumePercent.intValue.toFloat(),
                onValueChange = { value ->
                    volumeChanged(
                        context = context,
                        selectedVolumePercent = selectedVolumePercent,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        value = value
                    )
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp, vertical = 0.dp),
                valueRange = 10f..100f,
                steps = 0,
                onValueChangeFinished = {
                    onVolumeChangeFinished(
                        selectedVolumePercent = selectedVolumePercent,
                        gradualIncreaseJob = gradualIncreaseJob,
                        context = context,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        coroutineScope = coroutineScope,
                        gradualEnabled = gradualEnabled,
                        alarmHour = alarmHour,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        volumeChangeJob = volumeChangeJob,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        gradualRowHeight = gradualRowHeight,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        volumePreviewRunning = volumePreviewRunning
                    )
                },
                colors = SliderDefaults.colors(
                    thumbColor = infoIconColor,
                    activeTrackColor = infoIconColor,
                    inactiveTrackColor = cardColor
                )
            )

            // Same layout as the decrease button, with increaseVolume taking the same state set.
            FilledTonalButton(
                onClick = {
                    increaseVolume(
                        context = context,
                        selectedVolumePercent = selectedVolumePercent,
                        gradualIncreaseJob = gradualIncreaseJob,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        coroutineScope = coroutineScope,
                        gradualEnabled = gradualEnabled,
                        alarmHour = alarmHour,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        volumeChangeJob = volumeChangeJob,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        gradualRowHeight = gradualRowHeight,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        volumePreviewRunning = volumePreviewRunning
                    )
                },
                modifier = Modifier.size(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = cardColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                VolumeUpButtonContent(textColor = textColor)
            }
        }

        // The warning appears only while the selected volume is below 25 percent. With the slider
        // floor at 10, a slider-set value shows it for 10 to 24. The spacer sits inside the
        // condition, so no gap is left when the warning is hidden.
        if (selectedVolumePercent.intValue < 25) {
            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = strings.lowAlarmVolumeWarning,
                color = appAccentColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Reading gradualEnabled here ties the Switch to that state. A change made through the row
        // click, the switch or elsewhere recomposes this card with the new checked value.
        val gradualUi = gradualEnabled.value

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(cardColor)
                .clickable {
                    // A tap anywhere on the rounded row goes to onGradualRowClick, which gets no
                    // target value. The Switch below has its own handler that receives the
                    // requested checked value. Both handlers take the same state set, so changes
                    // to one list belong in the other too.
                    onGradualRowClick(
                        context = context,
                        gradualEnabled = gradualEnabled,
                        gradualIncreaseJob = gradualIncreaseJob,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualRowHeight = gradualRowHeight,
                        coroutineScope = coroutineScope,
                        volumeChangeJob = volumeChangeJob,
                        selectedVolumePercent = selectedVolumePercent,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        alarmHour = alarmHour,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        volumePreviewRunning = volumePreviewRunning
                    )
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted inner row takes all width not used by the Switch, so the Switch keeps
            // its full size at the end of the row.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f, fill = false) lets a long localized title shrink and wrap instead of
                // pushing the info button out of the row. A short title keeps its natural width,
                // so the button stays right next to it.
                Text(
                    text = strings.gradualVolumeTitle,
                    modifier = Modifier.weight(1f, fill = false),
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.width(8.dp))

                // This info button opens the gradual-volume explanation. It uses infoTextColor for
                // its decoration, because it sits on the row's card-colored background.
                SmallInfoIconButton(
                    tintColor = infoIconColor,
                    decorationColor = infoTextColor,

                    onClick = { showGradualInfo(context = context, strings = strings, setupDialog = setupDialog) }
                )
            }

            // The Switch handles its own taps and reports them through onGradualSwitchChanged, not
            // through the row click.
            Switch(
                checked = gradualUi,
                onCheckedChange = { checked ->
                    onGradualSwitchChanged(
                        context = context,
                        gradualEnabled = gradualEnabled,
                        gradualIncreaseJob = gradualIncreaseJob,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualRowHeight = gradualRowHeight,
                        coroutineScope = coroutineScope,
                        volumeChangeJob = volumeChangeJob,
                        selectedVolumePercent = selectedVolumePercent,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        alarmHour = alarmHour,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        volumePreviewRunning = volumePreviewRunning,
                        value = checked
                    )
                }
            )
        }

    }
}
