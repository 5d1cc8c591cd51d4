/*
 * Holds sizes and colours read once from resources, plus one anti-aliased Paint that drawUnits and
 * the subclasses' drawArrow reconfigure on every draw. Each step sets the style, colour and stroke
 * width it needs before drawing, because the Paint keeps whatever the previous step left.
 */
package arrow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.obsabex.landrule.R;

import app.map2.MapConfig;

/**
 * Draws the board's unit chips (a disc in the player's colour with the unit count, an optional
 * highlight ring and an optional expanding "explosion" ring) and, in subclasses, the arrow between
 * two territories. Port of the old ui.animate.Effects; one Paint is reused, so a renderer must not
 * be used from two threads.
 */
public abstract class ArrowRenderer {

	/**
	 * Shared with subclasses and changed by every draw call. The text size and alignment set in
	 * drawUnits persist afterwards.
	 */
	protected final Paint paint;
	/**
	 * Arrow stroke width in pixels; it is not scaled by zoom.
	 */
	protected final float arrowStrokeWidth;

	private final MapConfig mapConfig;
	private final float countTextSize;
	private final float countTextStroke;
	private final float chipStroke;
	private final float chipStrokeHighlight;
	private final float explosionRadiusMaxAddition;
	private final float explosionStroke;
	private final int chipStrokeColor;
	private final int chipTextColor;

	public ArrowRenderer(Context context, MapConfig mapConfig) {
		this.mapConfig = mapConfig;
		Resources res = context.getResources();
		countTextSize = res.getDimension(R.dimen.unit_count_text_size);
		countTextStroke = res.getDimension(R.dimen.unit_count_text_stroke);
		chipStroke = res.getDimension(R.dimen.unit_count_stroke_width_chip);
		chipStrokeHighlight = res.getDimension(R.dimen.unit_count_stroke_width_chip_hilight);
		arrowStrokeWidth = res.getDimension(R.dimen.territory_arrow_stroke_width);
		explosionRadiusMaxAddition = res.getDimension(R.dimen.territory_explosion_radius_max_addition);
		explosionStroke = res.getDimension(R.dimen.territory_explosion_radius_stroke);
		chipStrokeColor = res.getColor(R.color.territory_chip_units_stroke);
		chipTextColor = res.getColor(R.color.territory_chip_units_text_color);

		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * Draws the arrow from one territory toward the other; progress 0 draws nothing, 1 reaches the
	 * target.
	 */
	public abstract void drawArrow(Canvas canvas, float zoom, PointF from, PointF to, float progress, int color);

	/**
	 * Draws a unit chip centred on (cx, cy) and returns its radius.
	 *
	 * @param count unit count shown on the chip; Integer.MIN_VALUE shows no count
	 * @param fillMode 0 fills the chip with the player colour, 1 draws a faint chip (units on their
	 *        way or gone)
	 * @param ring draws a ring of ringColor/ringAlpha around the chip
	 * @param explode draws a ring of explodeColor that grows from the chip and fades as progress
	 *        goes from 0 to 1, with alpha explodeAlpha
	 */
	public float drawUnits(Canvas canvas, float zoom, float cx, float cy, int count, int playerColor, int fillMode,
			boolean ring, int ringColor, int ringAlpha, boolean explode, int explodeColor, float progress, int explodeAlpha) {

		// The chip is sized by the map's chip size (in bitmap pixels) at the current zoom; maps
		// without one fall back to the text size, as the old Effects did.
		float radius = mapConfig.getChipSize() > 0 ? mapConfig.getChipSize() * zoom / 2f : countTextSize * zoom;
		String text = count == Integer.MIN_VALUE ? "" : String.valueOf(count);
		// The text size is taken from the radius before any widening, so a widened chip keeps the
		// smaller text.
		float textSize = radius;
		paint.setTextSize(textSize);
		// Example: chip size 40 at zoom 1.5 gives a radius and text size of 30. If "125" measures
		// 70 px and the chip stroke is 3, the radius grows to 35 + 6 = 41 so the count fits inside
		// the stroke. With no count the measured width is 0.
		radius = Math.max(radius, paint.measureText(text) / 2f + chipStroke * 2);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(playerColor);
		if (fillMode == 1) {
			// This must follow setColor, which replaces the alpha with the colour's own. An alpha
			// of 96 out of 255 leaves the chip mostly see-through.
			paint.setAlpha(96);
		}
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setStyle(Paint.Style.STROKE);
		// setColor replaces the faint fill's alpha with the stroke colour's own, so the outline is
		// not faded.
		paint.setColor(chipStrokeColor);
		paint.setStrokeWidth(chipStroke);
		canvas.drawCircle(cx, cy, radius, paint);

		if (text.length() > 0) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(countTextStroke);
			paint.setColor(chipTextColor);
			paint.setTextAlign(Paint.Align.CENTER);
			// Shifting the baseline by a third of the text size roughly centres it on cy.
			canvas.drawText(text, cx, cy + textSize / 3f, paint);
		}

		if (ring) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(ringColor);
			paint.setAlpha(clampAlpha(ringAlpha));
			paint.setStrokeWidth(chipStrokeHighlight);
			// A stroke is centred on its circle, so half its width plus one pixel puts the ring
			// just outside the outline. With radius 30 and width 4 the ring is drawn at 33.
			canvas.drawCircle(cx, cy, radius + chipStrokeHighlight / 2 + 1, paint);
		}

		if (explode) {
			// Progress is clamped to 0..1. With an addition of 20, zoom 2 and progress 0.5, the
			// ring sits 20 px outside the chip.
			float radiusExplosion = radius + explosionRadiusMaxAddition * zoom * Math.max(0f, Math.min(1f, progress));
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(explodeColor);
			paint.setAlpha(clampAlpha(explodeAlpha));
			paint.setStrokeWidth(explosionStroke);
			canvas.drawCircle(cx, cy, radiusExplosion, paint);
		}

		// The returned radius includes the widening for the text, but not the ring or the
		// explosion.
		return radius;
	}

	private static int clampAlpha(int alpha) {
		return Math.max(0, Math.min(255, alpha));
	}

	public void release() {
	}
}
