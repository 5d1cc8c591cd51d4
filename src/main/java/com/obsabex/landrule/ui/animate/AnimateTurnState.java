package com.obsabex.landrule.ui.animate;

import android.graphics.Canvas;

import com.obsabex.landrule.ui.SellaVexInterpreter;
import com.obsabex.landrule.ui.PointSpaceConverter;
import com.obsabex.landrulemodel.types.turnstate.TurnState;

/**
 * One turn state's animation, drawn a frame at a time until hasMoreFrames returns false.
 */
public abstract class AnimateTurnState
{
  private boolean mIsInHoldingState = false;

  /**
   * @return True when animation is rendering a "holding" state.
   */
  public boolean getIsInHoldingState() { return mIsInHoldingState; }

  /**
   * Set on when animation gets into a holding state.
   * @param isInHoldingState True if animation is in a holding state.
   */
  public void setIsInHoldingState(boolean isInHoldingState) { mIsInHoldingState = isInHoldingState; }

  /**
   * Defaults to false; subclasses that change the strip override this and clear the flag in
   * shouldUpdateViewControlsStripFlagRead.
   */
  public boolean getShouldUpdateViewControlsStrip() { return false; }
  public void shouldUpdateViewControlsStripFlagRead() { }

  /**
   * @return True if this animation may be skipped when more turn states
   *    are waiting to be animated.
   */
  public boolean getCanSkipIfMoreTurnStatesWaiting(String usernameViewer) { return false; }

  /**
   * Draws one frame and advances the animation's internal frame counter.
   */
  public abstract void animateNextFrame(
      Canvas canvas,
      PointSpaceConverter spaceConverter,
      SellaVexInterpreter sellaVexInterp,
      Effects effects,
      String usernameLoggedInUser);
  public abstract long getTurnStateIndex();
  public abstract TurnState getTurnState();
  public abstract boolean hasMoreFrames();
}
