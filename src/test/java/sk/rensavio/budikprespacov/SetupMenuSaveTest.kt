/*
 * Drives the real MainActivity under Robolectric and checks what the permission card, the overflow
 * menu, the colour and about dialogs, and the save and badge controls write to shared preferences,
 * the alarm manager, started intents, toasts and the launcher component. Each test starts from the
 * prefs seeded in setUp: Slovak chosen manually and an alarm at 7:30. It also starts from a
 * default time zone shifted so the wall clock reads 22:00, which makes tomorrowAt730 the expected
 * next trigger. tap scrolls to a substring match before clicking, menu opens the ⋮ overflow first,
 * and shown only counts matches, so it never fails on absence. restore puts back the zone and
 * locale that the tests change.
 */
package sk.rensavio.budikprespacov

import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SetupMenuSaveTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences file the app reads: tests seed it before open() so MainActivity starts
     * from those values, then assert on it afterwards.
     */
    private val prefs = app.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
    /**
     * A getter, so each access wraps the current AlarmManager in its shadow;
     * peekNextScheduledAlarm on it gives null once the alarm is cancelled.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Label tables for both languages; the tests only read texts from them to find and compare
     * nodes.
     */
    private val sk = getStrings("SK", 30, true, 50)
    private val en = getStrings("EN", 30, true, 50)
    /**
     * Captured when the test object is built, before setUp moves the zone, so restore can put both
     * back after each test.
     */
    private val systemZone = TimeZone.getDefault()
    private val systemLocale = Locale.getDefault()

    @Before
    fun setUp() {
        // Both permissions are granted by default, so the permissions card stays hidden unless a
        // test revokes them before open().
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShadowSettings.setCanDrawOverlays(true)
        // The manual flag makes resolveInitialLanguage keep SK instead of reading the locale; 7:30
        // is the alarm every scheduling assertion expects.
        prefs.edit().putBoolean("app_lang_manually_set", true).putString("app_lang", "SK")
            .putInt("alarm_hour", 7).putInt("alarm_min", 30).apply()
        // Done last, so the Calendar and the screen both see 22:00 as the current time.
        zoneWhereClockReads(22)
    }

    @After
    fun restore() {
        TimeZone.setDefault(systemZone)
        Locale.setDefault(systemLocale)
    }

    // The real clock cannot be set, so the default time zone is moved to where it reads hour:00 now.
    private fun zoneWhereClockReads(hour: Int) {
        val day = 24 * 3_600_000L
        // now % day is the milliseconds past midnight UTC, and adding the offset makes the local
        // time of day exactly hour:00; for example, at 10:00 UTC with hour 22 the offset is +12 h.
        var offset = hour * 3_600_000L - System.currentTimeMillis() % day
        // A positive offset over half a day goes the other way round the clock: at 09:00 UTC, 22 −
        // 9 = +13 h becomes −11 h, which still reads 22:00.
        if (offset > day / 2) offset -= day
        // A SimpleTimeZone built this way has no daylight rules, so every day in it is exactly 24
        // hours long.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "${hour}h"))
    }

    /**
     * With the clock at 22:00, the next 7:30 falls on the following day; seconds and milliseconds
     * are cleared to match a minute-exact trigger.
     */
    private fun tomorrowAt730() = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * setup() runs create, start and resume, and waitForIdle lets the first composition settle
     * before any lookup.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().also { compose.waitForIdle() }

    private fun tap(text: String) {
        // Substring matching finds a label inside a longer text, and performScrollTo brings it
        // into the scrolling screen before the click.
        compose.onNodeWithText(text, substring = true).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun menu(entry: String) {
        // Opens the overflow menu; its entries exist in the semantics tree only after this click.
        compose.onNodeWithText("⋮").performClick()
        compose.onNodeWithText(entry).performClick()
        compose.waitForIdle()
    }

    /**
     * Counts matches instead of asserting, so it answers false without failing when nothing is
     * shown.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Pops the next intent that startActivity received, so consecutive calls return consecutive
     * launches and null once none is left.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun permissionsCardOpensTheSystemPagesAndRefreshRereadsBoth() {
        // Both permissions are revoked before the activity starts, so the card is shown from the
        // first composition.
        ShadowSettings.setCanDrawOverlays(false)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        open()
        assertTrue(shown(sk.permTitle))
        tap(sk.permBtn1)
        // Each button launches its own system settings page; the exact-alarm request also names
        // this package in its data.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted()!!.action)
        tap(sk.permBtn2)
        val exact = nextStarted()!!
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.action)
        assertEquals("package:" + app.packageName, exact.dataString)

        // Granting only one permission and refreshing must not hide the card, which shows the
        // refresh re-reads both checks.
        ShadowSettings.setCanDrawOverlays(true)
        tap(sk.permRefresh)
        assertTrue(shown(sk.permTitle)) // exact alarms still missing
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        tap(sk.permRefresh)
        assertFalse(shown(sk.permTitle))
    }

    @Test
    fun menuSwitchesLanguageAndLightModeAndOpensTheDialogs() {
        open()
        // The entry's text names the current language and the target, so in Slovak it is matched
        // in full.
        menu("Jazyk: Slovenčina (Prepni na EN)")
        assertTrue(shown(en.appName))
        assertFalse(shown(sk.appName))
        // The untouched wake-up reason follows the language.
        assertTrue(shown(en.wakeReasonDefaultText))
        // The switch is persisted, so the next start keeps English.
        assertEquals("EN", prefs.getString("app_lang", null))

        menu(en.lightModeLabel)
        assertTrue(prefs.getBoolean("light_mode", false))
        // The light mode entry leaves the menu open; the dialog entries close it.
        compose.onNodeWithText(en.failsafeSoundMenu).performClick()
        compose.waitForIdle()
        assertFalse(shown(en.lightModeLabel))
        assertTrue(shown(en.failsafeSoundDialogTitle.lines().first()))
    }

    @Test
    fun languageSwitchKeepsAReasonTheUserTyped() {
        // A reason that differs from the default text must survive the language switch untouched.
        prefs.edit().putString("wake_up_reason_text", "Skúška o 8:00").apply()
        open()
        menu("Jazyk: Slovenčina (Prepni na EN)")
        assertTrue(shown("Skúška o 8:00"))
    }

    @Test
    fun colourDialogSetsPrimaryWithItsComplementAndRefusesTheSameSecondary() {
        open()
        menu(sk.colorSettingsBtn)
        // Primary grid first, secondary grid second; auto-complement is on by default.
        compose.onAllNodesWithText("Zelená")[0].performScrollTo().performClick()
        assertEquals("GREEN", prefs.getString("primary_color", null))
        assertEquals("RED", prefs.getString("secondary_color", null))

        compose.onNodeWithText("Zelená").performScrollTo().performClick() // the secondary "Green"
        // Choosing the same colour for both is refused with a toast and changes neither the
        // secondary nor the auto-complement flag.
        assertEquals(sk.sameColorWarning, ShadowToast.getTextOfLatestToast())
        assertEquals("RED", prefs.getString("secondary_color", null))
        assertTrue(prefs.getBoolean("auto_comp", true))

        // A hand-picked secondary turns auto-complement off ...
        compose.onAllNodesWithText("Žltá")[1].performScrollTo().performClick()
        assertEquals("YELLOW", prefs.getString("secondary_color", null))
        assertFalse(prefs.getBoolean("auto_comp", true))
        // ... but a primary taking the secondary's colour still moves the secondary away.
        compose.onAllNodesWithText("Žltá")[0].performScrollTo().performClick()
        assertEquals("YELLOW", prefs.getString("primary_color", null))
        assertEquals("PURPLE", prefs.getString("secondary_color", null))
    }

    @Test
    fun aboutDialogShowsTheTextAndOpensTheThreeLinks() {
        open()
        menu(sk.aboutMenuLabel)
        assertTrue(shown(sk.aboutVersionAndDate))
        // Each tap must start exactly one ACTION_VIEW intent; the collected data strings are then
        // compared in order with the three expected addresses.
        val urls = listOf(sk.aboutWebBtn, sk.aboutSupportBtn, sk.aboutFeedbackBtn).map {
            tap(it)
            nextStarted()!!.also { i -> assertEquals(Intent.ACTION_VIEW, i.action) }.dataString
        }
        assertEquals(listOf("https://alarm-app.example", "https://alarm-app.example/podpora", "https://alarm-app.example/spatna-vazba/"), urls)
    }

    @Test
    fun saveSchedulesTheNextOccurrenceAndDeactivateCancels() {
        open()
        // Saving the seeded 7:30 at 22:00 schedules the trigger for tomorrow and toasts the same
        // countdown text that calculateTimeUntilAlarmText builds.
        tap(sk.btnSaveAndTurnOn)
        assertEquals(tomorrowAt730(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals(calculateTimeUntilAlarmText(7, 30, "SK"), ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("is_enabled", false))
        val pm = app.packageManager
        val off = ComponentName(app, "sk.rensavio.budikprespacov.LauncherIconOff")
        // The "off" launcher icon stays as the manifest has it (disabled) while the alarm is on.
        assertTrue(pm.getComponentEnabledSetting(off) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)

        // Deactivating cancels the alarm, clears is_enabled, broadcasts the force-stop action and
        // enables the off launcher icon.
        tap(sk.btnDeactivateActive)
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(sk.alarmDeactivatedToast, ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("is_enabled", true))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "sk.rensavio.budikprespacov.ACTION_FORCE_STOP_ALARM" })
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(off))
    }

    @Test
    fun badgeTapTogglesTheAlarm() {
        open()
        // The off badge turns the alarm on with the same trigger as saving; the active badge then
        // turns it off again.
        tap(sk.statusOffBadge)
        assertTrue(prefs.getBoolean("is_enabled", false))
        assertEquals(tomorrowAt730(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        tap(sk.statusActiveTomorrowBadge)
        assertFalse(prefs.getBoolean("is_enabled", true))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun timeZoneAndAlarmVolumeChangesAreFollowedWhileTheScreenIsOpen() {
        // Marked as enabled so the clock-change handling has an alarm to schedule.
        prefs.edit().putBoolean("is_enabled", true).apply()
        val audio = app.getSystemService(AudioManager::class.java)
        // The alarm stream is at 5 of 7 steps before the screen opens.
        shadowOf(audio).setStreamMaxVolume(7)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        val screen = open()
        // An unsaved shift of the alarm is not what a clock change or a return to the screen schedules.
        compose.onAllNodesWithText("+")[0].performScrollTo().performClick()
        // Clearing the schedule makes the next assertion show that the broadcast set a new alarm,
        // not that one was left over from start-up.
        AlarmScheduler.cancelAlarm(app)
        // The clock now reads 06:00, so the saved 7:30 falls later today.
        zoneWhereClockReads(6)
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        // tomorrowAt730 is computed in the new zone; subtracting exactly 24 h gives today's 7:30,
        // because the zone has no daylight rules.
        val todayAt730 = tomorrowAt730() - 24 * 3_600_000L
        assertEquals(todayAt730, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // Returning to the screen schedules the saved 7:30 again and ignores the +1 min shift.
        screen.pause().resume()
        assertEquals(todayAt730, alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        // A media-volume change leaves the alarm volume alone.
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.contains("alarm_volume_v3"))
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_ALARM))
        shadowOf(Looper.getMainLooper()).idle()
        // 3 of 7 alarm steps is about 42.9 %, which is stored as 43 whole percent.
        assertEquals(43, prefs.getInt("alarm_volume_v3", 0))
    }

    @Test
    fun initialLanguageIsTheManualChoiceElseSlovakForSkAndCsElseEnglish() {
        // setUp set the manual flag together with SK, so the stored choice wins.
        assertEquals("SK", resolveInitialLanguage(prefs))
        prefs.edit().putBoolean("app_lang_manually_set", false).apply()
        for ((locale, lang) in listOf("sk" to "SK", "cs" to "SK", "en" to "EN", "de" to "EN")) {
            // Only the language is set; sk and cs map to SK, and any other language maps to EN.
            Locale.setDefault(Locale(locale))
            assertEquals(lang, resolveInitialLanguage(prefs))
        }
    }
}
