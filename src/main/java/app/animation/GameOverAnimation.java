/*
 * Stands for a game-over turn without drawing anything: draw is empty and isFinished always
 * returns false. Only the turn state and its index are exposed to the caller.
 */
package app.animation;

import android.graphics.Canvas;

import app.sellavex.Viewport;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import app.map2.MapConfig;

public class GameOverAnimation extends TurnAnimation {
	private TurnStateGameOver turnState;

	public GameOverAnimation(TurnStateGameOver state)
	{
		turnState = state;
	}

	@Override
	public void draw(Canvas canvas, Viewport viewport, MapConfig mapConfig, TurnArrowPainter painter, String localUser, float delta)
	{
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
		return false;
	}
}
