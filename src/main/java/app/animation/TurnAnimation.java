/*
 * Base for per-turn map animations: subclasses draw frames and report their turn state and
 * progress. The running flag is set from outside and read by subclass draw code. By default every
 * animation is visible to every user, none is skipped and none reports a result.
 */
package app.animation;

import android.graphics.Canvas;
import android.graphics.PointF;

import app.sellavex.Viewport;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import app.map2.MapConfig;

public abstract class TurnAnimation {

	private boolean running = false;

	public abstract void draw(Canvas canvas,Viewport viewport,MapConfig config,TurnArrowPainter painter,String localUser,float dt);
	public abstract TurnState getTurnState();
	public abstract long getTurnStateIndex();
	public abstract boolean isFinished();

	public boolean isVisibleFor(String user)
	{
		return true;
	}

	public boolean shouldSkip(String user)
	{
		return false;
	}

	public boolean hasResult()
	{
		return false;
	}

	public boolean isRunning() { return running; }

	public void setRunning(boolean value) { running = value; }

	public void reset() {}

	protected PointF closerPoint(PointF reference,PointF candidateA,PointF candidateB)
	{
		// Only horizontal distance is compared, and ties go to candidateB. A reference at x 100
		// with candidates at 90 and 300 returns candidateA.
		float distanceA = Math.abs(reference.x - candidateA.x);
		float distanceB = Math.abs(reference.x - candidateB.x);
		if (distanceA < distanceB)
			return candidateA;
		else
			return candidateB;
	}
}
