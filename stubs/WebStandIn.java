/*
 * Stand-in for the Spotify and YouTube web pages that resolveSpotifyTrackToBackgroundStream reads,
 * for tests and local runs; it is not the real services and knows only what that code parses.
 * One HTTPS server on the loopback address answers, by Host header, for
 *   open.spotify.com  /{track|album|playlist|episode|show}/{id}  page with og:title, og:description, <title>
 *                     /oembed?url={spotify url}                  JSON with "title"
 *   www.youtube.com, m.youtube.com  /results?search_query={q}    "videoRenderer":{"videoId":...} entries of
 *                     the catalogue videos sharing the most words with q (none: a page without videos)
 * from the tab-separated catalogue (catalogue.tsv); an unknown id or path gives 404.
 * Usage: java stubs/WebStandIn.java [port=443] [catalogue] [keystore.p12] [storepass]  (see start.sh)
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class WebStandIn {
    static final Map<String, String[]> items = new HashMap<>(); // "kind/id" -> {title, artist}
    static final List<String[]> videos = new ArrayList<>();     // {id, title, channel}
    static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    static final Pattern SPOTIFY = Pattern.compile("spotify\\.com/(track|album|playlist|episode|show)/([A-Za-z0-9]+)");

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 443;
        String catalogue = a.length > 1 ? a[1] : "stubs/catalogue.tsv";
        String keystore = a.length > 2 ? a[2] : "target/stubs/standin.p12";
        char[] pass = (a.length > 3 ? a[3] : "changeit").toCharArray();
        for (String line : Files.readAllLines(Path.of(catalogue))) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 4) continue;
            if (f[0].equals("video")) videos.add(new String[]{f[1], f[2], f[3]});
            else items.put(f[0] + "/" + f[1], new String[]{f[2], f[3]});
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WebStandIn::handle);
        server.start();
        System.out.println("WebStandIn on port " + port + ": " + items.size() + " Spotify items, " + videos.size() + " videos");
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean sk = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Language")).startsWith("sk");
        String body = null, type = "text/html; charset=utf-8";
        if (host.equals("open.spotify.com")) {
            boolean oembed = path.equals("/oembed");
            Matcher m = SPOTIFY.matcher(oembed ? q.getOrDefault("url", "") : "spotify.com" + path);
            String[] item = (oembed ? m.find() : m.matches()) ? items.get(m.group(1) + "/" + m.group(2)) : null;
            if (item != null && oembed) {
                type = "application/json; charset=utf-8";
                // Spotify's own oEmbed reply also has fields such as html, width, height and
                // thumbnail_url; this one gives only version, type, provider_name and title.
                body = "{\"version\":\"1.0\",\"type\":\"rich\",\"provider_name\":\"Spotify\",\"title\":\"" + js(item[0]) + "\"}";
            } else if (item != null) {
                String t = html(item[0]), by = html(item[1]), label = m.group(1).equals("track") ? "Song" : cap(m.group(1));
                String lead = sk ? "Vypočujte si " + t + " na Spotify. " : "Listen to " + t + " on Spotify. ";
                body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">\n<title>" + t + " - " + label.toLowerCase()
                        + " by " + by + " | Spotify</title>\n<meta property=\"og:title\" content=\"" + t + "\">\n"
                        + "<meta property=\"og:description\" content=\"" + lead + by + " · " + label + "\">\n"
                        + "</head><body><h1>" + t + "</h1><p>" + by + "</p></body></html>\n";
            }
        } else if ((host.equals("www.youtube.com") || host.equals("m.youtube.com")) && path.equals("/results")) {
            StringBuilder list = new StringBuilder();
            for (String[] v : bestMatches(q.getOrDefault("search_query", ""))) {
                list.append(list.length() > 0 ? ",\n" : "\n").append("{\"videoRenderer\":{\"videoId\":\"").append(v[0])
                        .append("\",\"title\":\"").append(js(v[1])).append("\",\"channel\":\"").append(js(v[2])).append("\"}}");
            }
            // YouTube's results page carries its videoRenderer entries inside the much larger
            // ytInitialData object; here they sit in a plain results array, and a query that
            // shares no word gives a page with no entries at all.
            body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Search results</title></head><body>\n"
                    + (list.length() > 0 ? "<script>var results = [" + list + "];</script>" : "<p>No results.</p>")
                    + "\n</body></html>\n";
        }
        byte[] out = (body != null ? body : "Not found\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body != null ? type : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(body != null ? 200 : 404, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        System.out.println(ex.getRequestMethod() + " https://" + host + ex.getRequestURI() + " -> " + (body != null ? 200 : 404));
    }

    // Catalogue videos sharing at least one word (title or channel) with the query, most shared words first.
    static List<String[]> bestMatches(String query) {
        Set<String> words = words(query);
        Map<String[], Integer> score = new HashMap<>();
        for (String[] v : videos) {
            Set<String> shared = words(v[1] + " " + v[2]);
            shared.retainAll(words);
            if (!shared.isEmpty()) score.put(v, shared.size());
        }
        List<String[]> found = new ArrayList<>(score.keySet());
        // YouTube orders results by its own relevance ranking; here only the count of distinct
        // lowercased shared words counts, and equal counts keep catalogue order.
        found.sort(Comparator.comparing((String[] v) -> -score.get(v)).thenComparing(videos::indexOf));
        return found;
    }

    static Set<String> words(String s) {
        Set<String> set = new HashSet<>();
        Matcher m = WORD.matcher(s.toLowerCase(Locale.ROOT));
        while (m.find()) set.add(m.group());
        return set;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            map.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static String cap(String s) { return Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String js(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
    }
}
