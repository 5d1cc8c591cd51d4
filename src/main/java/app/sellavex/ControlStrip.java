/*
 * Turns the current turn state from the game model into what a five-button control strip shows:
 * the status line, the button labels, which buttons are enabled and which click listener each
 * button carries. updateState picks one update method by the turn state's class, and each method
 * first resets or hides buttons and then fills only the slots it needs. The buttonValues array
 * runs parallel to the buttons, and listeners read from it at click time. PinState keeps a chosen
 * placement amount across repeated placement updates. Clicks go to the ControlStripListener, so
 * setCallbacks must be called before any listener fires.
 */
package app.sellavex;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttack;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;

import app.map.GameRoomText;

/**
 * Handles the game board bottom control strip gui and events, and drawing of the bar over
 * the main board.
 */
public class ControlStrip {
	
	/**
	 * Used for resource strings, colors and toasts.
	 */
	private Context context;
    /**
     * The five strip buttons, indexed 0 to 4 in constructor order. Each update method addresses
     * them only by these indexes.
     */
    private TextView[] buttons;
    /**
     * Holds the number shown on each button, indexed like buttons. It is -1 for reset, "all" and
     * "done" buttons. valueButtonListener and getPinnedValue read it when a click or query
     * happens, not when the button is set up.
     */
    private int[] buttonValues;
    /**
     * Keeps the placement-button selection between updates.
     */
    private PinState pinState;
    /**
     * Holds the enabled flag of each button, captured by setButtonsLocked(true) and applied again
     * by setButtonsLocked(false).
     */
    private boolean[] savedEnabled;
    /**
     * When true, attack and move place "done" at index 0 and shift their value buttons right by
     * one. Otherwise "done" sits at index 4.
     */
    private boolean controlsReversed;
    private TextView statusText;
    /**
     * Hidden when the game is over.
     */
    private TextView timeText;
    /**
     * On game over it gets the stats click listener, so clicking anywhere on it reports
     * onStatsClicked.
     */
    private View container;
    /**
     * Shown, together with extraText, only by the game-over update.
     */
    private View extraView;
    private TextView extraText;

    /**
     * Null until setCallbacks is called. Every listener below calls it directly.
     */
    private ControlStripListener callbacks;

    /**
     * Interface delegate of user control strip button click callbacks.
     */
    public interface ControlStripListener {

        /**
         * Invoked when a button with a numeric value is clicked, for example 1 2 or 3.
         * 
         * @param value
         *            the numeric value of the button clicked
         */
        public void onValueClicked(int value);

        /**
         * Invoked when yes/no buttons are clicked.
         * 
         * @param yes
         *            true if yes was clicked, false if no was clicked
         */
        public void onYesNoClicked(boolean yes);

        /**
         * Invoked when the All button is clicked.
         */
        public void onAllClicked();

        /**
         * Invoked when the strip is clicked after the game is over, to show game stats.
         */
        public void onStatsClicked();

        /**
         * Invoked when the done button is clicked.
         */
        public void onDoneClicked();
    }

    /**
     * Remembers which pinnable placement button is selected and the type of the turn state that
     * last applied it. Repeated updates of the same type can then keep the user's choice, while a
     * new kind of turn starts again from the first button.
     */
    private class PinState {
        private int pinnedIndex = -1;
        private String lastTurnType = null;

        public PinState() {
        }

        /**
         * Takes a current turn state and index of pinnable button and pins to that
         * index, or moves it to a different index based on the index
         * passed in and/or the turn type.
         * 
         * @param state
         * @param selectedIndex
         */
        public void applyState(TurnState state, int selectedIndex) {
            // selectedIndex is the highest enabled placement button. Example: with the same turn
            // type and button 3 pinned, an update with selectedIndex 2 (units fell from 30 to 15)
            // moves the pin to 2. With button 1 pinned and selectedIndex 3, the pin stays at 1.
            // With a different type, the pin goes to 0 whatever selectedIndex is.
            if (selectedIndex > -1) {
                if (isSameTurnType(state)) {
                    // If the last turn type was the same type, we only select the
                    // new button if the new button is smaller than the last one.
                    if (pinnedIndex > selectedIndex)
                        pinnedIndex = selectedIndex;
                } else {
                    // Different states, pin the first button
                    pinnedIndex = 0;
                }
                // Runs only when there is a selectable button. If pinnedIndex was -1 and the type
                // is unchanged, it stays -1 here and no button is highlighted.
                highlightPinnedButton(pinnedIndex);
            } else {
                // With no pin, getPinnedValue throws until a later call pins again.
                pinnedIndex = -1;
            }
            // Recorded in both branches so that the next call can compare turn types.
            lastTurnType = state.getType();
        }

        /**
         * Returns the index of the pinned button.
         * 
         * @return the index of the pinned button
         */
        public int getPinnedIndex() {
            return pinnedIndex;
        }

