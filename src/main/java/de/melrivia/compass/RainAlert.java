/*
 * Posts rain notifications for the device's location. scheduleNext keeps one alarm aimed at
 * RainAlarmReceiver. checkAndNotify fetches the forecast through CompassWidget, and minutesToRain
 * turns the 15-minute precipitation series into minutes until rain. The rain_now preference
 * records whether rain was already reported, so each rain spell produces one notification.
 * minutesToRain and rainText also feed the widget's rain line.
 */
package de.melrivia.compass;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;

import org.json.JSONArray;
import org.json.JSONObject;

/** Regenalarm: prueft alle 15 Minuten (der Alarm ist zugleich der Widget-Takt), ob am
 *  Geraetestandort innerhalb einer Stunde Regen einsetzt, und meldet das einmal. */
final class RainAlert {

    static final String CHANNEL = "rain_alert";
    /**
     * 15 minutes: both the alarm period and the length of each minutely_15 slot in minutesToRain.
     */
    static final long INTERVAL_MS = 15 * 60 * 1000L;

    private RainAlert() {}

    static boolean isEnabled(Context ctx) {
        return "1".equals(prefs(ctx).getString("rain_notify", ""));
    }

    static boolean hasLocationPermission(Context ctx) {
        return granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void ensureChannel(Context ctx) {
        // Channels exist only from Android O on; creating a channel whose id already exists does
        // not add a second one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, WidgetArt.isGermanLocale() ? "Regenalarm" : "Rain alert",
                        NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Setzt den naechsten Alarm in 15 Minuten und ersetzt den vorigen. */
    static void scheduleNext(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = alarmIntent(ctx, PendingIntent.FLAG_UPDATE_CURRENT);
        long at = System.currentTimeMillis() + INTERVAL_MS;
        // setAndAllowWhileIdle can fire in Doze on M and later, though the system may still delay
        // it past the 15 minutes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.set(AlarmManager.RTC_WAKEUP, at, pi);
    }

    /** Plant nur, wenn noch kein Alarm aussteht. */
    static void ensureScheduled(Context ctx) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a pending alarm is
        // left alone instead of being pushed back.
        if (alarmIntent(ctx, PendingIntent.FLAG_NO_CREATE) == null) scheduleNext(ctx);
    }

    private static PendingIntent alarmIntent(Context ctx, int flags) {
        // Fixed request code 0 and the same explicit intent make every call refer to one
        // PendingIntent, which is why scheduleNext replaces the alarm rather than adding one.
        return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, RainAlarmReceiver.class),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Holt die Vorhersage am Geraetestandort und meldet neu einsetzenden Regen einmal. */
    static void checkAndNotify(Context ctx) throws Exception {
        // Returns quietly when disabled, without permission or without a known location, and
        // rain_now stays unchanged then.
        if (!isEnabled(ctx) || !hasLocationPermission(ctx)) return;
        Location loc = lastLocation(ctx);
        if (loc == null) return;
        JSONObject f = CompassWidget.fetchForecast(ctx, String.valueOf(loc.getLatitude()),
                String.valueOf(loc.getLongitude()));
        int mins = minutesToRain(f, System.currentTimeMillis());
        SharedPreferences sp = prefs(ctx);
        // Notifies only on the change from dry to rain; rain_now stays "1" while it rains, and the
        // first dry check resets it, so the next spell notifies again.
        if (mins >= 0 && !"1".equals(sp.getString("rain_now", ""))) notifyRain(ctx, mins);
        sp.edit().putString("rain_now", mins >= 0 ? "1" : "0").apply();
    }

    /** Minuten bis zum Regen (mindestens 0,1 mm je Viertelstunde) in der naechsten Stunde:
     *  0 = es regnet schon, -1 = kein Regen. Jeder Wert gilt ab seiner Zeit fuer 15 Minuten. */
    static int minutesToRain(JSONObject forecast, long nowMs) throws Exception {
        // Example with now at 14:20: a wet slot at 14:15 lasts until 14:30 and gives max(0, -5) =
        // 0; if only 15:00 is wet the result is 40; if the first wet slot is 15:30, 70 minutes
        // ahead, the result is -1.
        JSONObject q = forecast.getJSONObject("minutely_15");
        JSONArray t = q.getJSONArray("time");
        JSONArray p = q.getJSONArray("precipitation");
        for (int i = 0; i < t.length(); i++) {
            long start = t.getLong(i) * 1000;
            // Skips slots that end at or before now, null values and amounts under 0.1 mm.
            if (start + INTERVAL_MS <= nowMs || p.isNull(i) || p.getDouble(i) < 0.1) continue;
            // Slots are in time order, so once the first wet slot is more than an hour ahead no
            // closer one follows.
            if (start - nowMs > 60 * 60 * 1000L) break;
            // Integer division truncates, e.g. 14.9 minutes ahead gives 14.
            return (int) Math.max(0, (start - nowMs) / 60000);
        }
        return -1;
    }

    /** Text fuer Meldung und Regenzeile des Widgets. */
    static String rainText(int mins, boolean de) {
        if (mins < 0) return de ? "Kein Regen in der nächsten Stunde" : "No rain in the next hour";
        if (mins == 0) return de ? "Es regnet jetzt" : "Raining now";
        return de ? "Regen in etwa " + mins + " Minuten" : "Rain in about " + mins + " minutes";
    }

    private static void notifyRain(Context ctx, int mins) {
        boolean de = WidgetArt.isGermanLocale();
        // Tapping opens LauncherActivity, and auto-cancel then removes the notification; the fixed
        // id 1 makes each new rain notification replace the last.
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, LauncherActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(de ? "Regenalarm" : "Rain alert")
                .setContentText(rainText(mins, de))
                .setContentIntent(open)
                .setAutoCancel(true);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, b.build());
    }

    /** Die juengste letzte Position aller Anbieter. */
    private static Location lastLocation(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Uses each provider's cached fix without asking for a new one; the newest timestamp wins,
        // and the result is null when no provider has one.
        for (String p : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    private static boolean granted(Context ctx, String perm) {
        // Checks the permission for this process itself, which works in a receiver with no
        // activity.
        return ctx.checkPermission(perm, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(CompassWidget.PREFS, Context.MODE_PRIVATE);
    }
}
