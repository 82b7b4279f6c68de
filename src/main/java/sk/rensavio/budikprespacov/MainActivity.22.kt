package sk.rensavio.budikprespacov

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Click handlers and button labels of the alarm setup screen's sound and external music preview controls.

private fun stopPreviewClick(context: Context, previewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, previewTitle: MutableState<String?>, previewStatus: MutableState<String?>, localPreviewPlaying: MutableState<Boolean>, youtubePreviewPlaying: MutableState<Boolean>, spotifyPreviewPlaying: MutableState<Boolean>) { performUiHaptic(context); stopPreview(previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyPreviewPlaying) }
/**
 * The stop control uses the heaviest weight of the preview labels.
 */
@Composable private fun RowScope.StopPreviewLabel(strings: AppStrings, color: Color) { Text(strings.stopPreview, color = color, fontWeight = FontWeight.ExtraBold) }

// Selecting a source starts its preview right away, or asks for a file when no local sound is chosen yet.
private fun onSourceSelected(context: Context, source: String, launcher: ManagedActivityResultLauncher<Array<String>, Uri?>, sourceType: MutableState<String>, soundChanged: MutableState<Boolean>, scope: CoroutineScope, playingSource: MutableState<String?>, volumeLevel: MutableIntState, progress: MutableIntState, localSoundUri: MutableState<String>, localPreviewPlaying: MutableState<Boolean>, previewTitle: MutableState<String?>, previewStatus: MutableState<String?>, previewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, youtubePreviewPlaying: MutableState<Boolean>, spotifyPreviewPlaying: MutableState<Boolean>, youtubeUrl: MutableState<String>, spotifyUrl: MutableState<String>, preferences: SharedPreferences, spotifyStatus: MutableState<String?>, spotifyTrack: MutableState<String?>, spotifyArtist: MutableState<String?>) { performUiHaptic(context); setSourceType(sourceType, source); setSoundChanged(soundChanged, true); when (source) { "SPOTIFY" -> if (spotifyUrl.getSpotifyUrl().isNotEmpty()) startSpotifyPreviewInSetup(scope, preferences, spotifyUrl, playingSource, spotifyPreviewPlaying, volumeLevel, context, previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyStatus, spotifyTrack, spotifyArtist, spotifyUrl.getSpotifyUrl()) else stopPreview(previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyPreviewPlaying); "YOUTUBE" -> if (youtubeUrl.getYoutubeUrl().isNotEmpty() && extractYouTubeVideoId(youtubeUrl.getYoutubeUrl()) != null) startYoutubePreviewInSetup(scope, youtubeUrl, playingSource, youtubePreviewPlaying, volumeLevel, context, previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, spotifyPreviewPlaying, youtubeUrl.getYoutubeUrl()) else stopPreview(previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyPreviewPlaying); "LOCAL" -> { stopPreview(previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyPreviewPlaying); if (localSoundUri.getLocalSoundUri().isNotEmpty()) playSoundPreview(scope, context, playingSource, volumeLevel, progress, localSoundUri, localPreviewPlaying, previewTitle, previewStatus, previewJob, previewPlayer, youtubePreviewPlaying, spotifyPreviewPlaying, "LOCAL", 8000L) else launcher.launch(arrayOf("audio/*")) }; "DEFAULT_1", "DEFAULT_2", "DEFAULT_3" -> playSoundPreview(scope, context, playingSource, volumeLevel, progress, localSoundUri, localPreviewPlaying, previewTitle, previewStatus, previewJob, previewPlayer, youtubePreviewPlaying, spotifyPreviewPlaying, source) } }

private fun onPickLocalSoundClick(context: Context, launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) { performUiHaptic(context); launcher.launch(arrayOf("audio/*")) }
/**
 * The folder picker label is lighter than the preview labels.
 */
@Composable private fun RowScope.OpenMusicFolderLabel(strings: AppStrings, color: Color) { Text(strings.openMusicFolder, color = color, fontWeight = FontWeight.SemiBold) }

/**
 * This call passes no duration, so playSoundPreview's default applies, not the 8000 ms used when
 * LOCAL is picked as the source.
 */
