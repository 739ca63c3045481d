package de.melrivia.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.WeatherStub;

/** Der Alarm, wie Android ihn zustellt, gegen den Wetter-Stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RainAlarmTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("compass_widget", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
    private WeatherStub stub;

    @Before
    public void setUp() throws Exception {
        stub = TestStub.start(app, dir.getRoot());
        sp.edit().putString("rain_notify", "1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void at(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Stellt zu wie Android und wartet, bis der Empfaenger den naechsten Alarm gesetzt hat. */
    private void fire(Intent boot) throws Exception {
        RainAlert.scheduleNext(app);
        // getNextScheduledAlarm removes the alarm from the shadow's list, so the peek below only
        // sees an alarm that the receiver set anew.
        ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        // With null the alarm's own PendingIntent is sent; otherwise the given broadcast replaces
        // it, as a reboot would.
        if (boot == null) a.operation.send(); else app.sendBroadcast(boot);
        TestStub.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // The re-armed alarm must lie more than 14 minutes (840000 ms) past now.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 14 * 60000);
    }

    @Test
    public void rainAheadNotifiesOnceAndRendersWidgets() throws Exception {
        at(50);
        int id = TestStub.newWidget();
        int bare = TestStub.artHeight(id);
        // Gives the widget Nassau's coordinates, so after the alarm it draws rain and its art
        // grows taller than the bare rendering.
        sp.edit().putString("lat_" + id, "50").putString("lon_" + id, "0").commit();
        fire(null);
        assertEquals(1, notes.getAllNotifications().size());
        assertTrue(notes.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)
                .matches("Rain in about (1[5-9]|2\\d|30) minutes"));
        assertTrue(TestStub.artHeight(id) > bare);
        fire(null);   // der Regen steht noch bevor: keine zweite Meldung
        assertEquals(1, notes.getAllNotifications().size());
    }

    @Test
    public void dryForecastPostsNothing() throws Exception {
        at(10);
        fire(null);
        assertEquals(0, notes.getAllNotifications().size());
        assertEquals("0", sp.getString("rain_now", ""));
    }

    @Test
    public void bootOnlyRearms() throws Exception {
        at(50);
        fire(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, notes.getAllNotifications().size());
        // The boot broadcast leaves rain_now unset, unlike the "0" a dry check writes in
        // dryForecastPostsNothing.
        assertEquals("", sp.getString("rain_now", ""));
    }
}
