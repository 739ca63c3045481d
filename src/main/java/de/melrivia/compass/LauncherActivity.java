package de.melrivia.compass;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Locale;

/** Startet die TWA und holt bei jedem Start den Regenalarm-Freischaltflow
 *  ab: Benachrichtigungen und Standort (wenn noetig), dann Akkuoptimierung einmalig. */
public class LauncherActivity
        extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    /**
     * These three codes must stay distinct, because onRequestPermissionsResult uses them to pick
     * the next step.
     */
    private static final int REQ_LOCATION = 78;
    private static final int REQ_BG_LOCATION = 79;
    private static final int REQ_POST_NOTIF = 77;

    private boolean isGerman() {
        return Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT)
                .startsWith("de");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Rain-Alert stellt sicher: Kanal, Alarm und Widgets sind aktuell. (Akku/Permission erst spaeter.)
        Context ctx = getApplicationContext();
        RainAlert.ensureChannel(ctx);
        RainAlert.ensureScheduled(ctx);
    try { CompassWidget.requestRefreshAll(ctx); }
    catch(Exception e){ /* ignore */ }

        // Nach kurzer Verzoegerung den Berechtigungsflow fuer den Regenalarm starten.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { startRainPermissionFlow(); }
            }, 1200);
    }

    // ---- Regenalarm-Freischaltflow (Standort, dann Akku) ------------------------------


    /** Erste Station: Benachrichtigungen (Android 13+), danach Standort. Ohne
     *  eingerichteten Regenalarm geht es direkt zur Akkuoptimierung. */
    private void startRainPermissionFlow() {
        if (isFinishing() || isDestroyed()) return;
        // With the rain alert off, the permission steps are skipped and only the battery step
        // runs.
        if (!RainAlert.isEnabled(this)) { maybeRequestBatteryExemption(); return; }
        // Android 13+: Benachrichtigungen. Ohne sie wird kein Alarm angezeigt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            try { requestPermissions(
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_POST_NOTIF);
                // This returns only when the request was issued. If it throws, the flow continues
                // with location.
                return; } catch (Exception e) { /* weiter mit Standort */ }
        }
        // Order of the chain: notifications, then foreground location, then background location,
        // then the battery exemption. Every branch ends in maybeRequestBatteryExemption.
        requestForegroundLocation();
    }

    private void requestForegroundLocation() {
        if (isFinishing() || isDestroyed()) return;
        if (!RainAlert.isEnabled(this)) { maybeRequestBatteryExemption(); return; }
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || RainAlert.hasLocationPermission(this)) {
            requestBackgroundLocation();
            return;
        }
        try {
            requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOCATION);
        } catch (Exception e) { requestBackgroundLocation(); }
    }

    /** Fragt einmalig pro Install nach dem Standort im Hintergrund, damit die
     *  Regenwarnung auch bei geschlossener App funktioniert. */
    private void requestBackgroundLocation() {
        if (isFinishing() || isDestroyed()) return;
        if (!RainAlert.isEnabled(this)) { maybeRequestBatteryExemption(); return; }
        // Background location can only be requested after foreground location has been granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !RainAlert.hasLocationPermission(this)) {
            // Unter Android 10 gibt es keine Hintergrundberechtigung; ohne Standort nichts zu tun.
            maybeRequestBatteryExemption(); return;
        }
        if (checkSelfPermission(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            maybeRequestBatteryExemption(); return;
        }
        SharedPreferences sp = getSharedPreferences("compass_widget", Context.MODE_PRIVATE);
        if ("1".equals(sp.getString("rain_bg_asked", ""))) {
            maybeRequestBatteryExemption(); return;   // pro Install nur einmal
        }
        // The flag is stored before the dialog, so a denial or dismissal is never asked again.
        sp.edit().putString("rain_bg_asked", "1").apply();
        try {
            // Hinweis vor dem Systemdialog, auf Deutsch oder Englisch.
            final boolean de = isGerman();
            Toast.makeText(this, de
                ? "Für die Regenwarnung im Hintergrund bitte Standort auf \"Immer erlauben\" setzen"
                : "For background rain alerts, please set location to \"Allow all the time\"", Toast.LENGTH_LONG).show();
            requestPermissions(
                new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, REQ_BG_LOCATION);
        } catch (Exception e) { maybeRequestBatteryExemption(); }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        // Results are not inspected. Each answer simply advances the chain, whether granted or
        // denied, and unknown codes are ignored.
        switch (reqCode) {
            case REQ_POST_NOTIF:      requestForegroundLocation(); break;
            case REQ_LOCATION:        requestBackgroundLocation(); break;
            case REQ_BG_LOCATION:     maybeRequestBatteryExemption(); break;
        }
    }

    /** Letzte Station: Androids Akku-Optimierung aufheben, damit Regenwarnungen puenktlich kommen. Einmalig pro Install. */
    private void maybeRequestBatteryExemption() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isFinishing() || isDestroyed()) return;
        SharedPreferences sp = getSharedPreferences("compass_widget", Context.MODE_PRIVATE);
        if ("1".equals(sp.getString("rain_batt_asked", ""))) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                // If the app is already exempt, it is marked as asked and no dialog is shown.
                sp.edit().putString("rain_batt_asked", "1").apply(); return;
            }
            // The flag is set before starting the settings screen, so it is not retried even if
            // startActivity throws.
            sp.edit().putString("rain_batt_asked", "1").apply();
            // Hinweis vor dem Systemdialog, auf Deutsch oder Englisch.
            final boolean de = isGerman();
            Toast.makeText(this, de
                ? "Für pünktliche Regenwarnungen bitte Akku-Optimierung für Compass deaktivieren"
                : "For timely rain alerts, please disable battery optimization for Compass", Toast.LENGTH_LONG).show();
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) { /* ignorieren */ }
    }

    @Override
    protected Uri getLaunchingUrl() {
        return super.getLaunchingUrl();
    }
}
