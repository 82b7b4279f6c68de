package sk.rensavio.budikprespacov

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

/**
 * Draws a thin vertical scrollbar (thumb + track) on the right edge of a
 * scrollable container. Renders nothing when the content already fits.
 */
fun Modifier.verticalScrollbar(
    scrollState: ScrollState,
    thumbColor: Color,
    trackColor: Color,
    width: Dp = 6.dp
): Modifier = drawWithContent {
    // Content is drawn first so the bar paints over it.
    drawContent()
    val totalHeight = size.height
    val maxScroll = scrollState.maxValue.toFloat()
    // Content that fits gives maxScroll 0; returning here also avoids dividing by zero below.
    if (totalHeight + maxScroll <= totalHeight || maxScroll <= 0f) return@drawWithContent

    // Thumb length is the visible share of the content, at least 48dp: height 400px with maxScroll
    // 600 gives 400/1000*400 = 160px.
    val thumbHeight = (totalHeight / (totalHeight + maxScroll) * totalHeight)
        .coerceAtLeast(48.dp.toPx())
    val travel = totalHeight - thumbHeight
    // The thumb top goes from 0 to travel as the scroll value goes from 0 to maxScroll: travel 240
    // at value 300 gives 120.
    val thumbTop = travel * (scrollState.value.toFloat() / maxScroll)
    val strokeWidth = width.toPx()
    val xOff = size.width - strokeWidth - 4.dp.toPx()

    drawRoundRect(
        color = trackColor,
        topLeft = Offset(xOff, 0f),
        size = Size(strokeWidth, totalHeight),
        cornerRadius = CornerRadius(strokeWidth / 2f, strokeWidth / 2f)
    )
    // The thumb is drawn after the track so it sits on top.
    drawRoundRect(
        color = thumbColor,
        topLeft = Offset(xOff, thumbTop),
        size = Size(strokeWidth, thumbHeight),
        cornerRadius = CornerRadius(strokeWidth / 2f, strokeWidth / 2f)
    )
}

/**
 * Small circular "i" tap target.
 */
@Composable
fun SmallInfoIconButton(primaryColor: Color, elevatedColor: Color, onClick: () -> Unit) {
    // The clip comes before background and clickable so both stay circular.
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(elevatedColor)
            .border(1.dp, primaryColor.copy(alpha = 0.60f), CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "i",
            modifier = Modifier.offset(y = (-0f).dp),
            color = primaryColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 12.sp
        )
    }
}
