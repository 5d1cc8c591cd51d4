/*
 * Drives one game board screen. It turns a queue of turn states into rendered board frames, reads
 * touches and control-strip clicks as player choices, and forwards those choices through the
 * command sender. setGameState stores the state and calls regenerateBoard, which picks the next
 * turn state to animate, drops the processed ones from the front of the list, redraws the bitmap
 * and strips, and records the animated index in a local table. Each redraw of the map view runs
 * drawFrame, which keeps advancing through queued states while the animation runs. Touch and
 * gesture input ends in handleTouchUp, which dispatches by turn state type to handlers that fill
 * in the current decision and submit it once it is complete.
 */
package app.sellavex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;

import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.TerritoryState;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttack;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import java.util.Map;

import app.animation.TurnAnimation;
import app.map2.MapConfig;
import app.db.games.GameStatesClientTable;
import app.input.TapDetector;
import json.JsonException;
import json.JsonObject;
import app.map.AppSettings;
import app.map.BitFlags;
import app.map.Logger;

public class SellaVexController
{
	// interfaces
	
	public interface TurnCommandSender
	{
		/**
		 * Receives the decision filled in by this controller and the index of the turn state it
		 * answers. Every call in this class is wrapped in a try/catch, so an exception thrown here
		 * never reaches the touch, click or draw handling.
		 */
		void submitDecision(String gameId, TurnStateDecision decision, long turnIndex);

		/**
		 * Invoked only from the stats control's click, through requestAbort.
		 */
		void abortGame();
		
		/**
		 * Receives the index that saveTurnIndex reads back from the local turn index table.
		 */
		void saveLastTurnIndex(String gameId, long turnIndex);
	}

	/**
	 * Optional; when set, it is drawn after every board frame, with the map view passed as the
	 * viewport.
	 */
	public interface BoardOverlayRenderer
	{
		void drawOverlay(Canvas canvas, Viewport viewport);
	}
	
	
	// member data

	private String username;
	/** Interface to request that data be sent to the http server. */
	private TurnCommandSender commandSender;
	/**
	 * Owns the current TurnAnimation. drawFrame, isAnimating and getTurnTimestamp all read it
	 * through getAnimation, and regenerateBoard replaces it for each turn state it visits.
	 */
	private BoardRenderer mapRenderer;
	private BoardOverlayRenderer overlayRenderer;
	/**
	 * Receives the unit-count, yes/no, done and stats clicks through reactableListener. Its pinned
	 * value sets how many units one placement tap adds.
	 */
	private ControlStrip actionPanel;
	private ZoomableView mapView;
	private MapConfig mapConfig;
	/**
	 * Null until setGameState is called. regenerateBoard consumes its turn state list from the
	 * front, and input is always checked against the most recent turn state.
	 */
	private GameState gameState;
	private String gameId;
	
	/**
	 * Ensures drawFrame sends the idle-on-death decision at most once per shown turn state;
	 * regenerateBoard clears it whenever the board moves on.
	 */
	private boolean idleOnDeathSent;
	
	/**
	 * Local table, keyed by game id, that holds the last turn state index that was animated.
	 * dispose(true) closes it and sets it to null, so saveTurnIndex and getSavedTurnIndex need it
	 * to still be open.
	 */
	private GameStatesClientTable turnIndexStore;
	
	/**
	 * Wall-clock time of the previous draw in milliseconds; it is zero before the first frame.
	 */
	private long lastFrameTime;
	
	/** True if spamming of drawing should stop. */
	private boolean drawPaused;
	
	/**
	 * When true, regenerateBoard fast-forwards past turn states whose index is below the saved
	 * one, and it only stores an index strictly higher than the saved one.
	 */
	private boolean replayMode;

	/** Coordinates of the beginning of a button click or map touch. */
	private PointF touchPoint;
	
	/**
	 * Created only when the map view has quick scale enabled; otherwise it stays null, and
	 * handleTouchUp checks for that before using it.
	 */
	private TapDetector tapDetector;
	
	/**
	 * Physical dots per inch on each axis, used to turn pixel drag distances into inches.
	 */
	private PointF dpiScale;
	
	// constructor
	
	public SellaVexController(Context context, String gameId, MapConfig mapConfig, TurnCommandSender commandSender, BoardOverlayRenderer overlayRenderer, Bitmap baseBitmap, ControlStrip actionPanel, ZoomableView mapView, boolean replayMode, int renderType)
	{
		this.gameId = gameId;
		this.commandSender = commandSender;
		this.mapConfig = mapConfig;
		
		this.overlayRenderer = overlayRenderer;
		
		// The renderer is created here and keeps the base bitmap, which dispose(true) later
		// releases through recycleBitmaps.
		mapRenderer = new BoardRenderer(context, mapConfig, renderType);
		mapRenderer.setBaseBitmap(baseBitmap);
		
		idleOnDeathSent = false;
		
		// storage of the last animated turn state index
		turnIndexStore = new GameStatesClientTable(context);
		
		this.actionPanel = actionPanel;
		// All strip clicks are routed into reactableListener, which reads the newest turn state of
		// gameState, so a game state must be set before those clicks are handled.
		actionPanel.setCallbacks(reactableListener);
		
		// setup map view
		this.mapView = mapView;
		mapView.setSoundEffectsEnabled(true);
		mapView.setOnDrawListener(drawListener);
		mapView.setIsAnimatingSomethingController(animationCheck);
		// Only one input path is installed: the raw touch listener when the view is not ready yet,
		// otherwise the gesture listener. Both paths end in handleTouchUp.
		if (!mapView.isReady())
		{
			mapView.setOnTouchListener(touchListener);
		}
		else
		{
			mapView.setOnGestureListener(gestureListener);
		}
		mapView.setAllowWrappingHorizontal(mapConfig.isPanWrapping());
		// Pan limits only apply without wrapping. While the view is still loading, both axes are
		// left unbounded; otherwise the map config decides each axis separately.
		if (!mapConfig.isPanWrapping())
		{
			if (mapView.isLoading())
			{
				mapView.setAllowUnboundPanHorizontal(true);
				mapView.setAllowUnboundPanVertical(true);
			}
			else
			{
				mapView.setAllowUnboundPanHorizontal(mapConfig.isUnboundPanHorizontal());
				mapView.setAllowUnboundPanVertical(mapConfig.isUnboundPanVertical());
			}
		}
		mapView.setRequestedScaleVertical(mapConfig.getVerticalScale());
		
		drawPaused = false;
		
		touchPoint = new PointF();
		
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// xdpi and ydpi are kept separately because pixel density can differ between the two axes.
		dpiScale = new PointF(metrics.xdpi, metrics.ydpi);

		this.replayMode = replayMode;
		
		if (mapView.isQuickScaleEnabled())
		{
			tapDetector = new TapDetector();
			tapDetector.setTapListener(tapListener);
		}
		
	}
		
