package sk.rensavio.budikprespacov

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope

/**
 * Stateless screen body. All state is hoisted into the MutableState parameters and changed only
 * through them or the helpers they are passed to. Dialogs are declared before the main Box and
 * appear only while their show flag is true.
 */
@Composable
private fun AlarmSetupScreenContent(
    surfaceColor: Color,
    textColor: Color,
    strings: AppStrings,
    accentColor: Color,
    accentAltColor: Color,
    context: Context,
    backgroundColor: Color,
    ytPreviewVisible: MutableState<Boolean>,
    ytPreviewUrl: MutableState<String>,
    isPreviewing: MutableState<Boolean>,
    youtubeVideoId: MutableState<String>,
    youtubeTitle: MutableState<String>,
    ytPlayerVisible: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    selectedSoundUri: MutableState<String>,
    youtubeVolume: MutableIntState,
    youtubeStartSeconds: MutableIntState,
    soundSourceLabel: MutableState<String>,
    previewPlayer: MutableState<Any?>,
    previewRingtone: MutableState<Any?>,
    isSoundPreviewing: MutableState<Boolean>,
    previewJob: MutableState<Any?>,
    infoDialog: MutableState<Pair<String, String>?>,
    subTextColor: Color,
    showQuickAlarmDialog: MutableState<Boolean>,
    alarmHour: MutableIntState,
    alarmMinute: MutableIntState,
    alarmDaysMask: MutableIntState,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
    dangerColor: Color,
    showAlarmTimePicker: MutableState<Boolean>,
    showFailsafeTimePicker: MutableState<Boolean>,
    showChallengeDialog: MutableState<Boolean>,
    challengeEnabled: MutableState<Boolean>,
    challengeDifficulty: MutableIntState,
    vibrationEnabled: MutableState<Boolean>,
    showFailsafeInfoDialog: MutableState<Boolean>,
    showSnoozeDialog: MutableState<Boolean>,
    snoozeMinutes: MutableIntState,
    snoozeCount: MutableIntState,
    showScheduleDialog: MutableState<Boolean>,
    showSettingsDialog: MutableState<Boolean>,
    prefs: SharedPreferences,
    settingsLanguage: MutableState<String>,
    themeMode: MutableState<String>,
    gradualVolume: MutableState<Boolean>,
    scrollState: ScrollState,
    isToday: Boolean,
    successColor: Color,
    soundTitle: String,
    menuExpanded: MutableState<Boolean>,
    languageMenuExpanded: MutableState<Boolean>,
    backupSoundEnabled: MutableState<Boolean>,
    alarmEnabled: MutableState<Boolean>,
    alarmVolume: MutableIntState,
    soundSourceType: MutableState<String>,
    customSoundUri: MutableState<String>,
    exactAlarmPermissionGranted: MutableState<Boolean>,
    notificationPermissionGranted: MutableState<Boolean>,
    timeFormatStyle: Int,
    youtubeSearchResults: MutableState<Any?>,
    soundPickerLauncher: ManagedActivityResultLauncher<*, *>
) {
    // Hidden 1dp player keeps YouTube preview audio playing
    if (ytPreviewVisible.value && ytPreviewUrl.value.isNotEmpty()) {
        // The player stays in composition only while ytPreviewVisible is set and ytPreviewUrl is
        // non-empty. Clearing either one drops it.
        Box(modifier = Modifier.size(1.dp).alpha(0.01f)) {
            YouTubePlayerWebView(
                ytPreviewUrl.value,
                {},
                {
                    // Clearing both flags removes this hidden player on the next recomposition and
                    // returns the preview controls to idle.
                    ytPreviewVisible.value = false
                    isPreviewing.value = false
                }
            )
        }
    }

    // Direct video link if an id is known, otherwise a search for the title
    val ytSearchQuery = when {
        youtubeVideoId.value.isNotEmpty() -> "https://m.youtube.com/watch?v=${youtubeVideoId.value}"
        // With no id, the title is searched with " official audio" appended and the whole query
        // URL-encoded as UTF-8. URLEncoder turns spaces into '+', so "a b" becomes
        // "a+b+official+audio". The video id at the line above is inserted as it is, without
        // encoding.
        youtubeTitle.value.isNotEmpty() -> "https://m.youtube.com/results?search_query=" + URLEncoder.encode(youtubeTitle.value + " official audio", "UTF-8")
        else -> ""
    }
    // An empty query keeps the hidden player out of composition, even when ytPlayerVisible is set.
    if (ytPlayerVisible.value && ytSearchQuery.isNotEmpty()) {
        Box(modifier = Modifier.size(1.dp).alpha(0.01f)) {
            YouTubePlayerWebView(
                ytSearchQuery,
                {},
                {
                    // When this player finishes, the shared preview state is handed to
                    // handleYoutubePlaybackEnded instead of just clearing flags here.
                    handleYoutubePlaybackEnded(
                        ytPlayerVisible, isPreviewing, coroutineScope, context, selectedSoundUri, youtubeVolume,
                        youtubeStartSeconds, soundSourceLabel, previewPlayer, previewRingtone, isSoundPreviewing,
                        previewJob, ytPreviewVisible
                    )
                }
            )
        }
    }

    // A null pair means no dialog. Dismissing sets it back to null, and the pair supplies the
    // title and the body text.
    infoDialog.value?.let { (dialogTitle, dialogText) ->
        AlertDialog(
            onDismissRequest = { infoDialog.value = null },
            confirmButton = { InfoDialogConfirmButton(context, accentColor, infoDialog, strings) },
            title = { Text(dialogTitle) },
            text = { Text(dialogText, color = subTextColor) },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    if (showQuickAlarmDialog.value) {
        // Remembered without keys, so the value is computed once when the dialog enters
        // composition and then kept while it stays open, even if the alarm time changes. Closing
        // the dialog drops it, so the next opening recomputes it. coerceIn keeps it between 1
        // minute and 23 h 59 min (1439).
        val quickMinutes = remember {
            mutableIntStateOf(getMinutesUntilAlarm(alarmHour.intValue, alarmMinute.intValue).coerceIn(1, 1439))
        }
        // Split for display and recomputed on every recomposition from quickMinutes. For example,
        // 90 gives 1 h 30 min and 1439 gives 23 h 59 min.
        val quickHours = quickMinutes.intValue / 60
        val quickRestMinutes = quickMinutes.intValue % 60
        AlertDialog(
            onDismissRequest = { showQuickAlarmDialog.value = false },
            confirmButton = { QuickAlarmConfirmButton(context, accentColor, showQuickAlarmDialog, strings) },
            title = { QuickAlarmDialogTitle(strings) },
            text = {
                QuickAlarmDialogText(
                    strings, subTextColor, accentColor, accentAltColor, textColor, context, quickHours,
                    quickRestMinutes, quickMinutes, alarmHour, alarmMinute, alarmDaysMask, failsafeHour,
                    failsafeMinute, hasUnsavedChanges
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    if (showAboutDialog.value) {
        AlertDialog(
            onDismissRequest = { showAboutDialog.value = false },
            confirmButton = { AboutDialogConfirmButton(context, accentColor, showAboutDialog) },
            title = { AboutDialogTitle(strings, accentAltColor, textColor) },
            text = { AboutDialogText(strings, subTextColor, accentAltColor, textColor, context, accentColor, dangerColor) },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    // The same picker serves the daily alarm and the fail-safe, differing only in the starting
    // time, the title and the callback. Cancel only closes it. A picked time also passes the
    // fail-safe, days and unsaved-change state to onAlarmTimePicked.
    if (showAlarmTimePicker.value) {
        BlueThemedTimePickerDialog(
            alarmHour.intValue,
            alarmMinute.intValue,
            strings.dailyAlarmTitle,
            strings.closeBtn,
            strings.cancelBtn,
            accentColor,
            surfaceColor,
            accentAltColor,
            textColor,
            { showAlarmTimePicker.value = false },
            { hour, minute ->
                onAlarmTimePicked(
                    alarmHour, alarmMinute, alarmDaysMask, failsafeHour, failsafeMinute, hasUnsavedChanges,
                    showAlarmTimePicker, hour, minute
                )
            }
        )
    }

    // Mirror of the alarm picker. onFailsafeTimePicked also receives the alarm time and days mask
    // along with the fail-safe fields.
    if (showFailsafeTimePicker.value) {
        BlueThemedTimePickerDialog(
            failsafeHour.intValue,
            failsafeMinute.intValue,
            strings.failsafeTitle,
            strings.closeBtn,
            strings.cancelBtn,
            accentColor,
            surfaceColor,
            accentAltColor,
            textColor,
            { showFailsafeTimePicker.value = false },
            { hour, minute ->
                onFailsafeTimePicked(
                    failsafeHour, failsafeMinute, alarmHour, alarmMinute, alarmDaysMask, hasUnsavedChanges,
                    showFailsafeTimePicker, hour, minute
                )
            }
        )
    }

    // Dismissing goes through closeChallengeDialog with the context instead of only clearing the
    // flag, as the other dialogs do.
    if (showChallengeDialog.value) {
        AlertDialog(
            onDismissRequest = { closeChallengeDialog(context, showChallengeDialog) },
            confirmButton = { ChallengeDialogConfirmButton(context, accentColor, showChallengeDialog, strings) },
            title = { ChallengeDialogTitle(strings) },
            text = {
                ChallengeDialogText(
                    accentAltColor, context, strings, subTextColor, accentColor, challengeEnabled,
                    hasUnsavedChanges, challengeDifficulty, textColor, vibrationEnabled
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    if (showFailsafeInfoDialog.value) {
        // Remembered inside the if, so the scroll position is discarded when the dialog closes and
        // each opening starts at the top.
        val infoScroll = rememberScrollState()
        AlertDialog(
            onDismissRequest = { showFailsafeInfoDialog.value = false },
            confirmButton = { FailsafeInfoConfirmButton(context, accentColor, showFailsafeInfoDialog, strings) },
            title = { FailsafeInfoDialogTitle(strings) },
            text = { FailsafeInfoDialogText(infoScroll, accentColor, subTextColor, strings) },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    if (showSnoozeDialog.value) {
        AlertDialog(
            onDismissRequest = { showSnoozeDialog.value = false },
            confirmButton = { SnoozeDialogConfirmButton(context, accentColor, showSnoozeDialog, strings) },
            title = { SnoozeDialogTitle(strings) },
            text = {
                SnoozeDialogText(
                    strings, accentAltColor, textColor, dangerColor, context, coroutineScope, snoozeMinutes,
                    hasUnsavedChanges, snoozeCount, accentColor
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    if (showScheduleDialog.value) {
        AlertDialog(
            onDismissRequest = { showScheduleDialog.value = false },
            confirmButton = { ScheduleDialogConfirmButton(context, accentColor, showScheduleDialog, strings) },
            title = { ScheduleDialogTitle(strings) },
            text = {
                ScheduleDialogText(
                    strings, subTextColor, accentColor, accentAltColor, context, alarmDaysMask, alarmHour,
                    alarmMinute, failsafeHour, failsafeMinute, hasUnsavedChanges, textColor
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    if (showSettingsDialog.value) {
        AlertDialog(
            onDismissRequest = { showSettingsDialog.value = false },
            confirmButton = { SettingsDialogConfirmButton(context, accentColor, showSettingsDialog, strings) },
            title = { SettingsDialogTitle(strings) },
            text = {
                SettingsDialogText(
                    context, prefs, strings, subTextColor, settingsLanguage, textColor, themeMode,
                    vibrationEnabled, gradualVolume
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(backgroundColor)
        .systemBarsPadding()) {
        // Modifier order matters here. verticalScrollbar sits before verticalScroll, so it is
        // applied to the fixed viewport and not to the moving content. padding comes after
        // verticalScroll, so the padding is inside the scrolled content and scrolls with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScrollbar(scrollState, accentColor.copy(alpha = 0.85f), subTextColor.copy(alpha = 0.16f))
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = strings.appName, color = textColor, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Box {
                        // The button and DropdownMenu share this Box so the menu opens anchored to
                        // the button.
                        FilledTonalButton(
                            onClick = { openMainMenu(context, menuExpanded) },
                            modifier = Modifier.size(44.dp),
                            shape = CircleShape,
                            colors = ButtonDefaults.filledTonalButtonColors(containerColor = accentAltColor),
                            contentPadding = PaddingValues(0.dp)
                        ) { MenuButtonIcon(textColor) }
                        DropdownMenu(
                            expanded = menuExpanded.value,
                            onDismissRequest = { menuExpanded.value = false },
                            modifier = Modifier.background(surfaceColor)
                        ) {
                            MainMenuItems(
                                context, prefs, strings, accentAltColor, textColor, languageMenuExpanded,
                                vibrationEnabled, alarmDaysMask, challengeEnabled, challengeDifficulty,
                                backupSoundEnabled, menuExpanded, showChallengeDialog, showScheduleDialog,
                                showSnoozeDialog, showSettingsDialog, showAboutDialog
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Status badge
                val statusText = if (isToday) {
                    strings.statusActiveTodayBadge
                } else {
                    strings.statusActiveTomorrowBadge
                }
                // The whole badge is clickable and toggles the alarm, separately from the Switch
                // inside it. Both paths receive the full alarm and preview state. When enabled it
                // has a success tint (0.16 alpha fill, solid border). When off it uses the danger
                // colour at 0.14 alpha fill and a 0.5 alpha border.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (alarmEnabled.value) successColor.copy(alpha = 0.16f) else dangerColor.copy(alpha = 0.14f))
                        .border(1.5.dp, if (alarmEnabled.value) successColor else dangerColor.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                        .clickable {
                            toggleAlarmFromBadge(
                                alarmEnabled, context, prefs, strings, isSoundPreviewing, previewJob, previewPlayer,
                                previewRingtone, isPreviewing, ytPreviewVisible, ytPlayerVisible, hasUnsavedChanges,
                                alarmHour, alarmMinute, failsafeHour, failsafeMinute, soundTitle, youtubeVolume,
                                youtubeStartSeconds, alarmDaysMask, snoozeMinutes, snoozeCount, alarmVolume,
                                selectedSoundUri, challengeEnabled, challengeDifficulty, soundSourceType,
                                soundSourceLabel, customSoundUri, ytPreviewUrl, backupSoundEnabled, vibrationEnabled
                            )
                        }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(if (alarmEnabled.value) successColor else dangerColor))
                        Spacer(Modifier.width(10.dp))
                        // When enabled, this shows the today/tomorrow badge, a bullet and the
                        // alarm time. When off, only the off label is shown, without the time.
                        Text(
                            text = if (alarmEnabled.value) statusText + " \u2022 " + formatTimeNoLeadingZero(alarmHour.intValue, alarmMinute.intValue) else strings.statusOffBadge,
                            color = textColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    // The new checked value goes to onAlarmSwitchChanged. alarmEnabled is passed
                    // too, so the switch reflects whatever that handler leaves in it.
                    Switch(
                        checked = alarmEnabled.value,
                        onCheckedChange = { checked ->
                            onAlarmSwitchChanged(
                                context, prefs, soundTitle, strings, isSoundPreviewing, previewJob, previewPlayer,
                                previewRingtone, isPreviewing, ytPreviewVisible, ytPlayerVisible, alarmEnabled,
                                hasUnsavedChanges, youtubeVolume, youtubeStartSeconds, alarmHour, alarmMinute,
                                failsafeHour, failsafeMinute, alarmDaysMask, snoozeMinutes, snoozeCount, alarmVolume,
                                selectedSoundUri, challengeEnabled, challengeDifficulty, soundSourceType,
                                soundSourceLabel, customSoundUri, ytPreviewUrl, backupSoundEnabled, vibrationEnabled,
                                checked
                            )
                        }
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // The permission warning card is shown while either permission is missing, and it
            // disappears only once both are granted.
            if (!(exactAlarmPermissionGranted.value && notificationPermissionGranted.value)) {
                Card(
                    modifier = Modifier.fillMaxWidth().border(2.dp, dangerColor, RoundedCornerShape(24.dp)),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceColor)
                ) {
                    PermissionsCardContent(
                        strings, dangerColor, textColor, context, subTextColor, accentColor,
                        exactAlarmPermissionGranted, notificationPermissionGranted
                    )
                }
                Spacer(Modifier.height(16.dp))
            }
            // When the alarm is off, the border is 0 dp and transparent, so the card lines up with
            // the borderless cards below.
            Card(
                modifier = Modifier.fillMaxWidth().border(
                    if (alarmEnabled.value) 2.dp else 0.dp,
                    if (alarmEnabled.value) accentColor.copy(alpha = 0.6f) else Color.Transparent,
                    RoundedCornerShape(24.dp)
                ),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                AlarmTimeCardContent(
                    strings, subTextColor, textColor, accentColor, context, accentAltColor, alarmHour, alarmMinute,
                    alarmDaysMask, failsafeHour, failsafeMinute, hasUnsavedChanges, showAlarmTimePicker,
                    alarmEnabled, showQuickAlarmDialog, timeFormatStyle, vibrationEnabled
                )
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                VolumeCardContent(strings, subTextColor, accentAltColor, context, textColor, alarmVolume, hasUnsavedChanges, accentColor)
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                YoutubeCardContent(
                    strings, dangerColor, accentAltColor, context, coroutineScope, prefs, textColor, accentColor,
                    youtubeVolume, infoDialog, hasUnsavedChanges, youtubeStartSeconds, soundSourceType,
                    soundSourceLabel, selectedSoundUri, isPreviewing, previewPlayer, previewRingtone,
                    isSoundPreviewing, previewJob, ytPreviewVisible, ytPlayerVisible, ytPreviewUrl, customSoundUri,
                    youtubeVideoId, youtubeSearchResults, youtubeTitle, surfaceColor
                )
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                FailsafeCardContent(
                    textColor, dangerColor, context, strings, accentColor, accentAltColor, showFailsafeInfoDialog,
                    failsafeHour, failsafeMinute, alarmHour, alarmMinute, alarmDaysMask, hasUnsavedChanges,
                    showFailsafeTimePicker, showScheduleDialog, vibrationEnabled, showSnoozeDialog, snoozeMinutes,
                    snoozeCount
                )
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                AlarmSoundCardContent(
                    strings, context, soundPickerLauncher, accentAltColor, subTextColor, coroutineScope, accentColor,
                    prefs, textColor, isPreviewing, ytPreviewVisible, ytPlayerVisible, isSoundPreviewing, previewJob,
                    previewPlayer, previewRingtone, soundSourceType, hasUnsavedChanges, selectedSoundUri,
                    youtubeVolume, youtubeStartSeconds, soundSourceLabel, ytPreviewUrl, customSoundUri,
                    youtubeVideoId, youtubeSearchResults, youtubeTitle, vibrationEnabled
                )
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                BackupCardContent(
                    subTextColor, strings, dangerColor, accentColor, accentAltColor, context, vibrationEnabled,
                    infoDialog, backupSoundEnabled, hasUnsavedChanges, textColor
                )
            }
            Spacer(Modifier.height(24.dp))

            // The save label has three states, each followed by the alarm time in parentheses. Off
            // gives "save and turn on". On with unsaved edits gives "save changes". On and saved
            // gives the today/tomorrow active text.
            val timeText = formatTimeNoLeadingZero(alarmHour.intValue, alarmMinute.intValue)
            val activeText = if (isToday) strings.btnAlarmIsActiveToday else strings.btnAlarmIsActiveTomorrow
            val saveText = if (!alarmEnabled.value) {
                strings.btnSaveAndTurnOn + " (" + timeText + ")"
            } else if (hasUnsavedChanges.value) {
                strings.btnSaveModifiedChanges + " (" + timeText + ")"
            } else {
                activeText + " (" + timeText + ")"
            }
            // The thick success-coloured border appears only when the alarm is on with no unsaved
            // changes. Otherwise a thin faded border signals that saving still has an effect.
            Button(
                onClick = {
                    saveAndEnableAlarm(
                        context, prefs, soundTitle, strings, isSoundPreviewing, previewJob, previewPlayer,
                        previewRingtone, isPreviewing, ytPreviewVisible, ytPlayerVisible, alarmEnabled,
                        hasUnsavedChanges, youtubeVolume, youtubeStartSeconds, alarmHour, alarmMinute, failsafeHour,
                        failsafeMinute, alarmDaysMask, snoozeMinutes, snoozeCount, alarmVolume, selectedSoundUri,
                        challengeEnabled, challengeDifficulty, soundSourceType, soundSourceLabel, customSoundUri,
                        ytPreviewUrl, backupSoundEnabled, vibrationEnabled
                    )
                },
                modifier = Modifier.fillMaxWidth().height(62.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentColor, contentColor = contentColorForBg(accentColor)),
                border = BorderStroke(
                    if (alarmEnabled.value && !hasUnsavedChanges.value) 2.5.dp else 1.dp,
                    if (!alarmEnabled.value || hasUnsavedChanges.value) textColor.copy(alpha = 0.25f) else successColor
                )
            ) { Text(text = saveText, fontWeight = FontWeight.ExtraBold) }
            Spacer(Modifier.height(14.dp))
            // This button stays clickable when the alarm is already off. Only its colours change:
            // danger when on, muted when off.
            Button(
                onClick = {
                    turnOffAlarm(
                        context, prefs, strings, isSoundPreviewing, previewJob, previewPlayer, previewRingtone,
                        isPreviewing, ytPreviewVisible, ytPlayerVisible, alarmEnabled, hasUnsavedChanges,
                        alarmHour, alarmMinute, failsafeHour, failsafeMinute
                    )
                },
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (alarmEnabled.value) dangerColor else accentAltColor,
                    contentColor = if (alarmEnabled.value) contentColorForBg(dangerColor) else subTextColor
                ),
                border = BorderStroke(
                    2.dp,
                    if (alarmEnabled.value) textColor.copy(alpha = 0.25f) else subTextColor.copy(alpha = 0.35f)
                )
            ) { TurnOffButtonLabel(strings, alarmEnabled) }
            Spacer(Modifier.height(24.dp))
        }
    } // Box
}
