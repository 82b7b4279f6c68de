/*
 * Shows the alarm ringing screen and decides what happens when it is tapped, using a
 * SharedPreferences file shared with AlarmReceiver. onCreate lights the screen over the lock
 * screen, listens for a force-stop broadcast, records the day's first ring, posts an ongoing
 * notification and composes AlarmRingScreen. That screen seeds Compose state from prefs and starts
 * keyed LaunchedEffect coroutines for sound, a once-a-second tick and the rescue-line helpers.
 * Taps snooze, end the day or write a higher failsafe_stage back to prefs, which a later ring
 * reads again. Every way out goes through closeScreen, which raises isClosingScreen before
 * stopping sounds so nothing restarts them.
 */
package sk.rensavio.budikprespacov

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Calendar
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * The ringing screen: snooze (73 %) and dismiss (27 %) before the failsafe time, then the emergency
 * beep and rescue lines 1-4 by failsafe_stage; line 5 is the wake-up check mode.
 */
class AlarmRingActivity : ComponentActivity() {
    /**
     * Plain mirror of the screen's isFailsafeActive state, readable outside composition by
     * playFallbackSound; it is set when the state is first remembered and again when the tick loop
     * switches the failsafe on.
     */
    var isFailsafeCurrentlyActive = false
    /**
     * True from onCreate until closeScreen runs.
     */
    var isActivelyRingingSession = false
    /**
     * Held as Compose state so that a change in wake-up check mode recomposes the screen and
     * restarts the effects keyed on it.
     */
    val wakeupCheckModeState: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Lazy, so the file is opened only after the activity has a context; it is the same file
     * AlarmReceiver reads.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("budik_prefs", Context.MODE_PRIVATE) }
    private val lang by lazy { resolveInitialLanguage(prefs) }
    /**
     * Built once per activity instance from the language and three settings, so a change to them
     * while ringing appears only in a new instance.
     */
    private val strings by lazy {
        getStrings(lang, prefs.getInt("failsafe_offset_min_v2", 30), prefs.getBoolean("vibration_enabled", true), prefs.getInt("vibration_strength_v2", 50))
    }
    /**
     * Set before any sound is stopped, and checked by playFallbackSound and the coroutine loops,
     * so that a player error or a pending step cannot start sound again while the screen closes.
     */
    private val isClosingScreen = mutableStateOf(false)
    /**
     * A non-empty value composes the hidden web player; stopMediaPlayerOnly clears it, which
     * removes that player from composition.
     */
    private val webUrl = mutableStateOf("")
    private var mediaPlayer: MediaPlayer? = null
    /**
     * A force-stop broadcast closes the screen without snoozing or ending the day, so the rescue
     * state kept in prefs stays as it is.
     */
    private val forceStopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = closeScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the Activity methods; older versions use the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // The screen stays on for as long as the activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onBackPressedDispatcher.addCallback(this, AlarmRingBackCallback())
        // Not exported, so only broadcasts sent from within the app reach this receiver.
        ContextCompat.registerReceiver(this, forceStopReceiver, IntentFilter(ACTION_FORCE_STOP_ALARM), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Read before setContent, because the first composition already chooses between the
        // wake-up check layout and the normal one.
        wakeupCheckModeState.value = intent.getBooleanExtra(AlarmScheduler.EXTRA_WAKEUP_CHECK, false)
        isActivelyRingingSession = true
        // Written only while the value is zero, so the 40-minute lockout counts from the day's
        // first ring and carries through snoozes until resetRescueState puts it back to zero.
        // Wake-up check rings never start it.
        if (!wakeupCheckModeState.value && prefs.getLong("first_ring_timestamp", 0L) == 0L) {
            prefs.edit().putLong("first_ring_timestamp", System.currentTimeMillis()).apply()
        }
        // Posted on every creation; posting again with the same id replaces the notification
        // rather than adding a second one.
        postRingingNotification()
        setContent { AlarmRingScreen() }
    }

    override fun onDestroy() {
        // Unregistered in onDestroy to match the registration in onCreate.
        unregisterReceiver(forceStopReceiver)
        // Raised before stopAllSounds so a failing player cannot trigger the fallback sound during
        // teardown.
        isClosingScreen.value = true
        stopAllSounds()
        super.onDestroy()
    }

    /**
     * Stops whichever of the two players is active: the MediaPlayer is released, and clearing
     * webUrl drops the web player from composition.
     */
    fun stopMediaPlayerOnly() {
        mediaPlayer?.let {
            try {
                // stop can throw when the player was never prepared; the exception is swallowed so
                // that release still runs.
                it.stop()
            } catch (_: Exception) {}
            it.release()
        }
        mediaPlayer = null
        webUrl.value = ""
    }

    fun stopAllSounds() {
        // The same order is used on every exit: media first, then the emergency beep, then
        // vibration.
        stopMediaPlayerOnly()
        stopEmergencyBeepImmediately()
        stopAlarmVibration(this)
    }

    fun bringAlarmRingToFront() {
        // REORDER_TO_FRONT brings an instance that is already running back to the front instead of
        // stacking a second ringing screen.
        startActivity(Intent(this, AlarmRingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    // YouTube and Spotify play in a WebView on the media stream, so that stream follows the alarm's.
    fun setAlarmAndMediaVolumesForMainAlarm(percent: Int, source: String) {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only the web sources need the media stream changed as well; file and synthesized sounds
        // play on the alarm stream alone.
        val streams = if (source == "YOUTUBE" || source == "SPOTIFY") listOf(AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC) else listOf(AudioManager.STREAM_ALARM)
        for (stream in streams) {
            // Percent is clamped to 0..100 and scaled to the stream's steps, for example a maximum
            // of 7 at 70 % gives 4.9, which rounds to 5.
            am.setStreamVolume(stream, (am.getStreamMaxVolume(stream) * percent.coerceIn(0, 100) / 100f).roundToInt(), 0)
        }
    }

    // A MediaPlayer ramps its own volume under the final stream volume; the WebView ramps the stream.
    fun applyProgressiveAlarmVolume(current: Int, final: Int, source: String) {
        // Reads the field once so that the null check and the later use refer to the same player.
        val player = mediaPlayer
        if (player == null) {
            setAlarmAndMediaVolumesForMainAlarm(current, source)
            return
        }
        // The stream is set to the final level and the player's own gain provides the ramp, for
        // example final 80 and current 40 set the stream to 80 % and the player to 0.5. A final of
        // 0 gives a gain of 0 and avoids dividing by zero.
        setAlarmAndMediaVolumesForMainAlarm(final, source)
        val level = if (final > 0) current.toFloat() / final else 0f
        player.setVolume(level, level)
    }

    fun cancelAlarmNotification() {
        // Uses the same id as postRingingNotification.
        getSystemService(NotificationManager::class.java).cancel(RING_NOTIFICATION_ID)
    }

    private fun postRingingNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists only updates its name, so this is safe on every
        // ring; the channel name follows the current language.
        nm.createNotificationChannel(NotificationChannel(RING_CHANNEL_ID, strings.appName, NotificationManager.IMPORTANCE_HIGH))
        // Tapping the notification reopens this screen; FLAG_IMMUTABLE is needed for
        // PendingIntents on recent Android versions.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, AlarmRingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // An ongoing, alarm-category notification at maximum priority that cannot be swiped away
        // while ringing; its text names the two actions.
        val notification = NotificationCompat.Builder(this, RING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(strings.appName)
            .setContentText("${strings.snoozeAlarmUpper} • ${strings.cancelAlarmUpper}")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        nm.notify(RING_NOTIFICATION_ID, notification)
    }

    private fun playUri(uri: Uri, isFallback: Boolean) {
        // Releasing any earlier player first keeps at most one MediaPlayer alive at a time.
        stopMediaPlayerOnly()
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            // Alarm usage routes the audio through the alarm stream, which is the stream the
            // volume methods set.
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            player.setDataSource(this, uri)
            player.isLooping = true
            // Returning true marks the error as handled so no completion callback follows. The
            // isFallback flag stops a failing fallback from calling itself again.
            player.setOnErrorListener { _, _, _ ->
                if (!isFallback) playFallbackSound()
                true
            }
            // Synchronous prepare, so a bad URI or an unreadable file throws here and goes to the
            // catch below.
            player.prepare()
            player.start()
        } catch (_: Exception) {
            // Any failure while setting up the player frees it before the fallback is tried, at
            // most once.
            stopMediaPlayerOnly()
            if (!isFallback) playFallbackSound()
        }
    }

    // A sound that failed to play (file, stream, web page) is replaced by the synthesized Default 3.
    private fun playFallbackSound() {
        // No fallback while closing; none in failsafe, where the beep loop owns the sound; none in
        // the wake-up check, which rings without a tune.
        if (isClosingScreen.value || isFailsafeCurrentlyActive || wakeupCheckModeState.value) return
        // The fallback is played with isFallback set, so a failure of the synthesized sound ends
        // the chain.
        playUri(getOrCreateSynthesizedAlarmUri(this, "DEFAULT_3"), true)
    }

    // Minutes past the failsafe time, negative before it; the nearest occurrence within ±12 h
    // counts, so a failsafe just after midnight works for an alarm just before it.
    private fun minutesPastFailsafe(): Int {
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val failsafeMin = prefs.getInt("failsafe_hour", 7) * 60 + prefs.getInt("failsafe_min", 30)
        // Example: failsafe 07:30 (450) and now 07:45 (465) gives floorMod(735, 1440) - 720 = 15.
        // Failsafe 00:10 (10) and now 23:50 (1430) gives 700 - 720 = -20, that is 20 minutes
        // before.
        return Math.floorMod(nowMin - failsafeMin + 720, 1440) - 720
    }

    private fun isLockedOut(): Boolean {
        val firstRing = prefs.getLong("first_ring_timestamp", 0L)
        // A zero timestamp means there has been no ring today, so there is no lockout. Otherwise
        // the lockout holds from 2,400,000 ms after the first ring.
        return firstRing > 0L && System.currentTimeMillis() - firstRing >= LOCKOUT_MS
    }

    private fun closeScreen() {
        // Raising the flag first ends the tick loop and blocks the fallback before the sounds
        // stop.
        isClosingScreen.value = true
        isActivelyRingingSession = false
        stopAllSounds()
        cancelAlarmNotification()
        finish()
    }

    // Ends today's ringing: the rescue state starts over and the daily alarm stays scheduled.
    private fun endDay() {
        // The reset clears first_ring_timestamp, so the next day's first ring starts a fresh
        // lockout window.
        resetRescueState(prefs)
        if (prefs.getBoolean("is_enabled", false)) {
            // Scheduled only while the alarm is enabled.
            AlarmScheduler.scheduleDailyAlarm(this, prefs.getInt("alarm_hour", 7), prefs.getInt("alarm_min", 0))
        }
        performUiHaptic(this, false)
        closeScreen()
    }

    private fun snooze(minutes: Int, inFailsafe: Boolean, failsafeBoost: MutableIntState, vibBoost: MutableIntState) {
        // In failsafe, every snooze raises failsafe_snooze_count; the screen offers the snooze
        // only while that count is below 1, so once per day until resetRescueState.
        if (inFailsafe) {
            prefs.edit().putInt("failsafe_snooze_count", prefs.getInt("failsafe_snooze_count", 0) + 1).apply()
            escalateFailsafeInPlace(prefs, failsafeBoost, vibBoost)
        } else {
            // A normal snooze makes the next ring louder and stronger: +5 % on the stored alarm
            // boost and +10 % on vibration. Example: two snoozes turn a 70 % alarm into 80 % once
            // the ramp has finished.
            prefs.edit()
                .putInt("alarm_escalation_boost", prefs.getInt("alarm_escalation_boost", 0) + 5)
                .putInt("vib_escalation_boost", vibBoost.intValue + 10)
                .apply()
        }
        // The snooze is scheduled before the screen closes, so the next ring is already set when
        // this one ends.
        AlarmScheduler.scheduleSnooze(this, minutes)
        performUiHaptic(this, false)
        closeScreen()
    }

    @Composable
    private fun AlarmRingScreen() {
        val activity = this
        // Settings are read on each recomposition, but the state below is seeded from prefs only
        // once through remember.
        val soundSource = prefs.getString("sound_source", "DEFAULT_1") ?: "DEFAULT_1"
        val snoozeMin = prefs.getInt("snooze_min", 5)
        val gradual = prefs.getBoolean("gradual_volume_enabled", true)
        val vibEnabled = prefs.getBoolean("vibration_enabled", true)
        val vibStrength = prefs.getInt("vibration_strength_v2", 50)
        val primary = getPaletteColor(prefs.getString("primary_color", "BLUE") ?: "BLUE").color
        val secondary = getPaletteColor(prefs.getString("secondary_color", "RED") ?: "RED", "RED").color
        val isWakeupCheckMode = wakeupCheckModeState
        // Seeded on first composition and refreshed by the tick loop every second.
        val exceededMins = remember { mutableIntStateOf(minutesPastFailsafe()) }
        val isFailsafeActive = remember {
            // True from the start when the alarm rings at or after the failsafe time, except in
            // wake-up check mode; the field copy is written at the same moment.
            mutableStateOf(!isWakeupCheckMode.value && exceededMins.intValue >= 0).also { isFailsafeCurrentlyActive = it.value }
        }
        // Stage and boosts come from prefs, so escalation carries over from one ring to the next.
        val failsafeStage = remember { mutableIntStateOf(prefs.getInt("failsafe_stage", 1)) }
        val alarmEscalationBoost = remember { mutableIntStateOf(prefs.getInt("alarm_escalation_boost", 0)) }
        val failsafeEscalationBoost = remember { mutableIntStateOf(prefs.getInt("failsafe_escalation_boost", 0)) }
        val vibEscalationBoost = remember { mutableIntStateOf(prefs.getInt("vib_escalation_boost", 0)) }
        val unattendedSeconds = remember { mutableIntStateOf(0) }
        val inactivityBoostPercent = remember { mutableIntStateOf(0) }
        val rampDone = remember { mutableStateOf(false) }
        val isLocked = remember { mutableStateOf(isLockedOut()) }
        // Phases used here are BEEPING, COUNTDOWN_45 and WINDOW_10S; the silence lasts 45 s and
        // the confirm window 10 s.
        val line2Phase = remember { mutableStateOf("BEEPING") }
        val line2SilenceRemainingSec = remember { mutableIntStateOf(45) }
        val line2WindowRemainingSec = remember { mutableIntStateOf(10) }
        val showLine2CancelCircle = remember { mutableStateOf(false) }
        val flashToggle = remember { mutableStateOf(false) }
        val line3Catches = remember { mutableIntStateOf(0) }
        val line3Offset = remember { mutableStateOf(0 to 0) }
        val isHoldingLine4 = remember { mutableStateOf(false) }
        val line4HoldProgress = remember { mutableFloatStateOf(0f) }
        // The wake-up check countdown starts at 50 seconds.
        val wakeupCheckSecondsLeft = remember { mutableIntStateOf(50) }
        val spotifyUrl = prefs.getString("saved_spotify_url", "") ?: ""
        val activeSpotifyYtId = remember {
            // The resolved video id is reused only when the source URL it came from matches the
            // trimmed saved URL; otherwise it starts empty for the resolver to fill.
            val cached = prefs.getString("resolved_spotify_source_url", "") == spotifyUrl.trim()
            mutableStateOf(if (cached) prefs.getString("resolved_spotify_yt_id", "") ?: "" else "")
        }
        val activeSpotifyTitle = remember { mutableStateOf(prefs.getString("resolved_spotify_title", "") ?: "") }
        val line2Active = isFailsafeActive.value && !isWakeupCheckMode.value && failsafeStage.intValue == 2

        // Normal ringing: vibration, the chosen sound, then the volume ramp.
        LaunchedEffect(Unit) {
            // Skipped in wake-up check and failsafe, where other loops handle the sound.
            if (isWakeupCheckMode.value || isFailsafeActive.value) return@LaunchedEffect
            // Strength is clamped to 5..100, for example 50 plus a boost of 30 gives 80, and 50
            // plus 60 gives 100.
            if (vibEnabled) startContinuousAlarmVibration(activity, (vibStrength + vibEscalationBoost.intValue).coerceIn(5, 100))
            // The resolver runs inside this effect's coroutine and may suspend, so the next line
            // checks again in case the failsafe started or the screen closed meanwhile.
            AlarmRingSpotifyResolver(soundSource, spotifyUrl, prefs, activeSpotifyYtId, activeSpotifyTitle)(this)
            if (isFailsafeActive.value || isClosingScreen.value) return@LaunchedEffect
            // Web sources only set webUrl, which composes the hidden player; the others play
            // through MediaPlayer, and any unknown source gets the system's default alarm sound.
            when (soundSource) {
                "YOUTUBE" -> webUrl.value = prefs.getString("saved_youtube_url", "") ?: ""
                "SPOTIFY" -> webUrl.value = activeSpotifyYtId.value.let { if (it.isEmpty()) "" else "https://m.youtube.com/watch?v=$it" }
                "LOCAL" -> playUri(Uri.parse(prefs.getString("saved_local_uri", "") ?: ""), false)
                "DEFAULT_2", "DEFAULT_3" -> playUri(getOrCreateSynthesizedAlarmUri(activity, soundSource), false)
                else -> playUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), false)
            }
            // A web source with no URL to play falls straight to the synthesized sound.
            if ((soundSource == "YOUTUBE" || soundSource == "SPOTIFY") && webUrl.value.isBlank()) playFallbackSound()
            rampAlarmVolume(
                activity, prefs.getInt("alarm_volume_v3", 70), gradual, soundSource, isFailsafeActive,
                isWakeupCheckMode, isClosingScreen, alarmEscalationBoost, inactivityBoostPercent
            )
            // Flagged only after the ramp, so the tick loop's inactivity boost does not compete
            // with the ramp for the volume.
            rampDone.value = true
        }

        // Once a second: +5 % volume per 10 s without a touch (at most +50 %), the failsafe time
        // and the 40-minute lockout.
        LaunchedEffect(Unit) {
            // The delay suspends the coroutine, so the loop is cancelled with the composition as
            // well as stopping when the screen closes.
            while (!isClosingScreen.value) {
                delay(1000)
                unattendedSeconds.intValue += 1
                // Integer division steps the boost every 10 s, for example 25 s gives 10 %, 100 s
                // gives 50 % and 130 s is capped at 50 %.
                val boost = (unattendedSeconds.intValue / 10 * 5).coerceAtMost(50)
                // The volume is written only when the boost steps, not every second.
                if (boost != inactivityBoostPercent.intValue) {
                    inactivityBoostPercent.intValue = boost
                    if (isFailsafeActive.value) {
                        // The combined boost is capped at 100 before the base is added, then the
                        // result is clamped to 10..100, for example 80 + 25 gives 100. DEFAULT_1
                        // keeps the change on the alarm stream alone.
                        val total = (failsafeEscalationBoost.intValue + boost).coerceAtMost(100)
                        setAlarmAndMediaVolumesForMainAlarm((prefs.getInt("failsafe_volume_v3", 80) + total).coerceIn(10, 100), "DEFAULT_1")
                    } else if (rampDone.value && !isWakeupCheckMode.value) {
                        // Example: 70 % base, 5 % escalation and 10 % inactivity give 85 %.
                        setAlarmAndMediaVolumesForMainAlarm((prefs.getInt("alarm_volume_v3", 70) + alarmEscalationBoost.intValue + boost).coerceIn(10, 100), soundSource)
                    }
                }
                exceededMins.intValue = minutesPastFailsafe()
                // The loop only ever switches the failsafe on; that flips shouldBeep and restarts
                // the beep effect.
                if (!isFailsafeActive.value && !isWakeupCheckMode.value && exceededMins.intValue >= 0) {
                    isFailsafeActive.value = true
                    isFailsafeCurrentlyActive = true
                }
                isLocked.value = isLockedOut()
            }
        }

        // The beep loop runs while beeping is due: not during line 2's silence, a line 4 hold or
        // the wake-up check.
        val shouldBeep = isFailsafeActive.value && !isWakeupCheckMode.value && line2Phase.value == "BEEPING" && !isHoldingLine4.value
        // Keyed on shouldBeep, so each change cancels the running loop and starts a new one with
        // the new value.
        LaunchedEffect(shouldBeep) {
            AlarmRingFailsafeLoop(
                shouldBeep, activity, prefs.getInt("failsafe_volume_v3", 80), prefs.getInt("failsafe_sound_type_v2", 1),
                gradual, vibEnabled, vibStrength, isClosingScreen, isFailsafeActive,
                failsafeEscalationBoost, inactivityBoostPercent, vibEscalationBoost
            )(this)
        }
        LaunchedEffect(line2Active) { if (line2Active) flashToggleLoop(flashToggle) }
        LaunchedEffect(line2Active, line2Phase.value) {
            cancelCircleAfterPause(isWakeupCheckMode, isFailsafeActive, failsafeStage, line2Phase, showLine2CancelCircle)
        }
        // Restarted on every phase change, so each phase's timing starts from the beginning.
        LaunchedEffect(line2Phase.value) {
            line2Sequence(
                activity, prefs, line2Phase, line2SilenceRemainingSec, isClosingScreen, line2WindowRemainingSec,
                unattendedSeconds, failsafeEscalationBoost, vibEscalationBoost, failsafeStage
            )
        }
        // Restarted whenever the hold starts or stops, or the stage changes.
        LaunchedEffect(isHoldingLine4.value, failsafeStage.intValue) {
            runLine4HoldLoop(activity, prefs, failsafeStage, isHoldingLine4, isClosingScreen, line4HoldProgress, failsafeEscalationBoost, vibEscalationBoost)
        }
        LaunchedEffect(isWakeupCheckMode.value) {
            wakeCheckCountdown(
                activity, prefs, isWakeupCheckMode, isClosingScreen, wakeupCheckSecondsLeft, unattendedSeconds,
                inactivityBoostPercent, failsafeEscalationBoost, vibEscalationBoost, failsafeStage, line2Phase, isFailsafeActive
            )
        }

        val dark = Color(0xFF0B0F17)
        Box(
            Modifier.fillMaxSize().background(dark).pointerInput(Unit) {
                while (true) {
                    val pressed = awaitPointerEventScope { awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Press }
                    if (pressed) resetUnattendedSeconds(unattendedSeconds)
                }
            }
        ) {
            if (webUrl.value.isNotEmpty()) {
                // A 1 dp invisible box lets the web page play audio without showing it; clearing
                // webUrl removes it.
                Box(Modifier.size(1.dp).alpha(0f)) {
                    // A playback error in the page switches to the synthesized fallback sound.
                    YouTubePlayerWebView(webUrl.value, onPlaybackStarted = {}, onPlaybackError = { playFallbackSound() })
                }
            }
            when {
                isWakeupCheckMode.value -> CenterPanel(dark) {
                    RingText(strings.line5WakeCheckTitle, 28.sp, Color.White, bold = true)
                    RingText("${wakeupCheckSecondsLeft.intValue}", 64.sp, primary, bold = true)
                    RingText(strings.line5WakeCheckSubtitle, 16.sp, Color.White)
                    Spacer(Modifier.height(24.dp))
                    // Confirming awake ends the day, which also resets the rescue state.
                    BigButton(strings.line5ConfirmAwakeBtn, primary) { endDay() }
                }
                // During the 45-second silence the screen offers no action.
                line2Active && line2Phase.value == "COUNTDOWN_45" -> CenterPanel(dark) {
                    RingText(strings.line2SilenceTitle, 26.sp, Color.White, bold = true)
                    RingText("${line2SilenceRemainingSec.intValue}", 72.sp, primary, bold = true)
                    RingText(strings.line2SilenceDesc, 16.sp, Color.White)
                }
                line2Active && line2Phase.value == "WINDOW_10S" -> CenterPanel(dark) {
                    // Confirming inside the window stores stage 3 and returns to BEEPING, which
                    // makes shouldBeep true again and restarts the beep.
                    BigButton(strings.line2ConfirmWindowBtn, primary) {
                        unattendedSeconds.intValue = 0
                        failsafeStage.intValue = 3
                        prefs.edit().putInt("failsafe_stage", 3).apply()
                        line2Phase.value = "BEEPING"
                    }
                    RingText("${line2WindowRemainingSec.intValue}", 40.sp, Color.White, bold = true)
                }
                else -> Column(Modifier.fillMaxSize()) {
                    val inFailsafe = isFailsafeActive.value
                    // Normal ringing can always be snoozed; in failsafe only while no failsafe
                    // snooze has been used today.
                    val snoozeAllowed = !inFailsafe || prefs.getInt("failsafe_snooze_count", 0) < 1
                    val topColor = when {
                        !inFailsafe -> primary
                        line2Active && flashToggle.value -> Color.Black
                        else -> secondary
                    }
                    val topText = contentColorForBg(topColor)
                    Column(
                        Modifier.weight(0.73f).fillMaxWidth().background(topColor)
                            .then(if (snoozeAllowed) Modifier.clickable { snooze(snoozeMin, inFailsafe, failsafeEscalationBoost, vibEscalationBoost) } else Modifier)
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (inFailsafe) {
                            RingText(strings.riskSubtext, 40.sp, topText, bold = true)
                            RingText(formatFailsafeExceededText(exceededMins.intValue, lang), 22.sp, topText)
                            if (line2Active) {
                                // A blank saved reason falls back to the built-in text.
                                val reason = prefs.getString("wake_up_reason_text", "")?.ifBlank { null } ?: strings.wakeReasonDefaultText
                                Spacer(Modifier.height(16.dp))
                                RingText(reason, 36.sp, if (flashToggle.value) secondary else topText, bold = true)
                            }
                            Spacer(Modifier.height(16.dp))
                        }
                        if (snoozeAllowed) {
                            // Before the failsafe, the wording depends on whether the snooze ends
                            // past the failsafe time, for example exceeded -3 plus 5 minutes gives
                            // 2 and picks the late prefix, while -10 plus 5 gives -5.
                            val snoozePrefix = when {
                                inFailsafe -> strings.ringsAgainAtPrefix
                                exceededMins.intValue + snoozeMin >= 0 -> strings.ringsAgainLatePrefix
                                else -> strings.itWillBeAlreadyPrefix
                            }
                            RingText(strings.snoozeAlarmUpper, 38.sp, topText, bold = true)
                            RingText("${strings.snoozeInPrefix} $snoozeMin ${strings.minUnit}", 24.sp, topText)
                            RingText("$snoozePrefix ${getNextSnoozeFormattedTime(snoozeMin)}", 22.sp, topText)
                        }
                    }
                    // Dark from stage 2 on, unless locked out; otherwise the secondary colour.
                    val bottomColor = if (inFailsafe && !isLocked.value && failsafeStage.intValue > 1) dark else secondary
                    val bottomText = contentColorForBg(bottomColor)
                    Box(Modifier.weight(0.27f).fillMaxWidth().background(bottomColor), contentAlignment = Alignment.Center) {
                        when {
                            // The lockout replaces every dismiss control and offers only a way
                            // into MainActivity.
                            isLocked.value -> Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                RingText(strings.lockout40MinTitle, 16.sp, bottomText, bold = true)
                                RingText(strings.lockout40MinDesc, 11.sp, bottomText)
                                BigButton(strings.lockout40MinOpenAppBtn, dark) {
                                    startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                }
                            }
                            // Outside failsafe a tap anywhere in the bottom area ends the day.
                            !inFailsafe -> Box(Modifier.fillMaxSize().clickable { endDay() }, contentAlignment = Alignment.Center) {
                                RingText(strings.cancelAlarmUpper, 28.sp, bottomText, bold = true)
                            }
                            // Line 1: the dismiss only snoozes silently for a minute.
                            failsafeStage.intValue <= 1 -> Box(
                                Modifier.fillMaxSize().clickable {
                                    escalateFailsafeInPlace(prefs, failsafeEscalationBoost, vibEscalationBoost)
                                    failsafeStage.intValue = 2
                                    prefs.edit().putInt("failsafe_stage", 2).apply()
                                    AlarmScheduler.scheduleSnooze(activity, 1)
                                    closeScreen()
                                },
                                contentAlignment = Alignment.Center
                            ) {
                                RingText(strings.cancelAlarmUpper, 28.sp, bottomText, bold = true)
                            }
                            failsafeStage.intValue == 2 -> if (showLine2CancelCircle.value) {
                                // Shown only once showLine2CancelCircle is set; tapping starts the
                                // silent countdown, which also turns shouldBeep off.
                                DismissCircle(strings.cancelWordUpper, secondary, Modifier.clickable { line2Phase.value = "COUNTDOWN_45" })
                            }
                            failsafeStage.intValue == 3 -> BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                // Keeps the 96 dp circle inside the box, for example a width of
                                // 360 dp allows ±132 dp.
                                val maxX = ((maxWidth - 96.dp) / 2).value.toInt()
                                val maxY = ((maxHeight - 96.dp) / 2).value.toInt()
                                RingText(strings.line3CatchInstruction, 13.sp, bottomText, Modifier.align(Alignment.TopCenter), bold = true)
                                DismissCircle(
                                    strings.cancelWordUpper, secondary,
                                    Modifier.offset(line3Offset.value.first.dp, line3Offset.value.second.dp).clickable {
                                        performUiHaptic(activity, false)
                                        line3Catches.intValue += 1
                                        // Three catches lead to stage 4. The count lives only in
                                        // remembered state, so a new instance starts again at zero
                                        // while the stage itself comes from prefs.
                                        if (line3Catches.intValue >= 3) {
                                            failsafeStage.intValue = 4
                                            prefs.edit().putInt("failsafe_stage", 4).apply()
                                        } else {
                                            line3Offset.value = generateFarRandomJump(line3Offset.value.first, line3Offset.value.second, maxX, maxY)
                                        }
                                    }
                                )
                            }
                            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // Stage 4 and above: holding the circle, tracked in
                                // isHoldingLine4, drives the progress ring and stops the beep
                                // through shouldBeep.
                                RingText(strings.line4AreYouAwake, 18.sp, bottomText, bold = true)
                                Box(contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(progress = { line4HoldProgress.floatValue }, modifier = Modifier.size(108.dp), color = primary)
                                    // The handler runs inside this pointer scope and writes
                                    // isHoldingLine4.
                                    DismissCircle(strings.cancelWordUpper, secondary, Modifier.pointerInput(Unit) { AlarmRingTapHandler(isHoldingLine4)(this) })
                                }
                                RingText(strings.line4HoldInstruction, 13.sp, bottomText)
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun CenterPanel(color: Color, content: @Composable ColumnScope.() -> Unit) {
        // Fills the screen in one colour and centres its content both ways.
        Column(
            Modifier.fillMaxSize().background(color).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
    }

    @Composable
    private fun RingText(text: String, size: TextUnit, color: Color, modifier: Modifier = Modifier, bold: Boolean = false) {
        // Line height is 1.15 times the font size, for example 40 sp text gets a 46 sp line.
        Text(
            text, modifier, color = color, fontSize = size, lineHeight = size * 1.15f, textAlign = TextAlign.Center,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
        )
    }

    @Composable
    private fun BigButton(text: String, color: Color, onClick: () -> Unit) {
        // The text colour is derived from the button colour, so it stays readable on any palette
        // choice.
        Button(onClick, colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = contentColorForBg(color))) {
            Text(text, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }

    @Composable
    private fun DismissCircle(label: String, color: Color, modifier: Modifier) {
        Box(modifier.size(96.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
            Text(label, color = contentColorForBg(color), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }

    companion object {
        /**
         * Public so other components can send the force-stop broadcast.
         */
        const val ACTION_FORCE_STOP_ALARM = "sk.rensavio.budikprespacov.ACTION_FORCE_STOP_ALARM"
        private const val RING_CHANNEL_ID = "alarm_ringing_channel"
        private const val RING_NOTIFICATION_ID = 7301
        /**
         * 40 minutes, that is 2,400,000 ms.
         */
        private const val LOCKOUT_MS = 40 * 60_000L

        // Today's rescue state starts over: stage 1, no boosts, no failsafe snoozes, no first ring.
        fun resetRescueState(prefs: SharedPreferences) {
            // Written in a single edit, so all six keys are applied together.
            prefs.edit()
                .putInt("failsafe_stage", 1)
                .putInt("alarm_escalation_boost", 0)
                .putInt("failsafe_escalation_boost", 0)
                .putInt("vib_escalation_boost", 0)
                .putInt("failsafe_snooze_count", 0)
                .putLong("first_ring_timestamp", 0L)
                .apply()
        }

        // Failsafe escalation: +5 % beep volume and +10 % vibration, kept in prefs for later rings.
        fun escalateFailsafeInPlace(prefs: SharedPreferences, failsafeBoost: MutableIntState, vibBoost: MutableIntState) {
            // The Compose states change first, so the screen shows the new values at once, for
            // example 10 to 15 and 20 to 30; they are then saved to prefs.
            failsafeBoost.intValue += 5
            vibBoost.intValue += 10
            saveFailsafeEscalationToPrefsOnly(prefs, failsafeBoost, vibBoost)
        }

        fun saveFailsafeEscalationToPrefsOnly(prefs: SharedPreferences, failsafeBoost: MutableIntState, vibBoost: MutableIntState) {
            // Saves the current values unchanged; escalateFailsafeInPlace calls it after raising
            // them.
            prefs.edit()
                .putInt("failsafe_escalation_boost", failsafeBoost.intValue)
                .putInt("vib_escalation_boost", vibBoost.intValue)
                .apply()
        }
    }
}
