/*
 * Turns a Spotify link into a display title and YouTube video id, only when the source is SPOTIFY,
 * a link is set and no id is already held. The lookup runs on the IO dispatcher, and a null result
 * leaves state and prefs unchanged.
 */
package sk.rensavio.budikprespacov

class AlarmRingSpotifyResolver(
        private val soundSource: String,
        private val customUri: String,
        private val prefs: android.content.SharedPreferences,
        private val activeSpotifyYtId: androidx.compose.runtime.MutableState<String>,
        private val activeSpotifyTitle: androidx.compose.runtime.MutableState<String>
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        if (soundSource == "SPOTIFY" &&
                        customUri.isNotEmpty() &&
                        activeSpotifyYtId.value.isEmpty()
        ) {
            val track =
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        resolveSpotifyTrackToBackgroundStream(customUri)
                    }
            if (track != null) {
                activeSpotifyTitle.value = track.displayTitle
                activeSpotifyYtId.value = track.youtubeVideoId
                // Saves the title, id and trimmed source link together; apply writes
                // asynchronously.
                prefs.edit()
                        .putString("resolved_spotify_title", track.displayTitle)
                        .putString("resolved_spotify_yt_id", track.youtubeVideoId)
                        .putString("resolved_spotify_source_url", customUri.trim())
                        .apply()
            }
        }
    }
}
