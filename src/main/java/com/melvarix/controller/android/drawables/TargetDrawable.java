/*
 * Draws a target as a scalable Android Drawable made of a background rectangle, zone shapes filled
 * by per-zone state, optional hit-count labels, an external-trigger dot and an outer border.
 * Everything is laid out in a fixed 92 by 150 unit space that is scaled to fit the bounds. Callers
 * push state through the setters and registerHit; each setter stores the value and calls
 * invalidateSelf when something that may be on screen changed, and draw reads that state back.
 * draw computes the scale and offsets, picks the zone table for the current TargetStyle through
 * getActiveDrawingRules, and hands each ZoneDrawingRules entry to drawZone, which reuses those
 * offsets and the shared Paint, Matrix and Path. A hit starts a 400 ms fill flash that keeps draw
 * invalidating itself until it fades.
 */
package com.melvarix.controller.android.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melvarix.common.domain.ExternalTriggerState;
import com.melvarix.common.domain.SolenoidState;
import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.controller.android.PixelUtil;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.core.ColorUtils;
import com.melvarix.controller.model.TargetSimulationZoneState;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Represents and draws the image for a target.
 */
public class TargetDrawable extends Drawable {

    /**
     * Every path, label center and fixed coordinate below is in this 92 by 150 unit space; draw
     * maps it to pixels with one uniform scale, so the aspect ratio is kept.
     */
    public static final float RELATIVE_WIDTH = 92;
    public static final float RELATIVE_HEIGHT = 150;

    /**
     * Length of the fill flash after a hit; while any hit in a zone group is younger than this,
     * drawZone reports that another frame is needed.
     */
    private static final int FLASH_TIME_MS = 400;

    /**
     * BLANK draws only the background and outer border, NEW adds a centered cross, and
     * TARGET_STYLE draws the zone shapes of targetStyle.
     */
    public enum DrawType {
        BLANK, NEW, TARGET_STYLE
    }

    /**
     * Colors are resolved once from resources in the constructor, so a theme or configuration
     * change only takes effect in a new instance.
     */
    private final int COLOR_STROKE_OUTER_BORDER;
    private final int COLOR_STROKE_ZONE_BORDER;

    private final int COLOR_FILL_BACKGROUND;
    private final int COLOR_FILL_INACTIVE;
    private final int COLOR_FILL_POSITIVE;
    private final int COLOR_FILL_NEGATIVE;
    private final int COLOR_FILL_SHORT;
    private final int COLOR_FILL_HIT;

    private final int COLOR_HIT_COUNT_TEXT_LIGHT;
    private final int COLOR_HIT_COUNT_TEXT_DARK;

    /**
     * Used to turn the fixed 2 dp stroke width into pixels; that width does not scale with the
     * target.
     */
    private final DisplayMetrics displayMetrics;

    // global state

    private DrawType type = DrawType.BLANK;
    /**
     * Non-null only while type is TARGET_STYLE; setBlankType and setNewType clear it, and
     * getActiveDrawingRules then falls back to the tester table.
     */
    private TargetStyle targetStyle = null;
    private SolenoidState solenoidState = SolenoidState.UP;
    private ExternalTriggerState externalTriggerState = ExternalTriggerState.DISCONNECTED;

    // per-zone state

    private final long[] lastHitMs = {0, 0, 0, 0};
    /**
     * These per-zone arrays, together with lastHitMs, hitCounts and zoneStates, are indexed by
     * TargetZone.getOrdinal() and hold four slots, so an ordinal outside 0 to 3 throws. lastHitMs
     * starts at 0, which makes the elapsed time enormous, so no zone flashes before its first hit.
     */
    private final boolean[] shorts = {false, false, false, false};

    // intermediates for drawing to avoid allocation

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The Paint, Matrix and Path are reused by every draw and drawZone call instead of being
     * allocated per frame, so each drawing step overwrites their settings and drawing must stay on
     * one thread.
     */
    private final Matrix matrixTemp = new Matrix();
    private final Path pathTemp = new Path();

    // state for hit counts

    private boolean displayHitCounts = false;
    /**
     * Counts are stored even while displayHitCounts is false, so turning display on shows the
     * latest counts at once.
     */
    private final int[] hitCounts = {0, 0, 0, 0};

    // per-zone simulation state

    private final TargetSimulationZoneState[] zoneStates = {
            TargetSimulationZoneState.NEUTRAL,
            TargetSimulationZoneState.NEUTRAL,
            TargetSimulationZoneState.NEUTRAL,
            TargetSimulationZoneState.NEUTRAL
    };

    // transformation values calculated within `draw`

    private float offsetX, offsetY, scaleFactor;

