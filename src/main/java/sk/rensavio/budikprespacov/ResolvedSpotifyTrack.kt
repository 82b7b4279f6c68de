/*
 * Result of resolving a Spotify track: a title to display and the YouTube video id to play.
 */
package sk.rensavio.budikprespacov

data class ResolvedSpotifyTrack(
    val displayTitle: String,
    val youtubeVideoId: String
)
