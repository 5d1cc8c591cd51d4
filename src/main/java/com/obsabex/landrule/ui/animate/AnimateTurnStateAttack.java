/*
 * Plays one attack turn state frame by frame over a map canvas. Each animateNextFrame call
 * resolves the origin and target territories from the decision. It then draws a static arrow
 * (holding state), or only a chip explosion when the turn targets the logged-in user and a
 * territory was captured, or, for other players, a sequence: panning until both ends fit, a
 * growing arrow, a full arrow, an explosion, and a held final explosion. Phase boundaries come
 * from PreferencesCache on the first animated frame, and hasMoreFrames compares mFrameIdx with
 * mFrameMarkerMax. Callers read the controls-strip flag and then clear it through
 * shouldUpdateViewControlsStripFlagRead.
 */
package com.obsabex.landrule.ui.animate;

import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;

import com.lanrivan.libsvgandroid.model.SvgRect;
import com.obsabex.landrule.ui.SellaVexInterpreter;
import com.obsabex.landrule.ui.PointSpaceConverter;
import com.obsabex.landrule.ui.ViewPanZoomWrappedImage;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrule.util.PreferencesCache;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttack;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackDecision;

public class AnimateTurnStateAttack extends AnimateTurnState
{
  private TurnStateAttack mTurnState;
  /**
   * Frames drawn so far in the current sequence. Panning frames do not advance it.
   */
  private int mFrameIdx;
  /**
   * The end of the sequence: hasMoreFrames turns false once mFrameIdx reaches this value. Skip and
   * uncaptured cases set it to zero.
   */
  private int mFrameMarkerMax;
  /**
   * Raised once, when the explosion phase first marks the result as drawable, and cleared by
   * shouldUpdateViewControlsStripFlagRead.
   */
  private boolean mShouldUpdateControlsStrip;

  /**
   * Created on the first frame of another player's attack if either end of the arrow is off
   * screen; otherwise it stays null and no panning happens.
   */
  private Panner mPanner;
  /** How many pixels to pan/scroll the map per frame. */
  private static final int PAN_STEP_IN_PIXELS = 10;
  
  /**
   * Scratch holders that receive screen projections, reused on every frame. Every draw helper
   * overwrites mPtContext1.
   */
  private ViewPanZoomWrappedImage.PointContext mPtContext1, mPtContext2;
  
  /**
   * Frame indexes that end the growing-arrow, full-arrow and explosion phases, all set together
   * during the one-time setup.
   */
  private int mFrameMarkerAnimateLine;
  private int mFrameMarkerAnimatePostLine;
  private int mFrameMarkerAnimateExplosion;
  /**
   * Guards the one-time setup of markers and panner. Nothing resets it, so an instance plays its
   * sequence only once.
   */
  private boolean mSetupForAnimation;
  
  public AnimateTurnStateAttack(TurnStateAttack turnState)
  {
    mTurnState = turnState;
    mSetupForAnimation = false;
    mFrameMarkerMax = 0;
    mFrameIdx = 0;
    mPtContext1 = new ViewPanZoomWrappedImage.PointContext();
    mPtContext2 = new ViewPanZoomWrappedImage.PointContext();
    mShouldUpdateControlsStrip = false;
  }

  @Override
  public long getTurnStateIndex()
  {
    return mTurnState.getTurnStateIndex();
  }
  
  @Override
  public boolean hasMoreFrames()
  {
    // Both values are zero until the first animateNextFrame call sets the markers, so this returns
    // false before any frame has been drawn.
    return mFrameIdx < mFrameMarkerMax;
  }

  public boolean getShouldUpdateViewControlsStrip()
  {
    return mShouldUpdateControlsStrip;
  }

  public void shouldUpdateViewControlsStripFlagRead()
  {
    mShouldUpdateControlsStrip = false;
  }

  @Override
  public TurnState getTurnState()
  {
    return mTurnState;
  }