        /**
         * Returns true if the passed in turn states type is the same as the last
         * used state, false otherwise.
         * 
         * @param state
         *            the turn state
         * @return true if the passed in turn states type is the same as the last
         *         used state, false otherwise
         */
        public boolean isSameTurnType(TurnState state) {
            // A null last type, which is the initial value or the value after clearTurnType,
            // always counts as different. The next applyState then pins button 0.
            if (lastTurnType != null) {
                return state.getType().equals(lastTurnType);
            }
            return false;
        }

        /**
         * Clears the last turn type so that the next call isSameTurnType will
         * return false.
         */
        public void clearTurnType() {
            // Every update method except the two placement ones calls this. Because of that, the
            // first placement update after any other kind of turn pins the first button.
            lastTurnType = null;
        }

        /**
         * Sets the currently pinned button.
         * 
         * @param index
         */
        public void setPinnedIndex(int index) {
            // Called from pinButtonListener with an index found in buttons, so it stays within 0
            // to 4.
            pinnedIndex = index;
        }
    }

    /**
     * Wires the views passed in. No listeners are set here, so buttons stay inert until the first
     * updateState.
     */
    public ControlStrip(Context context, View container, TextView statusText,
                        TextView timeText, TextView button0, TextView button1, TextView button2,
                        TextView button3, TextView button4, View extraView, TextView extraText,
                        boolean controlsReversed) {
        this.context = context;
        this.container = container;
        this.statusText = statusText;
        this.timeText = timeText;
        // A fixed length of five, which showButtons and the update methods assume.
        buttons = new TextView[5];
        buttons[0] = button0;
        buttons[1] = button1;
        buttons[2] = button2;
        buttons[3] = button3;
        buttons[4] = button4;
        // Values start at 0 rather than -1. getPinnedValue can't read them before a pin exists,
        // because pinnedIndex starts at -1.
        buttonValues = new int[] {0, 0, 0, 0, 0};
        pinState = new PinState();
        // This array is only meaningful after setButtonsLocked(true) has filled it. Until then,
        // restoring from it would disable every button.
        savedEnabled = new boolean[] {false, false, false, false, false};
        this.controlsReversed = controlsReversed;
        this.extraView = extraView;
        this.extraText = extraText;
    }