	// command senders
	
	private void submitMoveUnitCount(int numUnits)
	{
		// Sends the chosen move count only when the newest state is a move and it is the logged-in
		// user's turn; otherwise nothing is sent, and a warning naming the actual state or player
		// is logged.
		boolean warn = false;
		String logMessage = "";
		if (gameState.getMostRecentTurnState() instanceof TurnStateMove)
		{
			TurnStateMove moveState = (TurnStateMove) gameState.getMostRecentTurnState();
			if (moveState.getTurnStateForTargetUsernameAndNotAi(username))
			{
				moveState.getDecision().setNumUnitsToMove(numUnits);
				// Clearing skip matters because the done control sets skip on this same decision
				// object.
				moveState.getDecision().setSkip(false);
				try
				{
					commandSender.submitDecision(gameId, moveState.getDecision(), moveState.getTurnStateIndex());
				}
				catch (Exception e)
				{
					Logger.error("SellaVexController", "Error executing command[move with unit count].", e);
				}
			}
			else
			{
				logMessage = "User chose move count[" + numUnits + "] but it is not their turn[" + moveState.getUsernames().get(0) + "]!";
				warn = true;
			}
		}
		else
		{
			logMessage = "User chose move count[" + numUnits + "] but current game state is not move[" + gameState.getMostRecentTurnState().getType() + "]!";
			warn = true;
		}
		if (warn)
		{
			Logger.warn("SellaVexController", logMessage);
		}
	}
	
	private void endAttackOrMovePhase()
	{
		// Submits the current attack or move decision with skip set, which ends that phase. Any
		// other state type is only logged.
		TurnState currentTurnState = gameState.getMostRecentTurnState();
		if (currentTurnState instanceof TurnStateAttack)
		{
			TurnStateAttack attackTurnState = (TurnStateAttack) currentTurnState;
			attackTurnState.getDecision().setSkip(true);
			try
			{
				commandSender.submitDecision(gameId, attackTurnState.getDecision(), attackTurnState.getTurnStateIndex());
			}
			catch (Exception e)
			{
				Logger.error("SellaVexController", "Error executing command[done].", e);
			}
		}
		else if (currentTurnState instanceof TurnStateMove)
		{
			TurnStateMove moveTurnState = (TurnStateMove) currentTurnState;
			moveTurnState.getDecision().setSkip(true);
			try
			{
				commandSender.submitDecision(gameId, moveTurnState.getDecision(), moveTurnState.getTurnStateIndex());
			}
			catch (Exception e)
			{
				Logger.error("SellaVexController", "Error executing command[done].", e);
			}
		}
		else 
		{
			Logger.warn("SellaVexController", "Unsupported turn state[" + currentTurnState.getType() + "] encountered in handleCallbackTerminateTurnPhase().");
		}
	}
	
	private void submitCardTurnIn(TurnStateTurnInCardsOption turnInCards, boolean turnInNow)
	{
		// Writes the yes/no answer into the decision as its agreement flag and submits it against
		// this turn state's index.
		turnInCards.getDecision().setAgreed(turnInNow);
		try
		{
			commandSender.submitDecision(gameId, turnInCards.getDecision(), turnInCards.getTurnStateIndex());
		}
		catch (Exception e)
		{
			Logger.error("SellaVexController", "Error executing command[turn in cards].", e);
		}
	}
	
	// rendering
	
