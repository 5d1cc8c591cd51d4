/*
 * Hands out one shared bordered drawable per color, so views with the same color reuse a single
 * instance. Every drawable gets the stroke width and color read from resources when the cache is
 * built. The colors in UserColors.COLORS are built in advance, any other color is created on its
 * first request and kept, and a grey drawable is held apart from the map.
 */
package com.obsabex.landrule.util;

import android.content.Context;

import com.obsabex.landrule.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of bordered color drawables.
 */
public class ColorDrawableCache {

    /**
     * Keyed by the ARGB int. If COLORS repeats a color, it gets a single entry.
     */
    private Map<Integer, ColorBorderDrawable> mDrawables = new HashMap<Integer, ColorBorderDrawable>();

    private float mDimensionStrokeWidth;
    private int mStrokeColor;

    private ColorBorderDrawable mDrawableGrey;

    public ColorDrawableCache(Context ctx) {

        // getDimension returns the value already converted to pixels for the current display.
        mDimensionStrokeWidth = ctx.getResources().getDimension(R.dimen.frame_stroke_width);
        mStrokeColor = ctx.getResources().getColor(R.color.frame_stroke);

        // Build cache of colors
        int[] colors = UserColors.COLORS;
        for (int cc = 0; cc < colors.length; cc++) {
            ColorBorderDrawable d = new ColorBorderDrawable(colors[cc]);
            d.setStrokeWidth(mDimensionStrokeWidth);
            d.setStrokeColor(mStrokeColor);
            mDrawables.put(colors[cc], d);
        }

        // Grey drawable
        mDrawableGrey = new ColorBorderDrawable(0xFFAAAAAA);
        // The grey drawable is not put in the map, so getDrawable with the same grey builds and
        // caches a second instance.
        mDrawableGrey.setStrokeWidth(ctx.getResources().getDimension(R.dimen.frame_stroke_width));
        mDrawableGrey.setStrokeColor(ctx.getResources().getColor(R.color.frame_stroke));
    }

    public ColorBorderDrawable getDrawable(int color) {
        ColorBorderDrawable cbd = null;
        // Repeated calls for a color return the same object, so callers share its bounds and
        // state.
        if (mDrawables.containsKey(color)) {
            // Grab existing drawable from the cache
            cbd = mDrawables.get(color);
        } else {
            // Dynamically create a new cached drawable
            cbd = new ColorBorderDrawable(color);
            cbd.setStrokeWidth(mDimensionStrokeWidth);
            cbd.setStrokeColor(mStrokeColor);

            // Entries are never removed, so the map grows by one for each new color requested.
            mDrawables.put(color, cbd);
        }
        return cbd;
    }

    public ColorBorderDrawable getDrawableGrey() {
        return mDrawableGrey;
    }
}
