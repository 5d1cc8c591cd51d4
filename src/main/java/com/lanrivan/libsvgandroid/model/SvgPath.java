package com.lanrivan.libsvgandroid.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lanrivan.libsvgandroid.SvgConfig;
import com.lanrivan.libsvgandroid.model.util.SvgLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a path as a list of curves parsed from the "d" attribute, and caches an android Path built
 * from them with the current transform.
 */
public class SvgPath extends SvgItem
{
    /* Usage constants */
    public static final String XMLNAME = "path";

    private List<SvgCurve> mCurves = new ArrayList<SvgCurve>();
    private Path mPath;

    /* Constructors */
    public SvgPath() {}
    /**
     * Copies the curve list only; mPath stays null until cacheData() runs, so draw() only logs a
     * warning until then.
     */
    public SvgPath(SvgPath instance)
    {
        super(instance);
        /* Copy elements from the source object */
        for (SvgCurve curve : instance.mCurves)
        {
            mCurves.add(new SvgCurve(curve));
        }
    }

    /**
     * Returns a copy of this item
     */
    @Override
    public SvgPath duplicate()
    {
        return new SvgPath(this);
    }

    @Override
    public boolean setAttribute(String name, String value)
    {
        boolean ret = false;

        if ( super.setAttribute(name, value) ) ret = true;

        else
        {
            // The scanner splits numbers on '-' or ',' and flushes each command's numbers when the
            // next command letter arrives. Up to six numbers per command fit in temps; a seventh
            // throws ArrayIndexOutOfBoundsException.
            if ( name.equals("d") )
            {
                // This isn't done particularly elegantly, let's hope the standard doesn't change

                /* Derive the path details from attribute d*/
                float[] temps = {0.f,0.f,0.f,0.f,0.f,0.f};
                int nVertexComponent = 0;
                int posLast = 0;
                char cControl = '?';
                PointF ptPrev = new PointF(0.f, 0.f);
                char c;
                for (int i = 0, n = value.length(); i < n; i++)
                {
                    c = value.charAt(i);
                    if (c == '-' || c == ',') {
                        // A '-' keeps itself as the sign of the next number, so posLast stays on
                        // it, while a ',' is skipped. For "10-5", "10" is stored and parsing
                        // resumes at "-5".
                        if (i != posLast) {
                            String strval = value.substring(posLast, posLast + (i - posLast));
                            temps[nVertexComponent++] = Float.parseFloat(strval);
                            if (c == '-') {
                                posLast = i;
                            } else {
                                posLast = i + 1;
                            }
                        }
                    } else if (c == 'M' || c == 'c' || c == 'C' || c == 's' || c == 'S' || c == 'l' || c == 'L' || c == 'h' || c == 'H' || c == 'v' || c == 'V' || c == 'z' || c == 'Z') {

                        // The text since the last separator is the final number of the previous
                        // command, so the previous command is built before cControl moves on.
                        if (i != posLast) {
                            String strval = value.substring(posLast, i);

                            int vertexComponentValuePos = nVertexComponent;
                            nVertexComponent = 0;

                            temps[vertexComponentValuePos++] = Float.parseFloat(strval);

                            // ptPrev carries the current point from command to command, so
                            // relative commands and smooth curves depend on the commands before
                            // them being processed in order.
                            ptPrev = createPathFromParse(cControl, temps, ptPrev);
                            cControl = c;

                            posLast = i + 1;
                            // Reset so unused slots of the next command read as zero, which
                            // h relies on for its missing coordinate.
                            temps[0] = temps[1] = temps[2] = temps[3] = temps[4] = temps[5] = 0.f;
                        } else {
                            cControl = c;
                            posLast = i + 1;
                        }

                        // If the character is z or Z, the subpath is closed and parsing goes on
                        // with the next one.
                        if (c == 'z' || c == 'Z') {
                            mCurves.add(new SvgCurve(c, temps));
                        }
                    } else {
                        if (i == posLast && (c == 0x20 || c == '\n' || c == '\t' || c == '\r')) {
                            // Whitespace before a number or command, as in "z M", is skipped.
                            posLast++;
                        }
                        // If we are the end of the list, attempt to create a path
                        else if (i == value.length() - 1) {
                            // On the last character the trailing number is flushed and its command
                            // emitted, since no further command letter will trigger it.
                            String strval = value.substring(posLast, value.length());
                            temps[nVertexComponent++] = Float.parseFloat(strval);

                            ptPrev = createPathFromParse(cControl, temps, ptPrev);

                        } else if (c == 0x20 || c == '\n' || c == '\t') {
                            // Whitespace, ignore
                        } else if (c == '\r') {
                            // CR, ignore
                        } else if (c >= '0' && c <= '9') {
                            // Numerical, ignore
                        } else if (c == '.') {
                            // This is decimal point, ignore
                        } else {
                            // Any other character, including 'm' and the quadratic or arc
                            // commands, aborts with an exception rather than being skipped.
                            throw new IllegalStateException("Invalid path character[" + c + "] at position " + i + " in [" + value + "] of [" + name + "], aborting!");
                        }
                    }
                }

                return true;
            }
        }

        return ret;
    }

