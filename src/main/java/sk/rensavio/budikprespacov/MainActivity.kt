package sk.rensavio.budikprespacov

import android.content.Context
import android.media.AudioTrack
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin

fun performUiHaptic(context: Context, isLightTick: Boolean) {
    try {
        val vibrator = getSystemVibrator(context)
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val effectId = if (isLightTick) VibrationEffect.EFFECT_TICK else VibrationEffect.EFFECT_CLICK
                vibrator.vibrate(VibrationEffect.createPredefined(effectId))
            } else {
                @Suppress("DEPRECATION")
                val duration = if (isLightTick) 10L else 20L
                val amplitude = if (isLightTick) 60 else 120
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))
            }
        }
    } catch (e: Exception) {
        // Catch safely for any OS vibrator issues
    }
}

fun buildScaledVibrationWaveform(strengthPercent: Int, repeatIndex: Int): VibrationEffect {
    // Gamma 2.2 curve so low settings stay faint: 5% gives 2, 50% gives 57, 100% gives 255.
    val baseIntensity = (Math.pow((strengthPercent.coerceIn(5, 100) / 100.0), 2.2) * 253.0 + 2.0).roundToInt().coerceIn(2, 255)
    return when {
        strengthPercent <= 25 -> {
            // 5% gives 14 ms and 25% gives 30 ms. Durations use the raw value, not the clamped
            // one.
            val pulseDuration = (14.0 + (strengthPercent - 5).coerceAtLeast(0) * 0.8).toLong()
            VibrationEffect.createWaveform(
                longArrayOf(0, pulseDuration, 110L, pulseDuration, 500L),
                intArrayOf(0, baseIntensity, 0, baseIntensity, 0),
                repeatIndex
            )
        }
        strengthPercent <= 55 -> {
            val pulseDuration = (35.0 + (strengthPercent - 25) * 1.8).toLong()
            VibrationEffect.createWaveform(
                longArrayOf(0, pulseDuration, 95L, pulseDuration, 450L),
                intArrayOf(0, baseIntensity, 0, baseIntensity, 0),
                repeatIndex
            )
        }
        strengthPercent <= 80 -> {
            val pulseDuration = (110.0 + (strengthPercent - 55) * 4.0).toLong()
            VibrationEffect.createWaveform(
                longArrayOf(0, pulseDuration, 85L, pulseDuration, 420L),
                intArrayOf(0, baseIntensity, 0, baseIntensity, 0),
                repeatIndex
            )
        }
        else -> {
            // 81% gives 249 ms and 100% gives 420 ms.
            val pulseDuration = (240.0 + (strengthPercent - 80) * 9.0).toLong()
            VibrationEffect.createWaveform(
                longArrayOf(0, pulseDuration, 70L, pulseDuration, 350L),
                intArrayOf(0, baseIntensity, 0, baseIntensity, 0),
                repeatIndex
            )
        }
    }
}

fun previewAlarmVibration(context: Context, strengthPercent: Int) {
    try {
        val vibrator = getSystemVibrator(context)
        if (vibrator != null && vibrator.hasVibrator()) {
            // Cancel first so a new pattern replaces one already running.
            vibrator.cancel()
            vibrator.vibrate(buildScaledVibrationWaveform(strengthPercent, -1))
        }
    } catch (e: Exception) {}
}

fun startContinuousAlarmVibration(context: Context, strengthPercent: Int) {
    try {
        val vibrator = getSystemVibrator(context)
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel()
            // Index 0 loops the whole pattern until cancelled. The preview passes -1 to play once.
            vibrator.vibrate(buildScaledVibrationWaveform(strengthPercent, 0))
        }
    } catch (e: Exception) {}
}

fun stopAlarmVibration(context: Context) {
    try {
        val vibrator = getSystemVibrator(context)
        vibrator?.cancel()
    } catch (e: Exception) {}
}

