/*
 * Runs the app's single setup screen for a daily alarm with a later failsafe time, together with
 * the sound, vibration, scheduling and link-resolving helpers that screen calls. MainActivity
 * passes text shared into the app to AlarmSetupScreen, which loads each setting from the
 * budik_prefs preferences into remembered state holders and hands those holders down to the cards,
 * dialogs and click handlers of AlarmSetupScreenContent. Most edits only change the holders and
 * set hasUnsavedChanges; saveAndEnableAlarmNow writes them back and arms AlarmScheduler, while
 * deactivateAlarmNow turns the alarm off, and both first stop any preview. All previews share one
 * set of jobs, a MediaPlayer, a key and three playing flags, which stopPreview clears together;
 * YouTube and Spotify previews sound through a hidden WebView that stays composed only while its
 * flag and link are set. Lifecycle and broadcast effects refresh permissions, re-arm the saved
 * alarm and stop previews when the screen goes to the background.
 */
package sk.rensavio.budikprespacov

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.media.audiofx.LoudnessEnhancer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale
import kotlin.collections.chunked
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the whole setup UI. Its only state of its own is the text most recently shared into it,
 * which AlarmSetupScreen receives as a MutableState, so a later share can change what the screen
 * does without setContent being called a second time.
 */
class MainActivity : ComponentActivity() {
    // A Spotify or YouTube link shared into the app (ACTION_SEND text) becomes the alarm sound.
    private val sharedLink = mutableStateOf<String?>(null)

    /**
     * Reads any share that started the activity before composing, so the first run of the
     * LaunchedEffect in AlarmSetupScreen already sees the link and applies it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An ordinary launch yields null here, and the LaunchedEffect keyed on this value then
        // does nothing.
        sharedLink.value = sharedTextOf(intent)
        // The same MutableState instance is handed to the composition, so later writes from
        // onNewIntent reach it and restart the effect keyed on it.
        setContent { AlarmSetupScreen(sharedLink) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Overwrites the previous value, with null when the new intent is not a share. An
        // identical text leaves the state equal, so the LaunchedEffect keyed on it does not run a
        // second time for a repeated share.
        sharedLink.value = sharedTextOf(intent)
    }

    /**
     * Only ACTION_SEND counts. The text extra may itself be null when the share carries no text,
     * and the screen treats that exactly like no share at all.
     */
    private fun sharedTextOf(intent: Intent?): String? =
        if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT) else null
}

/**
 * Owns every piece of screen state as remembered holders initialised from the preferences, wires
 * up the file picker, share, lifecycle and broadcast effects, derives the colour set from light
 * mode and the palette keys, and hands everything to AlarmSetupScreenContent inside a
 * MaterialTheme. The holders use remember, not rememberSaveable, so when the activity is recreated
 * they are read again from the preferences and unsaved edits are lost.
 */
@Composable
fun AlarmSetupScreen(sharedLink: MutableState<String?>) {
    val context = LocalContext.current
    // The file name must match the one opened in lifecycleEffect and saveSnoozeMinutes, since all
    // of them read and write the same keys. remember keeps one SharedPreferences reference for the
    // life of this composition.
    val prefs = remember { context.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Either SK or EN. resolveInitialLanguage returns a language the user chose in the menu when
    // one is stored, otherwise it goes by the system language.
    val lang = remember { mutableStateOf(resolveInitialLanguage(prefs)) }
    val lightMode = remember { mutableStateOf(prefs.getBoolean("light_mode", false)) }
    // Both hold keys of AppColorPalette. getPaletteColor falls back to BLUE for the primary and to
    // RED for the secondary when a stored key is not in the list.
    val primaryColorKey = remember { mutableStateOf(prefs.getString("primary_color", "BLUE") ?: "BLUE") }
    val secondaryColorKey = remember { mutableStateOf(prefs.getString("secondary_color", "RED") ?: "RED") }
    // When true, picking a primary colour also replaces the secondary with that colour's
    // recommended partner from the palette.
    val autoComplement = remember { mutableStateOf(prefs.getBoolean("auto_comp", true)) }
    // Mirrors the saved is_enabled flag; it only becomes true through saveAndEnableAlarmNow and
    // false through deactivateAlarmNow, both reached from the badge, the switch and the two bottom
    // buttons.
    val alarmEnabled = remember { mutableStateOf(prefs.getBoolean("is_enabled", false)) }
    // Starts false because the holders were just loaded from the saved values. Any edit sets it,
    // and a save or a deactivation clears it again; it drives the save button label and border.
    val hasUnsavedChanges = remember { mutableStateOf(false) }
    // The default of 7:00 with the default 30-minute offset gives a 7:30 failsafe, which equals
    // the failsafe defaults below, so a fresh install starts with the three values consistent.
    val alarmHour = remember { mutableIntStateOf(prefs.getInt("alarm_hour", 7)) }
    val alarmMinute = remember { mutableIntStateOf(prefs.getInt("alarm_min", 0)) }
    // Minutes the failsafe lies after the alarm. It is kept in step with the failsafe hour and
    // minute by recalculateFailsafeFromOffset when the alarm or offset moves, and by
    // syncOffsetFromFailsafeTime when the failsafe moves.
    val failsafeOffset = remember { mutableIntStateOf(prefs.getInt("failsafe_offset_min_v2", 30)) }
    val failsafeHour = remember { mutableIntStateOf(prefs.getInt("failsafe_hour", 7)) }
    val failsafeMinute = remember { mutableIntStateOf(prefs.getInt("failsafe_min", 30)) }
    // Beep pattern number 1 to 5 as listed in the failsafe options; playEmergencyBeepOnce plays
    // any other number like pattern 5.
    val failsafeSoundType = remember { mutableIntStateOf(prefs.getInt("failsafe_sound_type_v2", 1)) }
    // Percent from 10 to 100, the range enforced by the dialog slider and by
    // AlarmSetupScreenUpdateFailsafeBeepVolumeAndPreview.
    val failsafeVolume = remember { mutableIntStateOf(prefs.getInt("failsafe_volume_v3", 70)) }
    // Snooze length in minutes. Unlike most settings it is written to the preferences at once by
    // saveSnoozeMinutes, and again on save.
    val snoozeMinutes = remember { mutableIntStateOf(prefs.getInt("snooze_min", 5)) }
    // Alarm loudness as a percent of the alarm stream, kept within 10 to 100 by
    // updateAlarmVolumeAndPreview; the save path stores it and applies it to the system alarm
    // stream.
    val alarmVolume = remember { mutableIntStateOf(prefs.getInt("alarm_volume_v3", 70)) }
    // Holds a stream index, not a percent: at first the current alarm-stream volume, later the
    // index last written by applySystemAlarmStreamVolume.
    val systemAlarmVolume = remember { mutableIntStateOf((context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_ALARM)) }
    // When on, previews started from the volume card's gradual switch rise from near silence
    // instead of starting at full level; the flag itself is saved with the other settings.
    val gradualVolume = remember { mutableStateOf(prefs.getBoolean("gradual_volume_enabled", true)) }
    val vibrationEnabled = remember { mutableStateOf(prefs.getBoolean("vibration_enabled", true)) }
    // Percent from 5 to 100; buildScaledVibrationWaveform turns it into pulse length and amplitude
    // for previews and for the alarm.
    val vibrationStrength = remember { mutableIntStateOf(prefs.getInt("vibration_strength_v2", 50)) }
    // One of DEFAULT_1, DEFAULT_2, DEFAULT_3, LOCAL, SPOTIFY or YOUTUBE. The sound card and the
    // preview functions compare these strings literally, so an unknown stored value selects no
    // radio button and previews as the system sound.
    val soundSource = remember { mutableStateOf(prefs.getString("sound_source", "DEFAULT_1") ?: "DEFAULT_1") }
    // The local sound is kept as a URI string; empty means none was picked yet, and previews of
    // LOCAL then fall back to the system alarm sound.
    val localUri = remember { mutableStateOf(prefs.getString("saved_local_uri", "") ?: "") }
    // The Spotify and YouTube links are kept separately, so switching the source between the two
    // does not lose the other link.
    val spotifyUrl = remember { mutableStateOf(prefs.getString("saved_spotify_url", "") ?: "") }
    val youtubeUrl = remember { mutableStateOf(prefs.getString("saved_youtube_url", "") ?: "") }
    // Rebuilt on every recomposition because several texts embed the current offset and vibration
    // values; nothing here is cached between runs.
    val strings = getStrings(lang.value, failsafeOffset.intValue, vibrationEnabled.value, vibrationStrength.intValue)
    // Read once: a stored reason wins, otherwise the default text of the starting language.
    // languageButtonPressed later swaps the default for the other language's default while the
    // user has not changed it.
    val wakeReason = remember { mutableStateOf(prefs.getString("wake_up_reason_text", null) ?: strings.wakeReasonDefaultText) }
    // Timer job that ends the current preview. Every preview start cancels or replaces it, so at
    // most one automatic stop is pending.
    val volumePreviewJob = remember { mutableStateOf<Job?>(null) }
    // Ramp coroutine of a gradual preview; stopPreview cancels it together with the stop timer.
    val gradualPreviewJob = remember { mutableStateOf<Job?>(null) }
    // The MediaPlayer of a local or built-in preview; stopPreview stops and releases it and sets
    // the holder back to null.
    val previewPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // Identifies what is playing, as the sound key and local URI joined by a bar, or SPOTIFY and
    // the link. A request with the same key refreshes the running preview instead of restarting
    // it.
    val activePreviewKey = remember { mutableStateOf<String?>(null) }
    // True while any preview counts as playing, external ones included; together with the two
    // flags below it decides whether the sound card header shows the stop button.
    val isPlayingPreview = remember { mutableStateOf(false) }
    // The YouTube and Spotify flags each keep one hidden WebView player composed in
    // AlarmSetupScreenContent; clearing a flag removes its player.
    val isPlayingYoutubePreview = remember { mutableStateOf(false) }
    val isPlayingSpotifyPreview = remember { mutableStateOf(false) }
    // True while a Spotify link is being resolved in the background; the sound card shows a
    // loading line while it is set.
    val spotifyStatus = remember { mutableStateOf(false) }
    // Title text and YouTube video id found for the current Spotify link. The hidden Spotify
    // player loads the video when an id is known and a title search otherwise.
    val spotifyTrack = remember { mutableStateOf("") }
    val spotifyYtId = remember { mutableStateOf("") }
    // Link the hidden YouTube player loads, set by startYoutubePreviewInSetup and compared there
    // to detect a refresh of the same link.
    val ytPreviewUrl = remember { mutableStateOf("") }
    // Menu and dialog visibility flags; each dialog in AlarmSetupScreenContent is composed only
    // while its flag is true.
    val menuExpanded = remember { mutableStateOf(false) }
    val showAlarmTimePicker = remember { mutableStateOf(false) }
    val showFailsafeTimePicker = remember { mutableStateOf(false) }
    val showSleepDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    val showFailsafeInfoDialog = remember { mutableStateOf(false) }
    val showOffsetDialog = remember { mutableStateOf(false) }
    val showFailsafeSoundDialog = remember { mutableStateOf(false) }
    val showVibrationDialog = remember { mutableStateOf(false) }
    val showColorDialog = remember { mutableStateOf(false) }
    // A (title, text) pair shown by the generic info dialog; null hides it.
    val infoDialog = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Read once here and refreshed on every resume and by the refresh button, so a grant made in
    // system settings shows up after returning to the app.
    val overlayGranted = remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    // Starts true so that below Android 12, where no check ever runs, the exact-alarm part of the
    // permission card stays hidden.
    val exactAlarmGranted = remember { mutableStateOf(true) }
    // Counter bumped on every resume and by the minute-tick receiver; reading it makes the today
    // or tomorrow badge recompute with the current time.
    val timeCheckTick = remember { mutableIntStateOf(0) }
    // OpenDocument returns the picked URI, or null when the user backs out; onLocalUriPicked
    // ignores null and leaves the current sound unchanged.
    val soundPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onLocalUriPicked(
            context, localUri, soundSource, hasUnsavedChanges, scope, ytPreviewUrl, alarmVolume, systemAlarmVolume,
            isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview,
            isPlayingSpotifyPreview, uri
        )
    }
    // Keyed on the shared text, so each new share is applied once. applySharedSoundLink only
    // changes the source, the link and the unsaved flag; it starts no preview.
    LaunchedEffect(sharedLink.value) {
        sharedLink.value?.let { applySharedSoundLink(it, soundSource, spotifyUrl, youtubeUrl, hasUnsavedChanges) }
    }
    // The last two preview flags passed here are the YouTube and Spotify flags; lifecycleEffect
    // hands them on to stopPreview under its own parameter names.
    lifecycleEffect(
        LocalLifecycleOwner.current, context, timeCheckTick, overlayGranted, exactAlarmGranted, alarmEnabled,
        volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview,
        isPlayingYoutubePreview, isPlayingSpotifyPreview
    )
    // alarmVolume goes in as the level TimeChangeReceiver may write, while systemAlarmVolume and
    // timeCheckTick go to the setup receiver registered in the same effect.
    timeChangeEffect(context, prefs, systemAlarmVolume, timeCheckTick, alarmVolume)
    // The primary drives the theme, the main buttons and the sliders; the secondary becomes
    // dangerColor for the failsafe card, the off badge and the deactivate button.
    val primary = getPaletteColor(primaryColorKey.value).color
    val secondary = getPaletteColor(secondaryColorKey.value, "RED").color
    // Background, surface, text and alternate accent come from fixed light and dark sets; only the
    // primary and secondary follow the palette.
    val backgroundColor = if (lightMode.value) Color(0xFFF1F5F9) else Color(0xFF0B0F17)
    val surfaceColor = if (lightMode.value) Color.White else Color(0xFF161B26)
    val textColor = if (lightMode.value) Color(0xFF0B0F17) else Color(0xFFF8FAFC)
    val subTextColor = if (lightMode.value) Color(0xFF475569) else Color(0xFF94A3B8)
    val accentAltColor = if (lightMode.value) Color(0xFFE2E8F0) else Color(0xFF232B3A)
    // Read so that each clock tick seen by the time receiver recomputes today/tomorrow.
    val isToday = timeCheckTick.intValue >= 0 && isAlarmStillToday(alarmHour.intValue, alarmMinute.intValue)
    // Text fields and controls take their colours from the scheme: light or dark, in the chosen primary.
    val colorScheme = if (lightMode.value) lightColorScheme(primary = primary) else darkColorScheme(primary = primary)
    // The hard-coded green is the success colour of the enabled badge and of the saved button's
    // border. The scroll state for the main column is remembered here, at the call.
    MaterialTheme(colorScheme = colorScheme) { AlarmSetupScreenContent(
        surfaceColor, textColor, strings, primary, accentAltColor, context, backgroundColor, isPlayingYoutubePreview,
        youtubeUrl, isPlayingPreview, spotifyYtId, spotifyTrack, isPlayingSpotifyPreview, scope, gradualVolume,
        alarmVolume, systemAlarmVolume, localUri, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob,
        infoDialog, subTextColor, showSleepDialog, alarmHour, alarmMinute, failsafeOffset, failsafeHour, failsafeMinute,
        hasUnsavedChanges, showAboutDialog, secondary, showAlarmTimePicker, showFailsafeTimePicker, showVibrationDialog,
        vibrationEnabled, vibrationStrength, lang, showFailsafeInfoDialog, showFailsafeSoundDialog, failsafeSoundType,
        failsafeVolume, showOffsetDialog, showColorDialog, prefs, autoComplement, primaryColorKey, secondaryColorKey,
        rememberScrollState(), isToday, Color(0xFF22C55E), sharedLink.value, menuExpanded, lightMode, wakeReason,
        alarmEnabled, snoozeMinutes, soundSource, spotifyUrl, exactAlarmGranted, overlayGranted, spotifyStatus,
        soundPickerLauncher, ytPreviewUrl
    ) }
}

/**
 * Gives short tactile feedback for taps and control changes. The light tick is used where events
 * arrive in quick streams, such as slider drags, ring drags and time-picker scrolling; the
 * stronger click marks single taps.
 */
fun performUiHaptic(context: Context, isLightTick: Boolean = false) {
    try {
        val vibrator = getSystemVibrator(context)
        if (vibrator != null && vibrator.hasVibrator()) {
            // Predefined tick and click effects exist from Android 10; earlier versions get a
            // one-shot pulse of similar strength instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val effectId = if (isLightTick) VibrationEffect.EFFECT_TICK else VibrationEffect.EFFECT_CLICK
                vibrator.vibrate(VibrationEffect.createPredefined(effectId))
            } else {
                // 10 ms at amplitude 60 stands in for a tick and 20 ms at 120 for a click, on the
                // 1 to 255 amplitude scale.
                @Suppress("DEPRECATION")
                val duration = if (isLightTick) 10L else 20L
                val amplitude = if (isLightTick) 60 else 120
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))
            }
        }
    } catch (e: Exception) {
        // Catch safely for any OS vibrator issues
    }
}

/**
 * Builds a two-pulse pattern whose timings alternate off and on, starting with an off segment;
 * repeatIndex -1 plays it once and 0 loops it from the start. Example at 50 %: intensity 0.5^2.2 ·
 * 253 + 2 ≈ 57 and pulses of 35 + 25 · 1.8 = 80 ms, so the timings are 0, 80, 95, 80 and 450 ms.
 */
fun buildScaledVibrationWaveform(strengthPercent: Int, repeatIndex: Int): VibrationEffect {
    // A 2.2 power curve keeps low strengths gentle: 5 % gives about 2 and 100 % gives 255. The
    // input is clamped to 5..100 only here; the tier choice below uses the raw value.
    val baseIntensity = (Math.pow((strengthPercent.coerceIn(5, 100) / 100.0), 2.2) * 253.0 + 2.0).roundToInt().coerceIn(2, 255)
    return when {
        // Up to 25 %: pulses grow from 14 ms by 0.8 ms per percent above 5, reaching 30 ms at 25
        // %, with the longest gaps.
        strengthPercent <= 25 -> {
            val pulseDuration = (14.0 + (strengthPercent - 5).coerceAtLeast(0) * 0.8).toLong()
            // Timings and amplitudes line up index by index: off, pulse, short gap, pulse, long
            // pause, with zero amplitude in the gaps.
            VibrationEffect.createWaveform(
                longArrayOf(0, pulseDuration, 110L, pulseDuration, 500L),
                intArrayOf(0, baseIntensity, 0, baseIntensity, 0),
                repeatIndex
            )
        }
        // 26 to 55 %: 35 ms plus 1.8 ms per percent above 25, so 89 ms at 55 %.
        strengthPercent <= 55 -> {
            val pulseDuration = (35.0 + (strengthPercent - 25) * 1.8).toLong()
            VibrationEffect.createWaveform(
                longArrayOf(0, pulseDuration, 95L, pulseDuration, 450L),
                intArrayOf(0, baseIntensity, 0, baseIntensity, 0),
                repeatIndex
            )
        }
        // 56 to 80 %: 110 ms plus 4 ms per percent above 55, so 210 ms at 80 %, with shorter
        // pauses.
        strengthPercent <= 80 -> {
            val pulseDuration = (110.0 + (strengthPercent - 55) * 4.0).toLong()
            VibrationEffect.createWaveform(
                longArrayOf(0, pulseDuration, 85L, pulseDuration, 420L),
                intArrayOf(0, baseIntensity, 0, baseIntensity, 0),
                repeatIndex
            )
        }
        else -> {
            // Above 80 %: 240 ms plus 9 ms per percent above 80, reaching 420 ms at 100 %, with
            // the shortest gaps and pauses.
            val pulseDuration = (240.0 + (strengthPercent - 80) * 9.0).toLong()
            VibrationEffect.createWaveform(
                longArrayOf(0, pulseDuration, 70L, pulseDuration, 350L),
                intArrayOf(0, baseIntensity, 0, baseIntensity, 0),
                repeatIndex
            )
        }
    }
}

/**
 * Plays the pattern once so the user feels the chosen strength. Any exception from the vibrator
 * service is swallowed, leaving the preview silent.
 */
fun previewAlarmVibration(context: Context, strengthPercent: Int) {
    try {
        val vibrator = getSystemVibrator(context)
        if (vibrator != null && vibrator.hasVibrator()) {
            // Cancelling first stops a looping or earlier preview, so two patterns never overlap.
            vibrator.cancel()
            // Repeat index -1 runs the pattern once and then stops on its own.
            vibrator.vibrate(buildScaledVibrationWaveform(strengthPercent, -1))
        }
    } catch (e: Exception) {}
}

/**
 * Loops the pattern until stopAlarmVibration cancels it; cancelling first replaces any vibration
 * already running.
 */
fun startContinuousAlarmVibration(context: Context, strengthPercent: Int) {
    try {
        val vibrator = getSystemVibrator(context)
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel()
            // Repeat index 0 restarts the whole pattern after its last pause.
            vibrator.vibrate(buildScaledVibrationWaveform(strengthPercent, 0))
        }
    } catch (e: Exception) {}
}

/**
 * Cancels whatever the vibrator is playing for this app, previews and loops alike; with no
 * vibrator there is nothing to do.
 */
fun stopAlarmVibration(context: Context) {
    try {
        val vibrator = getSystemVibrator(context)
        vibrator?.cancel()
    } catch (e: Exception) {}
}

/**
 * Returns a playable URI for the two synthesised sounds, writing a 2.4 s mono 16-bit WAV into the
 * cache on first use. Any key other than DEFAULT_2 produces the pip sound, and on any failure the
 * system default alarm URI is returned instead.
 */
