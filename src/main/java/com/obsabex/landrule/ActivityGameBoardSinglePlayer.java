/*
 * Runs a single-player game board backed by a local SinglePlayerServer instead of a network
 * connection. Each decision, and each save of a turn index, runs a GameStateTask that calls the
 * server on a worker thread and hands the resulting GameState to onGameStateLoaded on the UI
 * thread. While that task runs, the loading flag and the map controller's decision lock stop a
 * second decision from being submitted. After each load the viewer is worked out again, so that
 * with several humans a coloured glass names whose turn it is and pauses the map until it is
 * tapped. The server is created on the first onResume, saved on every pause, and closed when the
 * activity finishes or is destroyed.
 */
package com.obsabex.landrule;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.obsabex.landrule.services.ServiceUpdateLocalStats;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import java.util.List;
import java.util.Map;

import json.JsonException;
import app.sellavex.Viewport;
import app.db.chat.SinglePlayerServer;
import app.multiplayer.ExceptionLog;
import app.multiplayer.ReplayFile;
import app.map.ActivityHooks;
import app.map.AppSettings;
import app.map.ErrorToast;
import app.map.Logger;

public class ActivityGameBoardSinglePlayer extends GameBoardActivity{

    /**
     * Null until the first onResume creates it, which is why onDestroy checks it before closing.
     */
    private SinglePlayerServer gameManager;
    /**
     * Most recently started task; onPause detaches and cancels it when finishing.
     */
    private GameStateTask currentTask;

    /**
     * True only right after the view switched to a different human; cleared by tapping the glass
     * and kept across recreation.
     */
    private boolean showNextUserGlass;
    /**
     * Player whose perspective the map shows; set to "(none)" once no human is alive.
     */
    private String viewerUsername;
    private int viewerColor;
    /**
     * True from onTaskStarted until onGameStateLoaded; while it is set, submitDecision drops
     * calls.
     */
    private boolean loading;

    /**
     * With two or more humans alive, walks getUsernames in turn order and picks the first living
     * human, skipping anyone already done placing units in the start phase. For example, with
     * order A,B,C, humans A and C, and A done placing, C is picked. If nobody qualifies, the
     * previous viewer stays. Only a switch in this multi-human case raises the glass.
     */
    private void updateCurrentViewer(GameState gameState){
        TurnState currentTurnState = gameState.getMostRecentTurnState();
        boolean changed = false;
        boolean nextUserChanged = false;

        if (currentTurnState != null) {
            // With at most one human alive, view the game as that human.
            List<String> humans = currentTurnState.getHumanPlayersAlive();
            int numHumans = humans.size();

            if (numHumans <= 1) {
                if (humans.size() > 0) {
                    String nextViewer = humans.get(0);
                    if (!nextViewer.equals(viewerUsername)) {
                        changed = true;
                        viewerUsername = nextViewer;
                    }
                } else {
                    // The marker keeps viewerUsername non-null when every human is dead, so the
                    // check below passes.
                    if (!"(none)".equals(viewerUsername)) {
                        changed = true;
                        viewerUsername = "(none)";
                    }
                }
            } else {
                List<String> ids = currentTurnState.getUsernames();
                for (String username : ids){
                    //if there are multiple humans alive, show the glass for the user that still needs to place units (if applicable).
                    if (humans.contains(username)){
                        if (currentTurnState instanceof TurnStatePlaceUnitsGameStart && ((TurnStatePlaceUnitsGameStart) currentTurnState).isPlayerDonePlacingUnits(username)){
                            continue;
                        }else{
                            if (!username.equals(viewerUsername)){
                                changed = true;
                                nextUserChanged = true;
                                viewerUsername = username;
                            }
                            // Stop at the first qualifying human so later humans in turn order are
                            // not chosen.
                            break;
                        }
                    }
                }
            }
            if (viewerUsername == null){
                throw new IllegalStateException("Sorry, but yo logic is wrong brah.");
            }

            // Map controller, colour and glass are refreshed only on a change, so repeated loads
            // for the same viewer don't show the glass again.
            if (changed) {
                getMapController().setUsername(viewerUsername);
                viewerColor = currentTurnState.getUserColor(viewerUsername);
                showNextUserGlass = nextUserChanged;
                updateGlass();

                // Only update last turn index if the view switched to the next human player
                if (nextUserChanged) {
                    // Looks up the new viewer's first unseen turn and passes it to
                    // saveLastTurnIndex, which starts a refresh-only task; any failure is ignored.
                    try {
                        long dbLastTurn = gameManager.getFirstUnseenTurnState(viewerUsername);
                        saveLastTurnIndex(getGameKey(), dbLastTurn);
                    } catch (Exception e) {
                        // Do nothing.
                    }
                }
            }
        }
    }

