/*
 * Stand-in for the app's backend (the web service at <server>/OTT/index.php/WebserviceController/<call>,
 * its billing side, and the stream, recording and image servers whose addresses it hands out).
 * An HTTP server on 127.0.0.1; the app reaches it through the system property tepatv.server.
 * Start: java -Dbackend.port=8080 -cp <classes>:<android-all.jar> stubs.backend.BackendServer
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final String CALLS = "/OTT/index.php/WebserviceController/";
    private static final Pattern LIVE = Pattern.compile("/OTT/live/([^/]+)/([^/]+)");
    private static final Pattern VOD = Pattern.compile("/OTT/vod/([^/]+)/([^/]+)");
    private static final Pattern DVR = Pattern.compile(
            "/OTT(/.+)/channel-([^_/]+)_(\\d{4}-\\d{2}-\\d{2})_(\\d{2})-00([^/]*)/([^/]+)");
    /** The files of one stream's folder: master.m3u8, <variant>.m3u8, audio-<lang>.m3u8, <variant or lang>-<n>.aac. */
    private static final Pattern FILE = Pattern.compile("master\\.m3u8|([a-z]+)\\.m3u8|audio-([a-z]+)\\.m3u8|([a-z]+)-(\\d+)\\.aac");

    private final HttpServer server;
    private final ExecutorService executor;
    private final WebService service;
    private final Media media;
    private final int liveWindow, recordingSeconds, dvrDays;
    private final Set<String> images = new HashSet<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final byte[] wav = Media.wavTone(3, 8000);
    private final byte[] aacFile = Media.adtsFile(10);

    private BackendServer(int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(read(BackendServer.class.getResourceAsStream("/backend-data.json")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service = new WebService(data, "http://127.0.0.1:" + server.getAddress().getPort() + "/OTT");
        JSONObject m = data.getJSONObject("media");
        media = new Media(m.getInt("segment_seconds"));
        liveWindow = m.getInt("live_window_segments");
        recordingSeconds = m.getInt("recording_seconds");
        dvrDays = m.getInt("dvr_days");
        collectImages(data);
        AtomicInteger n = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) {
        try {
            BackendServer b = new BackendServer(port);
            b.server.start();
            return b;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** E.g. "http://127.0.0.1:8080": the value for the app's tepatv.server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request path served so far, in order (web-service calls, playlists, segments, images). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer b = start(Integer.getInteger("backend.port", 8080));
        String base = b.baseUrl() + "/OTT";
        System.out.println("Backend stand-in on " + b.baseUrl() + "  (app setting: -Dtepatv.server=" + b.baseUrl() + ")");
        System.out.println("  web service   " + base + "/index.php/WebserviceController/<call>  (form posts, JSON)");
        System.out.println("  users         alice@example.com/alice123, bob@example.com/bob123, carol@example.com/carol123");
        System.out.println("  live          " + base + "/live/<channel_id>/master.m3u8");
        System.out.println("  vod           " + base + "/vod/<vod_id>/master.m3u8");
        System.out.println("  recordings    <dvrDir>/channel-<id>_<yyyy-MM-dd>_<HH>-00<suffix>/master.m3u8  (dvrDir = " + base + "/dvr/<name>)");
        System.out.println("  images        " + base + "/images/<name>.png");
        System.out.println("  files         " + base + "/files/tone.wav, " + base + "/files/silence.aac");
        CountDownLatch forever = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        forever.await();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        String note = "";
        try {
            if (path.startsWith(CALLS)) {
                Map<String, String> params = params(ex);
                JSONObject reply = service.call(path.substring(CALLS.length()), params);
                if (reply == null) {
                    send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
                } else {
                    note = " result " + reply.getString("result");
                    send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                serveMedia(ex, path);
            }
        } catch (JSONException | RuntimeException e) {
            note = " " + e;
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> " + ex.getResponseCode() + note);
    }

    private void serveMedia(HttpExchange ex, String path) throws IOException, JSONException {
        Matcher m;
        if ((m = LIVE.matcher(path)).matches()) {
            JSONObject c = service.channel(m.group(1));
            if (c == null) {
                notFound(ex);
            } else {
                stream(ex, m.group(2), List.of("index"), WebService.audio(c), -1);
            }
        } else if ((m = VOD.matcher(path)).matches()) {
            JSONObject v = service.vod(m.group(1));
            if (v == null) {
                notFound(ex);
            } else {
                stream(ex, m.group(2), List.of("index"), WebService.audio(v), media.segmentCount(v.getInt("seconds")));
            }
        } else if ((m = DVR.matcher(path)).matches()) {
            recording(ex, m);
        } else if (path.startsWith("/OTT/images/") && images.contains(path.substring(4))) {
            boolean poster = path.matches(".*/(movie|show|episode)-[^/]*");
            send(ex, 200, "image/png", Media.png(path, poster ? 120 : 160, poster ? 180 : 90));
        } else if (path.equals("/OTT/files/tone.wav")) {
            send(ex, 200, "audio/wav", wav);
        } else if (path.equals("/OTT/files/silence.aac")) {
            send(ex, 200, "audio/aac", aacFile);
        } else {
            notFound(ex);
        }
    }

    /**
     * <dvrDir>/channel-<id>_<yyyy-MM-dd>_<HH>-00<suffix>/master.m3u8 and its files, one variant per
     * transcode level. The suffix must be the one the channel's transcode levels give and the hour
     * must be recorded (started, on the server's clock, within the kept days).
     */
    private void recording(HttpExchange ex, Matcher m) throws IOException, JSONException {
        JSONObject c = service.channelByDvrDir(m.group(1));
        if (c == null || !c.getString("channel_id").equals(m.group(2))) {
            notFound(ex);
            return;
        }
        List<String> levels = WebService.levels(c.getString("transcode_levels"));
        String suffix = levels.size() == 1 ? "_hi.mp4" : "_," + String.join(",", levels) + ",.mp4.urlset";
        LocalDate date;
        try {
            date = LocalDate.parse(m.group(3));
        } catch (DateTimeParseException e) {
            notFound(ex);
            return;
        }
        int hour = Integer.parseInt(m.group(4));
        if (!m.group(5).equals(suffix) || hour > 23 || !service.recorded(date, hour, dvrDays)) {
            notFound(ex);
        } else {
            stream(ex, m.group(6), levels, WebService.audio(c), media.segmentCount(recordingSeconds));
        }
    }

    /**
     * One file of a stream folder. count < 0: live, a window of segments ending with the last one the
     * wall clock has completed; else a fixed length of count segments.
     */
    private void stream(HttpExchange ex, String file, List<String> variants, List<String> languages, int count)
            throws IOException {
        Matcher f = FILE.matcher(file);
        long last = count < 0 ? Instant.now().toEpochMilli() * 1000L / media.segmentUs() - 1 : count - 1;
        long oldest = count < 0 ? last - 2L * liveWindow : 0;
        if (!f.matches()) {
            notFound(ex);
        } else if (f.group(0).equals("master.m3u8")) {
            playlist(ex, Media.masterPlaylist(variants, languages));
        } else if (f.group(3) != null) {
            long n = Long.parseLong(f.group(4));
            boolean known = variants.contains(f.group(3)) || languages.indexOf(f.group(3)) > 0;
            if (!known || n > last || n < oldest) {
                notFound(ex);
            } else {
                segment(ex, media.segment(n));
            }
        } else {
            String name = f.group(1) != null ? f.group(1) : f.group(2);
            if (f.group(1) != null ? !variants.contains(name) : languages.indexOf(name) <= 0) {
                notFound(ex);
            } else {
                playlist(ex, count < 0 ? media.livePlaylist(last, liveWindow, name + "-") : media.vodPlaylist(count, name + "-"));
            }
        }
    }

    private void playlist(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    private void segment(HttpExchange ex, byte[] bytes) throws IOException {
        send(ex, 200, "audio/aac", bytes);
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** Sends bytes, honouring a single "Range: bytes=a-b" (b optional). */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        int from = 0, to = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only one "bytes=a-b" range is honoured, and only on a 200 reply. A suffix range such as
        // "bytes=-500", or a list of ranges, does not match, and the whole body goes out with 200.
        // HTTP defines both forms, though a server may ignore Range.
        if (code == 200 && range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0]);
            if (!r[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(r[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        int length = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, length);
        }
        ex.close();
    }

    /** The query's and the url-encoded form body's parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        decode(read(ex.getRequestBody()), p);
        return p;
    }

    private static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The images the data names ("/images/..."): only those are served. */
    private void collectImages(Object node) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                collectImages(o.get(it.next()));
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                collectImages(a.get(i));
            }
        } else if (node instanceof String && ((String) node).startsWith("/images/")) {
            images.add((String) node);
        }
    }
}
