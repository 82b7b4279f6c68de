/*
 * Resolves a Spotify link during setup by delegating to the shared background-stream resolver.
 */
package sk.rensavio.budikprespacov

suspend fun resolveSetupSpotifyTrack(cleanUrl: String): ResolvedSpotifyTrack? {
    return resolveSpotifyTrackToBackgroundStream(cleanUrl)
}