fun getOrCreateSynthesizedAlarmUri(context: Context, typeKey: String): Uri {
    // The file name doubles as the cache key, so a change to the synthesis only takes effect under
    // a new name or after the cache is cleared.
    val fileName = if (typeKey == "DEFAULT_2") "gentle_morning_melody.wav" else "brisk_digital_alarm.wav"
    val outFile = File(context.cacheDir, fileName)
    
    // A file over 1000 bytes is taken as finished; a complete file has 44 header bytes plus
    // 105,840 sample bytes.
    if (outFile.exists() && outFile.length() > 1000) {
        return Uri.fromFile(outFile)
    }

    try {
        // 22050 Hz for 2.4 s gives 52,920 samples, each later written as two bytes.
        val sampleRate = 22050
        val durationSec = 2.4
        val samplesCount = (sampleRate * durationSec).toInt()
        val pcmData = ShortArray(samplesCount)

        for (i in 0 until samplesCount) {
            val t = i.toDouble() / sampleRate
            // The melody branch: four notes of 0.45 s each, then silence from 1.8 s to the end of
            // the file.
            val sampleVal = if (typeKey == "DEFAULT_2") {
                // Gentle Morning Melody: simple and uplifting C major grid tone (C5, E5, G5, C6)
                val beatIdx = (t / 0.45).toInt().coerceIn(0, 4)
                // Time within the current note, which restarts the attack and decay envelope for
                // every note.
                val baseTime = t - beatIdx * 0.45
                // Index 4 covers every t from 1.8 s on, because the quotient is clamped to 4, and
                // it maps to the silent 0.0 case.
                val frequency = when (beatIdx) {
                    0 -> 523.25
                    1 -> 659.25
                    2 -> 783.99
                    3 -> 1046.50
                    else -> 0.0
                }
                if (frequency == 0.0 || baseTime < 0) {
                    0.0
                } else {
                    // Exponential decay down to about 13 % by the end of a 0.45 s note, since
                    // e^-2.025 ≈ 0.13.
                    val decay = exp(-baseTime * 4.5)
                    // A 15 ms linear fade-in avoids a click at the start of each note.
                    val attack = if (baseTime < 0.015) baseTime / 0.015 else 1.0
                    (sin(2.0 * PI * frequency * baseTime) * 0.75 + sin(2.0 * PI * 2.0 * frequency * baseTime) * 0.25) * (decay * attack)
                }
            } else {
                // Brisk Digital Alarm: four fast pips in every 1.2 s cycle
                val cyclePos = t % 1.2
                // Four pips per cycle of 90, 90, 90 and 120 ms with 50 ms gaps, then about 0.66 s
                // of silence; the 2.4 s file holds two cycles.
                val isPip = (cyclePos in 0.0..0.09) || (cyclePos in 0.14..0.23) || (cyclePos in 0.28..0.37) || (cyclePos in 0.42..0.54)
                if (isPip) {
                    val omega1 = 6575.353423963437 // 2π · 1046.5 Hz
                    val omega2 = 19726.06027189031 // 2π · 3139.5 Hz
                    (sin(omega1 * t) * 0.8 + sin(omega2 * t) * 0.2)
                } else 0.0
            }
            // Scaling to 85 % of the 16-bit range leaves headroom; both voices of either sound sum
            // to at most 1.0 before scaling.
            pcmData[i] = (sampleVal * Short.MAX_VALUE * 0.85).toInt().toShort()
        }

        // Compile custom WAV file header
        val bitsPerSample = 16
        // Mono 16-bit audio means two bytes per sample, which gives the byte rate and block align
        // below.
        val channels = 1
        val dataLen = samplesCount * 2
        // The RIFF size counts everything after its own 8-byte preamble: 36 more header bytes plus
        // the sample data, 105,876 bytes here.
        val wavLen = 36 + dataLen

        // WAV fields are little-endian, hence the explicit byte order on both buffers.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        header.putInt(wavLen)
        header.put("WAVE".toByteArray())
        header.put("fmt ".toByteArray())
        header.putInt(16) // chunk size
        header.putShort(1) // PCM mode
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(sampleRate * channels * bitsPerSample / 8) // byte rate
        header.putShort((channels * bitsPerSample / 8).toShort()) // block align
        header.putShort(bitsPerSample.toShort())
        header.put("data".toByteArray())
        header.putInt(dataLen)

        // use closes the stream even when a write throws; the catch then returns the system
        // default URI, and the partial file fails the size check only if it stayed under 1000
        // bytes.
        FileOutputStream(outFile).use { fos ->
            fos.write(header.array())
            // One buffer for all samples, 105,840 bytes, written in a single call after the
            // header.
            val dataBuf = ByteBuffer.allocate(dataLen).order(ByteOrder.LITTLE_ENDIAN)
            for (s in pcmData) {
                dataBuf.putShort(s)
            }
            fos.write(dataBuf.array())
        }

        // A file URI in the app's cache, which playSoundPreview opens through
        // MediaPlayer.setDataSource.
        return Uri.fromFile(outFile)
    } catch (e: Exception) {
        // The system default alarm keeps previews audible when the cache file cannot be written.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }
}

/**
 * True when the alarm's hour and minute come later than the current hour and minute. Example:
 * alarm 7:00 at 6:59 gives 420 > 419, true; at 7:00 itself it is false, so the badge already says
 * tomorrow.
 */
fun isAlarmStillToday(alarmHour: Int, alarmMin: Int): Boolean {
    val now = Calendar.getInstance()
    val alarmTotalMins = alarmHour * 60 + alarmMin
    val currentTotalMins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    // Seconds are ignored on both sides, so the answer flips exactly when the clock reaches the
    // alarm minute.
    return alarmTotalMins > currentTotalMins
}

/**
 * Formats the time snoozeMinutes from now. Example: 23:58 plus 5 gives 0:03, as Calendar rolls the
 * day over.
 */
fun getNextSnoozeFormattedTime(snoozeMinutes: Int): String {
    val cal = Calendar.getInstance()
    cal.add(Calendar.MINUTE, snoozeMinutes)
    return formatTimeNoLeadingZero(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
}

/**
 * Minutes from now to the next occurrence of the alarm time, rounded up, so a few seconds left
 * still count as one minute.
 */
fun getMinutesUntilAlarm(alarmHour: Int, alarmMin: Int): Int {
    val now = Calendar.getInstance()
    val alarm = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, alarmHour)
        set(Calendar.MINUTE, alarmMin)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // An alarm time equal to now or earlier counts as passed and moves to the next day; exactly at
    // the alarm time this gives 1440 minutes, which the clamp below lowers.
    if (!alarm.after(now)) {
        alarm.add(Calendar.DAY_OF_YEAR, 1)
    }
    // Example: at 6:58:30 for a 7:00 alarm the gap is 90,000 ms, and (90,000 + 59,999) / 60,000 =
    // 2 minutes.
    val diffMs = alarm.timeInMillis - now.timeInMillis
    val diffMins = (diffMs + 59_999L) / 60_000L  // ceil – vždy aspoň 1 min
    // Clamped to 1..1439 so the labels never show zero minutes or a full day.
    return diffMins.toInt().coerceIn(1, 24 * 60 - 1)
}

/**
 * Splits the minutes into hours and rest and drops a zero part. Example: 125 gives 2 h and 5 min,
 * 120 gives 2 h only. Non-breaking spaces keep numbers on the same line as their units.
 */
fun formatAlarmStartsInLabel(totalMinutes: Int, lang: String): String {
    val total = totalMinutes.coerceIn(1, 24 * 60 - 1)
    val h = total / 60
    val m = total % 60
    // Any language other than EN gets the Slovak text.
    return if (lang == "EN") {
        when {
            h > 0 && m > 0 -> "Alarm will ring in ${h}\u00A0h and ${m}\u00A0min"
            h > 0         -> "Alarm will ring in ${h}\u00A0h"
            else          -> "Alarm will ring in ${m}\u00A0min"
        }
    } else {
        when {
            h > 0 && m > 0 -> "Budík začne zvoniť o ${h}\u00A0h a ${m}\u00A0min"
            h > 0          -> "Budík začne zvoniť o ${h}\u00A0h"
            else           -> "Budík začne zvoniť o ${m}\u00A0min"
        }
    }
}

/**
 * Returns the 11-character video id from the short-link, watch, shorts or embed form, tried in
 * that order, or null. Matches are not anchored, so any parameters after the id are ignored and
 * the first valid id after a marker wins.
 */
fun extractYouTubeVideoId(url: String): String? {
    // youtu.be/VIDEO_ID
    val browserRegex1 = "youtu\\.be/([a-zA-Z0-9_-]{11})"
    val match1 = Regex(browserRegex1).find(url)
    if (match1 != null) return match1.groupValues[1]

    // ...?v=VIDEO_ID alebo &v=VIDEO_ID
    val browserRegex2 = "v=([a-zA-Z0-9_-]{11})"
    // Matches v= anywhere, including after ? or & in a query string.
    val match2 = Regex(browserRegex2).find(url)
    if (match2 != null) return match2.groupValues[1]

    // /shorts/VIDEO_ID
    val browserRegex3 = "shorts/([a-zA-Z0-9_-]{11})"
    val match3 = Regex(browserRegex3).find(url)
    if (match3 != null) return match3.groupValues[1]

    // /embed/VIDEO_ID
    val browserRegex4 = "embed/([a-zA-Z0-9_-]{11})"
    val match4 = Regex(browserRegex4).find(url)
    if (match4 != null) return match4.groupValues[1]

    // Null tells callers the text is not a YouTube video link; sharedSoundLink and the YouTube
    // source selection both rely on this.
    return null
}

/**
 * Two-line toast text after saving: the alarm time, then the time left, with the same rounding and
 * range as getMinutesUntilAlarm.
 */
fun calculateTimeUntilAlarmText(hour: Int, min: Int, lang: String): String {
    val totalMinutes = getMinutesUntilAlarm(hour, min)
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    val timeStr = formatTimeNoLeadingZero(hour, min)
    return if (lang == "EN") {
        when {
            h > 0 && m > 0 -> "Alarm set for $timeStr\nRings in ${h}\u00A0h and ${m}\u00A0min"
            h > 0         -> "Alarm set for $timeStr\nRings in ${h}\u00A0h"
            else          -> "Alarm set for $timeStr\nRings in ${m}\u00A0min"
        }
    } else {
        when {
            h > 0 && m > 0 -> "Budík nastavený na $timeStr\nZazvoní o ${h}\u00A0hod a ${m}\u00A0min"
            h > 0         -> "Budík nastavený na $timeStr\nZazvoní o ${h}\u00A0hod"
            else          -> "Budík nastavený na $timeStr\nZazvoní o ${m}\u00A0min"
        }
    }
}

/**
 * Text for being late past the failsafe. Slovak needs three plural forms: 1 gives minútu, 3 gives
 * minúty, 5 gives minút. Zero or negative input is shown as 1.
 */
fun formatFailsafeExceededText(exceededMins: Int, lang: String): String {
    val safe = exceededMins.coerceAtLeast(1)
    return if (lang == "EN") {
        "You are ${safe}\u00A0min late!"
    } else {
        val unit = when {
            safe == 1 -> "minútu"
            safe in 2..4 -> "minúty"
            else -> "minút" 
        }
        "Meškáš ${safe}\u00A0$unit!"
    }
}

/**
 * Stops a beep from any thread. Setting the flag makes the wait loop in playEmergencyBeepOnce exit
 * within 20 ms, and the track is taken out of the shared field before it is released. It does not
 * take emergencyBeepLock, so it can interrupt a beep that holds the lock.
 */
fun stopEmergencyBeepImmediately() {
    isEmergencyBeepCancelled = true
    try {
        // Reading the field into a local first means a concurrent writer cannot change which track
        // is released here.
        val track = activeEmergencyTrack
        activeEmergencyTrack = null
        track?.pause()
        track?.flush()
        track?.stop()
        track?.release()
    } catch (e: Exception) {}
}

/**
 * The track currently sounding, shared between the playing thread and stop calls; Volatile makes
 * each thread see the latest reference.
 */
@Volatile private var activeEmergencyTrack: AudioTrack? = null
/**
 * Set by stopEmergencyBeepImmediately and cleared at the start of each new beep.
 */
@Volatile private var isEmergencyBeepCancelled: Boolean = false
/**
 * Serialises beeps: only one call builds and plays a track at a time, and a second caller waits
 * until the first beep ends.
 */
private val emergencyBeepLock = Any()

/**
 * Synthesises one beep pattern and plays it on the alarm stream, blocking the calling thread until
 * it ends or is cancelled, so callers run it on a background dispatcher. extraBoostPercent raises
 * both the level and the loudness gain.
 */
fun playEmergencyBeepOnce(failsafeVolumePercent: Int, soundType: Int, extraBoostPercent: Int = 0) {
    // Cleared before waiting for the lock, so a stop meant for an earlier beep does not cancel
    // this one; a stop that arrives while this call waits does cancel it.
    isEmergencyBeepCancelled = false
    synchronized(emergencyBeepLock) {
        // A stop issued while this call waited for the lock wins, and nothing is played.
        if (isEmergencyBeepCancelled) return
        try {
            // Any track left over from an earlier call is torn down before a new one is built.
            activeEmergencyTrack?.pause()
            activeEmergencyTrack?.flush()
            activeEmergencyTrack?.stop()
            activeEmergencyTrack?.release()
        } catch (_: Exception) {}
        activeEmergencyTrack = null

        // The boost is added before clamping, so 95 % with a 10 % boost still caps at 100.
        val effectiveVolume = (failsafeVolumePercent + extraBoostPercent).coerceIn(10, 100)
        // A 1.35 power curve softens middle values: 70 % gives about 0.62, and 10 % gives 0.045,
        // which the floor raises to 0.06.
        val softerVolume = Math.pow(effectiveVolume.toDouble() / 100.0, 1.35).coerceIn(0.06, 1.0)
        // Pattern lengths in ms; types 3, 4 and any unknown type use 620 ms.
        val durationMs = when (soundType) {
            1 -> 440
            2 -> 550
            5 -> 680
            else -> 620
        }
        val sampleRate = 22050
        // Example: type 1 at 440 ms gives 22050 · 440 / 1000 = 9702 samples.
        val samples = ShortArray(sampleRate * durationMs / 1000)
        // A frequency of 0.0 in this triple marks a silent sample.
        val silence = Triple(0.0, 0.0, 0.0)
        // Each sample looks up which beep, if any, covers time t, then shapes and scales it.
        for (i in samples.indices) {
            val t = i.toDouble() / sampleRate.toDouble()
            // Beep pattern per sound type: start (s), end (s) and pitch (Hz) of the beep sounding at t.
            val (beepStart, beepEnd, frequency) = when (soundType) {
                // Type 1: three 68 ms beeps at 1319 Hz starting at 0, 132 and 264 ms.
                1 -> when {
                    t < 0.068 -> Triple(0.0, 0.068, 1319.0)
                    t < 0.132 -> silence
                    t < 0.2 -> Triple(0.132, 0.2, 1319.0)
                    t >= 0.264 && t < 0.332 -> Triple(0.264, 0.332, 1319.0)
                    else -> silence
                }
                // Type 2: one 520 ms tone at 840 Hz.
                2 -> when {
                    t < 0.52 -> Triple(0.0, 0.52, 840.0)
                    else -> silence
                }
                // Type 3: four beeps at 1080 Hz, three of 90 ms and a last one of 110 ms, with 60
                // ms gaps.
                3 -> when {
                    t < 0.09 -> Triple(0.0, 0.09, 1080.0)
                    t < 0.15 -> silence
                    t < 0.24 -> Triple(0.15, 0.24, 1080.0)
                    t < 0.3 -> silence
                    t < 0.39 -> Triple(0.3, 0.39, 1080.0)
                    t >= 0.45 && t < 0.56 -> Triple(0.45, 0.56, 1080.0)
                    else -> silence
                }
                // Type 4: a 200 ms and a 220 ms beep at 800 Hz with a 100 ms gap.
                4 -> when {
                    t < 0.2 -> Triple(0.0, 0.2, 800.0)
                    t >= 0.3 && t < 0.52 -> Triple(0.3, 0.52, 800.0)
                    else -> silence
                }
                else -> when {
                    // Types 5 and unknown: four beeps alternating 780 and 600 Hz, three of 130 ms
                    // and a last one of 150 ms.
                    t < 0.13 -> Triple(0.0, 0.13, 780.0)
                    t < 0.16 -> silence
                    t < 0.29 -> Triple(0.16, 0.29, 600.0)
                    t < 0.34 -> silence
                    t < 0.47 -> Triple(0.34, 0.47, 780.0)
                    t >= 0.5 && t < 0.65 -> Triple(0.5, 0.65, 600.0)
                    else -> silence
                }
            }
            // Silent samples skip the envelope and wave math.
            if (frequency == 0.0) {
                samples[i] = 0
                continue
            }
            // 6 ms fade in and out at the edges of each beep to avoid clicks.
            val envelope = Math.min(
                ((t - beepStart) / 0.006).coerceIn(0.0, 1.0),
                ((beepEnd - t) / 0.006).coerceIn(0.0, 1.0)
            )
            // Type 1 is a nearly pure tone with a little second harmonic; the others add the
            // second and third harmonics for a harsher sound.
            val wave = if (soundType == 1) {
                Math.sin(2.0 * Math.PI * frequency * t) * 0.88 +
                    Math.sin(2.0 * Math.PI * frequency * 2.0 * t) * 0.12
            } else {
                // These weights sum to 1.18, so peaks can exceed 1 and are clipped by the coerceIn
                // below before scaling.
                Math.sin(2.0 * Math.PI * frequency * t) * 0.72 +
                    Math.sin(2.0 * Math.PI * frequency * 2.0 * t) * 0.28 +
                    Math.sin(2.0 * Math.PI * (frequency * 3.0) * t) * 0.18
            }
            // Example at 70 %: a peak of 1.0 becomes 0.618 · 32767 ≈ 20,250. setVolume below
            // applies the same factor again on the track, so the level falls with its square.
            samples[i] = (wave * envelope).coerceIn(-1.0, 1.0).times(softerVolume).times(Short.MAX_VALUE).toInt().toShort()
        }

        // Declared outside the try so the finally block can release them whatever happens in
        // between.
        var audioTrack: AudioTrack? = null
        var loudnessEnhancer: LoudnessEnhancer? = null
        try {
            // Checked again after the synthesis, so a stop that arrived during it prevents
            // playback.
            if (isEmergencyBeepCancelled) return
            // Static mode with a buffer of exactly the sample bytes: the whole pattern is written
            // once and then played.
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(samples.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            // Published before playback so stopEmergencyBeepImmediately can reach it.
            activeEmergencyTrack = audioTrack
            try {
                // A LoudnessEnhancer failure is caught on its own so the beep still plays, only
                // without the extra gain.
                loudnessEnhancer = LoudnessEnhancer(audioTrack.audioSessionId)
                // Gain in millibels: 22 per percent above 35 plus 18 per boost percent. Example:
                // 70 % with no boost gives 35 · 22 = 770 mB, about 7.7 dB; 35 % or less adds
                // nothing.
                val extraGainMb = ((effectiveVolume - 35).coerceAtLeast(0) * 22) +
                    ((extraBoostPercent.coerceAtLeast(0)) * 18)
                loudnessEnhancer.setTargetGain(extraGainMb)
                loudnessEnhancer.setEnabled(true)
            } catch (_: Exception) {}
            // In static mode the data must be written before play.
            audioTrack.write(samples, 0, samples.size)
            audioTrack.setVolume(softerVolume.toFloat())
            audioTrack.play()
            var elapsed = 0L
            // Polls every 20 ms for up to the pattern length plus 30 ms, keeping the track alive
            // until it has finished sounding.
            while (elapsed < durationMs + 30L && !isEmergencyBeepCancelled) {
                Thread.sleep(20)
                elapsed += 20
            }
        } catch (_: Exception) {} finally {
            // Released first because it is attached to the track's audio session.
            try { loudnessEnhancer?.release() } catch (_: Exception) {}
            try {
                audioTrack?.pause()
                audioTrack?.flush()
                audioTrack?.stop()
                audioTrack?.release()
            } catch (_: Exception) {}
            // Identity check: if a stop already took the field, it is left as is.
            if (activeEmergencyTrack === audioTrack) activeEmergencyTrack = null
        }
    }
}

// Short, quieter beep on the alarm stream for the wake-check prompt.
fun playGentleWakeCheckPromptBeep() {
    // Blocks the calling thread for 250 ms. The tone lasts 220 ms, so the sleep lets it finish
    // before release.
    try {
        // Volume 45 on the 0 to 100 scale of ToneGenerator, on the alarm stream, so it also
        // follows the alarm stream volume.
        val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 45)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 220)
        Thread.sleep(250)
        toneGenerator.release()
    } catch (_: Exception) {}
}

/**
 * Builds every user-facing text for the language in one positional AppStrings call; both branches
 * must list their values in the order of the AppStrings parameters. The offset and vibration
 * arguments are interpolated into a few texts, so the result must be rebuilt whenever they change.
 */
fun getStrings(lang: String, failsafeOffset: Int, vibEnabled: Boolean, vibStrength: Int): AppStrings {
    // Strength shows as a percent when vibration is on and as a localised off label otherwise.
    val vibLabelEn = if (vibEnabled) "$vibStrength\u00A0%" else "OFF"
    val vibLabelSk = if (vibEnabled) "$vibStrength\u00A0%" else "Vyp."

    // Only EN selects English; every other value falls through to Slovak.
    return if (lang == "EN") {
        // The first wake-reason preset equals the default text, so the chips in AlarmCardContent
        // show it as selected while the default is in place.
        AppStrings(
            "Alarm for Sleepers",
            "🔔 ON FOR TODAY",
            "🔔 ON FOR TOMORROW",
            "🔕 OFF",

            "Required permissions for automatic ringing",
            "To wake up the screen automatically without tapping the app, allow display over other apps.",
            "1.\u00A0Allow display over other apps",
            "2.\u00A0Allow exact alarm time",
            "Installed via direct .apk download and the switch is greyed out (Restricted settings)? Open App Info -> tap ⋮ in top right -> Allow restricted settings.",
            "⚙ Open App Info (unlock restricted settings)",
            "Already allowed – Refresh check",

            "Daily wake-up time",
            "Change wake-up time",
            "Time until alarm (Sleep length)",
            "Set how long from now the alarm should ring (from 1\u00A0min to 23\u00A0h 59\u00A0min):",
            "Wake-up time:",
            "when it rings",
            "Snooze length (Sleep)",
            "min",
            "Alarm volume",
            "Adjusting volume plays a short preview of your selected alarm sound.",

            "Gradual volume increase",
            "Alarm rises from 0\u00A0% and failsafe beep from 10\u00A0% up to your set limit (+5\u00A0% on each snooze/dismiss).",
            "⚠️ Warning: Alarm volume is very low – you might not hear it while sleeping!",
            "⚠️ Warning: Failsafe beep volume is low – tap here to increase it!",

            "Time failsafe (last wake-up limit)",
            "Protects against oversleeping when snoozing repeatedly. It is the last time limit when you really must get up, otherwise you will be late.",

            "How Time Failsafe & 5 Rescue Lines work",
            "Protects against oversleeping when snoozing repeatedly. It is the last time limit when you really must get up, otherwise you will be late.\n\n" +
                "⏱ AUTO OFFSET\n" +
                "Automatically shifts by +$failsafeOffset\u00A0min after your main alarm.\n\n" +
                "📈 SMART VOLUME & VIBRATIONS\n" +
                "• Normal mode: every snooze/dismiss increases alarm volume by +5\u00A0% and vibrations by +10\u00A0%.\n" +
                "• Failsafe mode: independently increases beep volume by +5\u00A0% and vibrations by +10\u00A0%.\n" +
                "• Only 1 snooze is allowed after the failsafe time.\n\n" +
                "🛡️ 5 RESCUE LINES\n" +
                "• 1st line: Fake Dismiss (silently snoozes for 1\u00A0min).\n\n" +
                "• 2nd line: Flashing fullscreen wake-up reason text + 45\u00A0s silent countdown with a 10\u00A0s confirmation button.\n\n" +
                "• 3rd line: Dodging Dismiss circle (catch it 3\u00A0times).\n\n" +
                "• 4th line: Hold Dismiss for 4\u00A0seconds.\n\n" +
                "• 5th line: Wake-up check 2\u00A0minutes after dismissal (automatically skipped if continuous phone movement is detected).\n\n" +
                "🔒 40-MINUTE LOCKOUT\n" +
                "If not turned off within 40\u00A0minutes of the first ring, dismissal is locked and must be deactivated inside the app.",
            "Change failsafe time",
            "Auto failsafe offset (+$failsafeOffset\u00A0min)",
            "Auto failsafe offset",
            "How many minutes after the main wake-up time should the failsafe be automatically set:",
            "Failsafe beep sound",
            "Select failsafe beep sound\n(tap for preview)",
            "Failsafe beep volume",
            listOf(
                1 to "1.\u00A0High piercing beep",
                2 to "2.\u00A0Single longer beep",
                3 to "3.\u00A0Quadruple beep",
                4 to "4.\u00A0Double beep",
                5 to "5.\u00A0Rhythmic tu-ri-tu-ri"
            ),

            "Vibrations ($vibLabelEn)",
            "Alarm vibrations & strength",
            "Vibrate with sound",
            "Set vibration intensity in\u00A0%\n(adjusting plays a vibration preview):",

            "Alarm sound",
            "Stop preview ⏹",
            "Default 1 (System alarm)",
            "Default 2 (Gentle morning melody)",
            "Default 3 (Brisk digital alarm)",
            "Local music (Music folder)",
            "Spotify (Pick song in Spotify app)",
            "YouTube video (Pick video in YouTube app)",
            "Open Music folder and pick MP3",
            "Selected:",
            "▶ Preview selected local music",
            "▶ Preview YouTube video sound",
            "▶ Preview selected Spotify song",
            "⏹ Stop preview",

            "💡 How to add a song from Spotify:\n" +
                "1. Tap below on \"Open Spotify app and pick song\".\n" +
                "2. On the selected song, tap Share -> More and select Alarm for Sleepers from the list (or tap Copy link and paste it here).",
            "💡 How to add a video from YouTube:\n" +
                "1. Tap below on button \"Open YouTube app\".\n" +
                "2. Under the selected video, tap Share -> More and select Alarm for Sleepers from the list (or tap Copy link and paste it here).",
            "Open YouTube app and pick video",
            "Open Spotify app and pick song",
            "Paste copied link from clipboard",

            "Wake-up reason text",
            "Flashes in huge letters across the full screen after failed attempts to wake you up. Write your specific reason why you must get up.",
            "Your wake-up message",
            "DON'T TURN OFF THE ALARM, YOU MUST GET UP!",
            listOf(
                "DON'T TURN OFF THE ALARM, YOU MUST GET UP!",
                "YOU HAVE WORK TODAY, GET UP!",
                "TIME FOR SCHOOL, WAKE UP!",
                "GET UP, OR YOU WILL BE LATE!"
            ),

            "Prove you are awake.\nWait for the countdown:",
            "At the end of the countdown, a confirmation button will appear for 10\u00A0seconds to confirm that you are really awake.",
            "I CONFIRM\nI'M AWAKE",

            "3rd RESCUE LINE: CATCH THE BUTTON 3\u00A0TIMES!",
            "Are you really awake?",
            "HOLD FOR 4\u00A0SECONDS\nTO DISMISS",

            "Are you really awake?\nTap to confirm.",
            "If you don't confirm before the countdown ends, the alarm will start ringing at full volume again.",
            "YES, I'M AWAKE",

            "RINGING FOR OVER 40\u00A0MINUTES!",
            "To prevent unconscious dismissal, the dismiss button is locked. Open the app and physically switch the alarm to Deactivate.",
            "OPEN APP TO DEACTIVATE ALARM",

            "Alarm set for",
            "Time failsafe:",

            "🔔 TURN ON & SAVE DAILY ALARM",
            "✅ ALARM IS ACTIVE FOR TODAY",
            "✅ ALARM IS ACTIVE FOR TOMORROW",
            "💾 SAVE CHANGES TO ALARM",
            "🔕 DEACTIVATE ALARM",
            "✓ ALARM IS DEACTIVATED (WON'T RING)",

            "DISMISS ALARM",
            "SNOOZE ALARM",
            "in",
            "WILL BE",
            "DISMISS",
            "WARNING!",
            "Will ring again at",
            "Will ring late at",

            "Light mode",

            "Customize colors",
            "Primary color (Snooze & main buttons)",
            "Secondary color (Dismiss & Failsafe)",
            "Auto-pair contrasting secondary color",

            "About the app",
            "About Alarm for Sleepers",
            "Version 1.0.0 • Released: October 2026",
            "This app was created with one clear purpose – to reliably wake up even heavy sleepers. " +
                "While ringing, the screen is split into a large Snooze area (73\u00A0%) and a smaller Dismiss area (27\u00A0%) " +
                "so you don't accidentally turn the alarm off while half-asleep.\n\n" +
                "If you keep snoozing and pass your Time Failsafe limit, an emergency beep starts and a 5-line rescue " +
                "system protects you from turning the alarm off in half-sleep.",
            "Author, Idea maker, Design & Testing:\nPeter Novák\n\nProgramming & Build:\nGemini 4 Argon",
            "🌐 More free content\nalarm-app.example",
            "🍵Support & thank the author\nalarm-app.example/podpora",
            "Missing a feature in the app? Send me your feedback – I'll gladly read it and can add new improvements:",
            "💬 Send feedback\nalarm-app.example/spatna-vazba",

            "Done",
            "Cancel",

            "Primary and secondary colors must be different so buttons stay distinguishable!",
            "Alarm deactivated – it will not ring"
        )
    } else {
        // SLOVAK LANGUAGE DEFAULT
        AppStrings(
            "Budík pre spáčov",
            "🔔 ZAPNUTÝ NA DNES",
            "🔔 ZAPNUTÝ NA ZAJTRA",
            "🔕 VYPNUTÝ",

            "Vyžadované povolenia pre automatické zvonenie",
            "Aby sa budík sám rozsvietil bez klikania na aplikáciu, povoľ mu zobrazenie nad ostatnými aplikáciami.",
            "1.\u00A0Povoliť zobrazovanie nad aplikáciami",
            "2.\u00A0Povoliť presný čas budíka",
            "Ak si apku nainštaloval z .apk súboru z webu a prepínač je zašednutý (Obmedzené nastavenia): otvor Informácie o aplikácii -> ťukni vpravo hore na ⋮ -> Povoliť obmedzené nastavenia.",
            "⚙ Otvoriť Informácie o aplikácii (ak je prepínač zašednutý)",
            "Už som povolil – Obnoviť kontrolu",

            "Čas každodenného budenia",
            "Zmeniť čas budenia",
            "Doba do zazvonenia (Dĺžka spánku)",
            "Nastav, po akom čase odteraz má budík zazvoniť\n(môžeš nastaviť od 1\u00A0min po 23\u00A0h a 59\u00A0min):",
            "Čas budíku:",
            "kedy bude zvoniť",
            "Dĺžka odloženia budíka (Uspanie)",
            "min",
            "Hlasitosť budíka",
            "Pri zmene hlasitosti zaznie hneď krátka ukážka vybraného zvuku budenia.",

            "Postupné zvyšovanie hlasitosti",
            "Budík stúpa od 0\u00A0% a pípanie poistky od 10\u00A0% až do nastavenej hlasitosti (+5\u00A0% pri každom ďalšom odložení/zrušení).",
            "⚠️ Pozor: Hlasitosť budíka je príliš nízka – v spánku ho nemusíš počuť!",
            "⚠️ Pozor: Hlasitosť pípania poistky je nízka – nemusíš ju počuť! (Ťukni pre zmenu)",

            "Poistka času (posledný limit vstávania)",
            "Slúži ako ochrana pred zaspaním pri opakovanom odkladaní budíka. Je to posledný hraničný čas, kedy už naozaj musíš vstať, inak zmeškáš.",

            "Ako funguje Poistka času a 5 línií záchrany",
            "Slúži ako ochrana pred zaspaním pri opakovanom odkladaní budíka. Je to posledný hraničný čas, kedy už naozaj musíš vstať, inak zmeškáš.\n\n" +
                "⏱ AUTOMATICKÝ POSUN\n" +
                "Automaticky sa prednastaví o +$failsafeOffset\u00A0min po čase hlavného budenia.\n\n" +
                "📈 STUPŇOVANIE HLASITOSTI A VIBRÁCIÍ\n" +
                "• Normálny režim (hudba): každé odloženie/zrušenie zvýši hlasitosť budíka o +5\u00A0% a vibrácie o +10\u00A0%.\n" +
                "• Režim poistky (pípanie): nezávisle zvýši hlasitosť pípania o +5\u00A0% a vibrácie o +10\u00A0%.\n" +
                "• Po prekročení poistky je povolené už iba jedno odloženie.\n\n" +
                "🛡️ 5 LÍNIÍ ZÁCHRANY\n" +
                "• 1.\u00A0línia (Falošné zrušenie): Ťuknutie na Zrušiť budík len potichu odloží o 1\u00A0minútu.\n\n" +
                "• 2.\u00A0línia (Blikajúci text + 45\u00A0s odpočet): Cez obrazovku bliká tvoj dôvod vstávania. Po ťuknutí na Zrušiť beží 45\u00A0s ticha a na konci sa na 10\u00A0sekúnd objaví potvrdzovacie tlačidlo.\n\n" +
                "• 3.\u00A0línia (Uhýbajúce tlačidlo): Tlačidlo Zrušiť musíš chytiť 3-krát.\n\n" +
                "• 4.\u00A0línia (Podržanie na 4\u00A0s): Tlačidlo Zrušiť musíš podržať 4\u00A0sekundy.\n\n" +
                "• 5.\u00A0línia (Kontrola o 2\u00A0min): O 2\u00A0minúty po zrušení sa budík opýta, či si hore (ak senzor zaznamená pohyb telefónu, otázku už nespustí).\n\n" +
                "🔒 40-MINÚTOVÁ BLOKÁCIA\n" +
                "Ak budík nevypneš do 40\u00A0minút od prvého zvonenia, zrušenie sa zablokuje a vypneš ho až priamo v aplikácii.",
            "Zmeniť čas poistky",
            "Automatický posun poistky (+$failsafeOffset\u00A0min)",
            "Automatický posun poistky",
            "O koľko minút po hlavnom budíku sa má automaticky prednastaviť poistka času:",
            "Zvuk pípania poistky",
            "Vyber zvuk pípania poistky\n(ťukni pre ukážku)",
            "Hlasitosť pípania poistky",
            listOf(
                1 to "1.\u00A0Vysoký prenikavý",
                2 to "2.\u00A0Jednotónové dlhšie pípanie",
                3 to "3.\u00A0Štvorité pípanie",
                4 to "4.\u00A0Dvojité pípanie",
                5 to "5.\u00A0Rytmické tu-ri-tu-ri"
            ),

            "Vibrácie ($vibLabelSk)",
            "Vibrácie budíka a poistky",
            "Vibrovať podľa zvuku",
            "Zvoľ silu vibrácií v\u00A0percentách\n(pri zmene ihneď zacítiš ukážku):",

            "Zvuk budenia",
            "Zastaviť ukážku ⏹",
            "Predvolený 1 (Systémový budík)",
            "Predvolený 2 (Jemná stúpajúca melódia)",
            "Predvolený 3 (Rázny digitálny budík)",
            "Lokálna hudba (Priečinok Music)",
            "Spotify (Vybrať v aplikácii Spotify)",
            "YouTube video (Vybrať v aplikácii YouTube)",
            "Otvoriť priečinok Music a vybrať MP3",
            "Vybrané:",
            "▶ Prehrať ukážku vybranej hudby",
            "▶ Prehrať ukážku YouTube videa",
            "▶ Prehrať ukážku vybranej Spotify skladby",
            "⏹ Zastaviť ukážku",

            "💡 Ako pridať skladbu zo Spotify:\n" +
                "1. Ťukni nižšie na tlačidlo \"Otvoriť aplikáciu Spotify\".\n" +
                "2. Pri vybranej pesničke ťukni na Zdieľať -> Viac a v zozname vyber aplikáciu Budík pre spáčov (prípadne daj Kopírovať odkaz a vlož ho sem).",
            "💡 Ako pridať video z YouTube:\n" +
                "1. Ťukni nižšie na \"Otvoriť aplikáciu YouTube\".\n" +
                "2. Pod vybraným videom ťukni na Zdieľať -> Viac a v zozname vyber aplikáciu Budík pre spáčov (prípadne daj Kopírovať odkaz a vlož ho sem).",
            "Otvoriť aplikáciu YouTube a vybrať video",
            "Otvoriť aplikáciu Spotify a vybrať skladbu",
            "Vložiť skopírovaný odkaz zo schránky",

            "Text dôvodu vstávania",
            "Zobrazí sa ako veľký blikajúci nápis cez celú obrazovku, po neúspešných pokusoch zobudiť ťa. Napíš si konkrétny dôvod, prečo musíš vstať.",
            "Tvoja výstražná správa pri prebúdzaní",
            "NEVYPÍNAJ BUDÍK, MUSÍŠ VSTÁVAŤ!",
            listOf(
                "NEVYPÍNAJ BUDÍK, MUSÍŠ VSTÁVAŤ!",
                "DNES IDEŠ DO PRÁCE!",
                "IDEŠ DO ŠKOLY, VSTÁVAJ!",
                "VSTÁVAJ, INAK ZMEŠKÁŠ!"
            ),

            "Dokáž, že si už hore.\nPočkaj na koniec odpočtu:",
            "Na konci odpočtu sa na 10\u00A0sekúnd zobrazí potvrdzujúce tlačidlo, že si už naozaj hore.",
            "POTVRDZUJEM\nSOM HORE",

            "3. LÍNIA ZÁCHRANY: CHYŤ TLAČIDLO 3-KRÁT!",
            "Naozaj si hore?",
            "PODRŽ 4\u00A0SEKUNDY\nPRE ZRUŠENIE",

            "Si už naozaj hore?\nŤukni pre potvrdenie.",
            "Ak do konca odpočtu nepotvrdíš bdelosť, budík začne znova naplno zvoniť.",
            "ÁNO, SOM HORE",

            "BUDÍK ZVONÍ UŽ VIAC AKO 40\u00A0MINÚT!",
            "Aby si budík nevypol v spánku, zrušenie je zablokované. Pre vypnutie otvor aplikáciu a fyzicky prepni tlačidlo na Deaktivovať budík.",
            "OTVORIŤ APLIKÁCIU A DEAKTIVOVAŤ",

            "Budík je nastavený na",
            "Poistka času:",

            "🔔 ZAPNÚŤ A ULOŽIŤ DENNÝ BUDÍK",
            "✅ BUDÍK JE AKTÍVNY NA DNES",
            "✅ BUDÍK JE AKTÍVNY NA ZAJTRA",
            "💾 ULOŽIŤ ZMENY V BUDÍKU",
            "🔕 DEAKTIVOVAŤ BUDÍK",
            "✓ BUDÍK JE DEAKTIVOVANÝ (NEZAZVONÍ)",

            "ZRUŠIŤ BUDÍK",
            "ODLOŽIŤ BUDÍK",
            "o",
            "BUDE",
            "ZRUŠIŤ",
            "POZOR!",
            "Znova zazvoní o",
            "Znova zazvoní už neskoro o",

            "Svetlý režim",

            "Zmeniť farby",
            "Primárna farba (Odložiť a hlavné prvky)",
            "Sekundárna farba (Zrušiť a poistka)",
            "Automaticky priradiť kontrastnú sekundárnu farbu",

            "O aplikácii",
            "O aplikácii Budík pre spáčov",
            "Verzia 1.0.0 • Dátum vydania: Október 2026",
            "Aplikácia vznikla s cieľom spoľahlivo zobudiť aj tých najväčších spáčov. " +
                "Počas zvonenia rozdeľuje obrazovku na veľké tlačidlo Odložiť (73\u00A0%) a menšie tlačidlo Zrušiť (27\u00A0%), " +
                "aby človek v rozospatom stave budík omylom nevypol.\n\n" +
                "Ak však budík odkladáš príliš dlho a prekročíš nastavenú Poistku času, spustí sa výrazné pípanie a " +
                "5-úrovňový systém poslednej záchrany, aby bolo jasné, že už naozaj musíš vstať, inak zmeškáš alebo zaspíš.",
            "Autor, Idea maker, Dizajn a Testing:\nPeter Novák\n\nProgramovanie a Build:\nGemini 4 Argon",
            "🌐 Ďalší obsah zadarmo\nalarm-app.example",
            "🍵Podpora a poďakovanie za apku\nalarm-app.example/podpora",
            "Chýba ti v apke niečo? Napíš mi spätnú väzbu – rád si ju prečítam a môžem to do aplikácie pridať:",
            "💬 Pridať spätnú väzbu\nalarm-app.example/spatna-vazba",

            "Hotovo",
            "Zrušiť",

            "Primárna a sekundárna farba musia byť odlišné, aby tlačidlá nesplynuli!",
            "Budík bol deaktivovaný"
        )
    }
}