    /**
     * Turns one parsed command into an SvgCurve in absolute coordinates and returns the updated
     * current point. Relative forms are offset by ptPrev; smooth forms get a first control point
     * derived from the previous curve.
     */
    private PointF createPathFromParse(char cControl, float[] temps, PointF ptPrev)
    {
        if (cControl == 'M')
        {
            SvgCurve curve = new SvgCurve(cControl, temps);
            mCurves.add(curve);

            ptPrev.x = temps[0];
            ptPrev.y = temps[1];
        }
        else if (cControl == 's')
        {
            // Smooth curve to: shift the given points up two slots to make room for the first control point
            temps[5] = temps[3];
            temps[4] = temps[2];
            temps[3] = temps[1];
            temps[2] = temps[0];

            // Get the previous curve
            SvgCurve pPrev = mCurves.get(mCurves.size() - 1);

            // Derive the first control point from the previous signpost and the control points of the previous curve
            temps[0] = ptPrev.x - (ptPrev.x - pPrev.getDataAt(4) + pPrev.getDataAt(2));
            temps[1] = ptPrev.y - (ptPrev.y - pPrev.getDataAt(5) + pPrev.getDataAt(3));

            // Offset all points by the last signpost, so the path can be processed as a normal cubic bezier curve (instead of a smooth curve to)
            temps[0] += ptPrev.x;
            temps[1] += ptPrev.y;
            temps[2] += ptPrev.x;
            temps[3] += ptPrev.y;
            temps[4] += ptPrev.x;
            temps[5] += ptPrev.y;

            SvgCurve curve = new SvgCurve('c', temps);
            mCurves.add(curve);

            // Now that we have created the path, we need to store our new signpost
            ptPrev.x = temps[4];
            ptPrev.y = temps[5];
        }
        else if (cControl == 'S')
        {
            // Smooth curve to: shift the given points up two slots to make room for the first control point
            temps[5] = temps[3];
            temps[4] = temps[2];
            temps[3] = temps[1];
            temps[2] = temps[0];

            // Get the previous curve
            SvgCurve pPrev = mCurves.get(mCurves.size() - 1);

            // Derive the first control point from the previous signpost and the control points of the previous curve, as absolute co-ordinates
            temps[0] = ptPrev.x + (ptPrev.x - (ptPrev.x - pPrev.getDataAt(4) + pPrev.getDataAt(2)));
            temps[1] = ptPrev.y + (ptPrev.y - (ptPrev.y - pPrev.getDataAt(5) + pPrev.getDataAt(3)));

            SvgCurve curve = new SvgCurve('c', temps);
            mCurves.add(curve);

            // Now that we have created the path, we need to store our new signpost
            ptPrev.x = temps[4];
            ptPrev.y = temps[5];
        }
        else if (cControl == 'C')
        {
            SvgCurve curve = new SvgCurve('c', temps);
            mCurves.add(curve);

            ptPrev.x = temps[4];
            ptPrev.y = temps[5];
        }
        else if (cControl == 'l')
        {
            // Relative line: the offset is added to the current point, e.g. ptPrev (10,20) with "l
            // 5,-3" gives the absolute point (15,17).
            temps[0] += ptPrev.x;
            temps[1] += ptPrev.y;

            SvgCurve curve = new SvgCurve('l', temps);
            mCurves.add(curve);

            ptPrev.x = temps[0];
            ptPrev.y = temps[1];
        }
        else if (cControl == 'L')
        {
            SvgCurve curve = new SvgCurve('l', temps);
            mCurves.add(curve);
            ptPrev.x = temps[0];
            ptPrev.y = temps[1];
        }
        else if (cControl == 'h')
        {
            // Replace any missing co-ordinate components from the relative previous signpost
            temps[0] = ptPrev.x + temps[0];
            temps[1] = ptPrev.y + temps[1];

            SvgCurve curve = new SvgCurve('l', temps);
            mCurves.add(curve);

            ptPrev.x = temps[0];
            ptPrev.y = temps[1];
        }
        else if (cControl == 'H')
        {
            temps[1] = ptPrev.y;

            SvgCurve curve = new SvgCurve('l', temps);
            mCurves.add(curve);

            ptPrev.x = temps[0];
            ptPrev.y = temps[1];
        }
        else if (cControl == 'v')
        {
            // Replace any missing co-ordinate components from the relative previous signpost
            temps[1] = ptPrev.y + temps[0];
            temps[0] = ptPrev.x;

            SvgCurve curve = new SvgCurve('l', temps);
            mCurves.add(curve);

            ptPrev.x = temps[0];
            ptPrev.y = temps[1];
        }
        else if (cControl == 'V')
        {
            temps[1] = temps[0];
            temps[0] = ptPrev.x;

            SvgCurve curve = new SvgCurve('l', temps);
            mCurves.add(curve);

            ptPrev.x = temps[0];
            ptPrev.y = temps[1];
        }
        else
        {
            // Any other letter, in practice 'c', is treated as a relative cubic and all three
            // points are offset by the current point.
            temps[0] += ptPrev.x;
            temps[1] += ptPrev.y;

            temps[2] += ptPrev.x;
            temps[3] += ptPrev.y;

            temps[4] += ptPrev.x;
            temps[5] += ptPrev.y;

            SvgCurve curve = new SvgCurve(cControl, temps);
            mCurves.add(curve);

            ptPrev.x = temps[4];
            ptPrev.y = temps[5];
        }
        return ptPrev;
    }