	private void drawFrame(Canvas canvas, float dt)
	{
		// Checked first so that dispose and resume can stop and restart frame work without
		// detaching the draw listener.
		if (drawPaused)
		{
			// allow pausing of animation
			return;
		}
		
		TurnAnimation animation = mapRenderer.getAnimation();
		if (animation == null)
		{
			// Nothing is drawn until regenerateBoard has set an animation.
			return;
		}

		// Territories are drawn from the animated turn state, which can lag behind the newest one;
		// dt is the elapsed time since the previous frame, in seconds.
		mapRenderer.drawTerritories(canvas, mapConfig, mapView, animation.getTurnState(), username, dt);

		if (animation.isRunning())
		{
			// More than one queued state means newer states are waiting, so the board advances at
			// once. With exactly one state left, the user's liveness is checked instead.
			if (gameState.getTurnStates().size() > 1)
			{
				regenerateBoard();
			}
			else if (!(animation.getTurnState() instanceof TurnStateGameOver))
			{
				// tell the server once when the logged in user is no longer alive
				UserState state = (UserState) animation.getTurnState().getUserStates().get(username);
				// A missing user state counts the same as a dead one. The decision is sent with
				// the animated state's index, not the newest one's.
				if ((state == null || !state.getAlive()) && !idleOnDeathSent)
				{
					idleOnDeathSent = true;
					try
					{
						commandSender.submitDecision(gameId, new TurnState.IdleOnDeath(), animation.getTurnStateIndex());
					}
					catch (Exception e)
					{
						
					}
				}
			}
		}
		else
		{
			// A stopped animation keeps requesting frames while it is still playing (isFinished);
			// once its result is shown the flag is reset and the controls are updated once.
			if (animation.isFinished())
			{
				if (animation.hasResult())
				{
					animation.reset();
	
					// update the controls for the animated turn state
					actionPanel.updateState(animation.getTurnState(), username, mapConfig.getBoard());
			
				}

				// Requests another draw so drawFrame keeps running until the animation stops
				// reporting finished.
				mapView.invalidate();
			}
			else
			{
				// probably finished animating, so re-generate the board for the next turn state
				Logger.debug("SellaVexController", "  probably finished animating turnstate, calling regen()..");
				// Reached when the animation is neither running nor finished; regenerateBoard then
				// picks the next state from the queue.
				regenerateBoard();
				Logger.debug("SellaVexController", "  finished regen().");
			}
		}
	}
	
	// gestures & controls
	
	private boolean handleTouchDown(float x, float y, TurnState turnState)
	{
		if (AppSettings.getInstance().getRenderType() == 2)
		{
			// this render type is not supported for touch input
			throw new IllegalStateException();
		}
		else
		{
			mapView.startPan(x, y);
		}
		
		// The start point is kept so handleTouchUp can tell a tap from a drag.
		touchPoint.set(x, y);
		
		return true;
	}
	
	private boolean handleTouchMove(float x, float y, TurnState turnState)
	{
		if (AppSettings.getInstance().getRenderType() == 2)
		{
			throw new IllegalStateException();
		}
		else
		{
			// pan map over canvas
			mapView.movePan(x, y);
		}
		
		return true;
	}
	
	/** Return false if the turn state is not supported, else true. */
	private boolean handleTouchUp(float x, float y, TurnState turnState)
	{
		// Becomes true only when a handler accepted the tap. It is reported to the tap detector,
		// not returned.
		boolean repaint = false;
		
		// return map view to resting state
		mapView.endPan(x, y);
		
		// measure how far out user dragged mouse before lifting before deciding this was just a user click
		//   and not a user drag of the map
		float distX = Math.abs(x - touchPoint.x) / dpiScale.x;
		// Dividing the pixel distance by dots per inch gives inches. At 320 dpi a 30 px drag is
		// about 0.094 inch, below the 0.125 threshold, so it counts as a tap; a 48 px drag is 0.15
		// inch and only pans.
		float distY = Math.abs(y - touchPoint.y) / dpiScale.y;
		float threshold = 0.125f;
		if (distX < threshold && distY < threshold)
		{
			// drag less than 1/8th inch, just consider this `click` touch, not a drag
			if (turnState instanceof TurnStatePlaceUnitsGameStart)
			{
				// user has mousedown at turnState - interpret as placing an extra unit on their territory
				repaint |= handleGameStartPlacement((TurnStatePlaceUnitsGameStart) turnState, x, y);
			}
			else if (turnState instanceof TurnStateTurnInCardsOption)
			{
				// handled through the controls
			}
			else if (turnState instanceof TurnStatePlaceUnits)
			{
				repaint |= handlePlacement((TurnStatePlaceUnits) turnState, x, y);
			}
			else if (turnState instanceof TurnStateAttack)
			{
				repaint |= handleAttackTouch((TurnStateAttack) turnState, x, y);
			}
			else if (turnState instanceof TurnStateAttackVictoryLeaveBehind)
			{
				// user now asked to enter into numbers box how much to leave behind
			}
			else if (turnState instanceof TurnStateMove)
			{
				repaint |= handleMoveTouch((TurnStateMove) turnState, x, y);
			}
			else if (turnState instanceof TurnStateGameOver)
			{
				
			}
			else
			{
				// An unknown turn state returns false here without notifying the tap detector.
				String msg = "Touch-up, but turnstate[" + turnState.getType() + "] is not supported, so not doing anything.";
				Logger.warn("SellaVexController", msg);
				
				return false;
			}
		}
		
		// Drags, and taps on states that have no handler here, such as game over or card turn-in,
		// arrive with repaint false and are reported as ignored.
		if (tapDetector != null)
		{
			// notify tap detector whether the tap was used on the map
			if (repaint)
			{
				tapDetector.onTapHandled();
			}
			else
			{
				tapDetector.onTapIgnored();
			}
		}
		
		return true;
	}

