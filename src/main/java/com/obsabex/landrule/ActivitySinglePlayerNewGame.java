package com.obsabex.landrule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.obsabex.landrule.services.ServiceUpdateLocalStats;
import com.obsabex.landrule.store.ActivityStoreNew2;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.User;

import adapters.ColorSpinnerAdapter;
import adapters.GameRoomUserAdapter;
import adapters.MapNameAdapter;
import adapters.TeamNumberAdapter;

import app.billing.BillingManager;
import app.billing.DebugLog;
import app.store.StoreCatalog;
import app.db.games.GameStatesClientTable;
import json.JsonArray;
import json.JsonObject;
import app.db.chat.GameStateTable;
import app.db.chat.SinglePlayerServer;
import merge.MergeAdapter;
import app.multiplayer.GameStats2;
import app.map.ColorPalette;
import app.map.ErrorToast;
import app.map.Logger;
import app.map.MapDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class ActivitySinglePlayerNewGame extends ActivityBase
{
	// Views.
	private Spinner mapSpinner;
	private Spinner numPlayersSpinner;
	private Spinner aiCountSpinner;
	private Spinner difficultySpinner;
	private MergeAdapter listAdapter;
	private GameRoomUserAdapter playerAdapter;
	private Button startButton;
	
	// models and game setup state
	private GameSetupState gameState;

    /**
     * This spinner listener listens to changes to player counts.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            applyPlayerCounts();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
	 * Click listener for player color setup items.
	 */
	private AdapterView.OnItemClickListener colorClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
			Object item = arg0.getItemAtPosition(index);
			if (item == null) return;
			if (!(item instanceof GameRoom.UserGameRoomDetail)) return;
			// AdapterView provides indicies that take into account list header views, so subtract before using that index to
			// lookup model objects later.
			gameState.setSelectedIndex(index - 1);
			showDialog(DIALOG_PICK_COLOR);
		}
	};

	/**
	 * Set up all views for this activity.
	 */
	private void setUpViews() {
		setTitle(getString(R.string.activity_new_game_title));

        SharedPreferences prefs = getSharedPreferences("ActivityNewGameSinglePlayer", MODE_PRIVATE);
		
		// Static views.
		View staticControlsView = LayoutInflater.from(this).inflate(R.layout.widget_single_player_new_game_static_controls, null);
		// The "Map" dropdown list.
		MapNameAdapter mapAdapter = new MapNameAdapter(this, true);
		mapSpinner = (Spinner)staticControlsView.findViewById(R.id.activity_new_game_spinnerMapName);
		mapSpinner.setAdapter(mapAdapter);
        MapNameAdapter.selectMap(mapSpinner, mapAdapter, prefs.getString("lastGameSetupMapName", "earth"));
		// The "Players" dropdown list.
		TeamNumberAdapter numPlayersAdapter = new TeamNumberAdapter(this, buildNumberOptions());
		numPlayersSpinner = (Spinner)staticControlsView.findViewById(R.id.activity_new_game_spinnerNumPlayers);
		numPlayersSpinner.setAdapter(numPlayersAdapter);
		// Spinner positions map one-to-one to counts because buildNumberOptions lists "0".."10" in
		// order, so position n means n players.
		numPlayersSpinner.setSelection(gameState.getSetup().getHumanCount());
		numPlayersSpinner.setOnItemSelectedListener(spinnerListener);
		// The "Computer Players" dropdown list.
		TeamNumberAdapter aiCountAdapter = new TeamNumberAdapter(this, buildNumberOptions());
		aiCountSpinner = (Spinner) staticControlsView.findViewById(R.id.activity_new_game_spinnerNumPlayersAi);
		aiCountSpinner.setAdapter(aiCountAdapter);
		aiCountSpinner.setSelection(gameState.getSetup().getAiCount());
		aiCountSpinner.setOnItemSelectedListener(spinnerListener);
        // the difficulty options.
        TeamNumberAdapter difficultyAdapter = new TeamNumberAdapter(this, getResources().getStringArray(R.array.ai_difficulty));
        difficultySpinner = (Spinner)staticControlsView.findViewById(R.id.activity_new_game_spinnerAiDifficulty);
        difficultySpinner.setAdapter(difficultyAdapter);
        difficultySpinner.setSelection(difficultyToSpinnerPosition(prefs.getInt("aiDifficulty", 0)));

		// Adapter view that holds player color definitions.
		playerAdapter = new GameRoomUserAdapter(this, true);
		
		// Now set up main list adapter (responsible for the list area as a whole).
		listAdapter = new MergeAdapter();
		listAdapter.addView(staticControlsView);
		listAdapter.addAdapter(playerAdapter);
		ListView mainListView = (ListView)findViewById(R.id.activity_new_game_listview);
		mainListView.setAdapter(listAdapter);
		mainListView.setOnItemClickListener(colorClickListener);
		
		// Start game button.
		startButton = (Button)(findViewById(R.id.activity_new_game_btnStartGame));
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startGame();
			}
		});

        // Called down here so that we override everything above when views are loading or have locked status for whatever reason.
        applyPlayerCounts();
		updateControlsEnabled();
		updateLoadingState();
	}
	
	/**
	 * Apply the changes from numPlayers and numAIs into the data set.
	 */
	private void applyPlayerCounts() {
		// Positions equal counts here for the same reason; a count above 10 restored from saved
		// JSON would not fit these spinners.
		int humanCount = numPlayersSpinner.getSelectedItemPosition();
		int aiCount = aiCountSpinner.getSelectedItemPosition();
		gameState.getSetup().resize(humanCount, aiCount);
		playerAdapter.setRoom(gameState.getSetup().toGameRoom());
		playerAdapter.notifyDataSetChanged();
	}
	
	private void updateControlsEnabled() {
		boolean enabled = !gameState.isLoading();
		mapSpinner.setEnabled(enabled);
		numPlayersSpinner.setEnabled(enabled);
		aiCountSpinner.setEnabled(enabled);
		difficultySpinner.setEnabled(enabled);
		startButton.setEnabled(enabled);
		findViewById(R.id.activity_new_game_listview).setEnabled(enabled);
	}

	private void updateLoadingState() {
		setProgressVisible(gameState.isLoading());		
	}
	
	/**
	 * Options "0" through "10"; index i holds String.valueOf(i), which keeps spinner position and
	 * parsed value identical.
	 */
	private String[] buildNumberOptions() {
		String[] array = new String[11];
		for (int i = 0; i <= 10; i++) {
			array[i] = String.valueOf(i);
		}
		return array;
	}

    /**
     * Maps spinner position to stored difficulty; positions outside 0..2 fall back to 0.
     */
    private int spinnerPositionToDifficulty(int position) {
        if (position == 0)
            return 0;
        else if (position == 1)
            return 1;
        else if (position == 2)
            return 2;
        else
            return 0;
    }
	/**
	 * Inverse of spinnerPositionToDifficulty; an unknown stored value selects position 0.
	 */
	private int difficultyToSpinnerPosition(int difficulty) {
		if (difficulty == 0)
			return 0;
		else if (difficulty == 2)
			return 2;
		else if (difficulty == 1)
			return 1;
		else
			return 0;
	}
	
	private void startGame() {
		// Call out to the game server client on another thread to create a new game and wait for its server game
		// ID.

        String selectedMapName = (String)mapSpinner.getSelectedItem();
        String mapName = selectedMapName;

		String numHumanString = (String)numPlayersSpinner.getSelectedItem();
		String numComputerString = (String)aiCountSpinner.getSelectedItem();
		int numHumans = Integer.parseInt(numHumanString);
		int numComputers = Integer.parseInt(numComputerString);
        int aiDifficulty = spinnerPositionToDifficulty(difficultySpinner.getSelectedItemPosition());
        boolean shuffle = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("singleplayer_shuffle_players", true);

		// -----------------------------------------------------------------------------------------------------
		// Sanity check.
		// Your enemies list is smaller than 2 players!  That's not enough.

		if (numHumans + numComputers < 2) {
			Toast.makeText(this, getString(R.string.activity_new_game_not_enough_players), Toast.LENGTH_LONG).show();
			return;
		}

        // If they chose the "random pick" map, do that now and pick a random map for them.
        if ("random pick".equals(selectedMapName)) {
            Set<String> ownedSetOfSkuIds = BillingManager.getInstance().getOwnedSkus();
            ArrayList<String> listOfMapNames = new ArrayList<String>();
            listOfMapNames.addAll(ownedSetOfSkuIds);
            // Add in the maps listed by the catalog.
            for (String freeMapName : StoreCatalog.paidMapSkus) {
                listOfMapNames.add(freeMapName);
            }
            // Pick a random map from the list.
            int randomElement = new Random().nextInt(listOfMapNames.size());
            mapName = StoreCatalog.createItem(this, listOfMapNames.get(randomElement)).getId();
        }

        // Checked after the random pick so the chosen map, not the "random pick" entry, must be
        // owned.
        if (!BillingManager.getInstance().hasEntitlement(mapName)) {
            DebugLog.getInstance().log("spg-ng", "No sku: [" + mapName + "], [" + StoreCatalog.skuForId(mapName) + "]");
            trackEvent("map-lkd", mapName, "single-player", 0);
            // If there is no entitlement for the map, show a dialog and then eventually transfer them the store.
            showDialog(DIALOG_MAP_LOCKED);
            return;
        }

        // Save user setup for later.
        // NOTE: There is not really a reason to listen to failures on this, they aren't important.  Just move on.
        SharedPreferences prefs = getSharedPreferences("ActivityNewGameSinglePlayer", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the spinner choice, not the resolved map, so "random pick" stays selected next
        // time.
        editor.putString("lastGameSetupMapName", selectedMapName);
        editor.putString("lastGameSetupPlayers", gameState.getSetup().toJson());
        editor.putInt("aiDifficulty", aiDifficulty);
        // commit() writes synchronously; the result is ignored on purpose.
        editor.commit();

		// Passes the live PlayerSetup lists, not copies, into the background task.
		gameState.startGame(this, mapName, gameState.getSetup().getHumanNames(), gameState.getSetup().getHumanColors(),
                gameState.getSetup().getAiNames(), gameState.getSetup().getAiColors(), aiDifficulty, shuffle);
        // Local stats are kept only for games with exactly one human; pass-and-play and AI-only
        // games are skipped.
        if (numHumans == 1) {
            // If we are playing normal single-player game, then launch a service to keep track of it.
            ServiceUpdateLocalStats.launchServiceIncrementGameStarted(this, mapName, GameStats2.getTimeoutForDifficulty(aiDifficulty), numHumans + numComputers);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_player_new_game);

		// Try to recover state values.
		// Currently selected map.
		Object obj = getLastNonConfigurationInstance();
		// A retained GameSetupState exists only after a configuration change; otherwise rebuild
		// from the saved JSON, which falls back to one human and one AI if it is empty or
		// unreadable.
		if (obj == null || !(obj instanceof GameSetupState)) {
			gameState = new GameSetupState();
            // Get the saved players last played from last time.
            SharedPreferences prefs = getSharedPreferences("ActivityNewGameSinglePlayer", MODE_PRIVATE);
            gameState.setSetup(new PlayerSetup(prefs.getString("lastGameSetupPlayers", "")));
		} else {
			gameState = (GameSetupState)obj;
			// Reattach the surviving state (and any running StartGameTask) to this new instance so
			// its result lands on a live activity.
			gameState.attachActivity(this);
		}


        BillingManager.init(this);
        BillingManager.getInstance().reconnect();

		setUpViews();
	}
	
	// - DIALOGS --------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static final int DIALOG_PICK_COLOR = 500;
	private static final int DIALOG_MAP_LOCKED = 501;
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder builder = null;
		switch (id) {
			case DIALOG_MAP_LOCKED: {
				builder = new AlertDialog.Builder(this) 
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.map_is_locked))
                    .setPositiveButton(getString(R.string.go_to_store), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(ActivitySinglePlayerNewGame.this, ActivityStoreNew2.class);
                            // Uses the spinner's current map for the store SKU; for "random pick"
                            // this is the placeholder name, not the randomly chosen map.
                            String mapName = (String)mapSpinner.getSelectedItem();
                            String sku = StoreCatalog.skuForId(mapName);
                            intent.putExtra(ActivityStoreNew2.HILITE_SKU_EXTRA, sku);
                            intent.putExtra(ActivityStoreNew2.AUTO_CLOSE_ON_PURCHASE_EXTRA, true);
                            startActivity(intent);
                            // removeDialog drops the cached dialog so it is rebuilt fresh next
                            // time.
                            removeDialog(DIALOG_MAP_LOCKED);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            removeDialog(DIALOG_MAP_LOCKED);
                        }
                    });
                return builder.create();
			}
			case DIALOG_PICK_COLOR: {
				// Assemble dialog for choosing player's color.
				final ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(this,
				        ColorPalette.getUnusedColorNames(gameState.getSetup().getColorList()),
						ColorPalette.getUnusedColors(gameState.getSetup().getColorList()));
				builder = new AlertDialog.Builder(this)
				.setTitle("Pick A New Color")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int colorIndex) {
                        // Change the player name or AI name.
                        gameState.getSetup().setColor(gameState.getSelectedIndex(), adapter.getColor(colorIndex));
                        playerAdapter.setRoom(gameState.getSetup().toGameRoom());
                        playerAdapter.notifyDataSetChanged();
                        // The dialog is removed, not dismissed, so the unused-color list is
                        // rebuilt on the next open.
                        removeDialog(DIALOG_PICK_COLOR);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_PICK_COLOR);
					}
				});
				return builder.create();
			}
			default: return null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detach before handing state across the configuration change so the running StartGameTask
		// does not keep touching the old activity; onCreate reattaches the new instance.
		gameState.attachActivity(null);
		return gameState;
	}

    /**
     * Handles asynchronously creating a new game.
     */
    private static class StartGameTask extends AsyncTask<Void, Void, String>
    {
        private ActivitySinglePlayerNewGame activity;
        private String mapName;
        private List humanNames, humanColors;
        private List aiNames, aiColors;
        private int difficulty;
        private boolean shuffle;
        private Exception error;

        public StartGameTask(ActivitySinglePlayerNewGame activity, String mapName, List humanNames, List humanColors,
                             List aiNames, List aiColors, int difficulty, boolean shuffle) {
            super();
            this.activity = activity;
            this.mapName = mapName;
            this.humanNames = humanNames;
            this.humanColors = humanColors;
            this.aiNames = aiNames;
            this.aiColors = aiColors;
            this.difficulty = difficulty;
            this.shuffle = shuffle;
        }

        private void logGameStart() {
            String mapName = this.mapName;
            int numHumans = humanNames.size();
            int numAis = aiNames.size();
            activity.trackEvent("game-singleplayer",
                    "start",
                    "mapname=" + mapName +
                            ",num-players-human=" + numHumans +
                            ",num-players-ai=" + numAis, 0);
            activity.trackEvent("game-singleplayer-type",
                    numHumans > 1 ? "pass-and-play" : numHumans > 0 ? "single-player-normal" : "ai-only",
                    "humans-" + humanNames.size(), 0);
            activity.trackEvent("game-singleplayer-map", "" + mapName, "", 0);
        }

        private String createGame(Context context, String mapName, List humanNames, List humanColors,
                                  List aiNames, List aiColors, int difficulty, boolean shuffle) throws Exception
        {
            // Destroy caches.
            GameStatesClientTable clientTable = new GameStatesClientTable(context);
            // Clears cached client game rows of type 0 and all game state before hosting, so only
            // the new local game remains.
            clientTable.deleteByType(0);
            clientTable.close();
            GameStateTable table = new GameStateTable(context);
            table.clear();
            table.close();
            // Starts a single player local game.
            SinglePlayerServer server = new SinglePlayerServer(context);
            server.hostGame(context, mapName, humanNames, humanColors, aiNames, aiColors, difficulty, shuffle);
            String gameKey = server.getGameId();
            server.close();
            // Register the new game key with the table.  Set the create time to now.
            clientTable = new GameStatesClientTable(context);
            // Records the new key with creation time now; the empty string, "(none)" and 0 are
            // fixed placeholder column values.
            clientTable.insertGame(gameKey, "", mapName, "(none)", 0, System.currentTimeMillis());
            clientTable.close();
            return gameKey;
        }

        /**
         * Renders the map asset and creates the new game.
         * @param unused Required by API.
         * @return the new game's key, or null if the game could not be created.
         */
        @Override
        protected String doInBackground(Void... unused) {
            // Try to render the map graphic.  If this fails, it will probably still work out.
            try {
                MapDownloader.updateMapCache(activity, mapName);
            } catch (Exception e) {
                // Ignore this, it can still work out.
                Logger.error("ActivityNewGameSinglePlayer", "Error rendering map asset for " + mapName, e);
                error = e;
            }
            // Try to create a new game.
            String gameKey = null;
            try {
                gameKey = createGame(activity, mapName, humanNames, humanColors, aiNames, aiColors, difficulty, shuffle);
            } catch (Exception e) {
                Logger.error("ActivityNewGameSinglePlayer", "Error starting new game.", e);
                // A creation failure overwrites any earlier map error, so the toast shows the
                // failure that mattered.
                error = e;
                return null;
            }
            return gameKey;
        }

        /**
         * Show the board and hide the loading panel.
         * @param gameKey null if there was an error, otherwise the new game's ID key.
         */
        protected void showResult(String gameKey) {
            // If the activity has gotten null while we've been gone, bail.
            if (activity == null) return;
            // Reset loading state.
            activity.gameState.setLoading(false);
            activity.setProgressVisible(false);
            // Start the new single player ActivityGameBoard.
            if (gameKey != null) {
                // Track game launches on the activity itself.
                logGameStart();
                Intent newGameIntent = new Intent(activity, ActivityGameBoardSinglePlayer.class);
                newGameIntent.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_KEY", gameKey);
                newGameIntent.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_MAP_NAME", mapName);
                activity.startActivity(newGameIntent);
                // No sense returning to the new game setup screen, kill it.
                activity.finish();
            } else {
                // Re-enable all the controls so that the user can try another game.
                activity.updateControlsEnabled();
                ErrorToast.showError(activity, error);
            }
        }

        public void attachActivity(ActivitySinglePlayerNewGame activity) {
            this.activity = activity;
        }

        @Override
        protected void onCancelled() {
            if (activity != null)
                activity.setProgressVisible(false);
        }

        /**
         * Runs on the UI thread after doInBackground; showResult bails when the task has been
         * detached (activity null) during a configuration change, so the result is dropped rather
         * than delivered to a dead activity.
         */
        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs before the work starts; loading is already true, so controls become disabled
            // here.
            activity.setProgressVisible(true);
            activity.updateControlsEnabled();
        }
    }

    /**
     * Holds the starting number of players and their colors.
     */
    private static class PlayerSetup
    {
        private List humanNames = new ArrayList();
        private List humanColors = new ArrayList();
        private List aiNames = new ArrayList();
        private List aiColors = new ArrayList();

        /**
         * Builds a room keyed by team id: humans get ids 0..h-1, AIs follow, e.g. 2 humans and 1
         * AI give ids 0, 1, 2.
         */
        public GameRoom toGameRoom()
        {
            // Translate into GameRoom.
            GameRoom gameRoom = new GameRoom();
            gameRoom.setHost("");
            gameRoom.setUserDetails(new TreeMap());
            int teamId = 0;
            for (int i = 0; i < humanNames.size(); i++) {
                gameRoom.getUserDetails().put(teamId, new GameRoom.UserGameRoomDetail(new User(), (String)humanNames.get(i),
                        (Integer)humanColors.get(i), teamId, false, teamId, true));
                teamId++;
            }
            for (int i = 0; i < aiColors.size(); i++) {
                gameRoom.getUserDetails().put(teamId, new GameRoom.UserGameRoomDetail(new User(), (String)aiNames.get(i),
                        (Integer)aiColors.get(i), teamId, true, teamId, true));
                teamId++;
            }
            gameRoom.setNumPlayers(gameRoom.getUserDetails().size());
            return gameRoom;
        }
        
        /**
         * Get a list of integers that represent the used colors.
         */
        public List getColorList() {
            // Same order as toGameRoom and setColor indices: humans first, then AIs.
            List returnList = new ArrayList();
            // Add humans first.
            for (int i = 0; i < humanNames.size(); i++) {
                returnList.add(humanColors.get(i));
            }
            // Add computers next.
            for (int i = 0; i < aiNames.size(); i++) {
                returnList.add(aiColors.get(i));
            }
            return returnList;
        }

        public int getAiCount()
        {
            return aiNames.size();
        }

        public int getHumanCount()
        {
            return humanNames.size();
        }

        public List getAiColors() {
            return aiColors;
        }

        public List getHumanColors() {
            return humanColors;
        }

        public List getAiNames() {
            return aiNames;
        }

        public List getHumanNames() {
            return humanNames;
        }

        /**
         * Returns null on failure; that null is then stored in preferences and later parsed into
         * the recovery defaults.
         */
        public String toJson() {
            try {
                JsonArray humanArray = new JsonArray();
                for (int i = 0; i < humanNames.size(); i++) {
                    JsonObject humanObj = new JsonObject();
                    humanObj.put("name", humanNames.get(i));
                    humanObj.put("color", humanColors.get(i));
                    humanArray.put(humanObj);
                }
                JsonArray aiArray = new JsonArray();
                for (int i = 0; i < aiNames.size(); i++) {
                    JsonObject aiObj = new JsonObject();
                    aiObj.put("name", aiNames.get(i));
                    aiObj.put("color", aiColors.get(i));
                    aiArray.put(aiObj);
                }

                JsonObject jsonObj = new JsonObject();
                jsonObj.put("humans", humanArray);
                jsonObj.put("ais", aiArray);

                return jsonObj.toString();
            } catch (Exception e) {
                Logger.error("ActivityNewGameSinglePlayer", "Error making json string of user setup.", e);
                return null;
            }
        }

        /**
         * Resize the internal lists. Colors added are unused ones.
         * @param numHumans Ths new length of the human lists.
         * @param numAis The new length of the AI lists.
         */
        public void resize(int numHumans, int numAis) {

            // First, remove any excess players.
            for (int i = humanNames.size() - 1; i >= numHumans; i--) {
                humanNames.remove(i);
                humanColors.remove(i);
            }
            for (int i = aiNames.size() - 1; i >= numAis; i--) {
                aiNames.remove(i);
                aiColors.remove(i);
            }

            // Now add in new players.
            List takenColors = getColorList();
            for (int i = humanNames.size(); i < numHumans; i++) {
                int newColor = ColorPalette.getFirstUnusedColor(takenColors);
                takenColors.add(newColor);
                // Default names come from the color, e.g. a player given color X is named
                // "Player-" plus X's name.
                humanNames.add("Player-" + ColorPalette.getColorName(newColor));
                humanColors.add(newColor);
            }
            for (int i = aiNames.size(); i < numAis; i++) {
                int newColor = ColorPalette.getFirstUnusedColor(takenColors);
                takenColors.add(newColor);
                aiNames.add("AI-" + ColorPalette.getColorName(newColor));
                aiColors.add(newColor);
            }
        }

        /**
         * Set a new color for a player or AI.  Name changes to reflect color change.
         * @param index The index of the player being changed.  The index follows the same indexing scheme as the GameRoom.UserGameRoomDetail objects,
         *  where humans are placed before AIs.  The index of the first AI is equal to the get getHumanCount().
         * @param color The new color value.
         */
        public void setColor(int index, int color) {
            // Index below humanCount selects a human; otherwise index minus humanCount selects an
            // AI. An out-of-range index changes nothing.
            for (int i = 0; i < humanNames.size(); i++) {
                if (i == index) {
                    // The name follows the color so default names stay in step with colors.
                    humanNames.set(i, "Player-" + ColorPalette.getColorName(color));
                    humanColors.set(i, color);
                    return;
                }
            }
            for (int i = 0; i < aiNames.size(); i++) {
                if (humanNames.size() + i == index) {
                    aiNames.set(i, "AI-" + ColorPalette.getColorName(color));
                    aiColors.set(i, color);
                    return;
                }
            }
        }

        public PlayerSetup(String text) {
            // Try to parse the settings.
            try {
                // Any parse error, including the empty default string, falls into the catch and
                // yields one human and one AI.
                JsonObject jsonObj = new JsonObject(text);
                JsonArray humans = jsonObj.getJsonArray("humans");
                for (int i = 0; i < humans.length(); i++) {
                    humanNames.add(humans.getJsonObject(i).getString("name"));
                    humanColors.add(humans.getJsonObject(i).getInt("color"));
                }
                JsonArray ais = jsonObj.getJsonArray("ais");
                for (int i = 0; i < ais.length(); i++) {
                    aiNames.add(ais.getJsonObject(i).getString("name"));
                    aiColors.add(ais.getJsonObject(i).getInt("color"));
                }
            } catch (Exception e) {
                Logger.error("ActivityNewGameSinglePlayer", "Error deserializing last player setup.", e);
                // Add recovery values.
                humanNames.add("Player-" + ColorPalette.colorNames[0]);
                humanColors.add(ColorPalette.colorValues[0]);
                aiNames.add("AI-" + ColorPalette.colorNames[3]);
                aiColors.add(ColorPalette.colorValues[3]);
            }
        }
    }

    /**
     * Holds state data for the new game setup activity. This is the data that can hang around in memory
     * after an orientation change.
     */
    private static class GameSetupState
    {
        private boolean loading = false;
        private int selectedIndex;
        private PlayerSetup setup;
        private StartGameTask startTask;

        public boolean isLoading() {
            return loading;
        }

        public PlayerSetup getSetup() {
            return setup;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void attachActivity(ActivitySinglePlayerNewGame activity) {
            if (startTask != null) {
                startTask.attachActivity(activity);
            }
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public void setSetup(PlayerSetup setup) {
            this.setup = setup;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public void startGame(ActivitySinglePlayerNewGame activity, String mapName, List humanNames, List humanColors,
                              List aiNames, List aiColors, int difficulty, boolean shuffle)
        {
            // Launch the new thread to generate the map bitmap and create a new game.
            loading = true;
            startTask = new StartGameTask(activity, mapName, humanNames, humanColors, aiNames, aiColors, difficulty, shuffle);
            // Runs once per task object; a new task is made for each start.
            startTask.execute(new Void[]{});
        }
    }

}
