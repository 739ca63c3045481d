/*
 * Robolectric tests of LauncherActivity's start. It opens the launchUrl page, creates the rain
 * channel and sets the alarm, then walks through permission and battery steps whose order depends
 * on rain_notify, and does the one-time steps only on the first start. The tests drive the flow by
 * calling onRequestPermissionsResult by hand and checking the last requested permission, started
 * activity or toast.
 */
package de.melrivia.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetLocale() {
        // Restores the default locale after rainAlertOnWalksPermissionsOncePerInstall switches to
        // German, so the other tests see English text.
        Locale.setDefault(Locale.US);
    }

    private LauncherActivity launch() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(a).getNextStartedActivity();   // die Web-App
        // Advances the main looper by 1.2 s so that work the activity posted with a delay runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        return a;
    }

    private String asked(LauncherActivity a) {
        // Only the first permission of the latest request is checked.
        return shadowOf(a).getLastRequestedPermission().requestedPermissions[0];
    }

    /** Der Start oeffnet die Web-App, legt den Regenkanal an und stellt den Alarm. */
    @Test
    public void startOpensWebAppAndArmsRainAlarm() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(app.getString(R.string.launchUrl), web.getDataString());
        // Channel and alarm are checked through the system services, showing the start sets up
        // RainAlert without any widget.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(RainAlert.CHANNEL));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    /** Benachrichtigungen -> Standort -> Hintergrund (einmal, mit Hinweis) -> Akku (einmal). */
    @Test
    public void rainAlertOnWalksPermissionsOncePerInstall() {
        Locale.setDefault(Locale.GERMANY);
        app.getSharedPreferences("compass_widget", Context.MODE_PRIVATE).edit().putString("rain_notify", "1").commit();
        LauncherActivity a = launch();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked(a));
        // The result arrays are empty, so the next step comes from what is really granted, which
        // is why location is granted before code 78 is answered.
        a.onRequestPermissionsResult(77, new String[0], new int[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked(a));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(78, new String[0], new int[0]);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked(a));
        // With the German locale, the hint toast names the Immer erlauben option.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Immer erlauben"));
        a.onRequestPermissionsResult(79, new String[0], new int[0]);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).getNextStartedActivity().getAction());

        // Zweiter Start: Hintergrund und Akku werden nicht mehr erfragt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Clears the recorded starts so the second launch's checks see only its own activity
        // starts.
        shadowOf(app).clearNextStartedActivities();
        ShadowActivity again = shadowOf(launch());
        // Neither a permission request nor the battery page comes back on the second start.
        assertNull(again.getLastRequestedPermission());
        assertNull(again.getNextStartedActivity());
    }

    /** Ohne Regenalarm geht es direkt zur Akku-Seite. */
    @Test
    public void rainAlertOffGoesStraightToBattery() {
        // Without rain_notify no permission is requested, and the battery settings page opens with
        // an English hint toast.
        ShadowActivity a = shadowOf(launch());
        assertNull(a.getLastRequestedPermission());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, a.getNextStartedActivity().getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("For timely rain alerts"));
    }
}
