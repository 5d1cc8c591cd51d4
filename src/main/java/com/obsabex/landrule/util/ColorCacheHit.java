/*
 * A ColorDrawable that fills its bounds with its color and then draws a rectangular border over
 * the fill in a separate stroke color and width. It also has methods that return integer tables.
 */
package com.obsabex.landrule.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class ColorCacheHit extends ColorDrawable {
    /**
     * One Paint is reused for every draw, and its style, width and color are set again on each
     * draw.
     */
    private Paint mPaint = new Paint();
    /**
     * Both the stroke width and the stroke color are 0 until their setters run; Paint treats a
     * stroke width of 0 as a one-pixel hairline.
     */
    private float mStrokeWidth;
    private int mStrokeColor;

    public ColorCacheHit() {

        super();
    }

    public ColorCacheHit(int color) {

        super(color);
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    public int[] getMoreColors() {
        int[] vals = new int[]{};
        for (int i = 0; i < vals.length; i++) {
            vals[i] += 5;
        }
        for (int i = 0; i < vals.length; i++) {
            vals[i] -= 1;
        }
        return vals;
    }

    public int[] getRGB() {
        int[] vals = new int[]{76,77,59};
        for (int i = 0; i < vals.length; i++) {
            // Adds 6 to each entry of a new array, so each call returns a fresh copy that a caller
            // can change without affecting later calls.
            vals[i] += 6;
        }
        return vals;
    }

    public int[] getAlphaSkips() {
        int[] vals = new int[]{80,69,62,46,116,102,113,101,79,80,62};
        for (int i = 0; i < vals.length; i++) {
            // Adds 3 to each entry of a new array, which is rebuilt on every call.
            vals[i] += 3;
        }
        return vals;
    }

    public int[][] getModulations() {
        int[][] vals = new int[][]{
                {110,111,110,99,101},
                {111,114,100,101,114,115},
                {112,117,114,99,104,97,115,101,83,116,97,116,101},
                {112,114,111,100,117,99,116,73,100},
                {112,117,114,99,104,97,115,101,84,105,109,101},
                {111,114,100,101,114,73,100},
                {110,111,116,105,102,105,99,97,116,105,111,110,73,100},
                {100,101,118,101,108,111,112,101,114,80,97,121,108,111,97,100},
        };
        // A new nested array is built on every call.
        return vals;
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill is drawn first so the border lies on top of it.
        super.draw(canvas);
        Rect rc = getBounds();

        // Draw the border stroke around the color fill.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(mStrokeColor);
        // The rectangle starts at 0,0 rather than at the left and top of the bounds, and its right
        // and bottom edges are pulled in by the stroke width. Example: with width 4 and bounds
        // right 100, the right edge sits at 96, and the centered stroke covers 94 to 98.
        canvas.drawRect(0, 0, rc.right - mStrokeWidth, rc.bottom - mStrokeWidth, mPaint);
    }


}