    public TargetDrawable(Context context) {
        this.displayMetrics = context.getResources().getDisplayMetrics();

        COLOR_STROKE_OUTER_BORDER = ContextCompat.getColor(context, R.color.target_stroke_outer_border);
        COLOR_STROKE_ZONE_BORDER = ContextCompat.getColor(context, R.color.target_stroke_zone_border);
        COLOR_FILL_BACKGROUND = ContextCompat.getColor(context, R.color.target_fill_background);
        COLOR_FILL_INACTIVE = ContextCompat.getColor(context, R.color.target_fill_inactive);
        COLOR_FILL_POSITIVE = ContextCompat.getColor(context, R.color.target_fill_positive);
        COLOR_FILL_NEGATIVE = ContextCompat.getColor(context, R.color.target_fill_negative);
        COLOR_FILL_SHORT = ContextCompat.getColor(context, R.color.target_fill_short);
        COLOR_FILL_HIT = ContextCompat.getColor(context, R.color.target_fill_hit);

        COLOR_HIT_COUNT_TEXT_LIGHT = ContextCompat.getColor(context, R.color.target_hit_count_text_light);
        COLOR_HIT_COUNT_TEXT_DARK = ContextCompat.getColor(context, R.color.target_hit_count_text_dark);
    }

    /**
     * Each type setter skips invalidation when nothing changes, avoiding redundant redraws from
     * repeated updates.
     */
    public void setBlankType() {
        if (this.type != DrawType.BLANK) {
            this.type = DrawType.BLANK;
            this.targetStyle = null;
            this.invalidateSelf();
        }
    }

    public void setNewType() {
        if (this.type != DrawType.NEW) {
            this.type = DrawType.NEW;
            this.targetStyle = null;
            this.invalidateSelf();
        }
    }

    /**
     * The comparison is by reference, which for enum constants is identity, so setting the same
     * style again does nothing.
     */
    public void setTargetStyleType(@NonNull TargetStyle targetStyle) {
        if (this.type != DrawType.TARGET_STYLE || this.targetStyle != targetStyle) {
            this.type = DrawType.TARGET_STYLE;
            this.targetStyle = targetStyle;
            this.invalidateSelf();
        }
    }

    /**
     * DOWN makes draw squash the whole image vertically toward the bottom edge.
     */
    public void setSolenoidState(@NonNull SolenoidState solenoidState) {
        if (this.solenoidState != solenoidState) {
            this.solenoidState = solenoidState;
            this.invalidateSelf();
        }
    }

