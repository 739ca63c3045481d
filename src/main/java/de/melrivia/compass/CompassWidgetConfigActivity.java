/*
 * Settings screen for a single widget, opened with that widget's id. onCreate shows the stored
 * per-widget values; the swatch clicks and the location search then update the fields color, city,
 * lat and lon. save writes everything back under prefix plus id and asks every widget to redraw.
 * The result starts as cancelled and becomes OK only in save, which for a configuration activity
 * decides whether the host keeps a newly placed widget.
 */
package de.melrivia.compass;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.net.URLEncoder;

/** Einstellungen eines Widgets: Ort, Kalender, Farbe, Groesse, Grafik-Teile und Regenalarm. */
public class CompassWidgetConfigActivity extends Activity {

    /**
     * Swatches are saved as #RRGGBB, so their alpha is dropped when a colour is stored.
     */
    private static final int[] SWATCHES = { Color.WHITE, WidgetArt.GOLD, WidgetArt.GREEN, 0xFF202124 };

    /** Die Haken der Grafik-Teile, in der Reihenfolge von CompassWidget.FLAGS. */
    private static final int[] FLAG_VIEWS = { R.id.cb_feels, R.id.cb_wdesc, R.id.cb_hl, R.id.cb_hum,
            R.id.cb_wind, R.id.cb_uv, R.id.cb_precip, R.id.cb_sun, R.id.cb_hourly, R.id.cb_rain };

    private int widgetId;
    /**
     * Fields, because the search thread and the swatch clicks change them after onCreate; save
     * writes whatever they hold, including empty strings.
     */
    private String color, city, lat, lon;


    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Set first, so leaving by back or with an invalid id reports cancellation with the widget
        // id attached.
        setResult(RESULT_CANCELED, result());
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        setContentView(R.layout.widget_compass_config);

        // Aktuelle Einstellungen anzeigen.
        city = get("city_"); lat = get("lat_"); lon = get("lon_"); color = get("color_");
        text(R.id.selected_location).setText(city);
        text(R.id.termino_input).setText(get("termino_"));
        text(R.id.ics_input).setText(get("ics_"));
        text(R.id.color_label).setText(color);
        String size = get("size_");
        ((RadioGroup) findViewById(R.id.size_group)).check(
                "s".equals(size) ? R.id.size_s : "l".equals(size) ? R.id.size_l : R.id.size_m);
        // FLAG_VIEWS[i] pairs with CompassWidget.FLAGS[i], so both arrays must keep the same order
        // and length.
        for (int i = 0; i < FLAG_VIEWS.length; i++) {
            ((CheckBox) findViewById(FLAG_VIEWS[i])).setChecked(!"0".equals(get(CompassWidget.FLAGS[i])));
        }
        ((CheckBox) findViewById(R.id.cb_rainnotify)).setChecked(RainAlert.isEnabled(this));

        LinearLayout row = findViewById(R.id.color_row);
        // 40 dp squares, e.g. 80 px at density 2.0.
        int px = Math.round(40 * getResources().getDisplayMetrics().density);
        for (final int c : SWATCHES) {
            View v = new View(this);
            v.setBackgroundColor(c);
            v.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    // Keeps only the RGB bits as six uppercase hex digits after '#', the form
                    // mainColor later parses.
                    color = String.format("#%06X", c & 0xFFFFFF);
                    text(R.id.color_label).setText(color);
                }
            });
            row.addView(v, new LinearLayout.LayoutParams(px, px));
        }
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { search(text(R.id.city_input).getText().toString().trim()); }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { save(); }
        });
    }

    /** Sucht den Ort beim Wetterdienst (im Hintergrund) und merkt sich den ersten Treffer. */
    private void search(final String name) {
        // Looks up the place off the main thread and posts the label back via runOnUiThread; city,
        // lat and lon change only when a result is found.
        if (name.isEmpty()) return;
        new Thread(new Runnable() { @Override public void run() {
            String shown = WidgetArt.isGermanLocale() ? "Nicht gefunden" : "Not found";
            try {
                // count=1 asks for the best match only; a missing results array or an empty one
                // throws and leaves the Not found label.
                JSONObject p = new JSONObject(CompassWidget.httpGet(CompassWidget.apiUrl(
                        CompassWidgetConfigActivity.this, "geocoding-api.open-meteo.com",
                        "/v1/search?count=1&name=" + URLEncoder.encode(name, "UTF-8"))))
                        .getJSONArray("results").getJSONObject(0);
                city = p.getString("name");
                lat = String.valueOf(p.getDouble("latitude"));
                lon = String.valueOf(p.getDouble("longitude"));
                // optString gives an empty string when country is absent, so the label then ends
                // with ", ".
                shown = city + ", " + p.optString("country");
            } catch (Exception e) { /* kein Treffer oder Dienst nicht erreichbar */ }
            final String t = shown;
            runOnUiThread(new Runnable() { @Override public void run() {
                text(R.id.selected_location).setText(t);
            }});
        }}).start();
    }

    /**
     * Flags are stored as "1" or "0" and size as s, m or l; commit writes synchronously, so the
     * refresh broadcast that follows reads the new values.
     */
    private void save() {
        SharedPreferences.Editor e = getSharedPreferences(CompassWidget.PREFS, MODE_PRIVATE).edit();
        put(e, "termino_", text(R.id.termino_input).getText().toString().trim());
        put(e, "ics_", text(R.id.ics_input).getText().toString().trim());
        put(e, "color_", color);
        int size = ((RadioGroup) findViewById(R.id.size_group)).getCheckedRadioButtonId();
        put(e, "size_", size == R.id.size_s ? "s" : size == R.id.size_l ? "l" : "m");
        for (int i = 0; i < FLAG_VIEWS.length; i++) {
            put(e, CompassWidget.FLAGS[i], ((CheckBox) findViewById(FLAG_VIEWS[i])).isChecked() ? "1" : "0");
        }
        // The location fields are written as held, so a search that found nothing keeps the
        // earlier location.
        put(e, "city_", city); put(e, "lat_", lat); put(e, "lon_", lon);
        // rain_notify has no widget id: one switch for the whole app, shared by every widget's
        // settings screen.
        e.putString("rain_notify", ((CheckBox) findViewById(R.id.cb_rainnotify)).isChecked() ? "1" : "0");
        e.commit();
        CompassWidget.requestRefreshAll(this);
        setResult(RESULT_OK, result());
        finish();
    }

    private Intent result() {
        // Every result carries the widget id, whether cancelled or OK.
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    private String get(String prefix) { return CompassWidget.get(this, prefix, widgetId); }

    private void put(SharedPreferences.Editor e, String prefix, String v) {
        e.putString(prefix + widgetId, v);
    }

    private TextView text(int id) { return (TextView) findViewById(id); }
}
