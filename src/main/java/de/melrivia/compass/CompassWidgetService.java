/*
 * Supplies the rows of a widget's scrollable event list. onGetViewFactory binds one factory to the
 * widget id taken from the intent. onDataSetChanged loads events into a staging list and swaps
 * them into the shared events list only when loading finishes without an exception. getCount and
 * getViewAt then read whatever the last successful refresh left, and each row becomes tinted text
 * with a click fill-in intent.
 */
package de.melrivia.compass;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/** Die scrollbare Event-Liste der Kalender-Widgets. */
public class CompassWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Without the extra this defaults to 0, and the factory then passes 0 as the widget id to
        // every settings lookup.
        int wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        return new EventsFactory(getApplicationContext(), wid);
    }

    static class EventsFactory implements RemoteViewsFactory {
        private final Context ctx;
        private final int widgetId;
        private final List<String[]> events = new ArrayList<>();

        EventsFactory(Context ctx, int widgetId) {
            this.ctx = ctx;
            this.widgetId = widgetId;
        }

        @Override
        public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            // Staging list: if loading throws, the return below leaves the previous events in
            // place, so a failed fetch keeps the old rows instead of blanking the list.
            List<String[]> tmp = new ArrayList<>();
            try {
                String ter = CompassWidget.get(ctx, "termino_", widgetId);
                String ics = CompassWidget.get(ctx, "ics_", widgetId);
                // The termino_ source wins, and ics_ is used only when it is empty. If both are
                // empty, tmp stays empty and the refresh clears the list.
                if (!ter.isEmpty()) {
                    // Termino-Kalender: bis zu 10 Termine
                    String[][] tev = CompassWidget.fetchTerminoEvents(ter, 10);
                    // A null result adds nothing, which gives an empty list rather than an error.
                    if (tev != null) for (String[] e : tev) tmp.add(e);
                } else if (!ics.isEmpty()) {
                    // .ics: nur der naechste Termin
                    String[] e = CompassWidget.fetchNextEvent(ics);
                    if (e != null) tmp.add(e);
                }
                Log.d("CompassWidget", "factory: id=" + widgetId
                        + " events=" + tmp.size());
            } catch (Exception ex) {
                Log.d("CompassWidget", "factory: exception " + ex);
                return;
            }
            events.clear();
            events.addAll(tmp);
        }

        @Override
        public void onDestroy() {
            events.clear();
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(ctx.getPackageName(),
                    R.layout.widget_event_item);
            // An out-of-range position gets a blank row instead of an exception, for example when
            // the list shrank between getCount and this call.
            if (position < 0 || position >= events.size()) return row;
            String[] e = events.get(position);
            int tint = CompassWidget.mainColor(CompassWidget.get(ctx, "color_", widgetId));
            int sub = CompassWidget.withAlpha(tint, 199);
            row.setTextViewText(R.id.ev_title, e[0]);
            row.setTextViewText(R.id.ev_when, e[1]);
            row.setTextColor(R.id.ev_title, tint);
            row.setTextColor(R.id.ev_when, sub);
            // Schriftgroesse folgt gedaempft der Textgroesse des Widgets
            float u = 1f + (CompassWidget.textScale(ctx, widgetId) - 1f) * 0.4f;
            // Worked example: a text scale of 1.5 gives u = 1 + 0.5 * 0.4 = 1.2, so the title is
            // 15sp and the time 12sp. A scale of 1 keeps 12.5sp and 10sp.
            row.setTextViewTextSize(R.id.ev_title, TypedValue.COMPLEX_UNIT_SP,
                    12.5f * u);
            row.setTextViewTextSize(R.id.ev_when, TypedValue.COMPLEX_UNIT_SP,
                    10f * u);
            // Tipp auf den Eintrag oeffnet den passenden Tag bei Termino
            String date = e.length > 2 && e[2] != null ? e[2] : "";
            Intent fill = new Intent();
            // The link goes both into the data and into EXTRA_URL, because EventClickActivity
            // reads the extra when the data is null. Rows without a date get an empty fill-in
            // intent.
            if (!date.isEmpty()) {
                Uri lu = Uri.parse("https://calendar.example/?date="
                        + Uri.encode(date) + "&v=day");
                fill.setData(lu);
                fill.putExtra(EventClickActivity.EXTRA_URL, lu.toString());
            }
            row.setOnClickFillInIntent(R.id.ev_item_root, fill);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions and hasStableIds is false, so the host rebuilds rows after
            // each change.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
