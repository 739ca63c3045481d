/*
 * Stand-in for the weather service (Open-Meteo's forecast and place search) and for calendar
 * feeds, which cannot be reached here. An in-process HTTP server on 127.0.0.1 with a port chosen at
 * start, used by the tests and by the start (AppHost); the app reaches it through the api_base
 * setting. Every answer comes from its data folder:
 *   places.json  a list of places: name, country, latitude, longitude and the Open-Meteo sections
 *                current, hourly, daily, minutely_15 with their variables (arrays for all but
 *                current). Times are added at request time: the current moment, then hours, days
 *                and quarter hours from the one it falls in; daily sunrise and sunset are given in
 *                minutes from the request.
 *   NAME.ics     served as GET /NAME.ics.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class WeatherStub {
    private static final String[] SECTIONS = { "current", "hourly", "daily", "minutely_15" };
    private static final long[] STEPS = { 0, 3600, 86400, 900 };

    private final File data;
    private final HttpServer server;

    public WeatherStub(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to store as api_base. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String type = "application/json", body;
        int status = 200;
        try {
            File ics = new File(data, new File(path).getName());
            if (path.equals("/v1/search")) body = search(q);
            else if (path.equals("/v1/forecast")) body = forecast(q);
            else if (path.endsWith(".ics") && ics.isFile()) {
                body = new String(Files.readAllBytes(ics.toPath()), StandardCharsets.UTF_8);
                type = "text/calendar";
            } else { status = 404; body = "{\"error\":true,\"reason\":\"not found\"}"; }
        } catch (Exception e) {
            // Errors are answered with 400 and a bare JSON string; Open-Meteo sends an object with
            // error and reason.
            status = 400;
            body = JSONObject.quote(String.valueOf(e));
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private JSONArray places() throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(data, "places.json").toPath()),
                StandardCharsets.UTF_8));
    }

    private String search(Map<String, String> q) throws Exception {
        String name = q.getOrDefault("name", "").toLowerCase();
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        JSONArray all = places(), hits = new JSONArray();
        for (int i = 0; i < all.length() && hits.length() < count; i++) {
            JSONObject p = all.getJSONObject(i);
            if (!name.isEmpty() && p.getString("name").toLowerCase().startsWith(name)) {
                JSONObject hit = new JSONObject();
                for (String k : new String[]{ "name", "country", "latitude", "longitude" }) hit.put(k, p.get(k));
                hits.put(hit);
            }
        }
        return hits.length() == 0 ? "{}" : new JSONObject().put("results", hits).toString();
    }

    private String forecast(Map<String, String> q) throws Exception {
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        JSONArray all = places();
        JSONObject place = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            double d = Math.pow(p.getDouble("latitude") - lat, 2) + Math.pow(p.getDouble("longitude") - lon, 2);
            if (d < best) { best = d; place = p; }
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject out = new JSONObject().put("latitude", place.get("latitude"))
                .put("longitude", place.get("longitude")).put("utc_offset_seconds", 0);
        for (int s = 0; s < SECTIONS.length; s++) {
            String asked = q.get(SECTIONS[s]);
            JSONObject have = place.optJSONObject(SECTIONS[s]);
            if (asked == null || have == null) continue;
            JSONObject sec = new JSONObject();
            int n = 0;
            for (String var : asked.split(",")) {
                if (!have.has(var)) continue;
                Object v = have.get(var);
                if (var.equals("sunrise") || var.equals("sunset")) {
                    JSONArray min = (JSONArray) v, abs = new JSONArray();
                    for (int i = 0; i < min.length(); i++) abs.put(now + min.getLong(i) * 60);
                    v = abs;
                }
                if (v instanceof JSONArray) n = Math.max(n, ((JSONArray) v).length());
                sec.put(var, v);
            }
            // Times here are always Unix seconds, whatever timeformat asks; Open-Meteo gives ISO
            // 8601 strings unless timeformat=unixtime is requested.
            if (STEPS[s] == 0) sec.put("time", now);
            else {
                JSONArray time = new JSONArray();
                for (int i = 0; i < n; i++) time.put(now - now % STEPS[s] + i * STEPS[s]);
                sec.put("time", time);
            }
            out.put(SECTIONS[s], sec);
        }
        return out.toString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
