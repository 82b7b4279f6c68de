package sk.rensavio.budikprespacov

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val prefs = app.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE)
    private val systemZone = TimeZone.getDefault()

    @Before
    fun saved730() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        prefs.edit().putInt("alarm_hour", 7).putInt("alarm_min", 30).putBoolean("is_enabled", true).apply()
        clockAt22()
    }

    @After
    fun restore() {
        WakeUpMotionTracker.stopMonitoring()
        TimeZone.setDefault(systemZone)
    }

    // The real clock cannot be set, so the default time zone is moved to where it reads 22:00 now.
    private fun clockAt22() {
        val day = 24 * 3_600_000L
        var offset = 22 * 3_600_000L - System.currentTimeMillis() % day
        if (offset > day / 2) offset -= day
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "22h"))
    }

    private fun todayAt(hour: Int, minute: Int, plusDays: Int = 0) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, plusDays)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    // Fires the earliest alarm as AlarmManager would; returns the activity the receiver started.
    private fun fireNext(): Intent? {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun savedAt22RingsAt730NextMorningAndTheNextDayStaysScheduled() {
        // A time still ahead today rings today.
        AlarmScheduler.scheduleDailyAlarm(app, 23, 15)
        assertEquals(todayAt(23, 15), alarms.peekNextScheduledAlarm()!!.triggerAtMs)

        AlarmScheduler.scheduleDailyAlarm(app, 7, 30)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(todayAt(7, 30, plusDays = 1), alarm.triggerAtMs)
        assertNotNull(alarm.alarmClockInfo) // an alarm clock: exact, even in Doze

        val ring = fireNext()!!
        assertEquals(AlarmRingActivity::class.java.name, ring.component!!.className)
        assertFalse(ring.getBooleanExtra(AlarmScheduler.EXTRA_WAKEUP_CHECK, true))
        assertEquals(todayAt(7, 30, plusDays = 1), alarms.scheduledAlarms.single().triggerAtMs)
    }

    @Test
    fun wakeupCheckAndSnoozeRingMinutesLaterBesideTheDailyAlarm() {
        AlarmScheduler.scheduleDailyAlarm(app, 7, 30)
        val before = System.currentTimeMillis()
        AlarmScheduler.scheduleWakeupCheck(app, 2)
        AlarmScheduler.scheduleSnooze(app, 5)
        val after = System.currentTimeMillis()
        val (check, snooze) = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        assertTrue(check.triggerAtMs in before + 120_000..after + 120_000)
        assertTrue(snooze.triggerAtMs in before + 300_000..after + 300_000)

        assertTrue(fireNext()!!.getBooleanExtra(AlarmScheduler.EXTRA_WAKEUP_CHECK, false))
        val snoozeRing = fireNext()!!
        assertEquals(AlarmRingActivity::class.java.name, snoozeRing.component!!.className)
        assertFalse(snoozeRing.getBooleanExtra(AlarmScheduler.EXTRA_WAKEUP_CHECK, true))
        // Only the daily alarm is left; neither added another.
        assertEquals(todayAt(7, 30, plusDays = 1), alarms.scheduledAlarms.single().triggerAtMs)
    }

    @Test
    fun aDeactivatedAlarmDoesNotRingAndCancelLeavesNothingScheduled() {
        AlarmScheduler.scheduleDailyAlarm(app, 7, 30)
        AlarmScheduler.scheduleSnooze(app, 5)
        AlarmScheduler.scheduleWakeupCheck(app, 2)
        prefs.edit().putBoolean("is_enabled", false).apply()
        assertNull(fireNext())

        AlarmScheduler.cancelAlarm(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun statusNotificationShowsAlarmAndFailsafeTimesUntilDisabled() {
        val strings = getStrings("EN", 30, true, 50)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        AlarmScheduler.updateScheduledStatusNotification(app, true, 7, 5, 7, 35, strings)
        val shown = notifications.allNotifications.single()
        assertEquals("Alarm set for 7:05", shown.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        assertEquals("Time failsafe: 7:35", shown.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        AlarmScheduler.updateScheduledStatusNotification(app, false, 7, 5, 7, 35, strings)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun twentySecondsOfMovementCancelsTheWakeupCheckAndEndsTheDayButPausedMovementDoesNot() {
        AlarmScheduler.scheduleDailyAlarm(app, 7, 30)
        // As rescue line 4 leaves them.
        prefs.edit().putInt("failsafe_stage", 4).putInt("alarm_escalation_boost", 10).putInt("failsafe_escalation_boost", 15)
            .putInt("vib_escalation_boost", 30).putInt("failsafe_snooze_count", 1)
            .putLong("first_ring_timestamp", System.currentTimeMillis() - 60 * 60_000L).apply()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        sensors.addSensor(accelerometer)
        AlarmScheduler.scheduleWakeupCheck(app, 2)
        fun samples(fromMs: Long, toMs: Long, z: Float) {
            for (ms in fromMs..toMs step 200) {
                sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z))
                        .setTimestamp(ms * 1_000_000).build()
                )
            }
        }
        // 15 s moving, 5 s lying still, 15 s moving: never 20 s at a stretch.
        samples(1_000, 16_000, 13f)
        samples(16_200, 21_000, 9.8f)
        samples(21_200, 36_000, 13f)
        assertEquals(2, alarms.scheduledAlarms.size)
        assertEquals(4, prefs.getInt("failsafe_stage", 1))

        samples(36_200, 41_200, 13f)
        assertEquals(todayAt(7, 30, plusDays = 1), alarms.scheduledAlarms.single().triggerAtMs)
        assertTrue(sensors.listeners.isEmpty())
        assertEquals(1, prefs.getInt("failsafe_stage", 0))
        for (key in listOf("alarm_escalation_boost", "failsafe_escalation_boost", "vib_escalation_boost", "failsafe_snooze_count")) {
            assertEquals(key, 0, prefs.getInt(key, -1))
        }
        assertEquals(0L, prefs.getLong("first_ring_timestamp", -1L))

        // The next daily ring offers DISMISS, not the 40-minute lockout.
        val ring = Robolectric.buildActivity(AlarmRingActivity::class.java, fireNext()).setup()
        compose.waitForIdle()
        compose.onNodeWithText(getStrings("EN", 30, true, 50).cancelAlarmUpper).assertExists()
        ring.get().setContent {}
        ring.pause().stop().destroy()
    }
}
