/*
 * Opens the link of a tapped event row with ACTION_VIEW, taking the intent data first and the
 * EXTRA_URL string second, then closes at once without showing anything.
 */
package de.melrivia.compass;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Nimmt einen Tipp auf einen Event-Eintrag entgegen und oeffnet den
 *  Link in der Standard-App. */
public class EventClickActivity extends Activity {

    static final String EXTRA_URL = "de.melrivia.compass.EVENT_URL";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        try {
            Uri u = getIntent().getData();
            if (u == null) {
                String raw = getIntent().getStringExtra(EXTRA_URL);
                if (raw != null && !raw.isEmpty()) u = Uri.parse(raw);
            }
            if (u != null) {
                Intent vi = new Intent(Intent.ACTION_VIEW, u);
                // Needed because the viewer starts in a task of its own.
                vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(vi);
            }
        } catch (Exception e) { /* nichts tun */ }
        // This runs even when no link was found or starting the viewer threw, since all exceptions
        // are swallowed.
        finish();
    }
}