// Circular duration slider: a ring with a progress arc and a draggable knob,
// with the target wake-up texts in the middle.
@Composable
fun CircularDurationSlider(
    durationMinutes: Int,
    primaryColor: Color,
    trackColor: Color,
    textPrimary: Color,
    textSecondary: Color,
    targetWakeUpTitle: String,
    targetWakeUpTimeText: String,
    targetWakeUpSubtext: String,
    onMinutesChange: (Int) -> Unit
) {
    // pointerInput(Unit) never restarts its gesture blocks, so they read the callback through this
    // state and always call the newest onMinutesChange.
    val currentOnChange = rememberUpdatedState(onMinutesChange)

    // A fixed 196 dp square; updateFromTouch uses the width for both centre coordinates, which
    // holds because the box is square.
    Box(
        modifier = Modifier
            .size(196.dp)
            .pointerInput(Unit) {
                // A tap jumps the knob straight to the tapped angle.
                detectTapGestures { offset ->
                    updateFromTouch(currentOnChange, offset, size.width.toFloat())
                }
            }
            .pointerInput(Unit) {
                // Consuming the change keeps a surrounding scroll container from also acting on
                // the drag.
                detectDragGestures { change, _ ->
                    change.consume()
                    updateFromTouch(currentOnChange, change.position, size.width.toFloat())
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The 14 dp padding keeps the knob, which is wider than the stroke, inside the box.
        Canvas(modifier = Modifier.fillMaxSize().padding(14.dp)) {
            val strokeWidth = 16.dp.toPx()
            // Subtracting the stroke keeps the whole ring width inside the canvas, since strokes
            // are drawn centred on the path.
            val diameter = size.minDimension - strokeWidth
            val topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f)
            val circleSize = Size(diameter, diameter)
            val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)

            // A full ring in the track colour lies under the progress arc.
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = circleSize,
                style = stroke
            )

            // 1 minute maps to 0° and 1439 to 360°. Example: 720 minutes gives 719 / 1438 · 360 =
            // 180°, the bottom of the ring.
            val progress = ((durationMinutes.coerceIn(1, 1439) - 1) / 1438f) * 360f
            // Starts at -90°, the 12 o'clock position, and grows clockwise; the 3° floor keeps a
            // dot visible at 1 minute.
            drawArc(
                color = primaryColor,
                startAngle = -90f,
                sweepAngle = progress.coerceAtLeast(3f),
                useCenter = false,
                topLeft = topLeft,
                size = circleSize,
                style = stroke
            )

            // The same angle as the end of the arc, in radians for cos and sin.
            val angle = Math.toRadians((-90f + progress).toDouble())
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            val radius = diameter / 2f
            // The canvas centre equals the box centre because the padding is even on all sides, so
            // drawing and touch mapping agree.
            val knobPosition = Offset(
                (centerX + (cos(angle) * radius).toFloat()),
                (centerY + (sin(angle) * radius).toFloat())
            )

            // A white disc under a smaller primary dot gives the knob an outline on any track
            // colour.
            drawCircle(
                color = Color.White,
                radius = 12.dp.toPx(),
                center = knobPosition
            )
            drawCircle(
                color = primaryColor,
                radius = 8.dp.toPx(),
                center = knobPosition
            )
        }

        // Centred over the ring and composed after the canvas, so the texts sit on top.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = targetWakeUpTitle,
                color = textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = targetWakeUpTimeText,
                color = textPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                text = targetWakeUpSubtext,
                color = textSecondary.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
        }
    }
}

// Maps a touch point on the ring to minutes (1..1439), with 12 o'clock as the start.
private fun updateFromTouch(
    state: State<(Int) -> Unit>,
    offset: Offset,
    size: Float
) {
    // The box is square, so one size gives both centre coordinates.
    val centerX = size / 2f
    val centerY = size / 2f
    val dx = offset.x - centerX
    val dy = offset.y - centerY
    // atan2 puts 0° at 3 o'clock and grows clockwise in screen coordinates; adding 90° moves 0° to
    // 12 o'clock.
    var angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat() + 90f
    // Brings the range -90..270 into 0..360, so the upper-left quarter is not negative.
    if (angle < 0f) angle += 360f
    // Example: a touch at 3 o'clock gives 90°, then 359.5, rounded to 360, plus 1 = 361 minutes;
    // at 12 o'clock the result is 1.
    val normalized = (angle / 360f) * 1438f
    val nextMinutes = normalized.roundToInt() + 1
    // The clamp catches the last degree of the turn, which could round to 1440.
    state.value(nextMinutes.coerceIn(1, 1439))
}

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
    // 24-hour mode regardless of the device setting; hour and minute are read back from this state
    // when the user confirms.
    val state = rememberTimePickerState(
        initialHour = initialHour,
        initialMinute = initialMinute,
        is24Hour = true
    )
    // The first run of the effect is the initial composition, so no haptic tick is played for it.
    var suppressScrollTick by remember { mutableStateOf(true) }
    // Remembered per context so recomposition keeps the same lambda; it reads suppressScrollTick
    // through its state at call time.
    val onTimeScrollTick = remember(context) {
        {
            if (suppressScrollTick) suppressScrollTick = false
            else performUiHaptic(context, isLightTick = true)
        }
    }
    // Runs once on entry and again on each hour or minute change, giving one light tick per step
    // while scrolling.
    LaunchedEffect(state.hour, state.minute) { onTimeScrollTick() }

    // Dismissing by tapping outside or pressing back calls onDismiss without the haptic the cancel
    // button plays.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val onConfirmTap = remember(context, onConfirm, state) {
                {
                    performUiHaptic(context)
                    // Reads the state at click time, so the callback receives the time the user
                    // last set.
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
                // Every surface and text colour of the picker comes from the passed colours, so it
                // matches light and dark mode; selected parts use contentColorForBg for contrast.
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

// --- Pomocné funkcie ---
@Composable
fun RowScope.blueThemedButtonLabel(s: String) {
    // Bold text label for the content of a button row.
    Text(
        s,
        fontWeight = FontWeight.Bold
    )
}

// Enables the launcher icon alias matching the alarm state and disables the other one;
// the package manager is only touched when the current states don't already match.
fun updateLauncherIcon(context: Context, isAlarmEnabled: Boolean) {
    // Any exception, such as an unknown component, is swallowed and the launcher icon stays as it
    // was.
    try {
        val pm = context.packageManager
        // These component names must match the aliases the package declares.
        val aliasOn = ComponentName(context, "sk.rensavio.budikprespacov.LauncherIconOn")
        val aliasOff = ComponentName(context, "sk.rensavio.budikprespacov.LauncherIconOff")

        // Exactly one alias ends up enabled: On while the alarm is enabled, Off otherwise.
        val enableState = if (isAlarmEnabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        val disableState = if (isAlarmEnabled) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_ENABLED

        // Both states are read first, so an already matching setup causes no writes.
        val currentStateOn = pm.getComponentEnabledSetting(aliasOn)
        val currentStateOff = pm.getComponentEnabledSetting(aliasOff)

        // DEFAULT counts as a match for both aliases when enabling; when disabling, only explicit
        // states match, so a DEFAULT state on either alias forces the writes.
        val needsUpdate = !((isAlarmEnabled && (currentStateOn == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || currentStateOn == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)) ||
                (!isAlarmEnabled && currentStateOn == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) ||
                !((!isAlarmEnabled && currentStateOff == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ||
                        (isAlarmEnabled && (currentStateOff == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || currentStateOff == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)))

        if (needsUpdate) {
            // DONT_KILL_APP keeps the running process alive while a component state changes.
            pm.setComponentEnabledSetting(aliasOn, enableState, PackageManager.DONT_KILL_APP)
            pm.setComponentEnabledSetting(aliasOff, disableState, PackageManager.DONT_KILL_APP)
        }
    } catch (e: Exception) {
    }
}

/**
 * Reacts to clock, time-zone and alarm-volume broadcasts using the context and preferences given
 * at creation rather than the context delivered with each broadcast.
 */
private class TimeChangeReceiver(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val volumeLevel: MutableIntState
) : BroadcastReceiver() {
    /**
     * A null intent or any other action falls through the when and does nothing.
     */
    override fun onReceive(receivedContext: Context?, intent: Intent?) {
        when (intent?.action) {
            // Both clock actions take the same path.
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                // A clock or zone change moves the next trigger, so it is rebuilt from the saved
                // hour and minute, but only while the alarm is enabled.
                if (prefs.getBoolean("is_enabled", false)) {
                    // The saved hour and minute are used, not unsaved values on the screen.
                    AlarmScheduler.scheduleDailyAlarm(
                        context,
                        prefs.getInt("alarm_hour", 7),
                        prefs.getInt("alarm_min", 0)
                    )
                }
            }
            "android.media.VOLUME_CHANGED_ACTION" -> {
                // The volume broadcast covers every stream, so only the alarm stream is handled.
                if (intent?.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) ==
                    AudioManager.STREAM_ALARM
                ) {
                    val audioManager =
                        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // At least 1, so the division below never divides by zero.
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM).coerceAtLeast(1)
                    // Clamping to at least 1 shows a muted stream as the lowest step instead of 0
                    // %.
                    val current = audioManager
                        .getStreamVolume(AudioManager.STREAM_ALARM)
                        .coerceIn(1, max)
                    // Example: index 5 of 7 gives 71.4, rounded to 71 %.
                    volumeLevel.intValue = (current.toFloat() / max * 100f)
                        .roundToInt()
                        .coerceIn(1, 100)
                }
            }
        }
    }
}

// Converts a 0-100 percentage into an alarm stream index (at least 1), stores it and applies it.
private fun applySystemAlarmStreamVolume(
    context: Context,
    volumeLevel: MutableIntState,
    percent: Int
) {
    // Any exception from the audio service leaves the stream and the holder unchanged.
    try {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // Example: 70 % with a maximum index of 7 gives 4.9, rounded to 5; even 0 % yields index
        // 1, so this never mutes the alarm stream.
        val targetVolume = (percent / 100f * max).roundToInt().coerceAtLeast(1)
        // The holder receives the stream index, not the percent it came from.
        volumeLevel.intValue = targetVolume
        // Flags 0 change the volume without showing the system volume panel.
        audioManager.setStreamVolume(
            AudioManager.STREAM_ALARM,
            targetVolume,
            0
        )
    } catch (_: Exception) {}
}

// Converts a 0-100 percentage into a media stream index (at least 1) and applies it.
private fun applyMediaStreamVolumeForExternalPreview(
    context: Context,
    percent: Int
) {
    // Used for the YouTube and Spotify previews, which this screen drives through the media stream
    // rather than the alarm stream.
    try {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Example: with a maximum of 15, 70 % gives 10.5, rounded to 11; the floor of 1 keeps the
        // preview audible.
        val targetVolume = (percent / 100f * max).roundToInt().coerceAtLeast(1)
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            targetVolume,
            0
        )
    } catch (_: Exception) {}
}

/**
 * Ends every kind of preview at once: cancels both jobs, stops and releases the player, and clears
 * the key and all three playing flags. Clearing the YouTube and Spotify flags removes the hidden
 * WebView from composition, which ends external playback.
 */
fun stopPreview(
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    player: MutableState<MediaPlayer?>,
    previewSource: MutableState<String?>,
    previewRunning: MutableState<Boolean>,
    isPlayingYoutubePreview: MutableState<Boolean>,
    isPlayingSpotifyPreview: MutableState<Boolean>
) {
    // Cancelling the stop timer also works when this runs inside that timer's own coroutine, which
    // is finishing anyway.
    volumePreviewJob.value?.cancel()
    gradualPreviewJob.value?.cancel()
    // stop can throw for a player in the wrong state; release is then skipped, but the reference
    // is still dropped below.
    try {
        player.value?.stop()
        player.value?.release()
    } catch (_: Exception) {}
    player.value = null
    // Cleared to an empty string, which never equals a real key, so the next preview always starts
    // fresh.
    previewSource.value = ""
    previewRunning.value = false
    isPlayingYoutubePreview.value = false
    isPlayingSpotifyPreview.value = false
}

/**
 * Ties the screen to the activity lifecycle: on every resume it refreshes the permissions and
 * re-arms the saved alarm, and on stop or when leaving composition it ends any preview.
 */
@Composable
fun lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    resumeTick: MutableIntState,
    overlayReady: MutableState<Boolean>,
    exactAlarmReady: MutableState<Boolean>,
    alarmEnabled: MutableState<Boolean>,
    previewJob: MutableState<Job?>,
    timeoutJob: MutableState<Job?>,
    player: MutableState<MediaPlayer?>,
    previewSource: MutableState<String?>,
    previewRunning: MutableState<Boolean>,
    stopPressed: MutableState<Boolean>,
    saveSuccess: MutableState<Boolean>
) {
    // Keyed on the owner, so a new owner gets a new observer and the old one is removed in
    // onDispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Forces the today or tomorrow badge to be worked out again after time spent in
                // the background.
                resumeTick.intValue = resumeTick.intValue + 1
                // Re-read on resume so a grant made in system settings shows up right away.
                overlayReady.value = Settings.canDrawOverlays(context)

                // The exact-alarm permission exists only from Android 12; older versions keep the
                // stored true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    exactAlarmReady.value = am.canScheduleExactAlarms()
                }

                // Skipped while exact alarms are not allowed; once they are granted in settings,
                // the next resume arms the saved alarm.
                if (alarmEnabled.value && exactAlarmReady.value) {
                    // The saved time, not an unsaved edit on the screen.
                    val prefs = context.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
                    AlarmScheduler.scheduleDailyAlarm(
                        context,
                        prefs.getInt("alarm_hour", 7),
                        prefs.getInt("alarm_min", 0)
                    )
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                // Stopping on ON_STOP silences previews when the user leaves, including when the
                // YouTube or Spotify app is opened from the sound card.
                stopPreview(
                    previewJob, timeoutJob, player, previewSource,
                    previewRunning, stopPressed, saveSuccess
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Runs when the screen leaves composition or the owner changes; the preview is stopped
        // here too, so no player or WebView outlives the screen.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopPreview(
                previewJob, timeoutJob, player, previewSource,
                previewRunning, stopPressed, saveSuccess
            )
        }
    }
}

/**
 * Registers two dynamic receivers for as long as the screen is composed: one reschedules on clock
 * changes, the other takes the minute tick and volume updates.
 */
@Composable
fun timeChangeEffect(
    context: Context,
    prefs: SharedPreferences,
    systemAlarmVolume: MutableIntState,
    timeCheckTick: MutableIntState,
    volumeLevel: MutableIntState
) {
    // Keyed on context; the holders captured by both receivers are the ones from the first run of
    // the effect.
    DisposableEffect(context) {
        // Created per effect run with the screen's preferences and the volume holder it may write.
        val receiver = TimeChangeReceiver(
            context = context,
            prefs = prefs,
            volumeLevel = volumeLevel
        )
        // The minute tick and the alarm-volume mirror (deduplicated by the stream index in
        // systemAlarmVolume, which applySystemAlarmStreamVolume also records) come from
        // AlarmSetupReceiver; TimeChangeReceiver only reschedules on clock and time-zone changes.
        val setupReceiver = AlarmSetupReceiver(context, prefs, timeCheckTick, systemAlarmVolume, volumeLevel)
        // Clock and time-zone changes reach both receivers, since both filters list them.
        val timeFilter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }

        // ACTION_TIME_TICK can only be received through a registered receiver like this one; it
        // arrives once a minute while the screen exists.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction("android.media.VOLUME_CHANGED_ACTION")
        }

        // From Android 13 a registered receiver must state whether other apps may send to it; both
        // are kept private.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                timeFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
            context.registerReceiver(setupReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Older versions have no export flag to pass.
            context.registerReceiver(receiver, timeFilter)
            context.registerReceiver(setupReceiver, filter)
        }

        // Both receivers are released when the effect ends, so neither outlives the screen.
        onDispose {
            context.unregisterReceiver(receiver)
            // The setup receiver is released through AlarmReceiverDisposable rather than
            // unregistered directly.
            AlarmReceiverDisposable(context, setupReceiver).dispose()
        }
    }
}

/**
 * Lays out the whole screen and every dialog: the hidden external players first, then one block
 * per dialog flag, then the scrollable column with header, badge, permission card, alarm, snooze,
 * volume, failsafe, sound and wake-reason cards and the save and deactivate buttons. It keeps no
 * state of its own; all changes go to the holders passed in.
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
    isPlayingYoutubePreview: MutableState<Boolean>,
    youtubeUrl: MutableState<String>,
    isPlayingPreview: MutableState<Boolean>,
    spotifyYtId: MutableState<String>,
    spotifyTrack: MutableState<String>,
    isPlayingSpotifyPreview: MutableState<Boolean>,
    scope: CoroutineScope,
    gradualVolume: MutableState<Boolean>,
    alarmVolume: MutableIntState,
    systemAlarmVolume: MutableIntState,
    localUri: MutableState<String>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    infoDialog: MutableState<Pair<String, String>?>,
    subTextColor: Color,
    showSleepDialog: MutableState<Boolean>,
    alarmHour: MutableIntState,
    alarmMinute: MutableIntState,
    failsafeOffset: MutableIntState,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
    dangerColor: Color,
    showAlarmTimePicker: MutableState<Boolean>,
    showFailsafeTimePicker: MutableState<Boolean>,
    showVibrationDialog: MutableState<Boolean>,
    vibrationEnabled: MutableState<Boolean>,
    vibrationStrength: MutableIntState,
    lang: MutableState<String>,
    showFailsafeInfoDialog: MutableState<Boolean>,
    showFailsafeSoundDialog: MutableState<Boolean>,
    failsafeSoundType: MutableIntState,
    failsafeVolume: MutableIntState,
    showOffsetDialog: MutableState<Boolean>,
    showColorDialog: MutableState<Boolean>,
    prefs: SharedPreferences,
    autoComplement: MutableState<Boolean>,
    primaryColorKey: MutableState<String>,
    secondaryColorKey: MutableState<String>,
    scrollState: ScrollState,
    isToday: Boolean,
    successColor: Color,
    sharedLink: String?,
    menuExpanded: MutableState<Boolean>,
    lightMode: MutableState<Boolean>,
    wakeReason: MutableState<String>,
    alarmEnabled: MutableState<Boolean>,
    snoozeMinutes: MutableIntState,
    soundSource: MutableState<String>,
    spotifyUrl: MutableState<String>,
    exactAlarmPermissionGranted: MutableState<Boolean>,
    overlayPermissionGranted: MutableState<Boolean>,
    spotifyStatus: MutableState<Boolean>,
    soundPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    ytPreviewUrl: MutableState<String>
) {
    // Hidden 1dp player keeps YouTube preview audio playing
    if (isPlayingYoutubePreview.value && ytPreviewUrl.value.isNotEmpty()) {
        // The player stays in composition only while isPlayingYoutubePreview is set and ytPreviewUrl is
        // non-empty. Clearing either one drops it.
        Box(modifier = Modifier.size(1.dp).alpha(0.01f)) {
            // Arguments: the link, a start callback that does nothing, and an error callback that
            // clears the YouTube and general playing flags.
            YouTubePlayerWebView(
                ytPreviewUrl.value,
                {},
                {
                    // Clearing the flag removes this box on the next composition, which releases
                    // the WebView.
                    isPlayingYoutubePreview.value = false
                    isPlayingPreview.value = false
                }
            )
        }
    }

    // Direct video link if an id is known, otherwise a search for the title
    val ytSearchQuery = when {
        // A resolved id plays that video directly on the mobile site.
        spotifyYtId.value.isNotEmpty() -> "https://m.youtube.com/watch?v=${spotifyYtId.value}"
        // Without an id the title search page is loaded; the suffix favours audio uploads, and the
        // encoder turns spaces into plus signs.
        spotifyTrack.value.isNotEmpty() -> "https://m.youtube.com/results?search_query=" + URLEncoder.encode(spotifyTrack.value + " official audio", "UTF-8")
        else -> ""
    }
    // An empty query keeps the hidden player out of composition, even when isPlayingSpotifyPreview is set.
    if (isPlayingSpotifyPreview.value && ytSearchQuery.isNotEmpty()) {
        // The same hidden 1 dp player as for YouTube, fed with the Spotify query.
        Box(modifier = Modifier.size(1.dp).alpha(0.01f)) {
            YouTubePlayerWebView(
                ytSearchQuery,
                {},
                {
                    // When this player fails, the shared preview state is handed to
                    // onSpotifyPreviewError, which plays the default sound instead.
                    onSpotifyPreviewError(
                        isPlayingSpotifyPreview, isPlayingPreview, scope, context, ytPreviewUrl, alarmVolume,
                        systemAlarmVolume, localUri, previewPlayer, activePreviewKey, volumePreviewJob,
                        gradualPreviewJob, isPlayingYoutubePreview
                    )
                }
            )
        }
    }

    // Any card can show a message by setting the pair; the close button or a dismiss sets it back
    // to null.
    infoDialog.value?.let { (dialogTitle, dialogText) ->
        AlertDialog(
            onDismissRequest = { infoDialog.value = null },
            confirmButton = { InfoDialogCloseButton(context, accentColor, infoDialog, strings) },
            title = { Text(dialogTitle) },
            text = { Text(dialogText, color = subTextColor) },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    // The sleep-length dialog edits the alarm as a duration counted from now.
    if (showSleepDialog.value) {
        // The remember sits inside the if, so it is created again each time the dialog opens and
        // starts from the current time left.
        val quickMinutes = remember {
            mutableIntStateOf(getMinutesUntilAlarm(alarmHour.intValue, alarmMinute.intValue).coerceIn(1, 1439))
        }
        // Example: 485 minutes display as 8 h 5 min.
        val quickHours = quickMinutes.intValue / 60
        val quickRestMinutes = quickMinutes.intValue % 60
        AlertDialog(
            onDismissRequest = { showSleepDialog.value = false },
            confirmButton = { AlarmCloseButton(accentColor, showSleepDialog, strings, context) },
            title = { SleepDurationDialogTitle(strings) },
            text = {
                alarmSetupContent(
                    strings, subTextColor, accentColor, accentAltColor, textColor, context, quickHours,
                    quickRestMinutes, quickMinutes, alarmHour, alarmMinute, failsafeOffset, failsafeHour,
                    failsafeMinute, hasUnsavedChanges
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    // Read-only dialog with the app description and the external link buttons.
    if (showAboutDialog.value) {
        AlertDialog(
            onDismissRequest = { showAboutDialog.value = false },
            confirmButton = { CloseButton(context, accentColor, showAboutDialog, strings) },
            title = { AboutDialogContent(strings, accentAltColor, textColor) },
            text = { aboutContent(strings, textColor, accentAltColor, context, subTextColor, accentColor, dangerColor) },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    // The same picker serves the daily alarm and the fail-safe, differing only in the starting
    // time, the title and the callback. Cancel only closes it. A picked time also passes the
    // fail-safe, offset and unsaved-change state to applyAlarmTimePick.
    if (showAlarmTimePicker.value) {
        // Starts at the current alarm time; confirming stores the time and closes, cancelling only
        // closes.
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
            { closeAlarmTimePicker(showAlarmTimePicker) },
            { hour, minute ->
                applyAlarmTimePick(
                    hour, minute, alarmHour, alarmMinute, failsafeOffset, failsafeHour, failsafeMinute, hasUnsavedChanges,
                    showAlarmTimePicker
                )
            }
        )
    }

    // Mirror of the alarm picker. applyFailsafePick also receives the alarm time and offset
    // along with the fail-safe fields.
    if (showFailsafeTimePicker.value) {
        // Confirming a failsafe time derives the offset from it, the reverse of the alarm picker.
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
            { closeFailsafePicker(showFailsafeTimePicker) },
            { hour, minute ->
                applyFailsafePick(
                    hour, minute, failsafeHour, failsafeMinute, alarmHour, alarmMinute, failsafeOffset, hasUnsavedChanges,
                    showFailsafeTimePicker
                )
            }
        )
    }

    // Any way of closing this dialog also stops a running vibration preview.
    if (showVibrationDialog.value) {
        AlertDialog(
            onDismissRequest = { stopVibrationAndClose(context, showVibrationDialog) },
            confirmButton = { StopVibrationButton(context, accentColor, showVibrationDialog, strings) },
            title = { AlarmSetupVibrationTitle(strings) },
            text = {
                AlarmSetupVibrationSection(
                    strings, vibrationStrength, vibrationEnabled, hasUnsavedChanges, lang, context,
                    accentColor, subTextColor, accentAltColor, textColor
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    // Long help text in a height-limited scroll area with its own scrollbar.
    if (showFailsafeInfoDialog.value) {
        // Remembered inside the if, so the text opens at the top each time.
        val infoScroll = rememberScrollState()
        AlertDialog(
            onDismissRequest = { showFailsafeInfoDialog.value = false },
            confirmButton = { CloseFailsafeButton(context, accentColor, showFailsafeInfoDialog, strings) },
            title = { FailsafeInfoTitle(strings) },
            text = { FailsafeInfoContent(infoScroll, accentColor, subTextColor, strings) },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    // Choosing a beep type or changing its volume plays the beep in the background.
    if (showFailsafeSoundDialog.value) {
        AlertDialog(
            onDismissRequest = { showFailsafeSoundDialog.value = false },
            confirmButton = { CloseFailsafeButton(context, accentColor, showFailsafeSoundDialog, strings) },
            title = { FailsafeSoundTitle(strings) },
            text = {
                FailsafeSoundContent(
                    strings, textColor, accentColor, accentAltColor, context, scope, failsafeSoundType,
                    failsafeVolume, hasUnsavedChanges
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    // Changing the offset here moves the failsafe time immediately.
    if (showOffsetDialog.value) {
        AlertDialog(
            onDismissRequest = { showOffsetDialog.value = false },
            confirmButton = { CloseButton(accentColor, context, showOffsetDialog, strings) },
            title = { FailsafeOffsetDialogTitle(strings) },
            text = {
                FailsafeOffsetDialogContent(
                    strings, subTextColor, accentColor, accentAltColor, context, failsafeOffset, alarmHour,
                    alarmMinute, failsafeHour, failsafeMinute, hasUnsavedChanges, textColor
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    // Colour choices are written to the preferences at once, outside the unsaved-changes flow.
    if (showColorDialog.value) {
        AlertDialog(
            onDismissRequest = { showColorDialog.value = false },
            confirmButton = { CloseAlarmSetupButton(context, accentColor, showColorDialog, strings) },
            title = { ColorSettingsButtonLabel(strings) },
            text = {
                ColorSettingsDialogContent(
                    context, prefs, strings, subTextColor, autoComplement, textColor, primaryColorKey,
                    lang, secondaryColorKey
                )
            },
            containerColor = surfaceColor,
            titleContentColor = textColor,
            textContentColor = textColor
        )
    }

    // systemBarsPadding keeps the content clear of the status and navigation bars.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(backgroundColor)
        .systemBarsPadding()) {
        // The scrollbar modifier comes before verticalScroll, so it measures the visible viewport
        // while the scroll state supplies the content offset.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScrollbar(scrollState, accentColor.copy(alpha = 0.85f), subTextColor.copy(alpha = 0.16f))
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header: title and overflow menu button, then the status badge.
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = strings.appName, color = textColor, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Box {
                        // A 44 dp circular button showing a vertical ellipsis.
                        FilledTonalButton(
                            onClick = { openOverflowMenu(context, menuExpanded) },
                            modifier = Modifier.size(44.dp),
                            shape = CircleShape,
                            colors = ButtonDefaults.filledTonalButtonColors(containerColor = accentAltColor),
                            contentPadding = PaddingValues(0.dp)
                        ) { MoreIcon(textColor) }
                        // Anchored to the Box around the button, so the menu opens next to it.
                        DropdownMenu(
                            expanded = menuExpanded.value,
                            onDismissRequest = { closeOverflowMenu(menuExpanded) },
                            modifier = Modifier.background(surfaceColor)
                        ) {
                            // Menu entries call back into these holders to switch mode, change
                            // language or open their dialogs.
                            AlarmSetupMenuItems(
                                context, prefs, strings, accentAltColor, textColor, lightMode,
                                lang, failsafeOffset, vibrationEnabled, vibrationStrength,
                                wakeReason, menuExpanded, showVibrationDialog, showOffsetDialog,
                                showFailsafeSoundDialog, showColorDialog, showAboutDialog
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
                // Tapping the badge toggles the alarm: an active one is deactivated, an inactive
                // one is saved and enabled.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (alarmEnabled.value) successColor.copy(alpha = 0.16f) else dangerColor.copy(alpha = 0.14f))
                        .border(1.5.dp, if (alarmEnabled.value) successColor else dangerColor.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                        .clickable {
                            alarmButtonPressed(
                                alarmEnabled, context, prefs, strings, volumePreviewJob, gradualPreviewJob, previewPlayer,
                                activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview, hasUnsavedChanges,
                                alarmHour, alarmMinute, failsafeHour, failsafeMinute, sharedLink, alarmVolume,
                                systemAlarmVolume, failsafeOffset, failsafeSoundType, failsafeVolume, snoozeMinutes,
                                gradualVolume, vibrationEnabled, vibrationStrength, soundSource,
                                localUri, spotifyUrl, youtubeUrl, wakeReason, lang
                            )
                        }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Status dot: green while enabled, secondary colour otherwise.
                        Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(if (alarmEnabled.value) successColor else dangerColor))
                        Spacer(Modifier.width(10.dp))
                        // Example while enabled for tomorrow: the tomorrow badge, a bullet and
                        // 7:00.
                        Text(
                            text = if (alarmEnabled.value) statusText + " \u2022 " + formatTimeNoLeadingZero(alarmHour.intValue, alarmMinute.intValue) else strings.statusOffBadge,
                            color = textColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    // The switch shows alarmEnabled and passes the requested value; saving or
                    // deactivating then updates alarmEnabled itself.
                    Switch(
                        checked = alarmEnabled.value,
                        onCheckedChange = { checked ->
                            alarmSwitchChanged(
                                context, prefs, sharedLink, strings, volumePreviewJob, gradualPreviewJob, previewPlayer,
                                activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview, alarmEnabled,
                                hasUnsavedChanges, alarmVolume, systemAlarmVolume, alarmHour, alarmMinute,
                                failsafeHour, failsafeMinute, failsafeOffset, failsafeSoundType, failsafeVolume, snoozeMinutes,
                                gradualVolume, vibrationEnabled, vibrationStrength, soundSource,
                                localUri, spotifyUrl, youtubeUrl, wakeReason, lang,
                                checked
                            )
                        }
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Shown while either permission is missing; below Android 12 the exact-alarm flag
            // stays true, so only the overlay counts there.
            if (!(exactAlarmPermissionGranted.value && overlayPermissionGranted.value)) {
                Card(
                    modifier = Modifier.fillMaxWidth().border(2.dp, dangerColor, RoundedCornerShape(24.dp)),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceColor)
                ) {
                    PermissionCardContent(
                        strings, textColor, subTextColor, context, dangerColor, accentColor,
                        overlayPermissionGranted, exactAlarmPermissionGranted
                    )
                }
                Spacer(Modifier.height(16.dp))
            }
            // A primary-coloured border marks the card only while the alarm is enabled.
            Card(
                modifier = Modifier.fillMaxWidth().border(
                    if (alarmEnabled.value) 2.dp else 0.dp,
                    if (alarmEnabled.value) accentColor.copy(alpha = 0.6f) else Color.Transparent,
                    RoundedCornerShape(24.dp)
                ),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                // Gets the alarm and failsafe holders, so shifting the alarm moves the failsafe
                // with it.
                AlarmSetupCard(
                    lang, alarmEnabled, alarmHour, alarmMinute,
                    failsafeOffset, failsafeHour, failsafeMinute, hasUnsavedChanges, showAlarmTimePicker,
                    subTextColor, textColor, accentColor, accentAltColor, strings, showSleepDialog, context
                )
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                SnoozeCardContent(strings, subTextColor, accentAltColor, context, textColor, snoozeMinutes, hasUnsavedChanges, accentColor)
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                // The argument names belong to AlarmSetupCardContent's parameters; the comment
                // inside that function maps them back to these holders.
                AlarmSetupCardContent(
                    strings, dangerColor, accentAltColor, context, scope, prefs, textColor, accentColor,
                    selectedVolumePercent = alarmVolume, setupDialog = infoDialog, gradualIncreaseJob = gradualPreviewJob,
                    plannedAlarmDayOffset = systemAlarmVolume, gradualInfoReturnToAlarmSetup = hasUnsavedChanges,
                    gradualEnabled = gradualVolume, showAlarmStoppedMessage = isPlayingYoutubePreview,
                    volumeChangeJob = volumePreviewJob, isPlayingAlarm = isPlayingSpotifyPreview, isPlayingPreview = isPlayingPreview,
                    soundSource = soundSource, localUri = localUri, youtubeUrl = youtubeUrl,
                    spotifyUrl = spotifyUrl, ytPreviewUrl = ytPreviewUrl, spotifyYtId = spotifyYtId,
                    spotifyStatus = spotifyStatus, spotifyTrack = spotifyTrack, previewPlayer = previewPlayer,
                    activePreviewKey = activePreviewKey, infoTextColor = surfaceColor
                )
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                // The failsafe card gets both times and the offset, so adjusting either side keeps
                // them in step.
                FailsafeCardContent(
                    textColor, dangerColor, context, strings, accentColor, accentAltColor, showFailsafeInfoDialog,
                    failsafeHour, failsafeMinute, alarmHour, alarmMinute, failsafeOffset, hasUnsavedChanges,
                    showFailsafeTimePicker, showOffsetDialog, lang, showFailsafeSoundDialog, failsafeSoundType,
                    failsafeVolume
                )
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                // The sound card receives all preview holders because any source choice can start
                // or stop a preview.
                SoundCardContent(
                    strings, context, soundPickerLauncher, accentAltColor, subTextColor, scope, accentColor,
                    prefs, textColor, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview, volumePreviewJob, gradualPreviewJob,
                    previewPlayer, activePreviewKey, soundSource, hasUnsavedChanges, ytPreviewUrl,
                    alarmVolume, systemAlarmVolume, localUri, youtubeUrl, spotifyUrl,
                    spotifyYtId, spotifyStatus, spotifyTrack, lang
                )
            }
            Spacer(Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceColor)
            ) {
                // Wake-reason card with a text field, preset chips and an info button that uses
                // infoDialog.
                AlarmCardContent(
                    subTextColor, strings, dangerColor, accentColor, accentAltColor, context, lang,
                    infoDialog, wakeReason, hasUnsavedChanges, textColor
                )
            }
            Spacer(Modifier.height(24.dp))

            // The save button label always ends with the alarm time in brackets.
            val timeText = formatTimeNoLeadingZero(alarmHour.intValue, alarmMinute.intValue)
            val activeText = if (isToday) strings.btnAlarmIsActiveToday else strings.btnAlarmIsActiveTomorrow
            // Three states: not enabled, enabled with unsaved edits, or enabled and saved.
            val saveText = if (!alarmEnabled.value) {
                strings.btnSaveAndTurnOn + " (" + timeText + ")"
            } else if (hasUnsavedChanges.value) {
                strings.btnSaveModifiedChanges + " (" + timeText + ")"
            } else {
                activeText + " (" + timeText + ")"
            }
            // Always saves and enables whatever the current state, so it also re-arms an alarm
            // that is already active.
            Button(
                onClick = {
                    saveAndEnableAlarm(
                        context, prefs, sharedLink, strings, volumePreviewJob, gradualPreviewJob, previewPlayer,
                        activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview, alarmEnabled,
                        hasUnsavedChanges, alarmVolume, systemAlarmVolume, alarmHour, alarmMinute, failsafeHour,
                        failsafeMinute, failsafeOffset, failsafeSoundType, failsafeVolume, snoozeMinutes, gradualVolume,
                        vibrationEnabled, vibrationStrength, soundSource, localUri, spotifyUrl,
                        youtubeUrl, wakeReason, lang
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
            // Runs the deactivation even when the alarm is already off; the label then reports the
            // off state.
            Button(
                onClick = {
                    deactivateAlarm(
                        context, prefs, strings, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey,
                        isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview, alarmEnabled, hasUnsavedChanges,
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
            ) { deactivateButtonLabel(strings, alarmEnabled) }
            Spacer(Modifier.height(24.dp))
        }
    } // Box
}

// Top-level helpers of the alarm setup screen: dialog callbacks, a close button and text pieces.

fun alarmSetupDismissNoOp() {
}

/**
 * Dismissing clears two separate flags, the first one first.
 */
