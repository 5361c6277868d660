// Stand-in for the tours backend (https://www.sights-backend.example/api/1_0/: tour/all, sight/bbox,
// sight/single, fh_view_taxonomy.json) and for the Google Directions web service
// (https://maps.googleapis.com/maps/api/directions/json), neither of which is served here.
// One small local HTTP server (the JDK's com.sun.net.httpserver) answering from the data files in
// stubs/backend/ (tours.json, sights.json, taxonomy.json) and serving the placeholder files in
// stubs/backend/media/. "{{BASE}}" in the data is replaced per response with http://<host>:<port>.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves canned JSON over a loopback HTTP server. start loads sights, tours and taxonomy into
 * static maps once, and the JDK server's daemon threads then route requests: /api/1_0/ goes to
 * lookups over those maps, /maps/api/directions/ to a computed straight-line route, and /media/ to
 * files with byte-range support. The data is never fully parsed; a small bracket-and-quote scanner
 * slices it as raw text, so each sight or tour is stored and returned as its original JSON. Tests
 * steer the server through setFailing, which turns API answers into 500s, and through
 * holdMedia/releaseMedia, which park media handler threads on the heldMedia monitor until they are
 * released.
 */
public final class BackendServer {

    /** Data folder: system property fh.backend.dir, else stubs/backend found from the working directory upwards, else the classpath (/stubs/backend/). */
    public static final String DIR_PROPERTY = "fh.backend.dir";
    private static final String BASE_PLACEHOLDER = "{{BASE}}";

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile boolean failing;

    // Loaded at start: raw JSON text of each element.
    private static final Map<Integer, String> sightsById = new LinkedHashMap<>();
    private static final Map<Integer, double[]> sightPositions = new HashMap<>();
    private static final List<String> tours = new ArrayList<>();
    private static String taxonomy = "[]";
    private static File dataDir; // null when reading from the classpath

