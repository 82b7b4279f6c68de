package sk.rensavio.budikprespacov

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.media.audiofx.LoudnessEnhancer

@Volatile private var activeEmergencyTrack: AudioTrack? = null
@Volatile private var isEmergencyBeepCancelled: Boolean = false
private val emergencyBeepLock = Any()

fun playEmergencyBeepOnce(failsafeVolumePercent: Int, soundType: Int, extraBoostPercent: Int) {
    // The flag is cleared before waiting for the lock, so a cancel raised after this point still
    // stops this call at the check below, before building the track, or in the wait loop.
    isEmergencyBeepCancelled = false
    synchronized(emergencyBeepLock) {
        if (isEmergencyBeepCancelled) return
        try {
            activeEmergencyTrack?.pause()
            activeEmergencyTrack?.flush()
            activeEmergencyTrack?.stop()
            activeEmergencyTrack?.release()
        } catch (_: Exception) {}
        activeEmergencyTrack = null

        // For example, 80+30 is capped at 100, and 0+0 is raised to 10.
        val effectiveVolume = (failsafeVolumePercent + extraBoostPercent).coerceIn(10, 100)
        // Curve applied to the percentage: 50% gives 0.5^1.35, about 0.392. 10% gives about 0.045,
        // which is raised to the 0.06 floor.
        val softerVolume = Math.pow(effectiveVolume.toDouble() / 100.0, 1.35).coerceIn(0.06, 1.0)
        val durationMs = when (soundType) {
            1 -> 440
            2 -> 550
            5 -> 680
            else -> 620
        }
        val sampleRate = 22050
        // Multiplying before dividing keeps precision: 620 ms gives 22050*620/1000 = 13671
        // samples.
        val samples = ShortArray(sampleRate * durationMs / 1000)
        val silence = Triple(0.0, 0.0, 0.0)
        for (i in samples.indices) {
            val t = i.toDouble() / sampleRate.toDouble()
            // Beep pattern per sound type: start (s), end (s) and pitch (Hz) of the beep sounding at t.
            val (beepStart, beepEnd, frequency) = when (soundType) {
                1 -> when {
                    t < 0.068 -> Triple(0.0, 0.068, 1319.0)
                    t < 0.132 -> silence
                    t < 0.2 -> Triple(0.132, 0.2, 1319.0)
                    t >= 0.264 && t < 0.332 -> Triple(0.264, 0.332, 1319.0)
                    else -> silence
                }
                2 -> when {
                    t < 0.52 -> Triple(0.0, 0.52, 840.0)
                    else -> silence
                }
                3 -> when {
                    t < 0.09 -> Triple(0.0, 0.09, 1080.0)
                    t < 0.15 -> silence
                    t < 0.24 -> Triple(0.15, 0.24, 1080.0)
                    t < 0.3 -> silence
                    t < 0.39 -> Triple(0.3, 0.39, 1080.0)
                    t >= 0.45 && t < 0.56 -> Triple(0.45, 0.56, 1080.0)
                    else -> silence
                }
                4 -> when {
                    t < 0.2 -> Triple(0.0, 0.2, 800.0)
                    t >= 0.3 && t < 0.52 -> Triple(0.3, 0.52, 800.0)
                    else -> silence
                }
                else -> when {
                    t < 0.13 -> Triple(0.0, 0.13, 780.0)
                    t < 0.16 -> silence
                    t < 0.29 -> Triple(0.16, 0.29, 600.0)
                    t < 0.34 -> silence
                    t < 0.47 -> Triple(0.34, 0.47, 780.0)
                    t >= 0.5 && t < 0.65 -> Triple(0.5, 0.65, 600.0)
                    else -> silence
                }
            }
            if (frequency == 0.0) {
                samples[i] = 0
                continue
            }
            // 6 ms fade in and out at the edges of each beep to avoid clicks.
            val envelope = Math.min(
                ((t - beepStart) / 0.006).coerceIn(0.0, 1.0),
                ((beepEnd - t) / 0.006).coerceIn(0.0, 1.0)
            )
            val wave = if (soundType == 1) {
                Math.sin(2.0 * Math.PI * frequency * t) * 0.88 +
                    Math.sin(2.0 * Math.PI * frequency * 2.0 * t) * 0.12
            } else {
                Math.sin(2.0 * Math.PI * frequency * t) * 0.72 +
                    Math.sin(2.0 * Math.PI * frequency * 2.0 * t) * 0.28 +
                    Math.sin(2.0 * Math.PI * (frequency * 3.0) * t) * 0.18
            }
            // Volume is applied here and again through setVolume, so the net level is about
            // softerVolume squared (0.392 gives about 0.154). The clamp clips the 1.18 peak of the
            // three-partial wave.
            samples[i] = (wave * envelope).coerceIn(-1.0, 1.0).times(softerVolume).times(Short.MAX_VALUE).toInt().toShort()
        }

        var audioTrack: AudioTrack? = null
        var loudnessEnhancer: LoudnessEnhancer? = null
        try {
            if (isEmergencyBeepCancelled) return
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(samples.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            activeEmergencyTrack = audioTrack
            try {
                loudnessEnhancer = LoudnessEnhancer(audioTrack.audioSessionId)
                // Target gain is in millibels. For example, effective 100 with boost 30 gives
                // 65*22 + 30*18 = 1970 mB, about 19.7 dB. With effective 35 or less and no boost
                // it is 0.
                val extraGainMb = ((effectiveVolume - 35).coerceAtLeast(0) * 22) +
                    ((extraBoostPercent.coerceAtLeast(0)) * 18)
                loudnessEnhancer.setTargetGain(extraGainMb)
                loudnessEnhancer.setEnabled(true)
            } catch (_: Exception) {}
            audioTrack.write(samples, 0, samples.size)
            audioTrack.setVolume(softerVolume.toFloat())
            audioTrack.play()
            var elapsed = 0L
            // Blocks the calling thread for the beep plus 30 ms. Cancel is polled every 20 ms.
            while (elapsed < durationMs + 30L && !isEmergencyBeepCancelled) {
                Thread.sleep(20)
                elapsed += 20
            }
        } catch (_: Exception) {} finally {
            try { loudnessEnhancer?.release() } catch (_: Exception) {}
            try {
                audioTrack?.pause()
                audioTrack?.flush()
                audioTrack?.stop()
                audioTrack?.release()
            } catch (_: Exception) {}
            // Clear the shared reference only if it still points to this track.
            if (activeEmergencyTrack === audioTrack) activeEmergencyTrack = null
        }
    }
}

// Short, quieter beep on the alarm stream for the wake-check prompt.
fun playGentleWakeCheckPromptBeep() {
    try {
        val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 45)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 220)
        // Wait out the 220 ms tone, because releasing earlier cuts it off.
        Thread.sleep(250)
        toneGenerator.release()
    } catch (_: Exception) {}
}