fun alarmSetupDismissFlags(state: MutableState<Boolean>, state1: MutableState<Boolean>) {
    state.value = false
    state1.value = false
}

fun alarmSetupSoundNoOp() {
}

/**
 * Fallback for a failing hidden Spotify player: the system alarm sound plays instead for a short
 * time.
 */
fun onSpotifyPreviewError(
    isPlayingSpotifyPreview: MutableState<Boolean>,
    isPlayingPreview: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    ytPreviewUrl: MutableState<String>,
    alarmVolume: MutableIntState,
    systemAlarmVolume: MutableIntState,
    localUri: MutableState<String>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    isPlayingYoutubePreview: MutableState<Boolean>,
) {
    // Both flags are set to false before the preview call, so it receives them already cleared.
    isPlayingSpotifyPreview.value = false
    isPlayingPreview.value = false
    // DEFAULT_1 with a 2.5 s stop timer and no ramp, at the current alarm volume.
    playSoundPreview(scope, context, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, "DEFAULT_1", 2500L, false)
}

/**
 * Hides the info dialog.
 */
fun alarmSetupClearPair(state: MutableState<Pair<String, String>?>) {
    state.value = null
}

/**
 * Bold 18 sp dialog title text.
 */
@Composable
fun alarmSetupTitleText(text: String) {
    Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * Body text at 14 sp with a 20 sp line height.
 */
@Composable
fun alarmSetupBodyText(text: String, color: Color) {
    Text(text, color = color, fontSize = 14.sp, lineHeight = 20.sp)
}

@Composable
fun InfoDialogCloseButton(
    context: Context,
    color: Color,
    infoDialog: MutableState<Pair<String, String>?>,
    strings: AppStrings,
) {
    // The click handler is only recreated when the context changes.
    val onClick = remember(context) {
        {
            performUiHaptic(context)
            // Setting null hides the info dialog on the next composition.
            infoDialog.value = null
        }
    }
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = contentColorForBg(color))
    ) {
        Text(strings.closeBtn, fontWeight = FontWeight.Bold)
    }
}

/**
 * Plain read of an Int state holder.
 */
private fun alarmSetupIntValue(state: MutableIntState): Int =
    state.intValue

/**
 * Centred bold title of the sleep-length dialog.
 */
@Composable
fun SleepDurationDialogTitle(strings: AppStrings) {
    Text(
        strings.sleepDurationDialogTitle,
        modifier = Modifier.fillMaxWidth(),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/**
 * Sets a dialog flag to false.
 */
fun alarmSetupCloseDialogFlag(state: MutableState<Boolean>) {
    state.value = false
}

/*
 * Body of the alarm setup content: the duration text, the minus and plus buttons, the
 * circular duration slider and the linear slider.
 */
@Composable
fun alarmSetupContent(
    strings: AppStrings,
    textColor: Color,
    timeSelectionColor: Color,
    controlAccentColor: Color,
    buttonTextColor: Color,
    context: Context,
    hours: Int,
    minutes: Int,
    durationState: MutableIntState,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    targetHourState: MutableIntState,
    targetMinuteState: MutableIntState,
    wakeDurationState: MutableIntState,
    enabledState: MutableState<Boolean>
) {
    // Caller mapping: hourState and minuteState are the alarm time, targetHourState the failsafe
    // offset, targetMinuteState and wakeDurationState the failsafe hour and minute, and
    // enabledState the unsaved flag; they reach setAlarmFromDurationMinutes in that order.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = strings.sleepDurationDialogDesc,
            color = textColor,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Minus button: one minute shorter, recomputing the alarm from now.
            FilledTonalButton(
                onClick = {
                    // Wraps around to the longest duration below one minute
                    val nextDuration = if (durationMinutesOf(durationState) <= 1) {
                        1439
                    } else {
                        durationMinutesOf(durationState) - 1
                    }
                    setDurationMinutes(durationState, nextDuration)
                    setAlarmFromDurationMinutes(
                        hourState,
                        minuteState,
                        targetHourState,
                        targetMinuteState,
                        wakeDurationState,
                        enabledState,
                        nextDuration
                    )
                    performUiHaptic(context)
                },
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = controlAccentColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    text = "-",
                    color = buttonTextColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // hours and minutes come from the caller, derived from the same duration.
            Text(
                text = "$hours\u00A0h $minutes\u00A0min",
                modifier = Modifier.padding(horizontal = 14.dp),
                color = timeSelectionColor,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )

            // Plus button: one minute longer, recomputing the alarm from now.
            FilledTonalButton(
                onClick = {
                    // Wraps around to one minute above the longest duration
                    val nextDuration = if (durationMinutesOf(durationState) < 1439) {
                        1 + durationMinutesOf(durationState)
                    } else {
                        1
                    }
                    setDurationMinutes(durationState, nextDuration)
                    setAlarmFromDurationMinutes(
                        hourState,
                        minuteState,
                        targetHourState,
                        targetMinuteState,
                        wakeDurationState,
                        enabledState,
                        nextDuration
                    )
                    performUiHaptic(context)
                },
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = controlAccentColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    text = "+",
                    color = buttonTextColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // The centre shows the resulting alarm time, read from hourState and minuteState.
        CircularDurationSlider(
            durationMinutesOf(durationState),
            timeSelectionColor,
            controlAccentColor,
            buttonTextColor,
            textColor,
            strings.targetWakeTimeLabel,
            formatTimeNoLeadingZero(hourOf(hourState), minuteOf(minuteState)),
            strings.targetWakeTimeSubtext,
            { newDuration ->
                if (newDuration != durationMinutesOf(durationState)) {
                    // Only a real change writes state, so small movements within one minute repeat
                    // neither the haptic nor the time update.
                    setDurationMinutes(durationState, newDuration)
                    setAlarmFromDurationMinutes(
                        hourState,
                        minuteState,
                        targetHourState,
                        targetMinuteState,
                        wakeDurationState,
                        enabledState,
                        newDuration
                    )
                    performUiHaptic(context, isLightTick = true)
                }
            }
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Linear slider over the same 1..1439 range as the ring; both read durationState, so
        // moving one moves the other.
        Slider(
            value = durationMinutesOf(durationState).toFloat(),
            onValueChange = { value ->
                sliderValueChanged(
                    context = context,
                    durationState = durationState,
                    hourState = hourState,
                    minuteState = minuteState,
                    targetHourState = targetHourState,
                    targetMinuteState = targetMinuteState,
                    wakeDurationState = wakeDurationState,
                    enabledState = enabledState,
                    value = value
                )
            },
            modifier = Modifier.padding(horizontal = 8.dp),
            valueRange = 1f..1439f,
            colors = SliderDefaults.colors(
                thumbColor = timeSelectionColor,
                activeTrackColor = timeSelectionColor,
                inactiveTrackColor = controlAccentColor
            )
        )

    }
}

// State readers and writers of the sleep-length dialog.
private fun durationMinutesOf(state: MutableIntState): Int = state.intValue
private fun hourOf(state: MutableIntState): Int = state.intValue
private fun minuteOf(state: MutableIntState): Int = state.intValue
private fun currentMinutesOf(state: MutableIntState): Int = state.intValue
private fun setDurationMinutes(state: MutableIntState, minutes: Int) { state.intValue = minutes }
private fun setCurrentMinutes(state: MutableIntState, minutes: Int) { state.intValue = minutes }
/**
 * Used by AlarmCloseButton to close the sleep-length dialog.
 */
private fun setAlarmSetupOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
/**
 * Used by dismissAlarmSetupPending.
 */
private fun setAlarmSetupPending(state: MutableState<Boolean>, pending: Boolean) { state.value = pending }

/**
 * Forwards the slider value to onAlarmSliderChanged, which takes the holders in a different
 * parameter order.
 */
private fun sliderValueChanged(
    context: Context,
    durationState: MutableIntState,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    targetHourState: MutableIntState,
    targetMinuteState: MutableIntState,
    wakeDurationState: MutableIntState,
    enabledState: MutableState<Boolean>,
    value: Float
) = onAlarmSliderChanged(
    value, durationState, hourState, minuteState, targetHourState, targetMinuteState, wakeDurationState, enabledState, context
)

/**
 * Closes the sleep-length dialog; the duration edits were already applied while the controls
 * moved.
 */
@Composable
fun AlarmCloseButton(
    controlsPrimary: Color,
    alarmSetupOpen: MutableState<Boolean>,
    strings: AppStrings,
    context: Context
) {
    val content = contentColorForBg(controlsPrimary)
    Button(
        onClick = {
            performUiHaptic(context)
            setAlarmSetupOpen(alarmSetupOpen, false)
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = controlsPrimary,
            contentColor = content
        )
    ) {
        Text(strings.closeBtn, fontWeight = FontWeight.Bold)
    }
}

/**
 * Dialog title: app name above a pill with the version text.
 */
@Composable
private fun AboutDialogContent(
    strings: AppStrings,
    surfaceColor: Color,
    textColor: Color
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            strings.aboutDialogTitle,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 19.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        // RoundedCornerShape(50) rounds each corner by 50 % of the size, giving a full pill.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(surfaceColor)
                .padding(horizontal = 12.dp, vertical = 4.dp)
        ) {
            Text(
                strings.aboutVersionAndDate,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Sets the pending flag to false.
 */
private fun dismissAlarmSetupPending(alarmSetupPending: MutableState<Boolean>) {
    setAlarmSetupPending(alarmSetupPending, false)
}

/**
 * Caller mapping: currentMinutes is the duration, alarmDuration and hours the alarm hour and
 * minute, minutes the failsafe offset, offsetHours and offsetMinutes the failsafe hour and minute,
 * and alarmEnabled the unsaved flag.
 */
private fun onAlarmSliderChanged(
    nextValue: Float,
    currentMinutes: MutableIntState,
    alarmDuration: MutableIntState,
    hours: MutableIntState,
    minutes: MutableIntState,
    offsetHours: MutableIntState,
    offsetMinutes: MutableIntState,
    alarmEnabled: MutableState<Boolean>,
    context: Context
) {
    // Slider value in minutes, kept within a single day
    val next = nextValue.roundToInt().coerceIn(1, 1439)
    // The slider reports fractional values; rounding and comparing skips repeats within the same
    // minute.
    if (next != currentMinutesOf(currentMinutes)) {
        setCurrentMinutes(currentMinutes, next)
        setAlarmFromDurationMinutes(
            alarmDuration,
            hours,
            minutes,
            offsetHours,
            offsetMinutes,
            alarmEnabled,
            next
        )
        performUiHaptic(context, isLightTick = true)
    }
}

// Sekcia vibrácie na obrazovke nastavenia budíka: riadok s vypínačom, popis,
// zobrazená sila a ovládanie sily (tlačidlá a slider).
@Composable
private fun AlarmSetupVibrationSection(
    strings: AppStrings,
    vibrationStrengthState: MutableIntState,
    vibrationEnabledState: MutableState<Boolean>,
    lastSavedCustomState: MutableState<Boolean>,
    currentLanguageState: MutableState<String>,
    context: Context,
    accentColor: Color,
    mutedTextColor: Color,
    containerColor: Color,
    contentColor: Color
) {
    // Vibrácia — vypínač + slider 5-100 %
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Riadok s vypínačom
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(containerColor)
                .clickable {
                    // Tapping the whole row toggles vibration like the switch does.
                    onRowClick(context, vibrationEnabledState, lastSavedCustomState, vibrationStrengthState)
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = strings.vibrationEnableToggleLabel,
                modifier = Modifier.weight(1f),
                color = contentColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Both the switch and the row mark the settings as changed and then preview or stop
            // vibration.
            Switch(
                checked = isVibrationOn(vibrationEnabledState),
                onCheckedChange = {
                    onVibrationToggled(context, vibrationEnabledState, lastSavedCustomState, vibrationStrengthState, it)
                }
            )
        }

        Spacer(Modifier.height(16.dp))

        // Localised help saying that adjusting plays a preview.
        Text(
            text = strings.vibrationStrengthDesc,
            color = mutedTextColor,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))

        // Zobrazená sila vibrácie
        val strengthDisplay = if (isVibrationOn(vibrationEnabledState))
            "${vibrationStrength(vibrationStrengthState)}\u00A0%"
        else if (currentLanguage(currentLanguageState) == "EN") "0\u00A0% (OFF)" else "0\u00A0% (Vyp.)"
        // Large strength readout: the percent in the accent colour, or 0 % with an off label in
        // the muted colour.
        Text(
            text = strengthDisplay,
            color = if (isVibrationOn(vibrationEnabledState)) accentColor else mutedTextColor,
            fontSize = 32.sp,
            fontWeight = FontWeight.ExtraBold,
        )

        Spacer(Modifier.height(10.dp))

        // Ovládanie: − | slider | +
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Minus turns vibration on and lowers the strength by 1, never below 5.
            FilledTonalButton(
                onClick = {
                    onDecrementClick(vibrationEnabledState, vibrationStrengthState, context, lastSavedCustomState)
                },
                modifier = Modifier.size(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = containerColor),
                contentPadding = PaddingValues(0.dp),
            ) { decrementButtonContent(contentColor) }

            // Slider je aktívny len pri zapnutej vibrácii
            val isSliderEnabled = isVibrationOn(vibrationEnabledState)
            // While dragging only the number changes, with light ticks; the vibration preview
            // plays when the drag ends.
            Slider(
                value = vibrationStrength(vibrationStrengthState).toFloat(),
                onValueChange = {
                    onStrengthChanged(context, vibrationStrengthState, it)
                },
                valueRange = 5f..100f,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                enabled = isSliderEnabled,
                onValueChangeFinished = {
                    onStrengthChangeFinished(vibrationStrengthState, context, lastSavedCustomState, vibrationEnabledState)
                },
                colors = SliderDefaults.colors(
                    thumbColor = accentColor,
                    activeTrackColor = accentColor,
                    inactiveTrackColor = containerColor,
                ),
            )

            // Plus turns vibration on and raises the strength by 1, never above 100.
            FilledTonalButton(
                onClick = {
                    onIncrementClick(vibrationEnabledState, vibrationStrengthState, context, lastSavedCustomState)
                },
                modifier = Modifier.size(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = containerColor),
                contentPadding = PaddingValues(0.dp),
            ) { incrementButtonContent(contentColor) }
        }
    }
}

// The section's handlers and readers under the names it calls them by; lastSavedCustomState is the
// unsaved-changes flag.
private fun onRowClick(context: Context, vibrationOn: MutableState<Boolean>, flag: MutableState<Boolean>, strength: MutableIntState) = toggleVibrationPreview(context, vibrationOn, flag, strength)
private fun onVibrationToggled(context: Context, vibrationOn: MutableState<Boolean>, flag: MutableState<Boolean>, strength: MutableIntState, value: Boolean) = setVibrationPreview(context, vibrationOn, flag, strength, value)
private fun onDecrementClick(vibrationOn: MutableState<Boolean>, strength: MutableIntState, context: Context, flag: MutableState<Boolean>) = decreaseVibrationStrength(vibrationOn, strength, context, flag)
private fun onIncrementClick(vibrationOn: MutableState<Boolean>, strength: MutableIntState, context: Context, flag: MutableState<Boolean>) = increaseVibrationStrength(vibrationOn, strength, context, flag)
private fun onStrengthChanged(context: Context, strength: MutableIntState, value: Float) = onStrengthSliderChanged(context, strength, value)
private fun onStrengthChangeFinished(strength: MutableIntState, context: Context, flag: MutableState<Boolean>, vibrationOn: MutableState<Boolean>) = onStrengthSliderChangeFinished(strength, context, flag, vibrationOn)
private fun isVibrationOn(state: MutableState<Boolean>): Boolean = state.value
private fun vibrationStrength(state: MutableIntState): Int = state.intValue
private fun currentLanguage(state: MutableState<String>): String = state.value
@Composable private fun RowScope.decrementButtonContent(color: Color) = MinusLabel(color)
@Composable private fun RowScope.incrementButtonContent(color: Color) = PlusLabel(color)

/**
 * Flips vibration, marks the change, and previews the current strength or stops the motor.
 */
private fun toggleVibrationPreview(context: Context, vibrationOn: MutableState<Boolean>, flag: MutableState<Boolean>, strength: MutableIntState) {
    performUiHaptic(context)
    val newState = !vibrationOn.value; vibrationOn.value = newState
    flag.value = true; if (newState) previewAlarmVibration(context, strength.intValue) else stopAlarmVibration(context)
}

/**
 * Sets vibration to the switch value, then previews or stops like the row tap.
 */
private fun setVibrationPreview(context: Context, vibrationOn: MutableState<Boolean>, flag: MutableState<Boolean>, strength: MutableIntState, value: Boolean) {
    performUiHaptic(context); vibrationOn.value = value; flag.value = true; if (value) previewAlarmVibration(context, strength.intValue) else stopAlarmVibration(context)
}

/**
 * Example: at 5 % the minus gives 4, which updateVibrationStrengthAndPreview clamps back to 5 and
 * previews again.
 */
private fun decreaseVibrationStrength(vibrationOn: MutableState<Boolean>, strength: MutableIntState, context: Context, flag: MutableState<Boolean>) {
    vibrationOn.value = true; updateVibrationStrengthAndPreview(context, strength, flag, vibrationOn, strength.intValue - 1)
}

// Slider moves are clamped to 5..100; the light haptic tick fires only when the value changes.
private fun onStrengthSliderChanged(context: Context, strength: MutableIntState, value: Float) {
    val next = value.roundToInt().coerceIn(5, 100); if (next != strength.intValue) { strength.intValue = next; performUiHaptic(context, isLightTick = true) }
}

/**
 * Runs the full update with the value the drag left, marking the change and playing one preview.
 */
private fun onStrengthSliderChangeFinished(strength: MutableIntState, context: Context, flag: MutableState<Boolean>, vibrationOn: MutableState<Boolean>) {
    updateVibrationStrengthAndPreview(context, strength, flag, vibrationOn, strength.intValue)
}

/**
 * Example: at 100 % the plus gives 101, clamped back to 100.
 */
private fun increaseVibrationStrength(vibrationOn: MutableState<Boolean>, strength: MutableIntState, context: Context, flag: MutableState<Boolean>) {
    vibrationOn.value = true; updateVibrationStrengthAndPreview(context, strength, flag, vibrationOn, strength.intValue + 1)
}

@Composable private fun RowScope.MinusLabel(color: Color) { Text("-", color = color, fontWeight = FontWeight.Bold, fontSize = 22.sp) }
@Composable private fun RowScope.PlusLabel(color: Color) { Text("+", color = color, fontWeight = FontWeight.Bold, fontSize = 22.sp) }
/**
 * Closing through the button also stops a vibration preview, like a dismiss does.
 */
@Composable private fun StopVibrationButton(context: Context, color: Color, showDialog: MutableState<Boolean>, strings: AppStrings) {
    Button(onClick = { performUiHaptic(context); stopAlarmVibration(context); showDialog.value = false }, colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = contentColorForBg(color))) { Text(strings.closeBtn, fontWeight = FontWeight.Bold) }
}

/**
 * Hides the failsafe info dialog.
 */
private fun dismissFailsafeInfoDialog(showDialog: MutableState<Boolean>) { showDialog.value = false }

/**
 * Bold 18 sp title of the failsafe help.
 */
@Composable private fun FailsafeInfoTitle(strings: AppStrings) { Text(strings.failsafeInfoDialogTitle, fontWeight = FontWeight.Bold, fontSize = 18.sp) }

@Composable private fun FailsafeInfoContent(dialogBodyScrollState: ScrollState, thumbColor: Color, trackColor: Color, strings: AppStrings) {
    // Capped at 370 dp tall; the end padding leaves room for the scrollbar drawn at the right
    // edge.
    Column(modifier = Modifier.fillMaxWidth().heightIn(max = 370.dp).verticalScrollbar(dialogBodyScrollState, thumbColor.copy(alpha = 0.85f), trackColor.copy(alpha = 0.16f)).verticalScroll(dialogBodyScrollState).padding(end = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(strings.failsafeInfoDialogBody, color = trackColor, fontSize = 14.sp, lineHeight = 21.sp)
    }
}

/**
 * Closes whichever dialog flag it is given, with a haptic click; the failsafe info and failsafe
 * sound dialogs both use it.
 */
@Composable private fun CloseFailsafeButton(context: Context, color: Color, showDialog: MutableState<Boolean>, strings: AppStrings) {
    Button(onClick = { performUiHaptic(context); showDialog.value = false }, colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = contentColorForBg(color))) { Text(strings.closeBtn, fontWeight = FontWeight.Bold) }
}

/**
 * Hides the failsafe sound dialog.
 */
private fun dismissFailsafeSoundDialog(showDialog: MutableState<Boolean>) { showDialog.value = false }

/**
 * Title that wraps over two lines, since its text contains a line break.
 */
@Composable private fun FailsafeSoundTitle(strings: AppStrings) { Text(strings.failsafeSoundDialogTitle, fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 23.sp) }

// Body of the failsafe sound dialog: the five beep types (a tap selects and previews one) and the
// beep volume with -/+ and a slider (10..100 %, previewed when a change ends).
@Composable
private fun FailsafeSoundContent(
    strings: AppStrings,
    textColor: Color,
    accentColor: Color,
    buttonColor: Color,
    context: Context,
    scope: CoroutineScope,
    failsafeSoundType: MutableIntState,
    failsafeVolume: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>
) {
    // Scrolls as a whole so the list and the volume controls fit on short screens.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        // Each option is a (type, label) pair; the type number is what gets stored.
        strings.failsafeBeepOptions.forEach { (type, label) ->
            val selected = failsafeSoundType.intValue == type
            // The selected type fills with the accent colour and uses heavier text.
            Text(
                text = label,
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(14.dp)).background(if (selected) accentColor else buttonColor)
                    .clickable { onVolumeOptionClick(failsafeSoundType, hasUnsavedChanges, failsafeVolume, type, context, scope) }.padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (selected) contentColorForBg(accentColor) else textColor,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(14.dp))
        // Shows the current beep volume next to its label.
        Text("${strings.failsafeBeepVolumeLabel}: ${failsafeVolume.intValue}\u00A0%", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Minus lowers the volume by 1, never below 10, and plays a beep.
            FilledTonalButton(onClick = { onDecrementVolume(failsafeVolume, hasUnsavedChanges, failsafeSoundType, context, scope) }, modifier = Modifier.size(42.dp), shape = CircleShape, colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor), contentPadding = PaddingValues(0.dp)) { VolumeDecrementLabel(textColor) }
            // Range 10..100 matches the clamp in the update function.
            Slider(
                value = failsafeVolume.intValue.toFloat(),
                onValueChange = { onVolumeSliderChanged(it, failsafeVolume, context) },
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                valueRange = 10f..100f,
                onValueChangeFinished = { onVolumeSliderFinished(failsafeVolume, hasUnsavedChanges, failsafeSoundType, scope) },
                colors = SliderDefaults.colors(thumbColor = accentColor, activeTrackColor = accentColor, inactiveTrackColor = buttonColor)
            )
            // Plus raises the volume by 1, never above 100, and plays a beep.
            FilledTonalButton(onClick = { onIncrementVolume(failsafeVolume, hasUnsavedChanges, failsafeSoundType, context, scope) }, modifier = Modifier.size(42.dp), shape = CircleShape, colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor), contentPadding = PaddingValues(0.dp)) { VolumeIncrementLabel(textColor) }
        }
    }
}

