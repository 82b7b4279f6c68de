/*
 * Resolves a Spotify link for alarm playback by delegating to the shared background-stream
 * resolver.
 */
package sk.rensavio.budikprespacov

suspend fun resolveAlarmSpotifyTrack(cleanUrl: String): ResolvedSpotifyTrack? {
    return resolveSpotifyTrackToBackgroundStream(cleanUrl)
}
