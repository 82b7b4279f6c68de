package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the wake-reason card on the alarm setup screen: the title row with an info button,
// the hint text, the reason text field and the scrollable row of preset reason chips.
@Composable
private fun ColumnScope.AlarmCardContent(
    descColor: Color,
    strings: AppStrings,
    titleColor: Color,
    accentColor: Color,
    iconTint: Color,
    context: Context,
    languageState: MutableState<String>,
    suggestionState: MutableState<Pair<String, String>>,
    reasonTextState: MutableState<String>,
    reasonEditedState: MutableState<Boolean>,
    chipLabelColor: Color
) {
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
                            // weight with fill = false lets a long title shrink and wrap so the
                            // info button stays on screen. A short title takes only its own width,
                            // so the row stays centred.
                            Text(
                                text = strings.wakeReasonCardTitle,
                                color = titleColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.weight(1f, fill = false)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            SmallInfoIconButton(
                                accentColor,
                                iconTint,
                                {
                                    performUiHaptic(context)
                                    // Any language value other than "EN" falls back to the second
                                    // text.
                                    val body = when (languageState.value) {
                                        "EN" -> "Flashes in huge letters across the full screen after failed attempts to wake you up."
                                        else -> "Zobrazí sa ako veľký blikajúci nápis cez celú obrazovku, po neúspešných pokusoch zobudiť ťa."
                                    }
                                    // The pair is (title, body).
                                    suggestionState.value = strings.wakeReasonCardTitle to body
                                }
                            )
                        }

                        Spacer(modifier = Modifier.height(6.dp))

                        Text(
                            text = when (languageState.value) {
                                "EN" -> "Write your specific reason why you must get up:"
                                else -> "Napíš si konkrétny dôvod, prečo musíš vstať:"
                            },
                            color = descColor,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 17.sp,
                            modifier = Modifier.fillMaxWidth()
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        OutlinedTextField(
                            value = reasonTextState.value,
                            onValueChange = remember { {
                                    reasonTextState.value = it
                                    // Typing marks the reason as edited on every change, even if
                                    // the text ends up empty or equal to a preset.
                                    reasonEditedState.value = true
                                } },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(strings.wakeReasonFieldLabel) },
                            maxLines = 3
                        )

                        Spacer(modifier = Modifier.height(10.dp))

                        // Horizontal scroll keeps every preset on one line instead of wrapping or
                        // clipping.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A chip shows as selected when the field, trimmed and compared
                            // case-insensitively, equals its preset. So " wake up " still selects
                            // a "Wake up" chip. Several chips could light at once only if two
                            // presets differ just by case.
                            strings.wakeReasonPresets.forEach { preset ->
                                val chipSelected = reasonTextState.value.trim().equals(preset, ignoreCase = true)
                                // Selected chips use the full accent with a contrasting label from
                                // contentColorForBg. Unselected chips use a 14% tint of the
                                // accent.
                                FilterChip(
                                    selected = chipSelected,
                                    onClick = remember(context, preset) { {
                                            performUiHaptic(context)
                                            // Writing the exact preset string makes this chip
                                            // match on the next recomposition.
                                            reasonTextState.value = preset
                                            reasonEditedState.value = true
                                        } },
                                    label = {
                                        Text(
                                            text = preset,
                                            fontSize = 11.sp,
                                            lineHeight = 13.sp,
                                            textAlign = TextAlign.Center
                                        )
                                    },
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = accentColor.copy(alpha = 0.14f),
                                        labelColor = chipLabelColor,
                                        selectedContainerColor = accentColor,
                                        selectedLabelColor = contentColorForBg(accentColor)
                                    )
                                )
                            }
                        }

                    }
}
