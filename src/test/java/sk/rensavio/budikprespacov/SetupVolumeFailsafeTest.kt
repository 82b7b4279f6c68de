package sk.rensavio.budikprespacov

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.VibratorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// Jobs 6-10: the volume card, the time failsafe card and the offset, failsafe sound and vibration
// dialogs, driven through MainActivity as the launcher starts it.
@RunWith(AndroidJUnit4::class)
class SetupVolumeFailsafeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
    private val audio = app.getSystemService(AudioManager::class.java)
    private val s = getStrings("EN", 30, true, 50)
    private val players = mutableListOf<MediaPlayer>()
    private val nb = "\u00A0"

    @Before
    fun setUp() {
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, getOrCreateSynthesizedAlarmUri(app, "DEFAULT_2")), ShadowMediaPlayer.MediaInfo(2400, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun open(edit: SharedPreferences.Editor.() -> Unit = {}) {
        prefs.edit().apply(edit).apply()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // A control of the card whose title starts with cardTitle.
    private fun inCard(cardTitle: String, control: SemanticsMatcher) =
        compose.onNode(control and hasAnySibling(hasText(cardTitle, substring = true)))

    private fun tap(text: String, cardTitle: String? = null) {
        val node = if (cardTitle == null) compose.onNode(hasText(text, substring = true)) else inCard(cardTitle, hasText(text))
        node.performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun slider(range: ClosedFloatingPointRange<Float>) =
        SemanticsMatcher("slider over $range") { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo)?.range == range }

    private fun slide(range: ClosedFloatingPointRange<Float>, to: Float) {
        compose.onNode(slider(range)).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
        compose.waitForIdle()
    }

    private fun vibrator() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

    @Test
    fun job6_volumeStepsPreviewTheSoundWarnLowAndToggleGradual() {
        open()
        tap("+", s.volumeTitle)
        assertTrue(shown("${s.volumeTitle}: 51$nb%"))
        assertEquals(51, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(players.last().isPlaying)
        assertFalse(shown(s.lowAlarmVolumeWarning))
        slide(10f..100f, 20f)
        assertTrue(shown("${s.volumeTitle}: 20$nb%") && shown(s.lowAlarmVolumeWarning))
        assertEquals(20, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        tap(s.gradualVolumeTitle)
        assertTrue(players.last().isPlaying)
    }
}
