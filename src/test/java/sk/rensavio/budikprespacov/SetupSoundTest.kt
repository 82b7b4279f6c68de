/*
 * Drives MainActivity in English to check how the alarm sound is picked and previewed, how a link
 * shared into the app becomes the saved sound, and how the wake-up reason field works with its
 * preset chips. It then tests the pure link helpers directly. open builds the activity with or
 * without a starting intent and waits for composition, and tap scrolls to a node before clicking.
 * setUp gives every media file a one-second length so preview players can prepare and play.
 * webViewIn searches the activity's view tree for the page that a YouTube preview loads.
 */
package sk.rensavio.budikprespacov

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

// Setup screen jobs 11 (alarm sound), 12 (shared link), 13 (wake-up reason) and the link rules.
@RunWith(AndroidJUnit4::class)
class SetupSoundTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
    private val s = getStrings("EN", 30, true, 50)
    private val videoUrl = "https://youtu.be/dQw4w9WgXcQ?si=share"

    @Before
    fun setUp() {
        prefs.edit().putBoolean("app_lang_manually_set", true).putString("app_lang", "EN").apply()
        // Every file plays as a one-second sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    private fun open(intent: Intent? = null): Activity {
        val activity = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()
        compose.waitForIdle()
        return activity
    }

    private fun tap(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).performScrollTo().performClick()

    /**
     * Depth-first: a WebView is returned as it is; otherwise each child of a ViewGroup is searched
     * in order and the first match wins, and any other view yields null.
     */
    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    @Test
    fun job11_defaultLocalAndYoutubeSoundsArePreviewed() {
        val activity = open()
        // Choosing a default sound starts its preview, which brings up the stop button.
        tap(s.soundDef2)
        compose.onNodeWithText(s.stopPreview).assertExists()
        // Local: the audio picker opens, and the picked file becomes the sound.
        tap(s.soundLocal)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Feeds the picker's result back as if a file were chosen; the label then shows the URI's
        // last path segment after the selectedFile text.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/audio/media/7")))
        compose.onNodeWithText("${s.selectedFile} 7").assertExists()
        // YouTube: a typed link plays in the hidden player.
        tap(s.soundYoutube)
        compose.onNodeWithText("YouTube URL").performScrollTo().performTextInput(videoUrl)
        tap(s.previewYoutubeBtn)
        compose.onNodeWithText(s.stopExternalPreviewBtn).assertExists()
        val player = webViewIn(activity.window.decorView)!!
        // The shared short link is rewritten to a mobile watch address for the same video id, with
        // autoplay on.
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ&autoplay=1", shadowOf(player).lastLoadedUrl)
    }

    @Test
    fun job12_sharedYoutubeLinkBecomesTheAlarmSound() {
        // The link sits inside other text, yet only the link itself ends up in the URL field.
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Watch this: $videoUrl"))
        compose.onNode(hasSetTextAction() and hasText(videoUrl)).performScrollTo().assertExists()
        tap(s.btnSaveAndTurnOn, substring = true)
        // Saving stores the source as YOUTUBE and keeps the link exactly as shared, query
        // included.
        assertEquals("YOUTUBE", prefs.getString("sound_source", ""))
        assertEquals(videoUrl, prefs.getString("saved_youtube_url", ""))
    }

    @Test
    fun job13_wakeReasonIsTypedOrPickedFromPresets() {
        open()
        val field = compose.onNodeWithText(s.wakeReasonFieldLabel).performScrollTo()
        // The field starts out holding the default reason, so it is cleared before typing.
        field.performTextClearance()
        field.performTextInput("Exam at 8")
        compose.onNode(hasSetTextAction() and hasText("Exam at 8")).assertExists()
        val preset = s.wakeReasonPresets.last()
        // Excluding nodes with a set-text action keeps the field, which holds the same text after
        // the tap, from matching instead of the chip.
        val chip = compose.onNode(hasText(preset) and hasClickAction() and !hasSetTextAction())
        // The chip row scrolls sideways below the screen's edge: tapped as the accessibility service does.
        chip.performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // Choosing the chip marks it selected and copies its text into the field.
        chip.assertIsSelected()
        compose.onNode(hasSetTextAction() and hasText(preset)).assertExists()
    }

    @Test
    fun spotifyLinksNormaliseAndFreeTextResolvesToNothing() {
        // Surrounding spaces are trimmed, and the locale path segment and the query are dropped.
        assertEquals("https://open.spotify.com/track/u8jzPde0IgxLd6GncfBAep",
            normalizeSpotifyWebUrl(" https://open.spotify.com/intl-sk/track/u8jzPde0IgxLd6GncfBAep?si=x "))
        // A spotify: URI is rewritten to the web address of the same item.
        assertEquals("https://open.spotify.com/album/fKtHF4vUCsMehGAkWvj7FA", normalizeSpotifyWebUrl("spotify:album:fKtHF4vUCsMehGAkWvj7FA"))
        // Text that is not a link comes back only trimmed.
        assertEquals("Paper Lanterns", normalizeSpotifyWebUrl(" Paper Lanterns "))
        // Not a link: no page is fetched and the caller gets no track.
        assertNull(runBlocking { resolveSetupSpotifyTrack("Paper Lanterns") })
    }

    @Test
    fun youtubeVideoIdFromEachLinkShape() {
        // The id is found in a short link, in a watch link whose v is not the first parameter, in
        // a shorts path and in an embed path; each URL doubles as its own failure message.
        listOf(videoUrl, "https://m.youtube.com/watch?feature=share&v=dQw4w9WgXcQ", "https://youtube.com/shorts/dQw4w9WgXcQ",
            "https://www.youtube.com/embed/dQw4w9WgXcQ").forEach { assertEquals(it, "dQw4w9WgXcQ", extractYouTubeVideoId(it)) }
        // A channel page holds no video id.
        assertNull(extractYouTubeVideoId("https://www.youtube.com/@someChannel"))
    }
}
