/*
 * Renders the compass widget's whole cell as one transparent ARGB_8888 bitmap from a plain Model
 * of strings, flags and timestamps. render decides which of five stacked blocks appear (hero, stat
 * chips, sun arc, hourly forecast, rain pill) and adds up their heights. If a positive target
 * height is too small, it halves the gaps and then shrinks everything by one scale factor. It then
 * calls the block painters top to bottom. Each painter takes the current y, draws within its
 * height and returns the next y, while shared helpers supply glass tiles, tinted drawables and
 * shadowed text paints.
 */
package de.melrivia.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.util.Locale;

/**
 * Draws the compass widget's cell artwork into a single Bitmap.
 */
final class WidgetArt {
    /**
     * Full gold tints the chip, sun and warning rain icons and strokes the filled sun arc and the
     * sun ring; GOLD_SOFT has the same RGB at low alpha and is the centre colour of the hero glow.
     */
    static final int GOLD = 0xFFFFC978;
    static final int GOLD_SOFT = 0x33FFC978;
    static final int GREEN = 0xFF6EE787;

    /**
     * Translucent white fill and border used by glassRoundRect for the chip strip and the forecast
     * tiles.
     */
    static final int GLASS_FILL = 0x14FFFFFF;
    static final int GLASS_BORDER = 0x26FFFFFF;

    /** All render inputs needed for one static frame. */
    static final class Model {
        /**
         * The defaults describe an empty frame: a -1 weather code for the icon lookups, and a
         * placeholder temperature that drawHero also uses when temp is null.
         */
        int wxCode = -1;
        boolean isDay = true;
        String temp = "--°";
        String feels = "";
        String cond = "";
        String city = "";
        String hiLo = "";

        // Sun arc inputs
        long sunriseMs = -1;
        /**
         * The sun arc is drawn only when sunriseMs is positive and sunsetMs is later, so these -1
         * defaults hide it; a -1 nowMs clamps the sun to the sunrise end.
         */
        long sunsetMs = -1;
        long nowMs = -1;
        String sunriseStr = "";
        String sunsetStr = "";

        // Stat chips
        String humVal;
        /**
         * A stat whose value is null or empty gets no chip even when its want flag is set.
         */
        String windVal;
        String uvVal;
        String precipVal;

        // Rain row
        String rainText = "";
        /**
         * Switches the rain pill from the green palette to the amber palette and the gold icon
         * tint.
         */
        boolean rainWarn = false;

        // Forecast slots
        HourSlot[] hours;

        // Main text color; the softer variants are derived from it.
        int colorMain = Color.WHITE;

        // Text scale multiplier (1.0 = default).
        float textScale = 1.0f;

        // Layout flags
        boolean showFeels;
        /**
         * The show flags only take effect when the matching text is non-empty.
         */
        boolean showCond;
        boolean showHiLo;
        boolean wantHum;
        boolean wantWind;
        boolean wantUv;
        boolean wantPrecip;
        boolean wantSun;
        boolean wantHourly;
        boolean wantRain;
    }

    /**
     * One forecast column; code and day go to CompassWidget.weatherIcon, and the label and temp
     * are drawn as given.
     */
    static final class HourSlot {
        String label = "";
        int code = -1;
        boolean day = true;
        String temp = "";
    }

    private WidgetArt() {}