	private boolean handleAttackTouch(TurnStateAttack curTurnState, float x, float y)
	{
		// The panel is refreshed before any check, so it reflects the state even when the tap is
		// rejected.
		actionPanel.updateState(curTurnState, username, mapConfig.getBoard());
		
		String logLine = "";
		
		if (curTurnState.getTurnStateForTargetUsernameAndNotAi(username))
		{
			PointF ptW = mapView.viewToSourceCoord((int) x, (int) y);
			Map.Entry<String, ?> ent = mapConfig.findTerritoryAt(ptW.x, ptW.y);
			if (ent != null)
			{
				TerritoryState ts = curTurnState.getTerritoryStates().createTerritoryState(mapConfig.getBoard(), ent.getKey());
				
				// interpret as mouse-down, territory-from not set yet, selecting first territory
				logLine = "  Interpreting as mouse-down, territory-from not set yet.";
				Logger.info("SellaVexController", logLine);
				if (ts.getUsername().equals(username))
				{
					// A tap on one of the user's own territories restarts the decision with that
					// territory as the source, but only if it holds more than one unit. For
					// example, 3 units qualifies, while 1 unit is rejected and the earlier
					// selection is kept.
					if (ts.getUnitCount() > 1)
					{
						// valid reactable, user owns this terrority
						logLine = "  Territory[" + ent.getKey() + "] can launch attack, has [" + ts.getUnitCount() + "] units.";
						Logger.info("SellaVexController", logLine);
						curTurnState.getDecision().reset();
						curTurnState.getDecision().setTerritoryFrom(ts.getTerritoryName());
						actionPanel.updateState(curTurnState, username, mapConfig.getBoard());
						mapView.invalidate();
						playTapSound();
						return true;
					}
					else
					{
						logLine = "  Territory[" + ent.getKey() + "] only has one unit, cannot launch attack from here.";
						Logger.info("SellaVexController", logLine);
						return false;
					}
				}
				else
				{
					// interpret as clicking the enemy(or no-man's land) territory, requires an [from] to be set already...
					
					logLine = "  Territory[" + ent.getKey() + "] belongs to user[" + ts.getUsername() + "].";
					Logger.info("SellaVexController", logLine);
					
					// A target needs a source chosen first and must be in that source's neighbor
					// list on the board. A tap on a non-neighbor returns false and leaves the
					// source in place.
					if (!TextUtils.isEmpty(curTurnState.getDecision().getTerritoryFrom()))
					{
						// test if attack pattern is valid
						if (mapConfig.getBoard().getTerritory(curTurnState.getDecision().getTerritoryFrom()).getNeighbors().contains(ent.getKey()))
						{
							logLine = "  Attack pattern valid.";
							Logger.info("SellaVexController", logLine);
							curTurnState.getDecision().setTerritoryTo(ts.getTerritoryName());
							actionPanel.updateState(curTurnState, username, mapConfig.getBoard());
							mapView.invalidate();
							playTapSound();
							return true;
						}
						else
						{
							// picked a territory that's not a neighbor
							return false;
						}
					}
					else
					{
						logLine = "  Territory [from] not defined yet.";
						Logger.info("SellaVexController", logLine);
						return false;
					}
				}
			}
			else
			{
				logLine = "  No territory intersected.";
				Logger.info("SellaVexController", logLine);
				return false;
			}
		}
		else
		{
			logLine = "  It is [" + curTurnState.getUsernames().get(0) + "]'s turn, not logged in user.";
			Logger.info("SellaVexController", logLine);
			return false;
		}
	}
	
	private boolean handleMoveTouch(TurnStateMove curTurnState, float x, float y)
	{
		// Refreshed first here as well, so a rejected tap still leaves the panel in step with the
		// state.
		actionPanel.updateState(curTurnState, username, mapConfig.getBoard());
		
		String logLine = "";
		
		if (curTurnState.getTurnStateForTargetUsernameAndNotAi(username))
		{
			PointF ptW = mapView.viewToSourceCoord((int) x, (int) y);
			Map.Entry<String, ?> ent = mapConfig.findTerritoryAt(ptW.x, ptW.y);
			if (ent != null)
			{
				TerritoryState ts = curTurnState.getTerritoryStates().createTerritoryState(mapConfig.getBoard(), ent.getKey());
				
				// Only the user's own territories take part. The first accepted tap sets the
				// source, and later taps either pick a connected target or cancel.
				if (ts.getUsername().equals(username))
				{
					if (TextUtils.isEmpty(curTurnState.getDecision().getTerritoryFrom()))
					{
						if (ts.getUnitCount() > 1)
						{
							// valid reactable, user owns this terrority
							logLine = "  Territory[" + ent.getKey() + "] can move units, has [" + ts.getUnitCount() + "] units.";
							Logger.info("SellaVexController", logLine);
							curTurnState.getDecision().setTerritoryFrom(ts.getTerritoryName());
							// Connections are computed once from the chosen source for this user,
							// so later taps only look up whether a territory is connected.
							curTurnState.getMeta().generateTerritoryNeighborConnections(mapConfig.getBoard(), curTurnState.getTerritoryStates(), ts.getUsername(), ts.getTerritoryName());
							curTurnState.getMeta().setNumUnitsTerritoryFrom(ts.getUnitCount());
							playTapSound();
							return true;
						}
						else
						{
							logLine = "  Territory[" + ent.getKey() + "] only has one unit, cannot move units from here.";
							Logger.info("SellaVexController", logLine);
							return false;
						}
					}
					else
					{
						logLine = "  Territory[" + ent.getKey() + "] can receive moved units, belongs to [" + username + "].";
						Logger.info("SellaVexController", logLine);
						// Any connected territory becomes the target, replacing an earlier one.
						// The source cannot change without first cancelling by tapping it again.
						if (curTurnState.getMeta().getTerritoryNeighborConnections().getIsConnected(ts.getTerritoryName()))
						{
							logLine = "  Territory[" + ent.getKey() + "] is a connected neighbor, updating decision!";
							Logger.info("SellaVexController", logLine);
							curTurnState.getDecision().setTerritoryTo(ts.getTerritoryName());
							curTurnState.getMeta().setNumUnitsTerritoryTo(ts.getUnitCount());
							actionPanel.updateState(curTurnState, username, mapConfig.getBoard());
							mapView.invalidate();
							playTapSound();
							return true;
						}
						else
						{
							// clicking the original territory again cancels the 'from' selection
							if (ent.getKey().equals(curTurnState.getDecision().getTerritoryFrom()))
							{
								curTurnState.getDecision().reset();
								curTurnState.getMeta().reset();
								actionPanel.updateState(curTurnState, username, mapConfig.getBoard());
								mapView.invalidate();
								playTapSound();
								return true;
							}
							
							logLine = "  Territory[" + ent.getKey() + "] is not a connected neighbor!";
							Logger.info("SellaVexController", logLine);
							return false;
						}
					}
				}
				else
				{
					logLine = "  Territory[" + ent.getKey() + "] belongs to user[" + ts.getUsername() + "], not to[" + username + "].";
					Logger.info("SellaVexController", logLine);
					return false;
				}
			}
			else
			{
				logLine = "  No territory intersected.";
				Logger.info("SellaVexController", logLine);
				return false;
			}
		}
		else
		{
			logLine = "  It is [" + curTurnState.getUsernames().get(0) + "]'s turn, not logged in user.";
			Logger.info("SellaVexController", logLine);
			return false;
		}
	}
	
