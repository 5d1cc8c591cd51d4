/*
 * Group that also has its own x, y, width and height rectangle. computeBounds maps that rectangle
 * to screen space and then computes the bounds of every child.
 */
package app.svg;

import android.graphics.RectF;

public class SvgViewport extends SvgGroup
{
    private float x, y, width, height;

    private RectF bounds = new RectF(0, 0, 0, 0);

    public SvgViewport()
    {
    }

    @Override
    public void computeBounds()
    {
        bounds.left = (x * scaleX * scaleY) + originX + translateX;
        bounds.top = (y * scaleX * scaleY) + originY + translateY;

        // Right and bottom come from the mapped top-left corner plus the scaled size, so the
        // rectangle moves with origin and translate.
        bounds.right = bounds.left + (width * scaleX * scaleY);
        bounds.bottom = bounds.top + (height * scaleX * scaleY);

        for (SvgNode child : children)
        {
            child.computeBounds();
        }
    }

    public RectF getBounds()
    {
        return bounds;
    }

    @Override
    public boolean applyAttribute(String name, String value)
    {
        // This class reads its own attributes only when the base classes did not claim the name; a
        // trailing "px" is stripped, so "100px" parses as 100.
        if (!super.applyAttribute(name, value))
        {
            if (name.equals("x"))
            {
                x = Float.parseFloat(value.replace("px", ""));
                bounds.left = x;

                return true;
            }

            if (name.equals("y"))
            {
                y = Float.parseFloat(value.replace("px", ""));
                bounds.top = y;

                return true;
            }

            if (name.equals("width"))
            {
                width = Float.parseFloat(value.replace("px", ""));
                // Uses the x value known at this moment; computeBounds later rebuilds all four
                // edges from the stored fields.
                bounds.right = x + width;

                return true;
            }

            if (name.equals("height"))
            {
                height = Float.parseFloat(value.replace("px", ""));
                bounds.bottom = y + height;

                return true;
            }

            return false;
        }

        return true;
    }

    public float getHeight()
    {
        return height;
    }

    public float getWidth()
    {
        return width;
    }
}
