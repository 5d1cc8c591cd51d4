package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.svg.SvgViewport;

/**
 * Static helpers that size an SvgViewport to a target and render it into a new bitmap.
 */
public abstract class MapRenderUtils {

	/**
	 * Renders a new bitmap image based on the desired scaling. If the width or height
	 * is defined, the smaller of the two scale factors is used so the result doesn't
	 * exceed either target dimension. If -1 is provided for either value
	 * it's not scaled in that dimension.
	 * 
	 * @param desiredWidth Desired output width in pixels. -1 = don't scale.
	 * @param desiredHeight Desired output height in pixels. -1 = don't scale.
	 */
	public static Bitmap renderToBitmapSize(SvgViewport vp, int desiredWidth, int desiredHeight, Bitmap.Config bitmapConfig) {
		// Bounds are computed first so the width and height used for the factors reflect the
		// viewport's current state.
		vp.computeBounds();
		float xFactor = 1f;
		float yFactor = 1f;

		if(desiredWidth != -1)
			xFactor = desiredWidth / vp.getWidth();
		if(desiredHeight != -1)
			yFactor = desiredHeight / vp.getHeight();

		//if the width or height is defined, use the smaller of the factors. 
		//avoids "overflow out of bounds" cases where a user defines a small width but the map still renders larger than the target size.
		//if both values weren't set don't scale at all.
		if(desiredWidth != -1 || desiredHeight != -1) 
			vp.setScaleX(Math.min(xFactor, yFactor));

		// Recomputed after the scale change so the bitmap below gets the scaled size.
		vp.computeBounds();

		// Bitmap size is the rounded scaled bounds, so it can differ from the target by one pixel.
		Bitmap thumbBitmap = Bitmap.createBitmap(Math.round(vp.getBounds().width()),Math.round(vp.getBounds().height()),bitmapConfig);
		Canvas bcf = new Canvas(thumbBitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		vp.draw(bcf, p);
		return thumbBitmap;
	}
	
	/**
	 * Renders a new bitmap image scaled so that its height is the desired height.
	 * -1 applies a scale of 1.
	 */
	public static Bitmap renderToBitmapHeight(SvgViewport vp, int desiredHeight, Bitmap.Config bitmapConfig) {
		// Bounds are computed before and after scaling, so the bitmap is sized to the scaled
		// viewport.
		vp.computeBounds();
		float xFactor = 1f;
		if(desiredHeight != -1)
			xFactor = desiredHeight / vp.getHeight();
		vp.setScaleX(xFactor);
		vp.computeBounds();
		
		Bitmap thumbBitmap = Bitmap.createBitmap(Math.round(vp.getBounds().width()),Math.round(vp.getBounds().height()),bitmapConfig);
		Canvas bcf = new Canvas(thumbBitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		vp.draw(bcf, p);
		return thumbBitmap;
	}

	/**
	 * Applies an angle rotation (radians) to an xy point around the center cx, cy.
	 * The rotated point is written to result[0] and result[1].
	 */
	public static void rotatePoint(float angle, float xin, float yin, float cx, float cy, float[] result) {
		double cosine = Math.cos(angle);
		double sine = Math.sin(angle);
		
		// Shifting to the origin first makes the rotation turn around (cx, cy) rather than (0, 0).
		float xshft = xin - cx;
		float yshft = yin - cy;
		
		double xNew = cosine * xshft - sine * yshft;
		double yNew = cosine * yshft + sine * xshft;
		
		// The center offset is added back after rotating.
		result[0] = (float) (xNew + cx);
		result[1] = (float) (yNew + cy);
	}
	
	/**
	 * Applies the viewport scale for the desired height.
	 */
	public static void applyScale(SvgViewport vp, int desiredHeight) {
		//-1 applies a scale of 1.
		vp.computeBounds();
		float xFactor = 1f;
		if(desiredHeight != -1)
			xFactor = desiredHeight / vp.getHeight();
		vp.setScaleX(xFactor);
		vp.computeBounds();
	}
}
