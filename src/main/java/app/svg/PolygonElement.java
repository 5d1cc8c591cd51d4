/*
 * Parses an SVG "points" list into PointF vertices and builds a closed android Path from them,
 * optionally rotated about a pivot, then fills and/or strokes it. applyAttribute collects the
 * points, and computeBounds turns them into the Path using the node's transform. draw paints that
 * Path, so computeBounds must run before the first draw.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;

import com.lanrivan.libsvgandroid.SvgConfig;

import java.util.ArrayList;
import java.util.List;

public class PolygonElement extends SvgNode {

	private Path path;

	/**
	 * Vertices in the element's own coordinates; the transform is applied only when computeBounds
	 * builds the path.
	 */
	private List points = new ArrayList();

	@Override
	public void computeBounds() {

		path = new Path();

		if(points.size() > 0) {

			// A total rotation of exactly zero takes the branch below, which uses no trigonometry.
			if(rotation + rotationOffset > 0 || rotation + rotationOffset < 0) {

				// Rotate:

				float rotationRadians = (float) Math.toRadians(rotation + rotationOffset);
				int pointCount = points.size();
				for(int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
					PointF p = (PointF) points.get(pointIndex);
					// Rotates about the pivot before scaling and offsetting. With 90 degrees and
					// pivot (0,0), the point (1,0) becomes about (0,1).
					float rotatedX =  (float) (Math.cos(rotationRadians) * (p.x - pivotX) - (Math.sin(rotationRadians) * (p.y - pivotY)) + pivotX);
					float rotatedY =  (float) (Math.sin(rotationRadians) * (p.x - pivotX) + (Math.cos(rotationRadians) * (p.y - pivotY)) + pivotY);
					float x = rotatedX * (scaleX * scaleY) + (originX + translateX);
					float y = rotatedY * (scaleX * scaleY) + (originY + translateY);
					if(pointIndex == 0) {
						path.moveTo(x, y);
					} else {
						path.lineTo(x, y);
					}
				}

			} else {

				// Move to first point:

				PointF p = (PointF) points.get(0);
				// Each coordinate is multiplied by scaleX * scaleY, then offset by origin plus
				// translation. (2,3) with product 2 and offset (10,0) lands at (14,6).
				path.moveTo(p.x * (scaleX * scaleY) + (originX + translateX), p.y * (scaleX * scaleY) + (originY + translateY));

				// Line to each point:

				int pointCount = points.size();
				for(int pointIndex = 1; pointIndex < pointCount; pointIndex++) {
					p = (PointF) points.get(pointIndex);
					path.lineTo(p.x * (scaleX * scaleY) + (originX + translateX), p.y * (scaleX * scaleY) + (originY + translateY));
				}

			}

			// Close Path:

			path.close();

		}

	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		if(!visible) {
			return;
		}
		if(filled) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL);
			paint.setARGB(opacity, red, green, blue);
			canvas.drawPath(path, paint);
		}
		if(stroked) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Style.STROKE);
			paint.setARGB(strokeAlpha, strokeRed, strokeGreen, strokeBlue);
			paint.setStrokeWidth(strokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? scaleX * scaleY : 1f));
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public boolean applyAttribute(String key, String value) {
		if(super.applyAttribute(key, value)) {
			return true;
		}
		if(key.equals("points")) {

			float[] point = new float[]{0,0};
			int pointCoordIndex = 0;
			boolean parsingNumber = false;

			int charCount = value.length();
			int startIndex = -1;
			// Numbers are grouped in pairs. "0,0 10,0 10-5" gives (0,0), (10,0) and (10,-5), and a
			// lone trailing coordinate never forms a point.
			for(int charIndex = 0; charIndex <= charCount; charIndex++) {

				char c = charIndex < charCount ? value.charAt(charIndex) : ' ';

				// A minus sign after a number ends it and starts the next number
				if((c < '0' || c > '9') && c != '.' && (c != '-' || parsingNumber)) {
					if(parsingNumber) {
						String coordString = value.substring(startIndex, charIndex);
						point[pointCoordIndex] = Float.parseFloat(coordString);
						pointCoordIndex++;
						if(pointCoordIndex == 2) {
							PointF p = new PointF(point[0], point[1]);
							points.add(p);
							pointCoordIndex = 0;
						}
						parsingNumber = false;
					}
					// The end of the string acts as a separator, so the last coordinate
					// counts without a trailing separator; a minus sign goes on to start a number.
					if(c != '-') {
						continue;
					}
				}

				// Digits, dots and a minus that starts a number reach here. The start index is
				// recorded only once, so the characters that follow extend the same number.
				if(!parsingNumber) {
					startIndex = charIndex;
					parsingNumber = true;
				}

			}

			return true;

		}
		return false;
	}

}
