package de.melrivia.compass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Empfaengt den Regenalarm und Boot-Ereignisse: prueft im Hintergrund auf Regen,
 *  aktualisiert die Widgets und plant den naechsten Alarm. Nach einem Boot wird
 *  nur neu geplant. */
public class RainAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Context ctx = context.getApplicationContext();
        final String action = intent == null ? null : intent.getAction();
        final boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action);
        // goAsync keeps the broadcast alive while the thread works. pr.finish in the finally block
        // releases it exactly once.
        final PendingResult pr = goAsync();
        new Thread(new Runnable() { @Override public void run() {
            try {
                // After a boot there is no rain check and no rendering, only the rescheduling
                // below.
                if (!boot) RainAlert.checkAndNotify(ctx);
            } catch (Exception e) { /* ignore */ }
            finally {
                try {
                    if (!boot) CompassWidget.renderAll(ctx);
                } catch (Exception e) { /* ignore */ }
                // This runs for both alarm and boot, even after failures above, so the alarm chain
                // is never broken.
                RainAlert.scheduleNext(ctx); // immer rearmieren -> niemals stumm
                pr.finish();
            }
        }}).start();
    }
}
