/*
 * Runs MainActivity as the launcher starts it and checks the volume card, the failsafe card and
 * the offset, failsafe-sound and vibration dialogs. It compares them against the visible text, the
 * alarm stream volume, the MediaPlayers created for previews, the vibrator pattern and the
 * beep-playing thread. setUp clears the preferences and seeds fixed values, sets a 100-step alarm
 * stream, gives the synthesized default sound a 2.4 s length and records every MediaPlayer
 * created. open applies an optional preference edit before the activity starts. tap, slide and
 * scrolled find controls by text, or by slider range next to a card or dialog title, and drive
 * them through semantics actions.
 */
package sk.rensavio.budikprespacov

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.VibratorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// Jobs 6-10: the volume card, the time failsafe card and the offset, failsafe sound and vibration
// dialogs, driven through MainActivity as the launcher starts it.
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SetupVolumeFailsafeTest.WrittenAudioTrack::class])
class SetupVolumeFailsafeTest {
    // Robolectric leaves a static track's short samples unwritten, so play() would throw at once;
    // counted as written, the beep plays for its full length.
    @Implements(AudioTrack::class)
    class WrittenAudioTrack : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(audioData: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean) = size
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
    private val audio = app.getSystemService(AudioManager::class.java)
    private val s = getStrings("EN", 30, true, 50)
    /**
     * Filled by the create listener from setUp in creation order, so last() is the newest preview
     * player.
     */
    private val players = mutableListOf<MediaPlayer>()
    /**
     * The non-breaking space the screen puts between a number and its unit.
     */
    private val nb = "\u00A0"

