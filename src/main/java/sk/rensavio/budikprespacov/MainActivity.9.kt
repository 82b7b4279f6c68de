package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Top-level helpers of the alarm setup screen: dialog callbacks, a close button and text pieces.
// Declared elsewhere in this file:
// fun contentColorForBg(bg: Color): Color
// fun performUiHaptic(context: Context, z: Boolean = ...)
// fun alarmSetupLambda135(state: MutableState<Boolean>, z: Boolean)
// fun alarmSetupLambda185(state: MutableState<Boolean>, z: Boolean)
// fun alarmSetupLambda188(state: MutableState<Boolean>, z: Boolean)
// fun alarmSetupLambda191(state: MutableState<Boolean>, z: Boolean)
// fun alarmSetupLambda150(state: MutableState<Pair<String, String>?>, pair: Pair<String, String>?)
// fun alarmSetupPlaySoundPreview(...)

fun alarmSetupDismissNoOp() {
}

/**
 * Dismissing clears two separate flags, the one handled by alarmSetupLambda188 first and the
 * alarmSetupLambda185 one second.
 */
fun alarmSetupDismissFlags(state: MutableState<Boolean>, state1: MutableState<Boolean>) {
    alarmSetupLambda188(state, false)
    alarmSetupLambda185(state1, false)
}

fun alarmSetupSoundNoOp() {
}

fun alarmSetupSoundPreviewAndClose(
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    state2: MutableState<Any?>,
    state3: MutableIntState,
    state4: MutableIntState,
    state5: MutableState<Any?>,
    state6: MutableState<Any?>,
    state7: MutableState<Any?>,
    state8: MutableState<Any?>,
    state9: MutableState<Any?>,
    state10: MutableState<Any?>,
) {
    // Both flags are set to false before the preview call, so it receives them already cleared;
    // the preview is handed state1 and state as well.
    alarmSetupLambda191(state, false)
    alarmSetupLambda185(state1, false)
    // The preview always uses the "DEFAULT_1" sound with 2500L as its fixed argument and false as
    // its last flag; the other preview inputs come from the caller.
    alarmSetupPlaySoundPreview(scope, context, state2, state3, state4, state5, state1, state6, state7, state8, state9, state10, state, "DEFAULT_1", 2500L, false)
}

/**
 * A null pair is the cleared state; this is the same reset the close button performs.
 */
fun alarmSetupClearPair(state: MutableState<Pair<String, String>?>) {
    alarmSetupLambda150(state, null)
}

@Composable
fun alarmSetupTitleText(text: String) {
    Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun alarmSetupBodyText(text: String, color: Color) {
    Text(text, color = color, fontSize = 14.sp, lineHeight = 20.sp)
}

@Composable
fun alarmSetupCloseButton(
    context: Context,
    color: Color,
    state: MutableState<Pair<String, String>?>,
    strings: AppStrings,
) {
    // The click handler is only recreated when the context changes.
    val onClick = remember(context) {
        {
            // Haptic feedback fires before the pair is cleared, so it runs on every click, even
            // when the pair is already null.
            performUiHaptic(context)
            alarmSetupLambda150(state, null)
        }
    }
    // The label color is computed from the container color, so any color passed in keeps a
    // matching text color.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = contentColorForBg(color))
    ) {
        Text(strings.closeBtn, fontWeight = FontWeight.Bold)
    }
}

private fun alarmSetupIntValue(state: MutableIntState): Int =
    state.intValue

@Composable
fun alarmSetupDialogTitle(strings: AppStrings) {
    Text(
        strings.sleepDurationDialogTitle,
        modifier = Modifier.fillMaxWidth(),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

fun alarmSetupCloseDialogFlag(state: MutableState<Boolean>) {
    alarmSetupLambda135(state, false)
}
