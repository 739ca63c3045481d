/*
 * Draws the home-screen widget and serves weather and calendar data to the rest of the app. For
 * each widget id, render builds a model from that widget's preferences (prefix plus id) and, when
 * a location is set, from a forecast fetched over HTTP. WidgetArt turns the model into a bitmap,
 * and render attaches the event list to CompassWidgetService and the click intents for rows and
 * the settings button. onUpdate runs this on a worker thread under goAsync. The forecast fetch,
 * the HTTP helper and the iCalendar parsing are also used by RainAlert and the event list. All
 * state lives in the PREFS file, and nothing is cached between renders.
 */
package de.melrivia.compass;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Das Compass-Widget: Wetter-Grafik (WidgetArt), Event-Liste und Einstellungs-Knopf. */
public class CompassWidget extends AppWidgetProvider {

    /**
     * Name of the one preferences file shared by the widget, the settings screen and RainAlert.
     * Per-widget keys are a prefix followed by the widget id, while global keys such as api_base,
     * rain_notify and rain_now carry no id.
     */
    static final String PREFS = "compass_widget";

    /** Die zehn Grafik-Teile: Einstellungs-Praefix, "0" = ausgeblendet. */
    static final String[] FLAGS = { "feels_", "wdesc_", "hl_", "hum_", "wind_", "uv_", "precip_",
            "sun_", "hourly_", "rain_" };

    /**
     * Labels are indexed by the class that wxClass returns (0..6), so their order must match that
     * mapping; COND_EN follows the same order.
     */
    private static final String[] COND_DE = { "Klar", "Teils bewölkt", "Bewölkt", "Nebel",
            "Regen", "Schnee", "Gewitter" };
    private static final String[] COND_EN = { "Clear", "Partly cloudy", "Cloudy", "Fog",
            "Rain", "Snow", "Thunderstorm" };