    /**
     * Shows the viewer's name, prefix stripped, in the viewer's colour. The map controller is
     * disposed while the glass is visible and resumed once it is hidden. buildUi calls this before
     * the map controller may exist, hence the null check.
     */
    private void updateGlass(){

        setGlassText(getString(R.string.activity_singleplayer_game_board_glass_text, stripPlayerPrefix(viewerUsername)));
        setGlassColor(viewerColor);
        setGlassVisibility(showNextUserGlass ? View.VISIBLE : View.GONE);

        if (getMapController() != null) {
            if (showNextUserGlass) {
                getMapController().dispose(false);
            } else {
                getMapController().resume();
            }
        }
    }

    /**
     * The first victor decides whether a human won. A win is counted in local stats only when
     * exactly one user in the game is human, so games with several humans add no win.
     */
    private void checkGameOverWin(TurnStateGameOver turnState) {
        List<String> victors = turnState.getVictors();

        String oneVictor = victors.get(0);
        boolean victorsAI = turnState.getUserStates().get(oneVictor).getAi();

        // Only count wins by a human player
        if (!victorsAI) {

            int numHumans = 0;
            for (Map.Entry<String, UserState> entry : turnState.getUserStates().entrySet()) {
                if (!entry.getValue().getAi()) {
                    numHumans++;
                }
            }

            // This is a game between a human and AI, and the human won
            if (numHumans == 1) {
                ServiceUpdateLocalStats.launchServiceIncrementWin(this);
            }
        }
    }

    /**
     * Receives the task result on the UI thread. The decision lock is released first so the board
     * is usable again even after a failure. A null state means the request failed and the error is
     * shown. Any exception is also appended to the saved exception log.
     */
    private void onGameStateLoaded(GameState gameState, Exception exception){
        loading = false;

        getMapController().setDecisionLocked(false);

        if (gameState != null){
            try{
                // The viewer is updated before setGameState so the map controller gets the new
                // username before the new state.
                updateCurrentViewer(gameState);
                getMapController().setGameState(gameState);
                ActivityHooks.onEnter(this);
                this.checkMapAvailability(gameState);

                if (gameState.getMostRecentTurnState() instanceof TurnStateGameOver) {
                    checkGameOverWin((TurnStateGameOver) gameState.getMostRecentTurnState());
                }
            }catch (Exception err){
                Logger.error("ActivityGameBoardSinglePlayer", "Error updating game state after http executed.", err);
            }
        }else{
            Logger.error("ActivityGameBoardSinglePlayer", "Error performing http task.", exception);
            ErrorToast.showError(this, exception);
        }

        // Persist the exception to the exception log.
        if (exception != null){
            try {
                ExceptionLog log = new ExceptionLog();
                log.load();
                log.add(exception);
                log.save();

                Logger.warn("ActivityGameBoardSinglePlayer", "Exception saved.");

            }catch (Exception ex){
                Logger.error("ActivityGameBoardSinglePlayer", "Error saving exception to file.", ex);
            }
        }

        onStateUpdated();
    }

    /**
     * Called from the task's onPreExecute on the UI thread; locks decisions until
     * onGameStateLoaded.
     */
    private void onTaskStarted(){
        loading = true;

        getMapController().setDecisionLocked(true);
        onStateUpdated();
    }

    /**
     * Drops everything up to and including the first hyphen, so "p-2-Bob" becomes "2-Bob"; null or
     * empty input comes back unchanged.
     */
    private String stripPlayerPrefix(String player){
        if (!TextUtils.isEmpty(player)){
            int i = player.indexOf("-");
            if (i>-1){
                player = player.substring(i + 1,player.length());
            }
        }
        return player;
    }

    /**
     * Runs once, from the first onResume, before the server is created.
     */
    private void buildUi(){
        setTitle( getString(R.string.activity_singleplayer_game_board_title) );
        setPanel2Message(getString(R.string.activity_game_working_singleplayer));
        updateGlass();
        onStateUpdated();
    }

    /**
     * The viewer's name doubles as the board style.
     */
    @Override public String getBoardStyle() { return viewerUsername; }
    @Override protected void onGlassClicked() {
        showNextUserGlass = false;
        updateGlass();
    }

    @Override public boolean usesFullscreenMap() { return false; }

    /**
     * A failure to save the turn index at creation is ignored.
     */
    @Override protected void onMapControllerCreated() {
        try {
            getMapController().saveTurnIndex();
        }catch (Exception err){
            // ignore.
        }
    }

    /**
     * Opens the game stats screen with the whole game as JSON and the last animated turn index; a
     * JSON failure is only logged.
     */
    @Override
    public void abortGame(){
        // Start Stats activity.
        try {
            Intent intent = new Intent(this, ActivityStatsGame.class);
            intent.putExtra("com.obsabex.landrule.ActivityStatsGameINTENT_EXTRA_GAME_STATE_AS_JSON_STRING", getMapController().toGameJson().toString());
            intent.putExtra("com.obsabex.landrule.ActivityStatsGameINTENT_EXTRA_TURNSTATE_INDEX_LAST_ANIMATED", getMapController().getSavedTurnIndex());
            startActivity(intent);
        }catch (JsonException err){
            Logger.error("ActivityGameBoardSinglePlayer", "Error starting info.", err);
        }
    }

