package sk.rensavio.budikprespacov

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CloseButton(
    context: Context,
    btnBg: Color,
    showConfigDialog: MutableState<Boolean>,
    strings: AppStrings,
) {
    // Haptic feedback runs before the dialog flag is cleared, so it fires while the button is
    // still shown.
    Button(
        onClick = {
            performUiHaptic(context)
            showConfigDialog.value = false
        },
        colors =
            ButtonDefaults.buttonColors(
                containerColor = btnBg,
                contentColor = contentColorForBg(btnBg),
            ),
    ) { Text(strings.closeBtn, fontWeight = FontWeight.Bold) }
}

private fun onAlarmEnableClick(
    context: Context,
    alarmEnabled: MutableState<Boolean>,
) {
    performUiHaptic(context)
    alarmEnabled.value = true
}

/**
 * Unlike enabling, disabling gives no haptic feedback.
 */
private fun onAlarmDisableClick(alarmEnabled: MutableState<Boolean>) {
    alarmEnabled.value = false
}

@Composable
private fun RowScope.MoreIcon(txtColor: Color) {
    // The offset moves only the drawn glyph; the measured size stays the same, so the row layout
    // is not affected.
    Text(
        "⋮",
        modifier = Modifier.offset(y = (-1.7).dp), // Fyzické posunutie o 1.7dp nahor
        color = txtColor,
        fontSize = 24.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Builds the overflow menu entries in display order. Every entry except the volume checkbox is
 * handed menuExpanded, so the checkbox toggle cannot close the menu while the others can.
 */
@Composable
private fun ColumnScope.AlarmSetupMenuItems(
    context: Context,
    sp: SharedPreferences,
    strings: AppStrings,
    btnBg: Color,
    txtColor: Color,
    currentVolume: MutableState<Boolean>,
    volumeMenuLabel: MutableState<String>,
    alarmVolumeLevel: MutableIntState,
    showVolumeSetupDialog: MutableState<Boolean>,
    musicVolumeLevel: MutableIntState,
    showSaveDialog: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    showBackupOptions: MutableState<Boolean>,
    showRestoreManualConfirm: MutableState<Boolean>,
    showManageDialog: MutableState<Boolean>,
    showLegend: MutableState<Boolean>,
    showGuide: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // onCheckedChange is null, so the checkbox only shows the state and takes no
                // clicks itself; the whole menu item toggles it, which avoids a second toggle
                // path.
                Checkbox(
                    checked = currentVolume.value,
                    onCheckedChange = null,
                    modifier = Modifier.scale(0.75f), // Zmenšený checkbox
                    colors =
                        CheckboxDefaults.colors(
                            checkedColor = txtColor,
                        ),
                )
                Text(strings.alarmVolumeOption, color = txtColor, fontSize = 14.sp)
            }
        },
        onClick = {
            toggleAlarmVolumeOption(context, sp, currentVolume)
        },
    )

    // The label is read from state, so the item text changes as soon as volumeMenuLabel.value is
    // replaced.
    DropdownMenuItem(
        text = { Text(volumeMenuLabel.value, color = txtColor) },
        onClick = {
            onVolumeMenuClick(
                context, strings, sp, volumeMenuLabel, alarmVolumeLevel, showVolumeSetupDialog, musicVolumeLevel, showSaveDialog, menuExpanded,
            )
        },
    )

    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The trailing space keeps the icon apart from the label in the next Text.
                Text(normalizeEmojiText("📈 "), color = txtColor)
                Text(strings.exportPresets, color = txtColor)
            }
        },
        onClick = {
            openBackupOptions(context, menuExpanded, showBackupOptions)
        },
    )

    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(normalizeEmojiText("🔄 "), color = txtColor)
                Text(strings.restoreDefaults, color = txtColor)
            }
        },
        onClick = {
            openRestoreManualConfirm(context, menuExpanded, showRestoreManualConfirm)
        },
    )

    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(normalizeEmojiText("🗂️ "), color = txtColor)
                Text(strings.managePresets, color = txtColor)
            }
        },
        onClick = {
            openManageDialog(context, menuExpanded, showManageDialog)
        },
    )

    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(normalizeEmojiText("❔ "), color = txtColor)
                Text(strings.infoTask, color = txtColor)
            }
        },
        onClick = {
            openLegend(context, menuExpanded, showLegend)
        },
    )

    // Separates the guide entry from the settings and preset entries above it.
    HorizontalDivider(color = btnBg)

    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(normalizeEmojiText("📖 "), color = txtColor)
                Text(strings.guideTitle, color = txtColor)
            }
        },
        onClick = {
            openGuide(context, menuExpanded, showGuide)
        },
    )
}
