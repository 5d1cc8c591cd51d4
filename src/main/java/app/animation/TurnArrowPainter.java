/*
 * Holds the colours and shape data used to draw turn animations, and forwards arrow and unit
 * drawing to an ArrowRenderer chosen by style. The constructor reads the attack and move colours
 * and the diamond and star outlines from resources. It then builds a straight renderer for style 0
 * or 1 and a curved one for style 2. Overlays call drawArrow, drawSegment or drawSimpleSegment
 * each frame, and release hands cleanup to the renderer.
 */
package app.animation;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.obsabex.landrule.R;

import arrow.ArrowRenderer;
import arrow.CurvedArrowRenderer;
import arrow.StraightArrowRenderer;
import app.map2.MapConfig;

public class TurnArrowPainter {

  public static class AlphaCurve {

    /**
     * Returns an alpha value for a progress float value. This implementation constructs its
     * bell curve from linear segments.
     */
    public int alphaFor(float progress) {
      // Rises linearly to 255 at 0.5 and falls back to 0 at 1. Progress 0.25 gives 127, but 0.75
      // gives 128 because each branch truncates on its own. Progress outside [0, 1] yields values
      // outside 0 to 255.
      return progress < 0.5f ?
          (int) (progress / 0.5f * 255) : 255 - (int) ((progress - 0.5f) / 0.5f * 255);
    }

  }

  private int attackColor;
  private int moveColor;

  private Paint paint;

  /**
   * Arrow renderer.
   */
  private ArrowRenderer arrowRenderer;

  /**
   * Flat lists of x,y dimension pairs used as offsets from a centre point; each list needs an even
   * length, since the path loops read index i + 1.
   */
  private float[] diamondShape;
  private float[] starShape;

  public TurnArrowPainter(Context context, MapConfig mapConfig, int arrowRenderStyle) {

    Resources resources = context.getResources();

    // attack/move colors
    attackColor = resources.getColor(R.color.territory_attack_arrow);
    moveColor = resources.getColor(R.color.territory_move_arrow);

    paint = new Paint();
    paint.setAntiAlias(true);

    // getDimension converts each entry to pixels for the current display and uses 0 where an entry
    // has no value; the TypedArray is recycled once it has been copied.
    TypedArray diamond = resources.obtainTypedArray(R.array.battle_card_diamond);
    diamondShape = new float[diamond.length()];
    for (int i = 0; i < diamondShape.length; ++i) {
      diamondShape[i] = diamond.getDimension(i, 0);
    }
    diamond.recycle();

    TypedArray star = resources.obtainTypedArray(R.array.battle_card_star);
    starShape = new float[star.length()];
    for (int i = 0; i < starShape.length; ++i) {
      starShape[i] = star.getDimension(i, 0);
    }
    star.recycle();

    switch (arrowRenderStyle) {

      case 0:
      case 1:

        arrowRenderer = new StraightArrowRenderer(context, mapConfig);

        break;

      case 2:

        arrowRenderer = new CurvedArrowRenderer(context, mapConfig);

        break;

      default:
        // Any other style fails construction, so only 0, 1 and 2 produce a painter.
        throw new IllegalStateException(String.valueOf(arrowRenderStyle));

    }

  }

  public void drawArrow(Canvas canvas, float zoom, PointF from, PointF to, float alpha, int color) {

    arrowRenderer.drawArrow(canvas, zoom, from, to, alpha, color);

  }

  /**
   * Creates a path for a diamond suit.
   */
  public Path diamondPath(Canvas canvas, Paint paint, float cx, float cy) {

    // Starts a subpath at the first pair and draws lines through the rest; close joins the last
    // point back to the first. The path is both drawn with the given paint and returned.
    Path path = new Path();

    for (int i = 0; i < diamondShape.length; i += 2) {
      if (i == 0) {
        path.moveTo(diamondShape[i] + cx, diamondShape[i + 1] + cy);
      } else {
        path.lineTo(diamondShape[i] + cx, diamondShape[i + 1] + cy);
      }
    }

    path.close();

    canvas.drawPath(path, paint);

    return path;

  }

  /**
   * Builds and draws the star outline the same way diamondPath builds the diamond, from the
   * starShape pairs.
   */
  public Path starPath(Canvas canvas, Paint paint, float cx, float cy) {

    Path path = new Path();

    for (int i = 0; i < starShape.length; i += 2) {
      if (i == 0) {
        path.moveTo(starShape[i] + cx, starShape[i + 1] + cy);
      } else {
        path.lineTo(starShape[i] + cx, starShape[i + 1] + cy);
      }
    }

    path.close();

    canvas.drawPath(path, paint);

    return path;
  }

  public float drawSegment(Canvas canvas, float zoom, float cx, float cy,
      int count, int playerColor, int fillMode, boolean ring, int ringColor, int ringAlpha, boolean explode,
      int explodeColor, float progress, int explodeAlpha) {

    // Returns whatever float the renderer's drawUnits reports, unchanged.
    return arrowRenderer.drawUnits(canvas, zoom, cx, cy, count, playerColor, fillMode, ring, ringColor, ringAlpha,
        explode, explodeColor, progress, explodeAlpha);

  }

  /**
   * This variant always uses the attack colour as the ring, with fill mode 0 and the explosion
   * arguments off.
   */
  public float drawSimpleSegment(Canvas canvas, float zoom, float cx, float cy,
      int count, int playerColor, int ringAlpha) {

    return drawSegment(canvas, zoom, cx, cy, count, playerColor, 0, true, attackColor, ringAlpha,
        false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);

  }

  public int getAttackColor() {
    return attackColor;
  }

  public int getMoveColor() {
    return moveColor;
  }

  public void release() {
    arrowRenderer.release();
  }

}
