/*
 * Draws the straight segment from the source to a point interpolated toward the target by
 * progress. It uses the shared Paint and a fixed stroke width.
 */
package arrow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import app.map2.MapConfig;

/**
 * Arrow as a straight line from the source toward the target, as the old Effects drew it.
 */
public class StraightArrowRenderer extends ArrowRenderer {

	public StraightArrowRenderer(Context context, MapConfig mapConfig) {
		super(context, mapConfig);
	}

	@Override
	public void drawArrow(Canvas canvas, float zoom, PointF from, PointF to, float progress, int color) {
		if (from == null || to == null) {
			return;
		}
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(arrowStrokeWidth);
		// The end point is interpolated from the source toward the target.
		float endX = from.x + (to.x - from.x) * progress;
		// Progress is not clamped. From (0,0) to (100,40) at 0.5 the line ends at (50,20); at 0 it
		// has zero length.
		float endY = from.y + (to.y - from.y) * progress;
		canvas.drawLine(from.x, from.y, endX, endY, paint);
	}
}
