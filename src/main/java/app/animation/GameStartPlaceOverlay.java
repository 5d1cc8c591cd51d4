/*
 * Animates every player's game-start unit placements as fading unit markers, then waits through a
 * hold period. The constructor sizes both phases from the animation speed setting. Each draw call
 * renders one frame and adds deltaTime to elapsed. Once elapsed reaches placeDuration, later calls
 * add to holdTime instead. A draw call made while isRunning() is true only sets holdTime to
 * Float.MAX_VALUE and returns, which leaves isFinished() false from then on.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsGameStartDecision;

import java.util.Map;

import app.map.AppSettings;
import app.sellavex.Viewport;
import app.sellavex.ZoomableView;
import app.map2.MapConfig;

public class GameStartPlaceOverlay extends TurnAnimation {

  private TurnStatePlaceUnitsGameStart turnState;
  private ZoomableView.PointPair anchorPoint;
  private TurnArrowPainter.AlphaCurve alphaCurve;

  /**
   * Time spent in the placement phase, in the units of deltaTime; it grows only while it is below
   * placeDuration.
   */
  private float elapsed;
  private float holdTime;

  private float placeDuration;
  private float holdDuration;

  public GameStartPlaceOverlay(TurnStatePlaceUnitsGameStart turnStatePlaceUnitsGameStart) {
    turnState = turnStatePlaceUnitsGameStart;
    anchorPoint = new ZoomableView.PointPair();
    alphaCurve = new TurnArrowPainter.AlphaCurve();

    float animationSpeed = AppSettings.getInstance().getAnimationSpeed();
    // Placement lasts one speed unit and the hold lasts half as long, so a speed of 2 gives 2 and
    // 1.
    placeDuration = animationSpeed * 1.0f;
    holdDuration = animationSpeed * 0.5f;
  }

  @Override
  public void draw(Canvas canvas, Viewport viewport, MapConfig mapConfig,
      TurnArrowPainter arrowPainter, String username, float deltaTime) {

    if (isRunning()) {
      holdTime = Float.MAX_VALUE;
      return;
    }

    // animate placements
    if (elapsed < placeDuration) {

      // The guard above keeps this in [0, 1), so alphaFor fades each marker in and back out over
      // the phase; the first frame uses 0 and draws fully transparent rings.
      float placeFraction = elapsed / placeDuration;

      TerritoryStates territoryStates = turnState.getTerritoryStates();

      for (Map.Entry<String, TurnStatePlaceUnitsGameStartDecision> decisionEntry :
          turnState.getDecisions().entrySet()) {

        for (Map.Entry<String, Integer> placement : decisionEntry.getValue().getPlacements().entrySet()) {

          // do not animate the given human player's own placements
          if (username != null && username.equals(decisionEntry.getKey()) && !turnState.getUserStates()
              .get(decisionEntry.getKey()).getAi()) {
            // The viewer's own entries are still drawn when their state is flagged AI, and a null
            // username skips nobody.
            continue;
          }

          // The placement's Integer value is not read; the drawn count is the territory's current
          // unit count in the turn state, found through the board index below.
          RectF rect = mapConfig.getClickRects().get(placement.getKey()).getBounds();

          // The single anchorPoint is overwritten for every territory and read right away, so no
          // result outlives one iteration.
          viewport.toScreen(rect.centerX(), rect.centerY(), anchorPoint);

          int index = mapConfig.getBoard().getTerritoryIndex(placement.getKey());

          int count = territoryStates.getUnitCounts()[index];
          int color = turnState.getUserStates().get(decisionEntry.getKey()).getColor();

          // pt1 is used when forceFirst is set, otherwise pt2 only if secondValid; with neither
          // flag the territory gets no marker this frame.
          if (anchorPoint.forceFirst) {
            arrowPainter.drawSimpleSegment(canvas, viewport.getZoom(),
                anchorPoint.pt1.x, anchorPoint.pt1.y, count, color,
                alphaCurve.alphaFor(placeFraction));
          } else if (anchorPoint.secondValid) {
            arrowPainter.drawSimpleSegment(canvas, viewport.getZoom(),
                anchorPoint.pt2.x, anchorPoint.pt2.y, count, color,
                alphaCurve.alphaFor(placeFraction));
          }

        }
      }

      // Advancing after drawing means the frame in which elapsed passes placeDuration has already
      // drawn, and the next call falls through to the hold branch.
      elapsed += deltaTime;
    }

    // hold period after the placement animation
    else if (holdTime < holdDuration) {
      holdTime += deltaTime;
    }

  }

  @Override
  public boolean isFinished() {
    return holdTime < holdDuration;
  }

  @Override
  public TurnState getTurnState() {
    return turnState;
  }

  @Override
  public long getTurnStateIndex() {
    return turnState.getTurnStateIndex();
  }

}
