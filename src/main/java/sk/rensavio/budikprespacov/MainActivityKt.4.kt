package sk.rensavio.budikprespacov

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

private fun AlarmSetupScreenStartSpotifyPreviewInSetup(
  scope: kotlinx.coroutines.CoroutineScope,
  prefs: android.content.SharedPreferences,
  spotifyUrl: MutableState<String>,
  isSpotifyLoading: MutableState<Boolean>,
  isPlayingSpotify: MutableState<Boolean>,
  volume: MutableIntState,
  context: Context,
  volumePreviewJob: MutableState<Job?>,
  gradualVolumePreviewJob: MutableState<Job?>,
  previewPlayer: MutableState<MediaPlayer?>,
  activePreviewKey: MutableState<String?>,
  isPlayingPreview: MutableState<Boolean>,
  isPlayingYoutubePreview: MutableState<Boolean>,
  resolvedSpotifyYtId: MutableState<String>,
  isResolvingSpotify: MutableState<Boolean>,
  resolvedSpotifyTitle: MutableState<String>,
  url: String,
  durationMs: Long,
  gradualRampUpAtStart: Boolean
) {
  val cleanUrl = url.trim()
  // A blank or whitespace-only URL starts nothing and leaves any current preview playing.
  if (cleanUrl.isEmpty()) return

  // When a Spotify preview is already playing without a ramp, only the volume and the stop timer
  // are refreshed. Playback is not stopped and restarted, so dragging the slider does not reload
  // the track.
  if (!gradualRampUpAtStart && AlarmSetupScreenGetIsPlayingSpotifyPreview(isPlayingSpotify)) {
    AlarmSetupScreenApplyMediaStreamVolumeForExternalPreview(context, AlarmSetupScreenGetAlarmVolume(volume))
    AlarmSetupScreenGetVolumePreviewJob(volumePreviewJob)?.cancel()
    AlarmSetupScreenSetVolumePreviewJob(
      volumePreviewJob,
      scope.launch {
        kotlinx.coroutines.delay(durationMs)
        AlarmSetupScreenStopPreview(
          volumePreviewJob,
          gradualVolumePreviewJob,
          previewPlayer,
          activePreviewKey,
          isPlayingPreview,
          isPlayingYoutubePreview,
          isPlayingSpotify
        )
      }
    )
    return
  }

  AlarmSetupScreenStopPreview(
    volumePreviewJob,
    gradualVolumePreviewJob,
    previewPlayer,
    activePreviewKey,
    isPlayingPreview,
    isPlayingYoutubePreview,
    isPlayingSpotify
  )
  // Both flags are set before resolution finishes, so the screen shows the preview as playing
  // while the URL is still being resolved.
  AlarmSetupScreenSetIsPlayingSpotifyPreview(isPlayingSpotify, true)
  AlarmSetupScreenSetIsPlayingPreview(isPlayingPreview, true)

  // Resolves again only if no YouTube id is cached or the cached one came from a different trimmed
  // URL. Otherwise the stored id is reused.
  if (AlarmSetupScreenGetResolvedSpotifyYtId(resolvedSpotifyYtId).isEmpty() || prefs.getString("resolved_spotify_source_url", "") != cleanUrl) {
    scope.launch {
      AlarmSetupScreenSetIsResolvingSpotify(isResolvingSpotify, true)
      // Resolution runs on the IO dispatcher. A null result leaves the cached title, id and source
      // URL unchanged, but the resolving flag is still cleared.
      val resolved = withContext(kotlinx.coroutines.Dispatchers.IO) { resolveSpotifyUrl(cleanUrl) }
      AlarmSetupScreenSetIsResolvingSpotify(isResolvingSpotify, false)
      if (resolved != null) {
        AlarmSetupScreenSetResolvedSpotifyTitle(resolvedSpotifyTitle, resolved.displayTitle)
        AlarmSetupScreenSetResolvedSpotifyYtId(resolvedSpotifyYtId, resolved.youtubeVideoId)
        prefs.edit().putString("resolved_spotify_title", resolved.displayTitle).putString("resolved_spotify_yt_id", resolved.youtubeVideoId).putString("resolved_spotify_source_url", cleanUrl).apply()
      }
    }
  }

  if (gradualRampUpAtStart) {
    // A ramped preview always starts from media volume 10, the same floor the slider allows.
    AlarmSetupScreenApplyMediaStreamVolumeForExternalPreview(context, 10)
    AlarmSetupScreenSetGradualPreviewJob(
      gradualVolumePreviewJob,
      scope.launch {
        // Raise the media volume from 10 to the alarm volume in 15 steps, 300 ms apart.
        val steps = 15
        repeat(steps) { index ->
          kotlinx.coroutines.delay(300L)
          // The alarm volume is read on every step, so moving the slider mid-ramp retargets the
          // ramp. For example, with volume 70, step 1 gives 10 + 60 × 1/15 = 14 and step 15 gives
          // 70.
          val rampedVolume = (10f + ((AlarmSetupScreenGetAlarmVolume(volume) - 10) * ((index + 1).toFloat() / steps))).roundToInt().coerceIn(10, AlarmSetupScreenGetAlarmVolume(volume))
          AlarmSetupScreenApplyMediaStreamVolumeForExternalPreview(context, rampedVolume)
        }
      }
    )
  } else {
    AlarmSetupScreenApplyMediaStreamVolumeForExternalPreview(context, AlarmSetupScreenGetAlarmVolume(volume))
  }

  // The preview stops after durationMs whether or not resolution has finished.
  AlarmSetupScreenSetVolumePreviewJob(
    volumePreviewJob,
    scope.launch {
      kotlinx.coroutines.delay(durationMs)
      AlarmSetupScreenStopPreview(
        volumePreviewJob,
        gradualVolumePreviewJob,
        previewPlayer,
        activePreviewKey,
        isPlayingPreview,
        isPlayingYoutubePreview,
        isPlayingSpotify
      )
    }
  )
}

