/*
 * A solid color drawable that adds a one-pixel outline in a separately set stroke color.
 */
package app.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

/**
 * Works like a colordrawable but includes an outer stroke.
 *
 */
public class StrokeColorDrawable extends ColorDrawable {

	private Paint strokePaint = new Paint();
	/**
	 * Stays 0, which is fully transparent, until setStrokeColor is called, so the outline is
	 * invisible by default.
	 */
	private int strokeColor;
	
	public StrokeColorDrawable(int color) {
		super(color);
	}
	
	public void setStrokeColor(final int strokeColor) {
		this.strokeColor = strokeColor;
	}
	
	
	@Override
	public void draw (Canvas canvas) { 
		super.draw(canvas);
		
		Rect bounds = getBounds();
		
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(strokeColor);
		// Width 0 requests a hairline, one pixel wide regardless of canvas scale.
		strokePaint.setStrokeWidth(0f);
		canvas.drawRect(1, 1, bounds.right, bounds.bottom, strokePaint);
		
	} 
	

}
