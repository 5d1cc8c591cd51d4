/*
 * Turns an SVG "points" list into vertices, then into an open Android Path that is scaled and
 * offset by its own and its parent's transform. setAttribute fills mData, and cacheData rebuilds
 * mPath from it. setTranslate and setScale call cacheData, so the path follows them at once;
 * setRotation only stores the angle. draw renders the cached path, and computeMaxBounds reads the
 * raw vertices.
 */
package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lanrivan.libsvgandroid.SvgConfig;

import java.util.ArrayList;
import java.util.List;

public class SvgPolyline extends SvgItem
{
    /* Usage constants */
    public static final String XMLNAME = "polyline";

    /* The list of polylines vertices */
    private List<PointF> mData = new ArrayList<PointF>();

    private Path mPath;

    /* Constructors */
    public SvgPolyline() { mPath = new Path(); }
    /**
     * Copies the cached path as well as each vertex, so the copy can be drawn before its own
     * cacheData runs.
     */
    public SvgPolyline(SvgPolyline instance)
    {
        super(instance);
        /* Copy elements from the source object */
        mPath = new Path(instance.mPath);
        for (PointF pt : instance.mData) mData.add(new PointF(pt.x, pt.y));
    }

    /**
     * Returns a copy of this item
     */
    @Override
    public SvgPolyline duplicate()
    {
        return new SvgPolyline(this);
    }

    @Override
    public boolean setAttribute(String name, String value)
    {
        boolean ret = false;
        if ( super.setAttribute(name, value) ) ret = true;

        else if ( name.equals("points") )
        {
            /* Parse the list of coordinate pairs */
            float[] temp = {0.f, 0.f};
            int nVertexComponent = 0;
            int from = -1;
            boolean bCurrentlyInNumber = false;
            char c;
            for (int i = 0, n = value.length(); i <= n; i++)
            {
                c = (i < n) ? value.charAt(i) : ' ';
                // Digits and '.' extend one token, so "1.2.3" becomes a single token and
                // Float.parseFloat throws a NumberFormatException on it.
                if (( c >= '0' && c <= '9' ) || c == '.')
                {
                    if ( !bCurrentlyInNumber)
                    {
                        bCurrentlyInNumber = true;
                        from = i;
                    }
                } else if ( c == '-' && !bCurrentlyInNumber)
                {
                    bCurrentlyInNumber = true;
                    from = i;
                }
                else if (bCurrentlyInNumber)
                {
                    // Any other character ends the current number. Example "10,20 30-5": ',' ends
                    // 10 and ' ' ends 20, giving (10,20). Then '-' ends 30 and starts -5, which
                    // the end of the string ends, giving (30,-5).
                    String val = value.substring(from, i);

                    temp[nVertexComponent++] = Float.parseFloat(val);
                    // A '-' both ends the current number and begins the next one, so from must
                    // point at the '-' itself.
                    bCurrentlyInNumber = (c == '-');
                    from = i;

                    // A trailing unpaired coordinate stays in temp and never becomes a vertex.
                    if (nVertexComponent == 2)
                    {
                        PointF pt = new PointF(temp[0], temp[1]);
                        mData.add(pt);

                        nVertexComponent = 0;
                    }
                }
            }

            ret = true;
        }

        return ret;
    }

    @Override
    public void setTranslate(float tx, float ty)
    {
        mTx = tx;
        mTy = ty;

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
        mRotation = degrees;

        /* TODO: what needs to be invalidated? */
    }

    @Override
    public void cacheData()
    {
        // The old path is dropped first, so an empty mData yields an empty path rather than a
        // stale one.
        mPath = new Path();

        if (mData.size() > 0)
        {
            // The polyline should have 2 or more points of data
            PointF pt = mData.get(0);
            // The scale is applied before the offset. Example: point (2,3), mScale 2, mScaleParent
            // 1.5, mTx 10, mTxParent 5 gives x = 2*3 + 15 = 21.
            mPath.moveTo((pt.x * (mScale * mScaleParent)) + (mTx + mTxParent), (pt.y * (mScale * mScaleParent)) + (mTy + mTyParent));

            for (int i = 1; i < mData.size(); i++)
            {
                pt = mData.get(i);
                mPath.lineTo((pt.x * (mScale * mScaleParent)) + (mTx + mTxParent), (pt.y * (mScale * mScaleParent)) + (mTy + mTyParent));
            }
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        if(mDisplay) {
            /* Set up the paint for the filled portion of the polyline */
            if (mFill) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setARGB(mOpacity, mFillR, mFillG, mFillB);
                if (mStroke) canvas.drawPath(mPath, paint);
            }

            /* Set up the paint for the outline of the polyline */
            if (mStroke) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setARGB(mStrokeOpacity, mStrokeR, mStrokeG, mStrokeB);
                paint.setStrokeWidth(mStrokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? (mScale * mScaleParent) : 1.f));
            }

            canvas.drawPath(mPath, paint);
        }
    }

    @Override
    public void computeMaxBounds(RelBounds bounds)
    {
        // The vertices are used unscaled and untranslated, so the bounds are in the item's own
        // coordinates.
        PointF pt;
        for (int i = 0; i < mData.size(); i++)
        {
            pt = mData.get(i);
            bounds.compareLinePoint(pt.x, pt.y);
        }
    }

    @Override
    public void toString(StringBuilder sb, String pre_tabs)
    {
        sb.append(pre_tabs);
        sb.append("<");
        sb.append(XMLNAME);
        sb.append(">");

        /* This is of the standard format if the list is populated */
        if (mData.size() > 0)
        {
            for (int i = 0; i < mData.size(); i++)
            {
                sb.append(mData.get(i).x);
                sb.append(", ");
                sb.append(mData.get(i).y);
                sb.append(", ");
            }

            /* Strip the extra 2 characters from the end */
            sb.delete(sb.length() - 2, sb.length());
        }

        sb.append("</");
        sb.append(XMLNAME);
        sb.append(">");
    }
}
