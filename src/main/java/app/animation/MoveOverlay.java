/*
 * Draws a single move decision as a full-opacity arrow between two territories, with unit markers
 * at both ends. When no target is given, it draws only a marker at the source. draw resolves
 * territory names to board indices and click rects, then passes the owner and unit counts to
 * drawMoveArrow or drawUnitMarker. Those methods turn rect centres into screen points through the
 * two shared PointPair fields and paint with the move colour. Nothing is drawn unless isRunning()
 * is true, and isFinished() always returns false.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateMoveDecision;

import app.sellavex.Viewport;
import app.sellavex.ZoomableView;
import app.map2.MapConfig;
import app.svg.RectElement;

public class MoveOverlay extends TurnAnimation {

  private TurnStateMove move;
  /**
   * Reused across frames; every draw overwrites them through viewport.toScreen before reading
   * them.
   */
  private ZoomableView.PointPair fromAnchor;
  private ZoomableView.PointPair toAnchor;

  public MoveOverlay(TurnStateMove move) {
    this.move = move;
    fromAnchor = new ZoomableView.PointPair();
    toAnchor = new ZoomableView.PointPair();
  }

  /**
   * Draw an arrow and counters for a move between two territories.
   */
  private void drawMoveArrow(Canvas canvas, Viewport viewport, TurnArrowPainter arrowPainter,
      String fromPlayer, int fromCount, int toCount,
      RectElement fromRect, RectElement toRect) {

    // anchor points for arrow line
    viewport.toScreen(fromRect.getBounds().centerX(), fromRect.getBounds().centerY(), fromAnchor);
    viewport.toScreen(toRect.getBounds().centerX(), toRect.getBounds().centerY(), toAnchor);

    // Each anchor yields pt1 and possibly pt2. The end whose point is fixed by its flags is picked
    // first, and closerPoint chooses the other end from its pair relative to it. For example, if
    // the source has no valid second point but the target has one and is not forced, the target
    // uses pt2 and the source is chosen against it.
    PointF from;
    PointF to;

    if (fromAnchor.forceFirst) {
      from = fromAnchor.pt1;
      to = closerPoint(from, toAnchor.pt1, toAnchor.pt2);
    } else if (!fromAnchor.secondValid) {
      if (toAnchor.forceFirst) {
        to = toAnchor.pt1;
        from = closerPoint(to, fromAnchor.pt1, fromAnchor.pt2);
      } else if (!toAnchor.secondValid) {
        from = fromAnchor.pt1;
        to = closerPoint(from, toAnchor.pt1, toAnchor.pt2);
      } else {
        to = toAnchor.pt2;
        from = closerPoint(to, fromAnchor.pt1, fromAnchor.pt2);
      }
    } else {
      // The source has a valid second point without forceFirst, so pt2 is used whatever the
      // target's flags are.
      from = fromAnchor.pt2;
      to = closerPoint(from, toAnchor.pt1, toAnchor.pt2);
    }

    // animation values
    float relativeOpacity = 1.0f;
    // relativeOpacity is fixed at 1, so arrowAlpha is 255. Both end markers below use the source
    // owner's colour and the move colour as ring, with explode false and MIN_VALUE for the
    // explosion arguments.
    int arrowAlpha = (int) (255 * relativeOpacity);

    // draw arrow
    arrowPainter.drawArrow(canvas, viewport.getZoom(), from, to, relativeOpacity, arrowPainter.getMoveColor());

    // draw units at source
    arrowPainter.drawSegment(canvas, viewport.getZoom(),
        from.x, from.y, fromCount,
        move.getUserStates().get(fromPlayer).getColor(), 0, true,
        arrowPainter.getMoveColor(), arrowAlpha, false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);

    // draw units at target
    arrowPainter.drawSegment(canvas, viewport.getZoom(),
        to.x, to.y, toCount,
        move.getUserStates().get(fromPlayer).getColor(), 0, true,
        arrowPainter.getMoveColor(), arrowAlpha, false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);

  }

  /**
   * Draws only the source's unit ring, for decisions that name a source but no target; the point
   * is pt2 only when secondValid is set without forceFirst, otherwise pt1.
   */
  private void drawUnitMarker(Canvas canvas, Viewport viewport, TurnArrowPainter arrowPainter,
      String fromPlayer, int fromCount,
      RectElement fromRect) {

    // anchor point
    viewport.toScreen(fromRect.getBounds().centerX(), fromRect.getBounds().centerY(), fromAnchor);

    // line from-point
    PointF from = (fromAnchor.forceFirst ||
        !fromAnchor.secondValid ? fromAnchor.pt1 :
            fromAnchor.pt2);

    // animation values
    float relativeOpacity = 1.0f;
    int arrowAlpha = (int) (255 * relativeOpacity);

    // draw units at source
    arrowPainter.drawSegment(canvas, viewport.getZoom(),
        from.x, from.y, fromCount,
        move.getUserStates().get(fromPlayer).getColor(), 0, true,
        arrowPainter.getMoveColor(), arrowAlpha, false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);

  }

  @Override public void draw(Canvas canvas, Viewport viewport, MapConfig mapConfig,
      TurnArrowPainter arrowPainter, String username, float deltaTime) {

    // only draw while the animation is running
    if (isRunning()) {

      TerritoryStates territoryStates = move.getTerritoryStates();
      TurnStateMoveDecision decision = move.getDecision();

      // An index of -1 means a missing decision or an empty territory name, so the later branches
      // can test the decision through the indices alone.
      int fromIndex = decision != null && !TextUtils.isEmpty(decision.getTerritoryFrom()) ?
          mapConfig.getBoard().getTerritoryIndex(decision.getTerritoryFrom()) : -1;

      int toIndex = decision != null && !TextUtils.isEmpty(decision.getTerritoryTo()) ?
          mapConfig.getBoard().getTerritoryIndex(decision.getTerritoryTo()) : -1;

      // Rects are looked up only for resolved indices, so the repeated move.getDecision() call is
      // non-null whenever it runs.
      RectElement fromRect = fromIndex > -1 ?
          mapConfig.getClickRects().get(move.getDecision().getTerritoryFrom()) : null;
      RectElement toRect = toIndex > -1 ?
          mapConfig.getClickRects().get(move.getDecision().getTerritoryTo()) : null;

      // Three outcomes: both ends give an arrow, a source alone gives a marker, and with no source
      // nothing is drawn even if a target is set.
      if (fromIndex > -1 && toIndex > -1) {

        drawMoveArrow(canvas, viewport, arrowPainter,
            territoryStates.getOwners()[fromIndex],
            territoryStates.getUnitCounts()[fromIndex],
            territoryStates.getUnitCounts()[toIndex],
            fromRect, toRect);

      } else if (fromIndex > -1 && toIndex == -1) {

        drawUnitMarker(canvas, viewport, arrowPainter,
            territoryStates.getOwners()[fromIndex],
            territoryStates.getUnitCounts()[fromIndex], fromRect);

      }

    }
  }

  @Override
  public boolean shouldSkip(String username) {
    return !isRunning() && move.getTurnStateForTargetUsernameAndNotAi(username);
  }

  @Override
  public boolean isFinished() {
    // Always false, so this overlay never reports completion by itself.
    return false;
  }

  @Override
  public TurnState getTurnState() {
    return move;
  }

  @Override
  public long getTurnStateIndex() {
    return move.getTurnStateIndex();
  }

}
