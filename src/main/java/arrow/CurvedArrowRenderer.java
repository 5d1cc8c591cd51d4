/*
 * Builds a quadratic curve from source to target through a control point beside the midpoint. It
 * then measures the curve and draws only the leading fraction of its length given by progress.
 */
package arrow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import app.map2.MapConfig;

/**
 * Arrow as a curve that bows to one side of the straight line between the two territories, drawn
 * from the source up to the given progress.
 */
public class CurvedArrowRenderer extends ArrowRenderer {

	/** Sideways offset of the curve's control point, as a fraction of the distance. */
	private static final float BOW = 0.25f;

	/**
	 * Reused across calls so a frame allocates no paths. Like the Paint, they tie one renderer to
	 * one thread.
	 */
	private final Path curve = new Path();
	private final Path segment = new Path();
	private final PathMeasure measure = new PathMeasure();

	public CurvedArrowRenderer(Context context, MapConfig mapConfig) {
		super(context, mapConfig);
	}

	@Override
	public void drawArrow(Canvas canvas, float zoom, PointF from, PointF to, float progress, int color) {
		if (from == null || to == null || progress <= 0f) {
			return;
		}
		float dx = to.x - from.x;
		float dy = to.y - from.y;
		// (-dy, dx) is perpendicular to the line. From (0,0) to (100,0) the control point is
		// (50,25), so in screen coordinates the curve bows downward.
		float controlX = (from.x + to.x) / 2f - dy * BOW;
		float controlY = (from.y + to.y) / 2f + dx * BOW;

		curve.reset();
		curve.moveTo(from.x, from.y);
		curve.quadTo(controlX, controlY, to.x, to.y);
		measure.setPath(curve, false);
		segment.reset();
		// Progress above 1 is capped at the full curve; progress of 0 or below returned earlier.
		measure.getSegment(0, measure.getLength() * Math.min(1f, progress), segment, true);

		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(arrowStrokeWidth);
		canvas.drawPath(segment, paint);
	}
}
