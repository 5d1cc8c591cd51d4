/*
 * Stores one path command as a type letter plus six raw coordinates and replays it onto an android
 * Path with scale, offset and optional rotation. A caller walks a sequence of these, passing the
 * PointF returned by one addToPath call into the next; that point is updated in place to the
 * command's end point. The transformed coordinates from the latest call are kept in points and can
 * be read back through getPoint. The letters 'M', 'l', 'c', 'z' and 'Z' are handled; any other
 * letter throws when replayed.
 */
package app.svg;

import android.graphics.Path;
import android.graphics.PointF;

import app.render.MapRenderUtils;

public class PathCommand
{
    /**
     * Matched case-sensitively in addToPath against 'M', 'l', 'c', 'z' and 'Z'.
     */
    private char type;
    /**
     * Transformed output of the most recent addToPath call; entries this command's type never
     * writes stay zero.
     */
    private float[] points = new float[6];
    /**
     * Untransformed coordinates as x,y pairs: one pair for 'M' and 'l', and three for 'c' (two
     * control points, then the end point).
     */
    private float[] params = new float[6];

    public PathCommand(final char type, final float[] params)
    {
        this.type = type;

        points[0] = 0;
        points[1] = 0;
        points[2] = 0;
        points[3] = 0;
        points[4] = 0;
        points[5] = 0;

        // The caller's array must hold at least six values or this throws
        // ArrayIndexOutOfBoundsException; the floats are copied, so later changes to that array
        // don't reach this command.
        this.params[0] = params[0];
        this.params[1] = params[1];
        this.params[2] = params[2];
        this.params[3] = params[3];
        this.params[4] = params[4];
        this.params[5] = params[5];
    }

    public PointF addToPath(final PointF lastPoint, final float offsetX, final float offsetY, final float scale,
            final float rotation, final float pivotX, final float pivotY,
            final Path path)
    {
        // newLast aliases the caller's PointF, so the end point is written into that object and
        // the same reference is returned; for 'z' and 'Z' it comes back unchanged. Coordinates
        // come from params as they stand and are not added to lastPoint.
        PointF newLast = lastPoint;

        // Any non-zero rotation takes the rotated branch; zero, and NaN (which fails both
        // comparisons), use the plain scale-and-offset branch.
        if (rotation > 0.0f || rotation < 0.0f)
        {
            final float radians = (float) Math.toRadians(rotation);
            // Receives each rotated pair. Every point is rotated about the pivot in raw coordinate
            // space and only then scaled and offset, so pivotX and pivotY are in the same units as
            // params.
            final float[] scratchPoint = new float[] { 0, 0 };

            switch (type)
            {
            case 'l':
                MapRenderUtils.rotatePoint(radians, params[0], params[1], pivotX, pivotY, scratchPoint);

                // Example: with scale 2 and offset (10, 20), a rotated pair of (3, 4) becomes (16,
                // 28).
                points[0] = (scratchPoint[0] * scale) + offsetX;
                points[1] = (scratchPoint[1] * scale) + offsetY;

                newLast.x = points[0];
                newLast.y = points[1];

                path.lineTo(newLast.x, newLast.y);

                break;

            case 'c':
                MapRenderUtils.rotatePoint(radians, params[0], params[1], pivotX, pivotY, scratchPoint);

                points[0] = (scratchPoint[0] * scale) + offsetX;
                points[1] = (scratchPoint[1] * scale) + offsetY;

                MapRenderUtils.rotatePoint(radians, params[2], params[3], pivotX, pivotY, scratchPoint);

                points[2] = (scratchPoint[0] * scale) + offsetX;
                points[3] = (scratchPoint[1] * scale) + offsetY;

                MapRenderUtils.rotatePoint(radians, params[4], params[5], pivotX, pivotY, scratchPoint);

                points[4] = (scratchPoint[0] * scale) + offsetX;
                points[5] = (scratchPoint[1] * scale) + offsetY;

                // The curve's end point, not a control point, becomes the start point for the next
                // command.
                newLast.x = points[4];
                newLast.y = points[5];

                path.cubicTo(points[0],
                             points[1],
                             points[2],
                             points[3],
                             points[4],
                             points[5]);

                break;

            case 'M':
                MapRenderUtils.rotatePoint(radians, params[0], params[1], pivotX, pivotY, scratchPoint);

                points[0] = (scratchPoint[0] * scale) + offsetX;
                points[1] = (scratchPoint[1] * scale) + offsetY;

                newLast.x = points[0];
                newLast.y = points[1];

                path.moveTo(newLast.x, newLast.y);

                break;

            case 'z':
            case 'Z':
                path.close();

                break;

            // Reached for any letter outside the handled set, including uppercase 'L' and 'C'.
            default:
                throw new IllegalStateException("Unknown path curve type [" + type + "] encountered.");
            }
        }
        else
        {
            switch (type)
            {
            case 'c':
                // Same transform as the rotated branch without the rotation: x values get offsetX
                // and y values get offsetY.
                points[0] = (params[0] * scale) + offsetX;
                points[1] = (params[1] * scale) + offsetY;
                points[2] = (params[2] * scale) + offsetX;
                points[3] = (params[3] * scale) + offsetY;
                points[4] = (params[4] * scale) + offsetX;
                points[5] = (params[5] * scale) + offsetY;

                newLast.x = points[4];
                newLast.y = points[5];

                path.cubicTo(points[0],
                             points[1],
                             points[2],
                             points[3],
                             points[4],
                             points[5]);

                break;

            case 'l':
                points[0] = (params[0] * scale) + offsetX;
                points[1] = (params[1] * scale) + offsetY;

                newLast.x = points[0];
                newLast.y = points[1];

                path.lineTo(newLast.x, newLast.y);

                break;

            case 'M':
                points[0] = (params[0] * scale) + offsetX;
                points[1] = (params[1] * scale) + offsetY;

                newLast.x = points[0];
                newLast.y = points[1];

                path.moveTo(newLast.x, newLast.y);

                break;

            case 'z':
            case 'Z':
                path.close();

                break;

            default:
                throw new IllegalStateException("Unknown path curve type [" + type + "] encountered.");
            }
        }

        return newLast;
    }

    /**
     * Reads a transformed coordinate from the last addToPath call; idx must be 0 to 5.
     */
    public float getPoint(int idx)
    {
        return points[idx];
    }

    public float getParam(int idx)
    {
        // Raw coordinate as passed to the constructor; idx must be 0 to 5.
        return params[idx];
    }

    public char getType()
    {
        return type;
    }
}
