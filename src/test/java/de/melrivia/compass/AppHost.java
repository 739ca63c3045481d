package de.melrivia.compass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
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
import org.robolectric.shadows.ShadowAppWidgetManager;

import stub.WeatherStub;

/** Der Start: Robolectric ist das Telefon, `mvn test -Dtest=AppHost` laesst einen neuen Nutzer
 *  die App oeffnen, ein Widget einrichten und einen Regenalarm erleben. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeatherStub stub = new WeatherStub(new File("stubs/sample"));
        app.getSharedPreferences("compass_widget", 0).edit().putString("api_base", stub.base()).commit();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("opened: " + shadowOf(launcher).getNextStartedActivity().getDataString());

        ShadowAppWidgetManager widgets = shadowOf(app.getSystemService(AppWidgetManager.class));
        int id = widgets.createWidget(CompassWidget.class, R.layout.widget_compass);
        CompassWidgetConfigActivity cfg = Robolectric.buildActivity(CompassWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((TextView) cfg.findViewById(R.id.city_input)).setText("Berlin");
        cfg.findViewById(R.id.search_btn).performClick();
        TextView place = cfg.findViewById(R.id.selected_location);
        TestStub.waitFor(() -> place.getText().toString().startsWith("Berlin"));
        System.out.println("place: " + place.getText());
        ((TextView) cfg.findViewById(R.id.termino_input)).setText(stub.base() + "/termino.ics");
        ((TextView) cfg.findViewById(R.id.ics_input)).setText(stub.base() + "/events.ics");
        cfg.findViewById(R.id.cb_rainnotify).performClick();
        cfg.findViewById(R.id.save_btn).performClick();

        ImageView art = widgets.getViewFor(id).findViewById(R.id.widget_art);
        TestStub.waitFor(() -> art.getDrawable() != null && ((BitmapDrawable) art.getDrawable()).getBitmap().getHeight() > 200);
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            ((BitmapDrawable) art.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("widget art: target/widget.png");
        RemoteViewsFactory rows = Robolectric.setupService(CompassWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onDataSetChanged();
        for (int i = 0; i < rows.getCount(); i++) {
            RemoteViews rv = rows.getViewAt(i);
            android.view.View row = rv.apply(app, null);
            System.out.println("event: " + ((TextView) row.findViewById(R.id.ev_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.ev_when)).getText());
        }

        // Der Nutzer erlaubt den Standort; dann kommt der Alarm.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarms.getScheduledAlarms().clear();
        alarm.operation.send();
        TestStub.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("next alarm: " + new Date(alarms.peekNextScheduledAlarm().triggerAtTime));
        stub.stop();
    }
}
