package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// -----------------------------------------------------------------------------
// Failsafe beep – preview a hlasitost
// -----------------------------------------------------------------------------

private fun onVolumeOptionClick(
    beepVolume: MutableIntState,
    beepPlaying: MutableState<Boolean>,
    previewVolume: MutableIntState,
    volume: Int,
    context: Context,
    scope: CoroutineScope,
) {
    performUiHaptic(context)
    beepVolume.intValue = volume

    // The playing flag is raised before the preview coroutine starts, so the UI sees it right
    // away.
    beepPlaying.value = true

    // The preview runs on the IO dispatcher so playback does not block the UI thread.
    scope.launch(Dispatchers.IO) {
        failsafeBeepPreview(volume, previewVolume)
    }
}

private fun onDecrementVolume(
    beepVolume: MutableIntState,
    beepPlaying: MutableState<Boolean>,
    previewVolume: MutableIntState,
    context: Context,
    scope: CoroutineScope,
) {
    performUiHaptic(context)
    // Passes the current volume minus one. No bound is applied here, unlike the slider's 10..100
    // clamp.
    updateFailsafeBeepVolumeAndPreview(
        beepVolume = beepVolume,
        beepPlaying = beepPlaying,
        previewVolume = previewVolume,
        newVolume = beepVolume.intValue - 1,
        scope = scope,
    )
}

@Composable
private fun RowScope.VolumeDecrementLabel(txtMainColor: Color) {
    Text("-", color = txtMainColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

private fun onVolumeSliderChanged(
    it: Float,
    beepVolume: MutableIntState,
    context: Context,
) {
    // Slider floats are rounded, then clamped to 10..100, so 9.6 becomes 10 and 100.4 becomes 100.
    val snapped = it.roundToInt().coerceIn(10, 100)

    // State is written and a light tick plays only when the rounded step changes, so small drags
    // inside one step stay silent.
    if (snapped != beepVolume.intValue) {
        beepVolume.intValue = snapped
        performUiHaptic(context, isLightTick = true)
    }
}

private fun onVolumeSliderFinished(
    beepVolume: MutableIntState,
    beepPlaying: MutableState<Boolean>,
    previewVolume: MutableIntState,
    scope: CoroutineScope,
) {
    // The preview plays once, when the drag ends, using the value the slider already stored.
    updateFailsafeBeepVolumeAndPreview(
        beepVolume = beepVolume,
        beepPlaying = beepPlaying,
        previewVolume = previewVolume,
        newVolume = beepVolume.intValue,
        scope = scope,
    )
}

private fun onIncrementVolume(
    beepVolume: MutableIntState,
    beepPlaying: MutableState<Boolean>,
    previewVolume: MutableIntState,
    context: Context,
    scope: CoroutineScope,
) {
    performUiHaptic(context)
    updateFailsafeBeepVolumeAndPreview(
        beepVolume = beepVolume,
        beepPlaying = beepPlaying,
        previewVolume = previewVolume,
        newVolume = beepVolume.intValue + 1,
        scope = scope,
    )
}

@Composable
private fun RowScope.VolumeIncrementLabel(txtMainColor: Color) {
    Text("+", color = txtMainColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun CloseButton(
    bgMainColor: Color,
    context: Context,
    offsetDialogVisible: MutableState<Boolean>,
    strings: AppStrings,
) {
    Button(
        onClick = {
            performUiHaptic(context)
            offsetDialogVisible.value = false
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = bgMainColor,
            contentColor = contentColorForBg(bgMainColor),
        )
    ) {
        Text(strings.closeBtn, fontWeight = FontWeight.Bold)
    }
}

private fun onVolumeDialogDismissed(visible: MutableState<Boolean>) {
    visible.value = false
}

@Composable
private fun FailsafeOffsetDialogTitle(strings: AppStrings) {
    Text(strings.failsafeOffsetDialogTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
