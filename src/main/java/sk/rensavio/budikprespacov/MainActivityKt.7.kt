package sk.rensavio.budikprespacov

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Title of the vibration dialog, shown in bold at 18 sp.
@Composable
private fun AlarmSetupVibrationTitle(strings: AppStrings) {
    // Explicit size and weight override the current text style for this title only.
    Text(
        strings.vibrationDialogTitle,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}