	private boolean handleGameStartPlacement(TurnStatePlaceUnitsGameStart curTurnState, float x, float y)
	{
		String logLine = "";
		
		if (curTurnState.getTurnStateForTargetUsernameAndNotAi(username))
		{
			// Once this user has placed all their units, further taps are refused while the state
			// remains the same.
			if (!curTurnState.isPlayerDonePlacingUnits(username))
			{
				PointF ptW = mapView.viewToSourceCoord((int) x, (int) y);
				Map.Entry<String, ?> ent = mapConfig.findTerritoryAt(ptW.x, ptW.y);
				if (ent != null)
				{
					TerritoryState ts = curTurnState.getTerritoryStates().createTerritoryState(mapConfig.getBoard(), ent.getKey());
					if (ts.getUsername().equals(username))
					{
						logLine = "  Unit placement valid at [" + ent.getKey() + "].";
						Logger.info("SellaVexController", logLine);
						// The pinned panel value is clamped to what is left. Pinned 5 with 3 left
						// places 3; pinned 2 with 3 left places 2.
						int availableAmount = curTurnState.getNumUnitsLeftToPlace(username);
						int selectAmount = actionPanel.getPinnedValue();
						if (selectAmount > availableAmount)
						{
							selectAmount = availableAmount;
						}
						
						logLine = "  User wants to place[" + selectAmount + "] units.";
						Logger.info("SellaVexController", logLine);
						curTurnState.placeUnit(mapConfig.getBoard(), username, ent.getKey(), selectAmount);
						
						// Redraws the board immediately, so the placed units appear before
						// anything is sent.
						regenerateBoard();
						
						if (curTurnState.isPlayerDonePlacingUnits(username))
						{
							// Once done, the state's usernames are set to this user, and only this
							// user's decision, looked up by name, is submitted.
							curTurnState.setUsernames(username);
							
							logLine = "  Place units complete, notifying server.";
							Logger.info("SellaVexController", logLine);
							try
							{
								commandSender.submitDecision(gameId, (TurnStateDecision) curTurnState.getDecisions().get(username), curTurnState.getTurnStateIndex());
							}
							catch (Exception e)
							{
								logLine = "  Error executing http, probably give user chance to retry now?";
								Logger.error("SellaVexController", logLine, e);
							}
						}
						
						playTapSound();
						return true;
					}
					else
					{
						logLine = "  User intersected[" + ent.getKey() + "] which is not one of their own territories.";
						Logger.info("SellaVexController", logLine);
						return false;
					}
				}
				else
				{
					logLine = "  User did not intersect any territory at world pt: " + ptW.x + ", " + ptW.y + ".";
					Logger.info("SellaVexController", logLine);
					return false;
				}
			}
			else
			{
				logLine = "  User already done placing units, probably waiting for other players to finsih: " + curTurnState.toStringWaitingStates();
				Logger.info("SellaVexController", logLine);
				return false;
			}
		}
		else
		{
			logLine = "  User is not part of this game, just an observer, ignoring mouse down.";
			Logger.info("SellaVexController", logLine);
			return false;
		}
	}
	
