package sk.rensavio.budikprespacov

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun playSoundPreview(
    scope: CoroutineScope,
    context: Context,
    previewWhileTyping: MutableState<Boolean>,
    streamVolume: MutableIntState,
    alarmVolume: MutableIntState,
    localUriValue: MutableState<String>,
    isPlayingPreview: MutableState<Boolean>,
    previewPlayer: MutableState<MediaPlayer?>,
    activePreviewKey: MutableState<String>,
    volumePreviewJob: MutableState<Job?>,
    gradualPreviewJob: MutableState<Job?>,
    isPlayingYoutubePreview: MutableState<Boolean>,
    isPlayingSpotifyPreview: MutableState<Boolean>,
    soundKey: String,
    autoStopMs: Long?,
    gradualIncrease: Boolean
) {
    // Keep alarm channel volume aligned with volume slider before preview starts.
    applySystemAlarmStreamVolume(context, alarmVolume, streamVolumeValue(streamVolume))

    // Reuse the running preview only for the same sound key and a non-gradual mode.
    val localUri = if (soundKey == "LOCAL") localUriTextValue(localUriValue) else ""
    // The key includes the local URI, so picking a different local file counts as a new preview.
    // Other sounds end with an empty URI part.
    val requestedPreviewKey = "$soundKey|$localUri"
    // Gradual mode never reuses a running player, so the fade always restarts from low volume.
    val sameMode = !gradualIncrease
    if (sameMode && isPlayingPreviewValue(isPlayingPreview) && previewPlayerValue(previewPlayer) != null && activePreviewKeyValue(activePreviewKey) == requestedPreviewKey) {
        try {
            // Restore full volume on the running preview.
            previewPlayerValue(previewPlayer)?.setVolume(1f, 1f)
            // Restarts the stop timer from now. Without autoStopMs, any existing stop job is left
            // as it is.
            if (autoStopMs != null) {
                volumePreviewJobValue(volumePreviewJob)?.cancel()
                setVolumePreviewJob(volumePreviewJob, scope.launch {
                    delay(autoStopMs)
                    stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview)
                })
            }
            return
        } catch (_: Exception) {
            // Fallback to full stop+recreate below.
        }
    }

    // Stop old preview resources before creating new one.
    stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview)
    // Re-apply current volume right before starting audible preview.
    applySystemAlarmStreamVolume(context, alarmVolume, streamVolumeValue(streamVolume))

    val uri = when (soundKey) {
        "LOCAL" -> if (localUriTextValue(localUriValue).isNotEmpty()) Uri.parse(localUriTextValue(localUriValue)) else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        "DEFAULT_2" -> getOrCreateSynthesizedAlarmUri(context, "DEFAULT_2")
        "DEFAULT_3" -> getOrCreateSynthesizedAlarmUri(context, "DEFAULT_3")
        else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }

    // Gradual mode starts almost silent, and the fade job below raises the volume.
    val targetVolume = if (gradualIncrease) 0.02f else 1f
    try {
        val player = MediaPlayer()
        player.setDataSource(context, uri)
        player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        player.setVolume(targetVolume, targetVolume)
        // Looping keeps the sound going until the stop job ends it. A one-shot preview ends by
        // itself through the completion listener.
        player.isLooping = autoStopMs != null || gradualIncrease
        player.prepare()
        player.start()
        setActivePreviewKey(activePreviewKey, requestedPreviewKey)
        setIsPlayingPreview(isPlayingPreview, true)
        // This only fires when not looping, and clears the state so the next request builds a new
        // player.
        player.setOnCompletionListener {
            setIsPlayingPreview(isPlayingPreview, false)
            setActivePreviewKey(activePreviewKey, "")
        }
        setPreviewPlayer(previewPlayer, player)

        if (gradualIncrease) {
            setGradualPreviewJob(gradualPreviewJob, scope.launch {
                delay(220L)  // Start fade after short silence.
                val stepMs = 220L  // Intermediate interval between gradual volume changes.
                val steps = 20  // Total number of gradual volume-change steps.
                for (i in 1..steps) {
                    // Increase in 20 steps at 220 ms (total ~4.4 s).
                    val volume = (i / steps.toFloat()).coerceIn(0.02f, 1f)
                    try {
                        previewPlayerValue(previewPlayer)?.setVolume(volume, volume)
                    } catch (_: Exception) {
                    }
                    // No wait after the last step: 220 ms of silence plus 19 × 220 ms gives about
                    // 4.4 s to full volume.
                    if (i < steps) delay(stepMs)
                }
            })
        }

        val effectiveAutoStop = when {
            autoStopMs != null -> autoStopMs
            // With the 4.4 s ramp, full volume is heard for about 1.6 s before the stop.
            gradualIncrease -> 6000L  // 6-second preview.
            else -> null
        }
        if (effectiveAutoStop != null) {
            setVolumePreviewJob(volumePreviewJob, scope.launch {
                delay(effectiveAutoStop)
                stopPreview(volumePreviewJob, gradualPreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, isPlayingSpotifyPreview)
            })
        }
    } catch (_: Exception) {
    }
}
