package sk.rensavio.budikprespacov

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// --- Pomocné funkcie ---
@Composable
fun RowScope.blueThemedButtonLabel(s: String) {
    Text(
        s,
        fontWeight = FontWeight.Bold
    )
}

// Enables the launcher icon alias matching the alarm state and disables the other one;
// the package manager is only touched when the current states don't already match.
fun updateLauncherIcon(context: Context, isAlarmEnabled: Boolean) {
    try {
        val pm = context.packageManager
        val aliasOn = ComponentName(context, "sk.rensavio.budikprespacov.LauncherIconOn")
        val aliasOff = ComponentName(context, "sk.rensavio.budikprespacov.LauncherIconOff")

        // The two states are always opposites, so after an update exactly one alias is enabled.
        val enableState = if (isAlarmEnabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        val disableState = if (isAlarmEnabled) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_ENABLED

        val currentStateOn = pm.getComponentEnabledSetting(aliasOn)
        val currentStateOff = pm.getComponentEnabledSetting(aliasOff)

        // With the alarm on, a DEFAULT state counts as already matching for either alias; with it
        // off, only explicit DISABLED on the "On" alias and ENABLED on the "Off" alias match, so
        // DEFAULT forces a write.
        val needsUpdate = !((isAlarmEnabled && (currentStateOn == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || currentStateOn == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)) ||
                (!isAlarmEnabled && currentStateOn == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) ||
                !((!isAlarmEnabled && currentStateOff == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ||
                        (isAlarmEnabled && (currentStateOff == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || currentStateOff == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)))

        if (needsUpdate) {
            // DONT_KILL_APP keeps the running process alive; both aliases are rewritten together
            // even when only one differed.
            pm.setComponentEnabledSetting(aliasOn, enableState, PackageManager.DONT_KILL_APP)
            pm.setComponentEnabledSetting(aliasOff, disableState, PackageManager.DONT_KILL_APP)
        }
    } catch (e: Exception) {
    }
}
