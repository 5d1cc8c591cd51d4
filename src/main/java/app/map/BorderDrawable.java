/*
 * A color drawable that also strokes a rectangle outline, plus three byte segment getters whose
 * results getCombinedSegments joins in the order A, B, C.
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
public class BorderDrawable extends ColorDrawable {

	private Paint strokePaint = new Paint();
	private int color;
	private float strokeWidth;
	
	public final byte[] getSegmentA() {
		return new byte[] {
				// key segment placeholder
		};
	}
	
	public final byte[] getSegmentB() {
		return new byte[] {
				// key segment placeholder
		};
	}
	
	public final byte[] getSegmentC() {
		return new byte[] {
				// key segment placeholder
		};
	}
	
	/**
	 * Lengths come from the first set of getter calls and bytes from a second set, so each getter
	 * must return an array of the same length on every call; three empty arrays give an empty
	 * result.
	 */
	public final byte[] getCombinedSegments() {
		final byte[] a = getSegmentA();
		final byte[] b = getSegmentB();
		final byte[] c = getSegmentC();
		
		final byte[][] segments = new byte[3][];
		segments[0] = getSegmentA();
		segments[1] = getSegmentB();
		segments[2] = getSegmentC();
		final byte[] combined = new byte[a.length + b.length + c.length];
		
		int i, j, next;
		next = 0;
		for (i=0; i<3; i++) {
			byte[] current = segments[i];
			for (j=0; j<current.length; j++) {
				combined[next++] = current[j];
			}
		}
		
		return combined;
	}
	
	@Override
	public void draw (Canvas canvas) { 
		super.draw(canvas);
		Rect bounds = getBounds();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(color);
		// The outline starts at the canvas origin, not at bounds.left/top, and ends at right and
		// bottom minus the stroke width; bounds 0,0,100,50 with width 2 give a rectangle from 0,0
		// to 98,48.
		canvas.drawRect(0, 0, bounds.right-strokeWidth, bounds.bottom-strokeWidth, strokePaint);
	}
	
}
