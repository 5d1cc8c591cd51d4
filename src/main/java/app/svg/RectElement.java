/*
 * Holds an SVG rect's x, y, width and height and draws it as a filled and/or stroked android
 * RectF. applyAttribute records the raw values, and computeBounds rewrites every edge of bounds
 * with the node's scale and offset. draw paints whatever bounds holds at that moment.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import com.lanrivan.libsvgandroid.SvgConfig;

public class RectElement extends SvgNode {

	private RectF bounds = new RectF(0,0,0,0);
	private float rectX;
	private float rectY;
	private float rectWidth;
	private float rectHeight;

	@Override
	public void computeBounds() {
		// Scale is the product scaleX * scaleY. For example, x 5, width 10, product 2 and offset 3
		// give left 13 and right 33.
		bounds.left = rectX * scaleX * scaleY + originX + translateX;
		bounds.top = rectY * scaleX * scaleY + originY + translateY;
		bounds.right = bounds.left + (rectWidth * scaleX * scaleY);
		bounds.bottom = bounds.top + (rectHeight * scaleX * scaleY);
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		if(!isVisible()) {
			return;
		}
		if(filled) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL);
			paint.setARGB(opacity, red, green, blue);
			canvas.drawRect(bounds, paint);
		}
		if(stroked) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Style.STROKE);
			paint.setARGB(strokeAlpha, strokeRed, strokeGreen, strokeBlue);
			paint.setStrokeWidth(strokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? scaleX * scaleY : 1f));
			canvas.drawRect(bounds, paint);
		}
	}

	@Override
	public boolean applyAttribute(String key, String value) {
		if(super.applyAttribute(key, value)) {
			return true;
		}
		else if(key.equals("x")) {
			rectX = Float.parseFloat(value);
			bounds.left = rectX;
			return true;
		}
		else if(key.equals("y")) {
			rectY = Float.parseFloat(value);
			bounds.top = rectY;
			return true;
		}
		else if(key.equals("width")) {
			rectWidth = Float.parseFloat(value);
			// Until computeBounds runs, bounds holds untransformed edges. Right and bottom use
			// whatever x and y were set beforehand, so attribute order matters here.
			bounds.right = rectX + rectWidth;
			return true;
		}
		else if(key.equals("height")) {
			rectHeight = Float.parseFloat(value);
			bounds.bottom = rectY + rectHeight;
			return true;
		}
		return false;
	}

	/**
	 * Returns the field itself, so its edges change the next time computeBounds runs.
	 */
	public RectF getBounds() {
		return bounds;
	}

}