// Failsafe offset content of the alarm setup screen: a description, a row of minus and plus
// buttons around the offset, and a slider. Every change recalculates the failsafe time and marks the setup dirty.
@Composable
private fun FailsafeOffsetDialogContent(
    strings: AppStrings,
    textColor: Color,
    accentColor: Color,
    buttonColor: Color,
    context: Context,
    offset: MutableIntState,
    alarmHour: MutableIntState,
    alarmMinute: MutableIntState,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    buttonTextColor: Color
) {
    // Every change recomputes the failsafe from the current alarm time and the new offset.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = strings.failsafeOffsetDialogDesc, color = textColor, fontSize = 13.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Minus: one minute less within 1..180. Example: alarm 7:00 with
                            // offset 30 gives 29 and a failsafe of 7:29.
                            FilledTonalButton(
                                onClick = {
                                    performUiHaptic(context)
                                    offset.intValue = (offset.intValue - 1).coerceIn(1, 180); recalculateFailsafeFromOffset(failsafeHour, failsafeMinute, alarmHour.intValue, alarmMinute.intValue, offset.intValue); hasUnsavedChanges.value = true
                                },
                                modifier = Modifier.size(44.dp),
                                shape = CircleShape,
                                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("-", color = buttonTextColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            }
                            // Shows the offset with a leading plus and the localised minute unit.
                            Text(
                                text = "+${offset.intValue}\u00A0${strings.minUnit}",
                                color = accentColor,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.padding(horizontal = 18.dp)
                            )
                            FilledTonalButton(
                                onClick = {
                                    performUiHaptic(context)
                                    offset.intValue = (offset.intValue + 1).coerceIn(1, 180); recalculateFailsafeFromOffset(failsafeHour, failsafeMinute, alarmHour.intValue, alarmMinute.intValue, offset.intValue); hasUnsavedChanges.value = true
                                },
                                modifier = Modifier.size(44.dp),
                                shape = CircleShape,
                                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("+", color = buttonTextColor, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        // The slider covers 1..120; valueForSlider keeps the thumb of a larger
                        // offset at the end of the track.
                        Slider(
                            value = valueForSlider(offset.intValue),
                            onValueChange = {
                                val next = it.roundToInt().coerceIn(1, 120)
                                if (next != offset.intValue) { offset.intValue = next; recalculateFailsafeFromOffset(failsafeHour, failsafeMinute, alarmHour.intValue, alarmMinute.intValue, offset.intValue); hasUnsavedChanges.value = true; performUiHaptic(context, isLightTick = true) }
                            },
                            valueRange = 1f..120f,
                            colors = SliderDefaults.colors(thumbColor = accentColor, activeTrackColor = accentColor, inactiveTrackColor = buttonColor),
                            modifier = Modifier.padding(horizontal = 8.dp)
                        )
    }
}

/**
 * The JvmName avoids a JVM signature clash with the private Int extension of the same name.
 */
@JvmName("valueForSliderOf")
private fun valueForSlider(offsetMinutes: Int): Float = offsetMinutes.valueForSlider()

// The colour dialog's close button, its title, the auto-complement toggle, the color grids and
// their click handlers.
@Composable
private fun CloseAlarmSetupButton(context: Context, bg: Color, state: MutableState<Boolean>, strings: AppStrings) {
    // Closes the colour dialog with a haptic click.
    Button(
        onClick = { hideAlarmSetup(context, state) },
        colors = ButtonDefaults.buttonColors(
            containerColor = bg,
            contentColor = contentColorForBg(bg)
        )
    ) { CloseButtonLabel(strings) }
}

private fun hideAlarmSetup(context: Context, state: MutableState<Boolean>) {
    performUiHaptic(context)
    state.value = false
}

@Composable
private fun CloseButtonLabel(strings: AppStrings) {
    Text(strings.closeBtn, fontWeight = FontWeight.Bold)
}

/**
 * Hides the colour dialog without a haptic.
 */
private fun dismissColorSettings(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Title of the colour dialog.
 */
@Composable
private fun ColorSettingsButtonLabel(strings: AppStrings) {
    Text(strings.colorSettingsBtn, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun ColorSettingsDialogContent(
    context: Context,
    preferences: SharedPreferences,
    strings: AppStrings,
    titleColor: Color,
    autoState: MutableState<Boolean>,
    labelColor: Color,
    primaryState: MutableState<String>,
    paletteState: MutableState<String>,
    secondaryState: MutableState<String>
) {
    // Scrollable because the checkbox row and the two seven-row colour grids may not fit.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { toggleAutoComplement(context, preferences, autoState) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox and the row both toggle the same flag.
            AutoComplementCheckbox(context, preferences, autoState)
            AutoComplementLabelText(strings, labelColor)
        }
        Spacer(Modifier.height(8.dp))
        // Both grids share the holders, so a pick in one can change the other.
        ColorPaletteSection(strings, titleColor, context, preferences, primaryState, autoState, secondaryState, paletteState)
    }
}

/**
 * Flips auto-complement and stores it at once; turning it on leaves the current secondary until
 * the next primary pick.
 */
private fun toggleAutoComplement(context: Context, preferences: SharedPreferences, state: MutableState<Boolean>) {
    performUiHaptic(context)
    val newValue = !state.value
    state.value = newValue
    preferences.edit().putBoolean("auto_comp", state.value).apply()
}

/**
 * Checkbox callback: sets the given value and stores it.
 */
private fun onAutoComplementChanged(
    context: Context,
    preferences: SharedPreferences,
    state: MutableState<Boolean>,
    value: Boolean
) {
    performUiHaptic(context)
    state.value = value
    preferences.edit().putBoolean("auto_comp", value).apply()
}

@Composable
private fun AutoComplementCheckbox(
    context: Context,
    preferences: SharedPreferences,
    state: MutableState<Boolean>
) {
    Checkbox(
        checked = state.value,
        onCheckedChange = { value ->
            onAutoComplementChanged(context, preferences, state, value)
        }
    )
}

@Composable
private fun AutoComplementLabelText(strings: AppStrings, labelColor: Color) {
    Text(strings.autoComplementaryLabel, color = labelColor, fontSize = 13.sp)
}

/**
 * Primary grid, a spacer, then the secondary grid.
 */
@Composable
private fun ColumnScope.ColorPaletteSection(
    strings: AppStrings,
    titleColor: Color,
    context: Context,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    paletteState: MutableState<String>
) {
    PrimaryColorPalette(strings, titleColor, context, preferences, primaryState, autoState, secondaryState, paletteState)
    Spacer(Modifier.height(16.dp))
    SecondaryColorPalette(strings, titleColor, context, preferences, primaryState, autoState, secondaryState, paletteState)
}

@Composable
private fun PrimaryColorPalette(
    strings: AppStrings,
    titleColor: Color,
    context: Context,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    paletteState: MutableState<String>
) {
    Text(strings.primaryColorTitle, color = titleColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // paletteState carries the language here, which ColorGridSelector uses to choose the colour
    // names.
    ColorGridSelector(primaryState.value, paletteState.value) { option ->
        onPrimaryColorChosen(context, preferences, primaryState, autoState, secondaryState, option)
    }
}

/**
 * Stores the primary at once. Example: choosing RED while the secondary is RED switches the
 * secondary to BLUE, RED's recommended partner, even with auto-complement off.
 */
private fun onPrimaryColorChosen(
    context: Context,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    option: PaletteColor
) {
    performUiHaptic(context)
    primaryState.value = option.key
    preferences.edit().putString("primary_color", option.key).apply()

    // With auto-complement on, every primary pick also re-pairs the secondary.
    if (autoState.value || option.key == secondaryState.value) {
        secondaryState.value = option.recommendedSecondaryKey
        preferences.edit().putString("secondary_color", option.recommendedSecondaryKey).apply()
    }
}

@Composable
private fun SecondaryColorPalette(
    strings: AppStrings,
    titleColor: Color,
    context: Context,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    paletteState: MutableState<String>
) {
    Text(strings.secondaryColorTitle, color = titleColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    ColorGridSelector(secondaryState.value, paletteState.value) { option ->
        onSecondaryColorChosen(context, strings, preferences, primaryState, autoState, secondaryState, option)
    }
}

/**
 * A secondary equal to the primary is refused with a toast; any other pick is stored and turns
 * auto-complement off, so a later primary pick keeps it.
 */
private fun onSecondaryColorChosen(
    context: Context,
    strings: AppStrings,
    preferences: SharedPreferences,
    primaryState: MutableState<String>,
    autoState: MutableState<Boolean>,
    secondaryState: MutableState<String>,
    option: PaletteColor
) {
    performUiHaptic(context)
    if (option.key == primaryState.value) {
        Toast.makeText(context, strings.sameColorWarning, Toast.LENGTH_SHORT).show()
    } else {
        autoState.value = false
        secondaryState.value = option.key
        // One editor for both values, so they are applied together.
        preferences.edit()
            .putBoolean("auto_comp", false)
            .putString("secondary_color", option.key)
            .apply()
    }
}

/**
 * Closes the About dialog; the overload that takes the colour first closes the offset dialog.
 */
@Composable
private fun CloseButton(
    context: Context,
    btnBg: Color,
    showConfigDialog: MutableState<Boolean>,
    strings: AppStrings,
) {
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

/**
 * Opens the overflow menu with a haptic click.
 */
private fun openOverflowMenu(
    context: Context,
    menuExpanded: MutableState<Boolean>,
) {
    performUiHaptic(context)
    menuExpanded.value = true
}

/**
 * Unlike opening, closing gives no haptic feedback.
 */
private fun closeOverflowMenu(menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
}

@Composable
private fun RowScope.MoreIcon(txtColor: Color) {
    Text(
        "⋮",
        modifier = Modifier.offset(y = (-1.7).dp), // Fyzické posunutie o 1.7dp nahor
        color = txtColor,
        fontSize = 24.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Builds the overflow menu entries in display order. Every entry except the light-mode checkbox is
 * handed menuExpanded, so the checkbox toggle cannot close the menu while the others can.
 */
@Composable
private fun ColumnScope.AlarmSetupMenuItems(
    context: Context,
    prefs: SharedPreferences,
    strings: AppStrings,
    btnBg: Color,
    txtColor: Color,
    lightMode: MutableState<Boolean>,
    lang: MutableState<String>,
    failsafeOffset: MutableIntState,
    vibrationEnabled: MutableState<Boolean>,
    vibrationStrength: MutableIntState,
    wakeReason: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
    showVibrationDialog: MutableState<Boolean>,
    showOffsetDialog: MutableState<Boolean>,
    showFailsafeSoundDialog: MutableState<Boolean>,
    showColorDialog: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
) {
    // Light-mode entry: the checkbox only displays the state, since its own callback is null, and
    // the item's click does the toggling.
    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Scaled to 75 % to fit the menu row.
                Checkbox(
                    checked = lightMode.value,
                    onCheckedChange = null,
                    modifier = Modifier.scale(0.75f), // Zmenšený checkbox
                    colors =
                        CheckboxDefaults.colors(
                            checkedColor = txtColor,
                        ),
                )
                Text(strings.lightModeLabel, color = txtColor, fontSize = 14.sp)
            }
        },
        onClick = {
            toggleLightModeAction(context, prefs, lightMode)
        },
    )

    // The label is read from state, so the item text changes as soon as lang.value is
    // replaced.
    DropdownMenuItem(
        text = { LanguageLabel(txtColor, lang) },
        onClick = {
            languageButtonPressed(
                context, strings, prefs, lang, failsafeOffset, vibrationEnabled, vibrationStrength, wakeReason, menuExpanded,
            )
        },
    )

    // Each settings entry closes the menu and opens its dialog.
    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(normalizeEmojiText("📈 "), color = txtColor)
                VibrationMenuLabel(strings, txtColor)
            }
        },
        onClick = {
            openVibrationMenuAction(context, menuExpanded, showVibrationDialog)
        },
    )

    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(normalizeEmojiText("🔄 "), color = txtColor)
                FailsafeOffsetLabel(strings, txtColor)
            }
        },
        onClick = {
            openFailsafeOffsetMenuAction(context, menuExpanded, showOffsetDialog)
        },
    )

    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(normalizeEmojiText("🗂️ "), color = txtColor)
                FailsafeSoundLabel(strings, txtColor)
            }
        },
        onClick = {
            openFailsafeSoundMenuAction(context, menuExpanded, showFailsafeSoundDialog)
        },
    )

    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(normalizeEmojiText("❔ "), color = txtColor)
                ColorSettingsLabel(strings, txtColor)
            }
        },
        onClick = {
            openColorSettingsAction(context, menuExpanded, showColorDialog)
        },
    )

    // Separates the about entry from the settings entries above it.
    HorizontalDivider(color = btnBg)

    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(normalizeEmojiText("📖 "), color = txtColor)
                AboutMenuLabel(strings, txtColor)
            }
        },
        onClick = {
            openAboutMenuAction(context, menuExpanded, showAboutDialog)
        },
    )
}

/**
 * Returns the text unchanged; every emoji prefix in the menu passes through it.
 */
private fun normalizeEmojiText(text: String): String = text

// Permission card content of the alarm setup screen and its button actions.

private fun openOverlaySettings(context: Context) {
    performUiHaptic(context)
    // Opens the overlay permission page for this package.
    context.startActivity(
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.packageName)
        )
    )
}

/**
 * Opens this package's app info page.
 */
private fun openAppDetails(context: Context) {
    performUiHaptic(context)
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.packageName)
        )
    )
}

/**
 * This settings action exists only from Android 12; the card shows its button only there.
 */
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
    // The same checks as the resume handler, run on demand.
    performUiHaptic(context)
    overlayState.value = Settings.canDrawOverlays(context)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        exactState.value = am.canScheduleExactAlarms()
    }
}

/**
 * Shows only the buttons for missing permissions, plus a refresh button that is always present.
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
            // Remembered per context so recomposition keeps the same click lambda.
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

            // The restricted-settings hint and app info button appear from Android 13, and only
            // while the overlay permission is missing.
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

        // Refresh re-reads both permissions; once both are granted the parent stops composing this
        // card.
        val onClickRefresh = remember(
            context
        ) { { refreshPermissions(context, overlayState, exactState) } }
        TextButton(onClick = onClickRefresh) {
            Text(strings.permRefresh, color = activeColor)
        }
    }
}

// Content of the daily alarm card: title, time display with arrow buttons and the action buttons.
@Composable
private fun ColumnScope.AlarmSetupCard(
    lang: MutableState<String>,
    enabledFlag: MutableState<Boolean>,
    hour: MutableIntState,
    minute: MutableIntState,
    failsafeOffset: MutableIntState,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    showTimePicker: MutableState<Boolean>,
    buttonColor: Color,
    textColor: Color,
    accentColor: Color,
    tonalColor: Color,
    strings: AppStrings,
    showDialog: MutableState<Boolean>,
    context: Context
) {
    // Alias of enabledFlag, read for the colour of the time.
    val highlightHour = enabledFlag
    // Title, the time between minus and plus, the change button and the time-left label.
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            strings.dailyAlarmTitle,
            color = textColor,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(6.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // − posunie budík o minútu skôr; záložný čas ide za ním o svoj posun
            FilledTonalButton(
                onClick = {
                    shiftMainAlarmBackward(context, hour, minute, failsafeOffset, failsafeHour, failsafeMinute, hasUnsavedChanges)
                },
                modifier = Modifier.size(46.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = tonalColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) { minusLabel(accentColor) }

            // Hodinky
            Box(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable {
                        // Tapping the clock opens the time picker, the same as the "change time"
                        // button below.
                        showTimePicker.value = true
                    }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                // Accent colour while enabled, plain text colour otherwise.
                Text(
                    text = formatTimeNoLeadingZero(hour.intValue, minute.intValue),
                    color = if (highlightHour.value) accentColor else textColor,
                    fontSize = 54.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
            }

            // + posunie budík o minútu neskôr (wrap cez polnoc)
            FilledTonalButton(
                onClick = {
                    shiftMainAlarmForward(context, hour, minute, failsafeOffset, failsafeHour, failsafeMinute, hasUnsavedChanges)
                },
                modifier = Modifier.size(46.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = tonalColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) { plusLabel(accentColor) }
        }

        Spacer(Modifier.height(10.dp))

        // "Zmeniť čas budíka" button (bez šípky)
        val pillShape = RoundedCornerShape(50)
        // Thin accent border for the pill button.
        val pillBorder = BorderStroke(1.dp, accentColor.copy(alpha = 0.25f))
        // This is the second entry to the time picker.
        Button(
            onClick = {
                showTimePicker.value = true
            },
            shape = pillShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = buttonColor,
                contentColor = contentColorForBg(buttonColor)
            ),
            border = pillBorder
        ) {
            Text(strings.changeAlarmBtn, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        Spacer(Modifier.height(6.dp))

        // The "⏳ Alarm will ring in …" label opens the sleep-length dialog. When enabledFlag is false the label is
        // dimmed to half alpha, but the button stays clickable and still opens the dialog.
        TextButton(onClick = { showDialog.value = true }) {
            // The minutes are computed during composition from the current time and the alarm
            // holders.
            startsInLabel(
                getMinutesUntilAlarm(hour.intValue, minute.intValue),
                state = lang,
                color = if (enabledFlag.value) buttonColor else buttonColor.copy(alpha = 0.5f)
            )
        }
    }
}

/**
 * Moves the alarm one minute earlier; the caller passes the offset, failsafe hour, failsafe minute
 * and unsaved flag as startHour, startMinute, endHour and endMinute.
 */
private fun shiftMainAlarmBackward(
    context: Context,
    hour: MutableIntState,
    minute: MutableIntState,
    startHour: MutableIntState,
    startMinute: MutableIntState,
    endHour: MutableIntState,
    endMinute: MutableState<Boolean>
) = shiftMainAlarmByMinutes(
    context,
    hour,
    minute,
    startHour,
    startMinute,
    endHour,
    endMinute,
    -1
)

// Plays the UI haptic and opens the dialog backed by the given state.
private fun openFirstDialog(context: Context, state: MutableState<Boolean>) {
    // Plays the click and opens the given dialog.
    performUiHaptic(context)
    state.value = true
}

@Composable
private fun RowScope.minusLabel(color: Color) {
    Text(
        text = "-",
        color = color,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Moves the alarm one minute later; parameters are forwarded in the same order as in
 * shiftMainAlarmBackward.
 */
private fun shiftMainAlarmForward(
    context: Context,
    hour: MutableIntState,
    minute: MutableIntState,
    startHour: MutableIntState,
    startMinute: MutableIntState,
    endHour: MutableIntState,
    endMinute: MutableState<Boolean>
) = shiftMainAlarmByMinutes(
    context,
    hour,
    minute,
    startHour,
    startMinute,
    endHour,
    endMinute,
    1
)

@Composable
private fun RowScope.plusLabel(color: Color) {
    Text(
        text = "+",
        color = color,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Same as openFirstDialog: a click, then the flag set.
 */
private fun openSecondDialog(context: Context, state: MutableState<Boolean>) {
    performUiHaptic(context)
    state.value = true
}

/**
 * Bold change-alarm label with inner padding.
 */
@Composable
private fun RowScope.changeAlarmButtonLabel(strings: AppStrings) {
    Text(strings.changeAlarmBtn, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), fontWeight = FontWeight.Bold)
}

/**
 * Same as openFirstDialog: a click, then the flag set.
 */
private fun openChangeAlarmDialog(context: Context, state: MutableState<Boolean>) {
    performUiHaptic(context)
    state.value = true
}

/**
 * Hourglass prefix plus the time-left text in the current language.
 */
@Composable
private fun RowScope.startsInLabel(minutes: Int, color: Color, state: MutableState<String>) {
    Text(
        text = "\u23f3 ${formatAlarmStartsInLabel(minutes, state.value)}",
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center
    )
}

// Snooze length card: a -/+ stepper around the current value and a row of preset chips.
@Composable
private fun ColumnScope.SnoozeCardContent(
    strings: AppStrings,
    titleColor: Color,
    buttonColor: Color,
    context: Context,
    textColor: Color,
    snoozeMinutes: MutableIntState,
    settingsChanged: MutableState<Boolean>,
    accentColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = strings.snoozeTitle,
            color = titleColor,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Minus never goes below 1 minute.
            FilledTonalButton(
                onClick = {
                    saveSnoozeMinutes(
                        context,
                        (snoozeMinutes.intValue - 1).coerceAtLeast(1),
                        snoozeMinutes,
                        settingsChanged
                    )
                },
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(text = "\u2212", color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                text = "${snoozeMinutes.intValue}\u00a0${strings.minUnit}",
                modifier = Modifier.padding(horizontal = 24.dp),
                color = textColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // Plus has no upper limit here.
            FilledTonalButton(
                onClick = {
                    saveSnoozeMinutes(
                        context,
                        snoozeMinutes.intValue + 1,
                        snoozeMinutes,
                        settingsChanged
                    )
                },
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(text = "+", color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Preset chips; one is highlighted only when the value equals it exactly.
            for (minutes in listOf(3, 5, 10, 15)) {
                val selected = snoozeMinutes.intValue == minutes
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) accentColor else accentColor.copy(alpha = 0.16f))
                        .border(
                            if (selected) 2.dp else 1.dp,
                            if (selected) accentColor else accentColor.copy(alpha = 0.55f),
                            RoundedCornerShape(10.dp)
                        )
                        .clickable {
                            // A preset is stored the same way as a stepper change.
                            saveSnoozeMinutes(context, minutes, snoozeMinutes, settingsChanged)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "$minutes\u00a0${strings.minUnit}",
                        color = if (selected) contentColorForBg(accentColor) else textColor,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

// Stores the chosen snooze length and marks the settings as changed.
private fun saveSnoozeMinutes(
    context: Context,
    minutes: Int,
    snoozeMinutes: MutableIntState,
    settingsChanged: MutableState<Boolean>
) {
    snoozeMinutes.intValue = minutes
    // Opens the preferences by the screen's file name and writes at once, so a snooze change is
    // kept even without saving.
    context.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
        .edit()
        .putInt("snooze_min", minutes)
        .apply()
    // The unsaved flag is set as well, so the save button offers to save.
    settingsChanged.value = true
}

// Volume card body of the alarm setup screen: volume title with info button,
// volume slider between step buttons, low-volume warning and the gradual-volume row.
@Composable
private fun ColumnScope.AlarmSetupCardContent(
    strings: AppStrings,
    appAccentColor: Color,
    cardColor: Color,
    context: Context,
    coroutineScope: CoroutineScope,
    sharedPrefs: SharedPreferences,
    textColor: Color,
    infoIconColor: Color,
    selectedVolumePercent: MutableIntState,
    setupDialog: MutableState<SetupDialog>,
    gradualIncreaseJob: MutableState<Job?>,
    plannedAlarmDayOffset: MutableIntState,
    verticalDragAccumulator: MutableState<Float> = mutableStateOf(0f),
    gradualInfoReturnToAlarmSetup: MutableState<Boolean>,
    gradualEnabled: MutableState<Boolean>,
    alarmHour: MutableState<Int> = mutableStateOf(0),
    alarmMinute: MutableState<Int> = mutableStateOf(0),
    alarmDate: MutableState<LocalDate> = mutableStateOf(LocalDate.MIN),
    bottomAlarmButtonsHeight: MutableState<Float> = mutableStateOf(0f),
    showAlarmStoppedMessage: MutableState<Boolean>,
    volumeChangeJob: MutableState<Job?>,
    alarmTimeZoomProgress: MutableState<Float> = mutableStateOf(0f),
    gradualRowHeight: MutableState<Float> = mutableStateOf(0f),
    gradualSeconds: MutableState<Int> = mutableStateOf(0),
    isPlayingAlarm: MutableState<Boolean>,
    isPlayingPreview: MutableState<Boolean>,
    volumePreviewRunning: MutableState<Boolean> = mutableStateOf(false),
    soundSource: MutableState<String>,
    localUri: MutableState<String>,
    youtubeUrl: MutableState<String>,
    spotifyUrl: MutableState<String>,
    ytPreviewUrl: MutableState<String>,
    spotifyYtId: MutableState<String>,
    spotifyStatus: MutableState<Boolean>,
    spotifyTrack: MutableState<String>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    infoTextColor: Color
) {
    // In the screen's terms: selectedVolumePercent = alarmVolume, setupDialog = infoDialog,
    // gradualIncreaseJob = gradualPreviewJob, plannedAlarmDayOffset = systemAlarmVolume,
    // gradualInfoReturnToAlarmSetup = hasUnsavedChanges, gradualEnabled = gradualVolume,
    // showAlarmStoppedMessage = isPlayingYoutubePreview, volumeChangeJob = volumePreviewJob,
    // isPlayingAlarm = isPlayingSpotifyPreview; the other states are not used.
    // replayVolume stores a new volume and replays the chosen sound; gradual replays it rising.
    val replayVolume = { newVolume: Int, gradual: Boolean ->
        if (!gradual) {
            // Non-gradual path: store the clamped volume, apply it and preview the chosen source.
            updateAlarmVolumeAndPreview(selectedVolumePercent, gradualInfoReturnToAlarmSetup, context, plannedAlarmDayOffset, soundSource, localUri, coroutineScope, ytPreviewUrl, isPlayingPreview, previewPlayer, activePreviewKey, volumeChangeJob, gradualIncreaseJob, showAlarmStoppedMessage, isPlayingAlarm, youtubeUrl, spotifyUrl, sharedPrefs, spotifyYtId, spotifyStatus, spotifyTrack, newVolume)
        } else if (soundSource.value == "YOUTUBE" && youtubeUrl.value.isNotEmpty()) {
            // Gradual YouTube preview: 7 s of the link with the media volume ramp.
            startYoutubePreviewInSetup(coroutineScope, youtubeUrl, ytPreviewUrl, showAlarmStoppedMessage, selectedVolumePercent, context, volumeChangeJob, gradualIncreaseJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingAlarm, youtubeUrl.value, 7000L, true)
        } else if (soundSource.value == "SPOTIFY" && spotifyUrl.value.isNotEmpty()) {
            // Gradual Spotify preview with the same 7 s and ramp.
            startSpotifyPreviewInSetup(coroutineScope, sharedPrefs, spotifyUrl, ytPreviewUrl, isPlayingAlarm, selectedVolumePercent, context, volumeChangeJob, gradualIncreaseJob, previewPlayer, activePreviewKey, isPlayingPreview, showAlarmStoppedMessage, spotifyYtId, spotifyStatus, spotifyTrack, spotifyUrl.value, 7000L, true)
        } else {
            // Precedence makes this DEFAULT* or (LOCAL with a file). Example: LOCAL without a file
            // plays DEFAULT_1.
            val key = if (soundSource.value.startsWith("DEFAULT") || soundSource.value == "LOCAL" && localUri.value.isNotEmpty()) soundSource.value else "DEFAULT_1"
            // No stop time is given with gradual on, so playSoundPreview uses its 6 s default.
            playSoundPreview(coroutineScope, context, ytPreviewUrl, selectedVolumePercent, plannedAlarmDayOffset, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumeChangeJob, gradualIncreaseJob, showAlarmStoppedMessage, isPlayingAlarm, key, null, true)
        }
    }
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
            // The title shows the percent next to the label.
            Text(
                text = strings.volumeTitle + ": ${selectedVolumePercent.intValue}\u00A0%",
                color = textColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Opens the info dialog with the volume preview hint.
            SmallInfoIconButton(
                tintColor = infoIconColor,
                decorationColor = cardColor,

                onClick = { showVolumeInfo(context = context, strings = strings, setupDialog = setupDialog) }
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One step down; the update clamps at 10.
            FilledTonalButton(
                onClick = {
                    decreaseVolume(
                        context = context,
                        selectedVolumePercent = selectedVolumePercent,
                        gradualIncreaseJob = gradualIncreaseJob,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        coroutineScope = coroutineScope,
                        gradualEnabled = gradualEnabled,
                        alarmHour = alarmHour,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        volumeChangeJob = volumeChangeJob,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        gradualRowHeight = gradualRowHeight,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        replay = replayVolume,
                        volumePreviewRunning = volumePreviewRunning
                    )
                },
                modifier = Modifier.size(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = cardColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                VolumeDownButtonContent(textColor = textColor)
            }

            // During a drag only the number changes; the preview plays when the drag ends.
            Slider(
                value = selectedVolumePercent.intValue.toFloat(),
                onValueChange = { value ->
                    volumeChanged(
                        context = context,
                        selectedVolumePercent = selectedVolumePercent,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        value = value
                    )
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp, vertical = 0.dp),
                valueRange = 10f..100f,
                steps = 0,
                onValueChangeFinished = {
                    onVolumeChangeFinished(
                        selectedVolumePercent = selectedVolumePercent,
                        gradualIncreaseJob = gradualIncreaseJob,
                        context = context,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        coroutineScope = coroutineScope,
                        gradualEnabled = gradualEnabled,
                        alarmHour = alarmHour,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        volumeChangeJob = volumeChangeJob,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        gradualRowHeight = gradualRowHeight,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        replay = replayVolume,
                        volumePreviewRunning = volumePreviewRunning
                    )
                },
                colors = SliderDefaults.colors(
                    thumbColor = infoIconColor,
                    activeTrackColor = infoIconColor,
                    inactiveTrackColor = cardColor
                )
            )

            // One step up; the update clamps at 100.
            FilledTonalButton(
                onClick = {
                    increaseVolume(
                        context = context,
                        selectedVolumePercent = selectedVolumePercent,
                        gradualIncreaseJob = gradualIncreaseJob,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        coroutineScope = coroutineScope,
                        gradualEnabled = gradualEnabled,
                        alarmHour = alarmHour,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        volumeChangeJob = volumeChangeJob,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        gradualRowHeight = gradualRowHeight,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        replay = replayVolume,
                        volumePreviewRunning = volumePreviewRunning
                    )
                },
                modifier = Modifier.size(42.dp),
                shape = CircleShape,
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = cardColor
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                VolumeUpButtonContent(textColor = textColor)
            }
        }

        // Below 25 % a warning in the secondary colour appears.
        if (selectedVolumePercent.intValue < 25) {
            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = strings.lowAlarmVolumeWarning,
                color = appAccentColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        val gradualUi = gradualEnabled.value

        // Tapping the row flips gradual volume like the switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(cardColor)
                .clickable {
                    onGradualRowClick(
                        context = context,
                        gradualEnabled = gradualEnabled,
                        gradualIncreaseJob = gradualIncreaseJob,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualRowHeight = gradualRowHeight,
                        coroutineScope = coroutineScope,
                        volumeChangeJob = volumeChangeJob,
                        selectedVolumePercent = selectedVolumePercent,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        alarmHour = alarmHour,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        replay = replayVolume,
                        volumePreviewRunning = volumePreviewRunning
                    )
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = strings.gradualVolumeTitle,
                    modifier = Modifier.weight(1f, fill = false),
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.width(8.dp))

                SmallInfoIconButton(
                    tintColor = infoIconColor,
                    decorationColor = infoTextColor,

                    onClick = { showGradualInfo(context = context, strings = strings, setupDialog = setupDialog) }
                )
            }

            // Turning it on plays a rising preview; turning it off plays nothing.
            Switch(
                checked = gradualUi,
                onCheckedChange = { checked ->
                    onGradualSwitchChanged(
                        context = context,
                        gradualEnabled = gradualEnabled,
                        gradualIncreaseJob = gradualIncreaseJob,
                        verticalDragAccumulator = verticalDragAccumulator,
                        gradualRowHeight = gradualRowHeight,
                        coroutineScope = coroutineScope,
                        volumeChangeJob = volumeChangeJob,
                        selectedVolumePercent = selectedVolumePercent,
                        bottomAlarmButtonsHeight = bottomAlarmButtonsHeight,
                        showAlarmStoppedMessage = showAlarmStoppedMessage,
                        alarmMinute = alarmMinute,
                        alarmDate = alarmDate,
                        alarmHour = alarmHour,
                        alarmTimeZoomProgress = alarmTimeZoomProgress,
                        plannedAlarmDayOffset = plannedAlarmDayOffset,
                        gradualInfoReturnToAlarmSetup = gradualInfoReturnToAlarmSetup,
                        gradualSeconds = gradualSeconds,
                        sharedPrefs = sharedPrefs,
                        isPlayingAlarm = isPlayingAlarm,
                        isPlayingPreview = isPlayingPreview,
                        volumePreviewRunning = volumePreviewRunning,
                        replay = replayVolume,
                        value = checked
                    )
                }
            )
        }

    }
}

// The info dialog's (title, text) pair.
typealias SetupDialog = Pair<String, String>?

private fun showVolumeInfo(context: Context, strings: AppStrings, setupDialog: MutableState<SetupDialog>) {
    // Shows the volume title and preview hint in the info dialog.
    performUiHaptic(context)
    setupDialog.value = strings.volumeTitle to strings.volumePreviewHint
}

/**
 * Shows the gradual-volume title and description in the info dialog.
 */
private fun showGradualInfo(context: Context, strings: AppStrings, setupDialog: MutableState<SetupDialog>) {
    performUiHaptic(context)
    setupDialog.value = strings.gradualVolumeTitle to strings.gradualVolumeDesc
}

@Composable private fun RowScope.VolumeDownButtonContent(textColor: Color) = MinusLabel(textColor)
@Composable private fun RowScope.VolumeUpButtonContent(textColor: Color) = PlusLabel(textColor)

/**
 * Only the value, the volume holder and the context are used; onVolumeSliderChanged clamps to
 * 10..100 and ticks on change.
 */
private fun volumeChanged(context: Context, selectedVolumePercent: MutableIntState, plannedAlarmDayOffset: MutableIntState, value: Float) =
    onVolumeSliderChanged(value, selectedVolumePercent, context)

// The card's step, slider-end and gradual handlers get its whole state set by name; only the volume,
// the gradual flag, the unsaved-changes flag and replay (the card's preview) are used.
private fun decreaseVolume(context: Context, selectedVolumePercent: MutableIntState, gradualIncreaseJob: Any?, plannedAlarmDayOffset: Any?, verticalDragAccumulator: Any?, gradualInfoReturnToAlarmSetup: Any?, coroutineScope: Any?, gradualEnabled: Any?, alarmHour: Any?, alarmMinute: Any?, alarmDate: Any?, bottomAlarmButtonsHeight: Any?, showAlarmStoppedMessage: Any?, volumeChangeJob: Any?, alarmTimeZoomProgress: Any?, gradualRowHeight: Any?, gradualSeconds: Any?, sharedPrefs: Any?, isPlayingAlarm: Any?, isPlayingPreview: Any?, volumePreviewRunning: Any?, replay: (Int, Boolean) -> Unit) {
    performUiHaptic(context)
    // The replay path clamps, so 10 minus one stays 10.
    replay(selectedVolumePercent.intValue - 1, false)
}

private fun increaseVolume(context: Context, selectedVolumePercent: MutableIntState, gradualIncreaseJob: Any?, plannedAlarmDayOffset: Any?, verticalDragAccumulator: Any?, gradualInfoReturnToAlarmSetup: Any?, coroutineScope: Any?, gradualEnabled: Any?, alarmHour: Any?, alarmMinute: Any?, alarmDate: Any?, bottomAlarmButtonsHeight: Any?, showAlarmStoppedMessage: Any?, volumeChangeJob: Any?, alarmTimeZoomProgress: Any?, gradualRowHeight: Any?, gradualSeconds: Any?, sharedPrefs: Any?, isPlayingAlarm: Any?, isPlayingPreview: Any?, volumePreviewRunning: Any?, replay: (Int, Boolean) -> Unit) {
    performUiHaptic(context)
    replay(selectedVolumePercent.intValue + 1, false)
}

/**
 * Replays at the value the drag left, which also marks the settings changed.
 */
private fun onVolumeChangeFinished(context: Context, selectedVolumePercent: MutableIntState, gradualIncreaseJob: Any?, plannedAlarmDayOffset: Any?, verticalDragAccumulator: Any?, gradualInfoReturnToAlarmSetup: Any?, coroutineScope: Any?, gradualEnabled: Any?, alarmHour: Any?, alarmMinute: Any?, alarmDate: Any?, bottomAlarmButtonsHeight: Any?, showAlarmStoppedMessage: Any?, volumeChangeJob: Any?, alarmTimeZoomProgress: Any?, gradualRowHeight: Any?, gradualSeconds: Any?, sharedPrefs: Any?, isPlayingAlarm: Any?, isPlayingPreview: Any?, volumePreviewRunning: Any?, replay: (Int, Boolean) -> Unit) =
    replay(selectedVolumePercent.intValue, false)

/**
 * A row tap passes the inverse of the current value.
 */
private fun onGradualRowClick(context: Context, selectedVolumePercent: MutableIntState, gradualIncreaseJob: Any?, plannedAlarmDayOffset: Any?, verticalDragAccumulator: Any?, gradualInfoReturnToAlarmSetup: MutableState<Boolean>, coroutineScope: Any?, gradualEnabled: MutableState<Boolean>, alarmHour: Any?, alarmMinute: Any?, alarmDate: Any?, bottomAlarmButtonsHeight: Any?, showAlarmStoppedMessage: Any?, volumeChangeJob: Any?, alarmTimeZoomProgress: Any?, gradualRowHeight: Any?, gradualSeconds: Any?, sharedPrefs: Any?, isPlayingAlarm: Any?, isPlayingPreview: Any?, volumePreviewRunning: Any?, replay: (Int, Boolean) -> Unit) =
    setGradualVolume(context, selectedVolumePercent, gradualInfoReturnToAlarmSetup, gradualEnabled, replay, !gradualEnabled.value)

/**
 * The switch passes its requested value.
 */
private fun onGradualSwitchChanged(context: Context, selectedVolumePercent: MutableIntState, gradualIncreaseJob: Any?, plannedAlarmDayOffset: Any?, verticalDragAccumulator: Any?, gradualInfoReturnToAlarmSetup: MutableState<Boolean>, coroutineScope: Any?, gradualEnabled: MutableState<Boolean>, alarmHour: Any?, alarmMinute: Any?, alarmDate: Any?, bottomAlarmButtonsHeight: Any?, showAlarmStoppedMessage: Any?, volumeChangeJob: Any?, alarmTimeZoomProgress: Any?, gradualRowHeight: Any?, gradualSeconds: Any?, sharedPrefs: Any?, isPlayingAlarm: Any?, isPlayingPreview: Any?, volumePreviewRunning: Any?, replay: (Int, Boolean) -> Unit, value: Boolean) =
    setGradualVolume(context, selectedVolumePercent, gradualInfoReturnToAlarmSetup, gradualEnabled, replay, value)

// Switching gradual volume on previews the chosen sound rising to the set volume.
private fun setGradualVolume(context: Context, volume: MutableIntState, dirty: MutableState<Boolean>, gradualEnabled: MutableState<Boolean>, replay: (Int, Boolean) -> Unit, value: Boolean) {
    performUiHaptic(context)
    gradualEnabled.value = value
    dirty.value = true
    // Replays at the current volume with the ramp.
    if (value) replay(volume.intValue, true)
}

// Click handlers and button labels of the alarm setup screen's sound and external music preview controls.

private fun stopPreviewClick(context: Context, volumePreviewJob: MutableState<Job?>, gradualPreviewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, activePreviewKey: MutableState<String?>, isPlayingPreview: MutableState<Boolean>, isPlayingYoutubePreview: MutableState<Boolean>, isPlayingSpotifyPreview: MutableState<Boolean>) { performUiHaptic(context); stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview) }
/**
 * Stop label in the sound card header.
 */
@Composable private fun RowScope.StopPreviewLabel(strings: AppStrings, color: Color) { Text(strings.stopPreview, color = color, fontWeight = FontWeight.ExtraBold) }

// Selecting a source starts its preview right away, or asks for a file when no local sound is chosen yet.
private fun onSourceSelected(context: Context, source: String, launcher: ManagedActivityResultLauncher<Array<String>, Uri?>, soundSource: MutableState<String>, hasUnsavedChanges: MutableState<Boolean>, scope: CoroutineScope, ytPreviewUrl: MutableState<String>, alarmVolume: MutableIntState, systemAlarmVolume: MutableIntState, localUri: MutableState<String>, isPlayingPreview: MutableState<Boolean>, previewPlayer: MutableState<MediaPlayer?>, activePreviewKey: MutableState<String?>, volumePreviewJob: MutableState<Job?>, gradualPreviewJob: MutableState<Job?>, isPlayingYoutubePreview: MutableState<Boolean>, isPlayingSpotifyPreview: MutableState<Boolean>, youtubeUrl: MutableState<String>, spotifyUrl: MutableState<String>, preferences: SharedPreferences, spotifyYtId: MutableState<String>, spotifyStatus: MutableState<Boolean>, spotifyTrack: MutableState<String>) { performUiHaptic(context); setSourceType(soundSource, source); setSoundChanged(hasUnsavedChanges, true); when (source) { "SPOTIFY" -> if (spotifyUrl.getSpotifyUrl().isNotEmpty()) startSpotifyPreviewInSetup(scope, preferences, spotifyUrl, ytPreviewUrl, isPlayingSpotifyPreview, alarmVolume, context, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, spotifyYtId, spotifyStatus, spotifyTrack, spotifyUrl.getSpotifyUrl(), Long.MAX_VALUE, false) else stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview); "YOUTUBE" -> if (youtubeUrl.getYoutubeUrl().isNotEmpty() && extractYouTubeVideoId(youtubeUrl.getYoutubeUrl()) != null) startYoutubePreviewInSetup(scope, youtubeUrl, ytPreviewUrl, isPlayingYoutubePreview, alarmVolume, context, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingSpotifyPreview, youtubeUrl.getYoutubeUrl()) else stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview); "LOCAL" -> { stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview); if (localUri.getLocalSoundUri().isNotEmpty()) playSoundPreview(scope, context, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, "LOCAL", 8000L) else launcher.launch(arrayOf("audio/*")) }; "DEFAULT_1", "DEFAULT_2", "DEFAULT_3" -> playSoundPreview(scope, context, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, source) } }

/**
 * Opens the system document picker for any audio type.
 */
private fun onPickLocalSoundClick(context: Context, launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) { performUiHaptic(context); launcher.launch(arrayOf("audio/*")) }
@Composable private fun RowScope.OpenMusicFolderLabel(strings: AppStrings, color: Color) { Text(strings.openMusicFolder, color = color, fontWeight = FontWeight.SemiBold) }

/**
 * Toggles the local preview; with no file yet playSoundPreview falls back to the system alarm
 * sound.
 */
private fun onLocalPreviewClick(context: Context, isPlayingPreview: MutableState<Boolean>, volumePreviewJob: MutableState<Job?>, gradualPreviewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, activePreviewKey: MutableState<String?>, isPlayingYoutubePreview: MutableState<Boolean>, isPlayingSpotifyPreview: MutableState<Boolean>, scope: CoroutineScope, ytPreviewUrl: MutableState<String>, alarmVolume: MutableIntState, systemAlarmVolume: MutableIntState, localUri: MutableState<String>) { performUiHaptic(context); if (isPlayingPreview.isLocalPreviewPlaying()) stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview) else playSoundPreview(scope, context, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, "LOCAL") }
/**
 * The text follows isPlayingPreview, which other previews also set.
 */
@Composable private fun RowScope.LocalPreviewLabel(strings: AppStrings, color: Color, localPreviewPlaying: MutableState<Boolean>) { Text(if (localPreviewPlaying.isLocalPreviewPlaying()) strings.stopExternalPreviewBtn else strings.previewLocalBtn, color = color, fontWeight = FontWeight.Bold) }

// Opens the installed app, falling back to the web player when it is missing.
private fun onOpenExternalAppClick(context: Context, youtube: Boolean, volumePreviewJob: MutableState<Job?>, gradualPreviewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, activePreviewKey: MutableState<String?>, isPlayingPreview: MutableState<Boolean>, isPlayingYoutubePreview: MutableState<Boolean>, isPlayingSpotifyPreview: MutableState<Boolean>) { performUiHaptic(context); stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview); try { val intent = if (youtube) context.packageManager.getLaunchIntentForPackage("com.google.android.youtube") ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com")) else context.packageManager.getLaunchIntentForPackage("com.spotify.music") ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com")); context.startActivity(intent) } catch (_: Exception) {} }
/**
 * Label of the open-app button for the current source.
 */
