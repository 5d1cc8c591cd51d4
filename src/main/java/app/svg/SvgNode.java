/*
 * Base for the shape and group nodes. It holds the id, fill, stroke, opacity, visibility and
 * transform fields the subclasses share, and parses the common SVG attributes into them.
 * Subclasses call applyAttribute first and handle their own names when it returns false; they then
 * use the shared fields in computeBounds and draw. The subclasses map coordinates as value times
 * scaleX times scaleY, plus origin and translate.
 */
package app.svg;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.render.DisplayScale;

public abstract class SvgNode
{
    protected String id;
    protected String name;
    protected String style;

    /**
     * Fill starts off; the white default colour is used only once a fill attribute other than none
     * sets it.
     */
    protected boolean filled = false;

    protected int blue = 255;
    protected int green = 255;
    protected int red = 255;

    protected boolean stroked = false;

    protected int strokeBlue = 0;
    protected int strokeGreen = 0;
    protected int strokeRed = 0;

    /**
     * Fill alpha from 0 to 255, derived from the opacity attribute; the stroke has its own alpha
     * in strokeAlpha.
     */
    protected int opacity = 255;
    /**
     * The default stroke width is one unit scaled by screen density, and stroke-width values are
     * multiplied by the same density.
     */
    protected float strokeWidth = DisplayScale.getInstance().density * 1.0f;
    protected int strokeAlpha = 255;

    protected float originX = 0.0f;
    protected float originY = 0.0f;

    /**
     * The two scale fields are multiplied together wherever coordinates are mapped; setScale
     * changes only scaleY.
     */
    protected float scaleX = 1.0f;

    protected float rotation = 0.0f;
    protected float pivotX, pivotY;
    protected float translateX = 0.0f;
    protected float translateY = 0.0f;

    protected float scaleY = 1.0f;
    /**
     * Added to rotation by the nodes that rotate, such as the circle when it computes its bounds.
     */
    protected float rotationOffset = 0.0f;

    protected boolean visible = true;

    private int parseHex(final String hexString)
    {
        // Throws NumberFormatException if the text is not valid base-16.
        return Integer.valueOf(hexString, 16);
    }

    public abstract void computeBounds();

    public abstract void draw(final Canvas canvas, final Paint paint);

    public SvgNode findById(final String id)
    {
        if (this.id != null && this.id.equals(id))
        {
            return this;
        }

        return null;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isFilled()
    {
        return filled;
    }

    public int getFillRed()
    {
        return red;
    }

    public int getFillGreen()
    {
        return green;
    }

    public int getFillBlue()
    {
        return blue;
    }

    public String getId()
    {
        return id;
    }

    public String getStyle()
    {
        return style;
    }

    public String getFillFromStyle()
    {
        if (style == null)
        {
            return null;
        }

        // Returns the colour text including the '#'. For the style "fill:#ff0000;stroke:none", the
        // match is at 0 and the ';' at 12, so substring(5, 12) gives "#ff0000". A fill entry with
        // no trailing ';' returns null.
        final int startFillIdx = style.indexOf("fill:#");

        if (startFillIdx == -1)
        {
            return null;
        }

        final int endFillIdx = style.indexOf(";", startFillIdx);

        if (endFillIdx == -1)
        {
            return null;
        }

        return style.substring(startFillIdx - 1 + 6, endFillIdx);
    }

    public boolean applyAttribute(String name, String value)
    {
        // Only id and name return true; every other recognised attribute is stored but still
        // returns false, so subclasses go on to test their own names.
        if (name.equals("id"))
        {
            id = value;

            return true;
        }

        if (name.equals("name"))
        {
            this.name = value;

            return true;
        }

        if (name.equals("fill"))
        {
            // --- Hex color value.
            if (value.equals("none"))
            {
                filled = false;
            }
            else
            {
                // Expects #RRGGBB: characters 1-2, 3-4 and 5-6 are read as hex, and a shorter
                // value throws StringIndexOutOfBoundsException.
                filled = true;

                red = parseHex(value.substring(1, 3));
                green = parseHex(value.substring(3, 5));
                blue = parseHex(value.substring(5, 7));
            }
        }
        else
        {
            if (name.equals("stroke"))
            {
                // "none" turns stroking off; any other value turns stroking on, must be in #RRGGBB
                // form, and resets stroke alpha to opaque.
                if (value.equals("none"))
                {
                    stroked = false;
                }
                else
                {
                    stroked = true;

                    strokeRed = parseHex(value.substring(1, 3));
                    strokeGreen = parseHex(value.substring(3, 5));
                    strokeBlue = parseHex(value.substring(5, 7));
                    strokeAlpha = 255;
                }
            }
            else
            {
                if (name.equals("opacity"))
                {
                    // Maps 0..1 to 0..255 with rounding; for example, 0.5 gives 128.
                    opacity = (Math.round(Float.parseFloat(value) * 255));
                }
                else
                {
                    if (name.equals("stroke-width"))
                    {
                        strokeWidth = (Float.parseFloat(value) * DisplayScale.getInstance().density);
                    }
                    else
                    {
                        if (name.equals("transform"))
                        {

                        }
                        else
                        {
                            if (name.equals("display"))
                            {
                                // This only hides the node; no display value sets visible back to
                                // true.
                                if (value.equals("hidden") || value.equals("none"))
                                {
                                    visible = false;
                                }
                            }
                            else
                            {
                                if (name.equals("style"))
                                {
                                    style = value;
                                }

                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    public void setScale(final float scale)
    {
        // Sets only scaleY; groups pass their combined scale down through this method.
        this.scaleY = scale;
    }
}