	private boolean handlePlacement(TurnStatePlaceUnits curTurnState, float x, float y)
	{
		String logLine = "";
		
		if (curTurnState.getTurnStateForTargetUsernameAndNotAi(username))
		{
			// logged in user is the one expected to place units, so interpret this touch....
			
			if (!curTurnState.isPlayerDonePlacingUnits())
			{
				PointF ptW = mapView.viewToSourceCoord((int) x, (int) y);
				Map.Entry<String, ?> ent = mapConfig.findTerritoryAt(ptW.x, ptW.y);
				if (ent != null)
				{
					TerritoryState ts = curTurnState.getTerritoryStates().createTerritoryState(mapConfig.getBoard(), ent.getKey());
					if (ts.getUsername().equals(username))
					{
						logLine = "  Logged-in-user unit placement valid at [" + ent.getKey() + "].";
						Logger.info("SellaVexController", logLine);
						// Uses the same clamping as game start placement, but here the remaining
						// count and the decision belong to the single player whose turn it is.
						int availableAmount = curTurnState.getNumUnitsLeftToPlace();
						int selectAmount = actionPanel.getPinnedValue();
						if (selectAmount > availableAmount)
						{
							selectAmount = availableAmount;
						}
						
						logLine = "  Logged-in-user wants to place[" + selectAmount + "] units.";
						Logger.info("SellaVexController", logLine);
						curTurnState.placeUnit(mapConfig.getBoard(), ent.getKey(), selectAmount);
						
						// reload/regenerate the board with the placed units
						regenerateBoard();
						
						// The decision is submitted only on the tap that places the last unit;
						// earlier taps only change local state.
						if (curTurnState.isPlayerDonePlacingUnits())
						{
							logLine = "  Place units complete, notifying server.";
							Logger.info("SellaVexController", logLine);
							
							try
							{
								commandSender.submitDecision(gameId, curTurnState.getDecision(), curTurnState.getTurnStateIndex());
							}
							catch (Exception e)
							{
								logLine = "  Error executing http, probably give user change to retry now?";
								Logger.error("SellaVexController", logLine, e);
							}
						}
						
						playTapSound();
						return true;
					}
					else
					{
						logLine = "  Logged-in-user intersected[" + ent.getKey() + "] which is not one of their own territories.";
						Logger.info("SellaVexController", logLine);
						return false;
					}
				}
				else
				{
					logLine = "  Logged-in-user did not intersect any territory.";
					Logger.info("SellaVexController", logLine);
					return false;
				}
			}
			else
			{
				logLine = "  Logged-in-user already done placing units, something is messed up.";
				Logger.info("SellaVexController", logLine);
				return false;
			}
		}
		else
		{
			// logged in user is not the one expected to place units
			
			logLine = "  Turnstate is for user(" + curTurnState.getUsernames().get(0) + "), waiting for them to place units.";
			Logger.info("SellaVexController", logLine);
			return false;
		}
	}
	
	private void playTapSound()
	{
		mapView.playSoundEffect(SoundEffectConstants.CLICK);
	}
	
	private void regenerateBoard()
	{
		// Cleared so drawFrame may send the idle-on-death decision again for the newly shown
		// state.
		idleOnDeathSent = false;
		
		long targetIndex = getSavedTurnIndex();
		TurnState curTurnState = null;
		int i;
		// Each visited state becomes the renderer's animation, and only the last one has its
		// action shown. The loop stops at the first state that is not skipped, leaving i at the
		// chosen state's index.
		for(i = 0; i < gameState.getTurnStates().size(); i++)
		{
			boolean showAction = i == gameState.getTurnStates().size() - 1;
			curTurnState = (TurnState) gameState.getTurnStates().get(i);
			mapRenderer.setAnimation(curTurnState, showAction);
			// In replay mode, states below the saved index are passed over whatever their skip
			// flag says.
			if (replayMode && curTurnState.getTurnStateIndex() < targetIndex)
			{
				// continue looping while not yet found the last active turnstate user was on
			}
			else
			{
				if (!showAction && mapRenderer.getAnimation().shouldSkip(username))
				{
					// skip turn states the animation marks as skippable for this user
					continue;
				}
				
				break;
			}
		}
		
		// drop the processed turn states
		for(int j = 0; j <= i; j++)
		{
			// always leave at least one remaining turnstate
			if (gameState.getTurnStates().size() > 1)
			{
				// Removes i + 1 entries from the front while keeping at least one. With five
				// states and i = 1, two are removed and three stay; with i at the last index, all
				// but the final state go.
				gameState.getTurnStates().remove(0);
			}
		}
		
		// change the rendering/map bitmap itself
		mapView.setImage(mapRenderer.renderToBitmap(mapConfig, curTurnState));
		
		// The panel and both strips are refreshed from the chosen state, which is the one just
		// animated and not necessarily the newest queued state.
		actionPanel.updateState(curTurnState, username, mapConfig.getBoard());
		mapRenderer.drawPlayerStrip(curTurnState, mapView, username);
		mapRenderer.drawCardStrip(curTurnState, mapView, username);
		
		// update turnstate index
		if (!replayMode || curTurnState.getTurnStateIndex() > targetIndex)
		{
			// In replay mode the stored index only grows, so rewatching earlier states never moves
			// it back.
			turnIndexStore.updateTurnstateAnimated(gameId, curTurnState.getTurnStateIndex());
		}
	}
	
	// delegates
	
	private void submitAttackUnitCount(int numUnits)
	{
		// Used by both the value control and the all control, which passes -1. It sends only when
		// the newest state is an attack and it is this user's turn; otherwise it logs a warning.
		boolean warn = false;
		String logMessage = "";
		if (gameState.getMostRecentTurnState() instanceof TurnStateAttack)
		{
			TurnStateAttack attackTurnState = (TurnStateAttack) gameState.getMostRecentTurnState();
			if (attackTurnState.getTurnStateForTargetUsernameAndNotAi(username))
			{
				attackTurnState.getDecision().setNumUnitsToAttackWith(numUnits);
				try
				{
					commandSender.submitDecision(gameId, attackTurnState.getDecision(), attackTurnState.getTurnStateIndex());
				}
				catch (Exception e)
				{
					Logger.error("SellaVexController", "Error executing command[attack with unit count].", e);
				}
			}
			else
			{
				logMessage = "User chose attack count[" + numUnits + "] but it is not their turn[" + attackTurnState.getUsernames().get(0) + "]!";
				warn = true;
			}
		}
		else
		{
			logMessage = "User chose attack count[" + numUnits + "] but current game state is not attack[" + gameState.getMostRecentTurnState().getType() + "]!";
			warn = true;
		}
		if (warn)
		{
			Logger.warn("SellaVexController", logMessage);
		}
	}
	