private fun onLocalPreviewClick(context: Context, localPreviewPlaying: MutableState<Boolean>, previewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, previewTitle: MutableState<String?>, previewStatus: MutableState<String?>, youtubePreviewPlaying: MutableState<Boolean>, spotifyPreviewPlaying: MutableState<Boolean>, scope: CoroutineScope, playingSource: MutableState<String?>, volumeLevel: MutableIntState, progress: MutableIntState, localSoundUri: MutableState<String>) { performUiHaptic(context); if (localPreviewPlaying.isLocalPreviewPlaying()) stopPreview(previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyPreviewPlaying) else playSoundPreview(scope, context, playingSource, volumeLevel, progress, localSoundUri, localPreviewPlaying, previewTitle, previewStatus, previewJob, previewPlayer, youtubePreviewPlaying, spotifyPreviewPlaying, "LOCAL") }
/**
 * This flag matches the one onLocalPreviewClick toggles on, so the label always names what a press
 * will do.
 */
@Composable private fun RowScope.LocalPreviewLabel(strings: AppStrings, color: Color, localPreviewPlaying: MutableState<Boolean>) { Text(if (localPreviewPlaying.isLocalPreviewPlaying()) strings.stopExternalPreviewBtn else strings.previewLocalBtn, color = color, fontWeight = FontWeight.Bold) }

// Opens the installed app, falling back to the web player when it is missing.
private fun onOpenExternalAppClick(context: Context, youtube: Boolean, previewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, previewTitle: MutableState<String?>, previewStatus: MutableState<String?>, localPreviewPlaying: MutableState<Boolean>, youtubePreviewPlaying: MutableState<Boolean>, spotifyPreviewPlaying: MutableState<Boolean>) { performUiHaptic(context); stopPreview(previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyPreviewPlaying); try { val intent = if (youtube) context.packageManager.getLaunchIntentForPackage("com.google.android.youtube") ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com")) else context.packageManager.getLaunchIntentForPackage("com.spotify.music") ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com")); context.startActivity(intent) } catch (_: Exception) {} }
/**
 * No color is passed, so this label takes the enclosing button's default content color, unlike the
 * other labels.
 */
@Composable private fun RowScope.OpenExternalAppLabel(youtube: Boolean, strings: AppStrings) { Text(if (youtube) strings.openYoutubeBtn else strings.openSpotifyBtn, fontWeight = FontWeight.Bold) }

/**
 * The clipboard may hold no clip, or a first item with no text, and then the string is empty and
 * no state changes, though the haptic still fires. Only item 0 is read. The preview gets the
 * pasted text directly, not the state it was just written to.
 */
private fun onPasteClipboardClick(context: Context, youtube: Boolean, youtubeUrl: MutableState<String>, soundChanged: MutableState<Boolean>, scope: CoroutineScope, playingSource: MutableState<String?>, youtubePreviewPlaying: MutableState<Boolean>, volumeLevel: MutableIntState, previewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, previewTitle: MutableState<String?>, previewStatus: MutableState<String?>, localPreviewPlaying: MutableState<Boolean>, spotifyPreviewPlaying: MutableState<Boolean>, spotifyUrl: MutableState<String>, preferences: SharedPreferences, spotifyStatus: MutableState<String?>, spotifyTrack: MutableState<String?>, spotifyArtist: MutableState<String?>) { performUiHaptic(context); val text = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString() ?: ""; if (text.isNotEmpty()) if (youtube) { setYoutubeUrl(youtubeUrl, text); setSoundChanged(soundChanged, true); startYoutubePreviewInSetup(scope, youtubeUrl, playingSource, youtubePreviewPlaying, volumeLevel, context, previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, spotifyPreviewPlaying, text) } else { setSpotifyUrl(spotifyUrl, text); setSoundChanged(soundChanged, true); startSpotifyPreviewInSetup(scope, preferences, spotifyUrl, playingSource, spotifyPreviewPlaying, volumeLevel, context, previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyStatus, spotifyTrack, spotifyArtist, text) } }
/**
 * No fontWeight is given, so the paste label uses the default text weight.
 */
@Composable private fun RowScope.PasteClipboardLabel(strings: AppStrings, color: Color) { Text(strings.pasteClipboardBtn, color = color) }

/**
 * Every edit marks the sound as changed, but typing never starts a preview. Only paste, source
 * selection or the preview button do.
 */
