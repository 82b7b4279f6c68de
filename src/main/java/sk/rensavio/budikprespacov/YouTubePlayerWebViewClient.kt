/*
 * Drives a WebView that plays a YouTube track. After each page load it injects a script that
 * repeatedly clicks consent buttons, opens the first result on a search page, and forces the video
 * to loop and play unmuted. Playback is checked twice: a quick check 900 ms after load and a
 * status check about two seconds later. Either check may call onPlaybackStarted, so that callback
 * can run more than once per page. Main-frame load errors call onPlaybackError. Navigation is
 * limited to YouTube and googlevideo hosts.
 */
package sk.rensavio.budikprespacov

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class YouTubePlayerWebViewClient(
    private val onPlaybackStarted: () -> Unit,
    private val onPlaybackError: () -> Unit
) : WebViewClient() {
    private val TAG = "YouTubePlayerWebViewClient"
    /**
     * Reset on every page start. onPageFinished schedules the delayed status check only while this
     * is false.
     */
    private var playbackStartAttempted = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d(TAG, "YouTube page started: $url")
        playbackStartAttempted = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // The script keeps a single 350 ms ticker per window by clearing any earlier one. On each
        // tick it clicks buttons whose text contains accept/prijať/súhlasím. On a results page it
        // clicks the first watch link once, guarded by __ytSearchClicked. The first time a video
        // appears, it is muted, rewound and paused. 200 ms later it is rewound again, unmuted at
        // full volume and played. After that warm-up, each tick unmutes the video and restarts it
        // if paused, and clicks visible unmute and play buttons (those with a non-null
        // offsetParent).
        view?.evaluateJavascript(
            """
                (function() {
                    if (window.__ytAlarmInterval) clearInterval(window.__ytAlarmInterval);
                    window.__ytBufferingDone = false;
                    window.__ytBufferingStarted = false;
                    var tickFn = function() {
                        var buttons = document.querySelectorAll('button');
                        for (var b = 0; b < buttons.length; b++) {
                            var txt = (buttons[b].innerText || '').toLowerCase();
                            if (txt.indexOf('prijať') !== -1 || txt.indexOf('accept') !== -1 || txt.indexOf('súhlasím') !== -1) {
                                buttons[b].click();
                            }
                        }
                        // Ak sme na stránke výsledkov vyhľadávania, klikneme na prvú skladbu
                        if (location.pathname.indexOf('/results') !== -1 && !window.__ytSearchClicked) {
                            var firstLink = document.querySelector('a[href*="/watch?v="]');
                            if (firstLink) {
                                window.__ytSearchClicked = true;
                                firstLink.click();
                                return;
                            }
                        }
                        var v = document.querySelector('video');
                        if (v) {
                            v.loop = true;
                            if (!window.__ytBufferingStarted) {
                                window.__ytBufferingStarted = true;
                                v.muted = true;
                                v.currentTime = 0;
                                v.pause();
                                setTimeout(function() {
                                    window.__ytBufferingDone = true;
                                    v.currentTime = 0;
                                    v.muted = false;
                                    v.volume = 1.0;
                                    v.play().catch(function(e){});
                                }, 200);
                            } else if (window.__ytBufferingDone) {
                                v.muted = false;
                                v.volume = 1.0;
                                if (v.paused) {
                                    v.play().catch(function(e){});
                                }
                            }
                        }
                        if (window.__ytBufferingDone) {
                            var unmuteBtn = document.querySelector('.ytp-unmute, button[aria-label*="Unmute"], button[aria-label*="Zrušiť stlmenie"]');
                            if (unmuteBtn && unmuteBtn.offsetParent !== null) {
                                unmuteBtn.click();
                            }
                            var playBtn = document.querySelector('.ytp-large-play-button, button[aria-label*="Play"], button[aria-label*="Prehrať"]');
                            if (playBtn && playBtn.offsetParent !== null) {
                                playBtn.click();
                            }
                        }
                    };
                    tickFn();
                    window.__ytAlarmInterval = setInterval(tickFn, 350);
                })();
            """.trimIndent(),
            null
        )

        // The quick check counts a video as started once the warm-up has begun, so it can report
        // success during the 200 ms window while the video is still paused.
        view?.postDelayed({ checkPlaybackStarted(view, onPlaybackStarted) }, 900L)
        Log.d(TAG, "YouTube page finished: $url")
        if (!playbackStartAttempted) {
            // A fresh Main-thread scope is created for this one delayed check. After 2000 ms it
            // runs with whatever view reference was passed in.
            CoroutineScope(Dispatchers.Main).launch {
                delay(2000)
                checkYouTubePlaybackStatus(view)
            }
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        Log.e(TAG, "YouTube WebView error: ${error?.description}")
        // Only main-frame failures end playback. Errors on sub-resources such as images or scripts
        // are just logged.
        if (request?.isForMainFrame == true) {
            onPlaybackError()
        }
    }

    /**
     * Returning false lets the WebView load the URL itself; returning true cancels the navigation.
     * A request without a URL is allowed through.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        // A missing host becomes an empty string, which matches no domain, so that navigation is
        // blocked.
        val host = request.url?.host?.lowercase().orEmpty()

        // Only YouTube and its video hosts load in the web view; other navigation is blocked.
        val isYouTubeUrl = isHostOrSubdomain(host, "youtube.com") ||
            isHostOrSubdomain(host, "youtu.be") ||
            isHostOrSubdomain(host, "googlevideo.com")
        if (isYouTubeUrl) {
            return false
        }
        return true
    }

    /**
     * Example: "m.youtube.com" matches "youtube.com" through the ".youtube.com" suffix.
     * "notyoutube.com" does not match, because the suffix check needs the leading dot.
     */
    private fun isHostOrSubdomain(host: String, domain: String): Boolean {
        return host == domain || host.endsWith(".$domain")
    }

    /**
     * Treats videoPlaying as true only when the video is unpaused and its currentTime is above
     * zero, so a video paused at position zero counts as not playing.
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

        // evaluateJavascript returns the object JSON-serialized, so the check below is a substring
        // match on the compact JSON text, not a parsed field.
        webView?.evaluateJavascript(javascript) { result ->
            try {
                Log.d(TAG, "YouTube status result: $result")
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

    companion object {
        /**
         * The script's string result comes back JSON-quoted, for example "\"PLAYING\"".
         */
        private fun checkPlaybackStarted(view: WebView, onPlaybackStarted: () -> Unit) {
            view.evaluateJavascript(
                """
                    (function() {
                        var v = document.querySelector('video');
                        return (v && (!v.paused || window.__ytBufferingStarted)) ? "PLAYING" : "NOT_PLAYING";
                    })();
                """.trimIndent()
            ) { result ->
                handlePlaybackResult(onPlaybackStarted, result)
            }
        }

        private fun handlePlaybackResult(onPlaybackStarted: () -> Unit, result: String?) {
            // "NOT_PLAYING" contains "PLAYING", so the second test is needed. For
            // "\"NOT_PLAYING\"", both substrings match and the callback is not called.
            if (result?.contains("PLAYING") == true && !result.contains("NOT_PLAYING")) onPlaybackStarted()
        }
    }
}