    @Override
    public void onUpdate(final Context ctx, final AppWidgetManager awm, final int[] ids) {
        // goAsync keeps the broadcast alive after onUpdate returns, so the thread can do network
        // I/O; the finally makes sure finish runs once even if a render throws.
        final PendingResult pr = goAsync();
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Widgets are drawn one after another, so a slow forecast for one delays the rest,
                // and an unchecked exception ends the loop for the remaining ids.
                for (int id : ids) render(ctx, awm, id);
            } finally {
                // Ohne zugestellten Broadcast (onReceive direkt gerufen) gibt es kein PendingResult.
                if (pr != null) pr.finish();
            }
        }}).start();
    }

    /** Zeichnet alle Widgets sofort neu (nicht auf dem Main-Thread aufrufen). */
    static void renderAll(Context ctx) {
        // Runs render synchronously for every id of this provider, so the caller waits for all
        // forecast fetches.
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        for (int id : awm.getAppWidgetIds(new ComponentName(ctx, CompassWidget.class))) {
            render(ctx, awm, id);
        }
    }

    /** Bittet ohne zu blockieren um neues Zeichnen aller Widgets (APPWIDGET_UPDATE). */
    static void requestRefreshAll(Context ctx) {
        // Goes through a broadcast instead of calling render, so the work lands on onUpdate's
        // background thread; the explicit component limits delivery to this provider.
        int[] ids = AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(new ComponentName(ctx, CompassWidget.class));
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, ctx,
                CompassWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    static void render(Context ctx, AppWidgetManager awm, int id) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_compass);
        // The minimum width from the widget options is in dp, and multiplying by density gives
        // pixels, e.g. 250 dp at density 2.0 gives 500 px; the height argument passed to
        // WidgetArt.render is 0.
        float d = ctx.getResources().getDisplayMetrics().density;
        int w = Math.round(d * awm.getAppWidgetOptions(id)
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        rv.setImageViewBitmap(R.id.widget_art, WidgetArt.render(ctx, w, 0, model(ctx, id)));

        // Eindeutige Daten je Widget, sonst teilen sich alle Widgets eine Liste.
        Intent svc = new Intent(ctx, CompassWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Intent equality ignores extras but compares data, so encoding the whole intent, extras
        // included, into its data URI makes each widget's service intent distinct.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.ev_list, svc);
        // ev_empty is shown instead of the list while the adapter has no rows.
        rv.setEmptyView(R.id.ev_list, R.id.ev_empty);
        // Veraenderbar, damit die Link-URL jeder Zeile ankommt.
        rv.setPendingIntentTemplate(R.id.ev_list, PendingIntent.getActivity(ctx, id,
                new Intent(ctx, EventClickActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        // Using the widget id as the request code gives each widget its own PendingIntent, so
        // FLAG_UPDATE_CURRENT for one widget does not overwrite another widget's id extra.
        Intent cfg = new Intent(ctx, CompassWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        rv.setOnClickPendingIntent(R.id.widget_settings, PendingIntent.getActivity(ctx, id, cfg,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        awm.updateAppWidget(id, rv);
        // Makes the list factory reload on every render, so calendar rows refresh at the same pace
        // as the artwork.
        awm.notifyAppWidgetViewDataChanged(id, R.id.ev_list);
    }

    /** Das Modell eines Widgets; ohne Ort oder bei Fehlern bleiben die Vorgaben stehen. */
    static WidgetArt.Model model(Context ctx, int id) {
        // Colour, size and toggles are applied before any network access, so they take effect even
        // without a location or connection.
        WidgetArt.Model m = new WidgetArt.Model();
        m.colorMain = mainColor(get(ctx, "color_", id));
        m.textScale = textScale(ctx, id);
        m.city = get(ctx, "city_", id);
        boolean[] on = new boolean[FLAGS.length];
        // A part counts as on unless it is stored exactly as "0", so a new widget with no keys
        // shows every part.
        for (int i = 0; i < FLAGS.length; i++) on[i] = !"0".equals(get(ctx, FLAGS[i], id));
        m.showFeels = on[0]; m.showCond = on[1]; m.showHiLo = on[2]; m.wantHum = on[3];
        m.wantWind = on[4]; m.wantUv = on[5]; m.wantPrecip = on[6]; m.wantSun = on[7];
        m.wantHourly = on[8]; m.wantRain = on[9];
        String lat = get(ctx, "lat_", id), lon = get(ctx, "lon_", id);
        // lat and lon are the strings saved by the settings screen and go unchanged into the query
        // URL.
        if (lat.isEmpty() || lon.isEmpty()) return m;
        try {
            // Any fetch or parse failure is only logged; fill writes fields in order, so a key
            // missing late in the JSON leaves the earlier fields set.
            fill(m, fetchForecast(ctx, lat, lon), System.currentTimeMillis());
        } catch (Exception e) {
            Log.d("CompassWidget", "forecast failed: " + e);
        }
        return m;
    }

    /**
     * Reads the current, daily and hourly blocks; the getX calls throw on missing keys, which
     * model catches, and index 0 of each daily array is taken as the first forecast day.
     */
    private static void fill(WidgetArt.Model m, JSONObject f, long now) throws Exception {
        boolean de = WidgetArt.isGermanLocale();
        JSONObject cur = f.getJSONObject("current");
        m.wxCode = cur.getInt("weather_code");
        m.isDay = cur.optInt("is_day", 1) == 1;
        m.temp = deg(cur.getDouble("temperature_2m"));
        m.feels = (de ? "Gefühlt " : "Feels like ") + deg(cur.getDouble("apparent_temperature"));
        int cls = wxClass(m.wxCode);
        // Unknown codes (class -1) give an empty condition text instead of an array index error.
        m.cond = cls < 0 ? "" : (de ? COND_DE : COND_EN)[cls];
        // Values are rounded to whole numbers, e.g. a humidity of 67.6 becomes "68%".
        m.humVal = Math.round(cur.getDouble("relative_humidity_2m")) + "%";
        m.windVal = Math.round(cur.getDouble("wind_speed_10m")) + " km/h";

        JSONObject day = f.getJSONObject("daily");
        m.hiLo = "↑" + deg(day.getJSONArray("temperature_2m_max").getDouble(0))
                + "  ↓" + deg(day.getJSONArray("temperature_2m_min").getDouble(0));
        m.uvVal = String.valueOf(Math.round(day.getJSONArray("uv_index_max").getDouble(0)));
        // The default locale decides the decimal separator, e.g. 1.26 gives "1.3 mm" under en-US
        // and "1,3 mm" under de-DE.
        m.precipVal = String.format(Locale.getDefault(), "%.1f mm",
                day.getJSONArray("precipitation_sum").getDouble(0));
        m.nowMs = now;
        // With timeformat=unixtime the API times are seconds, hence the factor 1000 to get
        // milliseconds.
        m.sunriseMs = day.getJSONArray("sunrise").getLong(0) * 1000;
        m.sunsetMs = day.getJSONArray("sunset").getLong(0) * 1000;
        m.sunriseStr = hhmm(m.sunriseMs);
        m.sunsetStr = hhmm(m.sunsetMs);

        // Die naechsten sechs vollen Stunden.
        JSONObject hr = f.getJSONObject("hourly");
        JSONArray t = hr.getJSONArray("time");
        List<WidgetArt.HourSlot> slots = new ArrayList<>();
        // Hours at or before now are skipped and the loop stops after six, e.g. at 14:20 the slots
        // are 15:00 through 20:00.
        for (int i = 0; i < t.length() && slots.size() < 6; i++) {
            if (t.getLong(i) * 1000 <= now) continue;
            WidgetArt.HourSlot s = new WidgetArt.HourSlot();
            s.label = hhmm(t.getLong(i) * 1000);
            // The other hourly arrays are read at the same index i, so they must be at least as
            // long as time.
            s.code = hr.getJSONArray("weather_code").getInt(i);
            s.day = hr.getJSONArray("is_day").getInt(i) == 1;
            s.temp = deg(hr.getJSONArray("temperature_2m").getDouble(i));
            slots.add(s);
        }
        m.hours = slots.toArray(new WidgetArt.HourSlot[0]);

        // Uses the same rule as the notification; -1 means no rain within the hour and turns the
        // warning off.
        int mins = RainAlert.minutesToRain(f, now);
        m.rainText = RainAlert.rainText(mins, de);
        m.rainWarn = mins >= 0;
    }

    /** Vorhersage am Ort, wie Widget und Regenalarm sie brauchen. */
    static JSONObject fetchForecast(Context ctx, String lat, String lon) throws Exception {
        return new JSONObject(httpGet(apiUrl(ctx, "api.open-meteo.com", "/v1/forecast?latitude="
                + lat + "&longitude=" + lon
                + "&current=temperature_2m,apparent_temperature,relative_humidity_2m,"
                + "wind_speed_10m,weather_code,is_day"
                + "&hourly=temperature_2m,weather_code,is_day"
                + "&daily=temperature_2m_max,temperature_2m_min,sunrise,sunset,uv_index_max,"
                + "precipitation_sum"
                + "&minutely_15=precipitation&timeformat=unixtime&timezone=auto&forecast_days=2")));
    }

    /** Adresse beim Wetterdienst; api_base ersetzt dessen Hosts (z. B. fuer den Stand-in). */
    static String apiUrl(Context ctx, String host, String path) {
        String base = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("api_base", "");
        // A non-empty api_base replaces scheme and host and is prefixed to the path verbatim;
        // since every path starts with a slash, a base ending in one yields a double slash.
        return (base.isEmpty() ? "https://" + host : base) + path;
    }

    /**
     * Blocking GET with a 10 s connect timeout and a 15 s read timeout; the body is decoded as
     * UTF-8 whatever charset the response declares.
     */
    static String httpGet(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        try {
            // Integer division groups statuses by their first digit, e.g. 201/100 = 2 passes,
            // while 304/100 = 3 throws an IOException with the code.
            if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // disconnect runs on success and on failure alike.
            c.disconnect();
        }
    }

    // ---- Kalender (iCalendar) ------------------------------------------------------------

    /** Die naechsten max Termine: {Titel, Wann, yyyy-MM-dd}. Fehler werfen, die Liste bleibt. */
    static String[][] fetchTerminoEvents(String url, int max) throws IOException {
        // The limit is clamped to the list size, e.g. max 5 with 3 upcoming events returns 3 rows,
        // and max 0 returns an empty array.
        List<String[]> ev = upcomingEvents(httpGet(url), System.currentTimeMillis());
        return ev.subList(0, Math.min(max, ev.size())).toArray(new String[0][]);
    }

    /** Der naechste Termin: {Titel, Wann}, null wenn keiner kommt. */
    static String[] fetchNextEvent(String url) throws IOException {
        // Returns a new two-element array without the date column.
        List<String[]> ev = upcomingEvents(httpGet(url), System.currentTimeMillis());
        return ev.isEmpty() ? null : new String[]{ ev.get(0)[0], ev.get(0)[1] };
    }

    /** Kommende VEVENTs, der frueheste zuerst; ganztaegige gelten bis Tagesende. */
    static List<String[]> upcomingEvents(String ics, final long now) {
        final List<Object[]> found = new ArrayList<>();   // {Start, ganztaegig, Titel}
        String title = "", params = null, value = null;
        // First unfolds continuation lines, where a line break followed by a space or tab joins
        // the previous line as iCalendar folding defines, then splits on LF or CRLF.
        for (String line : ics.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            int colon = line.indexOf(':');
            // Each VEVENT resets the title and the start value, so an event without DTSTART is
            // dropped at END:VEVENT instead of reusing the previous event's start.
            if (line.equals("BEGIN:VEVENT")) { title = ""; value = null; }
            else if (line.startsWith("SUMMARY") && colon > 0) {
                // Everything after the first colon is the text, so SUMMARY lines with parameters
                // work too; only escaped commas and semicolons are unescaped.
                title = line.substring(colon + 1).replace("\\,", ",").replace("\\;", ";");
            } else if (line.startsWith("DTSTART") && colon > 0) {
                // The characters between DTSTART and the colon are the parameters, e.g.
                // ";VALUE=DATE", or an empty string for a plain DTSTART.
                params = line.substring(7, colon);
                value = line.substring(colon + 1).trim();
            } else if (line.equals("END:VEVENT") && value != null) {
                try {
                    // An 8-character value is a date without a time; such an event stays upcoming
                    // until 24 hours after its midnight start, i.e. for the whole of its day.
                    boolean allDay = value.length() == 8;
                    long start = parseStart(params, value);
                    if ((allDay ? start + 86400000L : start) > now) {
                        found.add(new Object[]{ start, allDay, title });
                    }
                } catch (ParseException e) { /* Termin ueberspringen */ }
            }
        }
        // Sorts by start in milliseconds, earliest first; Collections.sort is stable, so equal
        // starts keep their order in the file.
        Collections.sort(found, new Comparator<Object[]>() {
            @Override public int compare(Object[] a, Object[] b) {
                return Long.compare((Long) a[0], (Long) b[0]);
            }
        });
        List<String[]> out = new ArrayList<>();
        for (Object[] e : found) {
            Date d = new Date((Long) e[0]);
            // All-day events show only the date, and timed events show the date and a short time,
            // both in the device's locale and time zone.
            String when = (Boolean) e[1]
                    ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(d)
                    : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(d);
            // The third column is a locale-independent yyyy-MM-dd key of the start in device time.
            out.add(new String[]{ (String) e[2], when,
                    new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(d) });
        }
        return out;
    }

    /** DTSTART: UTC (…Z), mit TZID, ohne Zone (Geraetezeit) oder als Datum (VALUE=DATE). */
    static long parseStart(String params, String v) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(
                v.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.ROOT);
        int tz = params.indexOf("TZID=");
        if (v.endsWith("Z")) f.setTimeZone(TimeZone.getTimeZone("UTC"));
        else if (tz >= 0) f.setTimeZone(TimeZone.getTimeZone(
                params.substring(tz + 5).split(";")[0].replace("\"", "")));
        return f.parse(v).getTime();
    }

    // ---- Einstellungen und Darstellung -----------------------------------------------------

    /** Einstellung eines Widgets (Praefix + Id), "" wenn nicht gesetzt. */
    static String get(Context ctx, String prefix, int id) {
        // Every per-widget setting is read here, e.g. prefix city_ and id 42 read key city_42.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(prefix + id, "");
    }

    /** Textfarbe aus "#RRGGBB", weiss wenn leer oder unlesbar. */
    static int mainColor(String hex) {
        // Catching Exception covers both the empty string and malformed values, and both give
        // white.
        try { return Color.parseColor(hex); } catch (Exception e) { return Color.WHITE; }
    }

    static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte, e.g. 0xFFFFFFFF with alpha 0x80 gives 0x80FFFFFF; only the low
        // 8 bits of alpha survive the shift.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** Textgroesse aus size_: s kleiner, m oder leer normal, l groesser. */
    static float textScale(Context ctx, int id) {
        String s = get(ctx, "size_", id);
        return "s".equals(s) ? 0.85f : "l".equals(s) ? 1.2f : 1f;
    }

    /**
     * Maps the wxClass classes to drawables; only clear sky has a separate night icon, and unknown
     * codes get ic_wx_na.
     */
    static int weatherIcon(int code, boolean isDay) {
        switch (wxClass(code)) {
            case 0: return isDay ? R.drawable.ic_wx_clear_day : R.drawable.ic_wx_clear_night;
            case 1: return R.drawable.ic_wx_partly;
            case 2: return R.drawable.ic_wx_cloudy;
            case 3: return R.drawable.ic_wx_fog;
            case 4: return R.drawable.ic_wx_rain;
            case 5: return R.drawable.ic_wx_snow;
            case 6: return R.drawable.ic_wx_thunder;
            default: return R.drawable.ic_wx_na;
        }
    }

    /** WMO-Code als Klasse: 0 klar, 1 teils, 2 bewoelkt, 3 Nebel, 4 Regen (auch Niesel und
     *  Schauer), 5 Schnee, 6 Gewitter; -1 unbekannt. */
    private static int wxClass(int c) {
        // Examples: code 61 lies in 51..67 and gives 4, 73 gives 5, and 100 gives -1.
        if (c == 0 || c == 1) return 0;
        if (c == 2) return 1;
        if (c == 3) return 2;
        if (c == 45 || c == 48) return 3;
        if ((c >= 51 && c <= 67) || (c >= 80 && c <= 82)) return 4;
        if ((c >= 71 && c <= 77) || c == 85 || c == 86) return 5;
        if (c >= 95 && c <= 99) return 6;
        return -1;
    }

    /**
     * Math.round rounds half up, e.g. 2.5 gives "3°" and -2.5 gives "-2°".
     */
    private static String deg(double v) { return Math.round(v) + "°"; }

    private static String hhmm(long ms) {
        // Formats in the device's default time zone, not the forecast location's, with a new
        // formatter on every call.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ms));
    }
}
