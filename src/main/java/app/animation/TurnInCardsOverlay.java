/*
 * Wraps a turn-in-cards option turn state as an animation that draws nothing. getTurnState and
 * getTurnStateIndex expose the wrapped state, and isFinished always returns false.
 */
package app.animation;

import android.graphics.Canvas;

import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;

import app.sellavex.Viewport;
import app.map2.MapConfig;

public class TurnInCardsOverlay extends TurnAnimation {

  private TurnStateTurnInCardsOption turnState;

  public TurnInCardsOverlay(TurnStateTurnInCardsOption requesterTurnState) {
    // Stores the given reference as is; both accessors below read through it.
    this.turnState = requesterTurnState;
  }

  @Override public void draw(Canvas canvas, Viewport viewport, MapConfig mapConfig,
      TurnArrowPainter arrowPainter, String currentUser, float deltaTime) {

    isRunning();

  }

  @Override
  public TurnState getTurnState() {
    return turnState;
  }

  @Override
  public long getTurnStateIndex() {
    return turnState.getTurnStateIndex();
  }

  @Override
  public boolean isFinished() {
    // Always false, so this overlay never reports completion by itself.
    return false;
  }

}
