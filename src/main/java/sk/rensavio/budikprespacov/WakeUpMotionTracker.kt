package sk.rensavio.budikprespacov

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Watches the accelerometer between rescue line 4 and the wake-up check. Movement that lasts
 * MOVING_NS with no still pause longer than MAX_PAUSE_NS means the user is up, so the check is
 * cancelled and the day ends.
 */
object WakeUpMotionTracker : SensorEventListener {
    // How far (m/s²) the acceleration's magnitude must be from gravity to count as movement.
    private const val MOVEMENT_THRESHOLD = 1.5f
    private const val MOVING_NS = 20_000_000_000L
    private const val MAX_PAUSE_NS = 2_000_000_000L

    private var appContext: Context? = null
    private var movingSinceNs = 0L
    private var lastMoveNs = 0L

    fun startMonitoring(context: Context) {
        stopMonitoring()
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Without an accelerometer the check simply comes when due.
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        appContext = context.applicationContext
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stopMonitoring() {
        val context = appContext ?: return
        (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        appContext = null
        lastMoveNs = 0L
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        if (abs(sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) < MOVEMENT_THRESHOLD) return
        if (lastMoveNs == 0L || event.timestamp - lastMoveNs > MAX_PAUSE_NS) movingSinceNs = event.timestamp
        lastMoveNs = event.timestamp
        if (event.timestamp - movingSinceNs >= MOVING_NS) {
            val context = appContext ?: return
            AlarmScheduler.cancelWakeupCheck(context)
            // The user is up: the day ends as answering the check ends it.
            AlarmRingActivity.resetRescueState(context.getSharedPreferences("budik_prefs", Context.MODE_PRIVATE))
            stopMonitoring()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
