package de.melrivia.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.WeatherStub;

/** J3: der Alarm, wie Android ihn zustellt, gegen den Wetter-Stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RainAlarmTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("compass_widget", 0);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
    private WeatherStub stub;

    @Before
    public void setUp() throws Exception {
        stub = TestStub.start(app, dir.getRoot());
        sp.edit().putString("rain_notify", "1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RainAlert.ensureChannel(app);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void at(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Zustellen wie Android und warten, bis der Empfaenger den naechsten Alarm gesetzt hat. */
    private void deliver(Intent intent) throws Exception {
        alarms.getScheduledAlarms().clear();
        app.sendBroadcast(intent);
        TestStub.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
    }

    private void fireAlarm() throws Exception {
        RainAlert.scheduleNext(app);
        ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        alarms.getScheduledAlarms().clear();
        a.operation.send();
        TestStub.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
    }

    @Test
    public void rainAheadNotifiesOnceRendersWidgetsAndRearms() throws Exception {
        at(50);
        int id = shadowOf(app.getSystemService(AppWidgetManager.class)).createWidget(CompassWidget.class, R.layout.widget_compass);
        ShadowAppWidgetManager widgets = shadowOf(app.getSystemService(AppWidgetManager.class));
        TestStub.waitFor(() -> art(widgets, id) != null);
        int before = art(widgets, id).getBitmap().getHeight();
        sp.edit().putString("lat_" + id, "50").putString("lon_" + id, "0").commit();

        fireAlarm();
        assertEquals(1, notes.getAllNotifications().size());
        Notification n = notes.getAllNotifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).matches("Rain in about (1[5-9]|2\\d|30) minutes"));
        assertTrue(art(widgets, id).getBitmap().getHeight() > before);
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 14 * 60000);

        fireAlarm();   // der Regen steht noch bevor: keine zweite Meldung
        assertEquals(1, notes.getAllNotifications().size());
    }

    @Test
    public void dryForecastPostsNothing() throws Exception {
        at(10);
        fireAlarm();
        assertEquals(0, notes.getAllNotifications().size());
        assertEquals("0", sp.getString("rain_now", ""));
    }

    @Test
    public void bootOnlyRearms() throws Exception {
        at(50);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, notes.getAllNotifications().size());
        assertEquals("", sp.getString("rain_now", ""));
    }

    private static BitmapDrawable art(ShadowAppWidgetManager widgets, int id) {
        return (BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_art)).getDrawable();
    }
}