private fun AlarmSetupScreenUpdateVolumeAndPreview(
  volume: MutableIntState,
  isVolumeChanged: MutableState<Boolean>,
  context: Context,
  systemAlarmMaxVolume: MutableIntState,
  selectedSoundType: MutableState<String>,
  customSoundUri: MutableState<String>,
  scope: kotlinx.coroutines.CoroutineScope,
  isSpotifyLoading: MutableState<Boolean>,
  isPlayingPreview: MutableState<Boolean>,
  previewPlayer: MutableState<MediaPlayer?>,
  activePreviewKey: MutableState<String?>,
  volumePreviewJob: MutableState<Job?>,
  gradualVolumePreviewJob: MutableState<Job?>,
  isPlayingYoutubePreview: MutableState<Boolean>,
  isPlayingSpotify: MutableState<Boolean>,
  youtubeUrl: MutableState<String>,
  spotifyUrl: MutableState<String>,
  prefs: android.content.SharedPreferences,
  resolvedSpotifyYtId: MutableState<String>,
  isResolvingSpotify: MutableState<Boolean>,
  resolvedSpotifyTitle: MutableState<String>,
  newVolume: Int
) {
  // The volume is clamped to 10..100, so 5 becomes 10 and 150 becomes 100. The clamped value is
  // used for the stored state, the system alarm stream and the preview.
  val safe = newVolume.coerceIn(10, 100)
  AlarmSetupScreenSetAlarmVolume(volume, safe)
  AlarmSetupScreenSetVolumeChanged(isVolumeChanged, true)
  AlarmSetupScreenApplySystemAlarmStreamVolume(context, systemAlarmMaxVolume, safe)
  // Replays the selected sound at the new volume. Local files play for 3.5 s and streamed sources
  // for 7 s. A missing URL or file falls back to DEFAULT_1 for 2.5 s.
  when (AlarmSetupScreenGetSelectedSoundType(selectedSoundType)) {
    "LOCAL" -> {
      val hasLocalSound = AlarmSetupScreenGetCustomSoundUri(customSoundUri).isNotEmpty()
      if (hasLocalSound) {
        AlarmSetupScreenPlaySoundPreview(scope, context, isSpotifyLoading, volume, systemAlarmMaxVolume, customSoundUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualVolumePreviewJob, isPlayingYoutubePreview, isPlayingSpotify, "LOCAL", 3500L, false)
      } else {
        AlarmSetupScreenPlaySoundPreview(scope, context, isSpotifyLoading, volume, systemAlarmMaxVolume, customSoundUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualVolumePreviewJob, isPlayingYoutubePreview, isPlayingSpotify, "DEFAULT_1", 2500L, false)
      }
    }

    "YOUTUBE" -> {
      if (AlarmSetupScreenGetYoutubeUrl(youtubeUrl).isNotEmpty()) {
        AlarmSetupScreenStartYoutubePreviewInSetup(scope, youtubeUrl, isSpotifyLoading, isPlayingYoutubePreview, volume, context, volumePreviewJob, gradualVolumePreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingSpotify, AlarmSetupScreenGetYoutubeUrl(youtubeUrl), 7000L, false)
      } else {
        AlarmSetupScreenPlaySoundPreview(scope, context, isSpotifyLoading, volume, systemAlarmMaxVolume, customSoundUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualVolumePreviewJob, isPlayingYoutubePreview, isPlayingSpotify, "DEFAULT_1", 2500L, false)
      }
    }

    "SPOTIFY" -> {
      if (AlarmSetupScreenGetSpotifyUrl(spotifyUrl).isNotEmpty()) {
        AlarmSetupScreenStartSpotifyPreviewInSetup(scope, prefs, spotifyUrl, isSpotifyLoading, isPlayingSpotify, volume, context, volumePreviewJob, gradualVolumePreviewJob, previewPlayer, activePreviewKey, isPlayingPreview, isPlayingYoutubePreview, resolvedSpotifyYtId, isResolvingSpotify, resolvedSpotifyTitle, AlarmSetupScreenGetSpotifyUrl(spotifyUrl), 7000L, false)
      } else {
        AlarmSetupScreenPlaySoundPreview(scope, context, isSpotifyLoading, volume, systemAlarmMaxVolume, customSoundUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualVolumePreviewJob, isPlayingYoutubePreview, isPlayingSpotify, "DEFAULT_1", 2500L, false)
      }
    }

    else -> {
      // Any other sound type is passed through as the preview key.
      AlarmSetupScreenPlaySoundPreview(scope, context, isSpotifyLoading, volume, systemAlarmMaxVolume, customSoundUri, isPlayingPreview, previewPlayer, activePreviewKey, volumePreviewJob, gradualVolumePreviewJob, isPlayingYoutubePreview, isPlayingSpotify, AlarmSetupScreenGetSelectedSoundType(selectedSoundType), 2500L, false)
    }
  }
}

private fun AlarmSetupScreenUpdateFailsafeBeepVolumeAndPreview(
  scope: kotlinx.coroutines.CoroutineScope,
  failsafeBeepVolume: MutableIntState,
  isFailsafeBeepVolumeChanged: MutableState<Boolean>,
  failsafeBeepSoundType: MutableIntState,
  newVolume: Int
) {
  val safe = newVolume.coerceIn(10, 100)
  AlarmSetupScreenSetFailsafeBeepVolume(failsafeBeepVolume, safe)
  AlarmSetupScreenSetVolumeChanged(isFailsafeBeepVolumeChanged, true)
  // The beep plays on the IO dispatcher. The sound type is read when the coroutine runs, not when
  // the slider changed.
  scope.launch(kotlinx.coroutines.Dispatchers.IO) {
    val soundType = AlarmSetupScreenGetFailsafeSoundType(failsafeBeepSoundType)
    playEmergencyBeepOnce(safe, soundType)
  }
}