	private void submitLeaveBehindUnitCount(int numUnits)
	{
		// Follows the same guard pattern for the leave-behind state, writing the count with
		// setNumUnitsToMove.
		boolean warn = false;
		String logMessage = "";
		if (gameState.getMostRecentTurnState() instanceof TurnStateAttackVictoryLeaveBehind)
		{
			TurnStateAttackVictoryLeaveBehind attackTurnState = (TurnStateAttackVictoryLeaveBehind) gameState.getMostRecentTurnState();
			if (attackTurnState.getTurnStateForTargetUsernameAndNotAi(username))
			{
				attackTurnState.getDecision().setNumUnitsToMove(numUnits);
				try
				{
					commandSender.submitDecision(gameId, attackTurnState.getDecision(), attackTurnState.getTurnStateIndex());
				}
				catch (Exception e)
				{
					Logger.error("SellaVexController", "Error executing command[attack victory leave behind with unit count].", e);
				}
			}
			else
			{
				logMessage = "User chose attack count[" + numUnits + "] but it is not their turn[" + attackTurnState.getUsernames().get(0) + "]!";
				warn = true;
			}
		}
		else
		{
			logMessage = "User chose unit count[" + numUnits + "] but current game state is not attack[" + gameState.getMostRecentTurnState().getType() + "]!";
			warn = true;
		}
		if (warn)
		{
			Logger.warn("SellaVexController", logMessage);
		}
	}
	
	private void requestAbort()
	{
		commandSender.abortGame();
	}
	
	// controller api
	
	public boolean isAnimating()
	{
		// True only when an animation exists, is not running and still reports finished, which is
		// the phase where drawFrame keeps invalidating. Touch and gesture input are ignored while
		// it holds, and the map view's animation check reads it.
		TurnAnimation animation = mapRenderer.getAnimation();
		return animation != null && !animation.isRunning() && animation.isFinished();
	}
	
	public void setDecisionLocked(boolean locked)
	{
		actionPanel.setButtonsLocked(locked);
	}

	public void setGameState(GameState gameState)
	{
		// regenerateBoard runs straight away and removes processed states from this object's own
		// list.
		this.gameState = gameState;
		
		regenerateBoard();
	}
	
	public void dispose(boolean terminate)
	{
		// Drawing is paused in both cases. Only terminate closes the index table and releases
		// bitmaps, so a non-terminating dispose can be undone with resume.
		drawPaused = true;
		
		if (terminate)
		{
			if (turnIndexStore != null)
			{
				turnIndexStore.close();
				turnIndexStore = null;
			}
			mapRenderer.recycleBitmaps();
		}
	}
	
	public void saveTurnIndex()
	{
		// Needs the index table, so it must run before dispose(true) closes it.
		commandSender.saveLastTurnIndex(gameId, turnIndexStore.getLastTurnstateAnimated(gameId));
	}
	
	public void resume()
	{
		drawPaused = false;
		mapView.invalidate();
	}
	
	public void setInteractive(boolean interactive)
	{
		// setInteractive maps to setControlsReversed, and isReactableVisible reads the same flag
		// back.
		actionPanel.setControlsReversed(interactive);
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public JsonObject toGameJson() throws JsonException
	{
		if (gameState != null)
		{
			// Serializes whatever remains of the turn state queue, or returns null when no state
			// has been set.
			return gameState.toJson();
		}
		
		return null;
	}
	
	public void setRemainingTime(long seconds)
	{
		actionPanel.setElapsedTime(seconds);
	}
	
	public boolean isWrapping()
	{
		return mapConfig.isPanWrapping();
	}

	public boolean isReactableVisible()
	{
		return actionPanel.isControlsReversed();
	}
	
	public String getGameId()
	{
		return gameId;
	}

	public boolean hasGameState()
	{
		return gameState != null;
	}

	public boolean isHumanUser(String username)
	{
		// Guarded at each level. It returns false when no state is set, the newest state has no
		// user states, or the name is unknown; otherwise it is true for a user not flagged as AI.
		if (gameState != null && gameState.getMostRecentTurnState() != null && gameState.getMostRecentTurnState().getUserStates() != null)
		{
			if (gameState.getMostRecentTurnState().getUserStates().containsKey(username))
			{
				return !((UserState) gameState.getMostRecentTurnState().getUserStates().get(username)).getAi();
			}
		}
		
		return false;
	}

	public long getTurnTimestamp()
	{
		TurnAnimation animation = mapRenderer.getAnimation();
		if (animation != null)
		{
			// Returns the animated turn state's index, or -1 before any animation exists.
			return animation.getTurnStateIndex();
		}
		else
		{
			return -1;
		}
	}
	
	public long getSavedTurnIndex()
	{
		// Reads the local table, which must still be open, so this must run before dispose(true).
		long targetIndex = turnIndexStore.getLastTurnstateAnimated(gameId);
		
		return targetIndex;
	}
	
	// listeners
	
	/** Pans the map and interprets taps while no animation is running and a game state is set. */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View touchedView, MotionEvent event)
		{
			// Returns true in every case except unhandled actions, so the view consumes events
			// even while input is being ignored.
			if (isAnimating() || gameState == null)
			{
				// ignore input while animating or without a game state
			}
			else
			{
				if (AppSettings.getInstance().getRenderType() == 2)
				{
					throw new IllegalStateException();
				}
				
				TurnState curTurnState = gameState.getMostRecentTurnState();
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// begin pan
						handleTouchDown(event.getX(), event.getY(), curTurnState);
						break;
					case MotionEvent.ACTION_MOVE:
						// continue pan, moving the map along with motion event
						handleTouchMove(event.getX(), event.getY(), curTurnState);
						break;
					case MotionEvent.ACTION_UP:
						// end pan, and interpret move as a reactable click
						handleTouchUp(event.getX(), event.getY(), curTurnState);
						break;
					default:
						return false;
				}
				
				// Redraws after every handled down, move or up event.
				mapView.invalidate();
			}
			
