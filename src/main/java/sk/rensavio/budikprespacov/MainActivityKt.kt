package sk.rensavio.budikprespacov

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.text.Html
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.hypot
import kotlin.random.Random

@Volatile
private var activeEmergencyTrack: AudioTrack? = null

@Volatile
private var isEmergencyBeepCancelled = false

private val emergencyBeepLock = Any()

fun normalizeSpotifyWebUrl(input: String): String {
    val trimmed = input.trim()
    val webMatch = Regex("""spotify\.com/(?:intl-[a-zA-Z-]+/)?(track|album|playlist|episode|show)/([a-zA-Z0-9]+)""").find(trimmed)
    if (webMatch != null) {
        val type = webMatch.groupValues[1]
        val id = webMatch.groupValues[2]
        return "https://open.spotify.com/$type/$id"
    }
    val uriMatch = Regex("""spotify:(track|album|playlist|episode|show):([a-zA-Z0-9]+)""").find(trimmed)
    if (uriMatch != null) {
        val type = uriMatch.groupValues[1]
        val id = uriMatch.groupValues[2]
        return "https://open.spotify.com/$type/$id"
    }
    // Unmatched input comes back trimmed, not null. Callers test the result themselves.
    return trimmed
}

private fun fetchUrlTextWithBrowserAgent(urlStr: String, desktop: Boolean = false): String {
    return try {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            instanceFollowRedirects = true
            val ua = if (desktop) {
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
            } else {
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            }
            setRequestProperty("User-Agent", ua)
            setRequestProperty("Accept-Language", "sk-SK,sk;q=0.9,en-US;q=0.8,en;q=0.7")
            setRequestProperty("Cookie", "CONSENT=YES+cb.20230531-04-p0.en+FX+908; SOCS=CAISHAgBEhJnd3NfMjAyMzA4MTVfMF9SQzIaAmVuIAEaBgiAo_CmBg")
        }
        try {
            // The connection is disconnected even when reading throws.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        // The exception is rethrown unchanged, so each caller catches its own failures.
        throw e
    }
}

private fun decodeHtmlEntities(raw: String): String {
    return try {
        @Suppress("DEPRECATION")
        Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    } catch (_: Exception) {
        raw.trim()
    }
}