    @Override public void drawOverlay(Canvas canvas, Viewport viewport) {
        // Do nothing for single player
    }

    /**
     * gameKey is not used. The index goes into a refresh-only task for the current viewer, whose
     * result passes through onGameStateLoaded just as a decision does.
     */
    @Override
    public void saveLastTurnIndex(String gameKey, long turnIndex){
        currentTask = new GameStateTask(this, viewerUsername, null, turnIndex, true);
        currentTask.execute();
    }
    /**
     * The username argument is ignored in favour of viewerUsername.
     */
    @Override
    public void submitDecision(String username, TurnStateDecision decision, long turnIndex){
        if (!loading){
            currentTask = new GameStateTask(this, viewerUsername, decision, turnIndex, false);
            currentTask.execute();
        }
    }

    /**
     * The spinner shows while either the base class or a local task is loading.
     */
    @Override protected void onStateUpdated(){
        setProgressVisible(isLoading() || loading);
    }

    /**
     * Only the viewer fields come back from the bundle; the server is rebuilt in onResume.
     */
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null){
            viewerUsername = savedInstanceState.getString("usernameViewer");
            viewerColor = savedInstanceState.getInt("usernameViewerColor");
            showNextUserGlass = savedInstanceState.getBoolean("showNextUserGlass");
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_activity_singleplayer_game_board, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public void onDestroy(){
        super.onDestroy();
        // Null when onCreate finished early (missing extras or map) before the first resume.
        if (gameManager != null) {
            gameManager.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case R.id.menu_info:
                // Stats open only once a game state is loaded.
                if (getMapController() != null && getMapController().hasGameState()) {
                    abortGame();
                }
                break;

            case R.id.menu_settings:
                Intent intent = new Intent(this, ActivitySettings.class);
                intent.putExtra(ActivitySettings.EXTRA_IN_GAME, true);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the game on every pause. When finishing, the pending task is detached and cancelled so
     * no result reaches this activity, then the server is closed.
     */
    @Override public void onPause(){
        super.onPause();

        try {
            gameManager.saveGame();
        } catch (Exception e) {
            Logger.error("ActivityGameBoardSinglePlayer", "Error persisting gamestate on pause.", e);
        }

        if (isFinishing()) {
            if (currentTask != null) {
                currentTask.setActivity(null);
                currentTask.cancel(false);
            }

            gameManager.close();
        }
    }

    @Override public void onResume(){
        super.onResume();

        // On the first resume the UI is built and the game restored from disk by key and map name;
        // if restoring throws, the activity finishes.
        if (gameManager == null){
            buildUi();
            gameManager = new SinglePlayerServer(this);
            try{
                gameManager.restoreGame(this, getGameKey(), getMapName());
            }catch (Exception err){
                Logger.error("ActivityGameBoardSinglePlayer", "Error restoring game from disk.", err);

                finish();
                return;
            }
        }

        updateGlass();
        onStateUpdated();
    }

    /**
     * Keys must match the ones read in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString("usernameViewer", viewerUsername);
        outState.putInt("usernameViewerColor", viewerColor);
        outState.putBoolean("showNextUserGlass", showNextUserGlass);
    }

    /**
     * A single request to the local server: either a refresh at a turn index or a decision
     * submission. Exceptions are caught on the worker thread and passed, with a null state, to
     * onGameStateLoaded.
     */
    private class GameStateTask extends AsyncTask<Void, Void, GameState> {

        private boolean refreshOnly;

        /**
         * Set to null by setActivity(null), which turns onPostExecute into a no-op.
         */
        private ActivityGameBoardSinglePlayer activity;
        private String username;
        private TurnStateDecision decision;
        private long turnIndex;
        /**
         * Written on the worker thread in doInBackground and read in onPostExecute on the UI
         * thread.
         */
        private Exception error;

        public GameStateTask(ActivityGameBoardSinglePlayer activity, String username, TurnStateDecision decision, long turnIndex, boolean refreshOnly){
            this.activity = activity;
            this.username = username;
            this.decision = decision;
            this.turnIndex = turnIndex;
            this.refreshOnly = refreshOnly;
        }

        public void setActivity(ActivityGameBoardSinglePlayer activity){
            this.activity = activity;
        }

        @Override protected void onPreExecute(){
            activity.onTaskStarted();
        }

        @Override
        protected GameState doInBackground(Void... voids) {

            GameState gameState;
            try{
                if (refreshOnly){
                    gameState = gameManager.getGameState(username, turnIndex);
                }else{
                    gameState = gameManager.submitTurnStateDecision(username, decision, turnIndex);
                }
            }catch (Exception ex){
                gameState = null;
                error = ex;
            }

            // When replay recording is on, appendTurnStates is also called with null after a failed
            // request.
            if (AppSettings.getInstance().isRecordGameReplays()) {
                ReplayFile.appendTurnStates(gameState);
            }

            return gameState;
        }

        @Override protected void onCancelled(){
        }

        @Override protected void onPostExecute(GameState result){
            if (activity != null){
                activity.onGameStateLoaded(result, error);
            }
        }
    }

}
