package sk.rensavio.budikprespacov

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Drives a YouTube page in a WebView toward looping, unmuted playback, and reports start or
 * main-frame failure.
 */
class YouTubePlayerWebViewClient(
    private val onPlaybackStarted: () -> Unit,
    private val onPlaybackError: () -> Unit
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Runs on every page finish; an earlier interval is cleared first so timers don't stack.
        // The tick clicks any button whose text contains these words, clicks the first watch link
        // on a results page once, then handles the video. On first sight it is muted, rewound and
        // paused; after 200 ms it plays from the start at full volume. Later ticks, every 350 ms,
        // unmute and resume it if paused.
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

        // Checked once, 900 ms after load; a negative result never triggers onPlaybackStarted from
        // here.
        view?.postDelayed({ checkPlaybackStarted(view, onPlaybackStarted) }, 900L)
    }

    /**
     * Subresource failures are ignored; only a main-frame failure reports an error.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) {
            onPlaybackError()
        }
    }

    companion object {
        /**
         * A started buffering phase counts as playing, so a video paused in its 200 ms pre-roll
         * still reports started.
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
            // The result arrives JSON-encoded, e.g. "PLAYING" in quotes; "NOT_PLAYING" also
            // contains "PLAYING", so it is excluded explicitly.
            if (result?.contains("PLAYING") == true && !result.contains("NOT_PLAYING")) onPlaybackStarted()
        }
    }
}