    @Override
    public void setTranslate(float tx, float ty)
    {
        // Changing translate or scale rebuilds mPath right away, so draw() sees the new transform.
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
        // mPath is rebuilt, so the rotation takes effect at once.
        mRotation = degrees;
        cacheData();
    }

    @Override
    public void cacheData()
    {
        // Rebuilt from scratch each time so earlier transforms don't accumulate; each curve
        // appends to mPath and returns the point it ended on.
        mPath = new Path();
        PointF ptCurr = new PointF(0,0);

        for (SvgCurve curve : mCurves)
        {
            ptCurr = curve.cacheData(ptCurr, mTx+mTxParent, mTy+mTyParent, mScale*mScaleParent, mRotation+mRotationParent, mRotationPtX, mRotationPtY, mPath);
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        if(mDisplay) {

            if (mPath != null) {
                /* Draw the filled portion of the path */
                if (mFill) {
                    paint.reset();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setARGB(mOpacity, mFillR, mFillG, mFillB);

                    canvas.drawPath(mPath, paint);
                }

                /* Draw the outline of the path */
                if (mStroke) {
                    paint.reset();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setARGB(mStrokeOpacity, mStrokeR, mStrokeG, mStrokeB);
                    // Stroke width scales with the combined scale only when SvgConfig enables it,
                    // otherwise it stays in unscaled units.
                    paint.setStrokeWidth(mStrokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? (mScale * mScaleParent) : 1.f));

                    canvas.drawPath(mPath, paint);
                }
            } else {
                SvgLog.e("SvgPath", "WARNING, null path: " + this.toString());
            }
        }
    }

    @Override
    public void computeMaxBounds(RelBounds bounds)
    {

        for (SvgCurve curve : mCurves)
        {
            curve.computeMaxBounds(bounds);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(sb, "");
        return sb.toString();
    }

    @Override
    public void toString(StringBuilder sb, String pre_tabs)
    {
        sb.append(pre_tabs);
        sb.append("<path id=");
        sb.append(mId);
        sb.append(">");

        sb.append(" </path>");
    }
}
