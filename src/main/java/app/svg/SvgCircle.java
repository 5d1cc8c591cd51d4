/*
 * Circle shape read from cx, cy and r (or radius) attributes. It computes a screen-space box and
 * draws a filled circle, a stroked circle or both from that box. computeBounds must run before
 * draw, because draw reads only the cached box and not the raw attributes.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lanrivan.libsvgandroid.SvgConfig;

public class SvgCircle extends SvgNode
{
    private float cx = 0.0f;
    private float cy = 0.0f;
    private float radius = 0.0f;

    /**
     * Screen-space box rebuilt by computeBounds; its width equals the scaled radius, and draw uses
     * that width as the circle's radius.
     */
    private RectF bounds = new RectF(0, 0, 0, 0);

    @Override
    public void computeBounds()
    {
        // Example: radius 4 with scaleX 1 and scaleY 2 gives 8, so the box reaches 4 on each side
        // of the centre and is 8 wide.
        float actualRadius = (radius * scaleX * scaleY);

        float rot = rotation + rotationOffset;

        if (rot > 0.0f || rot < 0.0f)
        {
            // --- Rotated bounds calc.
            final float radians = (float) Math.toRadians(rot);

            // Rotates the raw centre about the pivot before scaling. For example, rotation 90,
            // pivot (0, 0) and centre (10, 0) give roughly (0, 10). Only the centre moves, since
            // rotation leaves a circle's extent unchanged.
            float ecx = (float) ((((cx - pivotX) * Math.cos(radians)) - ((cy - pivotY) * Math.sin(radians))) + pivotX);
            float ecy = (float) ((((cx - pivotX) * Math.sin(radians)) + ((cy - pivotY) * Math.cos(radians))) + pivotY);

            bounds.left = (ecx * scaleX * scaleY) + originX + translateX - (actualRadius / 2);
            bounds.top = (ecy * scaleX * scaleY) + originY + translateY - (actualRadius / 2);

            bounds.right = (ecx * scaleX * scaleY) + originX + translateX + (actualRadius / 2);
            bounds.bottom = (ecy * scaleX * scaleY) + originY + translateY + (actualRadius / 2);
        }
        else
        {
            bounds.left = (cx * scaleX * scaleY) + originX + translateX - (actualRadius / 2);
            bounds.top = (cy * scaleX * scaleY) + originY + translateY - (actualRadius / 2);

            bounds.right = (cx * scaleX * scaleY) + originX + translateX + (actualRadius / 2);
            bounds.bottom = (cy * scaleX * scaleY) + originY + translateY + (actualRadius / 2);
        }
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
            // The Paint is shared across nodes, so it is reset before each use to drop settings
            // left by earlier draws; fill is drawn before stroke so the outline lands on top.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setARGB(opacity, red, green, blue);

            canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width(), paint);
        }

        if (stroked)
        {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setARGB(strokeAlpha, strokeRed, strokeGreen, strokeBlue);
            // With the config flag set, the stroke width grows by the same scale product as the
            // geometry.
            paint.setStrokeWidth(strokeWidth * (SvgConfig.MULTIPLY_STROKE_WIDTH_BY_SCALE ? (scaleX * scaleY) : 1.0f));

            canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width(), paint);
        }
    }

    @Override
    public boolean applyAttribute(String name, String value)
    {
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

        // Both names set the same field, so whichever is applied last wins.
        if (name.equals("radius") || name.equals("r"))
        {
            radius = Float.parseFloat(value);

            return true;
        }

        return false;
    }
}
