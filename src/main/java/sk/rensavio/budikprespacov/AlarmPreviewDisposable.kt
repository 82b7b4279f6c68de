/*
 * Tears down an alarm sound preview when its Compose effect leaves composition. It first detaches
 * a lifecycle observer from the owner's lifecycle, then passes every preview job, player, active
 * key and playing flag holder to stopPreview.
 */
package sk.rensavio.budikprespacov

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

class AlarmPreviewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val volumePreviewJob: MutableState<Job?>,
    private val gradualPreviewJob: MutableState<Job?>,
    private val previewPlayer: MutableState<MediaPlayer?>,
    private val activePreviewKey: MutableState<String?>,
    private val isPlayingPreview: MutableState<Boolean>,
    private val isPlayingYoutubePreview: MutableState<Boolean>,
    private val isPlayingSpotifyPreview: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before stopPreview runs, so later lifecycle events no longer
        // reach it while the preview state is being reset.
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopPreview(
            volumePreviewJob,
            gradualPreviewJob,
            previewPlayer,
            activePreviewKey,
            isPlayingPreview,
            isPlayingYoutubePreview,
            isPlayingSpotifyPreview
        )
    }
}
