/*
 * Animates one player's unit placements as markers that fade in and out, then waits through a hold
 * period, using the same two-phase timing as the game-start overlay. The constructor derives both
 * phase lengths from the animation speed setting. Each draw call renders a frame and advances the
 * current phase by deltaTime. If isRunning() is true, or getTurnStateForTargetUsernameAndNotAi
 * returns true for the viewer, draw only sets holdTime to Float.MAX_VALUE and draws nothing.
 * shouldSkip reports the second case to callers while not running.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;

import java.util.Map;

import app.map.AppSettings;
import app.sellavex.Viewport;
import app.sellavex.ZoomableView;
import app.map2.MapConfig;

public class MapAnchors extends TurnAnimation {

  private TurnStatePlaceUnits turnState;
  private ZoomableView.PointPair anchorPoint;
  private TurnArrowPainter.AlphaCurve alphaCurve;

  private float elapsed;
  private float holdTime;

  private float placeDuration;
  private float holdDuration;

  public MapAnchors(TurnStatePlaceUnits turnState) {
    this.turnState = turnState;
    this.anchorPoint = new ZoomableView.PointPair();
    this.alphaCurve = new TurnArrowPainter.AlphaCurve();

    float animationSpeed = AppSettings.getInstance().getAnimationSpeed();
    placeDuration = animationSpeed * 1.0f;
    holdDuration = animationSpeed * 0.5f;
  }

  @Override public void draw(Canvas canvas, Viewport viewport, MapConfig mapConfig,
      TurnArrowPainter arrowPainter, String username, float deltaTime) {

    if (isRunning()) {
      holdTime = Float.MAX_VALUE;
      return;
    }

    // no animation
    if (turnState.getTurnStateForTargetUsernameAndNotAi(username)) {
      // A holdTime this large keeps the hold branch below from ever adding to it.
      holdTime = Float.MAX_VALUE;
      return;
    }

    // animate placements
    if (elapsed < placeDuration) {

      // With placeDuration 2 and elapsed 0.5 the fraction is 0.25, which gives a ring alpha of
      // 127.
      float placeFraction = elapsed / placeDuration;

      TerritoryStates territoryStates = turnState.getTerritoryStates();

      for (Map.Entry<String, Integer> placement : turnState.getDecision().getPlacements().entrySet()) {

        // Each placement key must name both a click rect and a board territory; the placement's
        // own Integer is ignored and the count comes from the territory state.
        RectF rect = mapConfig.getClickRects().get(placement.getKey()).getBounds();

        viewport.toScreen(rect.centerX(), rect.centerY(), anchorPoint);

        int index = mapConfig.getBoard().getTerritoryIndex(placement.getKey());

        int count = territoryStates.getUnitCounts()[index];
        // Every marker takes the colour of the first listed username's state, not a per-territory
        // owner.
        int color = turnState.getUserStates().get(turnState.getUsernames().get(0)).getColor();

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

      elapsed += deltaTime;
    }

    // hold period after the placement animation
    else if (holdTime < holdDuration) {
      holdTime += deltaTime;
    }

  }

  @Override
  public boolean shouldSkip(String username) {
    // Same test as the early return in draw, but it applies only while not running.
    return !isRunning() && turnState.getTurnStateForTargetUsernameAndNotAi(username);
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