  @Override
  public boolean getCanSkipIfMoreTurnStatesWaiting(
      String usernameViewer)
  {
    // Skippable only outside holding state, when getTurnStateForTargetUsernameAndNotAi holds for
    // the viewer, a result exists and the decision was a skip. The result test comes before
    // getDecision, so a turn without a result is never skippable.
    return !getIsInHoldingState()
        && mTurnState.getTurnStateForTargetUsernameAndNotAi(
              usernameViewer)
        && mTurnState.getResult() != null
        && mTurnState.getDecision().getSkip();
  }

  /**
   * Animate a single frame based on what is drawn on screen when currently
   * assigned turnstate is rendered.
   */
  @Override
  public void animateNextFrame(
      Canvas canvas,
      PointSpaceConverter spaceConverter,
      SellaVexInterpreter sellaVexInterp,
      Effects effects,
      String usernameLoggedInUser)
  {
    TurnStateAttackDecision attackDecision = mTurnState.getDecision();
    TerritoryStates territoryStates = mTurnState.getTerritoryStates();

    // Retrieve the territory index for 'from' and 'to'; -1 when not set.
    final int territoryIndexFrom;
    // A missing decision or a blank territory name gives -1. The holding branch uses -1 to choose
    // which arrow to draw, and to draw nothing when the origin is unknown.
    if (attackDecision != null
      && !TextUtils.isEmpty(attackDecision.getTerritoryFrom()))
    {
      territoryIndexFrom = sellaVexInterp.getSellaVex().getTerritoryIndex(
          attackDecision.getTerritoryFrom());
    }
    else
    {
      territoryIndexFrom = -1;
    }
    final int territoryIndexTo;
    if (attackDecision != null
      && !TextUtils.isEmpty(attackDecision.getTerritoryTo()))
    {
      territoryIndexTo = sellaVexInterp.getSellaVex().getTerritoryIndex(
          attackDecision.getTerritoryTo());
    }
    else
    {
      territoryIndexTo = -1;
    }

    if (getIsInHoldingState())
    {
      // Holding: draw the full arrow for whatever territories are known,
      // without panning.
      
      final SvgRect territorySvgFrom;
      final SvgRect territorySvgTo;
      if (territoryIndexFrom > -1)
      {
        territorySvgFrom = sellaVexInterp.getTerritoryRects().get(attackDecision.getTerritoryFrom());
      }
      else
      {
        territorySvgFrom = null;
      }
      if (territoryIndexTo > -1)
      {
        territorySvgTo = sellaVexInterp.getTerritoryRects().get(attackDecision.getTerritoryTo());
      }
      else
      {
        territorySvgTo = null;
      }
      // Holding draws the arrow at full length on every call and never advances mFrameIdx.
      if (territoryIndexFrom > -1 && territoryIndexTo > -1)
      {
        drawAttackArrowEffect(
            canvas,
            spaceConverter,
            effects,
            territoryStates.getOwners()[territoryIndexFrom],
            territoryStates.getOwners()[territoryIndexTo],
            territoryStates.getUnitCounts()[territoryIndexFrom],
            territoryStates.getUnitCounts()[territoryIndexTo],
            territorySvgFrom,
            territorySvgTo,
            1.0f,
            false); // disable panner
      }
      else if (territoryIndexFrom > -1 && territoryIndexTo == -1)
      {
        // With only the origin known, the single-territory overload draws the arrow start and its
        // unit count alone.
        drawAttackArrowEffect(
            canvas,
            spaceConverter,
            effects,
            territoryStates.getOwners()[territoryIndexFrom],
            territoryStates.getUnitCounts()[territoryIndexFrom],
            territorySvgFrom);
      }
    }
    else
    {
      // Outside holding state, the decision and both territory indexes are used without checks, so
      // these paths need a decision whose territory names resolve. For the logged-in user's turn,
      // no pan or arrow is shown.
      if (mTurnState.getTurnStateForTargetUsernameAndNotAi(usernameLoggedInUser))
      {
        if (mTurnState.getResult().getCapturedTerritory())
        {
          if (!mSetupForAnimation)
          {
            mSetupForAnimation = true;

            // Own attack decision; only animate the chip explosion,
            // over fewer frames.
            mFrameMarkerMax = PreferencesCache
                .get().getAnimationSpeedRounded(60);
            mFrameIdx = 0;
          }
          // Progress is mFrameIdx divided by mFrameMarkerMax; with a maximum of 60, frame 30 draws
          // at 0.5. The colour comes from the owner of the origin territory.
          drawAttackExplpsionEffect(
              canvas,
              spaceConverter,
              effects,
              sellaVexInterp.getTerritoryRects().get(attackDecision.getTerritoryTo()),
              mTurnState.getUserStates().get(territoryStates.getOwners()[territoryIndexFrom]).getColor(),
              (float)mFrameIdx / (float)mFrameMarkerMax);
        }
        else
        {
          // No animation when the territory was not captured.
          mFrameMarkerMax = 0;
          mFrameIdx = 0;
        }
        // Advanced on every call in this branch, including the uncaptured case, where 1 is already
        // not below the maximum of 0, so hasMoreFrames becomes false.
        mFrameIdx++;
      }
      else
      {
        // A skipped decision ends the animation at once, because both counters become zero.
        if (mTurnState.getDecision().getSkip())
        {
          // No animation required -- no decision made.
          mFrameMarkerMax = 0;
          mFrameIdx = 0;
        }
        else
        {
          // Another player's decision; animate it.
          SvgRect territorySvgFrom = sellaVexInterp.getTerritoryRects().get(attackDecision.getTerritoryFrom());
          SvgRect territorySvgTo = sellaVexInterp.getTerritoryRects().get(attackDecision.getTerritoryTo());

          if (!mSetupForAnimation)
          {
            mSetupForAnimation = true;
            mFrameMarkerAnimateLine = PreferencesCache.get().getAnimationSpeedRounded(60);
            mFrameMarkerAnimatePostLine = PreferencesCache.get().getAnimationSpeedRounded(120);
            mFrameMarkerAnimateExplosion = PreferencesCache.get().getAnimationSpeedRounded(180);
            mFrameMarkerMax = PreferencesCache.get().getAnimationSpeedRounded(220);
            mFrameIdx = 0;

            // Draw this in first frame; next frame(s) start panning.
            mPanner = drawAttackArrowEffect(
                canvas,
                spaceConverter,
                effects,
                territoryStates.getOwners()[territoryIndexFrom],
                territoryStates.getOwners()[territoryIndexTo],
                territoryStates.getUnitCounts()[territoryIndexFrom],
                territoryStates.getUnitCounts()[territoryIndexTo],
                territorySvgFrom,
                territorySvgTo,
                0,
                true); // enable panner

            // A step count above one hundred million stops the animation: the panner and both
            // territory centres are logged, then an IllegalStateException is thrown.
            if (mPanner != null && mPanner.getNumSteps() > 100000000)
            {
              Log.e("PANNERX", "TurnState[" + getTurnStateIndex() + "] sets up panner: " + mPanner.toString());
              Log.e("PANNERX", "Step count unexpected:");
              Log.e("PANNERX", territorySvgFrom.getName() + ": " + territorySvgFrom.getCachedPosition().centerX() + ", " + territorySvgFrom.getCachedPosition().centerY());
              Log.e("PANNERX", territorySvgTo.getName() + ": " + territorySvgTo.getCachedPosition().centerX() + ", " + territorySvgTo.getCachedPosition().centerY());

              throw new IllegalStateException("Panner step count invalid.");
            }
          }

          // While the panner reports itself incomplete, each frame only shifts the view
          // horizontally by the step application. mFrameIdx stays put, so the arrow phases begin
          // after panning ends.
          if (mPanner != null && !mPanner.getIsComplete())
          {
            spaceConverter.panBy(mPanner.getStepApplication(), 0);
            mPanner.setStepIdx(mPanner.getStepIdx() + 1);
            // Animating panning; no arrow needed.
          }
          else
          {
            // Flying arrow
            if (mFrameIdx < mFrameMarkerAnimateLine)
            {
              // The arrow grows with mFrameIdx over mFrameMarkerAnimateLine. For markers of 60,
              // 120, 180 and 220: frames 0 to 59 grow the arrow (frame 30 at 0.5), 60 to 119 show
              // it whole, 120 to 179 explode at (idx − 120) / 60, and 180 to 219 hold the final
              // explosion.
              drawAttackArrowEffect(
                  canvas,
                  spaceConverter,
                  effects,
                  territoryStates.getOwners()[territoryIndexFrom],
                  territoryStates.getOwners()[territoryIndexTo],
                  territoryStates.getUnitCounts()[territoryIndexFrom],
                  territoryStates.getUnitCounts()[territoryIndexTo],
                  territorySvgFrom,
                  territorySvgTo,
                  (float)mFrameIdx / (float)mFrameMarkerAnimateLine,
                  false); // disable panner
            }
            // Stable line
            else if (mFrameIdx < mFrameMarkerAnimatePostLine)
            {
              drawAttackArrowEffect(
                  canvas,
                  spaceConverter,
                  effects,
                  territoryStates.getOwners()[territoryIndexFrom],
                  territoryStates.getOwners()[territoryIndexTo],
                  territoryStates.getUnitCounts()[territoryIndexFrom],
                  territoryStates.getUnitCounts()[territoryIndexTo],
                  territorySvgFrom,
                  territorySvgTo,
                  1,
                  false); // disable panner
            }
            // Explosion
            else if (mFrameIdx < mFrameMarkerAnimateExplosion)
            {
              // A capture explodes at the target territory and a failed attack at the origin. Both
              // use the origin owner's colour and the same progress fraction.
              if (mTurnState.getResult().getCapturedTerritory())
              {
                drawAttackExplpsionEffect(
                    canvas,
                    spaceConverter,
                    effects,
                    sellaVexInterp.getTerritoryRects().get(attackDecision.getTerritoryTo()),
                    mTurnState.getUserStates().get(territoryStates.getOwners()[territoryIndexFrom]).getColor(),
                    (float)(mFrameIdx - mFrameMarkerAnimatePostLine) / (float)(mFrameMarkerAnimateExplosion - mFrameMarkerAnimatePostLine));
              }
              else
              {
                drawAttackExplpsionEffect(
                    canvas,
                    spaceConverter,
                    effects,
                    sellaVexInterp.getTerritoryRects().get(attackDecision.getTerritoryFrom()),
                    mTurnState.getUserStates().get(territoryStates.getOwners()[territoryIndexFrom]).getColor(),
                    (float)(mFrameIdx - mFrameMarkerAnimatePostLine) / (float)(mFrameMarkerAnimateExplosion - mFrameMarkerAnimatePostLine));
              }

              // The first explosion frame marks the result as drawable in the turn state's meta
              // and raises the controls-strip flag, so the flag is raised only once per turn
              // state.
              if (!mTurnState.getMeta().getOkToDrawResult())
              {
                mTurnState.getMeta().setOkToDrawResult(true);
                mShouldUpdateControlsStrip = true;
              }
            }
            // Hold the final explosion image until the last frame.
            else if (mFrameIdx < mFrameMarkerMax)
            {
              if (mTurnState.getResult().getCapturedTerritory())
              {
                drawAttackExplpsionEffect(
                    canvas,
                    spaceConverter,
                    effects,
                    sellaVexInterp.getTerritoryRects().get(attackDecision.getTerritoryTo()),
                    mTurnState.getUserStates().get(territoryStates.getOwners()[territoryIndexFrom]).getColor(),
                    1);
              }
              else
              {
                drawAttackExplpsionEffect(
                    canvas,
                    spaceConverter,
                    effects,
                    sellaVexInterp.getTerritoryRects().get(attackDecision.getTerritoryFrom()),
                    mTurnState.getUserStates().get(territoryStates.getOwners()[territoryIndexFrom]).getColor(),
                    1);
              }
            }
            mFrameIdx++;
          }
        }
      }
    }
  }

