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
import kotlin.math.roundToInt

// Failsafe offset content of the alarm setup screen: a description, a row of minus and plus
// buttons around the offset, and a slider. Every change recalculates the failsafe time and marks the setup dirty.
@Composable
private fun AlarmSetupContent(
    strings: AppStrings,
    textColor: Color,
    accentColor: Color,
    buttonColor: Color,
    context: Context,
    offset: MutableIntState,
    baseA: MutableIntState,
    baseB: MutableIntState,
    resultA: MutableIntState,
    resultB: MutableIntState,
    dirty: MutableState<Boolean>,
    buttonTextColor: Color
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = strings.failsafeOffsetDialogDesc, color = textColor, fontSize = 13.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Steps down one minute, clamped to 1..180. The offset is written
                            // before the recalculation, which reads the new offset.intValue. At 1
                            // the offset stays 1, but the time is still recalculated and the setup
                            // still marked dirty.
                            FilledTonalButton(
                                onClick = {
                                    performUiHaptic(context)
                                    offset.intValue = (offset.intValue - 1).coerceIn(1, 180); recalculateFailsafeFromOffset(resultA, resultB, baseA.intValue, baseB.intValue, offset.intValue); dirty.value = true
                                },
                                modifier = Modifier.size(44.dp),
                                shape = CircleShape,
                                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("-", color = buttonTextColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            }
                            // The non-breaking space keeps the number and the minute unit on one
                            // line. For example, an offset of 15 reads "+15", then the unit.
                            Text(
                                text = "+${offset.intValue}\u00A0${strings.minUnit}",
                                color = accentColor,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.padding(horizontal = 18.dp)
                            )
                            // Steps up one minute, clamped to 1..180. At 180 the offset stays 180,
                            // yet the recalculation and dirty marking still run.
                            FilledTonalButton(
                                onClick = {
                                    performUiHaptic(context)
                                    offset.intValue = (offset.intValue + 1).coerceIn(1, 180); recalculateFailsafeFromOffset(resultA, resultB, baseA.intValue, baseB.intValue, offset.intValue); dirty.value = true
                                },
                                modifier = Modifier.size(44.dp),
                                shape = CircleShape,
                                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("+", color = buttonTextColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        // The slider snaps to whole minutes in 1..120, while the buttons allow up
                        // to 180. An offset above 120 reaches the slider only through
                        // valueForSlider, and any drag brings it back into 1..120. Recalculation,
                        // dirty marking and the light haptic tick run only when the rounded minute
                        // changes, so drag frames within the same minute do not repeat them.
                        Slider(
                            value = valueForSlider(offset.intValue),
                            onValueChange = {
                                val next = it.roundToInt().coerceIn(1, 120)
                                if (next != offset.intValue) { offset.intValue = next; recalculateFailsafeFromOffset(resultA, resultB, baseA.intValue, baseB.intValue, offset.intValue); dirty.value = true; performUiHaptic(context, isLightTick = true) }
                            },
                            valueRange = 1f..120f,
                            colors = SliderDefaults.colors(thumbColor = accentColor, activeTrackColor = accentColor, inactiveTrackColor = buttonColor),
                            modifier = Modifier.padding(horizontal = 8.dp)
                        )
    }
}
