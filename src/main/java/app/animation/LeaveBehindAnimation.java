/*
 * Animates units left behind after a won attack, drawn in the move colour from the attacking
 * territory to the captured one. draw resolves both regions to screen points on every frame. While
 * running, it shows a static arrow with both markers. Otherwise, viewers other than the targeted
 * non-AI player see the result unit counts for a hold of duration, followed by a fade phase.
 * isFinished reads fadeElapsed, which draw sets to Float.MAX_VALUE to make it return false at
 * once.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.PointF;

import app.sellavex.Viewport;
import app.sellavex.ZoomableView;
import app.svg.RectElement;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;
import app.map2.MapConfig;
import app.map.AppSettings;

public class LeaveBehindAnimation extends TurnAnimation {
	private ZoomableView.PointPair fromTarget;
	private ZoomableView.PointPair toTarget;
	private float elapsed;
	private float duration;
	private float fadeElapsed;
	private float fadeDuration;
	private TurnStateAttackVictoryLeaveBehind turnState;

	public LeaveBehindAnimation(TurnStateAttackVictoryLeaveBehind state)
	{
		turnState = state;
		fromTarget = new ZoomableView.PointPair();
		toTarget = new ZoomableView.PointPair();
		// Durations are fixed from the speed setting at construction; 2.0 gives a hold of 2.0 and
		// a fade of 0.5.
		float speed = AppSettings.getInstance().getAnimationSpeed();
		duration = 1.0f * speed;
		fadeDuration = 0.25f * speed;
	}

	@Override
	public void draw(Canvas canvas, Viewport viewport, MapConfig mapConfig, TurnArrowPainter painter, String user, float delta)
	{
		TerritoryStates territoryStates = turnState.getTerritoryStates();
		int indexFrom = mapConfig.getBoard().getTerritoryIndex(turnState.getTerritoryFrom());
		String ownerFrom = territoryStates.getOwners()[indexFrom];
		int color = turnState.getUserStates().get(ownerFrom).getColor();
		RectElement regionFrom = (RectElement)mapConfig.getClickRects().get(turnState.getTerritoryFrom());
		RectElement regionTo = (RectElement)mapConfig.getClickRects().get(turnState.getTerritoryTo());
		viewport.toScreen(regionFrom.getBounds().centerX(), regionFrom.getBounds().centerY(), fromTarget);
		viewport.toScreen(regionTo.getBounds().centerX(), regionTo.getBounds().centerY(), toTarget);
		PointF pointFrom;
		PointF pointTo;
		// Screen points are chosen as in AttackAnimation: an anchor from a pair with forceFirst
		// set or a valid second point, and the other end nearest to it in x.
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
		if (isRunning())
		{
			painter.drawArrow(canvas, viewport.getZoom(), pointFrom, pointTo, 1.0f, painter.getMoveColor());
			painter.drawSegment(canvas, viewport.getZoom(), pointFrom.x, pointFrom.y, territoryStates.getUnitCounts()[indexFrom], color, 0, true, painter.getMoveColor(), 255, false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);
			// The target end is drawn in the attacker's colour with fill 1.
			painter.drawSegment(canvas, viewport.getZoom(), pointTo.x, pointTo.y, Integer.MIN_VALUE, color, 1, true, painter.getMoveColor(), 255, false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);
			// While running, no timer advances and isFinished is forced false.
			fadeElapsed = Float.MAX_VALUE;
		}
		else
		{
			if (turnState.getTurnStateForTargetUsernameAndNotAi(user))
			{
				// The targeted player sees nothing, and isFinished becomes false immediately.
				fadeElapsed = Float.MAX_VALUE;
				return;
			}
			// Counts come from the turn result rather than the territory states, and both ends use
			// the attacker's colour.
			painter.drawSegment(canvas, viewport.getZoom(), pointFrom.x, pointFrom.y, turnState.getResult().getNumUnitsTerritoryFrom(), color, 0, false, Integer.MIN_VALUE, Integer.MIN_VALUE, false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);
			painter.drawSegment(canvas, viewport.getZoom(), pointTo.x, pointTo.y, turnState.getResult().getNumUnitsTerritoryTo(), color, 0, false, Integer.MIN_VALUE, Integer.MIN_VALUE, false, Integer.MIN_VALUE, Float.MIN_VALUE, Integer.MIN_VALUE);
			// The hold runs first, then the fade. With speed 1.0 and a delta of 0.1, about 10
			// frames hold and 3 fade before isFinished turns false.
			if (elapsed < duration)
				elapsed += delta;
			else if (fadeElapsed < fadeDuration)
				fadeElapsed += delta;
		}
	}

	@Override
	public boolean shouldSkip(String user)
	{
		return !isRunning() && turnState.getTurnStateForTargetUsernameAndNotAi(user);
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
		// For any positive speed this starts true, since fadeElapsed begins at zero.
		return fadeElapsed < fadeDuration;
	}

	@Override
	public boolean isVisibleFor(String user)
	{
		if (user.equals(turnState.getTerritoryFrom()))
			return false;
		if (user.equals(turnState.getTerritoryTo()))
			return false;
		return true;
	}
}
