/*
 * Grows a rectangle to enclose every point passed to update.
 */
package com.lanrivan.libsvgandroid.model.util;

import android.graphics.PointF;
import android.graphics.RectF;

public class Bounds {
	private RectF mRc;

	public void reset() {
		// The rectangle starts inverted, with left and top at the maximum and right and bottom at
		// the minimum, so the first point sets all four edges.
		mRc = new RectF(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	public Bounds() {
		reset();
	}

	public void update(PointF pt) {
		if (pt.x < mRc.left) mRc.left = pt.x;
		if (pt.x > mRc.right) mRc.right = pt.x;
		if (pt.y < mRc.top) mRc.top = pt.y;
		if (pt.y > mRc.bottom) mRc.bottom = pt.y;
	}

	public RectF get() {
		// Returns the live rectangle, which stays inverted if no point was added.
		return mRc;
	}
}