  /**
   * Draws the full attack arrow starting at a single territory.
   */
  private void drawAttackArrowEffect(
      Canvas canvas,
      PointSpaceConverter spaceConverter,
      Effects effects,
      String username1,
      int unitCountTerritoryFrom,
      SvgRect rc1)
  {
    spaceConverter.imagePtToScreenPt(
        (int)rc1.getCachedPosition().centerX(),
        (int)rc1.getCachedPosition().centerY(),
        mPtContext1);

    Point pt1;
    // Uses whichever projected copy of the centre is on screen, and falls back to the first copy
    // when neither is.
    if (mPtContext1.isOnScreen1)
    {
      pt1 = mPtContext1.pt1;
    }
    else if (mPtContext1.isOnScreen2)
    {
      pt1 = mPtContext1.pt2;
    }
    else
    {
      pt1 = mPtContext1.pt1;
    }

    String unitCountFrom;
    unitCountFrom = String.valueOf(unitCountTerritoryFrom);

    effects.drawArrowBetweenTerritoriesAttack(
        canvas,
        pt1,
        null,
        100, // always show whole arrow.
        unitCountFrom,
        mTurnState.getUserStates().get(username1).getColor(),
        null,
        -1);
  }

  /**
   * Draws the attack arrow between two territories, or, when testing for pan
   * and a point is off-screen, sets up a panner instead.
   * @return Panner object, which if not null, would indicate panning is
   *    in order.
   */
  private Panner drawAttackArrowEffect(
      Canvas canvas,
      PointSpaceConverter spaceConverter,
      Effects effects,
      String username1,
      String username2,
      int unitCountTerritoryFrom,
      int unitCountTerritoryTo,
      SvgRect rc1,
      SvgRect rc2,
      float stepPercentage,
      boolean testingForPan)
  {
    spaceConverter.imagePtToScreenPt(
        (int)rc1.getCachedPosition().centerX(),
        (int)rc1.getCachedPosition().centerY(),
        mPtContext1);

    spaceConverter.imagePtToScreenPt(
        (int)rc2.getCachedPosition().centerX(),
        (int)rc2.getCachedPosition().centerY(),
        mPtContext2);

    final Point pt1, pt2;
    // Anchors on the first on-screen projection, checked in the order origin copy 1, origin copy
    // 2, target copy 1, target copy 2. The other end then takes its copy nearest in x via
    // closerPointX. If nothing is on screen, origin copy 1 is the anchor.
    if (mPtContext1.isOnScreen1)
    {
      pt1 = mPtContext1.pt1;
      pt2 = closerPointX(mPtContext1.pt1, mPtContext2.pt1, mPtContext2.pt2);
    }
    else if (mPtContext1.isOnScreen2)
    {
      pt1 = mPtContext1.pt2;
      pt2 = closerPointX(mPtContext1.pt2, mPtContext2.pt1, mPtContext2.pt2);
    }
    else if (mPtContext2.isOnScreen1)
    {
      pt2 = mPtContext2.pt1;
      pt1 = closerPointX(mPtContext2.pt1, mPtContext1.pt1, mPtContext1.pt2);
    }
    else if (mPtContext2.isOnScreen2)
    {
      pt2 = mPtContext2.pt2;
      pt1 = closerPointX(mPtContext2.pt2, mPtContext1.pt1, mPtContext1.pt2);
    }
    else
    {
      pt1 = mPtContext1.pt1;
      pt2 = closerPointX(mPtContext1.pt1, mPtContext2.pt1, mPtContext2.pt2);
    }

    final Panner panner;
    // Without testingForPan the arrow is always drawn, even partly off screen. With it, the arrow
    // is drawn only when both ends are visible; otherwise a panner is returned instead.
    if ((spaceConverter.isPtOnScreen(pt1)
        && spaceConverter.isPtOnScreen(pt2))
        || !testingForPan)
    {
        effects.drawArrowBetweenTerritoriesAttack(
            canvas,
            pt1,
            pt2,
            stepPercentage,
            String.valueOf(unitCountTerritoryFrom),
            mTurnState.getUserStates().get(username1).getColor(),
            String.valueOf(unitCountTerritoryTo),
            mTurnState.getUserStates().get(username2).getColor());
        panner = null;
    }
    else
    {
      // Implement a panner -- the display image will need to be panned so that
      // both points can be shown on screen.
      final int screenMidPoint = spaceConverter.getWidth()/2;

      final int targetScreenXMidpoint;

      panner = new Panner();

      // If distances are > width of screen, pan so that only pt1 is on screen.
      if (Math.abs(pt1.x - pt2.x) > spaceConverter.getWidth())
      {
        targetScreenXMidpoint = pt1.x;
      }
      else
      {
        final int shortestMidPoint1;
        final int shortestMidPoint2;
        // Only one midpoint is computed; the other is MAX_VALUE, so the comparison below picks the
        // computed one. For example, pt1.x of 100 and pt2.x of 500 give 300.
        if (pt1.x < pt2.x)
        {
          shortestMidPoint1 = pt1.x + (pt2.x - pt1.x) / 2;
          shortestMidPoint2 = Integer.MAX_VALUE;
        }
        else
        {
          shortestMidPoint1 = Integer.MAX_VALUE;
          shortestMidPoint2 = pt2.x + (pt1.x - pt2.x) / 2;
        }
        if (Math.abs(shortestMidPoint1) < Math.abs(shortestMidPoint2))
        {
          targetScreenXMidpoint = shortestMidPoint1;
        }
        else
        {
          targetScreenXMidpoint = shortestMidPoint2;
        }
      }

      // Pan by the base step above an animation speed of 0.1, by four times
      // that otherwise.
      final int pixelsPerFrame;
      if (PreferencesCache.get().getAnimationSpeed() > 0.1f)
      {
        pixelsPerFrame = PAN_STEP_IN_PIXELS;
      }
      else
      {
        pixelsPerFrame = PAN_STEP_IN_PIXELS*4;
      }
      
      // The steps bring the target midpoint to the screen centre, and integer division drops any
      // remainder under one step. With a width of 1000 (centre 500), a target of 140 and 10 pixels
      // per frame, the result is a step of +10 and 360 / 10 = 36 steps.
      if (targetScreenXMidpoint < screenMidPoint)
      {
        panner.setStepApplication(pixelsPerFrame);
        panner.setNumSteps((screenMidPoint - targetScreenXMidpoint) / pixelsPerFrame);
      }
      else
      {
        panner.setStepApplication(-pixelsPerFrame);
        panner.setNumSteps((targetScreenXMidpoint - screenMidPoint) / pixelsPerFrame);
      }
    }

    return panner;
  }

