/*
 * End-to-end run under Robolectric. It points api_base at WeatherStub's base, built from the
 * stubs/sample directory, and gives the device a fixed GPS location. It opens the launcher, sets
 * up a new widget through the real settings screen, saves the rendered artwork as a PNG and prints
 * the event rows. Then it fires the pending rain alarm and prints the notifications and the next
 * alarm time. Search, save and the alarm all finish on other threads, so each step waits with
 * TestStub.waitFor for a visible effect.
 */
package de.melrivia.compass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.WeatherStub;

/** Der Start (`mvn test -Dtest=AppHost`): Robolectric ist das Telefon, ein neuer Nutzer oeffnet
 *  die App, richtet ein Widget ein und erlebt einen Regenalarm, mit den Beispieldaten. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeatherStub stub = new WeatherStub(new File("stubs/sample"));
        // commit rather than apply, so the base is stored before any activity or fetch reads it.
        app.getSharedPreferences("compass_widget", Context.MODE_PRIVATE).edit().putString("api_base", stub.base()).commit();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        // The last known GPS location that RainAlert.lastLocation will pick up.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("opened: " + shadowOf(launcher).getNextStartedActivity().getDataString());

        int id = TestStub.newWidget();
        // Artwork height before setup, the baseline for detecting the redraw after save.
        int bare = TestStub.artHeight(id);
        View cfg = Robolectric.buildActivity(CompassWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get().getWindow().getDecorView();
        ((TextView) cfg.findViewById(R.id.city_input)).setText("Berlin");
        cfg.findViewById(R.id.search_btn).performClick();
        TextView place = cfg.findViewById(R.id.selected_location);
        // Search runs on its own thread, so the test polls until the label shows the found place.
        TestStub.waitFor(() -> place.getText().toString().startsWith("Berlin"));
        System.out.println("place: " + place.getText());
        ((TextView) cfg.findViewById(R.id.termino_input)).setText(stub.base() + "/termino.ics");
        ((TextView) cfg.findViewById(R.id.ics_input)).setText(stub.base() + "/events.ics");
        // Toggles the rain checkbox, whose state save then writes to rain_notify.
        cfg.findViewById(R.id.cb_rainnotify).performClick();
        cfg.findViewById(R.id.save_btn).performClick();

        // save only sends a broadcast; the redraw happens later on onUpdate's thread and shows up
        // as taller artwork.
        TestStub.waitFor(() -> TestStub.artHeight(id) > bare);
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            TestStub.art(id).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("widget artwork: target/widget.png");
        // Builds the list factory directly with the widget id, the same extra that render puts on
        // the remote adapter intent.
        RemoteViewsFactory rows = Robolectric.setupService(CompassWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Rows are loaded in onDataSetChanged, which must come before getCount.
        rows.onDataSetChanged();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getViewAt(i).apply(app, null);
            System.out.println("event: " + ((TextView) row.findViewById(R.id.ev_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.ev_when)).getText());
        }

        // Der Nutzer erlaubt den Standort; dann kommt der Alarm.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Sending the alarm's PendingIntent runs the receiver at once; getNextScheduledAlarm also
        // removes it from the shadow, so the wait below ends once a new alarm is scheduled.
        alarms.getNextScheduledAlarm().operation.send();
        TestStub.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // The trigger time shows that the new alarm lies INTERVAL_MS after the check.
        System.out.println("next alarm: " + new Date(alarms.peekNextScheduledAlarm().triggerAtTime));
        stub.stop();
    }
}
