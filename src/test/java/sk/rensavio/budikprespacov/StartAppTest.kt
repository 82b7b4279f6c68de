/*
 * Opens the app as the launcher would, under native graphics so drawing yields real pixels. The
 * launch intent is checked to point at the LauncherIconOn alias, MainActivity is built from it,
 * and write renders the window to a PNG and returns the semantics texts in tree order. The ring
 * branch has to go in order: store is_enabled, schedule, send the PendingIntent Robolectric
 * recorded, idle the main looper, and only then take the activity that was started.
 */
package sk.rensavio.budikprespacov

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Job 1 and the README's start command: opens the app the way the launcher does and writes what
 * the screen shows to target/screens (a PNG and its texts). With -Dring=true it also fires the
 * alarm through the scheduler and the real receiver and writes the ringing screen the same way.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun launcherOpensTheSetupScreen() {
        app.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("app_lang_manually_set", true).putString("app_lang", "EN").apply()
        // Null here means the package has no launcher entry, and the !! then fails the test.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals("sk.rensavio.budikprespacov.LauncherIconOn", launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val texts = write("setup", activity)
        // The texts are collected depth first, so the app name must be the first text node in the
        // tree.
        assertEquals(getStrings("EN", 30, true, 50).appName, texts.first())
        // Either label passes, so the check holds whether the alarm starts on or off.
        assertTrue(texts.any { "OFF" in it || "ON FOR" in it })

        if (System.getProperty("ring") == "true") {
            // Stored before scheduling so everything after runs with the alarm switched on.
            app.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_enabled", true).apply()
            AlarmScheduler.scheduleDailyAlarm(app, 7, 0)
            // The shadow records what the scheduler set; the !! fails the test if nothing was
            // scheduled.
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            // Fires the recorded PendingIntent at once instead of waiting for its time.
            alarm.operation!!.send()
            // The broadcast is handled on the main looper, which only runs queued work when idled.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Takes and consumes the intent passed to startActivity during that broadcast.
            val started = shadowOf(app).nextStartedActivity!!
            // Building from the started intent keeps its extras for the ring screen.
            val ring = Robolectric.buildActivity(AlarmRingActivity::class.java, started).setup().get()
            write("ring", ring)
        }
    }

    // Writes target/screens/<name>.png and <name>.txt and returns the texts on screen.
    private fun write(name: String, activity: Activity): List<String> {
        // Lets composition and layout settle so the drawing and the texts show the same state.
        compose.waitForIdle()
        val dir = File("target/screens").apply { mkdirs() }
        val root: View = activity.window.decorView
        // createBitmap throws on a zero width or height, which a view not yet laid out can report,
        // so each is raised to at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        // Pre-order walk: a node's own texts come before its children's, and each Text entry is a
        // list, so one node can add several lines.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
            node.children.forEach { collect(it) }
        }
        // The newest activity's composition is the last root.
        collect(compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().last())
        // One text per line, in the same order as the returned list.
        File(dir, "$name.txt").writeText(texts.joinToString("\n"))
        return texts
    }
}
