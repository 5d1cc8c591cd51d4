package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lanrivan.libsvgandroid.SvgConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed polygon built from the "points" attribute, drawn through a cached Path.
 */
public class SvgPolygon extends SvgItem
{
    /* Usage constants */
    public static final String XMLNAME = "polygon";

    /* The list of polygons vertices */
    private List<PointF> mData = new ArrayList<PointF>();

    private Path mPath;

    /* Constructors */
    public SvgPolygon() {}
    /**
     * Copies the vertices and the cached path of the source object.
     */
    public SvgPolygon(SvgPolygon instance)
    {
        super(instance);
        /* Copy elements from the source object */
        for (PointF pt : instance.mData)
        {
            mData.add(new PointF(pt.x, pt.y));
        }
        mPath = new Path(instance.mPath);
    }

    /**
     * Returns a copy of this item
     */
    @Override
    public SvgPolygon duplicate()
    {
        return new SvgPolygon(this);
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
                // Digits and '.' extend the current number; a '-' starts a new number, ending
                // any number already in progress, so "1-2" reads as "1" and "-2".
                if ( (c >= '0' && c <= '9') || c == '.' )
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
                    // A number running to the end of the string is terminated by the end of
                    // the input.
                    String val = value.substring(from, i);

                    temp[nVertexComponent++] = Float.parseFloat(val);
                    bCurrentlyInNumber = false;

                    if (nVertexComponent == 2)
                    {
                        PointF pt = new PointF(temp[0], temp[1]);
                        mData.add(pt);

                        nVertexComponent = 0;
                    }

                    if (c == '-')
                    {
                        bCurrentlyInNumber = true;
                        from = i;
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

        /* The internal caches have been invalidated by this action */
        cacheData();
    }

    @Override
    public void cacheData()
    {
        mPath = new Path();

        if (mData.size() > 0)
        {

            float finalAngle = mRotation + mRotationParent;
            // Rotate the points only when there is a non-zero angle
            if (finalAngle > 0.f || finalAngle < 0.f)
            {
                float theta = (float) Math.toRadians(finalAngle);

                for (int i = 0, m = mData.size(); i < m; i++)
                {
                    PointF pt = mData.get(i);

                    float x = (float) ((Math.cos(theta) * (pt.x - mRotationPtX)) - (Math.sin(theta) * (pt.y - mRotationPtY)) + mRotationPtX);
                    float y = (float) ((Math.sin(theta) * (pt.x - mRotationPtX)) + (Math.cos(theta) * (pt.y - mRotationPtY)) + mRotationPtY);

                    if (i == 0)
                    {
                        mPath.moveTo((x * (mScale * mScaleParent)) + (mTx + mTxParent), (y * (mScale * mScaleParent)) + (mTy + mTyParent));
                    }
                    else
                    {
                        mPath.lineTo((x * (mScale * mScaleParent)) + (mTx + mTxParent), (y * (mScale * mScaleParent)) + (mTy + mTyParent));
                    }
                }
            }
            else
            {
                // The polygon should have 2 or more points of data
                PointF pt = mData.get(0);
                mPath.moveTo((pt.x * (mScale * mScaleParent)) + (mTx + mTxParent), (pt.y * (mScale * mScaleParent)) + (mTy + mTyParent));

                for (int i = 1; i < mData.size(); i++)
                {
                    pt = mData.get(i);
                    mPath.lineTo((pt.x * (mScale * mScaleParent)) + (mTx + mTxParent), (pt.y * (mScale * mScaleParent)) + (mTy + mTyParent));
                }
            }
            // Closing adds the edge from the last vertex back to the first, which is what makes
            // this a polygon rather than a polyline.
            mPath.close();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        if(mDisplay) {
            /* Draw the filled portion of the polygon */
            if (mFill) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setARGB(mOpacity, mFillR, mFillG, mFillB);
                // mPath is null until cacheData() has run, since the default constructor does not
                // create it.
                canvas.drawPath(mPath, paint);
            }

            /* Draw the outline of the polygon */
            if (mStroke) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setARGB(mStrokeOpacity, mStrokeR, mStrokeG, mStrokeB);
                paint.setStrokeWidth(mStrokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? (mScale * mScaleParent) : 1.f));

                canvas.drawPath(mPath, paint);
            }
        }
    }

    @Override
    public void computeMaxBounds(RelBounds bounds)
    {
        for (PointF pt : mData)
        {
            // Bounds use the raw parsed points, without scale, translate or rotation applied.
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
