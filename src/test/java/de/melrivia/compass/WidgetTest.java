package de.melrivia.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.WeatherStub;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final long DAY = 86400000L;
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("compass_widget", Context.MODE_PRIVATE);
    /**
     * Taken once per test instance; the calendar events and the expected day link are both derived
     * from it.
     */
    private final long now = System.currentTimeMillis();
    private WeatherStub stub;

    @Before
    public void setUp() throws Exception {
        // Three events: one a day in the past (UTC time), an all-day one three local days ahead,
        // and one a day ahead whose escaped comma must come out unescaped. eventListRows expects
        // the past one to be dropped and the rest ordered "Bald, gleich", "Spaeter".
        stub = TestStub.start(app, dir.getRoot(), "cal.ics", "BEGIN:VCALENDAR\r\n"
                + event("Vorbei", "DTSTART:" + fmt("yyyyMMdd'T'HHmmss'Z'", now - DAY, "UTC"))
                + event("Spaeter", "DTSTART;VALUE=DATE:" + fmt("yyyyMMdd", now + 3 * DAY, null))
                + event("Bald\\, gleich", "DTSTART:" + fmt("yyyyMMdd'T'HHmmss'Z'", now + DAY, "UTC"))
                + "END:VCALENDAR\r\n");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static String event(String title, String start) {
        // Lines end in CRLF, as iCalendar content lines do.
        return "BEGIN:VEVENT\r\nSUMMARY:" + title + "\r\n" + start + "\r\nEND:VEVENT\r\n";
    }

    private static String fmt(String pattern, long ms, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        // A null zone keeps the default time zone, matching local DATE values.
        if (zone != null) f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date(ms));
    }

    /**
     * getDeclaredField only finds fields declared by c itself, so callers pass the declaring
     * class, e.g. AbsListView for mRemoteAdapter.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Mit Ort zeichnet das Widget die Vorhersage und bindet die Event-Liste an den Dienst. */
    @Test
    public void widgetWithPlaceRendersArtAndBindsList() throws Exception {
        int id = TestStub.newWidget();
        int bare = TestStub.artHeight(id);
        sp.edit().putString("lat_" + id, "50").putString("lon_" + id, "0").commit();
        // Ein Host wendet RemoteViews auf seinem Main-Thread an; nur so bindet die Liste ihren Adapter.
        TestStub.widgets().setAlwaysRecreateViewsDuringUpdate(true);
        // Redraws every widget; the stored Nassau coordinates make the art taller than the bare
        // first rendering.
        CompassWidget.renderAll(app);
        assertTrue(TestStub.artHeight(id) > bare);
        View v = TestStub.widgets().getViewFor(id);
        AbsListView list = v.findViewById(R.id.ev_list);
        assertSame(v.findViewById(R.id.ev_empty), list.getEmptyView());
        // setRemoteAdapter leaves a private RemoteViewsAdapter in the list, whose mIntent is the
        // service intent the host would bind.
        Object adapter = field(list, AbsListView.class, "mRemoteAdapter");
        Intent svc = (Intent) field(adapter, adapter.getClass(), "mIntent");
        assertEquals(CompassWidgetService.class.getName(), svc.getComponent().getClassName());
        // The -1 default makes a missing widget id fail instead of matching.
        assertEquals(id, svc.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Ort suchen (kein Treffer, dann einer), speichern; das Widget zeichnet damit neu. */
    @Test
    public void settingsScreenSearchesSavesAndRefreshes() throws Exception {
        // Started without a widget id, the settings screen finishes at once.
        assertTrue(Robolectric.buildActivity(CompassWidgetConfigActivity.class).setup().get().isFinishing());
        int id = TestStub.newWidget();
        int bare = TestStub.artHeight(id);
        Activity a = Robolectric.buildActivity(CompassWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        TextView place = a.findViewById(R.id.selected_location);
        for (String city : new String[]{ "Atlantis", "nass" }) {
            ((TextView) a.findViewById(R.id.city_input)).setText(city);
            a.findViewById(R.id.search_btn).performClick();
            String want = city.equals("nass") ? "Nassau, Testland" : "Not found";
            TestStub.waitFor(() -> want.contentEquals(place.getText()));
        }
        ((TextView) a.findViewById(R.id.termino_input)).setText(stub.base() + "/cal.ics");
        ((ViewGroup) a.findViewById(R.id.color_row)).getChildAt(1).performClick();
        // Colour row child 1 and size_l appear below as #FFC978 and "l"; unchecking hourly saves
        // "0".
        a.findViewById(R.id.size_l).performClick();
        ((CheckBox) a.findViewById(R.id.cb_hourly)).setChecked(false);
        a.findViewById(R.id.save_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(a.isFinishing());
        // Joins rain_notify and the per-widget values with '|' so one assert covers them all.
        StringBuilder saved = new StringBuilder(sp.getString("rain_notify", ""));
        for (String key : new String[]{ "city_", "lat_", "lon_", "color_", "size_", "hourly_", "feels_", "termino_" }) {
            saved.append('|').append(CompassWidget.get(app, key, id));
        }
        assertEquals("0|Nassau|50.0|0.0|#FFC978|l|0|1|" + stub.base() + "/cal.ics", saved.toString());
        // Saving redraws the widget asynchronously, so the test waits for the taller art.
        TestStub.waitFor(() -> TestStub.artHeight(id) > bare);
    }

    private RemoteViewsFactory factory(int id) {
        // Ids 7 and 8 need no real widget; the factory reads only the id's settings.
        // onDataSetChanged loads the events before getCount is read.
        RemoteViewsFactory f = Robolectric.setupService(CompassWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        f.onDataSetChanged();
        return f;
    }

    /** Eine Zeile, wie die Liste des Hosts sie anwendet. */
    private View row(RemoteViewsFactory f, int position) {
        RemoteViews rv = f.getViewAt(position);
        // Marks the row as a list child so applying it records the fill-in intent on the view, as
        // a host's list does.
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return rv.apply(app, null);
    }

    /** Die Fill-in-Intent, die ein Tipp auf die Zeile ans Template haengt. */
    private static Intent fillIn(View row) throws Exception {
        // The fill-in is kept as a tag under the framework's internal fillInIntent id; the tag
        // object's private mFillIntent holds the intent.
        Object response = row.getTag(Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null));
        return (Intent) field(response, response.getClass(), "mFillIntent");
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.ev_title)).getText().toString();
    }

    /** Termino zeigt die kommenden Termine mit Tages-Link, .ics nur den naechsten ohne Link;
     *  ein Fehler beim Laden laesst die Zeilen stehen; die Farbe folgt color_. */
    @Test
    public void eventListRows() throws Exception {
        // Widget 7 reads the calendar through termino_ with a green colour; widget 8 reads the
        // same file through ics_.
        sp.edit().putString("termino_7", stub.base() + "/cal.ics").putString("color_7", "#6EE787")
                .putString("ics_8", stub.base() + "/cal.ics").commit();
        RemoteViewsFactory termino = factory(7);
        // The past event is dropped, leaving two rows.
        assertEquals(2, termino.getCount());
        View row = row(termino, 0);
        assertEquals("Bald, gleich", title(row));
        assertEquals(WidgetArt.GREEN, ((TextView) row.findViewById(R.id.ev_title)).getCurrentTextColor());
        assertTrue(((TextView) row.findViewById(R.id.ev_when)).getText().length() > 0);
        // The day link carries the event's local date, one day after now.
        assertEquals("https://calendar.example/?date=" + fmt("yyyy-MM-dd", now + DAY, null) + "&v=day",
                fillIn(row).getDataString());
        assertEquals("Spaeter", title(row(termino, 1)));

        RemoteViewsFactory ics = factory(8);
        assertEquals(1, ics.getCount());
        // The .ics row attaches a fill-in intent without data.
        assertNull(fillIn(row(ics, 0)).getData());

        // With the server stopped, the reload fails and the two rows loaded before must remain.
        stub.stop();
        termino.onDataSetChanged();
        assertEquals(2, termino.getCount());
    }

    /** Der Tipp oeffnet die URL der Daten, sonst die des Extras, sonst nichts; immer beendet. */
    @Test
    public void eventTapOpensLink() {
        // Taps pair by index with the expected URLs: data first, then the EXTRA_URL extra, then
        // none.
        Intent[] taps = { new Intent().setData(Uri.parse("https://a.example/")),
                new Intent().putExtra(EventClickActivity.EXTRA_URL, "https://b.example/"), new Intent() };
        String[] opened = { "https://a.example/", "https://b.example/", null };
        for (int i = 0; i < taps.length; i++) {
            Activity a = Robolectric.buildActivity(EventClickActivity.class, taps[i]).create().get();
            assertTrue(a.isFinishing());
            Intent view = shadowOf(a).getNextStartedActivity();
            // No started activity counts as null.
            assertEquals(opened[i], view == null ? null : view.getDataString());
        }
    }

    @Test
    public void weatherIconClasses() {
        // Codes and icons pair by index; only index 1 passes false as the second argument and
        // expects the night icon for the same code 0.
        int[] codes = { 0, 0, 2, 3, 48, 53, 81, 75, 86, 95, 100 };
        int[] icons = { R.drawable.ic_wx_clear_day, R.drawable.ic_wx_clear_night, R.drawable.ic_wx_partly,
                R.drawable.ic_wx_cloudy, R.drawable.ic_wx_fog, R.drawable.ic_wx_rain, R.drawable.ic_wx_rain,
                R.drawable.ic_wx_snow, R.drawable.ic_wx_snow, R.drawable.ic_wx_thunder, R.drawable.ic_wx_na };
        for (int i = 0; i < codes.length; i++) {
            assertEquals("code " + codes[i], icons[i], CompassWidget.weatherIcon(codes[i], i != 1));
        }
    }

    @Test
    public void icalendarStartForms() throws Exception {
        long utc = 1800003600000L;   // 2027-01-15 09:00 UTC
        // The same date at 00:00 UTC, 9 hours earlier.
        long day = utc - 9 * 3600000L;
        assertEquals(utc, CompassWidget.parseStart("", "20270115T090000Z"));
        // Europe/Berlin is one hour ahead of UTC in January, so 10:00 local is 09:00 UTC.
        assertEquals(utc, CompassWidget.parseStart(";TZID=Europe/Berlin", "20270115T100000"));
        // A time without Z or TZID is read in the default zone; the offset taken at utc is used
        // because it matches the local instant.
        assertEquals(utc - TimeZone.getDefault().getOffset(utc), CompassWidget.parseStart("", "20270115T090000"));
        // A DATE value is read as local midnight of that day.
        assertEquals(day - TimeZone.getDefault().getOffset(day), CompassWidget.parseStart(";VALUE=DATE", "20270115"));
    }

    /** Regen jetzt, bald oder nicht in der naechsten Stunde; vergangene Viertelstunden zaehlen nicht. */
    @Test
    public void minutesToRain() throws Exception {
        // s is 20 minutes before now in seconds; quarters start at s, s+15 min, s+30 min and s+100
        // min, and at is s+20 min in milliseconds, inside the second quarter.
        long s = now / 1000 - 20 * 60, at = (s + 20 * 60) * 1000;
        String times = "{\"minutely_15\":{\"time\":[" + s + "," + (s + 900) + "," + (s + 1800) + "," + (s + 6000)
                + "],\"precipitation\":";
        // The 2 belongs to the quarter that ended at s+15 min, so it is ignored; 0.1 in the
        // current quarter means rain now, giving 0.
        assertEquals(0, RainAlert.minutesToRain(new JSONObject(times + "[2,0.1,0,0]}}"), at));
        // 0.05 in the current quarter does not count; 0.3 starts at s+30 min, 10 minutes after at.
        assertEquals(10, RainAlert.minutesToRain(new JSONObject(times + "[2,0.05,0.3,0]}}"), at));
        // The only rain starts at s+100 min, 80 minutes after at, beyond the hour, so -1.
        assertEquals(-1, RainAlert.minutesToRain(new JSONObject(times + "[2,0,0,5]}}"), at));
    }

    /** Ohne Hoehenvorgabe die natuerliche Hoehe, mit Vorgabe genau diese (Luecken halbiert, skaliert). */
    @Test
    public void artHeightFollowsBudget() {
        WidgetArt.Model m = new WidgetArt.Model();
        m.wantRain = m.wantHourly = true;
        m.rainText = "Rain";
        m.hours = new WidgetArt.HourSlot[]{ new WidgetArt.HourSlot() };
        float d = app.getResources().getDisplayMetrics().density;
        // With budget 0 the height is the sum 74+76+34+2*12 = 208 dp, converted with the density
        // and rounded.
        assertEquals(Math.round((74 + 76 + 34 + 2 * 12) * d), WidgetArt.render(app, 400, 0, m).getHeight());
        // The budget is passed in pixels and comes back unchanged as the bitmap height.
        assertEquals(Math.round(150 * d), WidgetArt.render(app, 400, Math.round(150 * d), m).getHeight());
    }

    /** Sonnenbogen: die Zeiten stehen spiegelgleich innen neben ihren Symbolen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sunTimesMirrorEachOther() {
        // Native graphics mode makes getPixel read pixels actually drawn into the bitmap.
        WidgetArt.Model m = new WidgetArt.Model();
        m.wantSun = true;
        m.sunriseMs = 1;
        m.sunsetMs = 2;
        m.sunriseStr = "06:00";
        m.sunsetStr = "08:00";
        // Width and height 0 leave the size to render; the scan works with whatever width comes
        // back.
        Bitmap b = WidgetArt.render(app, 0, 0, m);
        float d = app.getResources().getDisplayMetrics().density;
        // The scan band runs from 4 dp above to 3 dp below the row at (74+12+23) = 109 dp.
        int w = b.getWidth(), cy = Math.round((74 + 12 + 23) * d), left = 0, right = w;
        for (int x = 0; x < w; x++) {
            for (int y = cy - Math.round(4 * d); y < cy + Math.round(3 * d); y++) {
                // Pixels with alpha up to 0x40 count as background.
                if (Color.alpha(b.getPixel(x, y)) <= 0x40) continue;
                // Because x rises, left ends as the rightmost opaque column in the left third and
                // right as the leftmost in the right third.
                if (x < w / 3) left = x;
                else if (x >= 2 * w / 3) right = Math.min(right, x);
            }
        }
        // Mirror images satisfy left + right = w - 1, within 2 dp; e.g. w = 300 and left = 80
        // require right near 219.
        assertEquals(w - 1, left + right, 2 * d);
    }
}