private fun onUrlChange(youtube: Boolean, youtubeUrl: MutableState<String>, spotifyUrl: MutableState<String>, soundChanged: MutableState<Boolean>, it: String) { if (youtube) setYoutubeUrl(youtubeUrl, it) else setSpotifyUrl(spotifyUrl, it); setSoundChanged(soundChanged, true) }
/**
 * These field labels are literal service names and are not taken from AppStrings.
 */
@Composable private fun UrlLabel(youtube: Boolean) { Text(if (youtube) "YouTube URL" else "Spotify URL") }

/**
 * Each service toggles on its own playing flag. The same press stops that preview or starts it
 * from the URL currently stored for that service.
 */
private fun onExternalPreviewClick(context: Context, youtube: Boolean, youtubePreviewPlaying: MutableState<Boolean>, previewJob: MutableState<Job?>, previewPlayer: MutableState<MediaPlayer?>, previewTitle: MutableState<String?>, previewStatus: MutableState<String?>, localPreviewPlaying: MutableState<Boolean>, spotifyPreviewPlaying: MutableState<Boolean>, youtubeUrl: MutableState<String>, scope: CoroutineScope, playingSource: MutableState<String?>, volumeLevel: MutableIntState, spotifyUrl: MutableState<String>, preferences: SharedPreferences, spotifyStatus: MutableState<String?>, spotifyTrack: MutableState<String?>, spotifyArtist: MutableState<String?>) { performUiHaptic(context); if (youtube) if (youtubePreviewPlaying.isYoutubePreviewPlaying()) stopPreview(previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyPreviewPlaying) else startYoutubePreviewInSetup(scope, youtubeUrl, playingSource, youtubePreviewPlaying, volumeLevel, context, previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, spotifyPreviewPlaying, youtubeUrl.getYoutubeUrl()) else if (spotifyPreviewPlaying.isSpotifyPreviewPlaying()) stopPreview(previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyPreviewPlaying) else startSpotifyPreviewInSetup(scope, preferences, spotifyUrl, playingSource, spotifyPreviewPlaying, volumeLevel, context, previewJob, previewPlayer, previewTitle, previewStatus, localPreviewPlaying, youtubePreviewPlaying, spotifyStatus, spotifyTrack, spotifyArtist, spotifyUrl.getSpotifyUrl()) }
/**
 * The text follows the same flag that onExternalPreviewClick tests. While the selected service is
 * playing, the button reads as a stop action, otherwise as that service's preview.
 */
@Composable private fun RowScope.ExternalPreviewLabel(youtube: Boolean, strings: AppStrings, color: Color, youtubePreviewPlaying: MutableState<Boolean>, spotifyPreviewPlaying: MutableState<Boolean>) { Text(if (if (youtube) youtubePreviewPlaying.isYoutubePreviewPlaying() else spotifyPreviewPlaying.isSpotifyPreviewPlaying()) strings.stopExternalPreviewBtn else if (youtube) strings.previewYoutubeBtn else strings.previewSpotifyBtn, color = color, fontWeight = FontWeight.ExtraBold) }

// Plain reads and writes of the setup screen's state holders.
private fun MutableState<String>.getSpotifyUrl(): String = value
/**
 * Plain read of the stored YouTube URL, which may be empty.
 */
private fun MutableState<String>.getYoutubeUrl(): String = value
/**
 * An empty value means no local sound is chosen yet, and onSourceSelected then opens the file
 * picker.
 */
private fun MutableState<String>.getLocalSoundUri(): String = value
private fun MutableState<Boolean>.isLocalPreviewPlaying(): Boolean = value
private fun MutableState<Boolean>.isYoutubePreviewPlaying(): Boolean = value
private fun MutableState<Boolean>.isSpotifyPreviewPlaying(): Boolean = value
/**
 * Writing MutableState.value makes composables that read this state recompose.
 */
private fun setSoundChanged(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The stored value is one of "SPOTIFY", "YOUTUBE", "LOCAL" or "DEFAULT_1".."DEFAULT_3", the keys
 * onSourceSelected branches on.
 */
private fun setSourceType(state: MutableState<String>, value: String) { state.value = value }
private fun setSpotifyUrl(state: MutableState<String>, value: String) { state.value = value }
private fun setYoutubeUrl(state: MutableState<String>, value: String) { state.value = value }