    /**
     * Applies one visibility to all five buttons, unlike showButtons, which splits them into shown
     * and gone.
     */
    private void setButtonsVisibility(int visibility) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setVisibility(visibility);
        }
    }

    private void setStatusText(String text) {
        statusText.setText(text);
    }

    /**
     * Shows the first shown buttons and sets the rest to GONE so they take no space. Example:
     * showButtons(2) shows indexes 0 and 1 and removes 2 to 4. showButtons(0) hides all five.
     */
    private void showButtons(int shown) {
        for (int i = 0; i < 5; i++) {
            if (i < shown)
                buttons[i].setVisibility(View.VISIBLE);
            else
                buttons[i].setVisibility(View.GONE);
        }
    }

    /**
     * Replaces all instances of " x27 " with "'".
     * @param name the name to process
     * @return the processed string
     */
    private static final String replaceApostropheCode(String name) {
        // A null or empty name is returned as is. replaceAll reads its first argument as a regular
        // expression, and this pattern contains no metacharacters, so it matches literally.
        if (!TextUtils.isEmpty(name))
            return name.replaceAll(" x27 ", "'");
        return name;
    }

    /**
     * When this user is the non-AI player whose turn it is, all five buttons are reset first so no
     * listener from an earlier state survives. The strip then shows either the result of a
     * finished roll or the current stage of choosing. Other users see status text only.
     */
    private void updateAttackState(TurnStateAttack state, String username, SellaVex board) {
        if (state.getTurnStateForTargetUsernameAndNotAi(username)) {
            showButtons(5);
            resetButton(0);
            resetButton(1);
            resetButton(2);
            resetButton(3);
            resetButton(4);
            // A complete result takes priority over the from/to decision, so the decision's
            // territories only feed the victory text.
            if (state.getResult() != null && state.getResult().getComplete()) {
                if (state.getResult().getCapturedTerritory()) {
                    setStatusText("Victory! " + state.getDecision().getTerritoryTo()
                                  + " captured!");
                    // The toast uses the raw wiped-out name here, while the branch for other
                    // viewers runs it through GameRoomText.getDisplayName.
                    if (state.getResult().getWipedOutPlayer())
                        Toast.makeText(context, 
                                context.getResources().getString(R.string.activity_game_player_eliminated,
                                        state.getResult().getWipedOutPlayerName()), Toast.LENGTH_SHORT).show();
                } else
                    setStatusText("Attack failed!");
            } else {
                // This says attack from -> to
                if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom())
                    && !TextUtils.isEmpty(state.getDecision().getTerritoryTo())) {
                    // The apostrophe-replaced names are used only for display. The board lookup
                    // and the unit count below still use the raw decision names.
                    final String territoryFrom = replaceApostropheCode(state.getDecision().getTerritoryFrom());
                    final String territoryTo = replaceApostropheCode(state.getDecision().getTerritoryTo());
                    String territoryToDisplay = territoryTo;
                    // Looks up the target by its raw name to decide whether to add the fortress
                    // marker.
                    if (board.getTerritory(state.getDecision().getTerritoryTo()).isFortress())
                        territoryToDisplay += " (F)";
                    setStatusText("Attack, " + territoryFrom + " vs "
                                  + territoryToDisplay);
                    // The number of units on the source territory decides how many dice buttons
                    // appear. Fewer than 3 units offers only 1. Exactly 3 offers 1 and 2. Four or
                    // more offers 1, 2, 3 and "all". Example: with 5 units and normal order, the
                    // strip shows 1, 2, 3 and "all" at indexes 0 to 3 and "done" at 4. When
                    // reversed, "done" is at 0 and the others are at 1 to 4.
                    int from = state.getTerritoryStates()
                                .getNumUnitsAtTerritory(board, state.getDecision()
                                        .getTerritoryFrom());
                    if (from < 3) {
                        // 1
                        setValueButton(controlsReversed ? 1 : 0, 1, true);
                    } else if (from < 4) {
                        // 1 2
                        setValueButton(controlsReversed ? 1 : 0, 1, true);
                        setValueButton(controlsReversed ? 2 : 1, 2, true);
                    } else {
                        // 1 2 3 all
                        setValueButton(controlsReversed ? 1 : 0, 1, true);
                        setValueButton(controlsReversed ? 2 : 1, 2, true);
                        setValueButton(controlsReversed ? 3 : 2, 3, true);
                        setAllButton(controlsReversed ? 4 : 3);
                    }
                    // Slots not filled above keep the "-" label and disabled state from
                    // resetButton.
                    setDoneButton(controlsReversed ? 0 : 4);
                } else if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom())) {
                    // This says what country to attack from
                    setStatusText("Attack, " + replaceApostropheCode(state.getDecision().getTerritoryFrom())
                                  + " vs ?");
                    // Only the source has been chosen, so the only action on offer is finishing
                    // the attack phase.
                    setDoneButton(controlsReversed ? 0 : 4);
                } else {
                    // This says to attack
                    setStatusText("Your turn, attack!");
                    // Nothing has been chosen yet, and "done" is still offered so the phase can be
                    // ended.
                    setDoneButton(controlsReversed ? 0 : 4);
                }
            }
        } else {
            // Watchers get no buttons at all, only status text.
            clearButtons();
            // Treats the first username in the state as the player whose turn it is.
            String attackerName = GameRoomText.getDisplayName(state, state.getUsernames().get(0));
            // This says who is attacking whom
            if (state.getMeta().getOkToDrawResult() && state.getResult() != null
                && state.getResult().getComplete()) {
                // Reached only when the state's meta allows drawing the result and the result is
                // complete. An elimination shows a toast and blanks the status. Otherwise the
                // status says whether the territory was captured.
                if (state.getResult().getWipedOutPlayer()) {
                    // The user-state lookup runs only when the eliminated name equals this
                    // username. It assumes that user has an entry in getUserStates.
                    if (state.getResult().getWipedOutPlayerName().equals(username)
                        && !state.getUserStates().get(username).getAi()) {
                        Toast.makeText(context, 
                                context.getResources().getString(
                                        R.string.activity_game_player_eliminated_you), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, 
                                context.getResources().getString(
                                		R.string.activity_game_player_eliminated, 
                                        GameRoomText.getDisplayName(state, state.getResult().getWipedOutPlayerName())), Toast.LENGTH_SHORT).show();
                    }
                    // Cleared because the toast already carries the message.
                    setStatusText("");
                } else if (!state.getResult().getCapturedTerritory()) {
                    setStatusText("Player " + attackerName
                                  + " has lost the attack!");
                } else {
                    setStatusText("Player "
                                  + attackerName
                                  + " captures "
                                  + state.getDecision().getTerritoryTo());
                }
            } else if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom()) && !TextUtils.isEmpty(state.getDecision().getTerritoryTo())) {
                // Shows a chosen but unresolved attack. Territory names here are not passed
                // through replaceApostropheCode.
                setStatusText("Player "
                              + attackerName
                              + " attacking " + state.getDecision().getTerritoryTo()
                              + " from " + state.getDecision().getTerritoryFrom());
            } else {
                setStatusText("Waiting on player " + attackerName
                              + " to attack.");
            }
        }
        // Leaves PinState with no turn type, so the next placement update repins button 0.
        pinState.clearTurnType();
    }

    /**
     * Offers how many armies to move into a captured territory, spread between the state's minimum
     * and maximum. It uses indexes 0 to 4 directly, with no "done" button, so the layout ignores
     * controlsReversed.
     */
    private void updateLeaveBehindState(TurnStateAttackVictoryLeaveBehind state,
                                        String username) {
        if (state.getTurnStateForTargetUsernameAndNotAi(username)) {
            showButtons(5);
            resetButton(0);
            resetButton(1);
            resetButton(2);
            resetButton(3);
            resetButton(4);
            setStatusText("Victory! Move reinforcements to " + state.getTerritoryTo() + ":");
            // spreadValues also puts the minimum at index 0, so the loop below writes the same
            // value to this button again.
            setValueButton(0, state.getMinNumberOfArmiesToMove(), true);
            // Example: with minimum 3 and maximum 10, the spread is 7/4 = 1.75, giving 3, 4, 6, 8,
            // 10. With minimum and maximum both 3, only index 0 is set and the rest are -1.
            int[] values = spreadValues(state.getMinNumberOfArmiesToMove(),
                                        state.getMaxNumberOfArmiesToMove(), 5);
            for (int i = 0; i < values.length; i++) {
                int value = values[i];
                // A -1 marks an unused slot. It keeps the "-" label and disabled state from
                // resetButton.
                if (value != -1)
                    setValueButton(i, value, true);
            }
        } else {
            clearButtons();
            setStatusText("Player " + GameRoomText.getDisplayName(state, state.getUsernames().get(0))
                          + " has captured " + state.getTerritoryTo()
                          + ", reinforcing.");
        }
        pinState.clearTurnType();
    }

    /**
     * Builds the final message, hands the whole container over to the stats callback and swaps the
     * timer for the extra view. It runs for every user, whoever's turn it was.
     */
    private void updateGameOverState(TurnStateGameOver state, String username) {
        clearButtons();
        StringBuilder builder = new StringBuilder();
        // A null or empty victor list falls through to the message about human players dropping
        // out.
        if (state.getVictors() != null && state.getVictors().size() > 0) {
            if (state.getVictors().size() == 1) {
                String victorUsername = state.getVictors().get(0);
                String victorDisplay = GameRoomText.getDisplayName(state, victorUsername) + " has won!";
                // "You've won!" replaces the generic text only when the single victor is this user
                // and the user state exists and is not AI.
                if (victorUsername.equals(username)) {
                    UserState victorUserState = state.getUserStates().get(victorUsername);
                    if (victorUserState != null && !victorUserState.getAi())
                    	victorDisplay = "You've won!";
                }
                builder.append(victorDisplay);
            } else {
                // Several victors are joined with ", ". Example: victors A and B build "A, B, ",
                // the trailing two characters are cut, and the text reads "A, B have won!".
                for (String victor : state.getVictors()) {
                    String user = GameRoomText.getDisplayName(state, victor);
                    builder.append(user);
                    builder.append(", ");
                }
                if (builder.length() > 0)
                    builder.delete(builder.length()-2, builder.length());
                String append = " have won!";
                builder.append(append);
            }
        } else {
            String append = "Game over, all human players dropped!";
            builder.append(append);
        }
        // Appended in every branch, since the container click is enabled below in every branch.
        builder.append(" Click here for game stats!");
        // This class never replaces or clears this listener afterward.
        container.setOnClickListener(statsButtonListener);
        setStatusText(builder.toString());
        pinState.clearTurnType();
        // INVISIBLE rather than GONE keeps the timer's space in the layout.
        timeText.setVisibility(View.INVISIBLE);
        extraView.setVisibility(View.VISIBLE);
        extraText.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the player move units between two chosen territories. "done" is placed first so that
     * the value buttons can fill the remaining four slots around it. Watchers see a status line
     * only.
     */
    private void updateMoveState(final TurnStateMove state, String username) {
        if (state.getTurnStateForTargetUsernameAndNotAi(username)) {
            showButtons(5);
            resetButton(0);
            resetButton(1);
            resetButton(2);
            resetButton(3);
            resetButton(4);
            // Placed before the values. In reversed mode the values shift to indexes 1 to 4, so
            // they never overwrite it.
            setDoneButton(controlsReversed ? 0 : 4);
            if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom()) && !TextUtils.isEmpty(state.getDecision().getTerritoryTo())) {
                setStatusText("Move units from " + replaceApostropheCode(state.getDecision().getTerritoryFrom()) + " to "
                        + replaceApostropheCode(state.getDecision().getTerritoryTo()) + ":");
                // The range is 1 to one less than the source's units, so one unit always stays
                // behind. Example: with 6 units the range is 1 to 5, the spread is 4/3, and the
                // values are 1, 2, 3, 5. With 2 units only the value 1 appears.
                int[] values = spreadValues(1, state.getMeta()
                        .getNumUnitsTerritoryFrom() - 1, 4);
                for (int i = 0; i < values.length; i++) {
                    int value = values[i];
                    if (value != -1) {
                        // The +1 shift in reversed mode keeps index 0 free for "done".
                        setValueButton(controlsReversed ? i + 1 : i, value, true);
                    }
                }
            } else {
                setStatusText("Your turn, move!");
            }
        } else {
            clearButtons();
            if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom()) && !TextUtils.isEmpty(state.getDecision().getTerritoryTo())) {
                // The move count comes from the decision itself, so watchers see the amount that
                // was chosen.
                setStatusText("" + GameRoomText.getDisplayName(state, state.getUsernames().get(0)) + " moves "
	                        + state.getDecision().getNumUnitsToMove() + " units from "
	                        + replaceApostropheCode(state.getDecision().getTerritoryFrom())
	                        + " to " + state.getDecision().getTerritoryTo());
            } else {
                setStatusText("Waiting on player " 
                		+ GameRoomText.getDisplayName(state, state.getUsernames().get(0))
                		+ ", move.");
            }
        }
        pinState.clearTurnType();
    }

    /**
     * Offers amounts of units to place as pinnable buttons. Clicking one only pins it, and the
     * chosen amount is read later through getPinnedValue. Which buttons are enabled depends on how
     * many units are left, and index 4 always stays reset.
     */
    private void updatePlaceUnitsState(TurnStatePlaceUnits state, String username) {
        if (state.getTurnStateForTargetUsernameAndNotAi(username)) {

            showButtons(5);
            resetButton(0);
            resetButton(1);
            resetButton(2);
            resetButton(3);
            resetButton(4);
            // This count selects a tier below. Example: with 15 units, 1, 3 and 10 are enabled, 20
            // is shown but disabled, and selectedIndex is 2.
            int availableUnits = state.getNumUnitsLeftToPlace();
            int selectedIndex = 0;
            if (availableUnits > 0) {
            	setStatusText(context.getResources().getString(R.string.game_state_place_units, availableUnits));
                setButtonsVisibility(View.VISIBLE);
                // Each tier enables only the amounts that fit. Above 29 all four are enabled. At
                // 10 to 29, 20 is disabled. At 3 to 9, only 1 and 3 are enabled. At 1 or 2, only 1
                // is enabled. selectedIndex is the highest enabled button.
                if (availableUnits > 29) {
                    // 1 3 10 20
                    setPinnableButton(0, 1, true);
                    setPinnableButton(1, 3, true);
                    setPinnableButton(2, 10, true);
                    setPinnableButton(3, 20, true);
                    selectedIndex = 3;
                } else if (availableUnits > 9) {
                    // 1 3 10
                    setPinnableButton(0, 1, true);
                    setPinnableButton(1, 3, true);
                    setPinnableButton(2, 10, true);
                    // A disabled pinnable button still shows its number, but it has no listener
                    // because resetButton cleared it earlier.
                    setPinnableButton(3, 20, false);
                    selectedIndex = 2;
                } else if (availableUnits > 2) {
                    // 1 3
                    setPinnableButton(0, 1, true);
                    setPinnableButton(1, 3, true);
                    setPinnableButton(2, 10, false);
                    setPinnableButton(3, 20, false);
                    selectedIndex = 1;
                } else if (availableUnits > 0) {
                    // 1
                    setPinnableButton(0, 1, true);
                    setPinnableButton(1, 3, false);
                    setPinnableButton(2, 10, false);
                    setPinnableButton(3, 20, false);
                } else {
                    // none enabled
                    setPinnableButton(0, 1, false);
                    setPinnableButton(1, 3, false);
                    setPinnableButton(2, 10, false);
                    setPinnableButton(3, 20, false);
                    selectedIndex = -1;
                }
                // Keeps index 4 as "-" and disabled, so placement offers no "done" button.
                resetButton(4);
                // Applied after the values are written, so highlighting and later reads of
                // getPinnedValue see the new buttonValues.
                pinState.applyState(state, selectedIndex);
            } else {
                // pinState is left unchanged here. resetButton has set every buttonValues entry to
                // -1, so getPinnedValue returns -1 until the next placement.
                setStatusText("Units placed...");
            }
        } else {
            clearButtons();
            setStatusText("Waiting on player "
                    + GameRoomText.getDisplayName(state, state.getUsernames().get(0)) + ", placing units.");
        }
    }
    
    /**
     * Handles the opening placement, where units left are counted per user. Unlike
     * updatePlaceUnitsState, it shows and resets the buttons before checking whose turn it is.
     * Watchers then have them hidden again by clearButtons. It never clears the pin turn type.
     */
    private void updateGameStartState(TurnStatePlaceUnitsGameStart state, String username) {
    	showButtons(5);
        resetButton(0);
        resetButton(1);
        resetButton(2);
        resetButton(3);
        resetButton(4);
        if (state.getTurnStateForTargetUsernameAndNotAi(username)) {
            // Counts only this user's remaining units, since all players place at the start.
            int availableUnits = state.getNumUnitsLeftToPlace(username);
            int selectedIndex = 0;
            if (availableUnits > 0) {
                setStatusText(context.getResources().getString(R.string.game_state_place_units, availableUnits));
                setButtonsVisibility(View.VISIBLE);
                if (availableUnits > 29) {
                    // 1 3 10 20
                    setPinnableButton(0, 1, true);
                    setPinnableButton(1, 3, true);
                    setPinnableButton(2, 10, true);
                    setPinnableButton(3, 20, true);
                    selectedIndex = 3;
                } else if (availableUnits > 9) {
                    // 1 3 10
                    setPinnableButton(0, 1, true);
                    setPinnableButton(1, 3, true);
                    setPinnableButton(2, 10, true);
                    setPinnableButton(3, 20, false);
                    selectedIndex = 2;
                } else if (availableUnits > 2) {
                    // 1 3
                    setPinnableButton(0, 1, true);
                    setPinnableButton(1, 3, true);
                    setPinnableButton(2, 10, false);
                    setPinnableButton(3, 20, false);
                    selectedIndex = 1;
                } else if (availableUnits > 0) {
                    // 1
                    setPinnableButton(0, 1, true);
                    setPinnableButton(1, 3, false);
                    setPinnableButton(2, 10, false);
                    setPinnableButton(3, 20, false);
                } else {
                    // none enabled
                    setPinnableButton(0, 1, false);
                    setPinnableButton(1, 3, false);
                    setPinnableButton(2, 10, false);
                    setPinnableButton(3, 20, false);
                    selectedIndex = -1;
                }
                resetButton(4);
                // Shares the turn type with repeated game-start updates, so the pin keeps the same
                // shrink-only rule as normal placement.
                pinState.applyState(state, selectedIndex);
            } else {
                // Reached when this user has nothing left to place. It lists everyone in the state
                // through toStringUsernames.
                setStatusText(context.getResources().getString(R.string.activity_game_player_waiting_initial_unit_placement, state.toStringUsernames()));
            }
        } else {
            clearButtons();
            // Builds the waiting list from every username's display name, each followed by ", ".
            StringBuilder waitingList = new StringBuilder();
            for (String user : state.getUsernames()) {
            	waitingList.append(GameRoomText.getDisplayName(state, user));
            	waitingList.append(", ");
            }
            setStatusText(context.getResources().getString(R.string.activity_game_player_waiting_initial_unit_placement, waitingList.toString()));
        }
    }

    /**
     * Asks whether to turn in cards. When passing is allowed it shows Yes and No. When it is not,
     * it shows a single Ok that reports the same as Yes.
     */
    private void updateTurnInCardsState(TurnStateTurnInCardsOption state,
                                        String username) {
        if (state.getTurnStateForTargetUsernameAndNotAi(username)) {
            // Buttons 2 to 4 are removed by showButtons, so only the two answers remain.
            if (state.getHasOptionToPass()) {
                // Yes/No buttons
                showButtons(2);
                resetButton(0);
                resetButton(1);
                buttons[0].setVisibility(View.VISIBLE);
                buttons[0].setText(context.getString(R.string.yes));
                buttons[0].setOnClickListener(yesButtonListener);
                buttons[0].setEnabled(true);
                buttons[1].setVisibility(View.VISIBLE);
                buttons[1].setText(context.getString(R.string.no));
                buttons[1].setOnClickListener(noButtonListener);
                buttons[1].setEnabled(true);
                setStatusText("Hand in cards?");
            } else {
                // Ok button
                showButtons(1);
                resetButton(0);
                buttons[0].setVisibility(View.VISIBLE);
                buttons[0].setText("Ok");
                // Ok reuses yesButtonListener, so the callback receives onYesNoClicked(true).
                buttons[0].setOnClickListener(yesButtonListener);
                buttons[0].setEnabled(true);
                // Assumes this user has an entry in getUserStates.
                UserState userState = state.getUserStates().get(username);
                // Exactly five cards gives the count message. Any other hand size gives the "more
                // than 5" message.
                if (userState.getCards().size() == 5)
                    setStatusText("You have " + userState.getCards().size()
                                  + " cards, you must turn them in.");
                else
                    setStatusText("You have more than 5 cards, you must turn them in.");
            }
        } else {
            clearButtons();
            setStatusText("Waiting on "
                          + GameRoomText.getDisplayName(state, state.getUsernames().get(0))
                          + " to turn in cards.");
        }
        // Resets the pin turn type like the other non-placement updates.
        pinState.clearTurnType();
    }

    /**
     * Stores -1 as the value, so getPinnedValue or onValueClicked would never see "all" as a
     * number. Its click goes to onAllClicked instead.
     */
    private void setAllButton(int index) {
        buttons[index].setVisibility(View.VISIBLE);
        buttons[index].setEnabled(true);
        buttons[index].setText("all");
        buttons[index].setOnClickListener(allButtonListener);
        buttonValues[index] = -1;
    }

    /**
     * Like setAllButton, it stores -1 and routes its click to its own callback.
     */
    private void setDoneButton(int index) {
        buttons[index].setVisibility(View.VISIBLE);
        buttons[index].setEnabled(true);
        buttons[index].setText("done");
        buttons[index].setOnClickListener(doneButtonListener);
        buttonValues[index] = -1;
    }

    /**
     * The label and stored value are always written, even for a disabled button. The listener is
     * attached only when the button is enabled. Pinnable buttons get the pin listener, which only
     * records a selection. The others get the value listener, which reports at once.
     */
    private void setButton(int buttonIndex, int value, boolean enabled, boolean pinnable) {
        buttons[buttonIndex].setVisibility(View.VISIBLE);
        buttons[buttonIndex].setText(String.valueOf(value));
        buttons[buttonIndex]
               .setTextColor(context.getResources().getColor(R.color.control_strip_btn_text));
        if (enabled) {
            buttons[buttonIndex].setOnClickListener(pinnable ? pinButtonListener
                                                            : valueButtonListener);
            buttons[buttonIndex].setEnabled(true);
        } else {
            buttons[buttonIndex].setEnabled(false);
        }
        buttonValues[buttonIndex] = value;
    }

    /**
     * Used only by the placement updates.
     */
    private void setPinnableButton(int buttonIndex, int value, boolean enabled) {
        setButton(buttonIndex, value, enabled, true);
    }

    /**
     * Used by attack, leave-behind and move, whose clicks report their value straight away.
     */
    private void setValueButton(int buttonIndex, int value, boolean enabled) {
        setButton(buttonIndex, value, enabled, false);
    }

    /**
     * Returns a slot to its neutral state. The listener is removed, the pin background is replaced
     * by the normal one, and the value becomes -1. Every interactive update calls this on all of
     * its slots before filling any.
     */
    private void resetButton(int i) {
        buttons[i].setEnabled(false);
        buttons[i].setOnClickListener(null);
        buttons[i].setClickable(false);
        buttons[i].setText("-");
        buttons[i].setBackgroundResource(R.drawable.game_controls_strip_btn_selector);
        buttons[i].setTextColor(context.getResources().getColor(R.color.control_strip_btn_text));
        buttonValues[i] = -1;
    }
    
    /**
     * Gives exactly one button the pinned background. An index outside 0 to 4, such as -1, gives
     * every button the normal background.
     */
    private void highlightPinnedButton(int index) {
        for (int i = 0; i < buttons.length; i++) {
            if (i == index)
                buttons[i].setBackgroundResource(R.drawable.game_controls_strip_btn_pinned_selector);
            else
                buttons[i].setBackgroundResource(R.drawable.game_controls_strip_btn_selector);
        }
    }

    private void clearButtons() {
        showButtons(0);
    }

    /**
     * Finds the clicked view by identity among the five buttons and pins it. No callback is made,
     * because the selection is read later through getPinnedValue.
     */
    private View.OnClickListener pinButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // We've clicked a button we want to pin!
            for (int i = 0; i < buttons.length; i++) {
                if (v == buttons[i]) {
                    pinState.setPinnedIndex(i);
                    highlightPinnedButton(i);
                    return;
                }
            }
        }
    };

    /**
     * Reads buttonValues when the click happens. It reports whatever the latest update wrote for
     * that slot, not the value the button had when the listener was attached.
     */
    private View.OnClickListener valueButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // User has chosen one of the numbered values.
            for (int i = 0; i < buttons.length; i++) {
                if (v == buttons[i]) {
                    // Button at index i was clicked, use its value at that index.
                    callbacks.onValueClicked(buttonValues[i]);
                    break;
                }
            }
        }
    };

    private View.OnClickListener allButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // User has chosen the All button.
            callbacks.onAllClicked();
        }
    };

    private View.OnClickListener doneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // User has chosen the Done button.
            callbacks.onDoneClicked();
        }
    };

    /**
     * Shared by the Yes button and the single Ok button.
     */
    private View.OnClickListener yesButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callbacks.onYesNoClicked(true);
        }
    };

    private View.OnClickListener noButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callbacks.onYesNoClicked(false);
        }
    };

    /**
     * Attached to the container, not to a button, only by the game-over update.
     */
    private View.OnClickListener statsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callbacks.onStatsClicked();
        }
    };

    /**
     * Spreads values between start and end, in a list of count items. The size of the list is always count.
     * From 1-3, with 5 items, will produce 1 2 3 -1 -1 
     * From 1-10, with 5 items, will produce 1 3 5 7 10 (as ints)
     * @param start start of number range
     * @param end end of number range
     * @param count number of elements in list
     * @return the new array.
     */
    public static int[] spreadValues(int start, int end, int count) {
        // Example from 1 to 10 with 5 items: diff 9 and spread 2.25 give 3.25, 5.5, 7.75 and 10,
        // which truncate to 1, 3, 5, 7, 10. From 1 to 3 with 5 items: spread 0.5 is raised to 1,
        // giving 2, then 3, which reaches end and stops, so the result is 1, 2, 3, -1, -1. When
        // end is less than start, only start is set.
        int diff = end - start;
        // count must be at least 1, since index 0 is written without a check.
        int[] values = new int[count];
        values[0] = start;
        for (int i = 1; i < count; i++)
            values[i] = -1;
        // With count 1 the divisor is zero and the float result is infinite. The loop below
        // doesn't run, so only start is returned.
        float spread = (float) diff / (float) (count - 1);
        // Raising the step to at least 1 makes successive entries strictly increase, so small
        // ranges produce no duplicate numbers.
        if (spread < 1)
            spread = 1;
        for (int i = 1; i < count; i++) {
            // The cast truncates the fraction, which for these non-negative ranges rounds down.
            int value = (int) ((float) start + ((float) i * spread));
            if (value <= end) {
                values[i] = value;
                // Stops at the first value that reaches end, so every later slot keeps -1.
                if (value >= end)
                    break;
            } else
                break;
        }
        return values;
    }

    /**
     * Must be set before the first click reaches any listener.
     */
    public void setCallbacks(ControlStripListener listener) {
        callbacks = listener;
    }

    /**
     * Takes effect only on the next updateState. Buttons already laid out are not moved.
     */
    public void setControlsReversed(boolean reversed) {
        controlsReversed = reversed;
    }

    /**
     * Updates the control strip with a new turn state.
     * 
     * @param state
     * @param username
     * @param board
     */
    public void updateState(TurnState state, String username, SellaVex board) {
        // The status text is set before throwing, so the strip shows the problem even if the
        // caller catches the exception.
        if (state == null) {
            setStatusText("No turn state!");
            throw new IllegalStateException("No turnstate supplied.");
        }
        // Only the first matching instanceof branch runs. Game start is tested before general unit
        // placement, and card turn-in before placement.
        if (state instanceof TurnStatePlaceUnitsGameStart)
        	updateGameStartState((TurnStatePlaceUnitsGameStart) state, username);
        else if (state instanceof TurnStateTurnInCardsOption)
            updateTurnInCardsState((TurnStateTurnInCardsOption) state, username);
        else if (state instanceof TurnStatePlaceUnits)
            updatePlaceUnitsState((TurnStatePlaceUnits) state, username);
        else if (state instanceof TurnStateAttack)
            updateAttackState((TurnStateAttack) state, username, board);
        else if (state instanceof TurnStateAttackVictoryLeaveBehind)
            updateLeaveBehindState((TurnStateAttackVictoryLeaveBehind) state, username);
        else if (state instanceof TurnStateMove)
            updateMoveState((TurnStateMove) state, username);
        else if (state instanceof TurnStateGameOver)
            updateGameOverState((TurnStateGameOver) state, username);
        else {
            // As with a null state, the status is written before the exception.
            setStatusText("Unknown turn state, please refresh!");
            throw new IllegalStateException("Unknown turnstate: " + state.getType());
        }
        
        // Runs after the state-specific update, and only when some users were taken over. The quit
        // users and this username go to the message builder too.
        if (state.getBorgedUsers() != null && state.getBorgedUsers().size() > 0) {
            Toast.makeText(context, GameRoomText.getDroppedPlayersMessage(state.getBorgedUsers(), state.getQuitUsers(), username), Toast.LENGTH_LONG)
            	 .show();
        }
    }

    /**
     * Only the displayed text changes, and the strip keeps no time state of its own.
     */
    public void setElapsedTime(long shotClockTime) {
    	timeText.setText(GameRoomText.getShotClockText(context.getResources(), 0L, shotClockTime));
    }

    /**
     * Returns the value at the currently pinned index, or throws an exception.
     * 
     * @return the currently pinned value.
     */
    public int getPinnedValue() {
        // Example: after placement with 1, 3 and 10 enabled and button 2 pinned, this returns 10.
        // If the buttons were reset since, it returns -1.
        if (pinState.getPinnedIndex() > -1) {
            return buttonValues[pinState.getPinnedIndex()];
        } else
            throw new IllegalStateException("Pinned button index was invalid: "
                                            + pinState.getPinnedIndex());
    }

    /**
     * Returns true if the controls are reversed, with the done button placed first.
     * 
     * @return true if the controls are reversed
     */
    public boolean isControlsReversed() {
        return controlsReversed;
    }

    /**
     * When true, saves the enabled state of all control strip buttons and disables them;
     * when false, restores the saved enabled states.
     * 
     * @param locked
     */
    public void setButtonsLocked(boolean locked) {
        // Locking saves and disables, and unlocking restores. Calls must alternate, since a second
        // lock saves all-false and the next unlock then leaves everything disabled. An updateState
        // between lock and unlock is overwritten by the restore. Listeners are not touched, only
        // the enabled flags.
        for (int i = 0; i < buttons.length; i++) {
            if (locked) {
                savedEnabled[i] = buttons[i].isEnabled();
                buttons[i].setEnabled(false);
            } else {
                buttons[i].setEnabled(savedEnabled[i]);
            }
        }
    }
}