private fun extractFirstVideoIdFromHtml(html: String): String? {
    val patterns = listOf(
        Regex(""""videoRenderer"\s*:\s*\{\s*"videoId"\s*:\s*"([a-zA-Z0-9_-]{11})""""),
        Regex(""""videoId"\s*:\s*"([a-zA-Z0-9_-]{11})""""),
        Regex("""\\x22videoId\\x22\s*:\s*\\x22([a-zA-Z0-9_-]{11})\\x22"""),
        Regex("""\\\"videoId\\\"\s*:\s*\\\"([a-zA-Z0-9_-]{11})\\\""""),
        Regex("""/watch\?v=([a-zA-Z0-9_-]{11})""")
    )
    for (pattern in patterns) {
        val id = pattern.find(html)?.groupValues?.get(1)
        if (!id.isNullOrBlank()) return id
    }
    return null
}

fun resolveSpotifyTrackToBackgroundStream(spotifyRawInput: String): ResolvedSpotifyTrack? {
    val spotifyWebUrl = normalizeSpotifyWebUrl(spotifyRawInput)
    // Free text without an http prefix stops here. Any other http URL passes through.
    if (!spotifyWebUrl.startsWith("http")) return null
    var trackTitle = ""
    var artistName = ""
    try {
        val html = fetchUrlTextWithBrowserAgent(spotifyWebUrl, desktop = false)
        // Two regexes cover both attribute orders of the meta tag.
        val rawOgTitle = Regex("""<meta\s+property=["']og:title["']\s+content=["']([^"']+)["']""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
            ?: Regex("""<meta\s+content=["']([^"']+)["']\s+property=["']og:title["']""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
        if (!rawOgTitle.isNullOrBlank()) trackTitle = decodeHtmlEntities(rawOgTitle)

        val desc = Regex("""<meta\s+property=["']og:description["']\s+content=["']([^"']+)["']""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
            ?: Regex("""<meta\s+content=["']([^"']+)["']\s+property=["']og:description["']""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
        if (!desc.isNullOrBlank()) {
            val cleanDesc = decodeHtmlEntities(desc)
            val clean2 = cleanDesc.replace(Regex("""^Listen to .+ on Spotify\.\s*""", RegexOption.IGNORE_CASE), "").replace(Regex("""^Vypočujte si .+ na Spotify\.\s*""", RegexOption.IGNORE_CASE), "")
            // After the English or Slovak lead sentence is stripped, the first segment before · or
            // • is taken as the artist. The type label "Song" is ignored.
            val parts = clean2.split("·", "•")
            val first = parts.firstOrNull()?.trim() ?: ""
            if (first.isNotBlank() && !first.equals("Song", ignoreCase = true)) {
                artistName = first
            }
        }
        if (trackTitle.isBlank()) {
            val fallbackTitle = Regex("""<title>([^<]+)</title>""", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1).orEmpty()
            val cleanFallback = decodeHtmlEntities(fallbackTitle)
                .replace(" | Spotify", "")
                .replace("- song and lyrics by ", " - ")
                .replace("- song by ", " - ")
                .trim()
            // A bare "Spotify" is the generic page title, not a track.
            if (cleanFallback.isNotBlank() && !cleanFallback.equals("Spotify", ignoreCase = true)) {
                trackTitle = cleanFallback
            }
        }
    } catch (_: Exception) {}

    // oEmbed is tried only when the page yielded no title.
    if (trackTitle.isBlank()) {
        try {
            val encodedUrl = URLEncoder.encode(spotifyWebUrl, "UTF-8")
            val oembedStr = fetchUrlTextWithBrowserAgent("https://open.spotify.com/oembed?url=$encodedUrl", desktop = true)
            val ot = Regex(""""title"\s*:\s*"((?:\\.|[^"\\])*)"""").find(oembedStr)?.groupValues?.get(1)
            if (!ot.isNullOrBlank()) trackTitle = decodeHtmlEntities(ot.replace("\\\"", "\""))
        } catch (_: Exception) {}
    }

    val cleanTrackTitle = trackTitle
    // A null result means only that no title was found.
    if (cleanTrackTitle.isBlank()) return null

    var baseQuery = cleanTrackTitle
    // The artist is prepended only when the title lacks it. For example, artist A and title B give
    // "A – B".
    if (artistName.isNotBlank() && !baseQuery.contains(artistName, ignoreCase = true)) {
        baseQuery = "$artistName – $cleanTrackTitle"
    }

    var vId = ""
    try {
        val encodedQuery = URLEncoder.encode("$baseQuery official audio", "UTF-8")
        // The first search adds "official audio" and forces English. The mobile fallback uses the
        // bare query.
        val searchHtml = fetchUrlTextWithBrowserAgent("https://www.youtube.com/results?search_query=$encodedQuery&hl=en", desktop = true)
        vId = extractFirstVideoIdFromHtml(searchHtml).orEmpty()
    } catch (_: Exception) {}

    if (vId.isBlank()) {
        try {
            val encodedQ = URLEncoder.encode(baseQuery, "UTF-8")
            val mHtml = fetchUrlTextWithBrowserAgent("https://m.youtube.com/results?search_query=$encodedQ", desktop = false)
            val found = extractFirstVideoIdFromHtml(mHtml)
            if (!found.isNullOrBlank()) vId = found
        } catch (_: Exception) {}
    }

    // vId may be empty here; the query is still returned.
    return ResolvedSpotifyTrack(baseQuery, vId)
}

val AppColorPalette = listOf(
    PaletteColor("LIGHT_BLUE", "Svetlomodrá", "Light Blue", Color(0xFF38BDF8), "ORANGE"),
    PaletteColor("BLUE", "Modrá", "Blue", Color(0xFF4F7CFF), "RED"),
    PaletteColor("TURQUOISE", "Tyrkysová", "Turquoise", Color(0xFF14B8A6), "RED"),
    PaletteColor("GREEN", "Zelená", "Green", Color(0xFF22C55E), "RED"),
    PaletteColor("DARK_GREEN", "Tmavozelená", "Dark Green", Color(0xFF15803D), "ORANGE"),
    PaletteColor("YELLOW", "Žltá", "Yellow", Color(0xFFFACC15), "PURPLE"),
    PaletteColor("PURPLE", "Fialová", "Purple", Color(0xFFA855F7), "YELLOW"),
    PaletteColor("PINK", "Ružová", "Pink", Color(0xFFEC4899), "TURQUOISE"),
    PaletteColor("BROWN", "Hnedá", "Brown", Color(0xFF8B5A2B), "LIGHT_BLUE"),
    PaletteColor("RED", "Červená", "Red", Color(0xFFEF4444), "BLUE"),
    PaletteColor("ORANGE", "Oranžová", "Orange", Color(0xFFF97316), "BLUE"),
    PaletteColor("GRAY", "Sivá", "Gray", Color(0xFF64748B), "ORANGE"),
    PaletteColor("WHITE", "Biela", "White", Color(0xFFF8FAFC), "RED"),
    PaletteColor("BLACK", "Čierna", "Black", Color(0xFF111827), "YELLOW")
)

fun getPaletteColor(key: String, defaultKey: String = "BLUE"): PaletteColor {
    // This throws NoSuchElementException if defaultKey is not in the palette.
    return AppColorPalette.firstOrNull { it.key == key } ?: AppColorPalette.first { it.key == defaultKey }
}

fun contentColorForBg(bg: Color): Color {
    // Luminance above 0.45 counts as light; subtleClockColorForBg uses the same cut.
    val isLight = bg.luminance() > 0.45f
    return if (isLight) Color(0xFF0B0F17) else Color(0xFFF8FAFC)
}

fun subtleClockColorForBg(bg: Color): Color {
    val isLightBg = bg.luminance() > 0.45f
    return if (isLightBg) {
        val darkContent = Color(0xFF0B0F17)
        darkContent.copy(alpha = 0.78f)
    } else {
        val softWhite = Color(0xFFE2E8F0)
        softWhite.copy(alpha = 0.85f)
    }
}

/**
 * The hour is not padded, so 7 and 5 give "7:05".
 */
fun formatTimeNoLeadingZero(hour: Int, min: Int): String = String.format(Locale.getDefault(), "%d:%02d", hour, min)

fun resolveInitialLanguage(prefs: SharedPreferences): String {
    // A manual choice wins, and a missing stored value falls back to SK. Otherwise a Slovak or
    // Czech system language maps to SK and everything else to EN.
    val manuallySet = prefs.getBoolean("app_lang_manually_set", false)
    if (manuallySet) {
        return prefs.getString("app_lang", "SK") ?: "SK"
    }
    val sysLang = Locale.getDefault().language.lowercase(Locale.ROOT)
    return if (sysLang == "sk" || sysLang == "cs") "SK" else "EN"
}

fun isInternetAvailable(context: Context): Boolean {
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) { true }
}

fun generateFarRandomJump(currentX: Int, currentY: Int, maxOffsetX: Int, maxOffsetY: Int): Pair<Int, Int> {
    val absMaxX = maxOffsetX.coerceAtLeast(45)
    val absMaxY = maxOffsetY.coerceAtLeast(65)
    val totalRadiusDist = hypot(absMaxX.toDouble(), absMaxY.toDouble())
    // For offsets of 100 and 100, hypot is about 141.4 and 0.75 of that is about 106.1, so the
    // floor of 110 applies. At the minimum 45/65 the floor also wins (about 59.3).
    val absFarMinimum = (totalRadiusDist * 0.75).coerceAtLeast(110.0)
    // The mirrored point is returned only if every attempt lands exactly on the current offset.
    var bestX = -currentX
    var bestY = -currentY
    var maxYieldedDistance = 0.0
    // The first 15 attempts land on the opposite side and the last 10 are uniform. The first
    // attempt reaching absFarMinimum is returned; otherwise the farthest one seen is returned.
    repeat(25) { attempt ->
        val forcedSignX = when {
            // A nonzero current offset yields the opposite sign (for example 37 gives -1). At zero
            // the side is picked at random.
            currentX == 0 -> if (Random.nextBoolean()) 1 else -1
            else -> -currentX.coerceIn(-1, 1)
        }
        val forcedSignY = when {
            currentY == 0 -> if (Random.nextBoolean()) 1 else -1
            else -> -currentY.coerceIn(-1, 1)
        }
        // Early attempts force the jump to the opposite side of the current offset.
        val nextX = if (attempt < 15) {
            // The 0.35 share keeps early jumps away from the centre. Since absMaxX is at least 45,
            // the lower bound (at least 20) always stays below absMaxX + 1, so nextInt gets a
            // valid range. For example, absMaxX 100 gives a range of 35..100.
            val safeMinOx = (absMaxX * 0.35).toInt().coerceAtLeast(20)
            forcedSignX * Random.nextInt(safeMinOx, absMaxX + 1)
        } else {
            Random.nextInt(-absMaxX, absMaxX + 1)
        }
        val nextY = if (attempt < 15) {
            val safeMinOy = (absMaxY * 0.35).toInt().coerceAtLeast(30)
            forcedSignY * Random.nextInt(safeMinOy, absMaxY + 1)
        } else {
            Random.nextInt(-absMaxY, absMaxY + 1)
        }
        val dx = (nextX - currentX).toDouble()
        val dy = (nextY - currentY).toDouble()
        val currentDist = hypot(dx, dy)
        if (currentDist > maxYieldedDistance) {
            maxYieldedDistance = currentDist
            bestX = nextX
            bestY = nextY
        }
        if (currentDist >= absFarMinimum) {
            return Pair(nextX, nextY)
        }
    }
    return Pair(bestX, bestY)
}

fun getSystemVibrator(context: Context): Vibrator? {
    return try {
        // VibratorManager exists from API 31. Any failure yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    } catch (_: Exception) { null }
}