    @Before
    fun setUp() {
        // clear() drops every other key, so only these values and the app's own defaults apply.
        prefs.edit().clear()
            .putBoolean("app_lang_manually_set", true).putString("app_lang", "EN")
            .putInt("alarm_hour", 7).putInt("alarm_min", 0)
            .putInt("failsafe_hour", 7).putInt("failsafe_min", 30).putInt("failsafe_offset_min_v2", 30)
            .putInt("alarm_volume_v3", 50).putInt("failsafe_volume_v3", 70).putInt("failsafe_sound_type_v2", 1)
            .putBoolean("gradual_volume_enabled", false).putString("sound_source", "DEFAULT_2")
            .putBoolean("vibration_enabled", true).putInt("vibration_strength_v2", 50)
            .apply()
        // Stream index = percent.
        shadowOf(audio).setStreamMaxVolume(100)
        // Registers a 2.4 s length for the URI the app plays for DEFAULT_2, so its previews can
        // prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, getOrCreateSynthesizedAlarmUri(app, "DEFAULT_2")), ShadowMediaPlayer.MediaInfo(2400, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun open(edit: SharedPreferences.Editor.() -> Unit = {}) {
        // The edit lambda runs on a fresh editor and is applied before the activity reads the
        // preferences.
        prefs.edit().apply(edit).apply()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    // text alone, or the control with that text beside the node showing `near` (a card's or dialog's title or description).
    private fun tap(text: String, near: String? = null, times: Int = 1) = repeat(times) {
        // With near, the control must share a parent with a node containing near; ⋮ is matched
        // exactly, and every other text by substring.
        val node = if (near == null) compose.onNode(hasText(text, substring = text != "⋮")) else compose.onNode(hasText(text) and hasAnySibling(hasText(near, substring = true)))
        // Clicking through the semantics action reaches the node without a touch gesture.
        scrolled(node).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    // Cards need scrolling into view; dialogs don't scroll.
    private fun scrolled(node: SemanticsNodeInteraction) = try { node.performScrollTo() } catch (_: AssertionError) { node }

    private fun slide(range: ClosedFloatingPointRange<Float>, to: Float, near: String = "") {
        // Picks a slider by its exact value range, which tells the 10..100 volume sliders apart
        // from the 1..120 offset slider.
        val slider = SemanticsMatcher("slider over $range") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == range }
        // The default empty near matches any sibling that has text; SetProgress sets the value
        // directly, without a drag.
        scrolled(compose.onNode(slider and hasAnySibling(hasText(near, substring = true)))).performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
        compose.waitForIdle()
    }

    /**
     * The switch is the toggleable child of the row that holds the gradual-volume title.
     */
    private fun gradualSwitch() = compose.onNode(isToggleable() and hasParent(hasText(s.gradualVolumeTitle, substring = true)))

    private fun vibrator() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

    // A beep preview plays for a fraction of a second on an IO thread: watch the threads meanwhile.
    private fun beepsWhile(action: () -> Unit): Boolean {
        val seen = AtomicBoolean(false)
        val watching = AtomicBoolean(true)
        // Every 2 ms it looks for playEmergencyBeepOnce on any thread's stack, and it stops at the
        // first sighting or when told to.
        val watcher = thread {
            while (watching.get() && !seen.get()) {
                if (Thread.getAllStackTraces().values.any { t -> t.any { it.methodName == "playEmergencyBeepOnce" } }) seen.set(true)
                Thread.sleep(2)
            }
        }
        action()
        // Waits up to 1000 × 10 ms = 10 s for a sighting and moves on as soon as one is seen; it
        // then stops and joins the watcher so no watching thread outlives the call.
        repeat(1000) { if (!seen.get()) Thread.sleep(10) }
        watching.set(false)
        watcher.join()
        return seen.get()
    }

    @Test
    fun job6_volumeStepsAndSliderPreviewTheSoundWarnWhenLowAndGradualPreviewsRising() {
        open()
        // One step from 50 % to 51 %: the alarm stream follows, since index equals percent, and
        // the newest player is previewing.
        tap("+", s.volumeTitle)
        assertTrue(shown("${s.volumeTitle}: 51$nb%"))
        assertEquals(51, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(players.last().isPlaying)
        assertFalse(shown(s.lowAlarmVolumeWarning))
        // 20 % is below 25, so the low-volume warning appears.
        slide(10f..100f, 20f, s.volumeTitle)
        assertTrue(shown("${s.volumeTitle}: 20$nb%") && shown(s.lowAlarmVolumeWarning))
        assertEquals(20, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        val before = players.size
        scrolled(gradualSwitch()).assertIsOff().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        gradualSwitch().assertIsOn()
        // A gradual preview is a new player that starts almost silent.
        assertTrue(players.size > before && players.last().isPlaying)
        // The new player's volume starts at 0.02.
        assertEquals(0.02f, shadowOf(players.last()).leftVolume, 0.001f)
        // The i button beside the gradual title opens its description.
        compose.onNode(hasText("i") and hasParent(hasText(s.gradualVolumeTitle, substring = true))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertTrue(shown(s.gradualVolumeDesc))
    }

    @Test
    fun gradualSwitchPreviewsAChosenYoutubeSoundNotADefaultOne() {
        open { putString("sound_source", "YOUTUBE").putString("saved_youtube_url", "https://youtu.be/dQw4w9WgXcQ") }
        val before = players.size
        scrolled(gradualSwitch()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertTrue(shown(s.stopExternalPreviewBtn))
        // A YouTube source is previewed in the external player, so no new MediaPlayer is created.
        assertEquals(before, players.size)
    }

    @Test
    fun aLocalFileThatCannotPlayLeavesNoPlayerBehind() {
        // No media info is registered for this URI, so preparing it fails.
        open { putString("sound_source", "LOCAL").putString("saved_local_uri", "content://media/external/audio/media/404") }
        tap("+", s.volumeTitle)
        // The failed player is released and ends in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
    }

    @Test
    fun job7_failsafeCardShiftsTimeOpensInfoAndPickerAndWarnsOfQuietBeep() {
        // The failsafe beep is at 30 %, under the 40 % warning limit.
        open { putInt("failsafe_volume_v3", 30) }
        tap("+", s.failsafeTitle)
        // Moving the failsafe time rewrites the offset: 7:00 + 31 min = 7:31, and after two minus
        // taps 7:29 with +29.
        assertTrue(shown("7:31") && shown("Offset (+31${nb}min)"))
        tap("-", s.failsafeTitle, times = 2)
        assertTrue(shown("7:29") && shown("Offset (+29${nb}min)"))
        tap("i", s.failsafeTitle)
        assertTrue(shown(s.failsafeInfoDialogTitle))
        tap(s.closeBtn)
        tap(s.changeFailsafeBtn)
        // The time picker is titled like the card.
        assertEquals(2, count(s.failsafeTitle))
        tap(s.cancelBtn)
        assertTrue(shown("Beep #1 (30$nb%)"))
        // Tapping the warning opens the failsafe sound dialog with its volume control.
        tap(s.lowFailsafeVolumeWarning)
        assertTrue(shown(s.failsafeBeepVolumeLabel))
    }

    @Test
    fun job8_offsetDialogStepsAndSliderRecomputeTheFailsafeTime() {
        open()
        tap("Offset (+30")
        assertTrue(shown(s.failsafeOffsetDialogTitle))
        tap("+", s.failsafeOffsetDialogDesc)
        // 7:00 + 31 min = 7:31; at 90 the failsafe moves to 8:30.
        assertTrue(shown("+31$nb${s.minUnit}") && shown("7:31"))
        slide(1f..120f, 90f)
        assertTrue(shown("+90$nb${s.minUnit}") && shown("8:30"))
    }

    @Test
    fun job9_failsafeSoundDialogSelectsAndPreviewsABeepTypeAndSetsItsVolume() {
        open()
        tap("Beep #1 (70")
        // Choosing the third beep option plays it once, and beepsWhile catches it on the playing
        // thread.
        assertTrue(beepsWhile { tap(s.failsafeBeepOptions[2].second) })
        assertTrue(shown("Beep #3 (70$nb%)"))
        // Stepping the volume previews the beep too, and the card label follows the new 71 %.
        assertTrue(beepsWhile { tap("+", "${s.failsafeBeepVolumeLabel}:") })
        assertTrue(shown("${s.failsafeBeepVolumeLabel}: 71$nb%") && shown("Beep #3 (71$nb%)"))
        slide(10f..100f, 45f, "${s.failsafeBeepVolumeLabel}:")
        assertTrue(shown("Beep #3 (45$nb%)"))
    }

    @Test
    fun job10_vibrationDialogSwitchesAndPreviewsTheStrength() {
        open()
        tap("⋮")
        tap(s.vibrationMenuLabel)
        assertTrue(shown(s.vibrationDialogTitle) && shown("50$nb%"))
        tap("+", s.vibrationStrengthDesc)
        assertTrue(shown("51$nb%"))
        // 51 % previews the 26..55 % pattern once.
        assertArrayEquals(longArrayOf(0, 81, 95, 81, 450), vibrator().pattern)
        // Switching vibration off shows 0 % (OFF) and cancels the preview.
        compose.onNode(isToggleable() and hasParent(hasText(s.vibrationEnableToggleLabel))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertTrue(shown("0$nb% (OFF)") && vibrator().isCancelled)
    }

    @Test
    fun alarmVolumeStaysWithin10And100AndWarnsBelow25() {
        open { putInt("alarm_volume_v3", 10) }
        assertTrue(shown(s.lowAlarmVolumeWarning))
        // 10 is the floor, so minus leaves it there.
        tap("-", s.volumeTitle)
        assertTrue(shown("${s.volumeTitle}: 10$nb%"))
        slide(10f..100f, 24f, s.volumeTitle)
        assertTrue(shown(s.lowAlarmVolumeWarning))
        // 24 + 1 = 25 clears the warning, so the warning applies only below 25.
        tap("+", s.volumeTitle)
        assertTrue(shown("${s.volumeTitle}: 25$nb%"))
        assertFalse(shown(s.lowAlarmVolumeWarning))
        slide(10f..100f, 100f, s.volumeTitle)
        // 100 is the ceiling; the label and the stream index both stay at 100.
        tap("+", s.volumeTitle)
        assertTrue(shown("${s.volumeTitle}: 100$nb%"))
        assertEquals(100, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun failsafeShiftWrapsMidnightAndAFailsafeOnTheAlarmTimeIsADayLater() {
        // The alarm is at 23:50 and the failsafe at 0:00, 10 min after it.
        open { putInt("alarm_hour", 23).putInt("alarm_min", 50).putInt("failsafe_hour", 0).putInt("failsafe_min", 0).putInt("failsafe_offset_min_v2", 10) }
        // 0:00 − 1 min wraps back to 23:59, giving an offset of 9.
        tap("-", s.failsafeTitle)
        assertTrue(shown("23:59") && shown("Offset (+9${nb}min)"))
        // Nine more steps reach 23:50, the alarm's own time, which counts as a full day later,
        // 1440 min.
        tap("-", s.failsafeTitle, times = 9)
        assertTrue(shown("Offset (+1440${nb}min)"))
    }

    @Test
    fun offsetDialogKeepsOffsetWithin1AndWrapsTheFailsafePastMidnight() {
        open { putInt("alarm_hour", 23).putInt("alarm_min", 50).putInt("failsafe_hour", 23).putInt("failsafe_min", 51).putInt("failsafe_offset_min_v2", 1) }
        tap("Offset (+1$nb")
        // The offset floor is 1 min, so the failsafe stays at 23:51.
        tap("-", s.failsafeOffsetDialogDesc)
        assertTrue(shown("+1$nb${s.minUnit}") && shown("23:51"))
        // 23:50 + 120 min wraps past midnight to 1:50.
        slide(1f..120f, 120f)
        assertTrue(shown("+120$nb${s.minUnit}") && shown("1:50"))
    }

    @Test
    fun failsafeVolumeStaysAtLeast10AndWarnsBelow40() {
        open { putInt("failsafe_volume_v3", 10) }
        assertTrue(shown(s.lowFailsafeVolumeWarning))
        tap("Beep #1 (10")
        // The floor of 10 holds.
        tap("-", "${s.failsafeBeepVolumeLabel}:")
        assertTrue(shown("${s.failsafeBeepVolumeLabel}: 10$nb%"))
        // 39 is still below the limit and warns.
        slide(10f..100f, 39f, "${s.failsafeBeepVolumeLabel}:")
        assertTrue(shown(s.lowFailsafeVolumeWarning))
        // 39 + 1 = 40 clears the warning, so it applies only below 40, and the card shows Beep #1
        // at 40 %.
        tap("+", "${s.failsafeBeepVolumeLabel}:")
        assertTrue(shown("Beep #1 (40$nb%)"))
        assertFalse(shown(s.lowFailsafeVolumeWarning))
    }

    @Test
    fun vibrationMinusWhileOffSwitchesItOnAndStrengthStaysAtLeast5() {
        open { putBoolean("vibration_enabled", false).putInt("vibration_strength_v2", 5) }
        tap("⋮")
        // The menu entry's text names the off state.
        tap("Vibrations (OFF)")
        assertTrue(shown("0$nb% (OFF)"))
        // Minus on switched-off vibration turns it on at the 5 % floor instead of lowering it, and
        // previews it.
        tap("-", s.vibrationStrengthDesc)
        assertTrue(shown("5$nb%") && !shown("(OFF)") && vibrator().isVibrating)
    }
}
