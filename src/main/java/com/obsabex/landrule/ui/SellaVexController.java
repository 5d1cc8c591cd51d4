/*
 * Drives an interactive game map. It takes game states from outside, steps through their queued
 * turn states so the renderer can animate each one, and turns taps on the pan/zoom view and
 * presses on the controls strip into turn decisions sent through an injected HTTP executor. Touch
 * events go from the view's touch listener to a handler for the current turn-state type, and each
 * handler edits that turn state's decision in place. Draw callbacks advance the animation and call
 * regenerateMap again when an animation ends, or when it holds while more turn states are queued.
 * The renderer's current animation, the game state's turn-state list and the database's
 * last-animated index are shared across these paths, and onUpdateGameState must run before the
 * button callbacks and most public queries, which expect a game state to be set.
 */
package com.obsabex.landrule.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanrivan.libsvgandroid.model.SvgRect;
import com.obsabex.landrule.database.DatabaseGames;
import com.obsabex.landrule.ui.animate.AnimateTurnState;
import com.obsabex.landrule.util.Log;
import com.obsabex.landrulemodel.json.JSONException;
import com.obsabex.landrulemodel.json.JSONObject;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SellaVexController
{
    private static final String TAG = "SellaVexController";

    /**
     * Identifies the game on every HTTP call and in the database reads and writes of the last
     * animated turn-state index.
     */
    private String mGameKey;
    /**
     * Opened in the constructor; pause(true) closes it and sets it to null, so pokeRefresh,
     * getTurnStateIndexLastAnimated and regenerateMap need a controller that has not been paused
     * that way.
     */
    private DatabaseGames mDb;
    private SellaVexRenderer mMapRenderer;
    private SellaVexInterpreter mMapInterpreter;
    private ViewGameControlsStrip mViewGameControlsStrip;
    private ViewPanZoomWrappedImage mView;
    private ExecuteHttp mExecutorHttp;
    /**
     * Null until onUpdateGameState. regenerateMap removes turn states from the front of its list
     * as they are animated past, so the list holds what is still waiting to be shown.
     */
    private GameState mGameState;
    private String mUsername;
    /**
     * While set, handleDraw returns before drawing or advancing any animation.
     */
    private boolean mIsPaused;
    /**
     * Horizontal and vertical display density, which turns a touch's travel in pixels into inches
     * when telling taps from drags.
     */
    private PointF mPixelsPerInch;
    private RenderExternal mRenderExternal;
    /**
     * Screen position of the last ACTION_DOWN, reused for every gesture rather than reallocated.
     */
    private PointF mPointTouched;
    /**
     * Limits the idle-on-death notice to at most one send per hold on the final turn state;
     * regenerateMap clears it each time it runs.
     */
    private boolean mIdleDeadStateNotified;
    /**
     * Set when sending a finished unit placement throws, so a later tap during the same placement
     * phase sends the decision again; cleared once a send returns normally.
     */
    private boolean mPlaceUnitsDecisionUnsent;

    /**
     * Wires the controller in as the listener for the strip's buttons and for the view's draw and
     * touch events, creates the renderer with the map bitmap, and reads the display density used
     * for tap detection. Whether the view wraps when panned follows the interpreter's setting.
     */
    public SellaVexController(
            Context context,
            String gameKey,
            SellaVexInterpreter sellaVexInterpreter,
            ExecuteHttp executorHttp,
            RenderExternal renderExternal,
            Bitmap sellaVexBitmap,
            ViewGameControlsStrip viewGameControlsStrip,
            ViewPanZoomWrappedImage view,
            Resources resources)
    {
        mGameKey = gameKey;
        mExecutorHttp = executorHttp;

        mMapInterpreter = sellaVexInterpreter;

        mRenderExternal = renderExternal;

        mMapRenderer = new SellaVexRenderer(resources);
        mMapRenderer.setSellaVexBitmap(sellaVexBitmap);

        mIdleDeadStateNotified = false;

        mDb = new DatabaseGames(context);

        mViewGameControlsStrip = viewGameControlsStrip;
        mViewGameControlsStrip.setGameControlsStripActionsListener(mViewGameControlsStripActions);

        mView = view;
        mView.setOnDrawListener(mOnDrawListener);
        mView.setOnTouchListener(mOnTouchListener);
        mView.setAllowWrapImage(sellaVexInterpreter.getAllowPanWrapping());

        mIsPaused = false;

        mPointTouched = new PointF();

        // Density comes from the default display of the window service, so each axis can be scaled
        // separately in handleTouchUp.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        mPixelsPerInch = new PointF(dm.xdpi, dm.ydpi);
    }

    public void setUsername(String username)
    {
        mUsername = username;
    }

    /**
     * Replaces the whole game state and runs regenerateMap at once, so animation restarts from the
     * front of the new turn-state list. The list needs at least one turn state, since
     * regenerateMap renders the last one it reaches.
     */
    public void onUpdateGameState(GameState gameState) throws Exception
    {
        mGameState = gameState;
        regenerateMap();
    }

    // return true if usable
    private boolean handleTouchDown(float x, float y, TurnState turnState)
    {
        // The view tracks the gesture for panning first, then the start point is stored for the
        // tap test on release.
        mView.onTouchDown(x, y);

        mPointTouched.set(x, y);

        return true;
    }
    private boolean handleTouchMove(float x, float y, TurnState turnState)
    {
        mView.onTouchMove(x, y);
        return true;
    }
    private boolean handleTouchUp(float x, float y, TurnState turnState)
    {
        // The pan ends whether or not the gesture turns out to be a tap.
        mView.onTouchUp(x, y);

        // only treat as a tap if the finger moved less than 1/8 inch, otherwise the map was dragged
        float distInchesX = (Math.abs(x - mPointTouched.x)) / mPixelsPerInch.x;
        // Example: at 320 dpi, a 30 pixel drift is about 0.094 inch and still counts as a tap,
        // while 50 pixels is about 0.156 inch and counts as a drag. Both axes must stay under the
        // limit.
        float distInchesY = (Math.abs(y - mPointTouched.y)) / mPixelsPerInch.y;

        if (distInchesX < 0.125 && distInchesY < 0.125) {
            // Only the first matching branch runs, so if a turn state matches more than one of
            // these types, the order of the instanceof checks decides which handler gets it.
            if (turnState instanceof TurnStatePlaceUnitsGameStart) {
                handleTurnStatePlaceUnitsGameStartMouseDown((TurnStatePlaceUnitsGameStart)turnState, x, y);
            }
            else if (turnState instanceof TurnStateTurnInCardsOption) {
                // nothing to do on the map here
            }
            else if (turnState instanceof TurnStatePlaceUnits) {
                handleTurnStatePlaceUnitsMouseDown((TurnStatePlaceUnits)turnState, x, y);
            }
            else if (turnState instanceof TurnStateAttack) {
                handleTurnStateAttackMouseDown((TurnStateAttack) turnState, x, y);
            }
            else if (turnState instanceof TurnStateAttackVictoryLeaveBehind) {
                // don't need to do anything here
            }
            else if (turnState instanceof TurnStateMove) {
                handleTurnStateMoveMouseDown((TurnStateMove) turnState, x, y);
            }
            else if (turnState instanceof TurnStateGameOver) {
                // nothing to do once the game is over
            }
            else {
                // Returns false for turn-state types that have no branch here; onTouch does not
                // read the result.
                Log.e(TAG, "Touch-up, but turnstate[" + turnState.getType() + "] is not supported, so not doing anything.");
                return false;
            }
        }

        return true;
    }

    /**
     * Runs after the view has drawn its image. The controller's overlay and animation step go
     * first, then any external renderer draws on top, using the view as its point-space converter.
     */
    private ViewPanZoomWrappedImage.OnDrawListener mOnDrawListener = new ViewPanZoomWrappedImage.OnDrawListener()
    {
        @Override
        public void onDrawPost(Canvas canvas)
        {
            handleDraw(canvas);

            if (mRenderExternal != null) {
                mRenderExternal.onDraw(canvas, mView);
            }
        }
    };

    /**
     * Sends down, move and up events to the handlers along with the most recent turn state, then
     * redraws so drags and selection changes show.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            AnimateTurnState animateTurnState = mMapRenderer.getAnimation();

            // While an animation still has frames to play and is not holding, every touch is
            // consumed and ignored, so input cannot act on a map that is mid-animation.
            if (animateTurnState != null && !animateTurnState.getIsInHoldingState() && animateTurnState.hasMoreFrames()) {
                return true; // just eat the key, finish animating first
            }

            // Until the first game state arrives, touches are consumed without effect.
            if (mGameState == null) {
                return true;
            }

            TurnState turnState = mGameState.getMostRecentTurnState();

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    handleTouchDown(event.getX(), event.getY(), turnState);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    handleTouchUp(event.getX(), event.getY(), turnState);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    handleTouchMove(event.getX(), event.getY(), turnState);
                    break;
                }
                // Other actions, such as cancel or extra pointers, return false without a redraw
                // so the view does not treat them as handled.
                default: {
                    return false;
                }
            }
            mView.invalidate();
            return true;
        }
    };

    /**
     * Each button handler works on the most recent turn state of the current game state, so the
     * buttons expect a game state to be set.
     */
    private ViewGameControlsStrip.ViewGameControlsStripActionsListener mViewGameControlsStripActions = new ViewGameControlsStrip.ViewGameControlsStripActionsListener()
    {
        @Override
        public void onBtnTerminateTurn()
        {
            Log.v(TAG, "Terminating rest of attack or move phase of turn from user's request.");
            handleCallbackTerminateTurnPhase();
        }

        @Override
        public void onBtnNumUnitsForSelectedForContext(int numUnits)
        {
            Log.v(TAG, "User chose [" + numUnits + "] units for current state context.");
            // A single count button serves three turn states; the current turn-state type decides
            // whether it becomes an attack size, a number of units to move in after a victory, or
            // a normal move size.
            if (mGameState.getMostRecentTurnState() instanceof TurnStateAttack) {
                handleCallbackAttackUnitCountChosen(numUnits);
            }
            else if (mGameState.getMostRecentTurnState() instanceof TurnStateAttackVictoryLeaveBehind) {
                handleCallbackAttackVictoryLeaveBehindUnitCountChosen(numUnits);
            }
            else if (mGameState.getMostRecentTurnState() instanceof TurnStateMove) {
                handleCallbackMoveUnitCountChosen(numUnits);
            }
            else {
                Log.e(TAG, "Unsupported turn state type [" + mGameState.getMostRecentTurnState().getType() + "] after reactble clicked.");
            }
        }

        @Override
        public void onBtnAttackAll()
        {
            Log.v(TAG, "User chose to attack with [ALL] units, notifying server.");
            // The count -1 is stored in the attack decision unchanged; the log line above marks it
            // as the choice to attack with all units.
            handleCallbackAttackUnitCountChosen(-1);
        }

        @Override
        public void onBtnYesNo(boolean yes)
        {
            // Yes/no answers are only handled while the turn-in-cards option is pending; in any
            // other state they are logged and dropped.
            if (mGameState.getMostRecentTurnState() instanceof TurnStateTurnInCardsOption) {
                handleCallbackYesNoTurnInCardsOption((TurnStateTurnInCardsOption)mGameState.getMostRecentTurnState(), yes);
            }
            else {
                Log.e(TAG, "Unsupported turnstate type [" + mGameState.getMostRecentTurnState().getType() + "] for yes/no reactable.");
            }
        }

        @Override
        public void onBtnGameOverStats()
        {
            handleCallbackGameOver();
        }
    };

    /**
     * At game start several players place units in the same turn state, each with their own
     * remaining count and a decision keyed by username. A tap on one of the user's own territories
     * places the pinned button's count, capped at what is left, and the view is redrawn at once.
     * When nothing is left, the user's decision is sent with the turn state's index.
     */
    private void handleTurnStatePlaceUnitsGameStartMouseDown(TurnStatePlaceUnitsGameStart turnState, float x, float y)
    {
        // does user belong to this turnstate
        if (turnState.getTurnStateForTargetUsernameAndNotAi(mUsername)) {
            // do they still need to place their units
            if (!turnState.isPlayerDonePlacingUnits(mUsername)) {
                // Converts the screen tap into image coordinates so the hit test against territory
                // rectangles holds at any pan or zoom.
                Point pt = mView.screenPtToImagePt((int) x, (int) y);
                Map.Entry<String, SvgRect> tkey = mMapInterpreter.getIntersectedRect(pt.x, pt.y);
                if (tkey != null) {
                    TerritoryState territoryState = turnState.getTerritoryStates().createTerritoryState(mMapInterpreter.getSellaVex(), tkey.getKey());
                    if (territoryState.getUsername().equals(mUsername)) {
                        Log.v(TAG, "  Unit placement valid at [" + tkey.getKey() + "].");
                        int numUnitsLeftToPlace = turnState.getNumUnitsLeftToPlace(mUsername);
                        int numUnitsTryingToPlace = mViewGameControlsStrip.getPinnedButtonUnitCount();

                        // Example: with the pinned button at 5 and 3 units left, 3 are placed and
                        // the player is then done.
                        if (numUnitsTryingToPlace > numUnitsLeftToPlace) {
                            numUnitsTryingToPlace = numUnitsLeftToPlace;
                        }

                        Log.v(TAG, "  User wants to place[" + numUnitsTryingToPlace + "] units.");
                        turnState.placeUnit(mMapInterpreter.getSellaVex(), mUsername, tkey.getKey(), numUnitsTryingToPlace);

                        // trigger draw update here so it looks like we animated
                        regenerateMap();

                        if (turnState.isPlayerDonePlacingUnits(mUsername)) {
                            turnState.setUsernames(mUsername);
                            Log.v(TAG, "  Place units complete, notifying server.");
                            // On failure the units stay placed locally and the next tap resends.
                            submitPlaceUnitsDecision(turnState.getDecisions().get(mUsername), turnState.getTurnStateIndex());
                        }
                    }
                    else {
                        Log.v(TAG, "  User intersected[" + tkey.getKey() + "] which is not one of their own territories.");
                    }
                }
                else {
                    Log.v(TAG, "  User did not intersect any territory.");
                }
            }
            else {
                Log.v(TAG, "  User already done placing units, probably waiting for other players to finsih: " + turnState.toStringWaitingStates());
                // A tap after placement is finished only resends when the previous send threw.
                if (mPlaceUnitsDecisionUnsent) {
                    submitPlaceUnitsDecision(turnState.getDecisions().get(mUsername), turnState.getTurnStateIndex());
                }
            }
        }
        else {
            Log.v(TAG, "  User is not part of this game, just an observer, ignoring mouse down.");
        }
    }

    /**
     * Same flow as the game-start placement, but for a normal turn, where the turn state belongs
     * to one player and carries a single decision instead of one per username.
     */
    private void handleTurnStatePlaceUnitsMouseDown(TurnStatePlaceUnits turnState, float x, float y)
    {
        if (turnState.getTurnStateForTargetUsernameAndNotAi(mUsername)) {
            if (!turnState.isPlayerDonePlacingUnits()) {
                Point pt = mView.screenPtToImagePt((int) x, (int) y);
                Map.Entry<String, SvgRect> tkey = mMapInterpreter.getIntersectedRect(pt.x, pt.y);
                if (tkey != null) {
                    TerritoryState territoryState = turnState.getTerritoryStates().createTerritoryState(mMapInterpreter.getSellaVex(), tkey.getKey());
                    if (territoryState.getUsername().equals(mUsername)) {
                        Log.v(TAG, "  Logged-in-user unit placement valid at [" + tkey.getKey() + "].");
                        int numUnitsLeftToPlace = turnState.getNumUnitsLeftToPlace();
                        int numUnitsTryingToPlace = mViewGameControlsStrip.getPinnedButtonUnitCount();

                        // Capping keeps a large pinned button from placing more than the turn
                        // allows; for example, 10 pinned with 4 left places 4.
                        if (numUnitsTryingToPlace > numUnitsLeftToPlace) {
                            numUnitsTryingToPlace = numUnitsLeftToPlace;
                        }

                        Log.v(TAG, "  Logged-in-user wants to place[" + numUnitsTryingToPlace + "] units.");
                        turnState.placeUnit(mMapInterpreter.getSellaVex(), tkey.getKey(), numUnitsTryingToPlace);

                        // trigger draw update here so it looks like we animated
                        regenerateMap();

                        if (turnState.isPlayerDonePlacingUnits()) {
                            Log.v(TAG, "  Place units complete, notifying server.");
                            submitPlaceUnitsDecision(turnState.getDecision(), turnState.getTurnStateIndex());
                        }
                    }
                    else {
                        Log.v(TAG, "  Logged-in-user intersected[" + tkey.getKey() + "] which is not one of their own territories.");
                    }
                }
                else {
                    Log.v(TAG, "  Logged-in-user did not intersect any territory.");
                }
            }
            else {
                Log.v(TAG, "  Logged-in-user already done placing units, something is messed up.");
                // Lets the user retry a failed send just by tapping the map again.
                if (mPlaceUnitsDecisionUnsent) {
                    submitPlaceUnitsDecision(turnState.getDecision(), turnState.getTurnStateIndex());
                }
            }
        }
        else {
            // The turn state's first username names the player whose placement is awaited.
            Log.v(TAG, "  Turnstate is for user(" + turnState.getUsernames().get(0) + "), waiting for them to place units.");
        }
    }

    /**
     * The flag is cleared only when the call returns without throwing, and set on any exception,
     * so the placement handlers can tell whether to resend.
     */
    private void submitPlaceUnitsDecision(TurnStateDecision decision, long turnStateIndex)
    {
        try {
            mExecutorHttp.executeTurnStateDecision(mGameKey, decision, turnStateIndex);
            mPlaceUnitsDecisionUnsent = false;
        } catch (Exception ex) {
            mPlaceUnitsDecisionUnsent = true;
            Log.e(TAG, "  Error executing http, will resend on next tap.", ex);
        }
    }

    /**
     * Builds an attack in two taps. An own territory with more than one unit becomes the source,
     * replacing any earlier choice, and then an enemy territory that neighbours the source becomes
     * the target. The strip is refreshed from the state before and after each change so its
     * buttons match the decision. The unit count and the send come later from
     * handleCallbackAttackUnitCountChosen.
     */
    private void handleTurnStateAttackMouseDown(TurnStateAttack turnState, float x, float y)
    {
        mViewGameControlsStrip.updateFromState(turnState, mUsername, mMapInterpreter.getSellaVex());

        if (turnState.getTurnStateForTargetUsernameAndNotAi(mUsername)) {

            Point pt = mView.screenPtToImagePt((int) x, (int) y);

            Map.Entry<String, SvgRect> tkey = mMapInterpreter.getIntersectedRect(pt.x, pt.y);

            if (tkey != null) {

                TerritoryState territoryState = turnState.getTerritoryStates().createTerritoryState(mMapInterpreter.getSellaVex(), tkey.getKey());

                Log.v(TAG, "  Interpreting as mouse-down, territory-from not set yet.");

                if (territoryState.getUsername().equals(mUsername)) { // user belongs
                    // At least two units are needed to be a source; for example, 2 qualifies and 1
                    // does not.
                    if (territoryState.getUnitCount() > 1) {
                        Log.v(TAG, "  Territory[" + tkey.getKey() + "] can launch attack, has [" + territoryState.getUnitCount() + "] units.");

                        // Resetting first drops whatever the decision held, so choosing a new
                        // source starts a fresh source and target pair.
                        turnState.getDecision().reset();

                        turnState.getDecision().setTerritoryFrom(territoryState.getTerritoryName());

                        mViewGameControlsStrip.updateFromState(turnState, mUsername, mMapInterpreter.getSellaVex());

                        mView.invalidate();
                    }
                    else {
                        Log.v(TAG, "  Territory[" + tkey.getKey() + "] only has one unit, cannot launch attack from here.");
                    }
                }
                else { // territory belongs to someone else, so if territory from is set, try and validate this as a territory to
                    Log.v(TAG, "  Territory[" + tkey.getKey() + "] belongs to user[" + territoryState.getUsername() + "].");

                    if (!TextUtils.isEmpty(turnState.getDecision().getTerritoryFrom())) {
                        // Adjacency comes from the map's territory definition for the chosen
                        // source. A tap on an enemy territory that is not listed as a neighbour
                        // leaves the decision unchanged.
                        if (mMapInterpreter.getSellaVex().getTerritory(turnState.getDecision().getTerritoryFrom()).getNeighbors().contains(tkey.getKey())) {
                            // they are neighbors, attack is hopefully valid
                            Log.v(TAG, "  Attack pattern valid.");

                            turnState.getDecision().setTerritoryTo(territoryState.getTerritoryName());

                            mViewGameControlsStrip.updateFromState(turnState, mUsername, mMapInterpreter.getSellaVex());

                            mView.invalidate();
                        }
                    }
                    else {
                        Log.v(TAG, "  Territory [from] not defined yet.");
                    }
                }
            }
            else {
                Log.v(TAG, "  No territory intersected.");
            }
        }
        else {
            Log.v(TAG, "  It is [" + turnState.getUsernames().get(0) + "]'s turn, not logged in user.");
        }
    }

    /**
     * Move selection. A first tap on an own territory with more than one unit sets the source and
     * computes which own territories connect to it. A later tap on a connected own territory sets
     * the target and records its unit count, and tapping the source again clears the selection.
     * Taps on other players' territories only log.
     */
    private void handleTurnStateMoveMouseDown(TurnStateMove turnState, float x, float y)
    {
        mViewGameControlsStrip.updateFromState(turnState, mUsername, mMapInterpreter.getSellaVex());

        if (turnState.getTurnStateForTargetUsernameAndNotAi(mUsername)) {
            Point pt = mView.screenPtToImagePt((int) x, (int) y);

            Map.Entry<String, SvgRect> tkey = mMapInterpreter.getIntersectedRect(pt.x, pt.y);

            if (tkey != null) {

                TerritoryState territoryState = turnState.getTerritoryStates().createTerritoryState(mMapInterpreter.getSellaVex(), tkey.getKey());

                if (territoryState.getUsername().equals(mUsername)) { // user belongs
                    // An empty source means this tap picks the source; otherwise an own territory
                    // is read as a possible target.
                    if (TextUtils.isEmpty(turnState.getDecision().getTerritoryFrom())) {
                        if (territoryState.getUnitCount() > 1) {
                            Log.v(TAG, "  Territory[" + tkey.getKey() + "] can move units, has [" + territoryState.getUnitCount() + "] units.");
                            turnState.getDecision().setTerritoryFrom(territoryState.getTerritoryName());

                            // Connections are computed once, when the source is chosen, and stored
                            // in the turn state's meta, where the next tap's connection check
                            // reads them.
                            turnState.getMeta().generateTerritoryNeighborConnections(mMapInterpreter.getSellaVex(), turnState.getTerritoryStates(), territoryState.getUsername(), territoryState.getTerritoryName());
                            turnState.getMeta().setNumUnitsTerritoryFrom(territoryState.getUnitCount());
                        }
                        else {
                            Log.v(TAG, "  Territory[" + tkey.getKey() + "] only has one unit, cannot move units from here.");
                        }
                    }
                    else { // lets try and finalize with territory to
                        Log.v(TAG, "  Territory[" + tkey.getKey() + "] can receive moved units, belongs to [" + mUsername + "].");

                        if (turnState.getMeta().getTerritoryNeighborConnections().getIsConnected(territoryState.getTerritoryName())) {
                            Log.v(TAG, "  Territory[" + tkey.getKey() + "] is a connected neighbor, updating decision!");
                            turnState.getDecision().setTerritoryTo(territoryState.getTerritoryName());
                            turnState.getMeta().setNumUnitsTerritoryTo(territoryState.getUnitCount());

                            mViewGameControlsStrip.updateFromState(turnState, mUsername, mMapInterpreter.getSellaVex());

                            mView.invalidate();
                        }
                        else { // not a connected territory

                            // reset everything if they hit the same highlighted territory from
                            if (tkey.getKey().equals(turnState.getDecision().getTerritoryFrom())) {
                                turnState.getDecision().reset();
                                turnState.getMeta().reset();

                                mViewGameControlsStrip.updateFromState(turnState, mUsername, mMapInterpreter.getSellaVex());

                                mView.invalidate();
                            }
                            else {
                                Log.v(TAG, "  Territory[" + tkey.getKey() + "] is not a connected neighbor!");
                            }
                        }
                    }
                }
                else {

                    Log.v(TAG, "  Territory[" + tkey.getKey() + "] belongs to user[" + territoryState.getUsername() + "], not to[" + mUsername + "].");

                }
            }
            else {
                Log.v(TAG, "  No territory intersected.");
            }
        }
        else {
            Log.v(TAG, "  It is [" + turnState.getUsernames().get(0) + "]'s turn, not logged in user.");
        }
    }

    /**
     * Marks the current attack or move decision as skipped and sends it. A failed send is only
     * logged, and the skip flag stays set on the local decision.
     */
    private void handleCallbackTerminateTurnPhase()
    {
        TurnState turnState = mGameState.getMostRecentTurnState();

        if (turnState instanceof TurnStateAttack) {
            TurnStateAttack tsa = (TurnStateAttack)turnState;
            tsa.getDecision().setSkip(true);
            try {
                mExecutorHttp.executeTurnStateDecision(mGameKey, tsa.getDecision(), tsa.getTurnStateIndex());
            } catch (Exception ex) {
                Log.e(TAG, "Error executing command[done].", ex);
            }
        }
        else if (turnState instanceof TurnStateMove) {
            TurnStateMove tsm = (TurnStateMove)turnState;
            tsm.getDecision().setSkip(true);
            try {
                mExecutorHttp.executeTurnStateDecision(mGameKey, tsm.getDecision(), tsm.getTurnStateIndex());
            } catch (Exception ex) {
                Log.e(TAG, "Error executing command[done].", ex);
            }
        }
        else {
            Log.e(TAG, "Unsupported turn state[" + turnState.getType() + "] encountered in handleCallbackTerminateTurnPhase().");
        }
    }

    /**
     * The count, including -1 from onBtnAttackAll, goes into the decision that already holds the
     * source and target chosen by taps, and the whole decision is sent. It first checks that the
     * state is still an attack and that it is this user's turn.
     */
    private void handleCallbackAttackUnitCountChosen(int numUnitsToAttackWith)
    {
        if (mGameState.getMostRecentTurnState() instanceof TurnStateAttack) {
            TurnStateAttack turnState = (TurnStateAttack)mGameState.getMostRecentTurnState();
            if (turnState.getTurnStateForTargetUsernameAndNotAi(mUsername)) {
                turnState.getDecision().setNumUnitsToAttackWith(numUnitsToAttackWith);

                try {
                    mExecutorHttp.executeTurnStateDecision(mGameKey, turnState.getDecision(), turnState.getTurnStateIndex());
                } catch (Exception ex) {
                    Log.e(TAG, "Error executing command[attack with unit count].", ex);
                }
            }
            else {
                Log.e(TAG, "User chose attack count[" + numUnitsToAttackWith + "] but it is not their turn[" + turnState.getUsernames().get(0) + "]!");
            }
        }
        else {
            Log.e(TAG, "User chose attack count[" + numUnitsToAttackWith + "] but current game state is not attack[" + mGameState.getMostRecentTurnState().getType() + "]!");
        }
    }

    /**
     * After a won attack, sets how many units move into the captured territory and sends the
     * decision, if the user owns the current turn state.
     */
    private void handleCallbackAttackVictoryLeaveBehindUnitCountChosen(int numUnitsToMove)
    {
        if (mGameState.getMostRecentTurnState() instanceof TurnStateAttackVictoryLeaveBehind) {
            TurnStateAttackVictoryLeaveBehind turnState = (TurnStateAttackVictoryLeaveBehind)mGameState.getMostRecentTurnState();
            if (turnState.getTurnStateForTargetUsernameAndNotAi(mUsername)) {
                turnState.getDecision().setNumUnitsToMove(numUnitsToMove);
                try {
                    mExecutorHttp.executeTurnStateDecision(mGameKey, turnState.getDecision(), turnState.getTurnStateIndex());
                } catch (Exception ex) {
                    Log.e(TAG, "Error executing command[attack victory leave behind with unit count].", ex);
                }
            }
            else {
                Log.e(TAG, "User chose attack count[" + numUnitsToMove + "] but it is not their turn[" + turnState.getUsernames().get(0) + "]!");
            }
        }
        else {
            Log.e(TAG, "User chose unit count[" + numUnitsToMove + "] but current game state is not attack[" + mGameState.getMostRecentTurnState().getType() + "]!");
        }
    }

    private void handleCallbackMoveUnitCountChosen(int numUnitsToMove)
    {
        if (mGameState.getMostRecentTurnState() instanceof TurnStateMove) {
            TurnStateMove turnState = (TurnStateMove)mGameState.getMostRecentTurnState();
            if (turnState.getTurnStateForTargetUsernameAndNotAi(mUsername)) {
                turnState.getDecision().setNumUnitsToMove(numUnitsToMove);
                // Clears any skip flag the terminate button left on this decision, so the count is
                // sent as a real move.
                turnState.getDecision().setSkip(false);
                try {
                    mExecutorHttp.executeTurnStateDecision(mGameKey, turnState.getDecision(), turnState.getTurnStateIndex());
                } catch (Exception ex) {
                    Log.e(TAG, "Error executing command[move with unit count].", ex);
                }
            }
            else {
                Log.e(TAG, "User chose move count[" + numUnitsToMove + "] but it is not their turn[" + turnState.getUsernames().get(0) + "]!");
            }
        }
        else {
            Log.e(TAG, "User chose move count[" + numUnitsToMove + "] but current game state is not move[" + mGameState.getMostRecentTurnState().getType() + "]!");
        }
    }

    /**
     * Stores the yes/no answer as the decision's agreement and sends it with the turn state's
     * index; failures are only logged.
     */
    private void handleCallbackYesNoTurnInCardsOption(TurnStateTurnInCardsOption turnState, boolean yes)
    {
        turnState.getDecision().setAgreed(yes);

        try {
            mExecutorHttp.executeTurnStateDecision(mGameKey, turnState.getDecision(), turnState.getTurnStateIndex());
        } catch (Exception ex) {
            Log.e(TAG, "Error executing command[turn in cards].", ex);
        }
    }

    /**
     * Hands the game-over stats request straight to the executor, which declares no checked
     * exception here.
     */
    private void handleCallbackGameOver()
    {
        mExecutorHttp.executeGameOverStats();
    }

    /**
     * Steps through queued turn states from the front, giving each to the renderer as its
     * animation. It stops at the last one, or at the first whose animation cannot be skipped for
     * this user while more are waiting. The states passed over, including the one it stops on, are
     * then removed from the front, but the list is never cut below one entry. The chosen state is
     * rendered onto the view, pushed to the strip and the card displays, and its index is stored
     * as the last animated.
     */
    private void regenerateMap()
    {
        mIdleDeadStateNotified = false; // new turnstates coming in

        int i;
        TurnState ts = null;

        // advance through turnstates whose animation can be skipped
        for (i = 0; i < mGameState.getTurnStates().size(); i++) {
            boolean isLastTurnState = false;
            if (i == mGameState.getTurnStates().size() - 1) {
                isLastTurnState = true;
            }

            ts = mGameState.getTurnStates().get(i);

            // Each walked turn state replaces the renderer's animation, so only the one where the
            // loop stops stays for drawing.
            mMapRenderer.setAnimation(ts, isLastTurnState);
            if (isLastTurnState) {
                break;
            }
            else {
                if (!mMapRenderer.getAnimation().getCanSkipIfMoreTurnStatesWaiting(mUsername)) {
                    break;
                }
            }
        }

        // Example: with 4 turn states and the loop stopping at index 1, two are removed and 2
        // remain. If it stops at the last index, 3, three are removed and only the last one stays.
        for (int j = 0; j <= i; j++) { // purge turnstates we just moved through
            if (mGameState.getTurnStates().size() > 1) { // don't purge last one
                mGameState.getTurnStates().remove(0);
            }
        }

        // The loop sets ts to the stopping turn state, which is the one rendered and reported
        // below.
        mView.setImage(mMapRenderer.renderTerritoryStates(mMapInterpreter, ts));

        mViewGameControlsStrip.updateFromState(ts, mUsername, mMapInterpreter.getSellaVex());

        mMapRenderer.updateFromStatePlayerCards(ts, mView, mUsername);

        mMapRenderer.updateFromStateBattleCards(ts, mView, mUsername);

        // pokeRefresh and getTurnStateIndexLastAnimated read this stored index back.
        mDb.updateGameStateClientTurnStateLastAnimated(mGameKey, ts.getTurnStateIndex());
    }

    /**
     * Runs on every draw. It draws the current animation, then chooses the next step: keep
     * invalidating while frames remain, run regenerateMap when the animation ends or holds with
     * more turn states queued, or, when holding on the final turn state with the user dead or
     * absent outside game over, send one idle-on-death decision. Because regenerateMap and
     * invalidate lead back into drawing, this is what moves playback forward.
     */
    private void handleDraw(Canvas canvas)
    {
        if (mIsPaused) {
            Log.v(TAG, "MapController paused, will not be able to draw.");
            return;
        }

        AnimateTurnState animateTurnState = mMapRenderer.getAnimation();

        if (animateTurnState != null) {
            mMapRenderer.onDraw(canvas, mMapInterpreter, mView, animateTurnState.getTurnState(), mUsername);

            if (animateTurnState.getIsInHoldingState()) {
                // More than one entry means further turn states are queued, so the hold ends and
                // the next one is loaded.
                if (mGameState.getTurnStates().size() > 1) {
                    Log.i("handleDraw", "  oh, more turn states, calling regen()..");
                    regenerateMap();
                }
                else {
                    Log.i("handleDraw", "  no more turnstates to render, and we're holding, just chilling here now.");

                    // if we are dead (or not in the game), poke the server once while idle

                    // not in a gameover state
                    if (!(animateTurnState.getTurnState() instanceof TurnStateGameOver)) {

                        UserState userState = animateTurnState.getTurnState().getUserStates().get(mUsername);

                        // A missing user state, as for an observer, is treated the same as a dead
                        // player.
                        if (userState == null || !userState.getAlive()) {
                            Log.i("handleDraw", "  we [" + mUsername + "] are dead, and have no more turnstates to render. We want to poke the server.");

                            // Once set, the flag stays set even if the send throws, so another
                            // notice is only possible after regenerateMap clears it.
                            if (!mIdleDeadStateNotified) {
                                mIdleDeadStateNotified = true;
                                Log.i("handleDraw", "  cool we are notifying executor, once and only once!");
                                try {
                                    mExecutorHttp.executeTurnStateDecision(mGameKey, new TurnState.IdleOnDeath(), animateTurnState.getTurnStateIndex());
                                } catch (Exception ex) {
                                    Log.e(TAG, "  Error executing http, probably give user change to retry now?", ex);
                                    // user should get chance to re-submit somehow here
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (animateTurnState.hasMoreFrames()) {
                    // The strip is refreshed mid-animation only on frames whose animation asks for
                    // it, and the request is acknowledged before the refresh.
                    if (animateTurnState.getShouldUpdateViewControlsStrip()) {
                        animateTurnState.shouldUpdateViewControlsStripFlagRead();
                        mViewGameControlsStrip.updateFromState(animateTurnState.getTurnState(), mUsername, mMapInterpreter.getSellaVex());
                    }
                    Log.i("handleDraw", "  hasMoreFrames..");
                    // Invalidating schedules the next frame, which comes back through this method.
                    mView.invalidate();
                }
                else {
                    Log.i("handleDraw", "  probably finished animating turnstate, calling regen()..");
                    regenerateMap();
                }
            }
        }
    }

    /**
     * Passes the deadline straight to the strip's shot clock.
     */
    public void updateShotclockTextView(long timeEnds)
    {
        mViewGameControlsStrip.updateShotClock(timeEnds);
    }

    /**
     * Locks or unlocks the strip's controls; the map's touch handling is not affected.
     */
    public void lock(boolean lock)
    {
        mViewGameControlsStrip.lock(lock);
    }

    public String getGameKey()
    {
        return mGameKey;
    }

    /**
     * Returns an empty list when there is no turn state, but a game state must already be set.
     */
    public List<String> getUsernames()
    {
        TurnState turnState = mGameState.getMostRecentTurnState();
        return (turnState != null) ? turnState.getUsernames() : new ArrayList<String>();
    }

    /**
     * One color per user, in the order the turn state's user-state list gives, so a caller can
     * pair it with that list.
     */
    public List<Integer> getUserColors()
    {
        TurnState turnState = mGameState.getMostRecentTurnState();
        if (turnState != null) {
            List<Integer> l = new ArrayList<>();

            List<UserState> ul = turnState.getUserStatesAsList();

            for (UserState it : ul) {
                l.add(it.getColor());
            }

            return l;
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * Only human players count. An AI entry gives false, and so does a missing game state, turn
     * state, user-state map or entry for the name.
     */
    public boolean getIsUserPartOfGame(String username)
    {
        // must be a gamestate with a turnstate with a userstate entry for the user we are asking about
        return (mGameState != null && mGameState.getMostRecentTurnState() != null && mGameState.getMostRecentTurnState().getUserStates() != null && mGameState.getMostRecentTurnState().getUserStates().containsKey(username)) ? !mGameState.getMostRecentTurnState().getUserStates().get(username).getAi() : false;
    }

    /**
     * Returns what TurnState.factory builds from the most recent turn state, or null when there is
     * no game state or turn state.
     */
    public TurnState getMostRecentTurnState()
    {
        if (mGameState != null) {
            TurnState turnState = mGameState.getMostRecentTurnState();
            if (turnState != null) {
                return TurnState.factory(turnState);
            }
        }

        return null;
    }

    /**
     * Always stops drawing. With closeDb true it also closes and clears the database and detaches
     * the renderer, after which resume only turns drawing back on.
     */
    public void pause(boolean closeDb)
    {
        mIsPaused = true;

        if (closeDb) {
            if (mDb != null) {
                mDb.close();
                mDb = null;
            }

            mMapRenderer.detach();
        }
    }

    public void resume()
    {
        mIsPaused = false;
        // Drawing was skipped while paused, so a redraw is needed to show the current state.
        mView.invalidate(); // redraw to pick up anything queued while paused
    }

    public void pokeRefresh() throws Exception
    {
        // Sends the stored last-animated index with the game key; exceptions go to the caller.
        mExecutorHttp.executeRefresh(mGameKey, mDb.getLastAnimatedTurnState(mGameKey));
    }

    // throws json exc if we can't put it into json
    public JSONObject toJsonGameState() throws JSONException
    {
        // Null when no game state has arrived; otherwise the game state's own JSON form.
        return (mGameState) != null ? mGameState.toJson() : null;
    }

    public long getTurnStateIndexLastAnimated()
    {
        // Reads from the database, so it needs a database that pause(true) has not closed.
        return mDb.getLastAnimatedTurnState(mGameKey);
    }

    public long getTurnStateIndexCurrentlyAnimating()
    {
        AnimateTurnState animateTurnState = mMapRenderer.getAnimation();

        // Returns -1 when the renderer has no animation yet, such as before the first game state.
        return (animateTurnState != null) ? animateTurnState.getTurnStateIndex() : -1;
    }

    public boolean getHasGameState()
    {
        return mGameState != null;
    }

    /**
     * Counts human users plus AI users whose getUsernameHumanIfBorged is non-empty. For example, 2
     * humans, 1 AI with that name set and 1 plain AI give 3.
     */
    public int getOriginalHumanUserCount()
    {
        int count = 0;

        if (mGameState != null && mGameState.getMostRecentTurnState() != null) {
            for (Map.Entry<String, UserState> it : mGameState.getMostRecentTurnState().getUserStates().entrySet()) {
                if (!it.getValue().getAi() || !TextUtils.isEmpty(it.getValue().getUsernameHumanIfBorged())) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Outbound calls made by the controller. Decision and refresh calls may throw; the controller
     * catches and logs these everywhere except pokeRefresh, which passes them on.
     */
    public interface ExecuteHttp
    {
        void executeTurnStateDecision(String gameKey, TurnStateDecision decision, long turnStateIndex) throws Exception;
        void executeRefresh(String gameKey, long turnStateLastAnimated) throws Exception;
        void executeGameOverStats();
    }

    /**
     * Draws on top of the map after the controller's own drawing on each frame, converting points
     * through the view passed in.
     */
    public interface RenderExternal
    {
        void onDraw(Canvas canvas, PointSpaceConverter pointSpaceConverter);
    }

    public interface LayoutListener
    {
        void onFirstRenderComplete();
    }

}
