package sk.rensavio.budikprespacov

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun YouTubePlayerWebView(
    rawUrl: String,
    onPlaybackStarted: () -> Unit,
    onPlaybackError: () -> Unit
) {
    val videoId = remember(rawUrl) { extractYouTubeVideoId(rawUrl) }
    // A recognised video id is opened on the mobile site with autoplay; anything else loads as given.
    val playbackUrl = remember(rawUrl, videoId) {
        if (videoId != null) "https://m.youtube.com/watch?v=$videoId&autoplay=1" else rawUrl
    }
    AndroidView(
        factory = { context -> createYouTubeWebView(playbackUrl, onPlaybackStarted, onPlaybackError, context) },
        modifier = Modifier.fillMaxSize(),
        onRelease = { webView -> disposeYouTubeWebView(webView) }
    )
}

class YouTubePlayerWebViewClient(
    private val onPlaybackStarted: () -> Unit,
    private val onPlaybackError: () -> Unit
) : WebViewClient() {
    private val TAG = "YouTubePlayerWebViewClient"
    private var playbackStartAttempted = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d(TAG, "YouTube page started: $url")
        // Clears the flag for each new page so its finish schedules a fresh status check.
        playbackStartAttempted = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d(TAG, "YouTube page finished: $url")
        if (!playbackStartAttempted) {
            CoroutineScope(Dispatchers.Main).launch {
                // Each finished page schedules one check 2000 ms later, giving the player time to
                // start. It runs on the main thread, which evaluateJavascript requires.
                delay(2000)
                checkYouTubePlaybackStatus(view)
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        Log.e(TAG, "YouTube WebView error: ${error?.description}")
        // Every error this client receives calls onPlaybackError. Repeated errors call it
        // repeatedly.
        onPlaybackError()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Without a request URL, the WebView is left to load as it would by default.
        val url = request?.url?.toString() ?: return false
        val host = request.url?.host?.lowercase().orEmpty()

        // Only YouTube and its video hosts load in the web view; other navigation is blocked.
        val isYouTubeUrl = isHostOrSubdomain(host, "youtube.com") ||
            isHostOrSubdomain(host, "youtu.be") ||
            isHostOrSubdomain(host, "googlevideo.com")
        if (isYouTubeUrl) {
            return false
        }
        // Returning true cancels the navigation, and nothing opens it elsewhere.
        return true
    }

    private fun isHostOrSubdomain(host: String, domain: String): Boolean {
        // The leading dot keeps lookalikes out. For example, "m.youtube.com" and "youtube.com"
        // match, but "notyoutube.com" does not. An empty host matches nothing and is blocked.
        return host == domain || host.endsWith(".$domain")
    }

    /**
     * A video counts as playing only when it is not paused and currentTime is above 0. A video
     * that loaded but has not advanced is not playing.
     */
    private fun checkYouTubePlaybackStatus(webView: WebView?) {
        val javascript = """
            (function() {
                console.log('=== YOUTUBE PLAYBACK STATUS CHECK ===');

                var status = {
                    videoFound: false,
                    videoPlaying: false,
                    videoId: 'unknown',
                    apiAvailable: false
                };

                try {
                    // Check for video element
                    var video = document.querySelector('video');
                    if (video) {
                        status.videoFound = true;
                        status.videoPlaying = !video.paused && video.currentTime > 0;
                        console.log('Video found - Playing:', status.videoPlaying, 'CurrentTime:', video.currentTime);
                    }

                    // Check YouTube API
                    if (window.ytplayer && window.ytplayer.internalApi) {
                        status.apiAvailable = true;
                        console.log('YouTube API available');
                    }

                    // Extract video ID
                    var urlParams = new URLSearchParams(window.location.search);
                    status.videoId = urlParams.get('v') || 'unknown';

                } catch(e) {
                    console.log('Status check error:', e);
                }

                console.log('Status:', JSON.stringify(status));
                console.log('=== STATUS CHECK COMPLETE ===');
                return status;
            })();
        """.trimIndent()

        webView?.evaluateJavascript(javascript) { result ->
            try {
                Log.d(TAG, "YouTube status result: $result")
                // The callback receives the script's return value serialized as JSON, so playback
                // counts as started only if that text contains "videoPlaying":true. A null or
                // other result just logs and reports nothing.
                if (result?.contains("\"videoPlaying\":true") == true) {
                    Log.d(TAG, "YouTube playback confirmed!")
                    onPlaybackStarted()
                } else {
                    Log.w(TAG, "YouTube playback not confirmed, but continuing...")
                    // Don't call onPlaybackError here as we want to keep the WebView open
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking YouTube status: ${e.message}")
            }
        }
    }
}

/**
 * Helper functions for YouTube WebView creation and management
 */
private fun createYouTubeWebView(
    rawUrl: String,
    onPlaybackStarted: () -> Unit,
    onPlaybackError: () -> Unit,
    context: Context
): WebView {
    return WebView(context).apply {
        // Enable cookies, including third-party ones
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it needs this instance.
        cookieManager.setAcceptThirdPartyCookies(this, true)

        // Set YouTube consent cookies
        cookieManager.setCookie("https://www.youtube.com", "CONSENT=YES+cb.20230531-04-p0.en+FX+908")
        cookieManager.setCookie("https://m.youtube.com", "CONSENT=YES+cb.20230531-04-p0.en+FX+908")

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Autoplay needs this because playback starts without any tap.
            mediaPlaybackRequiresUserGesture = false // Allow autoplay
            loadsImagesAutomatically = true
            userAgentString = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW // Allow all content for YouTube
        }

        webChromeClient = WebChromeClient()

        webViewClient = YouTubePlayerWebViewClient(onPlaybackStarted, onPlaybackError)

        // The Referer header applies only to this first request.
        loadUrl(rawUrl, mapOf("Referer" to "https://www.youtube.com"))
    }
}

private fun disposeYouTubeWebView(webView: WebView) {
    // Navigating away first unloads the page so playback stops before the view is destroyed.
    webView.loadUrl("about:blank")
    webView.destroy()
}
