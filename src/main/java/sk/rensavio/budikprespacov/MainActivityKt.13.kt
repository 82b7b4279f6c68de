package sk.rensavio.budikprespacov

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Body of the sound settings card in the alarm setup screen. It lays out the
// sound choices, the local file picker and the Spotify and YouTube share controls.
@Composable
internal fun ColumnScope.`AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539`(
    strings: AppStrings,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    primaryColor: Color,
    selectedColor: Color,
    scope: CoroutineScope,
    accentColor: Color,
    prefs: SharedPreferences,
    textColor: Color,
    showDialog: MutableState<Boolean>,
    soundPicker: MutableState<Boolean>,
    soundChoice: MutableState<Boolean>,
    stateA: MutableState<Boolean>,
    stateB: MutableState<Boolean>,
    stateC: MutableState<Boolean>,
    stateD: MutableState<Boolean>,
    selectedSound: MutableState<String>,
    sourceUrl: MutableState<String>,
    statusState: MutableState<String>,
    sessionSetup: MutableIntState,
    sessionTrack: MutableIntState,
    selectedFileUri: MutableState<String>,
    youtubeUrl: MutableState<String>,
    spotifyUrl: MutableState<String>,
    spotifyUriState: MutableState<String>,
    spotifyLoading: MutableState<Boolean>,
    spotifyTrack: MutableState<String>,
    language: MutableState<String>
) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        strings.soundTitle,
                        color = textColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The header button appears only while one of the three checks on showDialog,
                    // soundPicker and soundChoice holds; with all three false the title stands
                    // alone.
                    if (`AlarmSetupScreen$lambda$184`(showDialog) || `AlarmSetupScreen$lambda$187`(soundPicker) || `AlarmSetupScreen$lambda$190`(soundChoice)) {
                        TextButton(
                            onClick = {
                                `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$514$lambda$512$lambda$511`(
                                    context, stateA, stateB, stateC, stateD, showDialog, soundPicker, soundChoice
                                )
                            }
                        ) {
                            `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$514$lambda$513`(strings, accentColor)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // These keys are compared as plain strings with the value read from selectedSound,
                // both here and in the LOCAL, SPOTIFY and YOUTUBE branches below, so renaming a
                // key breaks its section. The list order is the on-screen order.
                val soundOptions = listOf(
                    "DEFAULT_1" to strings.soundDef1,
                    "DEFAULT_2" to strings.soundDef2,
                    "DEFAULT_3" to strings.soundDef3,
                    "LOCAL" to strings.soundLocal,
                    "SPOTIFY" to strings.soundSpotify,
                    "YOUTUBE" to strings.soundYoutube
                )

                soundOptions.forEach { (key, label) ->

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                // The row's own key goes with the click, so one handler serves all
                                // six options and tells them apart only by key.
                                `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$518$lambda$516$lambda$515`(
                                    context, key, launcher, selectedSound, sourceUrl, scope, statusState,
                                    sessionSetup, sessionTrack, selectedFileUri, showDialog, stateC, stateD,
                                    stateA, stateB, soundPicker, soundChoice, youtubeUrl, spotifyUrl, prefs,
                                    spotifyUriState, spotifyLoading, spotifyTrack
                                )
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the radio button takes no taps of its own and the
                        // whole Row's clickable handles the tap; giving it a handler would make
                        // the circle and the label behave differently.
                        RadioButton(
                            selected = `AlarmSetupScreen$lambda$85`(selectedSound) == key,
                            onClick = null
                        )
                        Text(
                            text = label,
                            modifier = Modifier.padding(start = 10.dp),
                            color = textColor,
                            fontSize = 14.sp
                        )
                    }

                }


                // The file picker controls are composed only while LOCAL is the chosen key;
                // choosing another key removes them but leaves selectedFileUri as it was.
                if (`AlarmSetupScreen$lambda$85`(selectedSound) == "LOCAL") {
                    Spacer(modifier = Modifier.height(8.dp))

                    FilledTonalButton(
                        onClick = {
                            `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$520$lambda$519`(context, launcher)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = primaryColor
                        )
                    ) {
                        `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$521`(strings, textColor)
                    }

                    // An empty string stands for no file chosen; the file name and the second
                    // button appear only once it is non-empty.
                    if (`AlarmSetupScreen$lambda$89`(selectedFileUri).isNotEmpty()) {
                        val fileLabel = Uri.parse(`AlarmSetupScreen$lambda$89`(selectedFileUri)).lastPathSegment
                            ?: `AlarmSetupScreen$lambda$89`(selectedFileUri)
                        Text(
                            "${strings.selectedFile} $fileLabel",
                            modifier = Modifier.padding(top = 6.dp),
                            color = selectedColor,
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = {
                                `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$523$lambda$522`(
                                    context, showDialog, stateA, stateB, stateC, stateD, soundPicker, soundChoice,
                                    scope, statusState, sessionSetup, sessionTrack, selectedFileUri
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(1.dp, accentColor)
                        ) {
                            // showDialog goes to this label as well, so the button text can depend
                            // on that state.
                            `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$524`(strings, accentColor, showDialog)
                        }
                    }
                }

                // This whole block is built only for the two link sources; LOCAL and the three
                // defaults never show the URL field.
                if (`AlarmSetupScreen$lambda$85`(selectedSound) == "SPOTIFY" || `AlarmSetupScreen$lambda$85`(selectedSound) == "YOUTUBE") {

                    Spacer(modifier = Modifier.height(10.dp))

                    val isYoutubeSource = `AlarmSetupScreen$lambda$85`(selectedSound) == "YOUTUBE"
                    // Spotify and YouTube share one block, and isYoutubeSource decides which URL
                    // state the field shows. Edits go to the handler with that flag and both URL
                    // states, so switching source shows that source's own URL rather than the
                    // other's.
                    val currentUrl = if (isYoutubeSource) `AlarmSetupScreen$lambda$95`(youtubeUrl) else `AlarmSetupScreen$lambda$92`(spotifyUrl)

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(accentColor.copy(alpha = 0.14f))
                            .border(1.dp, accentColor.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
                            .padding(12.dp)
                    ) {
                        Text(
                            text = if (isYoutubeSource) strings.youtubeShareInstruction else strings.spotifyShareInstruction,
                            color = textColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 18.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    // The click handler is told which source is active so one button serves both
                    // Spotify and YouTube.
                    Button(
                        onClick = {
                            `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$527$lambda$526`(
                                context, isYoutubeSource, stateA, stateB, stateC, stateD, showDialog, soundPicker, soundChoice
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = accentColor, contentColor = contentColorForBg(accentColor))
                    ) {
                        // The label content takes the same flag, so the button text matches the
                        // chosen source.
                        `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$528`(isYoutubeSource, strings)
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // This button gets prefs and the Spotify states along with the URL states, so
                    // it can act on either source through the same flag.
                    OutlinedButton(
                        onClick = {
                            `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$530$lambda$529`(
                                context, isYoutubeSource, youtubeUrl, sourceUrl, scope, statusState, soundPicker,
                                sessionSetup, stateA, stateB, stateC, stateD, showDialog, soundChoice, spotifyUrl,
                                prefs, spotifyUriState, spotifyLoading, spotifyTrack
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, selectedColor.copy(alpha = 0.5f))
                    ) {
                        `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$531`(strings, textColor)
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // singleLine keeps a pasted share link on one row and stops Enter from adding
                    // a newline to the URL.
                    OutlinedTextField(
                        value = currentUrl,
                        onValueChange = {
                            `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$533$lambda$532`(
                                isYoutubeSource, youtubeUrl, spotifyUrl, sourceUrl, it
                            )
                        },
                        label = {
                            `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$534`(isYoutubeSource)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // Loading / track status is shown only for Spotify links
                    if (!isYoutubeSource && currentUrl.isNotEmpty()) {
                        // Loading is checked first, so while a fetch is running the spinner text
                        // wins even if an older track name is still set. With neither set, the
                        // result is null and no line is drawn.
                        val spotifyStatusText = when {
                            // Only an exact "EN" gets English text here; any other language value,
                            // empty included, falls to the Slovak string.
                            `AlarmSetupScreen$lambda$104`(spotifyLoading) -> if (`AlarmSetupScreen$lambda$110`(language) == "EN") "⏳ Loading Spotify track..." else "⏳ Načítavam skladbu zo Spotify..."
                            `AlarmSetupScreen$lambda$98`(spotifyTrack).isNotEmpty() -> "🎵 ${strings.selectedFile} ${`AlarmSetupScreen$lambda$98`(spotifyTrack)}"
                            else -> null
                        }
                        if (spotifyStatusText != null) {
                            Text(
                                text = spotifyStatusText,
                                modifier = Modifier.padding(top = 6.dp),
                                color = accentColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }

                    // This last button appears only when the current source has a non-empty URL,
                    // and for Spotify it sits below the status line.
                    if (currentUrl.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(8.dp))

                        OutlinedButton(
                            onClick = {
                                `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$536$lambda$535`(
                                    context, isYoutubeSource, soundPicker, stateA, stateB, stateC, stateD, showDialog,
                                    soundChoice, youtubeUrl, scope, statusState, sessionSetup, spotifyUrl, prefs,
                                    spotifyUriState, spotifyLoading, spotifyTrack
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(1.5.dp, accentColor)
                        ) {
                            `AlarmSetupScreen$lambda$561$lambda$560$lambda$559$lambda$539$lambda$538$lambda$537`(
                                isYoutubeSource, strings, accentColor, soundPicker, soundChoice
                            )
                        }
                    }


                }
            }
}