    private BackendServer() {
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and returns the bound port; if already running, returns its port. */
    public static synchronized int start(int port) {
        if (server != null) {
            return server.getAddress().getPort();
        }
        try {
            loadData();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/api/1_0/", BackendServer::handleApi);
            s.createContext("/maps/api/directions/", BackendServer::handleDirections);
            s.createContext("/media/", BackendServer::handleMedia);
            s.createContext("/", ex -> send(ex, 404, "{\"error\":\"not found\"}"));
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            return s.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // Media files whose requests wait unanswered until released.
    private static final Set<String> heldMedia = new HashSet<>();

    /** Until releaseMedia, requests for this media file wait unanswered: a slow connection, for the tests. */
    public static void holdMedia(String name) {
        synchronized (heldMedia) {
            heldMedia.add(name);
        }
    }

    /** Answers the held media requests and holds no more. */
    public static void releaseMedia() {
        synchronized (heldMedia) {
            heldMedia.clear();
            heldMedia.notifyAll();
        }
    }

    /** While true, every /api/ request answers 500 with a JSON body (directions and media are unaffected). */
    public static void setFailing(boolean fail) {
        failing = fail;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("backend stand-in on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data

    private static void loadData() throws IOException {
        dataDir = findDataDir();
        sightsById.clear();
        sightPositions.clear();
        tours.clear();
        for (String sight : splitArray(readData("sights.json"))) {
            int id = Integer.parseInt(topLevelValue(sight, "id").trim());
            sightsById.put(id, sight);
            sightPositions.put(id, new double[]{
                Double.parseDouble(topLevelValue(sight, "lat").trim()),
                Double.parseDouble(topLevelValue(sight, "lng").trim())});
        }
        tours.addAll(splitArray(readData("tours.json")));
        taxonomy = readData("taxonomy.json").trim();
    }

    private static File findDataDir() {
        String prop = System.getProperty(DIR_PROPERTY);
        if (prop != null && !prop.isEmpty()) {
            return new File(prop);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, "stubs/backend");
            if (new File(candidate, "tours.json").isFile()) {
                return candidate;
            }
            dir = dir.getParentFile();
        }
        return null;
    }

    private static String readData(String name) throws IOException {
        byte[] bytes = readFile(name);
        if (bytes == null) {
            throw new IOException("missing data file " + name);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A file under the data folder (or the classpath), or null. */
    private static byte[] readFile(String relative) throws IOException {
        if (dataDir != null) {
            File f = new File(dataDir, relative);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        try (InputStream in = BackendServer.class.getResourceAsStream("/stubs/backend/" + relative)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------- tiny JSON scanning

    /** End index (exclusive) of the JSON value starting at index i (object, array, string or scalar). */
    private static int valueEnd(String s, int i) {
        char c = s.charAt(i);
        if (c == '"') {
            int j = i + 1;
            while (s.charAt(j) != '"') {
                j += s.charAt(j) == '\\' ? 2 : 1;
            }
            return j + 1;
        }
        if (c == '{' || c == '[') {
            int depth = 0;
            for (int j = i; j < s.length(); j++) {
                char d = s.charAt(j);
                if (d == '"') {
                    j = valueEnd(s, j) - 1;
                } else if (d == '{' || d == '[') {
                    depth++;
                } else if (d == '}' || d == ']') {
                    if (--depth == 0) {
                        return j + 1;
                    }
                }
            }
            throw new IllegalArgumentException("unbalanced JSON");
        }
        int j = i;
        while (j < s.length() && ",}] \t\r\n".indexOf(s.charAt(j)) < 0) {
            j++;
        }
        return j;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** The top-level elements of a JSON array, as raw text. */
    private static List<String> splitArray(String json) {
        List<String> out = new ArrayList<>();
        int i = skipSpace(json, 0);
        if (json.charAt(i) != '[') {
            throw new IllegalArgumentException("not a JSON array");
        }
        i = skipSpace(json, i + 1);
        while (json.charAt(i) != ']') {
            int end = valueEnd(json, i);
            out.add(json.substring(i, end));
            i = skipSpace(json, end);
            if (json.charAt(i) == ',') {
                i = skipSpace(json, i + 1);
            }
        }
        return out;
    }

    /** {start, end} of the raw value of a top-level key of a JSON object, or null. */
    private static int[] topLevelRange(String obj, String key) {
        int i = skipSpace(obj, 0) + 1; // past '{'
        while (true) {
            i = skipSpace(obj, i);
            if (i >= obj.length() || obj.charAt(i) == '}') {
                return null;
            }
            int keyEnd = valueEnd(obj, i);
            String name = obj.substring(i + 1, keyEnd - 1);
            int v = skipSpace(obj, skipSpace(obj, keyEnd) + 1); // past ':'
            int vEnd = valueEnd(obj, v);
            if (name.equals(key)) {
                return new int[]{v, vEnd};
            }
            i = skipSpace(obj, vEnd);
            if (i < obj.length() && obj.charAt(i) == ',') {
                i++;
            }
        }
    }

    private static String topLevelValue(String obj, String key) {
        int[] r = topLevelRange(obj, key);
        return r == null ? null : obj.substring(r[0], r[1]);
    }

    // ---------------------------------------------------------------- /api/1_0/

    private static void handleApi(HttpExchange ex) throws IOException {
        if (!isGet(ex)) {
            return;
        }
        if (failing) {
            send(ex, 500, "{\"error\":\"internal server error\",\"message\":\"the backend stand-in is set to fail\"}");
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/api/1_0/".length());
        Map<String, String> q = query(ex);
        switch (path) {
            case "tour/all":
                sendData(ex, 200, toursJson(!"false".equalsIgnoreCase(q.get("sights"))));
                return;
            case "sight/bbox":
                bbox(ex, q.get("bounds"));
                return;
            case "sight/single":
                single(ex, q.get("id"));
                return;
            case "fh_view_taxonomy.json":
                sendData(ex, 200, taxonomy);
                return;
            default:
                send(ex, 404, "{\"error\":\"unknown endpoint\",\"path\":\"" + path.replace("\"", "") + "\"}");
        }
    }

    /** Each tour's "sights": [ids] in tours.json becomes the array of those sight objects (or is dropped for sights=false). */
    private static String toursJson(boolean withSights) {
        StringBuilder sb = new StringBuilder("[");
        for (int t = 0; t < tours.size(); t++) {
            String tour = tours.get(t);
            int[] r = topLevelRange(tour, "sights");
            if (r != null) {
                String ids = tour.substring(r[0] + 1, r[1] - 1).trim();
                if (withSights) {
                    StringBuilder arr = new StringBuilder("[");
                    if (!ids.isEmpty()) {
                        for (String id : ids.split(",")) {
                            String sight = sightsById.get(Integer.parseInt(id.trim()));
                            if (sight != null) {
                                arr.append(arr.length() > 1 ? "," : "").append(sight);
                            }
                        }
                    }
                    tour = tour.substring(0, r[0]) + arr.append(']') + tour.substring(r[1]);
                } else {
                    int keyStart = tour.lastIndexOf("\"sights\"", r[0]);
                    int comma = tour.lastIndexOf(',', keyStart);
                    tour = tour.substring(0, comma) + tour.substring(r[1]);
                }
            }
            sb.append(t > 0 ? ",\n" : "\n").append(tour);
        }
        return sb.append("\n]").toString();
    }

    private static void bbox(HttpExchange ex, String bounds) throws IOException {
        double[] b = parseNumbers(bounds, 4);
        if (b == null) {
            send(ex, 400, "{\"error\":\"bounds must be swLng,swLat,neLng,neLat\"}");
            return;
        }
        double swLng = b[0], swLat = b[1], neLng = b[2], neLat = b[3];
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<Integer, String> e : sightsById.entrySet()) {
            double[] p = sightPositions.get(e.getKey());
            boolean latIn = p[0] >= swLat && p[0] <= neLat;
            // A box crossing the antimeridian has swLng > neLng.
            boolean lngIn = swLng <= neLng ? (p[1] >= swLng && p[1] <= neLng) : (p[1] >= swLng || p[1] <= neLng);
            if (latIn && lngIn) {
                sb.append(sb.length() > 1 ? ",\n" : "\n").append(e.getValue());
            }
        }
        sendData(ex, 200, sb.append(sb.length() > 1 ? "\n]" : "]").toString());
    }

    private static void single(HttpExchange ex, String idText) throws IOException {
        int id;
        try {
            id = Integer.parseInt(idText == null ? "" : idText.trim());
        } catch (NumberFormatException e) {
            send(ex, 400, "{\"error\":\"id must be an integer\"}");
            return;
        }
        String sight = sightsById.get(id);
        if (sight == null) {
            send(ex, 404, "{\"error\":\"sight not found\",\"id\":" + id + "}");
        } else {
            sendData(ex, 200, sight);
        }
    }

    // ---------------------------------------------------------------- directions

    private static void handleDirections(HttpExchange ex) throws IOException {
        // No API key is read here, and requests without one still get routes; Google's Directions
        // service answers REQUEST_DENIED when the key parameter is missing.
        if (!isGet(ex)) {
            return;
        }
        if (!ex.getRequestURI().getPath().equals("/maps/api/directions/json")) {
            send(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        Map<String, String> q = query(ex);
        // Only "lat,lng" pairs are accepted, so an address or "place_id:" origin gives
        // INVALID_REQUEST here; Google's service geocodes those forms instead.
        double[] origin = parseNumbers(q.get("origin"), 2);
        double[] destination = parseNumbers(q.get("destination"), 2);
        String mode = q.getOrDefault("mode", "driving").toLowerCase(Locale.ROOT);
        List<double[]> points = new ArrayList<>();
        boolean valid = origin != null && destination != null && validLatLng(origin) && validLatLng(destination)
            && (mode.equals("walking") || mode.equals("bicycling") || mode.equals("driving") || mode.equals("transit"));
        if (valid) {
            points.add(origin);
            String waypoints = q.get("waypoints");
            if (waypoints != null && !waypoints.isEmpty()) {
                for (String w : waypoints.split("\\|")) {
                    w = w.trim();
                    // The optimize: flag is dropped and waypoints keep their given order, unlike
                    // Google, which may reorder them and report the new order in waypoint_order.
                    // Here waypoint_order is always an empty array.
                    if (w.startsWith("optimize:")) {
                        continue;
                    }
                    if (w.startsWith("via:")) {
                        w = w.substring(4);
                    }
                    double[] p = parseNumbers(w, 2);
                    if (p == null || !validLatLng(p)) {
                        valid = false;
                        break;
                    }
                    points.add(p);
                }
            }
            points.add(destination);
        }
        if (!valid) {
            send(ex, 200, "{\"status\":\"INVALID_REQUEST\",\"error_message\":\"Invalid request. Missing or invalid 'origin', 'destination', 'waypoints' or 'mode' parameter.\",\"routes\":[]}");
            return;
        }
        // The route is a straight polyline through origin, waypoints and destination, ignoring
        // roads and mode. Its bounds are the min/max of those points, so a route crossing the
        // antimeridian gets a box spanning almost all longitudes.
        double n = -90, s = 90, e = -180, w = 180;
        for (double[] p : points) {
            n = Math.max(n, p[0]);
            s = Math.min(s, p[0]);
            e = Math.max(e, p[1]);
            w = Math.min(w, p[1]);
        }
        // legs and geocoded_waypoints are always empty, so there is no distance, duration or step
        // data. Google's service returns one leg per segment, carrying distance and duration.
        String json = "{\"status\":\"OK\",\"geocoded_waypoints\":[],\"routes\":[{"
            + "\"summary\":\"straight line\","
            + "\"bounds\":{\"northeast\":{\"lat\":" + n + ",\"lng\":" + e + "},\"southwest\":{\"lat\":" + s + ",\"lng\":" + w + "}},"
            + "\"overview_polyline\":{\"points\":\"" + jsonEscape(encodePolyline(points)) + "\"},"
            + "\"legs\":[],\"warnings\":[],\"waypoint_order\":[]}]}";
        send(ex, 200, json);
    }

    private static boolean validLatLng(double[] p) {
        return p[0] >= -90 && p[0] <= 90 && p[1] >= -180 && p[1] <= 180;
    }

    /** Google's encoded polyline: 1e-5 degree steps, deltas, zig-zag sign, 5-bit chunks + 63. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - prevLat);
            encodeValue(sb, lng - prevLng);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        long u = v < 0 ? ~(v << 1) : (v << 1);
        while (u >= 0x20) {
            sb.append((char) ((0x20 | (u & 0x1f)) + 63));
            u >>= 5;
        }
        sb.append((char) (u + 63));
    }

    // ---------------------------------------------------------------- media

    private static void handleMedia(HttpExchange ex) throws IOException {
        if (!isGet(ex)) {
            return;
        }
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        synchronized (heldMedia) {
            while (heldMedia.contains(name)) {
                try {
                    heldMedia.wait();
                } catch (InterruptedException e) {
                    return; // the server stops
                }
            }
        }
        byte[] body = name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".") ? readFile("media/" + name) : null;
        if (body == null) {
            send(ex, 404, "{\"error\":\"no such media file\"}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int status = 200;
        int from = 0, to = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) {
                from = Math.max(0, body.length - Integer.parseInt(r[1]));
            } else {
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) {
                    to = Math.min(to, Integer.parseInt(r[1]));
                }
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        int length = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, length);
            }
        }
        ex.close();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isGet(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod();
        if ("GET".equals(m) || "HEAD".equals(m)) {
            return true;
        }
        ex.getResponseHeaders().set("Allow", "GET, HEAD");
        send(ex, 405, "{\"error\":\"method not allowed\"}");
        return false;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(k, v);
        }
        return out;
    }

    /** Exactly n comma-separated finite numbers, or null. */
    private static double[] parseNumbers(String text, int n) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",", -1);
        if (parts.length != n) {
            return null;
        }
        double[] out = new double[n];
        try {
            for (int i = 0; i < n; i++) {
                out[i] = Double.parseDouble(parts[i].trim());
                if (Double.isNaN(out[i]) || Double.isInfinite(out[i])) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Data JSON with {{BASE}} replaced by this server's address as the client reached it. */
    private static void sendData(HttpExchange ex, int status, String json) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        send(ex, status, json.replace(BASE_PLACEHOLDER, "http://" + host));
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
