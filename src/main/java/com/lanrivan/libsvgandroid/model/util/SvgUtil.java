package com.lanrivan.libsvgandroid.model.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanrivan.libsvgandroid.model.Svg;
import com.lanrivan.libsvgandroid.model.parsers.StaticParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SvgUtil {
	private SvgUtil() {
	}

	public static final int MAX_DIM_DONT_CARE = -1;

	/**
	 * Creates a bitmap from an SVG in an InputStream.  The bitmap will either be scaled to fit
	 * maxWidth or maxHeight.
	 *
	 * @param inputStream an InputStream from which an SVG can be read
	 * @param maxWidth the maximum size in the x direction, or MAX_DIM_DONT_CARE if unconstrained
	 * @param maxHeight the maximum size in the y direction, or MAX_DIM_DONT_CARE if unconstrained
	 *
	 * @return a scaled bitmap
	 *
	 * @throws Exception
	 */
	public static Bitmap renderSvg(Context ctx, InputStream inputStream, int maxWidth, int maxHeight, Bitmap.Config bmpConfig) throws Exception {
		Svg svg;

		// Parses without group filters, so every group is kept.
		svg = StaticParser.parseInput(ctx, inputStream);

		return renderSvg(svg, maxWidth, maxHeight, bmpConfig);
	}

	public static Bitmap renderSvg(Context ctx, String svgMarkup, int maxWidth, int maxHeight, Bitmap.Config bmpConfig ) throws Exception {
		// Uses the platform default charset, unlike the string parse path, which always uses
		// UTF-8.
		InputStream inputStream = new ByteArrayInputStream(svgMarkup.getBytes());
		return renderSvg(ctx, inputStream, maxWidth, maxHeight, bmpConfig);
	}

	public static Bitmap renderSvg(Svg svg, int maxWidth, int maxHeight, Bitmap.Config bmpConfig) throws Exception {
		// Cached size must be current before dimensions are read for the scale.
		svg.cacheData();

		float xscale = 1;
		if (maxWidth != MAX_DIM_DONT_CARE) {
			// Example: maxWidth 200 over width 50 gives xscale 4.
			xscale = maxWidth/svg.getWidth();
		}

		float yscale = 1;

		if (maxHeight != MAX_DIM_DONT_CARE) {
			yscale = maxHeight/svg.getHeight();
		}

		// The smaller factor keeps aspect ratio so both limits hold; with both limits unset, no
		// scale is set.
		if (maxWidth != MAX_DIM_DONT_CARE || maxHeight != MAX_DIM_DONT_CARE) {
			float scale = Math.min(xscale, yscale);
			svg.setScale(scale); // Now rescale the whole thing!
		}

		// Bitmap size is taken from the cached position, so it must reflect the new scale.
		svg.cacheData(); // note we must recalculate the cached data!
		// Rounded dimensions; a zero size after rounding makes createBitmap fail.
		Bitmap bmp = Bitmap.createBitmap(Math.round(svg.getCachedPosition().width()), Math.round(svg.getCachedPosition().height()), bmpConfig);
		Canvas canvas = new Canvas(bmp);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

			svg.draw(canvas, p);

		return bmp;
	}

	public static Bitmap renderSvgToHeight(Svg svg, int maxHeight, Bitmap.Config bmpConfig) throws Exception {
		svg.cacheData();

		float yscale = 1;

		if (maxHeight != MAX_DIM_DONT_CARE) {
			yscale = maxHeight/svg.getHeight();
		}

		// Unlike renderSvg, the scale is always set, even to 1 when the height is unconstrained.
		svg.setScale(yscale); // Now rescale the whole thing!
		svg.cacheData(); // note we must recalculate the cached data!
		Bitmap bmp = Bitmap.createBitmap(Math.round(svg.getCachedPosition().width()), Math.round(svg.getCachedPosition().height()), bmpConfig);
		Canvas canvas = new Canvas(bmp);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

			svg.draw(canvas, p);

		return bmp;
	}

	public static void scaleSvgToHeight(Svg svg, int maxHeight) throws Exception {
		svg.cacheData();

		float yscale = 1;

		if (maxHeight != MAX_DIM_DONT_CARE) {
			yscale = maxHeight/svg.getHeight();
		}

		svg.setScale(yscale); // Now rescale the whole thing!
		svg.cacheData(); // note we must recalculate the cached data!

    }
	/**
	 * Rotates (x0,y0) by PHI radians about (xPixel,yPixel) and writes x then y into res, which
	 * needs at least two slots. Example: PHI = pi/2 turns (1,0) about the origin into about (0,1).
	 */
	public static void rotate(float PHI, float x0, float y0, float xPixel, float yPixel, float res[]) {
		res[0] = (float) (Math.cos(PHI) * ((float)x0 - (float)xPixel)
				- Math.sin(PHI) * ((float)y0 - (float)yPixel) + (float)xPixel); 	// x
		res[1] = (float) (Math.sin(PHI) * ((float)x0 - (float)xPixel)
				+ Math.cos(PHI) * ((float)y0 - (float)yPixel) + (float)yPixel); 	// y
	}

}