    /**
     * Only DISCONNECTED hides the trigger dot; ON adds a green fill, and any other state leaves
     * the dot black.
     */
    public void setExternalTriggerState(@NonNull ExternalTriggerState externalTriggerState) {
        if (this.externalTriggerState != externalTriggerState) {
            this.externalTriggerState = externalTriggerState;
            this.invalidateSelf();
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // This save and the restore near the end bracket the solenoid scale, so it never leaks
        // into whatever draws on the canvas after this drawable.
        canvas.save();
        boolean redraw = false;

        // The smaller axis ratio wins so that the whole 92 by 150 target fits, and the leftover
        // space on the other axis is split evenly. For bounds 184 wide and 150 high, the scale is
        // min(2, 1) = 1, offsetX is left + (184 - 92) / 2 = left + 46 and offsetY is top. drawZone
        // reads these fields, so they must be set before any zone is drawn.
        this.scaleFactor = Math.min(
                this.getBounds().width() / RELATIVE_WIDTH,
                this.getBounds().height() / RELATIVE_HEIGHT);
        this.offsetX = this.getBounds().left +
                (this.getBounds().width() - scaleFactor * RELATIVE_WIDTH) / 2f;
        this.offsetY = this.getBounds().top +
                (this.getBounds().height() - scaleFactor * RELATIVE_HEIGHT) / 2f;

        if (solenoidState == SolenoidState.DOWN) {
            // This squashes everything drawn after it, including the trigger dot and the outer
            // border, to 20% height. The pivot y is getBounds().bottom, the bottom edge of the
            // bounds.
            canvas.scale(1f, 0.2f, 0f, this.getBounds().bottom);
        }

        this.paint.setStyle(Paint.Style.FILL);

        // E_TYPE and F_TYPE get a transparent background here and a transparent outer border
        // below, so only their zone outline is visible.
        if (this.type == DrawType.TARGET_STYLE && (this.targetStyle == TargetStyle.E_TYPE || this.targetStyle == TargetStyle.F_TYPE)) {
            this.paint.setColor(Color.TRANSPARENT);
        } else {
            this.paint.setColor(COLOR_FILL_BACKGROUND);
        }

        canvas.drawRect(this.offsetX, this.offsetY,
                this.offsetX + scaleFactor * RELATIVE_WIDTH,
                this.offsetY + scaleFactor * RELATIVE_HEIGHT,
                paint);

        // One timestamp is taken per frame so that every zone compares against the same moment.
        final long currentTimeMs = System.currentTimeMillis();

        if (this.type == DrawType.NEW) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(COLOR_STROKE_OUTER_BORDER);
            this.paint.setStrokeWidth(PixelUtil.convertDipToPixel(2f, this.displayMetrics));
            // The cross is centered on (46, 75), the middle of the unit space, with arms 23 units
            // long: horizontal from x 23 to 69 and vertical from y 52 to 98.
            canvas.drawLine(
                    this.offsetX + this.scaleFactor * 23f,
                    this.offsetY + this.scaleFactor * 75f,
                    this.offsetX + this.scaleFactor * 69f,
                    this.offsetY + this.scaleFactor * 75f,
                    paint);
            canvas.drawLine(
                    this.offsetX + this.scaleFactor * 46f,
                    this.offsetY + this.scaleFactor * 52f,
                    this.offsetX + this.scaleFactor * 46f,
                    this.offsetY + this.scaleFactor * 98f,
                    paint);
        } else if (this.type == DrawType.TARGET_STYLE) {
            final ZoneDrawingRules[] rules = this.getActiveDrawingRules();

            // The OR keeps redraw true if any zone is still flashing, while every zone is still
            // drawn.
            for (final ZoneDrawingRules rule : rules) {
                redraw |= this.drawZone(canvas, currentTimeMs, rule);
            }
        }

        if (externalTriggerState != ExternalTriggerState.DISCONNECTED) {
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.paint.setColor(Color.BLACK);
            // A black disc of radius 10 at (15, 15). For ON, a green disc of radius 9 at (14, 14)
            // covers it; because the green is shifted one unit up and left, a thin black edge
            // shows on the lower right.
            canvas.drawCircle(this.offsetX + this.scaleFactor * 15f, this.offsetY + this.scaleFactor * 15f, this.scaleFactor * 10f, paint);
            if (externalTriggerState == ExternalTriggerState.ON) {
                this.paint.setColor(Color.GREEN);
                canvas.drawCircle(this.offsetX + this.scaleFactor * 14f, this.offsetY + this.scaleFactor * 14f, this.scaleFactor * 9f, paint);
            }
        }

        // The outer border is stroked last so that it sits over the zone shapes and the trigger
        // dot.
        this.paint.setStyle(Paint.Style.STROKE);

        if (this.type == DrawType.TARGET_STYLE && (this.targetStyle == TargetStyle.E_TYPE || this.targetStyle == TargetStyle.F_TYPE)) {
            this.paint.setColor(Color.TRANSPARENT);
        } else {
            this.paint.setColor(COLOR_STROKE_OUTER_BORDER);
        }

        this.paint.setStrokeWidth(PixelUtil.convertDipToPixel(2f, this.displayMetrics));
        canvas.drawRect(this.offsetX, this.offsetY,
                this.offsetX + scaleFactor * RELATIVE_WIDTH,
                this.offsetY + scaleFactor * RELATIVE_HEIGHT,
                paint);

        canvas.restore();

        // Invalidating from inside draw schedules the next frame, which is how the hit flash
        // animates; this stops once every flash is older than FLASH_TIME_MS.
        if (redraw) {
            this.invalidateSelf();
        }
    }

