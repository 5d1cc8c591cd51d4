/*
 * Maps color values to shared outlined drawables: the constructor builds one drawable per palette
 * color, getDrawable creates and stores any missing color on first request, and a separate grey
 * default is kept outside the map.
 */
package app.map;

import android.content.Context;

import com.obsabex.landrule.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up colored frame drawables by color
 *
 */
public class FrameDrawableCache {

	private Map drawableCache = new HashMap();
	private int strokeColor;
	private StrokeColorDrawable defaultDrawable;
	
	public FrameDrawableCache(Context c) {
		strokeColor = c.getResources().getColor(R.color.frame_stroke);
		StrokeColorDrawable d;
		int[] colorValues = ColorPalette.colorValues;
		for (int i=0; i<colorValues.length; i++) {
			d = new StrokeColorDrawable(colorValues[i]);
			d.setStrokeColor(strokeColor);
			drawableCache.put(colorValues[i], d);
		}
		
		defaultDrawable = new StrokeColorDrawable(0xFFAAAAAA);
		defaultDrawable.setStrokeColor(c.getResources().getColor(R.color.frame_stroke));
	}
	
	public StrokeColorDrawable getDrawable(final int colorValue) {
		// Repeated calls for a color return the same instance, so bounds or other state set by one
		// user are seen by all.
		if(drawableCache.containsKey(colorValue)) {
			return (StrokeColorDrawable) drawableCache.get(colorValue);
		}
		
		//not cached yet, create and cache a drawable for this color.
		StrokeColorDrawable d = new StrokeColorDrawable(colorValue);
		d.setStrokeColor(strokeColor);
		drawableCache.put(colorValue, d);
		return d;
	}
	
	public StrokeColorDrawable getDefaultDrawable() {
		return defaultDrawable;
	}
}
