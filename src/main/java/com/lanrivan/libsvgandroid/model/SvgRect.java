/*
 * Holds an SVG rect's x, y, width and height, and keeps mRc as the on-screen rectangle used for
 * drawing and bounds. Parsing sets mRc straight from the raw values, and cacheData later rewrites
 * it with scale and offset applied. setTranslate and setScale call cacheData, but the plain
 * setters do not, so mRc keeps old values until the next cacheData.
 */
package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lanrivan.libsvgandroid.SvgConfig;

public class SvgRect extends SvgItem
{
    /* Usage constants */
    public static final String XMLNAME = "rect";

    /* Usage variables */
    private RectF mRc;
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;

    /* Constructors */
    public SvgRect()
    {
        mRc = new RectF(0.f, 0.f, 0.f, 0.f);
    }
    public SvgRect(SvgRect instance)
    {
        super(instance);
        /* Copy elements from the source object */
        mX = instance.mX;
        mY = instance.mY;
        mWidth = instance.mWidth;
        mHeight = instance.mHeight;
        // mRc is copied into a new RectF, so the duplicate and the source do not share the cached
        // rectangle.
        mRc = new RectF(instance.mRc);
    }

    /**
     * Returns a copy of this item
     */
    @Override
    public SvgRect duplicate()
    {
        return new SvgRect(this);
    }

    @Override
    public boolean setAttribute(String name, String value)
    {
        boolean ret = true;
        if ( !super.setAttribute(name, value) )
        {
            // Right and bottom are computed from mX and mY as they stand at that moment, so the
            // attribute order matters. x=5 then width=10 gives right 15, but width=10 then x=5
            // gives left 5 and right 10. Float.parseFloat throws on a malformed value.
            if ( name.equals("x") ) { mX = Float.parseFloat(value); mRc.left = mX; }
            else if ( name.equals("y") ) { mY = Float.parseFloat(value); mRc.top = mY; }
            else if ( name.equals("width") ) { mWidth = Float.parseFloat(value); mRc.right = mX+mWidth; }
            else if ( name.equals("height") ) { mHeight = Float.parseFloat(value); mRc.bottom = mY+mHeight; }
            else ret = false;
        }

        return ret;
    }

    @Override
    public void setTranslate(float x, float y)
    {
        setTx(x);
        setTy(y);

        /* The internal caches have been invalidated by this action */
        cacheData();
    }

    @Override
    public void setScale(float scale)
    {
        mScale = scale;

        /* The internal caches have been invalidated by this action */
        cacheData();
    }

    @Override
    public void setRotation(float degrees)
    {
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        if(getDisplay() ) {
            /* Draw the filled portion of the rectangle */
            if (mFill) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setARGB(mOpacity, mFillR, mFillG, mFillB);
                canvas.drawRect(mRc, paint);
            }

            /* Draw the outline of the rectangle */
            if (mStroke) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setARGB(mStrokeOpacity, mStrokeR, mStrokeG, mStrokeB);
                paint.setStrokeWidth(mStrokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? (mScale * mScaleParent) : 1.f));
                canvas.drawRect(mRc, paint);
            }
        }
    }

    @Override
    public void cacheData()
    {
        // The scale multiplies the position and the size alike, and the offsets are added after.
        // Example: mX 4, mWidth 10, mScale 2, mScaleParent 0.5, mTx 3, mTxParent 1 gives left = 4
        // + 4 = 8 and right = 8 + 10 = 18.
        mRc.left = (mX * mScale * mScaleParent) + mTx + mTxParent;
        mRc.top = (mY * mScale * mScaleParent) + mTy + mTyParent;
        mRc.right = mRc.left + (mWidth * mScale * mScaleParent);
        mRc.bottom = mRc.top + (mHeight * mScale * mScaleParent);
    }

    public float getX() { return mX; }
    public void setX(float value) { this.mX = value; }

    public float getY() { return mY; }
    public void setY(float value) { this.mY = value; }

    public float getWidth() { return mWidth; }
    public void setWidth(float value) { this.mWidth = value; }

    public float getHeight() { return mHeight; }
    public void setHeight(float value) { this.mHeight = value; }

    @Override
    public void computeMaxBounds(RelBounds bounds)
    {
        // The bounds use the scaled and translated mRc, so they reflect the transform only after
        // cacheData has run.
        bounds.compare(mRc);
    }

    /**
     * For internal use by the library, avoiding the need to duplicate the bounding-box calculation, as a rectangle can be trivially computed
     */
    public RectF getCachedPosition() { return mRc; }

    @Override
    public void toString(StringBuilder sb, String pre_tabs)
    {
        sb.append(pre_tabs);
        sb.append("<");
        sb.append(XMLNAME);
        sb.append(">");

        // Prints the raw attribute values, not the cached on-screen rectangle.
        sb.append(" id: ");
        sb.append(mId);

        sb.append("  x:");
        sb.append(mX);

        sb.append("  y:");
        sb.append(mY);

        sb.append("  w:");
        sb.append(mWidth);

        sb.append("  h:");
        sb.append(mHeight);

        sb.append(" </");
        sb.append(XMLNAME);
        sb.append(">");
    }
}