			return true;
		}
	};
	
	private ControlStrip.ControlStripListener reactableListener = new ControlStrip.ControlStripListener()
	{
		@Override
		public void onAllClicked()
		{
			Logger.info("SellaVexController", "User chose to attack with [ALL] units, notifying server.");
			// The log line reports -1 as an attack with all units.
			submitAttackUnitCount(-1);
		}

		@Override
		public void onYesNoClicked(boolean yes)
		{
			// Only the card turn-in state uses yes/no; the pressed answer becomes the agreement
			// flag.
			if (gameState.getMostRecentTurnState() instanceof TurnStateTurnInCardsOption)
			{
				submitCardTurnIn((TurnStateTurnInCardsOption) gameState.getMostRecentTurnState(), yes);
			}
			else
			{
				Logger.warn("SellaVexController", "Unsupported turnstate type [" + gameState.getMostRecentTurnState().getType() + "] for yes/no reactable.");
			}
		}

		@Override
		public void onDoneClicked()
		{
			Logger.info("SellaVexController", "Terminating rest of attack or move phase of turn from user's request.");
			endAttackOrMovePhase();
		}

		@Override
		public void onValueClicked(int curValueClicked)
		{
			Logger.info("SellaVexController", "User chose [" + curValueClicked + "] units for current state context.");
			
			// The value is routed by the newest state's type to attack, leave-behind or move
			// submission. Whose turn it is gets checked inside each submit method.
			if (gameState.getMostRecentTurnState() instanceof TurnStateAttack)
			{
				submitAttackUnitCount(curValueClicked);
			}
			else if (gameState.getMostRecentTurnState() instanceof TurnStateAttackVictoryLeaveBehind)
			{
				submitLeaveBehindUnitCount(curValueClicked);
			}
			else if (gameState.getMostRecentTurnState() instanceof TurnStateMove)
			{
				submitMoveUnitCount(curValueClicked);
			}
			else
			{
				Logger.warn("SellaVexController", "Unsupported turn state type [" + gameState.getMostRecentTurnState().getType() + "] after reactble clicked.");
			}
		}

		@Override
		public void onStatsClicked()
		{
			requestAbort();
		}
	};
	
	private ZoomableView.DrawListener drawListener = new ZoomableView.DrawListener()
	{
		@Override
		public void onDraw(Canvas canvas)
		{
			// For example, draws at 1000 ms and 1016 ms give dt = 0.016 s. On the very first draw,
			// lastFrameTime is moved 1 ms back, so dt is 0.001 s instead of the whole clock value.
			long curFrameTime = System.currentTimeMillis();
			if (lastFrameTime == 0)
			{
				// first frame: use a 1 ms step
				lastFrameTime = curFrameTime - 1;
			}
			// milliseconds to seconds
			float dt = ((float) (curFrameTime - lastFrameTime)) / 1000.0f;
			drawFrame(canvas, dt);
			
			if (overlayRenderer != null)
			{
				// The overlay is drawn even when drawFrame is paused or has no animation to draw.
				overlayRenderer.drawOverlay(canvas, mapView);
			}
			
			// Stored after drawing, so the next frame measures from this frame's start time.
			lastFrameTime = curFrameTime;
		}
	};

	private final ZoomableView.AnimationCheck animationCheck = new ZoomableView.AnimationCheck()
	{
		@Override
		public boolean isAllowed()
		{
			// The view consults this to decide whether to animate, using the same rule that blocks
			// input.
			return isAnimating();
		}
	};
	
	private final ZoomableView.GestureListener gestureListener = new ZoomableView.GestureListener()
	{
		@Override
		public void onGesture(float x, float y, float velocityMag, float directionDegrees)
		{
			if (isAnimating() || gameState == null)
			{
				return;
			}
			
			// A gesture has no separate down event, so its own point is written as the start
			// point. handleTouchUp then measures zero distance and always treats it as a tap.
			touchPoint.x = x;
			touchPoint.y = y;
			
			TurnState curTurnState = gameState.getMostRecentTurnState();
			handleTouchUp(x, y, curTurnState);
		}
	};
	
	private TapDetector.TapListener tapListener = new TapDetector.TapListener()
	{
		@Override
		public void onMultiTap(int tapCount)
		{
			Logger.debug("SellaVexController", "Multi-tap detected: " + tapCount);
			// Tap counts other than two and three are ignored, and each action also needs its bit
			// set in the interaction type setting.
			int interactionType = AppSettings.getInstance().getUiInteractionType();
			switch(tapCount)
			{
				case 2:
					if (BitFlags.hasBit4(interactionType))
					{
						// double tap
						mapView.recycleImage();
					}
					break;
				case 3:
					if (BitFlags.hasBit8(interactionType))
					{
						// 3 x taps
						mapView.reset();
					}
					break;
			}
		}
	};
	
}