@Composable private fun RowScope.OpenExternalAppLabel(youtube: Boolean, strings: AppStrings) { Text(if (youtube) strings.openYoutubeBtn else strings.openSpotifyBtn, fontWeight = FontWeight.Bold) }

/**
 * Pastes the first clipboard item into the current source's link and starts its preview; an empty
 * clipboard does nothing.
 */
private fun onPasteClipboardClick(context: Context, youtube: Boolean, youtubeUrl: MutableState<String>, hasUnsavedChanges: MutableState<Boolean>, scope: CoroutineScope, ytPreviewUrl: MutableState<String>, isPlayingYoutubePreview: MutableState<Boolean>, alarmVolume: MutableIntState, volumePreviewJob: MutableState<Job?>, gradualPreviewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, activePreviewKey: MutableState<String?>, isPlayingPreview: MutableState<Boolean>, isPlayingSpotifyPreview: MutableState<Boolean>, spotifyUrl: MutableState<String>, preferences: SharedPreferences, spotifyYtId: MutableState<String>, spotifyStatus: MutableState<Boolean>, spotifyTrack: MutableState<String>) { performUiHaptic(context); val text = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString() ?: ""; if (text.isNotEmpty()) if (youtube) { setYoutubeUrl(youtubeUrl, text); setSoundChanged(hasUnsavedChanges, true); startYoutubePreviewInSetup(scope, youtubeUrl, ytPreviewUrl, isPlayingYoutubePreview, alarmVolume, context, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingSpotifyPreview, text) } else { setSpotifyUrl(spotifyUrl, text); setSoundChanged(hasUnsavedChanges, true); startSpotifyPreviewInSetup(scope, preferences, spotifyUrl, ytPreviewUrl, isPlayingSpotifyPreview, alarmVolume, context, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, spotifyYtId, spotifyStatus, spotifyTrack, text, Long.MAX_VALUE, false) } }
@Composable private fun RowScope.PasteClipboardLabel(strings: AppStrings, color: Color) { Text(strings.pasteClipboardBtn, color = color) }

/**
 * Typing only stores the link and marks the change; it starts no preview.
 */
private fun onUrlChange(youtube: Boolean, youtubeUrl: MutableState<String>, spotifyUrl: MutableState<String>, soundChanged: MutableState<Boolean>, it: String) { if (youtube) setYoutubeUrl(youtubeUrl, it) else setSpotifyUrl(spotifyUrl, it); setSoundChanged(soundChanged, true) }
/**
 * Field label for the current source.
 */
@Composable private fun UrlLabel(youtube: Boolean) { Text(if (youtube) "YouTube URL" else "Spotify URL") }

/**
 * Toggles the external preview of the current source.
 */
private fun onExternalPreviewClick(context: Context, youtube: Boolean, isPlayingYoutubePreview: MutableState<Boolean>, volumePreviewJob: MutableState<Job?>, gradualPreviewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, activePreviewKey: MutableState<String?>, isPlayingPreview: MutableState<Boolean>, isPlayingSpotifyPreview: MutableState<Boolean>, youtubeUrl: MutableState<String>, scope: CoroutineScope, ytPreviewUrl: MutableState<String>, alarmVolume: MutableIntState, spotifyUrl: MutableState<String>, preferences: SharedPreferences, spotifyYtId: MutableState<String>, spotifyStatus: MutableState<Boolean>, spotifyTrack: MutableState<String>) { performUiHaptic(context); if (youtube) if (isPlayingYoutubePreview.isYoutubePreviewPlaying()) stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview) else startYoutubePreviewInSetup(scope, youtubeUrl, ytPreviewUrl, isPlayingYoutubePreview, alarmVolume, context, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingSpotifyPreview, youtubeUrl.getYoutubeUrl()) else if (isPlayingSpotifyPreview.isSpotifyPreviewPlaying()) stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview) else startSpotifyPreviewInSetup(scope, preferences, spotifyUrl, ytPreviewUrl, isPlayingSpotifyPreview, alarmVolume, context, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, spotifyYtId, spotifyStatus, spotifyTrack, spotifyUrl.getSpotifyUrl(), Long.MAX_VALUE, false) }
/**
 * Stop text while that source plays, otherwise its preview text.
 */
@Composable private fun RowScope.ExternalPreviewLabel(youtube: Boolean, strings: AppStrings, color: Color, youtubePreviewPlaying: MutableState<Boolean>, spotifyPreviewPlaying: MutableState<Boolean>) { Text(if (if (youtube) youtubePreviewPlaying.isYoutubePreviewPlaying() else spotifyPreviewPlaying.isSpotifyPreviewPlaying()) strings.stopExternalPreviewBtn else if (youtube) strings.previewYoutubeBtn else strings.previewSpotifyBtn, color = color, fontWeight = FontWeight.ExtraBold) }