fun getOrCreateSynthesizedAlarmUri(context: Context, typeKey: String): Uri {
    val fileName = if (typeKey == "DEFAULT_2") "gentle_morning_melody.wav" else "brisk_digital_alarm.wav"
    val outFile = File(context.cacheDir, fileName)
    
    // Anything under 1000 bytes is treated as a partial write and rebuilt. A complete file is 44 +
    // 105840 bytes. While a cached file exists, changes to the synthesis below have no effect.
    if (outFile.exists() && outFile.length() > 1000) {
        return Uri.fromFile(outFile)
    }

    try {
        val sampleRate = 22050
        val durationSec = 2.4
        val samplesCount = (sampleRate * durationSec).toInt()
        val pcmData = ShortArray(samplesCount)

        for (i in 0 until samplesCount) {
            val t = i.toDouble() / sampleRate
            val sampleVal = if (typeKey == "DEFAULT_2") {
                // Gentle Morning Melody: simple and uplifting C major grid tone (C5, E5, G5, C6)
                val beatIdx = (t / 0.45).toInt().coerceIn(0, 4)
                // Each note lasts 0.45 s. From 1.8 s beatIdx is 4, which is silent. At t = 1.0,
                // note 2 plays with baseTime 0.1.
                val baseTime = t - beatIdx * 0.45
                val frequency = when (beatIdx) {
                    0 -> 523.25
                    1 -> 659.25
                    2 -> 783.99
                    3 -> 1046.50
                    else -> 0.0
                }
                if (frequency == 0.0 || baseTime < 0) {
                    0.0
                } else {
                    // Decays to about 0.13 by the end of a note. The 15 ms attack ramp avoids a
                    // click at the onset.
                    val decay = exp(-baseTime * 4.5)
                    val attack = if (baseTime < 0.015) baseTime / 0.015 else 1.0
                    (sin(2.0 * PI * frequency * baseTime) * 0.75 + sin(2.0 * PI * 2.0 * frequency * baseTime) * 0.25) * (decay * attack)
                }
            } else {
                // Brisk Digital Alarm: four fast pips in every 1.2 s cycle
                val cyclePos = t % 1.2
                // Pips of 90, 90, 90 and 120 ms with 50 ms gaps, then silence. The 2.4 s clip
                // holds two cycles.
                val isPip = (cyclePos in 0.0..0.09) || (cyclePos in 0.14..0.23) || (cyclePos in 0.28..0.37) || (cyclePos in 0.42..0.54)
                if (isPip) {
                    val omega1 = 6575.353423963437 // 2π · 1046.5 Hz
                    val omega2 = 19726.06027189031 // 2π · 3139.5 Hz
                    (sin(omega1 * t) * 0.8 + sin(omega2 * t) * 0.2)
                } else 0.0
            }
            // Both voices peak at 0.75 + 0.25 or 0.8 + 0.2 = 1.0, so 0.85 headroom keeps every
            // sample inside the Short range.
            pcmData[i] = (sampleVal * Short.MAX_VALUE * 0.85).toInt().toShort()
        }

        // Compile custom WAV file header
        val bitsPerSample = 16
        val channels = 1
        val dataLen = samplesCount * 2
        // The RIFF size excludes the first 8 bytes. 52920 samples give 105840 data bytes and
        // 105876 here.
        val wavLen = 36 + dataLen

        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        header.putInt(wavLen)
        header.put("WAVE".toByteArray())
        header.put("fmt ".toByteArray())
        header.putInt(16) // chunk size
        header.putShort(1) // PCM mode
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(sampleRate * channels * bitsPerSample / 8) // byte rate
        header.putShort((channels * bitsPerSample / 8).toShort()) // block align
        header.putShort(bitsPerSample.toShort())
        header.put("data".toByteArray())
        header.putInt(dataLen)

        FileOutputStream(outFile).use { fos ->
            fos.write(header.array())
            val dataBuf = ByteBuffer.allocate(dataLen).order(ByteOrder.LITTLE_ENDIAN)
            for (s in pcmData) {
                dataBuf.putShort(s)
            }
            fos.write(dataBuf.array())
        }

        return Uri.fromFile(outFile)
    } catch (e: Exception) {
        // If synthesis or writing fails, the system default alarm sound is used instead.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }
}

fun isAlarmStillToday(alarmHour: Int, alarmMin: Int): Boolean {
    val now = Calendar.getInstance()
    val alarmTotalMins = alarmHour * 60 + alarmMin
    val currentTotalMins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    // Strictly greater, so an alarm in the current minute counts as not today.
    return alarmTotalMins > currentTotalMins
}

fun getNextSnoozeFormattedTime(snoozeMinutes: Int): String {
    val cal = Calendar.getInstance()
    cal.add(Calendar.MINUTE, snoozeMinutes)
    return formatTimeNoLeadingZero(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
}

fun getMinutesUntilAlarm(alarmHour: Int, alarmMin: Int): Int {
    val now = Calendar.getInstance()
    val alarm = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, alarmHour)
        set(Calendar.MINUTE, alarmMin)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    if (!alarm.after(now)) {
        alarm.add(Calendar.DAY_OF_YEAR, 1)
    }
    val diffMs = alarm.timeInMillis - now.timeInMillis
    // Rounds up, so 30 s left counts as 1 min. An alarm set for the current minute is not after
    // now and moves to tomorrow: at 7:00:30 an alarm at 7:00 gives 1440 min, clamped to 1439.
    val diffMins = (diffMs + 59_999L) / 60_000L  // ceil – vždy aspoň 1 min
    return diffMins.toInt().coerceIn(1, 24 * 60 - 1)
}

fun formatAlarmStartsInLabel(totalMinutes: Int, lang: String): String {
    val total = totalMinutes.coerceIn(1, 24 * 60 - 1)
    val h = total / 60
    val m = total % 60
    return if (lang == "EN") {
        when {
            // A non-breaking space keeps the number and its unit on one line.
            h > 0 && m > 0 -> "Alarm will ring in ${h}\u00A0h and ${m}\u00A0min"
            h > 0         -> "Alarm will ring in ${h}\u00A0h"
            else          -> "Alarm will ring in ${m}\u00A0min"
        }
    } else {
        when {
            h > 0 && m > 0 -> "Budík začne zvoniť o ${h}\u00A0h a ${m}\u00A0min"
            h > 0          -> "Budík začne zvoniť o ${h}\u00A0h"
            else           -> "Budík začne zvoniť o ${m}\u00A0min"
        }
    }
}

fun extractYouTubeVideoId(url: String): String? {
    // youtu.be/VIDEO_ID
    val browserRegex1 = "youtu\\.be/([a-zA-Z0-9_-]{11})"
    // Patterns are tried in order and the first match wins. Each takes the first 11 ID characters.
    val match1 = Regex(browserRegex1).find(url)
    if (match1 != null) return match1.groupValues[1]

    // ...?v=VIDEO_ID alebo &v=VIDEO_ID
    val browserRegex2 = "v=([a-zA-Z0-9_-]{11})"
    val match2 = Regex(browserRegex2).find(url)
    if (match2 != null) return match2.groupValues[1]

    // /shorts/VIDEO_ID
    val browserRegex3 = "shorts/([a-zA-Z0-9_-]{11})"
    val match3 = Regex(browserRegex3).find(url)
    if (match3 != null) return match3.groupValues[1]

    // /embed/VIDEO_ID
    val browserRegex4 = "embed/([a-zA-Z0-9_-]{11})"
    val match4 = Regex(browserRegex4).find(url)
    if (match4 != null) return match4.groupValues[1]

    return null
}

fun calculateTimeUntilAlarmText(hour: Int, min: Int, lang: String): String {
    val totalMinutes = getMinutesUntilAlarm(hour, min)
    // getMinutesUntilAlarm returns 1 to 1439 minutes, so h is never above 23.
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    val timeStr = formatTimeNoLeadingZero(hour, min)
    return if (lang == "EN") {
        when {
            h > 0 && m > 0 -> "Alarm set for $timeStr\nRings in ${h}\u00A0h and ${m}\u00A0min"
            h > 0         -> "Alarm set for $timeStr\nRings in ${h}\u00A0h"
            else          -> "Alarm set for $timeStr\nRings in ${m}\u00A0min"
        }
    } else {
        when {
            h > 0 && m > 0 -> "Budík nastavený na $timeStr\nZazvoní o ${h}\u00A0hod a ${m}\u00A0min"
            h > 0         -> "Budík nastavený na $timeStr\nZazvoní o ${h}\u00A0hod"
            else          -> "Budík nastavený na $timeStr\nZazvoní o ${m}\u00A0min"
        }
    }
}

fun formatFailsafeExceededText(exceededMins: Int, lang: String): String {
    val safe = exceededMins.coerceAtLeast(1)
    return if (lang == "EN") {
        "You are ${safe}\u00A0min late!"
    } else {
        val unit = when {
            // Slovak plural forms: 1, 2 to 4, and 5 or more.
            safe == 1 -> "minútu"
            safe in 2..4 -> "minúty"
            else -> "minút" 
        }
        "Meškáš ${safe}\u00A0$unit!"
    }
}

@Volatile private var activeEmergencyTrack: AudioTrack? = null
@Volatile private var isEmergencyBeepCancelled = false

fun stopEmergencyBeepImmediately() {
    // Set before touching the track so any loop still feeding audio sees the cancellation.
    isEmergencyBeepCancelled = true
    try {
        val track = activeEmergencyTrack
        // Clears the shared reference before release so no other caller uses a released track.
        activeEmergencyTrack = null
        // Pause and flush drop buffered audio so sound stops at once instead of draining.
        track?.pause()
        track?.flush()
        track?.stop()
        track?.release()
    } catch (e: Exception) {}
}
