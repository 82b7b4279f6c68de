/*
 * Checks the setup screen's time controls in English, together with the pure helpers behind them:
 * shifting the main alarm, the sleep-length dialog, snooze length, the failsafe time and its
 * offset from the alarm, and the countdown and lateness texts. setUp moves the default time zone
 * so the clock reads 22:00 and seeds an alarm at 7:00, a failsafe at 7:30 with a 30 min offset,
 * and a 5 min snooze. The screen therefore opens showing a 9 h countdown. openSetup keeps the
 * controller so that restore can tear the activity down before the zone is put back. The helper
 * tests pass Compose state holders directly and read them back.
 */
package sk.rensavio.budikprespacov

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

// Setup screen jobs 3 (daily alarm time), 4 (sleep-length dialog), 5 (snooze length) and the time rules.
@RunWith(AndroidJUnit4::class)
class SetupTimeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
    private val systemZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // The real clock cannot be set, so the default time zone is moved to where it reads 22:00 now.
        val day = 86_400
        // Seconds past midnight UTC are subtracted from 22:00; at 10:00 UTC this gives +43,200 s.
        var offset = (22 * 3_600 - System.currentTimeMillis() / 1000 % day).toInt()
        // Beyond half a day the offset goes the other way round: +13 h becomes −11 h, which still
        // reads 22:00.
        if (offset > day / 2) offset -= day
        val a = abs(offset)
        // Builds a GMT±hh:mm:ss id from the absolute offset; for example, −39,600 s gives
        // GMT-11:00:00.
        val id = "GMT%s%02d:%02d:%02d".format(if (offset < 0) "-" else "+", a / 3600, a / 60 % 60, a % 60)
        // SimpleTimeZone takes milliseconds, and one built this way has no daylight rules.
        TimeZone.setDefault(SimpleTimeZone(offset * 1000, id))
        prefs.edit()
            .putBoolean("app_lang_manually_set", true).putString("app_lang", "EN")
            .putInt("alarm_hour", 7).putInt("alarm_min", 0)
            .putInt("failsafe_offset_min_v2", 30).putInt("failsafe_hour", 7).putInt("failsafe_min", 30)
            .putInt("snooze_min", 5)
            .apply()
    }

    /**
     * Holds the activity a test opened so restore can finish it; it stays null in tests that only
     * call helpers.
     */
    private var setup: ActivityController<MainActivity>? = null

    @After
    fun restore() {
        // Null in tests that never opened the screen, in which case the chain does nothing.
        setup?.pause()?.stop()?.destroy()
        TimeZone.setDefault(systemZone)
    }

    private fun openSetup() {
        setup = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
    }

    /**
     * Matches exact texts and counts them without failing.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun job3_plusShiftsAlarmAndItsLabelAndFailsafe() {
        openSetup()
        // 22:00 to 7:00 is exactly 9 h, so there is no minutes part; the spaces are non-breaking.
        compose.onNodeWithText("\u23f3 Alarm will ring in 9\u00A0h").assertExists()
        // Index 0 is the main alarm's plus; one minute later moves the failsafe too, keeping its
        // 30 min offset, so 7:01 and 7:31 appear.
        compose.onAllNodesWithText("+")[0].performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(shown("7:01"))
        compose.onNodeWithText("\u23f3 Alarm will ring in 9\u00A0h and 1\u00A0min").assertExists()
        assertTrue(shown("7:31"))
    }

    @Test
    fun job4_sleepDialogSetsAlarmToNowPlusDuration() {
        openSetup()
        // The countdown label opens the sleep-length dialog, which starts at the current 9 h 0
        // min.
        compose.onNodeWithText("\u23f3 Alarm will ring in 9\u00A0h").performScrollTo().performClick()
        compose.onNodeWithText("9\u00A0h 0\u00A0min").assertExists()
        // One minute longer: 22:00 + 9 h 1 min, and the failsafe keeps its 30 min offset.
        compose.onNode(hasText("+") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("9\u00A0h 1\u00A0min").assertExists()
        assertTrue(shown("7:01"))
        assertTrue(shown("7:31"))
    }

    @Test
    fun job5_snoozeChipsAndStepperStoreSnoozeLength() {
        openSetup()
        // The 10 min chip stores its value at once; the minus then steps one minute down from it.
        compose.onNodeWithText("10\u00A0min").performScrollTo().performClick()
        assertEquals(10, prefs.getInt("snooze_min", 0))
        compose.onNodeWithText("\u2212").performScrollTo().performClick()
        assertEquals(9, prefs.getInt("snooze_min", 0))
    }

    @Test
    fun alarmShiftsWrapAtMidnightAndCarryTheFailsafe() {
        val h = mutableIntStateOf(0)
        val m = mutableIntStateOf(0)
        val offset = mutableIntStateOf(30)
        val fh = mutableIntStateOf(0)
        val fm = mutableIntStateOf(30)
        val dirty = mutableStateOf(false)
        // −1 min from 0:00 wraps to 23:59, the failsafe 30 min later follows to 0:29, and the
        // state is marked unsaved.
        shiftMainAlarmByMinutes(app, h, m, offset, fh, fm, dirty, -1)
        assertEquals(listOf(23, 59, 0, 29), listOf(h.intValue, m.intValue, fh.intValue, fm.intValue))
        assertTrue(dirty.value)
        shiftMainAlarmByMinutes(app, h, m, offset, fh, fm, dirty, 1)
        assertEquals(listOf(0, 0, 0, 30), listOf(h.intValue, m.intValue, fh.intValue, fm.intValue))
        // Sleep lengths are held to 1 min .. 23 h 59 min from now (22:00).
        setAlarmFromDurationMinutes(h, m, offset, fh, fm, dirty, 0)
        // A duration of 0 is raised to 1 min: 22:00 + 1 min = 22:01, with the failsafe at 22:31.
        assertEquals(listOf(22, 1, 22, 31), listOf(h.intValue, m.intValue, fh.intValue, fm.intValue))
        // 5000 is lowered to 1439 min: 22:00 + 23 h 59 min = 21:59 the next day, with the failsafe
        // at 22:29.
        setAlarmFromDurationMinutes(h, m, offset, fh, fm, dirty, 5000)
        assertEquals(listOf(21, 59, 22, 29), listOf(h.intValue, m.intValue, fh.intValue, fm.intValue))
    }

    @Test
    fun failsafeMovesRewriteTheOffset() {
        val h = mutableIntStateOf(23)
        val m = mutableIntStateOf(0)
        val offset = mutableIntStateOf(30)
        val fh = mutableIntStateOf(23)
        val fm = mutableIntStateOf(30)
        val dirty = mutableStateOf(false)
        // The 23:30 failsafe plus 60 min wraps to 0:30, and the offset is recomputed from the
        // 23:00 alarm as 90 rather than kept at 30.
        shiftFailsafeByMinutes(app, fh, fm, h, m, offset, dirty, 60)
        assertEquals(listOf(0, 30, 90), listOf(fh.intValue, fm.intValue, offset.intValue))
        // The alarm's own time counts as a full day later, and an offset of a day lands on it.
        syncOffsetFromFailsafeTime(h, m, offset, 23, 0)
        assertEquals(1440, offset.intValue)
        recalculateFailsafeFromOffset(fh, fm, 23, 0, offset.intValue)
        assertEquals(listOf(23, 0), listOf(fh.intValue, fm.intValue))
    }

    @Test
    fun startsInLabelFormsAndBounds() {
        // 90 min splits into hours and minutes, a whole number of hours drops the minutes part, 0
        // is shown as 1 min, and 5000 is capped at 23 h 59 min.
        assertEquals("Alarm will ring in 1\u00A0h and 30\u00A0min", formatAlarmStartsInLabel(90, "EN"))
        assertEquals("Budík začne zvoniť o 2\u00A0h", formatAlarmStartsInLabel(120, "SK"))
        assertEquals("Budík začne zvoniť o 1\u00A0min", formatAlarmStartsInLabel(0, "SK"))
        assertEquals("Alarm will ring in 23\u00A0h and 59\u00A0min", formatAlarmStartsInLabel(5000, "EN"))
    }

    @Test
    fun failsafeExceededTextSlovakPlurals() {
        // 0 counts as 1 minute; Slovak uses minútu for 1, minúty for 2 to 4 (as 4 shows) and minút
        // from 5, while English uses min.
        assertEquals("Meškáš 1\u00A0minútu!", formatFailsafeExceededText(0, "SK"))
        assertEquals("Meškáš 4\u00A0minúty!", formatFailsafeExceededText(4, "SK"))
        assertEquals("Meškáš 5\u00A0minút!", formatFailsafeExceededText(5, "SK"))
        assertEquals("You are 2\u00A0min late!", formatFailsafeExceededText(2, "EN"))
    }
}
