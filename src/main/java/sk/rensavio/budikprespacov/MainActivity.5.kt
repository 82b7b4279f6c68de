package sk.rensavio.budikprespacov

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Shows a time picker inside an alert dialog with themed colors and confirm/cancel buttons.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlueThemedTimePickerDialog(
    initialHour: Int,
    initialMinute: Int,
    titleText: String,
    confirmText: String,
    cancelText: String,
    accentColor: Color,
    cardColor: Color,
    elevatedColor: Color,
    textPrimary: Color,
    onDismiss: () -> Unit,
    onConfirm: (Int, Int) -> Unit
) {
    val context = LocalContext.current
    // With is24Hour set, hour stays in 0..23, and that is the range passed to onConfirm.
    val state = rememberTimePickerState(
        initialHour = initialHour,
        initialMinute = initialMinute,
        is24Hour = true
    )
    // The first run of the effect is the initial composition, so no haptic tick is played for it.
    var suppressScrollTick by remember { mutableStateOf(true) }
    // Keyed only on context, so the lambda survives recomposition; it still sees the latest flag
    // because it reads the delegated state at call time, not a captured copy.
    val onTimeScrollTick = remember(context) {
        {
            // The first call only clears the flag; every later call plays the light tick.
            if (suppressScrollTick) suppressScrollTick = false
            else performUiHaptic(context, isLightTick = true)
        }
    }
    // Keyed on both fields, so this runs once on first composition and again each time the hour or
    // minute changes; a drag that moves only the minute still ticks once per step.
    LaunchedEffect(state.hour, state.minute) { onTimeScrollTick() }

    // Back or outside taps go straight to onDismiss with no haptic, unlike the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val onConfirmTap = remember(context, onConfirm, state) {
                {
                    performUiHaptic(context)
                    // Reads the state at tap time, so the values reported are whatever the picker
                    // shows at that moment, not the initial ones.
                    onConfirm(state.hour, state.minute)
                }
            }
            Button(
                onClick = onConfirmTap,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentColor,
                    contentColor = contentColorForBg(accentColor)
                )
            ) {
                Text(
                    text = confirmText,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        dismissButton = {
            val onCancelTap = remember(context, onDismiss) {
                {
                    // The haptic fires before onDismiss, so it is started even if the dialog
                    // leaves composition in that callback.
                    performUiHaptic(context)
                    onDismiss()
                }
            }
            TextButton(onClick = onCancelTap) {
                Text(
                    text = cancelText,
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        title = {
            Text(
                text = titleText,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        },
        text = {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                TimePicker(
                    state = state,
                    colors = TimePickerDefaults.colors(
                        clockDialColor = elevatedColor,
                        clockDialSelectedContentColor = contentColorForBg(accentColor),
                        clockDialUnselectedContentColor = textPrimary,
                        selectorColor = accentColor,
                        containerColor = cardColor,
                        periodSelectorBorderColor = accentColor,
                        periodSelectorSelectedContainerColor = accentColor,
                        periodSelectorUnselectedContainerColor = elevatedColor,
                        periodSelectorSelectedContentColor = contentColorForBg(accentColor),
                        periodSelectorUnselectedContentColor = textPrimary,
                        timeSelectorSelectedContainerColor = accentColor,
                        timeSelectorUnselectedContainerColor = elevatedColor,
                        timeSelectorSelectedContentColor = contentColorForBg(accentColor),
                        timeSelectorUnselectedContentColor = textPrimary
                    )
                )
            }
        },
        containerColor = cardColor,
        titleContentColor = textPrimary
    )
}