    /** Renders the widget's artwork into a Bitmap sized for the cell's outer width. */
    static Bitmap render(Context ctx, int targetWidth, int targetHeight, Model m) {
        // density converts the layout's dp values, and scaledDensity converts its sp values so
        // text also follows the system font size; a textScale of zero or below is treated as 1.
        float d = ctx.getResources().getDisplayMetrics().density;
        float sDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
        float textScale = m.textScale <= 0 ? 1f : m.textScale;

        // Never narrower than 200dp so the labels stay legible.
        int w = Math.max(targetWidth, Math.round(200 * d));

        // Two weaker text colours come from the main colour via CompassWidget.withAlpha with alpha
        // 0xC7 and 0x9E.
        int main = m.colorMain;
        int strong = CompassWidget.withAlpha(main, 0xC7);
        int soft2 = CompassWidget.withAlpha(main, 0x9E);
        boolean showHiLo = m.showHiLo && notEmpty(m.hiLo);
        boolean showFeels = m.showFeels && notEmpty(m.feels);
        boolean showCond = m.showCond && notEmpty(m.cond);

        // Block heights and gaps scale with the density and the text scale.
        float unit = d * textScale;
        // Natural block heights in px; for example, density 2 and text scale 1 make the hero 148
        // px and all five blocks together 588 px.
        final float heroH = 74f * unit;
        final float chipsH = 64f * unit;
        final float arcH = 46f * unit;
        final float fcH = 76f * unit;
        final float rainH = 34f * unit;
        // Gap between blocks, in dp before unit is applied; it becomes 6 when the budget is tight.
        final float gapDp = 12f;

        // The hero block is always drawn, so blocks is at least 1.
        boolean wantHero = true;
        boolean wantChips = m.wantHum || m.wantWind || m.wantUv || m.wantPrecip;
        // The arc also needs a positive sunrise before sunset, which also keeps drawSunArc's
        // division by the day length away from zero.
        boolean wantArc = m.wantSun && m.sunriseMs > 0 && m.sunsetMs > m.sunriseMs;
        boolean wantFc = m.wantHourly && m.hours != null && m.hours.length > 0;
        boolean wantRain = m.wantRain && notEmpty(m.rainText);
        // Wanting chips is not enough; at least one wanted stat must also have a value, otherwise
        // drawChips would paint an empty glass strip.
        wantChips = wantChips && hasAnyStat(m);

        // Natural content height.
        float naturalH = 0;
        int blocks = 0;
        if (wantHero) { naturalH += heroH; blocks++; }
        if (wantChips) { naturalH += chipsH; blocks++; }
        if (wantArc) { naturalH += arcH; blocks++; }
        if (wantFc) { naturalH += fcH; blocks++; }
        if (wantRain) { naturalH += rainH; blocks++; }

        // Compress gaps first, then shrink sizes if budget demands it.
        // A target height of 0 or less means natural size.
        float scale = 1f;
        float extra = gapDp;
        // Example at unit 2 with all five blocks: content 588 plus gaps 96 is 684; for a budget of
        // 600, half gaps give 636, still too tall, so scale becomes (600 − 48) / 588 ≈ 0.939.
        if (targetHeight > 0) {
            float budget = targetHeight;
            float totalGap = gapDp * unit * Math.max(0, blocks - 1);
            float total = naturalH + totalGap;
            if (total > budget) {
                extra = gapDp * 0.5f;
                totalGap = extra * unit * Math.max(0, blocks - 1);
                total = naturalH + totalGap;
                if (total > budget) {
                    // The scale never drops below 0.3, so a very small budget yields a bitmap
                    // taller than targetHeight.
                    scale = Math.max(0.3f, Math.min(1f, (budget - totalGap) / naturalH));
                }
            }
        }

        // Each block receives scaled unit sizes, so dp and sp values inside the painters shrink
        // together with the block heights.
        float u = unit * scale;        // unit px
        float sU = sDensity * scale;   // scaled unit px (for text)
        // The gaps are not multiplied by scale; the budget step has already taken them out of the
        // total, so totalH equals the budget in the shrunk case (552 + 48 = 600).
        float extraPx = extra * unit;
        float contentH = naturalH * scale;
        float totalH = contentH + extraPx * Math.max(0, blocks - 1);

        // Width is at least 200dp, and the height is clamped to at least 1 px because createBitmap
        // rejects zero sizes.
        Bitmap bmp = Bitmap.createBitmap(w, Math.max(1, Math.round(totalH)), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // CLEAR mode wipes every pixel to transparent so only the drawn artwork is visible over
        // the widget background.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // y is the running top edge; each painter returns its bottom edge, and the gap is added
        // before every block except the first.
        float y = 0f;
        if (wantHero) {
            y = drawHero(ctx, c, u, sU, textScale, w, y, heroH * scale, m, main, strong, soft2,
                    showFeels, showCond, showHiLo);
        }
        if (wantChips) {
            y += extraPx;
            y = drawChips(ctx, c, u, sU, textScale, w, y, chipsH * scale, m, main, strong, soft2);
        }
        if (wantArc) {
            y += extraPx;
            y = drawSunArc(ctx, c, u, sU, textScale, w, y, arcH * scale, m, strong);
        }
        if (wantFc) {
            y += extraPx;
            y = drawForecast(ctx, c, u, sU, textScale, w, y, fcH * scale, m, strong, soft2);
        }
        if (wantRain) {
            y += extraPx;
            y = drawRain(ctx, c, u, sU, textScale, w, y, rainH * scale, m);
        }
        return bmp;
    }

    /**
     * Applies the same wanted-and-non-empty test that drawChips uses to build its columns.
     */
    private static boolean hasAnyStat(Model m) {
        return (m.wantHum && notEmpty(m.humVal))
                || (m.wantWind && notEmpty(m.windVal))
                || (m.wantUv && notEmpty(m.uvVal))
                || (m.wantPrecip && notEmpty(m.precipVal));
    }

    /**
     * Paints the weather icon with a glow at the left, the temperature (plus an optional
     * feels-like line) beside it, and the condition and hi/lo right-aligned; returns y + h.
     */
    private static float drawHero(Context ctx, Canvas c, float u, float sU, float textScale, int w, float y,
            float h, Model m, int main, int strong, int soft, boolean showFeels, boolean showCond,
            boolean showHiLo) {
        // Icon size in px; cx puts its left edge 4dp in from the bitmap edge.
        float medSize = dp(u, 66);
        float cx = dp(u, 4) + medSize / 2f;
        float cy = y + h / 2f;

        // Soft radial warmth behind the hero icon.
        Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient fades from GOLD_SOFT to fully transparent gold at the circle's radius, so
        // the glow has no visible edge.
        gp.setShader(new RadialGradient(cx, cy, medSize * 0.95f, GOLD_SOFT, 0x00FFC978, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, medSize * 0.95f, gp);

        int iconRes = CompassWidget.weatherIcon(m.wxCode, m.isDay);
        drawDrawable(ctx, c, iconRes, cx, cy, medSize, null);

        // Textual block. Vertical placement depends on which decorative rows are actually rendered.
        float startX = dp(u, 4) + medSize + dp(u, 14);

        // The temperature size grows half as fast as textScale: at 1.4 it is 48 × 1.2 = 57.6 sp
        // before scaling.
        TextPaint tempPaint = textPaint(main, "sans-serif-light", sp(sU, 48f * (1f + (textScale - 1f) * 0.5f)));
        tempPaint.setLetterSpacing(-0.02f);
        float centerInRow = (y + h / 2f);
        float tempBaseline;
        // ascent is negative, so subtracting half of ascent + descent puts the glyph box's centre
        // on the row centre; with a feels-like line the temperature moves up 9dp, and the subtitle
        // sits 22dp below its baseline.
        if (showFeels) {
            // Reserve symmetric room above/below for temp line + feels-like subtitle.
            tempBaseline = centerInRow - (tempPaint.ascent() + tempPaint.descent()) / 2f - dp(u, 9);
        } else {
            // Single-line hero: vertically center temp in the row.
            tempBaseline = centerInRow - (tempPaint.ascent() + tempPaint.descent()) / 2f;
        }
        c.drawText(m.temp == null ? "--°" : m.temp, startX, tempBaseline, tempPaint);

        if (showFeels) {
            // Feels-like line beneath the temperature.
            TextPaint feelPaint = textPaint(soft, "sans-serif", sp(sU, 12.5f * textScale));
            c.drawText(m.feels, startX, tempBaseline + dp(u, 22), feelPaint);
        }

        // Right-aligned condition + HiLo strapline. Same centering treatment.
        float rightX = w - dp(u, 4);
        float condY;
        float hiloY;
        if (showCond) {
            TextPaint condPaint = textPaint(main, "sans-serif-medium", sp(sU, 17f * textScale));
            condPaint.setTextAlign(Paint.Align.RIGHT);
            // Co-locate the cond + hilo so they visually pair as one block.
            condY = centerInRow - dp(u, 2) + (showHiLo ? -dp(u, 4) : dp(u, 6));
            c.drawText(m.cond, rightX, condY, condPaint);
            if (showHiLo) {
                TextPaint hiPaint = textPaint(soft, "sans-serif", sp(sU, 12f * textScale));
                hiPaint.setTextAlign(Paint.Align.RIGHT);
                c.drawText(m.hiLo, rightX, condY + dp(u, 20), hiPaint);
            }
        } else if (showHiLo) {
            // Without a condition, hi/lo takes the stronger colour and a larger size so it can
            // stand alone.
            TextPaint hiPaint = textPaint(strong, "sans-serif", sp(sU, 13f * textScale));
            hiPaint.setTextAlign(Paint.Align.RIGHT);
            hiloY = centerInRow - dp(u, 2) + dp(u, 6);
            c.drawText(m.hiLo, rightX, hiloY, hiPaint);
        }

        return y + h;
    }

    /**
     * Draws one glass strip and splits it into equal columns, one for each stat with a value; each
     * column has an icon, a value and a caption.
     */
    private static float drawChips(Context ctx, Canvas c, float u, float sU, float textScale, int w, float y,
            float h, Model m, int main, int strong, int soft) {
        RectF r = new RectF(0, y, w, y + h);
        glassRoundRect(c, r, dp(u, 18));

        // Build entry list and skip absent / disabled items.
        int n = 0;
        // Four slots, one per possible stat; n counts how many are filled, in the fixed order
        // humidity, wind, UV, precipitation.
        int[] icons = new int[4];
        String[] values = new String[4];
        String[] labels = new String[4];
        // The captions are German when the default locale's language starts with "de", otherwise
        // English.
        boolean de = isGermanLocale();
        if (m.wantHum && notEmpty(m.humVal)) { icons[n] = R.drawable.ic_stat_humidity; values[n] = m.humVal; labels[n] = de ? "Feuchte" : "Humidity"; n++; }
        if (m.wantWind && notEmpty(m.windVal)) { icons[n] = R.drawable.ic_stat_wind; values[n] = m.windVal; labels[n] = de ? "Wind" : "Wind"; n++; }
        if (m.wantUv && notEmpty(m.uvVal)) { icons[n] = R.drawable.ic_stat_uv; values[n] = m.uvVal; labels[n] = "UV"; n++; }
        if (m.wantPrecip && notEmpty(m.precipVal)) { icons[n] = R.drawable.ic_stat_rain; values[n] = m.precipVal; labels[n] = de ? "Regen" : "Rain"; n++; }
        // The glass strip is already drawn at this point; render prevents reaching here with no
        // stats.
        if (n == 0) return y + h;

        // Example: a 400 px strip with three stats gives 133.3 px columns, centred at 66.7, 200
        // and 333.3.
        float slotW = w / (float) n;

        // Hairline separators between columns.
        Paint sepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sepPaint.setColor(0x1FFFFFFF);
        sepPaint.setStrokeWidth(dp(u, 1));

        for (int i = 0; i < n; i++) {
            float cx = i * slotW + slotW / 2f;
            if (i > 0) {
                float sepX = i * slotW;
                // Separators sit on the column boundaries and cover the middle 52% of the strip
                // height.
                c.drawLine(sepX, y + h * 0.24f, sepX, y + h * 0.76f, sepPaint);
            }
            // Icon, value and caption use fixed dp offsets from the strip top (18, 44, 57), which
            // fit the 64dp natural height.
            float iconCy = y + dp(u, 18);
            drawDrawable(ctx, c, icons[i], cx, iconCy, dp(u, 25), GOLD);

            TextPaint vp = textPaint(main, "sans-serif-medium", sp(sU, 15.5f * textScale));
            vp.setTextAlign(Paint.Align.CENTER);
            c.drawText(values[i], cx, y + dp(u, 44), vp);

            TextPaint lp = textPaint(soft, "sans-serif", sp(sU, 9.5f * textScale));
            lp.setTextAlign(Paint.Align.CENTER);
            lp.setLetterSpacing(0.09f);
            // Captions are upper-cased with the default locale, so locale-specific case rules
            // apply.
            c.drawText(labels[i].toUpperCase(Locale.getDefault()), cx, y + dp(u, 57), lp);
        }
        return y + h;
    }

    /**
     * Draws sunrise and sunset icons with their times at both ends and a dashed quadratic arch
     * between them, with a gold stroke and a dot marking how far the day has progressed.
     */
    private static float drawSunArc(Context ctx, Canvas c, float u, float sU, float textScale, int w, float y, float h,
            Model m, int strong) {
        TextPaint sp = textPaint(strong, "sans-serif", sp(sU, 11.5f * textScale));
        // These widths approximate how much room each end's icon and label take, so the arch
        // starts and ends clear of them.
        float riseW = sp.measureText(m.sunriseStr) + dp(u, 20);
        float setW = sp.measureText(m.sunsetStr) + dp(u, 20);

        // Endpoints: left = sunrise, right = sunset. Each icon has its time
        // label on the inner side.
        float riseCx = dp(u, 8) + dp(u, 17) / 2f;
        // Both icons are 17dp and inset 8dp; the time labels sit 4dp inside each icon, with the
        // sunset label right-aligned.
        float setCx = w - dp(u, 8) - dp(u, 17) / 2f;
        float cy = y + h / 2f;
        drawDrawable(ctx, c, R.drawable.ic_sun_rise, riseCx, cy, dp(u, 17), GOLD);
        sp.setTextAlign(Paint.Align.LEFT);
        c.drawText(m.sunriseStr, dp(u, 8) + dp(u, 17) + dp(u, 4), cy + dp(u, 4), sp);

        drawDrawable(ctx, c, R.drawable.ic_sun_set, setCx, cy, dp(u, 17), GOLD);
        sp.setTextAlign(Paint.Align.RIGHT);
        c.drawText(m.sunsetStr, setCx - dp(u, 17) / 2f - dp(u, 4), cy + dp(u, 4), sp);

        // Arc between the two time labels.
        float arcLeft = riseW + dp(u, 10);
        float arcRight = w - setW - dp(u, 10);
        // The arch is skipped when under 40dp of width remains between the labels, which can
        // happen on narrow cells or with long time strings.
        if (arcRight - arcLeft > dp(u, 40)) {
            // The arch base is 6dp above the block bottom; the control point 30dp higher makes the
            // curve peak 15dp above the base.
            float archRise = y + h - dp(u, 6);
            float archH = dp(u, 30);
            // Quadratic Bezier: control x = midX, y = archRise - archH
            float midX = (arcLeft + arcRight) / 2f;
            Path arc = new Path();
            arc.moveTo(arcLeft, archRise);
            arc.quadTo(midX, archRise - archH, arcRight, archRise);

            // Dashed track of the whole arc.
            Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(dp(u, 1.4f));
            track.setColor(0x38FFFFFF);
            // 3dp dashes with 4dp spaces, scaled like every other size.
            float[] dash = {dp(u, 3), dp(u, 4)};
            track.setPathEffect(new DashPathEffect(dash, 0));
            c.drawPath(arc, track);

            // Filled portion from day position fraction.
            float t = 0f;
            if (m.sunsetMs > m.sunriseMs) {
                // t is the fraction of daylight elapsed: sunrise 06:00, sunset 18:00 and now 12:00
                // give 0.5; before sunrise or after sunset it clamps to 0 or 1.
                t = clamp01((float) (m.nowMs - m.sunriseMs) / (m.sunsetMs - m.sunriseMs));
            }

            Path filled = new Path();
            // Split the curve at t (de Casteljau) and keep the part up to the sun.
            float p1x = lerp(arcLeft, midX, t);
            float p1y = lerp(archRise, archRise - archH, t);
            float p2x = lerp(midX, arcRight, t);
            float p2y = lerp(archRise - archH, archRise, t);
            // At t = 0.5 this gives sunX = midX and sunY = archRise − 15dp, the top of the arch.
            float sunX = lerp(p1x, p2x, t);
            float sunY = lerp(p1y, p2y, t);
            filled.moveTo(arcLeft, archRise);
            filled.quadTo(p1x, p1y, sunX, sunY);
            Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            filledPaint.setStyle(Paint.Style.STROKE);
            filledPaint.setStrokeWidth(dp(u, 2f));
            filledPaint.setColor(GOLD);
            filledPaint.setStrokeCap(Paint.Cap.ROUND);
            c.drawPath(filled, filledPaint);

            // Sun dot with a thin outer ring.
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            dot.setColor(0xFFFFF3DC);
            // The pale dot is filled first and the gold ring is stroked on the same radius, so the
            // ring straddles the dot's edge.
            c.drawCircle(sunX, sunY, dp(u, 4.4f), dot);
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(dp(u, 2f));
            ring.setColor(GOLD);
            c.drawCircle(sunX, sunY, dp(u, 4.4f), ring);
        }
        return y + h;
    }

    private static float drawForecast(Context ctx, Canvas c, float u, float sU, float textScale, int w, float y, float h,
            Model m, int strong, int soft) {
        // Lays out one glass tile per slot in equal widths with 8dp gaps and draws the label, icon
        // and temperature centred in each.
        int n = m.hours.length;
        if (n == 0) return y + h;
        float gap = dp(u, 8);
        // Example: w = 400, u = 2, five slots: gap 16, slotW = (400 − 64) / 5 = 67.2, so tile x
        // positions step by 83.2.
        float slotW = (w - gap * (n - 1)) / n;
        float r = dp(u, 15);
        for (int i = 0; i < n; i++) {
            HourSlot slot = m.hours[i];
            // A null slot keeps its position but draws nothing, leaving an empty space in the row.
            if (slot == null) continue;
            float x = i * (slotW + gap);
            RectF tile = new RectF(x, y, x + slotW, y + h);
            glassRoundRect(c, tile, r);

            float cx = x + slotW / 2f;

            // Hour label with slight tracking.
            TextPaint lp = textPaint(strong, "sans-serif", sp(sU, 11f * textScale));
            lp.setTextAlign(Paint.Align.CENTER);
            lp.setLetterSpacing(0.03f);
            c.drawText(slot.label, cx, y + dp(u, 18), lp);

            // Weather icon.
            int res = CompassWidget.weatherIcon(slot.code, slot.day);
            // The icon is centred 41dp below the tile top, between the label at 18dp and the
            // temperature 13dp above the bottom.
            drawDrawable(ctx, c, res, cx, y + dp(u, 41), dp(u, 30), null);

            // Temperature in medium.
            TextPaint tp = textPaint(soft, "sans-serif-medium", sp(sU, 15f * textScale));
            tp.setTextAlign(Paint.Align.CENTER);
            c.drawText(slot.temp, cx, y + h - dp(u, 13), tp);
        }
        return y + h;
    }

    /**
     * Draws a pill-shaped status bar with a tinted icon and one line of text, truncated to fit.
     */
    private static float drawRain(Context ctx, Canvas c, float u, float sU, float textScale, int w, float y, float h,
            Model m) {
        RectF r = new RectF(0, y, w, y + h);
        // rainWarn switches fill, stroke and text to amber shades; otherwise they are green tints
        // of the GREEN hue.
        int fill = m.rainWarn ? 0x24FFB45A : 0x1A6EE787;
        int stroke = m.rainWarn ? 0x57FFB45A : 0x3D6EE787;
        int text = m.rainWarn ? 0xFFFFE0B0 : 0xFFC9F6D3;
        Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
        fp.setColor(fill);
        // A corner radius of h / 2.2 is slightly more than half the height, so the ends are fully
        // rounded.
        c.drawRoundRect(r, h / 2.2f, h / 2.2f, fp);
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        sp.setStyle(Paint.Style.STROKE);
        sp.setStrokeWidth(dp(u, 1));
        sp.setColor(stroke);
        c.drawRoundRect(r, h / 2.2f, h / 2.2f, sp);

        float iconSize = dp(u, 17);
        float cx = dp(u, 13) + iconSize / 2f;
        drawDrawable(ctx, c, R.drawable.ic_rain_status, cx, y + h / 2f, iconSize, m.rainWarn ? GOLD : GREEN);

        TextPaint tp = textPaint(text, "sans-serif-medium", sp(sU, 12f * textScale));
        tp.setTextAlign(Paint.Align.LEFT);
        String label = m.rainText == null ? "" : m.rainText;
        // Truncate with ellipsis when text exceeds remaining width — never overflow the card.
        float textX = dp(u, 13) + iconSize + dp(u, 9);
        // Available width from the text start to 12dp before the right edge; ellipsize returns the
        // text unchanged when this is zero or negative.
        float maxW = w - textX - dp(u, 12);
        label = ellipsize(tp, label, maxW);
        c.drawText(label, textX, y + h / 2f + dp(u, 4.5f), tp);
        return y + h;
    }

    /**
     * Returns s unchanged when it fits or maxW is not positive; otherwise it returns the longest
     * prefix that still fits with "…" added.
     */
    private static String ellipsize(TextPaint p, String s, float maxW) {
        if (maxW <= 0 || p.measureText(s) <= maxW) return s;
        // Binary search the largest prefix that fits with ellipsis.
        int hi = s.length(), lo = 0;
        while (lo < hi) {
            // Rounding mid up guarantees progress when hi = lo + 1; otherwise lo = mid would
            // repeat forever.
            int mid = (lo + hi + 1) / 2;
            if (p.measureText(s.substring(0, mid) + "…") <= maxW) lo = mid; else hi = mid - 1;
        }
        // If even one character plus the ellipsis does not fit, lo stays 0 and only "…" is
        // returned.
        return s.substring(0, lo) + "…";
    }

    /**
     * Draws the translucent tile fill and then a 1 px border.
     */
    private static void glassRoundRect(Canvas c, RectF r, float radius) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(GLASS_FILL);
        c.drawRoundRect(r, radius, radius, fill);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(1f);
        border.setColor(GLASS_BORDER);
        // The 1 px stroke is centred on its path, so insetting by half a pixel keeps the border
        // entirely inside the fill.
        RectF inset = new RectF(r.left + 0.5f, r.top + 0.5f, r.right - 0.5f, r.bottom - 0.5f);
        c.drawRoundRect(inset, radius, radius, border);
    }

    /**
     * Draws a drawable resource as a square of sizePx centred on (cx, cy), optionally tinted.
     */
    private static void drawDrawable(Context ctx, Canvas c, int resId, float cx, float cy, float sizePx, Integer tint) {
        // Any exception while loading or drawing is swallowed so that one bad icon does not stop
        // the rest of the bitmap.
        try {
            Drawable d = ctx.getDrawable(resId);
            if (d == null) return;
            // mutate gives this drawable its own state, so setTint does not change other users of
            // the same resource.
            d = d.mutate();
            if (tint != null) d.setTint(tint);
            // Rounding the half size first keeps the bounds square with an even side, e.g. 25 px
            // gives half 13 and a 26 px box.
            int half = Math.round(sizePx / 2f);
            d.setBounds(Math.round(cx - half), Math.round(cy - half), Math.round(cx + half), Math.round(cy + half));
            d.draw(c);
        } catch (Exception ignored) {
            // Skip the icon so the rest of the artwork still draws.
        }
    }

    /**
     * Every text style goes through here, so all text gets anti-aliasing and the same drop shadow.
     */
    private static TextPaint textPaint(int color, String family, float sizePx) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTypeface(Typeface.create(family, Typeface.NORMAL));
        p.setTextSize(sizePx);
        // A 3 px blur shifted 1 px down in translucent black keeps light text readable over bright
        // wallpapers.
        p.setShadowLayer(3f, 0f, 1f, 0x66000000);
        return p;
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Both are plain multiplications; callers pass a factor that already includes density and the
     * layout scale.
     */
    private static float dp(float d, float v) { return v * d; }
    private static float sp(float d, float v) { return v * d; }
    private static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }

    /**
     * Compares only the language code, case-insensitively, so any German-speaking region matches.
     */
    static boolean isGermanLocale() {
        return Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).startsWith("de");
    }

}