// Plain reads and writes of the setup screen's state holders.
private fun MutableState<String>.getSpotifyUrl(): String = value
private fun MutableState<String>.getYoutubeUrl(): String = value
private fun MutableState<String>.getLocalSoundUri(): String = value
private fun MutableState<Boolean>.isLocalPreviewPlaying(): Boolean = value
private fun MutableState<Boolean>.isYoutubePreviewPlaying(): Boolean = value
private fun MutableState<Boolean>.isSpotifyPreviewPlaying(): Boolean = value
private fun setSoundChanged(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSourceType(state: MutableState<String>, value: String) { state.value = value }
private fun setSpotifyUrl(state: MutableState<String>, value: String) { state.value = value }
private fun setYoutubeUrl(state: MutableState<String>, value: String) { state.value = value }

/**
 * Small label, heavier while active.
 */
@Composable
private fun alarmSetupSmallText(
    text: String,
    active: Boolean
) {
    Text(
        text = text,
        fontSize = 11.sp,
        fontWeight = if (active) FontWeight.ExtraBold else FontWeight.SemiBold
    )
}

/**
 * Forwards every argument in order to saveAndEnableAlarmNow, whose parameter names say what each
 * is: the shared link, the preview holders, then the alarm settings.
 */
private fun saveAndEnableAlarm(
    context: Context,
    prefs: SharedPreferences,
    language: String?,
    strings: AppStrings,
    alarmEnabled: MutableState<Job?>,
    soundEnabled: MutableState<Job?>,
    vibrationEnabled: MutableState<MediaPlayer?>,
    mondayEnabled: MutableState<String?>,
    tuesdayEnabled: MutableState<Boolean>,
    wednesdayEnabled: MutableState<Boolean>,
    thursdayEnabled: MutableState<Boolean>,
    fridayEnabled: MutableState<Boolean>,
    saturdayEnabled: MutableState<Boolean>,
    hour: MutableIntState,
    minute: MutableIntState,
    snoozeMinutes: MutableIntState,
    snoozeCount: MutableIntState,
    alarmVolumePercent: MutableIntState,
    alarmFadeSeconds: MutableIntState,
    alarmRepeatCount: MutableIntState,
    alarmRepeatSeconds: MutableIntState,
    vibrationStrength: MutableIntState,
    preAlarmMinutes: MutableIntState,
    routineAlarmEnabled: MutableState<Boolean>,
    routineAlarmText: MutableState<Boolean>,
    routineAlarmDuration: MutableIntState,
    nightModeEnabled: MutableState<String>,
    smartWakeEnabled: MutableState<String>,
    snoozeDirectOnly: MutableState<String>,
    extraAlarmLabel: MutableState<String>,
    extraAlarmEnabled: MutableState<String>,
    extraAlarmSoundEnabled: MutableState<String>
) {
    saveAndEnableAlarmNow(
        context,
        prefs,
        language,
        strings,
        alarmEnabled,
        soundEnabled,
        vibrationEnabled,
        mondayEnabled,
        tuesdayEnabled,
        wednesdayEnabled,
        thursdayEnabled,
        fridayEnabled,
        saturdayEnabled,
        hour,
        minute,
        snoozeMinutes,
        snoozeCount,
        alarmVolumePercent,
        alarmFadeSeconds,
        alarmRepeatCount,
        alarmRepeatSeconds,
        vibrationStrength,
        preAlarmMinutes,
        routineAlarmEnabled,
        routineAlarmText,
        routineAlarmDuration,
        nightModeEnabled,
        smartWakeEnabled,
        snoozeDirectOnly,
        extraAlarmLabel,
        extraAlarmEnabled,
        extraAlarmSoundEnabled
    )
}

/**
 * Bold centred button label.
 */
@Composable
private fun RowScope.buttonLabel(text: String) {
    Text(
        text = text,
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center
    )
}

/**
 * Forwards its arguments in order to deactivateAlarmNow, whose parameter names describe them.
 */
private fun deactivateAlarm(
    context: Context,
    prefs: SharedPreferences,
    strings: AppStrings,
    alarmEnabled: MutableState<Job?>,
    soundEnabled: MutableState<Job?>,
    vibrationEnabled: MutableState<MediaPlayer?>,
    mondayEnabled: MutableState<String?>,
    tuesdayEnabled: MutableState<Boolean>,
    wednesdayEnabled: MutableState<Boolean>,
    thursdayEnabled: MutableState<Boolean>,
    fridayEnabled: MutableState<Boolean>,
    saturdayEnabled: MutableState<Boolean>,
    hour: MutableIntState,
    minute: MutableIntState,
    snoozeMinutes: MutableIntState,
    snoozeCount: MutableIntState
) {
    deactivateAlarmNow(
        context,
        prefs,
        strings,
        alarmEnabled,
        soundEnabled,
        vibrationEnabled,
        mondayEnabled,
        tuesdayEnabled,
        wednesdayEnabled,
        thursdayEnabled,
        fridayEnabled,
        saturdayEnabled,
        hour,
        minute,
        snoozeMinutes,
        snoozeCount
    )
}

/**
 * Label of the deactivate button.
 */
@Composable
private fun RowScope.deactivateButtonLabel(
    strings: AppStrings,
    alarmEnabled: MutableState<Boolean>
) {
    val isAlreadyDeactivated = !alarmSetupIsActive(alarmEnabled)
    Text(
        text = if (isAlreadyDeactivated) strings.btnAlreadyDeactivated else strings.btnDeactivateActive,
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center
    )
}

private fun alarmSetupIsActive(alarmEnabled: MutableState<Boolean>): Boolean = alarmEnabled.value

/**
 * Slider position of the failsafe offset, clamped to the 1..120 slider range.
 */
private fun Int.valueForSlider(): Float {
    return coerceIn(1, 120).toFloat()
}

/**
 * Grid of all palette colours, two per row, with the chosen key marked by a check and a thicker
 * border.
 */
@Composable
fun ColorGridSelector(
    selectedKey: String,
    language: String,
    onSelect: (PaletteColor) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Two swatches per row
        AppColorPalette.chunked(2).forEach { rowColors ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                rowColors.forEach { paletteColor ->
                    val isSelected = paletteColor.key == selectedKey
                    // Names follow the language passed in; anything but EN shows Slovak.
                    val name = if (language == "EN") paletteColor.nameEn else paletteColor.nameSk
                    // The label colour adapts to each swatch's brightness.
                    val contentColor = contentColorForBg(paletteColor.color)
                    // The selected border uses the label colour, so it shows on any swatch.
                    val borderColor = if (isSelected) contentColor else Color.Gray.copy(alpha = 0.5f)
                    val borderWidth = if (isSelected) 3.dp else 1.dp
                    val displayText = if (isSelected) "✓ $name" else name

                    // Equal weights split each row in half.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(paletteColor.color)
                            .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
                            .clickable { onSelect(paletteColor) }
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = displayText,
                            color = contentColor,
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * Turns a Spotify web link, with or without a locale segment, or a spotify: URI into one canonical
 * web form built from type and id; anything else comes back trimmed.
 */
fun normalizeSpotifyWebUrl(input: String): String {
    val trimmed = input.trim()
    // Accepts track, album, playlist, episode and show; parameters after the id are dropped
    // because the id class stops at non-alphanumerics.
    val webMatch = Regex("""spotify\.com/(?:intl-[a-zA-Z-]+/)?(track|album|playlist|episode|show)/([a-zA-Z0-9]+)""").find(trimmed)
    if (webMatch != null) {
        val type = webMatch.groupValues[1]
        val id = webMatch.groupValues[2]
        return "https://open.spotify.com/$type/$id"
    }
    // spotify:type:id URIs map to the same web form.
    val uriMatch = Regex("""spotify:(track|album|playlist|episode|show):([a-zA-Z0-9]+)""").find(trimmed)
    if (uriMatch != null) {
        val type = uriMatch.groupValues[1]
        val id = uriMatch.groupValues[2]
        return "https://open.spotify.com/$type/$id"
    }
    // Unmatched input may still start with http, and the caller then fetches it as is.
    return trimmed
}

/**
 * Fetches a page as text with browser-like headers, waiting up to 5 s to connect and 5 s per read;
 * it blocks, so it runs off the main thread, and any failure reaches the caller.
 */
private fun fetchUrlTextWithBrowserAgent(urlStr: String, desktop: Boolean = false): String {
    return try {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            instanceFollowRedirects = true
            // A desktop or mobile browser identity, chosen per request.
            val ua = if (desktop) {
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
            } else {
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            }
            setRequestProperty("User-Agent", ua)
            // Prefers Slovak, then English.
            setRequestProperty("Accept-Language", "sk-SK,sk;q=0.9,en-US;q=0.8,en;q=0.7")
            // Consent cookies sent with every request, including the Spotify ones.
            setRequestProperty("Cookie", "CONSENT=YES+cb.20230531-04-p0.en+FX+908; SOCS=CAISHAgBEhJnd3NfMjAyMzA4MTVfMF9SQzIaAmVuIAEaBgiAo_CmBg")
        }
        try {
            // use closes the reader; the finally disconnects even when reading throws.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        // Rethrown unchanged; callers wrap each fetch in their own catch.
        throw e
    }
}

/**
 * Decodes HTML entities in meta values and trims the result; on failure the raw text is returned
 * trimmed.
 */
private fun decodeHtmlEntities(raw: String): String {
    return try {
        @Suppress("DEPRECATION")
        Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    } catch (_: Exception) {
        raw.trim()
    }
}

/**
 * Returns the first 11-character video id found in a search page, trying patterns from the most
 * specific JSON field to a plain watch link.
 */
private fun extractFirstVideoIdFromHtml(html: String): String? {
    val patterns = listOf(
        Regex(""""videoRenderer"\s*:\s*\{\s*"videoId"\s*:\s*"([a-zA-Z0-9_-]{11})""""),
        Regex(""""videoId"\s*:\s*"([a-zA-Z0-9_-]{11})""""),
        Regex("""\\x22videoId\\x22\s*:\s*\\x22([a-zA-Z0-9_-]{11})\\x22"""),
        Regex("""\\\"videoId\\\"\s*:\s*\\\"([a-zA-Z0-9_-]{11})\\\""""),
        Regex("""/watch\?v=([a-zA-Z0-9_-]{11})""")
    )
    // The first pattern that matches wins, even if a later one would match earlier in the page.
    for (pattern in patterns) {
        val id = pattern.find(html)?.groupValues?.get(1)
        if (!id.isNullOrBlank()) return id
    }
    return null
}

/**
 * Turns a Spotify link into a search text and a YouTube video id by scraping the Spotify page,
 * then the oEmbed endpoint, then YouTube search pages. Each network step fails quietly; null comes
 * back only when no title was found, and the id may be empty. It blocks, so callers run it in the
 * background.
 */
fun resolveSpotifyTrackToBackgroundStream(spotifyRawInput: String): ResolvedSpotifyTrack? {
    val spotifyWebUrl = normalizeSpotifyWebUrl(spotifyRawInput)
    // Only web URLs can be fetched; other input gives null at once.
    if (!spotifyWebUrl.startsWith("http")) return null
    var trackTitle = ""
    var artistName = ""
    try {
        val html = fetchUrlTextWithBrowserAgent(spotifyWebUrl, desktop = false)
        // og:title is matched with property before content, then in the reverse order.
        val rawOgTitle = Regex("""<meta\s+property=["']og:title["']\s+content=["']([^"']+)["']""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
            ?: Regex("""<meta\s+content=["']([^"']+)["']\s+property=["']og:title["']""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
        if (!rawOgTitle.isNullOrBlank()) trackTitle = decodeHtmlEntities(rawOgTitle)

        // The description usually starts with a listen-on phrase; after removing it, the text
        // before the first middle dot is taken as the artist. Example: 'Artist · Song' gives
        // Artist.
        val desc = Regex("""<meta\s+property=["']og:description["']\s+content=["']([^"']+)["']""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
            ?: Regex("""<meta\s+content=["']([^"']+)["']\s+property=["']og:description["']""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
        if (!desc.isNullOrBlank()) {
            val cleanDesc = decodeHtmlEntities(desc)
            // Both the English and the Slovak phrase are removed, matching the languages
            // requested.
            val clean2 = cleanDesc.replace(Regex("""^Listen to .+ on Spotify\.\s*""", RegexOption.IGNORE_CASE), "").replace(Regex("""^Vypočujte si .+ na Spotify\.\s*""", RegexOption.IGNORE_CASE), "")
            val parts = clean2.split("·", "•")
            val first = parts.firstOrNull()?.trim() ?: ""
            // Song is a type word, not an artist, and is skipped.
            if (first.isNotBlank() && !first.equals("Song", ignoreCase = true)) {
                artistName = first
            }
        }
        // Falls back to the page title with the site name and song-by phrases replaced.
        if (trackTitle.isBlank()) {
            val fallbackTitle = Regex("""<title>([^<]+)</title>""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1).orEmpty()
            val cleanFallback = decodeHtmlEntities(fallbackTitle)
                .replace(" | Spotify", "")
                .replace("- song and lyrics by ", " - ")
                .replace("- song by ", " - ")
                .trim()
            // A bare site name is not a track title.
            if (cleanFallback.isNotBlank() && !cleanFallback.equals("Spotify", ignoreCase = true)) {
                trackTitle = cleanFallback
            }
        }
    } catch (_: Exception) {}

    // Second source: the oEmbed JSON title, fetched with the desktop identity.
    if (trackTitle.isBlank()) {
        try {
            val encodedUrl = URLEncoder.encode(spotifyWebUrl, "UTF-8")
            val oembedStr = fetchUrlTextWithBrowserAgent("https://open.spotify.com/oembed?url=$encodedUrl", desktop = true)
            // Matches a JSON string value that may contain escaped characters.
            val ot = Regex(""""title"\s*:\s*"((?:\\.|[^"\\])*)"""").find(oembedStr)?.groupValues?.get(1)
            // Escaped quotes are unescaped before entity decoding.
            if (!ot.isNullOrBlank()) trackTitle = decodeHtmlEntities(ot.replace("\\\"", "\""))
        } catch (_: Exception) {}
    }

    val cleanTrackTitle = trackTitle
    // Without a title there is nothing to search for.
    if (cleanTrackTitle.isBlank()) return null

    var baseQuery = cleanTrackTitle
    // Example: title Song with artist Artist gives 'Artist – Song'; a title already naming the
    // artist is kept as it is.
    if (artistName.isNotBlank() && !baseQuery.contains(artistName, ignoreCase = true)) {
        baseQuery = "$artistName – $cleanTrackTitle"
    }

    var vId = ""
    try {
        // The first search adds ' official audio'.
        val encodedQuery = URLEncoder.encode("$baseQuery official audio", "UTF-8")
        // Desktop results page, in English.
        val searchHtml = fetchUrlTextWithBrowserAgent("https://www.youtube.com/results?search_query=$encodedQuery&hl=en", desktop = true)
        vId = extractFirstVideoIdFromHtml(searchHtml).orEmpty()
    } catch (_: Exception) {}

    // Second try on the mobile site, without the suffix.
    if (vId.isBlank()) {
        try {
            val encodedQ = URLEncoder.encode(baseQuery, "UTF-8")
            val mHtml = fetchUrlTextWithBrowserAgent("https://m.youtube.com/results?search_query=$encodedQ", desktop = false)
            val found = extractFirstVideoIdFromHtml(mHtml)
            if (!found.isNullOrBlank()) vId = found
        } catch (_: Exception) {}
    }

    // The id may be empty here; the screen then plays a title search instead.
    return ResolvedSpotifyTrack(baseQuery, vId)
}

/**
 * Fourteen colours in display order; each recommended partner key is another entry of this list
 * and never the colour itself.
 */
val AppColorPalette = listOf(
    PaletteColor("LIGHT_BLUE", "Svetlomodrá", "Light Blue", Color(0xFF38BDF8), "ORANGE"),
    PaletteColor("BLUE", "Modrá", "Blue", Color(0xFF4F7CFF), "RED"),
    PaletteColor("TURQUOISE", "Tyrkysová", "Turquoise", Color(0xFF14B8A6), "RED"),
    PaletteColor("GREEN", "Zelená", "Green", Color(0xFF22C55E), "RED"),
    PaletteColor("DARK_GREEN", "Tmavozelená", "Dark Green", Color(0xFF15803D), "ORANGE"),
    PaletteColor("YELLOW", "Žltá", "Yellow", Color(0xFFFACC15), "PURPLE"),
    PaletteColor("PURPLE", "Fialová", "Purple", Color(0xFFA855F7), "YELLOW"),
    PaletteColor("PINK", "Ružová", "Pink", Color(0xFFEC4899), "TURQUOISE"),
    PaletteColor("BROWN", "Hnedá", "Brown", Color(0xFF8B5A2B), "LIGHT_BLUE"),
    PaletteColor("RED", "Červená", "Red", Color(0xFFEF4444), "BLUE"),
    PaletteColor("ORANGE", "Oranžová", "Orange", Color(0xFFF97316), "BLUE"),
    PaletteColor("GRAY", "Sivá", "Gray", Color(0xFF64748B), "ORANGE"),
    PaletteColor("WHITE", "Biela", "White", Color(0xFFF8FAFC), "RED"),
    PaletteColor("BLACK", "Čierna", "Black", Color(0xFF111827), "YELLOW")
)

/**
 * Looks up a key, falling back to the default key; first throws if the default itself is missing,
 * so defaults must be real keys.
 */
fun getPaletteColor(key: String, defaultKey: String = "BLUE"): PaletteColor {
    return AppColorPalette.firstOrNull { it.key == key } ?: AppColorPalette.first { it.key == defaultKey }
}

/**
 * Picks near-black or near-white text for a background. Example: BLUE has a luminance of about
 * 0.23 and gets white text; YELLOW about 0.64 and gets black.
 */
fun contentColorForBg(bg: Color): Color {
    val isLight = bg.luminance() > 0.45f
    return if (isLight) Color(0xFF0B0F17) else Color(0xFFF8FAFC)
}

/**
 * Like contentColorForBg but translucent: dark at 78 % alpha on light backgrounds, soft white at
 * 85 % otherwise.
 */
fun subtleClockColorForBg(bg: Color): Color {
    val isLightBg = bg.luminance() > 0.45f
    return if (isLightBg) {
        val darkContent = Color(0xFF0B0F17)
        darkContent.copy(alpha = 0.78f)
    } else {
        val softWhite = Color(0xFFE2E8F0)
        softWhite.copy(alpha = 0.85f)
    }
}

/**
 * Hours without padding, minutes with two digits: 7 and 5 give 7:05.
 */
fun formatTimeNoLeadingZero(hour: Int, min: Int): String = String.format(Locale.getDefault(), "%d:%02d", hour, min)

fun resolveInitialLanguage(prefs: SharedPreferences): String {
    val manuallySet = prefs.getBoolean("app_lang_manually_set", false)
    if (manuallySet) {
        return prefs.getString("app_lang", "SK") ?: "SK"
    }
    val sysLang = Locale.getDefault().language.lowercase(Locale.ROOT)
    return if (sysLang == "sk" || sysLang == "cs") "SK" else "EN"
}

fun isInternetAvailable(context: Context): Boolean {
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) { true }
}

fun generateFarRandomJump(currentX: Int, currentY: Int, maxOffsetX: Int, maxOffsetY: Int): Pair<Int, Int> {
    val absMaxX = maxOffsetX.coerceAtLeast(45)
    val absMaxY = maxOffsetY.coerceAtLeast(65)
    val totalRadiusDist = hypot(absMaxX.toDouble(), absMaxY.toDouble())
    val absFarMinimum = (totalRadiusDist * 0.75).coerceAtLeast(110.0)
    var bestX = -currentX
    var bestY = -currentY
    var maxYieldedDistance = 0.0
    repeat(25) { attempt ->
        val forcedSignX = when {
            currentX == 0 -> if (Random.nextBoolean()) 1 else -1
            else -> -currentX.coerceIn(-1, 1)
        }
        val forcedSignY = when {
            currentY == 0 -> if (Random.nextBoolean()) 1 else -1
            else -> -currentY.coerceIn(-1, 1)
        }
        // Early attempts force the jump to the opposite side of the current offset.
        val nextX = if (attempt < 15) {
            val safeMinOx = (absMaxX * 0.35).toInt().coerceAtLeast(20)
            forcedSignX * Random.nextInt(safeMinOx, absMaxX + 1)
        } else {
            Random.nextInt(-absMaxX, absMaxX + 1)
        }
        val nextY = if (attempt < 15) {
            val safeMinOy = (absMaxY * 0.35).toInt().coerceAtLeast(30)
            forcedSignY * Random.nextInt(safeMinOy, absMaxY + 1)
        } else {
            Random.nextInt(-absMaxY, absMaxY + 1)
        }
        val dx = (nextX - currentX).toDouble()
        val dy = (nextY - currentY).toDouble()
        val currentDist = hypot(dx, dy)
        if (currentDist > maxYieldedDistance) {
            maxYieldedDistance = currentDist
            bestX = nextX
            bestY = nextY
        }
        if (currentDist >= absFarMinimum) {
            return Pair(nextX, nextY)
        }
    }
    return Pair(bestX, bestY)
}

fun getSystemVibrator(context: Context): Vibrator? {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    } catch (_: Exception) { null }
}

/**
 * Draws a thin vertical scrollbar (thumb + track) on the right edge of a
 * scrollable container. Renders nothing when the content already fits.
 */
fun Modifier.verticalScrollbar(
    scrollState: ScrollState,
    thumbColor: Color,
    trackColor: Color,
    width: Dp = 6.dp
): Modifier = drawWithContent {
    drawContent()
    val totalHeight = size.height
    val maxScroll = scrollState.maxValue.toFloat()
    if (totalHeight + maxScroll <= totalHeight || maxScroll <= 0f) return@drawWithContent

    val thumbHeight = (totalHeight / (totalHeight + maxScroll) * totalHeight)
        .coerceAtLeast(48.dp.toPx())
    val travel = totalHeight - thumbHeight
    val thumbTop = travel * (scrollState.value.toFloat() / maxScroll)
    val strokeWidth = width.toPx()
    val xOff = size.width - strokeWidth - 4.dp.toPx()

    drawRoundRect(
        color = trackColor,
        topLeft = Offset(xOff, 0f),
        size = Size(strokeWidth, totalHeight),
        cornerRadius = CornerRadius(strokeWidth / 2f, strokeWidth / 2f)
    )
    drawRoundRect(
        color = thumbColor,
        topLeft = Offset(xOff, thumbTop),
        size = Size(strokeWidth, thumbHeight),
        cornerRadius = CornerRadius(strokeWidth / 2f, strokeWidth / 2f)
    )
}

/**
 * Small circular "i" tap target.
 */
@Composable
fun SmallInfoIconButton(tintColor: Color, decorationColor: Color, onClick: () -> Unit) {
    val primaryColor = tintColor
    val elevatedColor = decorationColor
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(elevatedColor)
            .border(1.dp, primaryColor.copy(alpha = 0.60f), CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "i",
            modifier = Modifier.offset(y = (-0f).dp),
            color = primaryColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 12.sp
        )
    }
}

private fun playSoundPreview(
    scope: CoroutineScope,
    context: Context,
    ytPreviewUrl: MutableState<String>,
    alarmVolume: MutableIntState,
    systemAlarmVolume: MutableIntState,
    localUriState: MutableState<String>,
    isPlayingPreview: MutableState<Boolean>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    isPlayingYoutubePreview: MutableState<Boolean>,
    isPlayingSpotifyPreview: MutableState<Boolean>,
    soundKey: String,
    autoStopMs: Long? = null,
    gradualIncrease: Boolean = false
) {
    // Keep alarm channel volume aligned with volume slider before preview starts.
    applySystemAlarmStreamVolume(context, systemAlarmVolume, alarmVolume.intValue)

    // Reuse the running preview only for the same sound key and a non-gradual mode.
    val localUri = if (soundKey == "LOCAL") localUriTextValue(localUriState) else ""
    val requestedPreviewKey = "$soundKey|$localUri"
    val sameMode = !gradualIncrease
    if (sameMode && isPlayingPreviewValue(isPlayingPreview) && previewPlayerValue(previewPlayer) != null && activePreviewKeyValue(activePreviewKey) == requestedPreviewKey) {
        try {
            // Restore full volume on the running preview.
            previewPlayerValue(previewPlayer)?.setVolume(1f, 1f)
            if (autoStopMs != null) {
                volumePreviewJobValue(volumePreviewJob)?.cancel()
                setVolumePreviewJob(volumePreviewJob, scope.launch {
                    delay(autoStopMs)
                    stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview)
                })
            }
            return
        } catch (_: Exception) {
            // Fallback to full stop+recreate below.
        }
    }

    // Stop old preview resources before creating new one.
    stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview)
    // Re-apply current volume right before starting audible preview.
    applySystemAlarmStreamVolume(context, systemAlarmVolume, alarmVolume.intValue)

    val uri = when (soundKey) {
        "LOCAL" -> if (localUriTextValue(localUriState).isNotEmpty()) Uri.parse(localUriTextValue(localUriState)) else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        "DEFAULT_2" -> getOrCreateSynthesizedAlarmUri(context, "DEFAULT_2")
        "DEFAULT_3" -> getOrCreateSynthesizedAlarmUri(context, "DEFAULT_3")
        else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }

    val targetVolume = if (gradualIncrease) 0.02f else 1f
    val player = MediaPlayer()
    try {
        player.setDataSource(context, uri)
        player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        player.setVolume(targetVolume, targetVolume)
        player.isLooping = autoStopMs != null || gradualIncrease
        player.prepare()
        player.start()
        setActivePreviewKey(activePreviewKey, requestedPreviewKey)
        setIsPlayingPreview(isPlayingPreview, true)
        player.setOnCompletionListener {
            setIsPlayingPreview(isPlayingPreview, false)
            setActivePreviewKey(activePreviewKey, "")
        }
        setPreviewPlayer(previewPlayer, player)

        if (gradualIncrease) {
            setGradualPreviewJob(gradualPreviewJob, scope.launch {
                delay(220L)  // Start fade after short silence.
                val stepMs = 220L  // Intermediate interval between gradual volume changes.
                val steps = 20  // Total number of gradual volume-change steps.
                for (i in 1..steps) {
                    // Increase in 20 steps at 220 ms (total ~4.4 s).
                    val volume = (i / steps.toFloat()).coerceIn(0.02f, 1f)
                    try {
                        previewPlayerValue(previewPlayer)?.setVolume(volume, volume)
                    } catch (_: Exception) {
                    }
                    if (i < steps) delay(stepMs)
                }
            })
        }

        val effectiveAutoStop = when {
            autoStopMs != null -> autoStopMs
            gradualIncrease -> 6000L  // 6-second preview.
            else -> null
        }
        if (effectiveAutoStop != null) {
            setVolumePreviewJob(volumePreviewJob, scope.launch {
                delay(effectiveAutoStop)
                stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview)
            })
        }
    } catch (_: Exception) {
        // A file that cannot be played leaves no player behind.
        if (previewPlayerValue(previewPlayer) !== player) player.release()
    }
}

// Readers and writers of the preview state that playSoundPreview uses.
private fun localUriTextValue(state: MutableState<String>): String = state.value
private fun isPlayingPreviewValue(state: MutableState<Boolean>): Boolean = state.value
private fun previewPlayerValue(state: MutableState<MediaPlayer?>): MediaPlayer? = state.value
private fun activePreviewKeyValue(state: MutableState<String?>): String? = state.value
private fun volumePreviewJobValue(state: MutableState<Job?>): Job? = state.value
private fun setVolumePreviewJob(state: MutableState<Job?>, job: Job) { state.value = job }
private fun setGradualPreviewJob(state: MutableState<Job?>, job: Job) { state.value = job }
private fun setActivePreviewKey(state: MutableState<String?>, key: String) { state.value = key }
private fun setIsPlayingPreview(state: MutableState<Boolean>, playing: Boolean) { state.value = playing }
private fun setPreviewPlayer(state: MutableState<MediaPlayer?>, player: MediaPlayer) { state.value = player }

private fun startSpotifyPreviewInSetup(
  scope: CoroutineScope,
  prefs: SharedPreferences,
  spotifyUrl: MutableState<String>,
  ytPreviewUrl: MutableState<String>,
  isPlayingSpotifyPreview: MutableState<Boolean>,
  alarmVolume: MutableIntState,
  context: Context,
  volumePreviewJob: MutableState<Job?>,
  gradualPreviewJob: MutableState<Job?>,
  previewPlayer: MutableState<MediaPlayer?>,
  activePreviewKey: MutableState<String?>,
  isPlayingPreview: MutableState<Boolean>,
  isPlayingYoutubePreview: MutableState<Boolean>,
  resolvedSpotifyYtId: MutableState<String>,
  isResolvingSpotify: MutableState<Boolean>,
  resolvedSpotifyTitle: MutableState<String>,
  url: String,
  durationMs: Long,
  gradualRampUpAtStart: Boolean
) {
  val cleanUrl = url.trim()
  if (cleanUrl.isEmpty()) return

  // When the same Spotify link is already playing without a ramp, only the volume and the stop
  // timer are refreshed. Playback is not stopped and restarted, so dragging the slider does not
  // reload the track.
  if (!gradualRampUpAtStart && isPlayingSpotifyPreview.value && activePreviewKeyValue(activePreviewKey) == "SPOTIFY|$cleanUrl") {
    applyMediaStreamVolumeForExternalPreview(context, alarmVolume.intValue)
    volumePreviewJob.value?.cancel()
    setVolumePreviewJob(
      volumePreviewJob,
      scope.launch {
        delay(durationMs)
        stopPreview(
          volumePreviewJob,
          gradualPreviewJob,
          previewPlayer,
          activePreviewKey,
          isPlayingPreview,
          isPlayingYoutubePreview,
          isPlayingSpotifyPreview
        )
      }
    )
    return
  }

  stopPreview(
    volumePreviewJob,
    gradualPreviewJob,
    previewPlayer,
    activePreviewKey,
    isPlayingPreview,
    isPlayingYoutubePreview,
    isPlayingSpotifyPreview
  )
  isPlayingSpotifyPreview.value = true
  isPlayingPreview.value = true
  setActivePreviewKey(activePreviewKey, "SPOTIFY|$cleanUrl")

  if (resolvedSpotifyYtId.value.isEmpty() || prefs.getString("resolved_spotify_source_url", "") != cleanUrl) {
    // Another link's id and title are not shown or played while this one resolves.
    resolvedSpotifyYtId.value = ""
    resolvedSpotifyTitle.value = ""
    scope.launch {
      isResolvingSpotify.value = true
      // Resolution runs on the IO dispatcher. A null result, or one for a link that is no longer in
      // the field, leaves the saved title, id and source URL unchanged, but the resolving flag is
      // still cleared.
      val resolved = withContext(Dispatchers.IO) { resolveSpotifyUrl(cleanUrl) }
      isResolvingSpotify.value = false
      if (resolved != null && spotifyUrl.value.trim() == cleanUrl) {
        resolvedSpotifyTitle.value = resolved.displayTitle
        resolvedSpotifyYtId.value = resolved.youtubeVideoId
        prefs.edit().putString("resolved_spotify_title", resolved.displayTitle).putString("resolved_spotify_yt_id", resolved.youtubeVideoId).putString("resolved_spotify_source_url", cleanUrl).apply()
      }
    }
  }

  if (gradualRampUpAtStart) {
    applyMediaStreamVolumeForExternalPreview(context, 10)
    setGradualPreviewJob(
      gradualPreviewJob,
      scope.launch {
        // Raise the media volume from 10 to the alarm volume in 15 steps, 300 ms apart.
        val steps = 15
        repeat(steps) { index ->
          delay(300L)
          val rampedVolume = (10f + ((alarmVolume.intValue - 10) * ((index + 1).toFloat() / steps))).roundToInt().coerceIn(10, alarmVolume.intValue)
          applyMediaStreamVolumeForExternalPreview(context, rampedVolume)
        }
      }
    )
  } else {
    applyMediaStreamVolumeForExternalPreview(context, alarmVolume.intValue)
  }

  setVolumePreviewJob(
    volumePreviewJob,
    scope.launch {
      delay(durationMs)
      stopPreview(
        volumePreviewJob,
        gradualPreviewJob,
        previewPlayer,
        activePreviewKey,
        isPlayingPreview,
        isPlayingYoutubePreview,
        isPlayingSpotifyPreview
      )
    }
  )
}

private suspend fun resolveSpotifyUrl(cleanUrl: String): ResolvedSpotifyTrack? = resolveSetupSpotifyTrack(cleanUrl)

// The YouTube twin of the Spotify preview: the link goes to ytPreviewUrl, which the hidden
// YouTubePlayerWebView of the screen body plays while isPlayingYoutubePreview is set.
private fun startYoutubePreviewInSetup(
  scope: kotlinx.coroutines.CoroutineScope,
  youtubeUrl: MutableState<String>,
  ytPreviewUrl: MutableState<String>,
  isPlayingYoutubePreview: MutableState<Boolean>,
  volume: MutableIntState,
  context: Context,
  volumePreviewJob: MutableState<Job?>,
  gradualVolumePreviewJob: MutableState<Job?>,
  previewPlayer: MutableState<MediaPlayer?>,
  activePreviewKey: MutableState<String?>,
  isPlayingPreview: MutableState<Boolean>,
  isPlayingSpotify: MutableState<Boolean>,
  url: String,
  durationMs: Long = Long.MAX_VALUE,
  gradualRampUpAtStart: Boolean = false
) {
  val cleanUrl = url.trim()
  if (cleanUrl.isEmpty()) return
  val stop = { stopPreview(volumePreviewJob, gradualVolumePreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotify) }
  // The same link already playing keeps playing; only the volume and the stop timer are refreshed.
  val samePlaying = !gradualRampUpAtStart && isPlayingYoutubePreview.value && ytPreviewUrl.value == cleanUrl
  if (!samePlaying) {
    stop()
    ytPreviewUrl.value = cleanUrl
    isPlayingYoutubePreview.value = true
    isPlayingPreview.value = true
  }
  volumePreviewJob.value?.cancel()
  if (gradualRampUpAtStart) {
    // Same ramp as the Spotify preview: media volume 10 up to the alarm volume in 15 steps.
    applyMediaStreamVolumeForExternalPreview(context, 10)
    gradualVolumePreviewJob.value = scope.launch {
      repeat(15) { index ->
        kotlinx.coroutines.delay(300L)
        applyMediaStreamVolumeForExternalPreview(context, (10f + (volume.intValue - 10) * ((index + 1) / 15f)).roundToInt().coerceIn(10, volume.intValue))
      }
    }
  } else {
    applyMediaStreamVolumeForExternalPreview(context, volume.intValue)
  }
  volumePreviewJob.value = scope.launch { kotlinx.coroutines.delay(durationMs); stop() }
}

private fun updateAlarmVolumeAndPreview(
  alarmVolume: MutableIntState,
  hasUnsavedChanges: MutableState<Boolean>,
  context: Context,
  systemAlarmVolume: MutableIntState,
  soundSource: MutableState<String>,
  localUri: MutableState<String>,
  scope: CoroutineScope,
  ytPreviewUrl: MutableState<String>,
  isPlayingPreview: MutableState<Boolean>,
  previewPlayer: MutableState<MediaPlayer?>,
  activePreviewKey: MutableState<String?>,
  volumePreviewJob: MutableState<Job?>,
  gradualPreviewJob: MutableState<Job?>,
  isPlayingYoutubePreview: MutableState<Boolean>,
  isPlayingSpotifyPreview: MutableState<Boolean>,
  youtubeUrl: MutableState<String>,
  spotifyUrl: MutableState<String>,
  prefs: android.content.SharedPreferences,
  resolvedSpotifyYtId: MutableState<String>,
  isResolvingSpotify: MutableState<Boolean>,
  resolvedSpotifyTitle: MutableState<String>,
  newVolume: Int
) {
  val safe = newVolume.coerceIn(10, 100)
  alarmVolume.intValue = safe
  hasUnsavedChanges.value = true
  applySystemAlarmStreamVolume(context, systemAlarmVolume, safe)
  when (soundSource.value) {
    "LOCAL" -> {
      val hasLocalSound = localUri.value.isNotEmpty()
      if (hasLocalSound) {
        playSoundPreview(scope, context, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, "LOCAL", 3500L, false)
      } else {
        playSoundPreview(scope, context, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, "DEFAULT_1", 2500L, false)
      }
    }

    "YOUTUBE" -> {
      if (youtubeUrl.value.isNotEmpty()) {
        startYoutubePreviewInSetup(scope, youtubeUrl, ytPreviewUrl, isPlayingYoutubePreview, alarmVolume, context, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingSpotifyPreview, youtubeUrl.value, 7000L, false)
      } else {
        playSoundPreview(scope, context, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, "DEFAULT_1", 2500L, false)
      }
    }

    "SPOTIFY" -> {
      if (spotifyUrl.value.isNotEmpty()) {
        startSpotifyPreviewInSetup(scope, prefs, spotifyUrl, ytPreviewUrl, isPlayingSpotifyPreview, alarmVolume, context, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, resolvedSpotifyYtId, isResolvingSpotify, resolvedSpotifyTitle, spotifyUrl.value, 7000L, false)
      } else {
        playSoundPreview(scope, context, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, "DEFAULT_1", 2500L, false)
      }
    }

    else -> {
      playSoundPreview(scope, context, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, soundSource.value, 2500L, false)
    }
  }
}

private fun AlarmSetupScreenUpdateFailsafeBeepVolumeAndPreview(
  scope: CoroutineScope,
  failsafeVolume: MutableIntState,
  hasUnsavedChanges: MutableState<Boolean>,
  failsafeSoundType: MutableIntState,
  newVolume: Int
) {
  val safe = newVolume.coerceIn(10, 100)
  failsafeVolume.intValue = safe
  hasUnsavedChanges.value = true
  scope.launch(kotlinx.coroutines.Dispatchers.IO) {
    val soundType = failsafeSoundType.intValue
    playEmergencyBeepOnce(safe, soundType)
  }
}

// The failsafe sound dialog's handlers call it under this name: beepVolume is the failsafe
// volume, beepPlaying the unsaved-changes flag and previewVolume the beep type.
private fun updateFailsafeBeepVolumeAndPreview(beepVolume: MutableIntState, beepPlaying: MutableState<Boolean>, previewVolume: MutableIntState, newVolume: Int, scope: CoroutineScope) =
  AlarmSetupScreenUpdateFailsafeBeepVolumeAndPreview(scope, beepVolume, beepPlaying, previewVolume, newVolume)

// Plays one beep of the given type at the failsafe volume (the dialog's tap preview).
private suspend fun failsafeBeepPreview(typeId: Int, failsafeVolume: MutableIntState) = playFailsafeBeep(typeId, failsafeVolume)

// Alarm setup helpers that adjust the alarm and failsafe times and offsets, the vibration strength,
// and the save, enable and deactivate actions, plus a few small callbacks.
private fun updateVibrationStrengthAndPreview(
    context: Context,
    vibrationStrengthState: MutableIntState,
    dirty: MutableState<Boolean>,
    vibrationEnabledState: MutableState<Boolean>,
    strengthPercent: Int
) {
    val safeStrength = strengthPercent.coerceIn(5, 100)
    vibrationStrengthState.intValue = safeStrength
    dirty.value = true

    if (vibrationEnabledState.value) {
        previewAlarmVibration(context, safeStrength)
    }
}

fun recalculateFailsafeFromOffset(
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    alarmHourValue: Int,
    alarmMinuteValue: Int,
    offsetMinutes: Int
) {
    val totalAlarmMinutes = (alarmHourValue * 60) + alarmMinuteValue
    val totalFailsafeMinutes = (totalAlarmMinutes + offsetMinutes) % (24 * 60)
    failsafeHourState.intValue = totalFailsafeMinutes / 60
    failsafeMinuteState.intValue = totalFailsafeMinutes % 60
}

fun syncOffsetFromFailsafeTime(
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    failsafeHourValue: Int,
    failsafeMinuteValue: Int
) {
    val alarmMinutes = (alarmHourState.intValue * 60) + alarmMinuteState.intValue
    val failsafeMinutes = (failsafeHourValue * 60) + failsafeMinuteValue
    val offset = (failsafeMinutes - alarmMinutes + (24 * 60)) % (24 * 60)
    // The same time as the alarm counts as a full day later.
    failsafeOffsetState.intValue = if (offset == 0) 24 * 60 else offset
}

fun setAlarmFromDurationMinutes(
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    dirty: MutableState<Boolean>,
    durationMinutes: Int
) {
    val safeDuration = durationMinutes.coerceIn(1, (24 * 60) - 1)
    val targetTime = Calendar.getInstance().apply {
        add(Calendar.MINUTE, safeDuration)
    }

    alarmHourState.intValue = targetTime.get(Calendar.HOUR_OF_DAY)
    alarmMinuteState.intValue = targetTime.get(Calendar.MINUTE)
    recalculateFailsafeFromOffset(
        failsafeHourState,
        failsafeMinuteState,
        alarmHourState.intValue,
        alarmMinuteState.intValue,
        failsafeOffsetState.intValue
    )
    dirty.value = true
}

fun shiftMainAlarmByMinutes(
    context: Context,
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    dirty: MutableState<Boolean>,
    deltaMinutes: Int
) {
    performUiHaptic(context)
    val totalMinutes = (alarmHourState.intValue * 60) + alarmMinuteState.intValue
    val newMinutes = (totalMinutes + deltaMinutes + (24 * 60)) % (24 * 60)
    alarmHourState.intValue = newMinutes / 60
    alarmMinuteState.intValue = newMinutes % 60
    recalculateFailsafeFromOffset(
        failsafeHourState,
        failsafeMinuteState,
        alarmHourState.intValue,
        alarmMinuteState.intValue,
        failsafeOffsetState.intValue
    )
    dirty.value = true
}

fun shiftFailsafeByMinutes(
    context: Context,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    dirty: MutableState<Boolean>,
    deltaMinutes: Int
) {
    performUiHaptic(context)
    val totalMinutes = (failsafeHourState.intValue * 60) + failsafeMinuteState.intValue
    val newMinutes = (totalMinutes + deltaMinutes + (24 * 60)) % (24 * 60)
    failsafeHourState.intValue = newMinutes / 60
    failsafeMinuteState.intValue = newMinutes % 60
    syncOffsetFromFailsafeTime(
        alarmHourState,
        alarmMinuteState,
        failsafeOffsetState,
        failsafeHourState.intValue,
        failsafeMinuteState.intValue
    )
    dirty.value = true
}

private fun saveAndEnableAlarmNow(
    context: Context,
    sharedPrefs: SharedPreferences,
    customUriFromIntent: String?,
    localizedLanguage: AppStrings,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    isPlayingPreview: MutableState<Boolean>,
    isPlayingYoutubePreview: MutableState<Boolean>,
    isPlayingSpotifyPreview: MutableState<Boolean>,
    enabledState: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    alarmVolumeState: MutableIntState,
    systemVolumeState: MutableIntState,
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    failsafeOffsetState: MutableIntState,
    failsafeSoundTypeState: MutableIntState,
    failsafeVolumeState: MutableIntState,
    snoozeState: MutableIntState,
    gradualVolumeState: MutableState<Boolean>,
    vibrationEnabledState: MutableState<Boolean>,
    vibrationStrengthState: MutableIntState,
    soundSourceState: MutableState<String>,
    localUriState: MutableState<String>,
    spotifyUrlState: MutableState<String>,
    youtubeUrlState: MutableState<String>,
    wakeReasonState: MutableState<String>,
    languageState: MutableState<String>
) {
    performUiHaptic(context)
    // Any running sound, YouTube or Spotify preview is stopped before the alarm is armed.
    stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview)
    WakeUpMotionTracker.stopMonitoring()
    enabledState.value = true
    dirty.value = false

    applySystemAlarmStreamVolume(context, systemVolumeState, alarmVolumeState.intValue)
    sharedPrefs.edit()
        .putInt("alarm_hour", alarmHourState.intValue)
        .putInt("alarm_min", alarmMinuteState.intValue)
        .putInt("failsafe_hour", failsafeHourState.intValue)
        .putInt("failsafe_min", failsafeMinuteState.intValue)
        .putInt("failsafe_offset_min_v2", failsafeOffsetState.intValue)
        .putInt("failsafe_sound_type_v2", failsafeSoundTypeState.intValue)
        .putInt("failsafe_volume_v3", failsafeVolumeState.intValue)
        .putInt("snooze_min", snoozeState.intValue)
        .putInt("alarm_volume_v3", alarmVolumeState.intValue)
        .putBoolean("gradual_volume_enabled", gradualVolumeState.value)
        .putBoolean("vibration_enabled", vibrationEnabledState.value)
        .putInt("vibration_strength_v2", vibrationStrengthState.intValue)
        .putString("sound_source", soundSourceState.value)
        .putString("saved_local_uri", localUriState.value)
        .putString("saved_spotify_url", spotifyUrlState.value)
        .putString("saved_youtube_url", youtubeUrlState.value)
        .putString("custom_uri", customUriFromIntent)
        .putString(
            "wake_up_reason_text",
            wakeReasonState.value.ifBlank { localizedLanguage.wakeReasonDefaultText }
        )
        .putBoolean("is_enabled", true)
        .apply()
    AlarmRingActivity.resetRescueState(sharedPrefs)

    AlarmScheduler.scheduleDailyAlarm(context, alarmHourState.intValue, alarmMinuteState.intValue)
    updateLauncherIcon(context, true)
    AlarmScheduler.updateScheduledStatusNotification(
        context,
        true,
        alarmHourState.intValue,
        alarmMinuteState.intValue,
        failsafeHourState.intValue,
        failsafeMinuteState.intValue,
        localizedLanguage
    )
    Toast.makeText(context, calculateTimeUntilAlarmText(alarmHourState.intValue, alarmMinuteState.intValue, languageState.value), Toast.LENGTH_LONG).show()
}

private fun deactivateAlarmNow(
    context: Context,
    sharedPrefs: SharedPreferences,
    localizedLanguage: AppStrings,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    isPlayingPreview: MutableState<Boolean>,
    isPlayingYoutubePreview: MutableState<Boolean>,
    isPlayingSpotifyPreview: MutableState<Boolean>,
    enabledState: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    alarmHourState: MutableIntState,
    alarmMinuteState: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState
) {
    performUiHaptic(context)
    stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview)
    WakeUpMotionTracker.stopMonitoring()
    enabledState.value = false
    dirty.value = false

    sharedPrefs.edit()
        .putBoolean("is_enabled", false)
        .apply()
    AlarmRingActivity.resetRescueState(sharedPrefs)

    AlarmScheduler.cancelAlarm(context)
    updateLauncherIcon(context, false)
    AlarmScheduler.updateScheduledStatusNotification(
        context,
        false,
        alarmHourState.intValue,
        alarmMinuteState.intValue,
        failsafeHourState.intValue,
        failsafeMinuteState.intValue,
        localizedLanguage
    )
    context.sendBroadcast(Intent(AlarmRingActivity.ACTION_FORCE_STOP_ALARM).setPackage(context.packageName))
    Toast.makeText(context, localizedLanguage.alarmDeactivatedToast, Toast.LENGTH_SHORT).show()
}

private fun openExternalWebUrl(context: Context, url: String) {
    performUiHaptic(context)
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        // Ignored when no app can open the link.
    }
}

private fun ignoreFlagChange(flag: Boolean) {
    // The new value is not used.
}

private fun onLocalUriPicked(
    context: Context,
    localUriState: MutableState<String>,
    soundSourceState: MutableState<String>,
    dirty: MutableState<Boolean>,
    scope: CoroutineScope,
    ytPreviewUrl: MutableState<String>,
    alarmVolumeState: MutableIntState,
    systemAlarmVolume: MutableIntState,
    isPlayingPreview: MutableState<Boolean>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    isPlayingYoutubePreview: MutableState<Boolean>,
    isPlayingSpotifyPreview: MutableState<Boolean>,
    selectedUri: Uri?
) {
    selectedUri?.let { uri ->
        try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (e: Exception) {
            // Ignored when the permission can't be persisted.
        }

        val uriText = uri.toString()
        localUriState.value = uriText
        soundSourceState.value = "LOCAL"
        dirty.value = true
        playSoundPreview(
            scope,
            context,
            ytPreviewUrl,
            alarmVolumeState,
            systemAlarmVolume,
            localUriState,
            isPlayingPreview,
            previewPlayer,
            activePreviewKey,
            volumePreviewJob,
            gradualPreviewJob,
            isPlayingYoutubePreview,
            isPlayingSpotifyPreview,
            "LOCAL",
            8000L
        )
    }
}

// A text shared into the app (ACTION_SEND), e.g. "Listen to … https://open.spotify.com/track/…", as
// (sound source, link): "SPOTIFY" or "YOUTUBE" and the link in it; null for anything else.
fun sharedSoundLink(text: String): Pair<String, String>? {
    val link = Regex("""https?://\S+""").find(text)?.value ?: text.trim()
    return when {
        Regex("""spotify\.(com|link)/|^spotify:""").containsMatchIn(link) -> "SPOTIFY" to link
        link.contains("youtu") && extractYouTubeVideoId(link) != null -> "YOUTUBE" to link
        else -> null
    }
}

// A shared Spotify or YouTube link becomes the chosen alarm sound, as if pasted into the card;
// Save & turn on stores it. Returns false when the text holds no such link.
fun applySharedSoundLink(
    text: String?,
    soundSource: MutableState<String>,
    spotifyUrl: MutableState<String>,
    youtubeUrl: MutableState<String>,
    hasUnsavedChanges: MutableState<Boolean>
): Boolean {
    val (source, link) = sharedSoundLink(text ?: return false) ?: return false
    soundSource.value = source
    if (source == "SPOTIFY") spotifyUrl.value = link else youtubeUrl.value = link
    hasUnsavedChanges.value = true
    return true
}

// About section: description, author label and the external link buttons.
@Composable
private fun aboutContent(
    strings: AppStrings,
    textColor: Color,
    lineColor: Color,
    context: Context,
    authorColor: Color,
    primaryColor: Color,
    secondaryColor: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = strings.aboutDescription,
            color = textColor,
            fontSize = 13.sp,
            textAlign = TextAlign.Start,
            lineHeight = 19.sp
        )

        Spacer(modifier = Modifier.height(14.dp))
        HorizontalDivider(color = lineColor)
        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = strings.aboutAuthorLabel,
            color = authorColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )

        Spacer(modifier = Modifier.height(12.dp))

        Button(
            onClick = { openExternalWebUrl(context, "https://alarm-app.example") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryColor, contentColor = contentColorForBg(primaryColor)),
            content = {
                Text(
                    text = strings.aboutWebBtn,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    fontSize = 13.sp
                )
            }
        )

        Spacer(modifier = Modifier.height(8.dp))

        Button(
            onClick = { openExternalWebUrl(context, "https://alarm-app.example/podpora") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = secondaryColor, contentColor = contentColorForBg(secondaryColor)),
            content = {
                Text(
                    text = strings.aboutSupportBtn,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    fontSize = 13.sp
                )
            }
        )

        Spacer(modifier = Modifier.height(14.dp))

        Text(
            text = strings.aboutFeedbackHint,
            color = textColor,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        OutlinedButton(
            onClick = { openExternalWebUrl(context, "https://alarm-app.example/spatna-vazba/") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.5.dp, primaryColor),
            content = {
                Text(
                    text = strings.aboutFeedbackBtn,
                    color = primaryColor,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    fontSize = 13.sp
                )
            }
        )
    }
}

@Composable
private fun alarmDismissButton(
    context: Context,
    containerColor: Color,
    testRunning: MutableState<Boolean>
) {
    Button(
        onClick = {
            performUiHaptic(context)
            setTestRunning(testRunning, false)
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColorForBg(containerColor)
        ),
        content = {
            Text(text = "OK")
        }
    )
}

private fun stopVibrationAndClose(context: Context, vibrating: MutableState<Boolean>) {
    stopAlarmVibration(context)
    setVibrating(vibrating, false)
}

private fun setTestRunning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setVibrating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun closeAlarmTimePicker(alarmPickerOpen: MutableState<Boolean>) {
    setAlarmPickerOpen(alarmPickerOpen, false)
}

// Stores the picked alarm time and moves the failsafe time to follow it by the offset.
private fun applyAlarmTimePick(
    selectedHour: Int,
    selectedMinute: Int,
    alarmHour: MutableIntState,
    alarmMinute: MutableIntState,
    failsafeOffset: MutableIntState,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    alarmPickerOpen: MutableState<Boolean>
) {
    setAlarmHour(alarmHour, selectedHour)
    setAlarmMinute(alarmMinute, selectedMinute)
    recalculateFailsafeFromOffset(failsafeHour, failsafeMinute, selectedHour, selectedMinute, offsetMinutes(failsafeOffset))
    setEditedFlag(hasUnsavedChanges, true)
    setAlarmPickerOpen(alarmPickerOpen, false)
}

private fun closeFailsafePicker(failsafePickerOpen: MutableState<Boolean>) {
    setFailsafePickerOpen(failsafePickerOpen, false)
}

// Stores the picked failsafe time and derives the offset from it.
private fun applyFailsafePick(
    selectedHour: Int,
    selectedMinute: Int,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    alarmHour: MutableIntState,
    alarmMinute: MutableIntState,
    failsafeOffset: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    failsafePickerOpen: MutableState<Boolean>
) {
    setFailsafeHour(failsafeHour, selectedHour)
    setFailsafeMinute(failsafeMinute, selectedMinute)
    syncOffsetFromFailsafeTime(alarmHour, alarmMinute, failsafeOffset, selectedHour, selectedMinute)
    setEditedFlag(hasUnsavedChanges, true)
    setFailsafePickerOpen(failsafePickerOpen, false)
}

// State readers and writers of the two time pickers.
private fun setAlarmPickerOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun setFailsafePickerOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun setEditedFlag(state: MutableState<Boolean>, edited: Boolean) { state.value = edited }
private fun setAlarmHour(state: MutableIntState, hour: Int) { state.intValue = hour }
private fun setAlarmMinute(state: MutableIntState, minute: Int) { state.intValue = minute }
private fun setFailsafeHour(state: MutableIntState, hour: Int) { state.intValue = hour }
private fun setFailsafeMinute(state: MutableIntState, minute: Int) { state.intValue = minute }
private fun offsetMinutes(state: MutableIntState): Int = state.intValue

// Title of the vibration dialog, shown in bold at 18 sp.
@Composable
private fun AlarmSetupVibrationTitle(strings: AppStrings) {
    Text(
        strings.vibrationDialogTitle,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

// -----------------------------------------------------------------------------
// Failsafe beep – preview a hlasitost
// -----------------------------------------------------------------------------

private fun onVolumeOptionClick(
    beepVolume: MutableIntState,
    beepPlaying: MutableState<Boolean>,
    previewVolume: MutableIntState,
    volume: Int,
    context: Context,
    scope: CoroutineScope,
) {
    performUiHaptic(context)
    beepVolume.intValue = volume

    beepPlaying.value = true

    scope.launch(Dispatchers.IO) {
        failsafeBeepPreview(volume, previewVolume)
    }
}

private fun onDecrementVolume(
    beepVolume: MutableIntState,
    beepPlaying: MutableState<Boolean>,
    previewVolume: MutableIntState,
    context: Context,
    scope: CoroutineScope,
) {
    performUiHaptic(context)
    updateFailsafeBeepVolumeAndPreview(
        beepVolume = beepVolume,
        beepPlaying = beepPlaying,
        previewVolume = previewVolume,
        newVolume = beepVolume.intValue - 1,
        scope = scope,
    )
}

@Composable
private fun RowScope.VolumeDecrementLabel(txtMainColor: Color) {
    Text("-", color = txtMainColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

private fun onVolumeSliderChanged(
    it: Float,
    beepVolume: MutableIntState,
    context: Context,
) {
    val snapped = it.roundToInt().coerceIn(10, 100)

    if (snapped != beepVolume.intValue) {
        beepVolume.intValue = snapped
        performUiHaptic(context, isLightTick = true)
    }
}

private fun onVolumeSliderFinished(
    beepVolume: MutableIntState,
    beepPlaying: MutableState<Boolean>,
    previewVolume: MutableIntState,
    scope: CoroutineScope,
) {
    updateFailsafeBeepVolumeAndPreview(
        beepVolume = beepVolume,
        beepPlaying = beepPlaying,
        previewVolume = previewVolume,
        newVolume = beepVolume.intValue,
        scope = scope,
    )
}

private fun onIncrementVolume(
    beepVolume: MutableIntState,
    beepPlaying: MutableState<Boolean>,
    previewVolume: MutableIntState,
    context: Context,
    scope: CoroutineScope,
) {
    performUiHaptic(context)
    updateFailsafeBeepVolumeAndPreview(
        beepVolume = beepVolume,
        beepPlaying = beepPlaying,
        previewVolume = previewVolume,
        newVolume = beepVolume.intValue + 1,
        scope = scope,
    )
}

@Composable
private fun RowScope.VolumeIncrementLabel(txtMainColor: Color) {
    Text("+", color = txtMainColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun CloseButton(
    bgMainColor: Color,
    context: Context,
    offsetDialogVisible: MutableState<Boolean>,
    strings: AppStrings,
) {
    Button(
        onClick = {
            performUiHaptic(context)
            offsetDialogVisible.value = false
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = bgMainColor,
            contentColor = contentColorForBg(bgMainColor),
        )
    ) {
        Text(strings.closeBtn, fontWeight = FontWeight.Bold)
    }
}

private fun onVolumeDialogDismissed(visible: MutableState<Boolean>) {
    visible.value = false
}

@Composable
private fun FailsafeOffsetDialogTitle(strings: AppStrings) {
    Text(strings.failsafeOffsetDialogTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

// Parts of the alarm setup screen: the light mode row, the language and menu actions,
// and the alarm button handlers.
@Composable
private fun LightModeRow(
    strings: AppStrings,
    selectedTextColor: Color,
    context: Context,
    sharedPreferences: SharedPreferences,
    isLightModeState: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = strings.lightModeLabel,
            color = selectedTextColor,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = readLightMode(isLightModeState),
            onCheckedChange = { enabled ->
                performUiHaptic(context)
                writeLightMode(isLightModeState, enabled)
                sharedPreferences.edit().putBoolean("light_mode", enabled).apply()
            }
        )
    }
}

// Flips light mode when the whole row is tapped and stores the new value.
private fun toggleLightModeAction(
    context: Context,
    sharedPreferences: SharedPreferences,
    isLightModeState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeLightMode(isLightModeState, !readLightMode(isLightModeState))
    sharedPreferences.edit().putBoolean("light_mode", readLightMode(isLightModeState)).apply()
}

@Composable
private fun LanguageLabel(selectedTextColor: Color, langState: MutableState<String>) {
    Text(
        text = if (readLang(langState) == "SK") "Jazyk: Slovenčina (Prepni na EN)" else "Language: English (Switch to SK)",
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun VibrationMenuLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.vibrationMenuLabel,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun FailsafeOffsetLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.failsafeOffsetSettingMenu,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun FailsafeSoundLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.failsafeSoundMenu,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun ColorSettingsLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.colorSettingsBtn,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun AboutMenuLabel(strings: AppStrings, selectedTextColor: Color) {
    Text(
        text = strings.aboutMenuLabel,
        color = selectedTextColor,
        fontWeight = FontWeight.SemiBold
    )
}

private fun languageButtonPressed(
    context: Context,
    strings: AppStrings,
    prefs: android.content.SharedPreferences,
    langState: MutableState<String>,
    failsafeOffsetState: MutableIntState,
    vibEnabledState: MutableState<Boolean>,
    vibStrengthState: MutableIntState,
    wakeReasonState: MutableState<String>,
    isMenuOpenState: MutableState<Boolean>
) {
    performUiHaptic(context)
    val wakeReasonDefaultText = strings.wakeReasonDefaultText
    writeLang(langState, if (readLang(langState) == "SK") "EN" else "SK")
    val newStrings = getStrings(
        readLang(langState),
        readFailsafeOffset(failsafeOffsetState),
        readVibEnabled(vibEnabledState),
        readVibStrength(vibStrengthState)
    )
    if (readWakeReason(wakeReasonState) == wakeReasonDefaultText) {
        writeWakeReason(wakeReasonState, newStrings.wakeReasonDefaultText)
    }
    prefs.edit().putString("app_lang", readLang(langState)).putBoolean("app_lang_manually_set", true).apply()
    writeMenuOpen(isMenuOpenState, false)
}

private fun openVibrationMenuAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showVibrationMenuState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowVibrationMenu(showVibrationMenuState, true)
}

private fun openFailsafeOffsetMenuAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showFailsafeOffsetMenuState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowFailsafeOffsetMenu(showFailsafeOffsetMenuState, true)
}

private fun openFailsafeSoundMenuAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showFailsafeSoundMenuState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowFailsafeSoundMenu(showFailsafeSoundMenuState, true)
}

private fun openColorSettingsAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showColorSettingsState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowColorSettings(showColorSettingsState, true)
}

private fun openAboutMenuAction(
    context: Context,
    isMenuOpenState: MutableState<Boolean>,
    showAboutMenuState: MutableState<Boolean>
) {
    performUiHaptic(context)
    writeMenuOpen(isMenuOpenState, false)
    sk.rensavio.budikprespacov.writeShowAboutMenu(showAboutMenuState, true)
}

private fun alarmButtonPressed(
    alarmActiveState: MutableState<Boolean>,
    context: Context,
    prefs: android.content.SharedPreferences,
    strings: AppStrings,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    isPlayingPreview: MutableState<Boolean>,
    isPlayingYoutubePreview: MutableState<Boolean>,
    isPlayingSpotifyPreview: MutableState<Boolean>,
    hasUnsavedChanges: MutableState<Boolean>,
    alarmHour: MutableIntState,
    alarmMinute: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    sharedLink: String?,
    alarmVolume: MutableIntState,
    systemAlarmVolume: MutableIntState,
    failsafeOffset: MutableIntState,
    failsafeSoundType: MutableIntState,
    failsafeVolume: MutableIntState,
    snoozeMinutes: MutableIntState,
    gradualVolume: MutableState<Boolean>,
    vibrationEnabled: MutableState<Boolean>,
    vibrationStrength: MutableIntState,
    soundSource: MutableState<String>,
    localUri: MutableState<String>,
    spotifyUrl: MutableState<String>,
    youtubeUrl: MutableState<String>,
    wakeReason: MutableState<String>,
    lang: MutableState<String>
) {
    // Behaves as a toggle: the current active flag alone decides the branch, so a tap on an active
    // alarm always turns it off. Deactivation needs only the preview, flag and alarm and failsafe
    // time holders.
    if (readAlarmActive(alarmActiveState)) {
        deactivateAlarmNow(context, prefs, strings, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview, alarmActiveState, hasUnsavedChanges, alarmHour, alarmMinute, failsafeHourState, failsafeMinuteState)
    } else {
        saveAndEnableAlarmNow(
            context, prefs, sharedLink, strings, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview, alarmActiveState, hasUnsavedChanges, alarmVolume, systemAlarmVolume,
            alarmHour, alarmMinute, failsafeHourState, failsafeMinuteState,
            failsafeOffset, failsafeSoundType, failsafeVolume, snoozeMinutes, gradualVolume, vibrationEnabled, vibrationStrength,
            soundSource, localUri, spotifyUrl, youtubeUrl, wakeReason, lang
        )
    }
}

private fun alarmSwitchChanged(
    context: Context,
    prefs: android.content.SharedPreferences,
    sharedLink: String?,
    strings: AppStrings,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    isPlayingPreview: MutableState<Boolean>,
    isPlayingYoutubePreview: MutableState<Boolean>,
    isPlayingSpotifyPreview: MutableState<Boolean>,
    alarmActiveState: MutableState<Boolean>,
    hasUnsavedChanges: MutableState<Boolean>,
    alarmVolume: MutableIntState,
    systemAlarmVolume: MutableIntState,
    alarmHour: MutableIntState,
    alarmMinute: MutableIntState,
    failsafeHourState: MutableIntState,
    failsafeMinuteState: MutableIntState,
    failsafeOffset: MutableIntState,
    failsafeSoundType: MutableIntState,
    failsafeVolume: MutableIntState,
    snoozeMinutes: MutableIntState,
    gradualVolume: MutableState<Boolean>,
    vibrationEnabled: MutableState<Boolean>,
    vibrationStrength: MutableIntState,
    soundSource: MutableState<String>,
    localUri: MutableState<String>,
    spotifyUrl: MutableState<String>,
    youtubeUrl: MutableState<String>,
    wakeReason: MutableState<String>,
    lang: MutableState<String>,
    isChecked: Boolean
) {
    if (isChecked) {
        saveAndEnableAlarmNow(
            context, prefs, sharedLink, strings, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview, alarmActiveState, hasUnsavedChanges, alarmVolume, systemAlarmVolume,
            alarmHour, alarmMinute, failsafeHourState, failsafeMinuteState,
            failsafeOffset, failsafeSoundType, failsafeVolume, snoozeMinutes, gradualVolume, vibrationEnabled, vibrationStrength,
            soundSource, localUri, spotifyUrl, youtubeUrl, wakeReason, lang
        )
    } else {
        deactivateAlarmNow(context, prefs, strings, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview, alarmActiveState, hasUnsavedChanges, alarmHour, alarmMinute, failsafeHourState, failsafeMinuteState)
    }
}

private fun readFailsafeOffset(state: MutableIntState): Int = state.intValue
private fun readAlarmActive(state: MutableState<Boolean>): Boolean = state.value
private fun readVibEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun readVibStrength(state: MutableIntState): Int = state.intValue
private fun readLightMode(state: MutableState<Boolean>): Boolean = state.value
private fun writeLightMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLang(state: MutableState<String>): String = state.value
private fun writeLang(state: MutableState<String>, value: String) { state.value = value }
private fun readWakeReason(state: MutableState<String>): String = state.value
private fun writeWakeReason(state: MutableState<String>, value: String) { state.value = value }
private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeShowColorSettings(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeShowFailsafeOffsetMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeShowFailsafeSoundMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeShowVibrationMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeShowAboutMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun incrementMinutes(context: Context, selectedMinutes: MutableIntState, hasChanges: MutableState<Boolean>) {
    performUiHaptic(context)
    if (selectedMinutes.intValue < 60) {
        selectedMinutes.intValue = selectedMinutes.intValue + 1
        hasChanges.value = true
    }
}

private fun decrementMinutes(context: Context, selectedMinutes: MutableIntState, hasChanges: MutableState<Boolean>) {
    performUiHaptic(context)
    if (selectedMinutes.intValue > 1) {
        selectedMinutes.intValue = selectedMinutes.intValue - 1
        hasChanges.value = true
    }
}

private fun setMinutesPreset(context: Context, minutes: Int, selectedMinutes: MutableIntState, hasChanges: MutableState<Boolean>) {
    performUiHaptic(context)
    selectedMinutes.intValue = minutes
    hasChanges.value = true
}

@Composable
private fun RowScope.minusButtonContent(accent: Color) {
    Text(
        text = "-",
        color = accent,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.plusButtonContent(accent: Color) {
    Text(
        text = "+",
        color = accent,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
}

// Content of the failsafe card in the alarm setup screen: title with info button, the time display
// with its two adjust buttons, an action button, two text buttons and a low-volume warning.
@Composable
private fun ColumnScope.FailsafeCardContent(textColor: Color, dangerColor: Color, context: Context, strings: AppStrings, iconColor: Color, buttonColor: Color, showFailsafeInfoDialog: MutableState<Boolean>, failsafeHour: MutableIntState, failsafeMinute: MutableIntState, alarmHour: MutableIntState, alarmMinute: MutableIntState, failsafeOffset: MutableIntState, hasUnsavedChanges: MutableState<Boolean>, showFailsafeTimePicker: MutableState<Boolean>, showOffsetDialog: MutableState<Boolean>, lang: MutableState<String>, showFailsafeSoundDialog: MutableState<Boolean>, failsafeSoundType: MutableIntState, failsafeVolume: MutableIntState) {
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text(text = strings.failsafeTitle, color = dangerColor, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.width(8.dp))
            SmallInfoIconButton(iconColor, buttonColor, { openFailsafeInfoDialog(context, showFailsafeInfoDialog) })
        }
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            FilledTonalButton(onClick = { shiftFailsafeBackward(context, failsafeHour, failsafeMinute, alarmHour, alarmMinute, failsafeOffset, hasUnsavedChanges) }, modifier = Modifier.size(44.dp), shape = CircleShape, colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor), contentPadding = PaddingValues(0.dp)) { FailsafeMinusLabel(textColor) }
            Box(modifier = Modifier
                .padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable { openFailsafeTimePicker(context, showFailsafeTimePicker) }
                .padding(horizontal = 12.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
                // Reading failsafeHour and failsafeMinute here means any change to either value recomposes
                // this text.
                Text(text = formatTimeNoLeadingZero(failsafeHour.intValue, failsafeMinute.intValue), color = dangerColor, fontSize = 48.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            }
            FilledTonalButton(onClick = { shiftFailsafeForward(context, failsafeHour, failsafeMinute, alarmHour, alarmMinute, failsafeOffset, hasUnsavedChanges) }, modifier = Modifier.size(44.dp), shape = CircleShape, colors = ButtonDefaults.filledTonalButtonColors(containerColor = buttonColor), contentPadding = PaddingValues(0.dp)) { FailsafePlusLabel(textColor) }
        }
        Spacer(Modifier.height(10.dp))
        // The button fills with dangerColor, so its label color is derived from that fill to keep
        // contrast. The border is the text colour at 25% opacity.
        Button(onClick = { openFailsafeTimePicker(context, showFailsafeTimePicker) }, shape = RoundedCornerShape(50), colors = ButtonDefaults.buttonColors(containerColor = dangerColor, contentColor = contentColorForBg(dangerColor)), border = BorderStroke(1.dp, textColor.copy(alpha = 0.25f))) { ChangeFailsafeLabel(strings) }
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // Both labels receive lang, so they can recompose when that state changes. Each
            // label also gets its own states: the offset, or the sound type and volume.
            TextButton(onClick = { openOffsetDialog(context, showOffsetDialog) }) { OffsetLabel(iconColor, lang, failsafeOffset) }
            TextButton(onClick = { openFailsafeSoundDialog(context, showFailsafeSoundDialog) }) { BeepLabel(iconColor, lang, failsafeSoundType, failsafeVolume) }
        }
        // Warn when the failsafe volume is set below 40.
        if (failsafeVolume.intValue < 40) { Text(text = strings.lowFailsafeVolumeWarning, modifier = Modifier.padding(top = 4.dp).clickable { openFailsafeSoundDialog(context, showFailsafeSoundDialog) }.padding(horizontal = 8.dp, vertical = 4.dp), color = dangerColor, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, textDecoration = TextDecoration.Underline, textAlign = TextAlign.Center) }
    }
}

private fun shiftFailsafeBackward(
    context: Context,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    alarmHour: MutableIntState,
    alarmMinute: MutableIntState,
    failsafeOffset: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>
) {
    // Moves the failsafe one minute earlier. The alarm time, the offset and the unsaved flag go
    // along so shiftFailsafeByMinutes can update all of it in one call.
    shiftFailsafeByMinutes(
        context,
        failsafeHour,
        failsafeMinute,
        alarmHour,
        alarmMinute,
        failsafeOffset,
        hasUnsavedChanges,
        -1
    )
}

private fun shiftFailsafeForward(
    context: Context,
    failsafeHour: MutableIntState,
    failsafeMinute: MutableIntState,
    alarmHour: MutableIntState,
    alarmMinute: MutableIntState,
    failsafeOffset: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>
) {
    shiftFailsafeByMinutes(
        context,
        failsafeHour,
        failsafeMinute,
        alarmHour,
        alarmMinute,
        failsafeOffset,
        hasUnsavedChanges,
        1
    )
}

@Composable
private fun RowScope.FailsafeMinusLabel(color: Color) {
    Text("-", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = color)
}

@Composable
private fun RowScope.FailsafePlusLabel(color: Color) {
    Text("+", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = color)
}

@Composable
private fun RowScope.ChangeFailsafeLabel(strings: AppStrings) {
    Text(
        text = strings.changeFailsafeBtn,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.OffsetLabel(color: Color, currentLanguage: MutableState<String>, offsetMinutes: MutableIntState) {
    Text(
        text = if (currentLanguage.value == "EN") {
            "⏱️ Offset (+${offsetMinutes.intValue}\u00A0min)"
        } else {
            "⏱️ Posun (+${offsetMinutes.intValue}\u00A0min)"
        },
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        color = color
    )
}

@Composable
private fun RowScope.BeepLabel(color: Color, currentLanguage: MutableState<String>, failsafeSoundType: MutableIntState, failsafeVolume: MutableIntState) {
    Text(
        text = if (currentLanguage.value == "EN") {
            "🚨 Beep #${failsafeSoundType.intValue} (${failsafeVolume.intValue}\u00A0%)"
        } else {
            "🚨 Pípanie č.\u00A0${failsafeSoundType.intValue} (${failsafeVolume.intValue}\u00A0%)"
        },
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        color = color
    )
}

private fun openFailsafeInfoDialog(context: Context, showFailsafeInfoDialog: MutableState<Boolean>) {
    performUiHaptic(context)
    showFailsafeInfoDialog.value = true
}

private fun openFailsafeTimePicker(context: Context, showFailsafeTimePicker: MutableState<Boolean>) {
    performUiHaptic(context)
    showFailsafeTimePicker.value = true
}

private fun openOffsetDialog(context: Context, showOffsetDialog: MutableState<Boolean>) {
    performUiHaptic(context)
    showOffsetDialog.value = true
}

private fun openFailsafeSoundDialog(context: Context, showFailsafeSoundDialog: MutableState<Boolean>) {
    performUiHaptic(context)
    showFailsafeSoundDialog.value = true
}

// Body of the sound settings card in the alarm setup screen. It lays out the
// sound choices, the local file picker and the Spotify and YouTube share controls.
@Composable
internal fun ColumnScope.SoundCardContent(
    strings: AppStrings,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    accentAltColor: Color,
    subTextColor: Color,
    scope: CoroutineScope,
    accentColor: Color,
    prefs: SharedPreferences,
    textColor: Color,
    isPlayingPreview: MutableState<Boolean>,
    isPlayingYoutubePreview: MutableState<Boolean>,
    isPlayingSpotifyPreview: MutableState<Boolean>,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String?>,
    soundSource: MutableState<String>,
    hasUnsavedChanges: MutableState<Boolean>,
    ytPreviewUrl: MutableState<String>,
    alarmVolume: MutableIntState,
    systemAlarmVolume: MutableIntState,
    localUri: MutableState<String>,
    youtubeUrl: MutableState<String>,
    spotifyUrl: MutableState<String>,
    spotifyYtId: MutableState<String>,
    spotifyStatus: MutableState<Boolean>,
    spotifyTrack: MutableState<String>,
    lang: MutableState<String>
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
                    // The header button appears only while one of the three checks on isPlayingPreview,
                    // isPlayingYoutubePreview and isPlayingSpotifyPreview holds; with all three false the title stands
                    // alone.
                    if (isPlayingPreview.value || isPlayingYoutubePreview.value || isPlayingSpotifyPreview.value) {
                        TextButton(
                            onClick = {
                                stopPreviewClick(
                                    context, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview
                                )
                            }
                        ) {
                            StopPreviewLabel(strings, accentColor)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // These keys are compared as plain strings with the value read from soundSource,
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
                                onSourceSelected(
                                    context, key, launcher, soundSource, hasUnsavedChanges, scope, ytPreviewUrl,
                                    alarmVolume, systemAlarmVolume, localUri, isPlayingPreview, previewPlayer, activePreviewKey,
                                    volumePreviewJob, gradualPreviewJob, isPlayingYoutubePreview, isPlayingSpotifyPreview, youtubeUrl, spotifyUrl, prefs,
                                    spotifyYtId, spotifyStatus, spotifyTrack
                                )
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = soundSource.value == key,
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
                // choosing another key removes them but leaves localUri as it was.
                if (soundSource.value == "LOCAL") {
                    Spacer(modifier = Modifier.height(8.dp))

                    FilledTonalButton(
                        onClick = {
                            onPickLocalSoundClick(context, launcher)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = accentAltColor
                        )
                    ) {
                        OpenMusicFolderLabel(strings, textColor)
                    }

                    if (localUri.value.isNotEmpty()) {
                        val fileLabel = Uri.parse(localUri.value).lastPathSegment
                            ?: localUri.value
                        Text(
                            "${strings.selectedFile} $fileLabel",
                            modifier = Modifier.padding(top = 6.dp),
                            color = subTextColor,
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = {
                                onLocalPreviewClick(
                                    context, isPlayingPreview, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingYoutubePreview, isPlayingSpotifyPreview,
                                    scope, ytPreviewUrl, alarmVolume, systemAlarmVolume, localUri
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(1.dp, accentColor)
                        ) {
                            // isPlayingPreview goes to this label as well, so the button text can depend
                            // on that state.
                            LocalPreviewLabel(strings, accentColor, isPlayingPreview)
                        }
                    }
                }

                if (soundSource.value == "SPOTIFY" || soundSource.value == "YOUTUBE") {

                    Spacer(modifier = Modifier.height(10.dp))

                    val isYoutubeSource = soundSource.value == "YOUTUBE"
                    val currentUrl = if (isYoutubeSource) youtubeUrl.value else spotifyUrl.value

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

                    Button(
                        onClick = {
                            onOpenExternalAppClick(
                                context, isYoutubeSource, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = accentColor, contentColor = contentColorForBg(accentColor))
                    ) {
                        OpenExternalAppLabel(isYoutubeSource, strings)
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    OutlinedButton(
                        onClick = {
                            onPasteClipboardClick(
                                context, isYoutubeSource, youtubeUrl, hasUnsavedChanges, scope, ytPreviewUrl, isPlayingYoutubePreview,
                                alarmVolume, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingSpotifyPreview, spotifyUrl,
                                prefs, spotifyYtId, spotifyStatus, spotifyTrack
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, subTextColor.copy(alpha = 0.5f))
                    ) {
                        PasteClipboardLabel(strings, textColor)
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    OutlinedTextField(
                        value = currentUrl,
                        onValueChange = {
                            onUrlChange(
                                isYoutubeSource, youtubeUrl, spotifyUrl, hasUnsavedChanges, it
                            )
                        },
                        label = {
                            UrlLabel(isYoutubeSource)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // Loading / track status is shown only for Spotify links
                    if (!isYoutubeSource && currentUrl.isNotEmpty()) {
                        // Loading is checked first, so while a fetch is running the spinner text
                        // wins. With neither set, the result is null and no line is drawn.
                        val spotifyStatusText = when {
                            spotifyStatus.value -> if (lang.value == "EN") "⏳ Loading Spotify track..." else "⏳ Načítavam skladbu zo Spotify..."
                            spotifyTrack.value.isNotEmpty() -> "🎵 ${strings.selectedFile} ${spotifyTrack.value}"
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

                    if (currentUrl.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(8.dp))

                        OutlinedButton(
                            onClick = {
                                onExternalPreviewClick(
                                    context, isYoutubeSource, isPlayingYoutubePreview, volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview,
                                    isPlayingSpotifyPreview, youtubeUrl, scope, ytPreviewUrl, alarmVolume, spotifyUrl, prefs,
                                    spotifyYtId, spotifyStatus, spotifyTrack
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(1.5.dp, accentColor)
                        ) {
                            ExternalPreviewLabel(
                                isYoutubeSource, strings, accentColor, isPlayingYoutubePreview, isPlayingSpotifyPreview
                            )
                        }
                    }


                }
            }
}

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
    suggestionState: MutableState<Pair<String, String>?>,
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
                                    val body = when (languageState.value) {
                                        "EN" -> "Flashes in huge letters across the full screen after failed attempts to wake you up."
                                        else -> "Zobrazí sa ako veľký blikajúci nápis cez celú obrazovku, po neúspešných pokusoch zobudiť ťa."
                                    }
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
                                    reasonEditedState.value = true
                                } },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(strings.wakeReasonFieldLabel) },
                            maxLines = 3
                        )

                        Spacer(modifier = Modifier.height(10.dp))

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            strings.wakeReasonPresets.forEach { preset ->
                                val chipSelected = reasonTextState.value.trim().equals(preset, ignoreCase = true)
                                FilterChip(
                                    selected = chipSelected,
                                    onClick = remember(context, preset) { {
                                            performUiHaptic(context)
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

@Composable
fun YouTubePlayerWebView(
    rawUrl: String,
    onPlaybackStarted: () -> Unit,
    onPlaybackError: () -> Unit
) {
    val videoId = remember(rawUrl) { extractYouTubeVideoId(rawUrl) }
    // A recognised video id is opened on the mobile site with autoplay; anything else loads as given.
    val playbackUrl = remember(rawUrl, videoId) {
        if (videoId != null) "https://m.youtube.com/watch?v=$videoId&autoplay=1" else rawUrl
    }
    // The factory runs once per view, so a new URL (another pasted link, a newly resolved video)
    // needs a new view.
    androidx.compose.runtime.key(playbackUrl) {
    AndroidView(
        factory = { context -> createYouTubeWebView(playbackUrl, onPlaybackStarted, onPlaybackError, context) },
        modifier = Modifier.fillMaxSize(),
        onRelease = { webView -> disposeYouTubeWebView(webView) }
    )
    }
}

/**
 * Helper functions for YouTube WebView creation and management
 */
private fun createYouTubeWebView(
    rawUrl: String,
    onPlaybackStarted: () -> Unit,
    onPlaybackError: () -> Unit,
    context: Context
): WebView {
    return WebView(context).apply {
        // Enable cookies, including third-party ones
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(this, true)

        // Set YouTube consent cookies
        cookieManager.setCookie("https://www.youtube.com", "CONSENT=YES+cb.20230531-04-p0.en+FX+908")
        cookieManager.setCookie("https://m.youtube.com", "CONSENT=YES+cb.20230531-04-p0.en+FX+908")

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false // Allow autoplay
            loadsImagesAutomatically = true
            userAgentString = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW // Allow all content for YouTube
        }

        webChromeClient = WebChromeClient()

        webViewClient = YouTubePlayerWebViewClient(onPlaybackStarted, onPlaybackError)

        loadUrl(rawUrl, mapOf("Referer" to "https://www.youtube.com"))
    }
}

private fun disposeYouTubeWebView(webView: WebView) {
    webView.loadUrl("about:blank")
    webView.destroy()
}