    /**
     * Draws one zone group and returns true while a hit flash in that group is still running. The
     * fill color is merged from all physical zones the group covers, and the label shows their
     * summed hit count.
     */
    private boolean drawZone(@NonNull Canvas canvas, long currentTimeMs, @NonNull ZoneDrawingRules rule) {
        // Scaling comes first and translation second, so a unit point (x, y) lands at (offsetX + x
        // * scaleFactor, offsetY + y * scaleFactor), matching how draw places the background.
        this.matrixTemp.reset();
        this.matrixTemp.postScale(scaleFactor, scaleFactor);
        this.matrixTemp.postTranslate(offsetX, offsetY);
        rule.path.transform(this.matrixTemp, this.pathTemp);

        long minMsSinceHit = Long.MAX_VALUE;
        int colorFill = COLOR_FILL_INACTIVE;
        boolean drawAgain = false;
        int hitCountTotal = 0;
        boolean anyShorts = false;

        for (final TargetZone zone : rule.physicalZones) {
            final int ord = zone.getOrdinal();

            // The newest hit among the grouped zones drives the flash.
            minMsSinceHit = Math.min(minMsSinceHit, currentTimeMs - this.lastHitMs[ord]);

            // NEGATIVE outranks POSITIVE. POSITIVE only replaces the inactive color, while
            // NEGATIVE always overwrites, so a group with one POSITIVE and one NEGATIVE zone is
            // filled negative in either order.
            switch (zoneStates[ord]) {
                case POSITIVE:
                    if (colorFill == COLOR_FILL_INACTIVE) {
                        colorFill = COLOR_FILL_POSITIVE;
                    }
                    break;
                case NEGATIVE:
                    colorFill = COLOR_FILL_NEGATIVE;
                    break;
                default:
                    // no change
                    break;
            }

            hitCountTotal += this.hitCounts[ord];
            anyShorts |= this.shorts[ord];
        }

        // A short overrides both the state color and the flash, and a shorted group does not
        // request redraws.
        if (anyShorts) {
            colorFill = COLOR_FILL_SHORT;
        } else if (minMsSinceHit < FLASH_TIME_MS) {
            drawAgain = true;
            // The arithmetic runs in long because minMsSinceHit is long. The ratio falls from 255
            // at the moment of the hit toward 0 at 400 ms; 100 ms after a hit it is 255 * 300 /
            // 400 = 191 after truncation.
            int ratio = (int) (255 * (FLASH_TIME_MS - minMsSinceHit) / FLASH_TIME_MS);
            colorFill = ColorUtils.blend(colorFill, COLOR_FILL_HIT, ratio);
        }

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(colorFill);
        // The same transformed path is filled and then stroked, so the zone border sits on top of
        // the fill.
        canvas.drawPath(this.pathTemp, this.paint);

        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(COLOR_STROKE_ZONE_BORDER);
        this.paint.setStrokeWidth(PixelUtil.convertDipToPixel(2f, this.displayMetrics));
        canvas.drawPath(this.pathTemp, this.paint);

        if (this.displayHitCounts) {
            // The text color is picked against the final fill, including any flash or short color,
            // so the number stays readable.
            if (ColorUtils.isColorDark(colorFill)) {
                this.paint.setColor(COLOR_HIT_COUNT_TEXT_LIGHT);
            } else {
                this.paint.setColor(COLOR_HIT_COUNT_TEXT_DARK);
            }

            this.paint.setStyle(Paint.Style.FILL);
            final String s = Integer.toString(hitCountTotal);
            // The sp size is converted to pixels, divided by the pixel size of 1 dp and multiplied
            // by scaleFactor, so the label grows and shrinks with the target rather than with the
            // screen.
            this.paint.setTextSize(PixelUtil.convertSpToPixelF(rule.getLabelSizeSp(s)) * this.scaleFactor / PixelUtil.convertDipToPixelF(1f));
            // Subtracting half the measured width centers the text horizontally. Subtracting half
            // of ascent plus descent (ascent is negative) shifts the baseline so that the glyphs
            // are centered vertically on the label point.
            final float stringWidth = this.paint.measureText(s);
            canvas.drawText(s,
                    this.offsetX + (this.scaleFactor * rule.labelCenterX - stringWidth / 2f),
                    this.offsetY + (this.scaleFactor * rule.labelCenterY - (paint.ascent() + paint.descent()) / 2f),
                    this.paint);
        }

        return drawAgain;
    }

    /**
     * Registers a hit on this target. A short animation will play.
     */
    public void registerHit(@NonNull TargetZone zone) {
        // The timestamp is stored even when the current style does not draw the zone, so a later
        // style change can still show a recent flash.
        this.lastHitMs[zone.getOrdinal()] = System.currentTimeMillis();

        // While type is BLANK or NEW, targetStyle is null and the tester table covers all four
        // zones, so this invalidates even though no zones are drawn.
        if (this.isZoneVisible(zone)) {
            this.invalidateSelf();
        }
    }

    /**
     * Toggling display forces a redraw because the counts themselves are kept up to date either
     * way.
     */
    public void setDisplayHitCounts(boolean displayHitCounts) {
        if (this.displayHitCounts != displayHitCounts) {
            this.displayHitCounts = displayHitCounts;
            this.invalidateSelf();
        }
    }

    /**
     * Unchanged states are ignored. Changes to zones that the current style does not draw are
     * stored without a redraw.
     */
    public void setZoneState(@NonNull TargetZone zone, @NonNull TargetSimulationZoneState state) {
        if (this.zoneStates[zone.getOrdinal()] != state) {
            this.zoneStates[zone.getOrdinal()] = state;

            if (this.isZoneVisible(zone)) {
                this.invalidateSelf();
            }
        }
    }

    public void updateHitCount(@NonNull TargetZone zone, int hitCount) {
        this.hitCounts[zone.getOrdinal()] = hitCount;

        // Counts are only drawn when displayHitCounts is set, so otherwise there is nothing to
        // repaint.
        if (this.displayHitCounts && this.isZoneVisible(zone)) {
            this.invalidateSelf();
        }
    }

    /**
     * Unlike setZoneState, this does not compare with the old value, so every call on a visible
     * zone triggers a redraw.
     */
    public void setZoneShort(@NonNull TargetZone zone, boolean isShort) {
        this.shorts[zone.getOrdinal()] = isShort;

        if (this.isZoneVisible(zone)) {
            this.invalidateSelf();
        }
    }

