package sk.rensavio.budikprespacov

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

// Permission card content of the alarm setup screen and its button actions.

private fun openOverlaySettings(context: Context) {
    performUiHaptic(context)
    // The "package:" URI opens this app's own overlay page rather than the list of all apps.
    context.startActivity(
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.packageName)
        )
    )
}

private fun openAppDetails(context: Context) {
    performUiHaptic(context)
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.packageName)
        )
    )
}

private fun requestExactAlarm(context: Context) {
    performUiHaptic(context)
    context.startActivity(
        Intent(
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:" + context.packageName)
        )
    )
}

// Re-reads the overlay and exact alarm permissions into the given states.
private fun refreshPermissions(
    context: Context,
    overlayState: MutableState<Boolean>,
    exactState: MutableState<Boolean>
) {
    // Permission changes made in the settings screens are not observed here. Only this refresh
    // writes new values, and each write recomposes the card.
    performUiHaptic(context)
    overlayState.value = Settings.canDrawOverlays(context)
    // canScheduleExactAlarms exists only from API 31, so below that exactState is left untouched.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        exactState.value = am.canScheduleExactAlarms()
    }
}

/**
 * Renders the title, the description and a button for each missing permission, followed by a
 * refresh action.
 */
@Composable
    private fun ColumnScope.PermissionCardContent(
    strings: AppStrings,
    textColor: Color,
    subColor: Color,
    context: Context,
    activeColor: Color,
    brandColor: Color,
    overlayState: MutableState<Boolean>,
    exactState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            strings.permTitle,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        Text(
            strings.permDesc,
            color = subColor,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))

        // Overlay
        if (!overlayState.value) {
            // Keyed on context, so the click lambda is rebuilt only when context changes, not on
            // every recomposition.
            val onClickOverlay = remember(context) { { openOverlaySettings(context) } }
            Button(
                onClick = onClickOverlay,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = textColor,
                    contentColor = contentColorForBg(textColor)
                )
            ) {
                Text(strings.permBtn1, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            // From API 33 (Tiramisu) the hint and an App info shortcut are added under the overlay
            // button, still only while overlay access is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Spacer(Modifier.height(10.dp))
                Text(
                    strings.permRestrictedHint,
                    color = activeColor,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp
                )
                Spacer(Modifier.height(6.dp))
                val onClickAppInfo = remember(context) { { openAppDetails(context) } }
                OutlinedButton(
                    onClick = onClickAppInfo,
                    modifier = Modifier.fillMaxWidth(),
                    border = BorderStroke(1.dp, brandColor)
                ) {
                    Text(
                        strings.permOpenAppInfoBtn,
                        color = brandColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // Exact Alarm
        if (!exactState.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Spacer(Modifier.height(8.dp))
            val onClickExact = remember(context) { { requestExactAlarm(context) } }
            Button(
                onClick = onClickExact,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandColor,
                    contentColor = contentColorForBg(brandColor)
                )
            ) {
                Text(strings.permBtn2, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }

        // The refresh button is always shown, even when both permissions are granted. The state
        // objects are captured, and their values are read at click time.
        val onClickRefresh = remember(
            context
        ) { { refreshPermissions(context, overlayState, exactState) } }
        TextButton(onClick = onClickRefresh) {
            Text(strings.permRefresh, color = activeColor)
        }
    }
}
