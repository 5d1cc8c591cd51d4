/*
 * Axis-aligned ellipse built from cx, cy, rx and ry attributes. computeBounds turns them into a
 * screen-space box, and draw passes that box to drawOval for the fill and the outline. The
 * rotation fields inherited from the base node are not read here.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lanrivan.libsvgandroid.SvgConfig;

public class SvgEllipse extends SvgNode
{
    private float cx = 0.0f;
    private float cy = 0.0f;
    private float rx = 0.f;
    private float ry = 0.f;

    /**
     * Cached output of computeBounds that draw uses directly, so it stays all zero until
     * computeBounds has run.
     */
    private RectF bounds = new RectF(0, 0, 0, 0);

    @Override
    public void computeBounds()
    {
        // The centre and rx and ry are scaled, and no rotation is applied. The box spans
        // the scaled rx each side. Example: cx=10, scale product 2, origin 0, translate 0, rx=6 gives left
        // 8 and right 32.
        bounds.left = (cx * scaleX * scaleY) + originX + translateX - (rx * scaleX * scaleY);
        bounds.top = (cy * scaleX * scaleY) + originY + translateY - (ry * scaleX * scaleY);

        bounds.right = (cx * scaleX * scaleY) + originX + translateX + (rx * scaleX * scaleY);
        bounds.bottom = (cy * scaleX * scaleY) + originY + translateY + (ry * scaleX * scaleY);
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        if (!isVisible())
        {
            return;
        }

        if (filled)
        {
            // Reset because the Paint is shared across nodes and still holds whatever the previous
            // draw left in it.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setARGB(opacity, red, green, blue);

            canvas.drawOval(bounds, paint);
        }

        if (stroked)
        {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setARGB(strokeAlpha, strokeRed, strokeGreen, strokeBlue);
            // The stroke width follows the scale product only when the config flag is on.
            paint.setStrokeWidth(strokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? (scaleX * scaleY) : 1.0f));

            canvas.drawOval(bounds, paint);
        }
    }

    @Override
    public boolean applyAttribute(String name, String value)
    {
        // The base class returns true only for id and name; other shared attributes still fall
        // through to the checks below and end in false.
        if (super.applyAttribute(name, value))
        {
            return true;
        }

        if (name.equals("cx"))
        {
            cx = Float.parseFloat(value);

            return true;
        }

        if (name.equals("cy"))
        {
            cy = Float.parseFloat(value);

            return true;
        }

        if (name.equals("rx"))
        {
            rx = Float.parseFloat(value);

            return true;
        }

        if (name.equals("ry"))
        {
            ry = Float.parseFloat(value);

            return true;
        }

        return false;
    }
}
