package de.melrivia.compass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stub.WeatherStub;

/** Startet den Wetter-Stand-in auf kleinen Testdaten: "Nassau" (50/0) mit Regen in 15-30
 *  Minuten, "Trockenau" (10/0) trocken; dazu die uebergebenen Kalender (Name, Inhalt). */
final class TestStub {
    /**
     * Format arguments in order: place name, whole-number latitude, and a comma list of
     * quarter-hour precipitation. All other sections are the same for every place.
     */
    private static final String PLACE = "{\"name\":\"%s\",\"country\":\"Testland\",\"latitude\":%d,"
            + "\"longitude\":0,\"current\":{\"temperature_2m\":10,\"apparent_temperature\":8,"
            + "\"relative_humidity_2m\":70,\"wind_speed_10m\":12,\"weather_code\":61,\"is_day\":1},"
            + "\"hourly\":{\"temperature_2m\":[1,2,3,4,5,6,7,8],\"weather_code\":[0,0,0,0,0,0,0,0],"
            + "\"is_day\":[1,1,1,1,1,1,1,1]},\"daily\":{\"temperature_2m_max\":[15],"
            + "\"temperature_2m_min\":[5],\"sunrise\":[-60],\"sunset\":[60],\"uv_index_max\":[3],"
            + "\"precipitation_sum\":[1]},\"minutely_15\":{\"precipitation\":[%s]}}";

    static WeatherStub start(Context ctx, File dir, String... calendars) throws Exception {
        write(dir, "places.json", "[" + String.format(PLACE, "Nassau", 50, "0,0,0.5,1")
                + "," + String.format(PLACE, "Trockenau", 10, "0,0,0,0") + "]");
        // Arguments come in name/content pairs; a trailing name without content is ignored.
        for (int i = 0; i + 1 < calendars.length; i += 2) write(dir, calendars[i], calendars[i + 1]);
        WeatherStub stub = new WeatherStub(dir);
        ctx.getSharedPreferences("compass_widget", Context.MODE_PRIVATE).edit().putString("api_base", stub.base()).commit();
        return stub;
    }

    private static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Wartet auf Hintergrund-Threads und laesst dabei den Main-Looper laufen. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s). Each round idles the main looper so
        // results posted from background threads get applied.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never came true within the limit.
        assertTrue(done.getAsBoolean());
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppWidgetManager.class));
    }

    /** Legt ein Widget an wie der Host und wartet, bis es gezeichnet ist. */
    static int newWidget() throws Exception {
        int id = widgets().createWidget(CompassWidget.class, R.layout.widget_compass);
        // The art drawable stays null until the widget's first rendering reaches the host view.
        waitFor(() -> art(id) != null);
        return id;
    }

    static BitmapDrawable art(int id) {
        // The casts throw if the widget_art view is not an ImageView or does not show a bitmap.
        return (BitmapDrawable) ((ImageView) widgets().getViewFor(id).findViewById(R.id.widget_art)).getDrawable();
    }

    static int artHeight(int id) {
        return art(id).getBitmap().getHeight();
    }
}