  /**
   * Draws the chip explosion at the territory's centre, at the given progress from 0 to 1. It
   * reprojects into mPtContext1 on every call.
   */
  private void drawAttackExplpsionEffect(
      Canvas canvas,
      PointSpaceConverter spaceConverter,
      Effects effects,
      SvgRect svgTerritoryTo,
      int colorPlayer1,
      float percentage)
  {
    spaceConverter.imagePtToScreenPt((int)svgTerritoryTo.getCachedPosition().centerX(),
        (int)svgTerritoryTo.getCachedPosition().centerY(),
        mPtContext1);
    final Point pt;
    // Uses the on-screen projection of the centre, falling back to the first one when neither copy
    // is visible.
    if (mPtContext1.isOnScreen1)
    {
      pt = mPtContext1.pt1;
    }
    else if (mPtContext1.isOnScreen2)
    {
      pt = mPtContext1.pt2;
    }
    else
    {
      pt = mPtContext1.pt1;
    }
    effects.drawTerritoryChipExplosion(
        canvas, pt.x, pt.y, colorPlayer1, percentage);
  }
  
  /**
   * Returns whichever candidate is nearer ptRef horizontally; on a tie, pt2 wins.
   */
  private Point closerPointX(Point ptRef, Point pt1, Point pt2)
  {
    int deltaX1 = Math.abs(ptRef.x - pt1.x);
    int deltaX2 = Math.abs(ptRef.x - pt2.x);
    if (deltaX1 >= deltaX2)
    {
      return pt2;
    }
    return pt1;
  }
}