    /**
     * One drawable shape of a style: the physical zones it stands for, its outline in unit
     * coordinates, and where and how large its hit-count label is. Several physical zones in one
     * rule share one fill and one summed count.
     */
    private static class ZoneDrawingRules {
        @NonNull
        final Collection<TargetZone> physicalZones;
        @NonNull
        final Path path;
        final float labelCenterX, labelCenterY, labelSizeSpSingleDigit, labelSizeSpDoubleDigits,
                labelSizeSpTripleDigits;

        ZoneDrawingRules(@NonNull Collection<TargetZone> physicalZones, @NonNull Path path,
                         float labelCenterX, float labelCenterY,
                         float labelSizeSpSingleDigit, float labelSizeSpDoubleDigits, float labelSizeSpTripleDigits) {
            this.physicalZones = physicalZones;
            this.path = path;

            this.labelCenterX = labelCenterX;
            this.labelCenterY = labelCenterY;
            this.labelSizeSpSingleDigit = labelSizeSpSingleDigit;
            this.labelSizeSpDoubleDigits = labelSizeSpDoubleDigits;
            this.labelSizeSpTripleDigits = labelSizeSpTripleDigits;
        }

        /**
         * Picks a label size by string length. "7" uses the single-digit size, "42" the
         * double-digit size, and "100" or longer the triple-digit size. An empty string also gets
         * the single size, and a negative count such as "-5" counts its sign as a character.
         */
        float getLabelSizeSp(@NonNull String message) {
            switch (message.length()) {
                case 0:
                case 1:
                    return labelSizeSpSingleDigit;
                case 2:
                    return labelSizeSpDoubleDigits;
                default:
                    return labelSizeSpTripleDigits;
            }
        }
    }

