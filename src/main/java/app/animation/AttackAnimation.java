/*
 * Animates one attack turn on the map. It draws an arrow between the attacking and defended
 * territories, with unit markers at each end, one frame per call to draw with the elapsed
 * deltaTime. Timing lives in elapsed/duration pairs that draw fills in on its first non-running
 * frame and then advances in order: an optional camera pan, arrow growth, arrow hold, capture fade
 * and a short leave frame. drawAttackArrow turns both territory centres into screen points and
 * either paints them or hands back a pan. isFinished and hasResult report that progress to the
 * caller.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;

import app.sellavex.Viewport;
import app.sellavex.ZoomableView;
import app.svg.RectElement;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttack;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackDecision;
import app.map2.MapConfig;
import app.map.AppSettings;
import app.map.Logger;

public class AttackAnimation extends TurnAnimation {
	private static final String TAG = "b";
	private ZoomableView.PointPair fromTarget;
	private ZoomableView.PointPair toTarget;
	/**
	 * Each pair counts deltaTime up to its duration. A phase is active while its elapsed value is
	 * below its duration, so a duration of zero skips that phase.
	 */
	private float phaseOneElapsed;
	private float phaseOneDuration;
	private float phaseTwoElapsed;
	private float phaseTwoDuration;
	private float captureElapsed;
	private float captureDuration;
	private float leaveElapsed;
	private float leaveDuration;
	private int frameCount;
	/**
	 * Set once durations are chosen, or on any running frame; isFinished returns true while this
	 * is still false.
	 */
	private boolean initialized;
	private boolean resultDrawn;
	private TurnStateAttack turnState;
	/**
	 * Created on the first non-running frame of a non-skipped attack when the arrow is off screen;
	 * null when no pan is needed.
	 */
	private PathMover cameraPan;

	public AttackAnimation(TurnStateAttack state)
	{
		turnState = state;
		initialized = false;
		fromTarget = new ZoomableView.PointPair();
		toTarget = new ZoomableView.PointPair();
		resultDrawn = false;
		frameCount = 0;
	}

	// Returns a camera pan towards the attacker when panCheck is set and the arrow is off screen, else draws and returns null.
	private PathMover drawAttackArrow(Canvas canvas, Viewport viewport, TurnArrowPainter painter, int unitsFrom, int unitsTo, int colorFrom, int colorTo, int fillFrom, int fillTo, boolean alphaFrom, float delta, boolean alphaTo, float time, boolean overlay, boolean overlayUnitCount, RectElement regionFrom, RectElement regionTo, float maxTime, boolean panCheck)
	{
		viewport.toScreen(regionFrom.getBounds().centerX(), regionFrom.getBounds().centerY(), fromTarget);
		viewport.toScreen(regionTo.getBounds().centerX(), regionTo.getBounds().centerY(), toTarget);
		PathMover result = null;
		PointF pointFrom;
		PointF pointTo;
		int speed;
		// If from has forceFirst set, pt1 is the anchor; if from has a valid second point, pt2 is
		// the anchor. Otherwise the to pair is checked the same way, with from.pt1 as the
		// fallback. The opposite end is whichever point of the other pair lies nearer in x to the
		// anchor.
		if (fromTarget.forceFirst)
		{
			pointFrom = fromTarget.pt1;
			pointTo = closerPoint(fromTarget.pt1,toTarget.pt1,toTarget.pt2);
		}
		else if (!fromTarget.secondValid)
		{
			if (toTarget.forceFirst)
			{
				pointTo = toTarget.pt1;
				pointFrom = closerPoint(toTarget.pt1,fromTarget.pt1,fromTarget.pt2);
			}
			else if (!toTarget.secondValid)
			{
				pointFrom = fromTarget.pt1;
				pointTo = closerPoint(fromTarget.pt1,toTarget.pt1,toTarget.pt2);
			}
			else
			{
				pointTo = toTarget.pt2;
				pointFrom = closerPoint(toTarget.pt2,fromTarget.pt1,fromTarget.pt2);
			}
		}
		else
		{
			pointFrom = fromTarget.pt2;
			pointTo = closerPoint(fromTarget.pt2,toTarget.pt1,toTarget.pt2);
		}

		// With panCheck false the arrow is always drawn, even off screen. The pan branch is
		// reached only when panCheck is true and either end lies outside the viewport.
		if (viewport.contains(pointFrom) && viewport.contains(pointTo) || !panCheck)
		{
			// maxTime is the arrow's progress: draw passes 1.0 for a full arrow, elapsed/duration
			// while it grows, and 0.0 in the capture and leave phases.
			painter.drawArrow(canvas, viewport.getZoom(), pointFrom, pointTo, maxTime, painter.getAttackColor());
			if (pointFrom != null)
			{
				painter.drawSegment(canvas, viewport.getZoom(), pointFrom.x, pointFrom.y, unitsFrom, colorFrom, fillFrom, overlay, painter.getAttackColor(), 255, alphaFrom, colorFrom, delta, alphaFromProgress(delta));
			}

			if (pointTo != null)
			{
				painter.drawSegment(canvas, viewport.getZoom(), pointTo.x, pointTo.y, unitsTo, colorTo, fillTo, overlayUnitCount, painter.getAttackColor(), 255, alphaTo, colorTo, time, alphaFromProgress(time));
			}
			return null;
		}
		else
		{
			// Pan speed falls as the speed setting rises; a setting of 2.0 gives (int)(600/2) =
			// 300. The pan runs from the current pan to the attacker's centre.
			speed = (int)(600.0f / AppSettings.getInstance().getAnimationSpeed());
			result = new PathMover();
			result.start(viewport.getPanX(),viewport.getPanY(),(int)regionFrom.getBounds().centerX(),(int)regionFrom.getBounds().centerY(),speed);
		}
		return result;
	}

	/**
	 * Draws only the attacker's marker in its owner's colour with its unit count. It uses pt1
	 * unless the second point is valid and forceFirst is unset.
	 */
	private void drawOwnerMarker(Canvas canvas, Viewport viewport, TurnArrowPainter painter, String ownerFrom, int units, RectElement regionFrom)
	{
		viewport.toScreen(regionFrom.getBounds().centerX(), regionFrom.getBounds().centerY(), fromTarget);
		PointF pointFrom;
		if (fromTarget.forceFirst)
		{
			pointFrom = fromTarget.pt1;
		}
		else if (!fromTarget.secondValid)
		{
			pointFrom = fromTarget.pt1;
		}
		else
		{
			pointFrom = fromTarget.pt2;
		}

		painter.drawSegment(canvas, viewport.getZoom(), pointFrom.x, pointFrom.y, units, turnState.getUserStates().get(ownerFrom).getColor(), 0, true, painter.getAttackColor(), 255, false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);
	}

	/**
	 * Maps progress 0..1 to alpha 255..0; 0.5 gives (int)127.5 = 127.
	 */
	private int alphaFromProgress(float time)
	{
		return (int)(255.0f - (time * 255.0f));
	}

	@Override
	public void draw(Canvas canvas,Viewport viewport,MapConfig mapConfig,TurnArrowPainter painter,String playerName,float deltaTime)
	{
		// The first call forces deltaTime to zero, so no timer advances before a frame has been
		// shown.
		if (frameCount == 0)
		{
			frameCount = 1;
			deltaTime = 0.0f;
		}
		RectElement regionFrom;
		RectElement regionTo;
		TurnStateAttackDecision decision = turnState.getDecision();
		TerritoryStates territoryStates = turnState.getTerritoryStates();
		// Indices stay -1 when there is no decision or a territory name is empty, and the matching
		// region stays null.
		int indexFrom = -1;
		if (decision != null && !TextUtils.isEmpty(decision.getTerritoryFrom()))
		{
			indexFrom = mapConfig.getBoard().getTerritoryIndex(decision.getTerritoryFrom());
		}
		int indexTo = -1;
		if (decision != null && !TextUtils.isEmpty(decision.getTerritoryTo()))
		{
			indexTo = mapConfig.getBoard().getTerritoryIndex(decision.getTerritoryTo());
		}
		regionFrom = indexFrom > -1 ? (RectElement)mapConfig.getClickRects().get(decision.getTerritoryFrom()) : null;
		regionTo = indexTo > -1 ? (RectElement)mapConfig.getClickRects().get(decision.getTerritoryTo()) : null;

		// While the caller marks this running, only a static full arrow is drawn, or the attacker
		// marker when there is no target, and no timer moves. initialized is set here without
		// choosing durations, so both leave values stay zero and isFinished returns false.
		if (isRunning())
		{
			if (indexFrom > -1 && indexTo > -1)
			{
				String ownerFrom = territoryStates.getOwners()[indexFrom];
				String ownerTo = territoryStates.getOwners()[indexTo];
				drawAttackArrow(canvas, viewport, painter, territoryStates.getUnitCounts()[indexFrom], territoryStates.getUnitCounts()[indexTo], turnState.getUserStates().get(ownerFrom).getColor(), turnState.getUserStates().get(ownerTo).getColor(), 0, 0, false, 0.0f, false, 0.0f, true, true, regionFrom, regionTo, 1.0f, false);
			}
			else if (indexFrom > -1 && indexTo == -1)
			{
				drawOwnerMarker(canvas, viewport, painter, territoryStates.getOwners()[indexFrom], territoryStates.getUnitCounts()[indexFrom], regionFrom);
			}
			initialized = true;
			return;
		}
		// A turn aimed at this non-AI player shows only the capture and leave phases, with no pan,
		// and only when the territory was captured. Otherwise control falls to the end of the
		// method.
		if (turnState.getTurnStateForTargetUsernameAndNotAi(playerName))
		{
			if (turnState.getResult().getCapturedTerritory())
			{
				if (!initialized)
				{
					// Durations scale with the speed setting: 2.0 gives capture 2.0 and leave 0.5
					// in deltaTime units, with both arrow phases at zero.
					float f = AppSettings.getInstance().getAnimationSpeed();
					phaseTwoDuration = 0.0f;
					phaseOneDuration = 0.0f;
					captureDuration = f * 1.0f;
					leaveDuration = f * 0.25f;
					initialized = true;
				}
				if (captureElapsed < captureDuration)
				{
					int color = turnState.getUserStates().get(territoryStates.getOwners()[indexFrom]).getColor();
					// The defended end is drawn in the attacker's colour with fill 1, and its
					// alpha follows captureElapsed/captureDuration.
					drawAttackArrow(canvas, viewport, painter, territoryStates.getUnitCounts()[indexFrom], Integer.MIN_VALUE, color, color, 0, 1, false, 0.0f, true, captureElapsed / captureDuration, false, false, regionFrom, regionTo, 0.0f, false);
					captureElapsed += deltaTime;
					return;
				}
				if (leaveElapsed < leaveDuration)
				{
					int color = turnState.getUserStates().get(territoryStates.getOwners()[indexFrom]).getColor();
					drawAttackArrow(canvas, viewport, painter, territoryStates.getUnitCounts()[indexFrom], Integer.MIN_VALUE, color, color, 0, 1, false, 0.0f, false, 0.0f, false, false, regionFrom, regionTo, 0.0f, false);
					leaveElapsed += deltaTime;
				}
				return;
			}
		}
		else if (!turnState.getDecision().getSkip())
		{
			// Other viewers of a non-skipped attack see the full sequence, one frame per call.
			// Phase one, phase two and capture each last speed × 1, and leave lasts speed × 0.25.
			// A setting of 2.0 gives 2 + 2 + 2 + 0.5 = 6.5 deltaTime units after any pan.
			if (!initialized)
			{
				float f = AppSettings.getInstance().getAnimationSpeed();
				phaseOneDuration = f * 1.0f;
				phaseTwoDuration = phaseOneDuration;
				captureDuration = phaseOneDuration;
				leaveDuration = f * 0.25f;
				initialized = true;
				int colorFrom = turnState.getUserStates().get(territoryStates.getOwners()[indexFrom]).getColor();
				int colorTo = turnState.getUserStates().get(territoryStates.getOwners()[indexTo]).getColor();
				// Called with panCheck true. If both ends are on screen, this draws the first
				// frame and returns null, so no pan runs.
				cameraPan = drawAttackArrow(canvas, viewport, painter, territoryStates.getUnitCounts()[indexFrom], territoryStates.getUnitCounts()[indexTo], colorFrom, colorTo, 0, 0, false, 0.0f, false, 0.0f, false, false, regionFrom, regionTo, 0.0f, true);
			}
			// Each pan frame moves the viewport and draws nothing; the phase timers start only
			// once the pan reaches its target.
			if (cameraPan != null && !cameraPan.isAtTarget())
			{
				cameraPan.advance(deltaTime);
				viewport.setPan(cameraPan.getX(),cameraPan.getY());
				return;
			}
			if (phaseOneElapsed < phaseOneDuration)
			{
				int colorFrom = turnState.getUserStates().get(territoryStates.getOwners()[indexFrom]).getColor();
				int colorTo = turnState.getUserStates().get(territoryStates.getOwners()[indexTo]).getColor();
				// The arrow grows with progress phaseOneElapsed/phaseOneDuration, from 0 toward 1.
				drawAttackArrow(canvas, viewport, painter, territoryStates.getUnitCounts()[indexFrom], territoryStates.getUnitCounts()[indexTo], colorFrom, colorTo, 0, 0, false, 0.0f, false, 0.0f, true, true, regionFrom, regionTo, phaseOneElapsed / phaseOneDuration, false);
				phaseOneElapsed += deltaTime;
				return;
			}
			if (phaseTwoElapsed < phaseTwoDuration)
			{
				int colorFrom = turnState.getUserStates().get(territoryStates.getOwners()[indexFrom]).getColor();
				int colorTo = turnState.getUserStates().get(territoryStates.getOwners()[indexTo]).getColor();
				// The full arrow is held through phase two with both unit counts overlaid.
				drawAttackArrow(canvas, viewport, painter, territoryStates.getUnitCounts()[indexFrom], territoryStates.getUnitCounts()[indexTo], colorFrom, colorTo, 0, 0, false, 0.0f, false, 0.0f, true, true, regionFrom, regionTo, 1.0f, false);
				phaseTwoElapsed += deltaTime;
				return;
			}
			if (captureElapsed < captureDuration)
			{
				int unitsFrom;
				int unitsTo;
				int colorFrom;
				int colorTo;
				int fillFrom;
				int fillTo;
				boolean alphaFrom;
				float alphaDeltaFrom;
				boolean alphaTo;
				float alphaDeltaTo;
				// On capture, the target takes the attacker's colour and fill 1, and its alpha
				// runs from 255 toward 0 with capture progress. Without a capture, the attacker's
				// end gets fill 1 and that alpha, while the defender keeps its own colour and
				// units.
				if (turnState.getResult().getCapturedTerritory())
				{
					int color = turnState.getUserStates().get(territoryStates.getOwners()[indexFrom]).getColor();
					colorTo = color;
					colorFrom = color;
					unitsFrom = territoryStates.getUnitCounts()[indexFrom];
					unitsTo = Integer.MIN_VALUE;
					fillFrom = 0;
					fillTo = 1;
					alphaFrom = false;
					alphaDeltaFrom = 0.0f;
					alphaTo = true;
					alphaDeltaTo = captureElapsed / captureDuration;
				}
				else
				{
					unitsFrom = Integer.MIN_VALUE;
					unitsTo = territoryStates.getUnitCounts()[indexTo];
					colorFrom = turnState.getUserStates().get(territoryStates.getOwners()[indexFrom]).getColor();
					colorTo = turnState.getUserStates().get(territoryStates.getOwners()[indexTo]).getColor();
					fillFrom = 1;
					fillTo = 0;
					alphaFrom = true;
					alphaDeltaFrom = captureElapsed / captureDuration;
					alphaTo = false;
					alphaDeltaTo = 0.0f;
				}
				drawAttackArrow(canvas, viewport, painter, unitsFrom, unitsTo, colorFrom, colorTo, fillFrom, fillTo, alphaFrom, alphaDeltaFrom, alphaTo, alphaDeltaTo, false, false, regionFrom, regionTo, 0.0f, false);
				captureElapsed += deltaTime;
				// The shared meta flag is raised once. resultDrawn is set only by the animation
				// that raises it, so hasResult stays false if the flag was already set.
				if (!turnState.getMeta().getOkToDrawResult())
				{
					turnState.getMeta().setOkToDrawResult(true);
					resultDrawn = true;
				}
				return;
			}
			// A single static layout matching the capture outcome, drawn with no alpha progress
			// and no overlays.
			if (leaveElapsed < leaveDuration)
			{
				int unitsFrom;
				int unitsTo;
				int colorFrom;
				int colorTo;
				int fillFrom;
				int fillTo;
				if (turnState.getResult().getCapturedTerritory())
				{
					int color = turnState.getUserStates().get(territoryStates.getOwners()[indexFrom]).getColor();
					colorTo = color;
					colorFrom = color;
					unitsFrom = territoryStates.getUnitCounts()[indexFrom];
					unitsTo = Integer.MIN_VALUE;
					fillFrom = 0;
					fillTo = 1;
				}
				else
				{
					unitsFrom = Integer.MIN_VALUE;
					unitsTo = territoryStates.getUnitCounts()[indexTo];
					colorFrom = turnState.getUserStates().get(territoryStates.getOwners()[indexFrom]).getColor();
					colorTo = turnState.getUserStates().get(territoryStates.getOwners()[indexTo]).getColor();
					fillFrom = 1;
					fillTo = 0;
				}
				drawAttackArrow(canvas, viewport, painter, unitsFrom, unitsTo, colorFrom, colorTo, fillFrom, fillTo, false, 0.0f, false, 0.0f, false, false, regionFrom, regionTo, 0.0f, false);
				leaveElapsed += deltaTime;
				return;
			}
			// Reached when draw is called again after the leave phase has ended.
			Logger.warn(TAG, "This is a bad state to be in.");
			return;
		}
		// Targeted turns without a capture, and skipped attacks, end here. Pushing leaveElapsed
		// past any duration makes isFinished return false at once.
		leaveElapsed = Float.MAX_VALUE;
		initialized = true;
	}

	@Override
	public boolean shouldSkip(String localUser)
	{
		// Skips only a non-running turn aimed at this non-AI user that has a result and a skipped
		// decision.
		return !isRunning() && turnState.getTurnStateForTargetUsernameAndNotAi(localUser) && turnState.getResult() != null && turnState.getDecision().getSkip();
	}

	@Override
	public boolean hasResult()
	{
		return resultDrawn;
	}

	@Override
	public TurnState getTurnState()
	{
		return turnState;
	}

	@Override
	public long getTurnStateIndex()
	{
		return turnState.getTurnStateIndex();
	}

	@Override
	public boolean isFinished()
	{
		// Returns true until durations are set, then for as long as the leave phase is incomplete.
		return !initialized || (leaveElapsed < leaveDuration);
	}

	@Override
	public boolean isVisibleFor(String localUser)
	{
		// An unfinished camera pan keeps the animation visible for every user.
		if (cameraPan != null && !cameraPan.isAtTarget())
			return true;
		TurnStateAttackDecision decision = turnState.getDecision();
		if (localUser.equals(decision.getTerritoryFrom()))
			return false;
		if (localUser.equals(decision.getTerritoryTo()))
			return false;
		return true;
	}

	@Override
	public void reset()
	{
		// Only the result flag is cleared; timers, initialized and the pan keep their values.
		resultDrawn = false;
	}
}
