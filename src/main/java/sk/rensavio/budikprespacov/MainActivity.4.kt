package sk.rensavio.budikprespacov

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Circular duration slider: a ring with a progress arc and a draggable knob,
// with the target wake-up texts in the middle.
@Composable
fun CircularDurationSlider(
    durationMinutes: Int,
    primaryColor: Color,
    trackColor: Color,
    textPrimary: Color,
    textSecondary: Color,
    targetWakeUpTitle: String,
    targetWakeUpTimeText: String,
    targetWakeUpSubtext: String,
    onMinutesChange: (Int) -> Unit
) {
    // Both pointerInput blocks are keyed on Unit and never restart, so they read the callback
    // through this state to always call the latest one.
    val currentOnChange = rememberUpdatedState(onMinutesChange)

    Box(
        modifier = Modifier
            .size(196.dp)
            .pointerInput(Unit) {
                detectTapGestures { offset ->
                    updateFromTouch(currentOnChange, offset, size.width.toFloat())
                }
            }
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    change.consume()
                    updateFromTouch(currentOnChange, change.position, size.width.toFloat())
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize().padding(14.dp)) {
            val strokeWidth = 16.dp.toPx()
            // The stroke is centred on the circle's edge, so shrinking by its width and offsetting
            // by half keeps the ring inside the canvas.
            val diameter = size.minDimension - strokeWidth
            val topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f)
            val circleSize = Size(diameter, diameter)
            val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)

            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = circleSize,
                style = stroke
            )

            // Maps 1..1439 minutes onto 0..360°, e.g. 720 gives (719 / 1438) * 360 = 180°, the 6
            // o'clock position.
            val progress = ((durationMinutes.coerceIn(1, 1439) - 1) / 1438f) * 360f
            // The sweep is 0 at 1 minute, so a 3° minimum keeps a short arc visible under the
            // knob.
            drawArc(
                color = primaryColor,
                startAngle = -90f,
                sweepAngle = progress.coerceAtLeast(3f),
                useCenter = false,
                topLeft = topLeft,
                size = circleSize,
                style = stroke
            )

            // Same angle as the arc's end, so the knob sits on the arc tip.
            val angle = Math.toRadians((-90f + progress).toDouble())
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            val radius = diameter / 2f
            val knobPosition = Offset(
                (centerX + (cos(angle) * radius).toFloat()),
                (centerY + (sin(angle) * radius).toFloat())
            )

            drawCircle(
                color = Color.White,
                radius = 12.dp.toPx(),
                center = knobPosition
            )
            drawCircle(
                color = primaryColor,
                radius = 8.dp.toPx(),
                center = knobPosition
            )
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = targetWakeUpTitle,
                color = textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = targetWakeUpTimeText,
                color = textPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                text = targetWakeUpSubtext,
                color = textSecondary.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
        }
    }
}

// Maps a touch point on the ring to minutes (1..1439), with 12 o'clock as the start.
private fun updateFromTouch(
    state: State<(Int) -> Unit>,
    offset: Offset,
    size: Float
) {
    // Uses the width for both axes, which relies on the square 196 dp box.
    val centerX = size / 2f
    val centerY = size / 2f
    val dx = offset.x - centerX
    val dy = offset.y - centerY
    // atan2 measures from 3 o'clock and, with y pointing down, clockwise; adding 90° puts zero at
    // 12 o'clock and gives -90..270.
    var angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat() + 90f
    if (angle < 0f) angle += 360f
    // Inverse of the drawing mapping, e.g. a tap at 6 o'clock gives 180° → 719 → 720 minutes.
    val normalized = (angle / 360f) * 1438f
    val nextMinutes = normalized.roundToInt() + 1
    state.value(nextMinutes.coerceIn(1, 1439))
}
