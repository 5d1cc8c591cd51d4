/*
 * Parses an SVG "points" list into PointF vertices and builds an open android Path through them,
 * then fills and/or strokes it. The constructor supplies an empty Path so draw works before
 * computeBounds runs. computeBounds rebuilds the Path from the points using the node's scale and
 * offset; unlike the polygon, it applies no rotation and does not close the path.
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

public class PolylineElement extends SvgNode {

	private Path path;

	public PolylineElement() {
		// Gives draw a non-null, empty Path until computeBounds first runs.
		path = new Path();
	}

	private List points = new ArrayList();

	@Override
	public void computeBounds() {
		path = new Path();
		if(points.size() > 0) {
			PointF p = (PointF) points.get(0);
			// Coordinates are scaled by scaleX * scaleY, then offset by origin plus translation.
			// (1,4) with product 3 and offset (0,5) becomes (3,17).
			path.moveTo(p.x * (scaleX * scaleY) + (originX + translateX), p.y * (scaleX * scaleY) + (originY + translateY));
			int pointCount = points.size();
			for(int pointIndex = 1; pointIndex < pointCount; pointIndex++) {
				p = (PointF) points.get(pointIndex);
				path.lineTo(p.x * (scaleX * scaleY) + (originX + translateX), p.y * (scaleX * scaleY) + (originY + translateY));
			}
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
		// The path is drawn once for each paint setup that is enabled, fill first and stroke on
		// top; with neither set, nothing is drawn.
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
			// Loops up to charCount inclusive, reading the position past the end as a space so the
			// last number is parsed.
			for(int charIndex = 0; charIndex <= charCount; charIndex++) {

				char c = charIndex < charCount ? value.charAt(charIndex) : ' ';

				// A minus sign ends any number being parsed and starts a new one
				if((c < '0' || c > '9') && c != '.' && (c != '-' || parsingNumber)) {
					if(parsingNumber) {
						String coordString = value.substring(startIndex, charIndex);
						point[pointCoordIndex] = Float.parseFloat(coordString);
						pointCoordIndex++;
						// An odd coordinate count leaves the last value unpaired and dropped.
						if(pointCoordIndex == 2) {
							PointF p = new PointF(point[0], point[1]);
							points.add(p);
							pointCoordIndex = 0;
						}
						parsingNumber = false;
					}
					// A minus reaches here only when it ends a number. It begins the next number
					// at its own index so the sign is kept: "1-2" gives 1 and -2.
					if(c == '-') {
						startIndex = charIndex;
						parsingNumber = true;
					}
					continue;
				}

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
