/*
 * Line segment node. applyAttribute fills the raw endpoint array from x1, y1, x2 and y2,
 * computeBounds maps those points into screen space, and draw strokes the mapped segment. Fill
 * settings are ignored, so nothing is drawn unless a stroke is set.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lanrivan.libsvgandroid.SvgConfig;

public class SvgLine extends SvgNode
{
    /**
     * Screen-space endpoints in the same x1, y1, x2, y2 order; they stay zero until computeBounds
     * runs.
     */
    private float[] outputCoords = new float[4];
    private float[] inputCoords = new float[4]; // x1, y1, x2, y2

    public SvgLine()
    {
        super();
    }

    @Override
    public void computeBounds()
    {
        // Each coordinate is scaled by the product of both scale fields and then shifted. For
        // example, x1 of 5 with scale product 2, origin 10 and translate 0 maps to 20.
        outputCoords[0] = (inputCoords[0] * scaleX * scaleY) + originX + translateX;
        outputCoords[1] = (inputCoords[1] * scaleX * scaleY) + originY + translateY;
        outputCoords[2] = (inputCoords[2] * scaleX * scaleY) + originX + translateX;
        outputCoords[3] = (inputCoords[3] * scaleX * scaleY) + originY + translateY;
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        if (!isVisible())
        {
            return;
        }

        if (stroked)
        {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setARGB(strokeAlpha, strokeRed, strokeGreen, strokeBlue);
            paint.setStrokeWidth(strokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? (scaleX * scaleY) : 1.0f));

            canvas.drawLine(outputCoords[0], outputCoords[1], outputCoords[2], outputCoords[3], paint);
        }
    }

    @Override
    public boolean applyAttribute(String name, String value)
    {
        if (super.applyAttribute(name, value))
        {
            return true;
        }

        if (name.equals("x1"))
        {
            inputCoords[0] = Float.parseFloat(value);

            return true;
        }

        if (name.equals("y1"))
        {
            inputCoords[1] = Float.parseFloat(value);

            return true;
        }

        if (name.equals("x2"))
        {
            inputCoords[2] = Float.parseFloat(value);

            return true;
        }

        if (name.equals("y2"))
        {
            inputCoords[3] = Float.parseFloat(value);

            return true;
        }

        return false;
    }

    public float[] getCoords()
    {
        // Returns the internal array itself, so its contents change on the next computeBounds
        // call.
        return outputCoords;
    }

    public void appendTo(final StringBuilder target, final String prefix)
    {
        // Writes the raw, untransformed coordinates on one line. For example, id a with endpoints
        // (1,2) and (3,4) gives "<line> id: a  x1:1.0  y1:2.0  x2:3.0  y2:4.0 </line>" after the
        // prefix.
        target.append(prefix).append("<line>");
        target.append(" id: ").append(getId());
        target.append("  x1:").append(inputCoords[0]);
        target.append("  y1:").append(inputCoords[1]);
        target.append("  x2:").append(inputCoords[2]);
        target.append("  y2:").append(inputCoords[3]);
        target.append(" </line>");
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        appendTo(result, "");

        return result.toString();
    }
}
