/*
 * Runs the Spotify flow in Robolectric. The setup screen's Spotify option takes a typed track URL,
 * and the preview button resolves it over HTTPS against the local server that setUp starts. The
 * result lands in the budik_prefs shared preferences and on screen. A second link, pasted from the
 * clipboard, is resolved in turn and must clear the first title from the screen. Two more tests
 * call resolveSpotifyTrackToBackgroundStream directly, with one link expected to give null and the
 * other a title with an empty id.
 */
package sk.rensavio.budikprespacov

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Issue 6: Spotify links resolve against the web stand-in in stubs/ (jobs 11, 19).
@RunWith(AndroidJUnit4::class)
class SpotifyStandInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
    /**
     * English labels used to find nodes by visible text; they only match because setUp pins
     * app_lang to EN before any activity is built.
     */
    private val s = getStrings("EN", 30, true, 50)

    @Before
    fun setUp() {
        WebStandInServer.ensureRunning()
        prefs.edit().putBoolean("app_lang_manually_set", true).putString("app_lang", "EN").apply()
    }

    /**
     * Scrolls the node into view before clicking; onNodeWithText fails unless exactly one node
     * shows exactly this text.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun catalogueTrackLinkResolvesThroughTheSetupPreview() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        tap(s.soundSpotify)
        compose.onNodeWithText("Spotify URL").performScrollTo().performTextInput("https://open.spotify.com/track/u8jzPde0IgxLd6GncfBAep")
        tap(s.previewSpotifyBtn)
        // The lookup runs on Dispatchers.IO and posts its result back to the main looper.
        compose.waitUntil(20_000) {
            // Robolectric runs tasks posted to the main looper only when the test idles it, so
            // each poll drains them; without this the posted result would never be stored.
            // waitUntil throws once 20 seconds pass without the condition holding.
            shadowOf(Looper.getMainLooper()).idle()
            prefs.getString("resolved_spotify_yt_id", "") == "fjORS-6ilI8"
        }
        // The stored title is longer than what the screen check below needs, so that check matches
        // only part of it with substring = true.
        assertEquals("Nora Vale – Paper Lanterns", prefs.getString("resolved_spotify_title", ""))
        compose.onNodeWithText("Paper Lanterns", substring = true).assertExists()
        // Another link pasted while this one plays is looked up in its turn; one that resolves to
        // nothing leaves no title of the last.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "https://open.spotify.com/track/AAAAAAAAAAAAAAAAAAAAAA"))
        // Reads the clip set just above, so the clip must be in place before this tap.
        tap(s.pasteClipboardBtn)
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // The second lookup counts as finished once no node text contains Loading; an empty
            // match list is a result here, not a failure.
            compose.onAllNodesWithText("Loading", substring = true).fetchSemanticsNodes().isEmpty()
        }
        compose.onNodeWithText("Paper Lanterns", substring = true).assertDoesNotExist()
    }

    @Test
    fun unknownTrackGivesNoResult() {
        assertNull(resolveSpotifyTrackToBackgroundStream("https://open.spotify.com/track/AAAAAAAAAAAAAAAAAAAAAA"))
    }

    @Test
    fun titleWithoutMatchingVideoKeepsTheQueryWithAnEmptyId() {
        // Expects a non-null result whose id is the empty string: the title was found but no video
        // id came with it.
        assertEquals(ResolvedSpotifyTrack("Mira Sol – Quiet Orbit", ""),
            resolveSpotifyTrackToBackgroundStream("https://open.spotify.com/track/KdNnFRIBXuDL7DxtpYlSXp"))
    }
}
