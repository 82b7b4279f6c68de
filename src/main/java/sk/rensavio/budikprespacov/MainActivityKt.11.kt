package sk.rensavio.budikprespacov

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the failsafe card in the alarm setup screen: title with info button, the time display
// with its two adjust buttons, an action button, two text buttons and a low-volume warning.
@Composable
private fun ColumnScope.alarmSetupScreenLambda561_560_559_510(backgroundColor: Color, contentColor: Color, context: Context, strings: AppStrings, iconColor: Color, buttonColor: Color, infoVisible: MutableState<Boolean>, hourPick: MutableIntState, minutePick: MutableIntState, dayPick: MutableIntState, tonePick: MutableIntState, volumePick: MutableIntState, pickerOpen: MutableState<Boolean>, helpOpen: MutableState<Boolean>, cancelOpen: MutableState<Boolean>, saveEnabled: MutableState<Boolean>, volumeHint: MutableState<Boolean>, sliderPos: MutableIntState, volume: MutableIntState) {
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text(text = strings.failsafeTitle, color = contentColor, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.width(8.dp))
            SmallInfoIconButton(iconColor, buttonColor, { alarmSetupScreenLambda561_560_559_510_509_486_485_484(context, infoVisible) })
        }
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Content padding is zeroed because the default button padding would crowd the icon
            // inside a 44 dp circle.
            FilledTonalButton(onClick = { alarmSetupScreenLambda561_560_559_510_509_496_488_487(context, hourPick, minutePick, dayPick, tonePick, volumePick, pickerOpen) }, modifier = Modifier.size(44.dp), shape = CircleShape, colors = androidx.compose.material3.ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor), contentPadding = PaddingValues(0.dp)) { alarmSetupScreenLambda561_560_559_510_509_496_489(backgroundColor) }
            // Modifier order matters here: the outer horizontal padding sits outside the tap area,
            // clip comes before clickable so the ripple stays inside the rounded shape, and the
            // inner padding enlarges the touch target around the time text.
            Box(modifier = Modifier
                .padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable { alarmSetupScreenLambda561_560_559_510_509_496_491_490(context, helpOpen) }
                .padding(horizontal = 12.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
                // Reading hourPick and minutePick here means any change to either value recomposes
                // this text.
                Text(text = formatTimeNoLeadingZero(hourPick.value, minutePick.value), color = contentColor, fontSize = 48.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            }
            // This button gets the same picker state as the left button and differs only in its
            // handler and icon, so the pair stays visually symmetric around the time.
            FilledTonalButton(onClick = { alarmSetupScreenLambda561_560_559_510_509_496_494_493(context, hourPick, minutePick, dayPick, tonePick, volumePick, pickerOpen) }, modifier = Modifier.size(44.dp), shape = CircleShape, colors = androidx.compose.material3.ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor), contentPadding = PaddingValues(0.dp)) { alarmSetupScreenLambda561_560_559_510_509_496_495(backgroundColor) }
        }
        Spacer(Modifier.height(10.dp))
        // The button fills with contentColor, so its label color is derived from that fill to keep
        // contrast. The border is the card background at 25% opacity.
        Button(onClick = { alarmSetupScreenLambda561_560_559_510_509_498_497(context, helpOpen) }, shape = RoundedCornerShape(50), colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = contentColor, contentColor = contentColorForBg(contentColor)), border = BorderStroke(1.dp, backgroundColor.copy(alpha = 0.25f))) { alarmSetupScreenLambda561_560_559_510_509_499(strings) }
        Spacer(Modifier.height(6.dp))
        // SpaceEvenly gives both text buttons equal gaps at the edges and between them at any card
        // width.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // Both labels receive saveEnabled, so they can recompose when that state changes. Each
            // label also gets its own volume state.
            TextButton(onClick = { alarmSetupScreenLambda561_560_559_510_509_506_501_500(context, cancelOpen) }) { alarmSetupScreenLambda561_560_559_510_509_506_502(iconColor, saveEnabled, volumePick) }
            TextButton(onClick = { alarmSetupScreenLambda561_560_559_510_509_506_504_503(context, volumeHint) }) { alarmSetupScreenLambda561_560_559_510_509_506_505(iconColor, saveEnabled, sliderPos, volume) }
        }
        // Warn when the failsafe volume is set below 40.
        if (alarmSetupScreenLambda61(volume) < 40) { Text(text = strings.lowFailsafeVolumeWarning, modifier = Modifier.padding(top = 4.dp).clickable { alarmSetupScreenLambda561_560_559_510_509_508_507(context, volumeHint) }.padding(horizontal = 8.dp, vertical = 4.dp), color = contentColor, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, textDecoration = TextDecoration.Underline, textAlign = TextAlign.Center) }
    }
}