    /**
     * Four 46 by 75 quadrants tile the unit space, each with its label at the quadrant center, for
     * example (23, 37.5) for the top left. This table is also the fallback for a null or unlisted
     * style.
     */
    private static final ZoneDrawingRules[] TESTER_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_1),
                    PathParser.createPathFromPathData("M 0 0 L 46 0 L 46 75 L 0 75 Z"),
                    23f, 37.5f,
                    24f, 20f, 16f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_2),
                    PathParser.createPathFromPathData("M 46 0 L 92 0 L 92 75 L 46 75 Z"),
                    69f, 37.5f,
                    24f, 20f, 16f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_3),
                    PathParser.createPathFromPathData("M 0 75 L 46 75 L 46 150 L 0 150 Z"),
                    23f, 112.5f,
                    24f, 20f, 16f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_4),
                    PathParser.createPathFromPathData("M 46 75 L 92 75 L 92 150 L 46 150 Z"),
                    69f, 112.5f,
                    24f, 20f, 16f)
    };

    /**
     * Zones 1 to 3 are merged into one shape, and ZONE_4 appears in no rule, so isZoneVisible
     * reports it as hidden and its updates cause no redraw. The label y of 85.205 is the midpoint
     * of the body's straight sides, (34.97 + 135.44) / 2.
     */
    private static final ZoneDrawingRules[] SILHOUETTE_ONE_ZONE_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    EnumSet.of(
                            TargetZone.ZONE_1,
                            TargetZone.ZONE_2,
                            TargetZone.ZONE_3
                    ),
                    PathParser.createPathFromPathData("M 13.77 47.53 L 24.51 34.97 L 32.57 34.97 L 32.57 8.28 L 37.94 2.00 L 54.06 2.00 L 59.43 8.28 L 59.43 34.97 L 67.49 34.97 L 78.23 47.53 L 78.23 135.44 L 67.49 148.00 L 24.51 148.00 L 13.77 135.44 Z"),
                    46f, 85.205f,
                    24f, 20f, 16f)
    };

    /**
     * Zone 1 is the upper shape spanning y 2 to 33.40, with its label at their midpoint 17.70;
     * zones 2 and 3 share the lower shape.
     */
    private static final ZoneDrawingRules[] SILHOUETTE_TWO_ZONES_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_1),
                    PathParser.createPathFromPathData("M 32.57 8.28 L 37.94 2.00 L 54.06 2.00 L 59.43 8.28 L 59.43 33.40 L 32.57 33.40 Z"),
                    46f, 17.70f,
                    13f, 13f, 13f),
            new ZoneDrawingRules(
                    EnumSet.of(
                            TargetZone.ZONE_2,
                            TargetZone.ZONE_3
                    ),
                    PathParser.createPathFromPathData("M 13.77 47.53 L 24.51 34.97 L 67.49 34.97 L 78.23 47.53 L 78.23 135.44 L 67.49 148.00 L 24.51 148.00 L 13.77 135.44 Z"),
                    46f, 85.205f,
                    13f, 13f, 13f)
    };

    /**
     * The zone 3 outline runs around zone 2's shape and leaves it as a cut-out, so the two never
     * overlap. Zone 3's label sits at y 42.82, in its band above zone 2, which starts at y 50.67.
     */
    private static final ZoneDrawingRules[] SILHOUETTE_THREE_ZONES_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_1),
                    PathParser.createPathFromPathData("M 32.57 8.28 L 37.94 2.00 L 54.06 2.00 L 59.43 8.28 L 59.43 33.40 L 32.57 33.40 Z"),
                    46f, 17.70f,
                    13f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_2),
                    PathParser.createPathFromPathData("M 32.57 56.95 L 37.94 50.67 L 54.06 50.67 L 59.43 56.95 L 59.43 113.46 L 54.06 119.74 L 48.69 119.74 L 48.69 148.00 L 43.31 148.00 L 43.31 119.74 L 37.94 119.74 L 32.57 113.46 Z"),
                    46f, 85.205f,
                    13f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_3),
                    PathParser.createPathFromPathData("M 13.77 47.53 L 24.51 34.97 L 67.49 34.97 L 78.23 47.53 L 78.23 135.44 L 67.49 148.00 L 48.69 148.00 L 48.69 119.74 L 54.06 119.74 L 59.43 113.46 L 59.43 56.95 L 54.06 50.67 L 37.94 50.67 L 32.57 56.95 L 32.57 113.46 L 37.94 119.74 L 43.31 119.74 L 43.31 148.00 L 24.51 148.00 L 13.77 135.44 Z"),
                    46f, 42.82f,
                    13f, 13f, 13f)
    };

    /**
     * Three side-by-side shapes with labels at x 24, 46 and 68, all at the common body height of
     * 85.205.
     */
    private static final ZoneDrawingRules[] CARBON_FBIQIT_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_1),
                    PathParser.createPathFromPathData("M 45.6591,1.5016 V 9.6289 H 39.8632 C 38.5449,9.6289 37.4766,10.7361 37.4766,12.1024 V 37.9074 C 37.4766,38.09743 37.44705,38.28589 37.38947,38.46571 L 34.87187,46.29381 C 34.7908,46.54587 34.74913,46.8105 34.74913,47.07592 V 148.49592 H 21.45213 C 16.93283,148.49592 13.26963,144.69922 13.26963,140.01522 V 80.41222 C 13.26963,72.69092 15.17663,65.09722 18.81023,58.35622 L 27.66553,41.92422 C 29.83993,37.88882 30.76953,33.25982 30.32863,28.66022 C 29.65661,21.65112 29.80283,14.58422 30.76351,7.61122 C 31.24613,4.10432 34.14411,1.49882 37.56261,1.49882 H 45.65871 Z"),
                    24f, 85.205f,
                    13f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_2),
                    PathParser.createPathFromPathData("M 56.569,47.07555 V 148.49555 H 35.431 V 47.07555 C 35.431,46.88552 35.46055,46.69706 35.51813,46.51724 L 38.03573,38.68914 C 38.1168,38.43708 38.15847,38.17245 38.15847,37.90703 V 12.10203 C 38.15847,11.12597 38.92141,10.33523 39.86317,10.33523 H 52.13717 C 53.07891,10.33523 53.84187,11.12597 53.84187,12.10203 V 37.90703 C 53.84187,38.17244 53.88354,38.43707 53.96461,38.68914 L 56.48221,46.51724 C 56.53979,46.69706 56.56934,46.88552 56.56934,47.07555 Z"),
                    46f, 60.82f,
                    13f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_3),
                    PathParser.createPathFromPathData("M 78.73,80.416 V 140.019 C 78.73,144.703 75.0668,148.4997 70.5475,148.4997 H 57.2505 V 47.0797 C 57.2505,46.81429 57.20883,46.54966 57.12776,46.29759 L 54.61016,38.46949 C 54.55258,38.28967 54.52303,38.10121 54.52303,37.91118 V 12.10618 C 54.52303,10.73988 53.45473,9.63268 52.13643,9.63268 H 46.34053 V 1.50538 H 54.43663 C 57.85513,1.50538 60.75303,4.11088 61.23573,7.61778 C 62.19642,14.59078 62.34263,21.65778 61.67061,28.66678 C 61.22966,33.26678 62.15929,37.89578 64.33371,41.93078 L 73.18901,58.36278 C 76.82261,65.10418 78.72961,72.69778 78.72961,80.41878 Z"),
                    68f, 85.205f,
                    13f, 13f, 13f)
    };

    /**
     * The three-zone layout plus a ZONE_4 shape to its upper right, which reaches x 85.06.
     */
    private static final ZoneDrawingRules[] DUAL_SILHOUETTES_FOUR_ZONES_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_1),
                    PathParser.createPathFromPathData("M 32.57 8.28 L 37.94 2.00 L 54.06 2.00 L 59.43 8.28 L 59.43 33.40 L 32.57 33.40 Z"),
                    46f, 17.70f,
                    13f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_2),
                    PathParser.createPathFromPathData("M 32.57 56.95 L 37.94 50.67 L 54.06 50.67 L 59.43 56.95 L 59.43 113.46 L 54.06 119.74 L 48.69 119.74 L 48.69 148.00 L 43.31 148.00 L 43.31 119.74 L 37.94 119.74 L 32.57 113.46 Z"),
                    46f, 85.205f,
                    13f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_3),
                    PathParser.createPathFromPathData("M 13.77 47.53 L 24.51 34.97 L 67.49 34.97 L 78.23 47.53 L 78.23 135.44 L 67.49 148.00 L 48.69 148.00 L 48.69 119.74 L 54.06 119.74 L 59.43 113.46 L 59.43 56.95 L 54.06 50.67 L 37.94 50.67 L 32.57 56.95 L 32.57 113.46 L 37.94 119.74 L 43.31 119.74 L 43.31 148.00 L 24.51 148.00 L 13.77 135.44 Z"),
                    46f, 42.82f,
                    13f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_4),
                    PathParser.createPathFromPathData("M 59.43 34.97 L 59.43 14.43 L 67.97 4.45 L 75.55 4.45 L 85.06 15.56 L 85.06 24.42 L 71.79 39.93 L 67.49 34.97 Z"),
                    72.245f, 19.99f,
                    13f, 13f, 13f)
    };

    /**
     * One shape stands for zones 1 to 3; ZONE_4 is not drawn for this style.
     */
    private static final ZoneDrawingRules[] POPPER_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    EnumSet.of(
                            TargetZone.ZONE_1,
                            TargetZone.ZONE_2,
                            TargetZone.ZONE_3
                    ),
                    PathParser.createPathFromPathData("R 45 35 30 Z"),
                    46f, 85.205f,
                    24f, 20f, 16f)
    };

    /**
     * This one outline stands for zones 1 to 3. draw suppresses the background and outer border
     * for E_TYPE, so this outline alone forms the image.
     */
    private static final ZoneDrawingRules[] E_TYPE_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    EnumSet.of(
                            TargetZone.ZONE_1,
                            TargetZone.ZONE_2,
                            TargetZone.ZONE_3
                    ),
                    PathParser.createPathFromPathData("M 81.078658,146.53278 C 80.889573,120.83344 80.498135,82.538216 80.411886,56.842197 C 80.388666,49.348354 76.915467,44.312651 70.430173,41.03845 C 68.950664,40.29205 67.461203,39.565556 66.021501,38.749494 C 62.91984,36.994627 61.383937,34.291005 61.334178,30.738147 C 61.231339,23.390268 61.148407,16.03907 61.009082,8.69119 C 60.995813,8.0376767 60.836584,7.0822864 60.398701,6.7870442 C 56.368201,4.0867398 52.065681,1.9271597 47.109656,1.7015814 C 41.238061,1.4328779 35.701512,2.660289 30.718949,5.9510778 C 29.839868,6.5316101 29.541312,7.2249315 29.547947,8.2864762 C 29.594389,15.913012 29.574486,23.539547 29.567851,31.166083 C 29.564534,35.445435 27.378443,38.669878 23.447459,40.351763 C 21.878383,41.02518 20.279451,41.688646 18.849702,42.604228 C 13.96334,45.735785 10.90812,49.972012 10.921389,56.05599 C 10.95788,70.811464 11.117109,131.32947 11.117109,146.08494 M 11.117109,146.08494 C 11.113792,147.34552 11.213311,148.10519 12.848732,148.10519 C 35.008199,148.13173 57.167666,148.21466 79.327132,148.33409 C 80.746931,148.34072 81.108517,147.86302 81.075341,146.53278 Z"),
                    46f, 85.205f,
                    24f, 20f, 16f)
    };

    /**
     * As with E_TYPE, zones 1 to 3 share one outline, drawn without background or outer border.
     */
    private static final ZoneDrawingRules[] F_TYPE_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    EnumSet.of(
                            TargetZone.ZONE_1,
                            TargetZone.ZONE_2,
                            TargetZone.ZONE_3
                    ),
                    PathParser.createPathFromPathData("M 9.8942086,103.62866 C 9.8942086,103.62866 63.478262,103.62866 63.478262,103.62866 C 69.694672,103.62866 75.911082,103.62866 82.127493,103.62866 C 82.843552,103.62866 83.154055,103.3118 83.154055,102.59254 C 83.154055,101.47722 83.154055,100.36506 83.154055,99.249707 C 83.154055,93.527301 83.112864,87.804896 83.182568,82.085654 C 83.201582,80.688314 82.770678,79.579321 81.921547,78.55588 C 81.680747,78.264371 81.436782,77.972861 81.199151,77.678188 C 78.664427,74.553994 75.543547,72.199746 71.833347,70.647169 C 67.784126,68.951983 64.492152,66.350599 62.153872,62.611706 C 60.991064,60.754937 60.211637,58.733387 59.704694,56.597792 C 59.020318,53.701725 57.54701,51.265099 55.19922,49.427348 C 52.262113,47.126973 48.928951,46.097189 45.168053,46.433058 C 43.162453,46.613664 41.248738,47.035085 39.471263,47.995155 C 36.017703,49.861434 33.524168,52.567377 32.46592,56.394996 C 31.642136,59.373443 30.488837,62.133258 28.413532,64.471649 C 26.493478,66.6326 24.380152,68.533733 21.747208,69.797995 C 20.143996,70.567942 18.493258,71.261869 16.962919,72.155395 C 14.247596,73.7365 11.950503,75.834092 10.06847,78.353084 C 9.4569686,79.170579 8.8074449,79.940537 8.8169503,81.12241 C 8.8644761,88.270672 8.8391288,95.418934 8.8391288,102.56403 C 8.8391288,103.4639 9.0038858,103.62866 9.8942086,103.62866 Z"),
                    46f, 85.205f,
                    24f, 20f, 16f)
    };

    /**
     * Four separate shapes, each labelled at the center of its shape; for example, the square from
     * (3, 17.5) to (43, 57.5) is labelled at (23, 37.5). Only single-digit labels use size 20, and
     * longer ones use 13.
     */
    private static final ZoneDrawingRules[] CARBON_FOUR_ZONES_DRAWING_RULES = new ZoneDrawingRules[]{
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_1),
                    PathParser.createPathFromPathData("M 3 17.5 L 43 17.5 L 43 57.5 L 3 57.5 Z"),
                    23f, 37.5f,
                    20f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_2),
                    PathParser.createPathFromPathData("R 69 37.5 20 Z"),
                    69f, 37.5f,
                    20f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_3),
                    PathParser.createPathFromPathData("M 69 92.5 L 89 112.5 L 69 132.5 L 49 112.5 Z"),
                    69f, 112.5f,
                    20f, 13f, 13f),
            new ZoneDrawingRules(
                    Collections.singleton(TargetZone.ZONE_4),
                    PathParser.createPathFromPathData("M 23 92.5 L 43 132.5 L 3 132.5 Z"),
                    23f, 112.5f,
                    20f, 13f, 13f)
    };

    /**
     * Maps targetStyle to its zone table. A null style (BLANK or NEW) and any style not listed
     * fall through to the tester table, so this never returns null.
     */
    @NonNull
    private ZoneDrawingRules[] getActiveDrawingRules() {
        if (this.targetStyle == TargetStyle.SILHOUETTE_ONE_ZONE) {
            return SILHOUETTE_ONE_ZONE_DRAWING_RULES;
        } else if (this.targetStyle == TargetStyle.SILHOUETTE_TWO_ZONES) {
            return SILHOUETTE_TWO_ZONES_DRAWING_RULES;
        } else if (this.targetStyle == TargetStyle.SILHOUETTE_THREE_ZONES) {
            return SILHOUETTE_THREE_ZONES_DRAWING_RULES;
        } else if (this.targetStyle == TargetStyle.DUAL_SILHOUETTES_FOUR_ZONES) {
            return DUAL_SILHOUETTES_FOUR_ZONES_DRAWING_RULES;
        } else if (this.targetStyle == TargetStyle.POPPER) {
            return POPPER_DRAWING_RULES;
        } else if (this.targetStyle == TargetStyle.E_TYPE) {
            return E_TYPE_DRAWING_RULES;
        } else if (this.targetStyle == TargetStyle.F_TYPE) {
            return F_TYPE_DRAWING_RULES;
        } else if (this.targetStyle == TargetStyle.CARBON_FOUR_ZONES) {
            return CARBON_FOUR_ZONES_DRAWING_RULES;
        } else if (this.targetStyle == TargetStyle.CARBON_FBIQIT) {
            return CARBON_FBIQIT_DRAWING_RULES;
        } else {
            return TESTER_DRAWING_RULES;
        }
    }

    /**
     * Returns true if any rule of the current table draws this zone; the setters use it to skip
     * redraws for zones that are not on screen.
     */
    public boolean isZoneVisible(@NonNull TargetZone zone) {
        for (final ZoneDrawingRules rules : this.getActiveDrawingRules()) {
            if (rules.physicalZones.contains(zone)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Alpha and color filters are ignored, so callers cannot fade or tint this drawable through
     * them.
     */
    @Override
    public void setAlpha(int i) {
        // intentionally blank
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // intentionally blank
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because parts are left undrawn: the letterbox around the unit
        // area and, for E_TYPE and F_TYPE, everything outside the outline.
        return PixelFormat.TRANSLUCENT;
    }
}
