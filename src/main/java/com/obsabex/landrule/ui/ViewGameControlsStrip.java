/*
 * Drives a game control strip of five text-view buttons, a message line, a shot clock and a
 * chevron from whatever turn state it is handed. updateFromState picks a handler by the state's
 * runtime class, and the handler sets how many buttons show, resets them to "-", then gives them
 * numbers, "done", "all", yes/no or nothing, and writes the message. Taps land in the anonymous
 * click listeners at the bottom, which forward to the registered
 * ViewGameControlsStripActionsListener. The exception is pinnable number buttons, which only move
 * the pin kept in PinnedButtonContext; getPinnedButtonUnitCount later reads that pin together with
 * mBtnValues. lock disables every button and later restores the saved enabled states.
 */
package com.obsabex.landrule.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obsabex.landrule.R;
import com.obsabex.landrule.util.TextFormat;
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

public class ViewGameControlsStrip
{
	/**
	 * Callbacks fired from the strip's click listeners; onBtnNumUnitsForSelectedForContext
	 * receives the number stored in mBtnValues for the tapped reactable button.
	 */
	public interface ViewGameControlsStripActionsListener
	{
		public void onBtnNumUnitsForSelectedForContext(int unitCount);
		
		public void onBtnAttackAll();
		public void onBtnTerminateTurn();
		
		public void onBtnYesNo(boolean response);

		public void onBtnGameOverStats();
	}
	
	
	/**
	 * Keeps the pinned button index and the type string of the turn state it was chosen under, so
	 * a pin survives repeated updates of the same state type; index -1 means nothing is pinned.
	 */
	private class PinnedButtonContext
	{
		private int mBtnIndex;
		private String mTurnStateType;
		public PinnedButtonContext()
		{
			mBtnIndex = -1;
			mTurnStateType = null;
		}
		
		public int getBtnIdx()
		{
			return mBtnIndex;
		}
		
		public void setBtnIdx(int idx)
		{
			mBtnIndex = idx;
		}
		
		/**
		 * True only when a type has been recorded and it equals turnState.getType(); after
		 * construction or resetLastTurnStateType it is always false.
		 */
		public boolean hasSameContext(TurnState turnState)
		{
			boolean ok = false;
			
			if (mTurnStateType != null)
			{
				final String turnStateType = turnState.getType();
			
				if (turnStateType.equals(mTurnStateType))
				{
					ok = true;
				}
			}
				
			return ok;
		}
		
		/**
		 * largestBtnIdx is the highest enabled pinnable index. Example: button 3 (value 20) pinned
		 * with 35 units left, then an update of the same type leaves 12 units, so largest is 2 and
		 * the pin clamps to 2 (value 10). A different type pins index 0, and -1 clears the pin
		 * without touching backgrounds.
		 */
		public void chooseBestButtonToPin(TurnState turnState, int largestBtnIdx)
		{
			if (largestBtnIdx > -1)
			{
				if (hasSameContext(turnState))
				{
					if (mBtnIndex > largestBtnIdx)
					{	// Out of range, sorry! Will just have to pin the 'largest' (it only really matters where they have more than five units switching down to not having five units.
						mBtnIndex = largestBtnIdx;
					}
				}
				else
				{	// Pin the lowest value button
					mBtnIndex = 0;
				}
				
				// Finally.
				makeButtonPinned(mBtnIndex);
			}
			else
			{	// No up-pinning-able
				mBtnIndex = -1;
			}
			
			// Recorded on every path so that the next call compares against this state.
			mTurnStateType = turnState.getType();
		}
		
		/**
		 * Called by the non-placement handlers so that the next placement state starts again from
		 * button 0; mBtnIndex itself is left as it was.
		 */
		public void resetLastTurnStateType()
		{
			mTurnStateType = null;
		}
	}
	
	
	/**
	 * Sizes mBtns, mBtnValues and mTempLockStates; the constructor fills exactly these five slots.
	 */
	private static final int NUM_BTNS = 5;
	
	private Context mContext;
	
	private View mViewStripBackground;
	private TextView mTextViewMessage;		// Data: message
	private TextView mTextViewShotClock;	// Data: shot clock
	
	private View mChevronFiller;
	private TextView mChevron;
	
	private TextView[] mBtns;				// Data: buttons
	private int[] mBtnValues;				// Integer button on/off backing field and values. -1 for off/no value.
	private PinnedButtonContext mPinnedBtnContext;
	
	private ViewGameControlsStripActionsListener mViewGameControlsStripActionsListener;
	
	// Temp lock
	private boolean[] mTempLockStates;
	
	/**
	 * Only stores the views and allocates the arrays; mBtnValues starts as all zeros and nothing
	 * is pinned until a placement handler runs.
	 */
	public ViewGameControlsStrip(Context context, View viewStripBackground, TextView textViewMessage, TextView textViewShotClock,
			TextView btn0, TextView btn1, TextView btn2, TextView btn3, TextView btn4,
			View viewChevronFiller, TextView imageViewChevron)
	{
		mContext = context;
		
		mViewStripBackground = viewStripBackground;
		
		mTextViewMessage = textViewMessage;
		mTextViewShotClock = textViewShotClock;
		
		mBtns = new TextView[NUM_BTNS];
		
		mBtns[0] = btn0;
		mBtns[1] = btn1;
		mBtns[2] = btn2;
		mBtns[3] = btn3;
		mBtns[4] = btn4;
		
		mBtnValues = new int[NUM_BTNS];
		
		mPinnedBtnContext = new PinnedButtonContext();
		
		mTempLockStates = new boolean[NUM_BTNS];
		
		mChevronFiller = viewChevronFiller;
		mChevron = imageViewChevron;
	}

	public void setGameControlsStripActionsListener(
			ViewGameControlsStripActionsListener listener)
	{
		mViewGameControlsStripActionsListener = listener;
	}
	
	/**
	 * Branch order matters because several states are subclasses of later ones. For a null or
	 * unknown state the message is written first and then IllegalStateException is thrown, so the
	 * strip shows the text even though the caller gets the exception.
	 */
	public void updateFromState(TurnState state, String usernameViewer, SellaVex board)
	{
		if (state == null)
		{
			updateForMessageOnly("No turn state!");
			throw new IllegalStateException("No turnstate supplied.");
		}
		else if (state instanceof TurnStatePlaceUnitsGameStart)	// IMPORTANT: Subclasses first!
		{
			TurnStatePlaceUnitsGameStart gameStartUnitsPlacementState = (TurnStatePlaceUnitsGameStart) state;
			handleTurnStatePlaceUnitsGameStart(gameStartUnitsPlacementState, usernameViewer);
		}
		else if (state instanceof TurnStateTurnInCardsOption)	// IMPORTANT: Subclasses first!
		{
			TurnStateTurnInCardsOption turnstateTurnInCardsOption = (TurnStateTurnInCardsOption) state;
			handleTurnStateTurnInCardsOption(turnstateTurnInCardsOption, usernameViewer);
		}
		else if (state instanceof TurnStatePlaceUnits)
		{
			TurnStatePlaceUnits placeUnitsState = (TurnStatePlaceUnits) state;
			handleTurnStatePlaceUnits(placeUnitsState, usernameViewer);
		}
		else if (state instanceof TurnStateAttack)
		{
			TurnStateAttack attackState = (TurnStateAttack) state;
			handleTurnStateAttack(attackState, usernameViewer, board);
		}
		else if (state instanceof TurnStateAttackVictoryLeaveBehind)
		{
			TurnStateAttackVictoryLeaveBehind moveState = (TurnStateAttackVictoryLeaveBehind) state;
			handleTurnStateAttackVictoryLeaveBehind(moveState, usernameViewer);
		}
		else if (state instanceof TurnStateMove)
		{
			TurnStateMove moveState = (TurnStateMove) state;
			handleTurnStateMove(moveState, usernameViewer);
		}
		else if (state instanceof TurnStateGameOver)	// This could probably be handled by a general class for dead-end turnstates. I don't know.
		{
			TurnStateGameOver gameOverState = (TurnStateGameOver) state;
			handleTurnStateGameOver(gameOverState, usernameViewer);
		}
		else
		{
			updateForMessageOnly("Unknown turn state, please refresh!");
			throw new IllegalStateException("Unknown turnstate: " + state.getType());
		}
		
		// Runs after every handled state, so each update that still lists borged users shows the
		// toast again.
		if (state.getBorgedUsers() != null && state.getBorgedUsers().size() > 0)
		{	// TODO: Popup this more? Toast is cheap.
			Toast.makeText(mContext, TextFormat.getBorgedUsernames(state.getBorgedUsers(), state.getQuitUsers(), usernameViewer), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the text is changed; handleTurnStateGameOver hides this view, and nothing here shows it
	 * again.
	 */
	public void updateShotClock(long timeEnds)
	{
		// Alternatively, we could do it from the state.
		mTextViewShotClock.setText(TextFormat.getShotClockEnd(mContext.getResources(), 0L, timeEnds));
	}
	
	/**
	 * Button values are fixed at 1, 3, 10 and 20, and each one is enabled by a threshold on the
	 * units left. Example: 12 units enables 1, 3 and 10, shows 20 greyed out, and passes largest
	 * index 2 to the pin logic. Button 4 always stays "-".
	 */
	private void handleTurnStatePlaceUnitsGameStart(TurnStatePlaceUnitsGameStart state, String usernameViewer)
	{
		configuration(5);
		
		makeButtonIntegerUnused(0);
		makeButtonIntegerUnused(1);
		makeButtonIntegerUnused(2);
		makeButtonIntegerUnused(3);
		makeButtonIntegerUnused(4);
		
		// Buttons are offered only when this check on the viewer passes; otherwise every button is
		// hidden and the message names each username of the state.
		if (state.getTurnStateForTargetUsernameAndNotAi(usernameViewer))
		{
			int numUnits = state.getNumUnitsLeftToPlace(usernameViewer);
			if (numUnits > 0)
			{
				mTextViewMessage.setText(mContext.getResources().getString(R.string.game_state_place_units, numUnits));
				// Needed because configuration(5) came first and the ranges below only set text
				// and enabled state; this also leaves the unused slot 4 visible as "-".
				setButtonsVisibility(View.VISIBLE);
				
				int largestJustSpecified = -1;
				if (numUnits > 29)
				{
					makeButtonIntegerClickableAsPinnable(0, 1, true);
					makeButtonIntegerClickableAsPinnable(1, 3, true);
					makeButtonIntegerClickableAsPinnable(2, 10, true);
					makeButtonIntegerClickableAsPinnable(3, 20, true);
					largestJustSpecified = 3;
				}
				else if (numUnits > 9)
				{
					makeButtonIntegerClickableAsPinnable(0, 1, true);
					makeButtonIntegerClickableAsPinnable(1, 3, true);
					makeButtonIntegerClickableAsPinnable(2, 10, true);
					makeButtonIntegerClickableAsPinnable(3, 20, false);
					largestJustSpecified = 2;
				}
				else if (numUnits > 2)
				{
					makeButtonIntegerClickableAsPinnable(0, 1, true);
					makeButtonIntegerClickableAsPinnable(1, 3, true);
					makeButtonIntegerClickableAsPinnable(2, 10, false);
					makeButtonIntegerClickableAsPinnable(3, 20, false);
					largestJustSpecified = 1;
				}
				else if (numUnits > 0)
				{
					makeButtonIntegerClickableAsPinnable(0, 1, true);
					makeButtonIntegerClickableAsPinnable(1, 3, false);
					makeButtonIntegerClickableAsPinnable(2, 10, false);
					makeButtonIntegerClickableAsPinnable(3, 20, false);
					largestJustSpecified = 0;
				}
				else
				{
					makeButtonIntegerClickableAsPinnable(0, 1, false);
					makeButtonIntegerClickableAsPinnable(1, 3, false);
					makeButtonIntegerClickableAsPinnable(2, 10, false);
					makeButtonIntegerClickableAsPinnable(3, 20, false);
					largestJustSpecified = -1;
				}
				
				// No certain number left.
				makeButtonIntegerUnused(4);
				
				// Must follow the value assignments, since makeButtonPinned only swaps backgrounds
				// on buttons that were already filled.
				mPinnedBtnContext.chooseBestButtonToPin(state, largestJustSpecified);
			}
			else
			{
				updateForMessageOnly(mContext.getResources().getString(R.string.activity_game_player_waiting_initial_unit_placement, state.toStringUsernames()));
			}
		}
		else
		{
			makeButtonsDead();
			String unplaced = "";
			// Each name is followed by ", ", including the last one.
			for (String it : state.getUsernames())
			{
				unplaced += TextFormat.buildAiName(state, it) + ", ";
			}
			updateForMessageOnly(mContext.getResources().getString(R.string.activity_game_player_waiting_initial_unit_placement, unplaced));
		}
	}
	
	/**
	 * With the option to pass, yes and no call onBtnYesNo(true/false); without it, a single Ok
	 * button reuses the yes listener.
	 */
	private void handleTurnStateTurnInCardsOption(TurnStateTurnInCardsOption state, String usernameViewer) {

		if (state.getTurnStateForTargetUsernameAndNotAi(usernameViewer)) {
			
			if (state.getHasOptionToPass()) {
				
				// Two slots are used, so configuration hides buttons 2 to 4 and only the two reset
				// buttons stay visible.
				configuration(2);
				makeButtonIntegerUnused(0);
				makeButtonIntegerUnused(1);
				
				mBtns[0].setVisibility(View.VISIBLE);
				mBtns[0].setText(mContext.getString(R.string.yes));
				mBtns[0].setOnClickListener(mClickListenerBtnYes);
				mBtns[0].setEnabled(true);
				mBtns[1].setVisibility(View.VISIBLE);
				mBtns[1].setText(mContext.getString(R.string.no));
				mBtns[1].setOnClickListener(mClickListenerBtnNo);
				mBtns[1].setEnabled(true);
				mTextViewMessage.setText("Hand in cards?");
			} else {
				
				// We must turn in our cards.  We have only the option to click ok.
				configuration(1);
				makeButtonIntegerUnused(0);
				
				mBtns[0].setVisibility(View.VISIBLE);
				mBtns[0].setText("Ok");
				mBtns[0].setOnClickListener(mClickListenerBtnYes);
				mBtns[0].setEnabled(true);
				
				// Any card count other than exactly five gets the "more than 5" wording.
				UserState userstate = (UserState) state.getUserStates().get(usernameViewer);
				if (userstate.getCards().size() == 5) {
					mTextViewMessage.setText("You have " + userstate.getCards().size() + " cards, you must turn them in.");
				} else {
					mTextViewMessage.setText("You have more than 5 cards, you must turn them in.");
				}
			}
		} else {

			// Hides all buttons but leaves their listeners attached; GONE views can't be tapped
			// anyway.
			makeButtonsDead();

			mTextViewMessage.setText("Waiting on " + TextFormat.buildAiName(state, state.getUsernames().get(0)) + " to turn in cards.");
		}
		
		mPinnedBtnContext.resetLastTurnStateType();
	}

	/**
	 * Same 1/3/10/20 thresholds and pin handling as the game-start placement, but the unit count
	 * comes from the state itself rather than per user, and button reset happens only on the
	 * viewer's branch.
	 */
	private void handleTurnStatePlaceUnits(TurnStatePlaceUnits state, String usernameViewer)
	{
		if (state.getTurnStateForTargetUsernameAndNotAi(usernameViewer))
		{
			configuration(5);
			
			makeButtonIntegerUnused(0);
			makeButtonIntegerUnused(1);
			makeButtonIntegerUnused(2);
			makeButtonIntegerUnused(3);
			makeButtonIntegerUnused(4);
			
			int numUnits = state.getNumUnitsLeftToPlace();
			
			// Zero or fewer units leaves all five buttons visible as disabled "-" and shows only
			// the message.
			if (numUnits > 0)
			{
				mTextViewMessage.setText(mContext.getResources().getString(R.string.game_state_place_units, numUnits));
				setButtonsVisibility(View.VISIBLE);
				
				int largestJustSpecified = -1;
				if (numUnits > 29)
				{
					makeButtonIntegerClickableAsPinnable(0, 1, true);
					makeButtonIntegerClickableAsPinnable(1, 3, true);
					makeButtonIntegerClickableAsPinnable(2, 10, true);
					makeButtonIntegerClickableAsPinnable(3, 20, true);
					largestJustSpecified = 3;
				}
				else if (numUnits > 9)
				{
					makeButtonIntegerClickableAsPinnable(0, 1, true);
					makeButtonIntegerClickableAsPinnable(1, 3, true);
					makeButtonIntegerClickableAsPinnable(2, 10, true);
					makeButtonIntegerClickableAsPinnable(3, 20, false);
					largestJustSpecified = 2;
				}
				else if (numUnits > 2)
				{
					makeButtonIntegerClickableAsPinnable(0, 1, true);
					makeButtonIntegerClickableAsPinnable(1, 3, true);
					makeButtonIntegerClickableAsPinnable(2, 10, false);
					makeButtonIntegerClickableAsPinnable(3, 20, false);
					largestJustSpecified = 1;
				}
				else if (numUnits > 0)
				{
					makeButtonIntegerClickableAsPinnable(0, 1, true);
					makeButtonIntegerClickableAsPinnable(1, 3, false);
					makeButtonIntegerClickableAsPinnable(2, 10, false);
					makeButtonIntegerClickableAsPinnable(3, 20, false);
					largestJustSpecified = 0;
				}
				else
				{
					makeButtonIntegerClickableAsPinnable(0, 1, false);
					makeButtonIntegerClickableAsPinnable(1, 3, false);
					makeButtonIntegerClickableAsPinnable(2, 10, false);
					makeButtonIntegerClickableAsPinnable(3, 20, false);
					largestJustSpecified = -1;
				}
				
				// No certain number left.
				makeButtonIntegerUnused(4);
				
				mPinnedBtnContext.chooseBestButtonToPin(state, largestJustSpecified);
			}
			else
			{
				updateForMessageOnly("Units placed...");
			}
		}
		else
		{
			makeButtonsDead();
			updateForMessageOnly("Waiting on player " + TextFormat.buildAiName(state, state.getUsernames().get(0)) + ", placing units.");
		}
	}
	
	/**
	 * On the viewer's branch there are four cases: a completed result shows the outcome with no
	 * live buttons; both territories chosen offers attack counts plus done; only the source chosen
	 * or nothing chosen offers done alone. These number buttons are reactable, so a tap goes
	 * straight to the listener.
	 */
	private void handleTurnStateAttack(final TurnStateAttack state, String usernameViewer, SellaVex board)
	{
		if (state.getTurnStateForTargetUsernameAndNotAi(usernameViewer))
		{
			configuration(5);
			
			makeButtonIntegerUnused(0);
			makeButtonIntegerUnused(1);
			makeButtonIntegerUnused(2);
			makeButtonIntegerUnused(3);
			makeButtonIntegerUnused(4);
			
			// All five buttons stay visible as disabled "-" here, because nothing after the reset
			// re-enables them.
			if (state.getResult() != null && state.getResult().getComplete())
			{
				// TODO: Button 0 should dismiss the message perhaps.
				if (state.getResult().getCapturedTerritory())
				{
					mTextViewMessage.setText("Victory! " + state.getDecision().getTerritoryTo() + " captured!");
					
					if (state.getResult().getWipedOutPlayer())
					{
						Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.activity_game_player_eliminated, state.getResult().getWipedOutPlayerName()), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
				else
				{
					mTextViewMessage.setText("Attack failed!");
				}
			}
			else
			{
				if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom()) && !TextUtils.isEmpty(state.getDecision().getTerritoryTo()))
				{
					mTextViewMessage.setText("Attack, " + state.getDecision().getTerritoryFrom() + " vs " + state.getDecision().getTerritoryTo());
					
					// Just display buttons sensibly.
					int unitCountFrom = state.getTerritoryStates().getNumUnitsAtTerritory(board, state.getDecision().getTerritoryFrom());
					
					if (unitCountFrom < 3)
					{
						makeButtonIntegerClickableAsReactable(0, 1, true);
					}
					else if (unitCountFrom < 4)
					{
						makeButtonIntegerClickableAsReactable(0, 1, true);
						makeButtonIntegerClickableAsReactable(1, 2, true);
					}
					else
					{
						makeButtonIntegerClickableAsReactable(0, 1, true);
						makeButtonIntegerClickableAsReactable(1, 2, true);
						makeButtonIntegerClickableAsReactable(2, 3, true);
						// TODO: I18N.
						makeButtonClickableAttackAll(3);
					}
					
					// Slot 4 always becomes done in this branch, whatever the unit count.
					makeButtonClickableDone(4);
				}
				else if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom()))
				{
					mTextViewMessage.setText("Attack, " + state.getDecision().getTerritoryFrom() + " vs ?");
					
					makeButtonClickableDone(4);
				}
				else
				{
					mTextViewMessage.setText("Your turn, attack!");
					
					makeButtonClickableDone(4);
				}
			}
		}
		else
		{
			makeButtonsDead();
			
			// Shouldn't matter as these aren't "pinned" buttons anyhow.
			String username = TextFormat.buildAiName(state, state.getUsernames().get(0));
			
			// When the viewer is watching, a result is described only if meta allows drawing it
			// and the attack is complete; otherwise the message shows the chosen territories or a
			// waiting line.
			if (state.getMeta().getOkToDrawResult() && state.getResult() != null && state.getResult().getComplete())
			{
				if (state.getResult().getWipedOutPlayer())
				{
					// The "you" toast is used only when the eliminated name is the viewer and the
					// viewer's user state is not AI; everyone else gets the named variant.
					if (state.getResult().getWipedOutPlayerName().equals(usernameViewer) && !state.getUserStates().get(usernameViewer).getAi())
					{
						Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.activity_game_player_eliminated_you), Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.activity_game_player_eliminated, TextFormat.buildAiName(state, state.getResult().getWipedOutPlayerName())), Toast.LENGTH_SHORT);
						toast.show();
					}
					mTextViewMessage.setText("");		// TODO: Implement a dialog.
				}
				else if (state.getResult().getCapturedTerritory())
				{
					mTextViewMessage.setText("Player " + username + " captures " + state.getDecision().getTerritoryTo());
				}
				else
				{
					mTextViewMessage.setText("Player " + username + " has lost the attack!");
				}
			}
			else if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom()) && !TextUtils.isEmpty(state.getDecision().getTerritoryTo()))
			{
				// We limit what we display somewhat. We can only show who is attacking whom, not with what or anything like that.
				mTextViewMessage.setText("Player " + username + " attacking " + state.getDecision().getTerritoryTo() + " from " + state.getDecision().getTerritoryFrom());
				
				// TODO: Display more/other popups.
			}
			else
			{
				mTextViewMessage.setText("Waiting on player " + username + " to attack.");
			}	
		}
		
		mPinnedBtnContext.resetLastTurnStateType();
	}
	
	/**
	 * Reinforcement counts span the state's min to max. Example: min 3, max 10 and 5 choices give
	 * 3, 4, 6, 8, 10.
	 */
	private void handleTurnStateAttackVictoryLeaveBehind(TurnStateAttackVictoryLeaveBehind state, String usernameViewer)
	{
		if (state.getTurnStateForTargetUsernameAndNotAi(usernameViewer))
		{
			configuration(5);
			
			makeButtonIntegerUnused(0);
			makeButtonIntegerUnused(1);
			makeButtonIntegerUnused(2);
			makeButtonIntegerUnused(3);
			makeButtonIntegerUnused(4);
			
			mTextViewMessage.setText("Victory! Move reinforcements to " + state.getTerritoryTo() + ":");
			
			// Slot 0 is written with the minimum first; the loop below writes the same value into
			// slot 0 again because the spread always starts at min.
			makeButtonIntegerClickableAsReactable(0, state.getMinNumberOfArmiesToMove(), true);
			
			int[] vals = makeMoveUnitsSpreadForButtons(state.getMinNumberOfArmiesToMove(), state.getMaxNumberOfArmiesToMove(), 5);
			
			for (int i = 0; i < vals.length; i++)
			{
				// A -1 slot keeps the "-" text and disabled state from the reset above.
				if (vals[i] != -1)
				{
					makeButtonIntegerClickableAsReactable(i, vals[i], true);
				}
			}
		}
		else
		{
			makeButtonsDead();
			// Shouldn't matter as these aren't "pinned" buttons anyhow.
			String username = TextFormat.buildAiName(state, state.getUsernames().get(0));
			
			mTextViewMessage.setText("Player " + username + " has captured " + state.getTerritoryTo() + ", reinforcing.");
		}
		
		mPinnedBtnContext.resetLastTurnStateType();
	}
	
	/**
	 * Done is placed in slot 4 before the spread, and the spread only asks for four choices so it
	 * fills slots 0 to 3 and never overwrites done.
	 */
	private void handleTurnStateMove(TurnStateMove state, String usernameViewer)
	{
		if (state.getTurnStateForTargetUsernameAndNotAi(usernameViewer))
		{
			configuration(5);
			
			makeButtonIntegerUnused(0);
			makeButtonIntegerUnused(1);
			makeButtonIntegerUnused(2);
			makeButtonIntegerUnused(3);
			makeButtonIntegerUnused(4);
			
			makeButtonClickableDone(4);
			
			if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom()) && !TextUtils.isEmpty(state.getDecision().getTerritoryTo()))
			{
				mTextViewMessage.setText("Move units from " + state.getDecision().getTerritoryFrom() + " to " + state.getDecision().getTerritoryTo() + ":");
				
				int minMove = 1;
				// One unit has to stay behind. Example: 6 units at the source gives max 5; the
				// interval 4/3 yields buttons 1, 2, 3, 5.
				int maxMove = state.getMeta().getNumUnitsTerritoryFrom() - 1;
				
				int[] vals = makeMoveUnitsSpreadForButtons(minMove, maxMove, 4);
				
				for (int i = 0; i < vals.length; i++)
				{
					if (vals[i] != -1)
					{
						makeButtonIntegerClickableAsReactable(i, vals[i], true);
					}
				}
			}
			else
			{
				mTextViewMessage.setText("Your turn, move!");
			}
		}
		else
		{
			makeButtonsDead();
			// Shouldn't matter as these aren't "pinned" buttons anyhow.
			
			if (!TextUtils.isEmpty(state.getDecision().getTerritoryFrom()) && !TextUtils.isEmpty(state.getDecision().getTerritoryTo()))
			{
				// TODO: Nicify this.
				mTextViewMessage.setText(TextFormat.buildAiName(state, state.getUsernames().get(0)) + " moves " + state.getDecision().getNumUnitsToMove() + " units from " + state.getDecision().getTerritoryFrom() + " to " + state.getDecision().getTerritoryTo());
			}
			else
			{
				String username = TextFormat.buildAiName(state, state.getUsernames().get(0));
				mTextViewMessage.setText("Waiting on player " + username + ", move.");
			}
		}
		
		mPinnedBtnContext.resetLastTurnStateType();
	}
	
	/**
	 * The message is built from the victors list and then made clickable. The strip background
	 * opens the stats, the shot clock is hidden and the chevron is shown. No other method here
	 * hides the chevron or clears the background listener.
	 */
	private void handleTurnStateGameOver(TurnStateGameOver state, String usernameViewer)
	{
		makeButtonsDead();
		
		StringBuilder msg = new StringBuilder();
		
		if (state.getVictors() != null && state.getVictors().size() > 0)
		{
			if (state.getVictors().size() == 1)
			{
				// One victor, the reason for the game over message.
				String victor = state.getVictors().get(0);
				// A viewer who won gets "You've won!" only if their user state exists and is not
				// AI.
				String victoryMessage = TextFormat.buildAiName(state, victor) + " has won!";
				// Override for the viewing player.
				if (victor.equals(usernameViewer))
				{
					UserState uState = state.getUserStates().get(victor);
					
					if (uState != null && !uState.getAi())
					{
						victoryMessage = "You've won!";
					}
				}
				
				msg.append(victoryMessage);
			}
			else
			{	// Draw
				for (String it : state.getVictors())
				{	// TODO: Nicify into grammatically correct sentence.
					String playerDrawn = TextFormat.buildAiName(state, it);
					msg.append(playerDrawn);
					msg.append(", ");
				}
				
				// Had at least one player, make proper list.
				if (msg.length() > 0)
				{
					// Removes the trailing ", ". Example: victors A and B build "A, B, ", which
					// becomes "A, B" and then "A, B have won!".
					msg.delete(msg.length() - 2, msg.length());
				}
				msg.append(" have won!");
			}
		}
		else
		{	// Usually when all players have dropped, all players dropped most likely.
			msg.append("Game over, all human players dropped!");
		}
		
		// Make stats dialog accessible.
		msg.append(" Click here for game stats!");
		
		// Taps on the strip itself, not a button, now reach onBtnGameOverStats.
		mViewStripBackground.setOnClickListener(mClickListenerBtnGameOver);
		
		mTextViewMessage.setText(msg.toString());
		
		mPinnedBtnContext.resetLastTurnStateType();
		
		// Hide the shot clock and show the chevron, since the strip now opens the stats.
		mTextViewShotClock.setVisibility(View.INVISIBLE);
		mChevronFiller.setVisibility(View.VISIBLE);
		mChevron.setVisibility(View.VISIBLE);
	}
	
	private void updateForMessageOnly(String message)
	{
		mTextViewMessage.setText(message);
	}

	/**
	 * Affects all five buttons, including the ones a handler later leaves as "-".
	 */
	private void setButtonsVisibility(int visibility)
	{
		for (int i = 0; i < mBtns.length; i++)
		{
			mBtns[i].setVisibility(visibility);
		}
	}
	
	private void makeButtonIntegerClickableAsPinnable(int idx, int value, boolean clickable)
	{
		makeButtonIntegerClickable(idx, value, clickable, true);
	}
	
	private void makeButtonIntegerClickableAsReactable(int idx, int value, boolean clickable)
	{
		makeButtonIntegerClickable(idx, value, clickable, false);
	}
	
	/**
	 * Shows the button with its value as text. When clickable, it attaches the pin listener or the
	 * forwarding listener. The value is stored even for a disabled button, so greyed-out buttons
	 * still hold a number in mBtnValues.
	 */
	private void makeButtonIntegerClickable(int idx, int value, boolean clickable, boolean isPinnable)
	{
		mBtns[idx].setVisibility(View.VISIBLE);
		mBtns[idx].setText(String.valueOf(value));
		mBtns[idx].setTextColor(mContext.getResources().getColor(R.color.control_strip_btn_text));
		if (clickable)
		{
			if (isPinnable)
			{
				mBtns[idx].setOnClickListener(mClickListenerBtnPinnable);
			}
			else
			{
				mBtns[idx].setOnClickListener(mClickListenerBtnReactable);
			}
			mBtns[idx].setEnabled(true);
		}
		else
		{
			mBtns[idx].setEnabled(false);
		}
		
		mBtnValues[idx] = value;
	}
	
	/**
	 * Resets a slot without changing its visibility. Android's setOnClickListener marks a view
	 * clickable even for a null listener, so setClickable(false) must come after it. Resetting the
	 * background also drops any pinned highlight.
	 */
	private void makeButtonIntegerUnused(int idx)
	{
		mBtns[idx].setEnabled(false);
		mBtns[idx].setOnClickListener(null);
		mBtns[idx].setClickable(false);
		// TODO: I18N.
		mBtns[idx].setText("-");
		mBtns[idx].setBackgroundResource(R.drawable.game_controls_strip_btn_selector);
		mBtns[idx].setTextColor(mContext.getResources().getColor(R.color.control_strip_btn_text));
		
		mBtnValues[idx] = -1;
	}
	
	/**
	 * Stores -1 so this slot never reads as a unit count.
	 */
	private void makeButtonClickableDone(int idx)
	{
		mBtns[idx].setVisibility(View.VISIBLE);
		mBtns[idx].setEnabled(true);
		// TODO: I18N.
		mBtns[idx].setText("done");
		mBtns[idx].setOnClickListener(mClickListenerBtnTerminateTurn);
		
		mBtnValues[idx] = -1;
	}
	
	private void makeButtonClickableAttackAll(int idx)
	{
		// TODO: This should really add the string.
		mBtns[idx].setVisibility(View.VISIBLE);
		mBtns[idx].setEnabled(true);
		// TODO: I18N.
		mBtns[idx].setText("all");
		mBtns[idx].setOnClickListener(mClickListenerBtnAttackAll);
		
		mBtnValues[idx] = -1;
	}
	
	/**
	 * An idx outside 0 to 4, such as -1, gives every button the normal selector, so none is
	 * highlighted.
	 */
	private void makeButtonPinned(int idx)
	{
		// Unpin others, pin this one.
		for (int i = 0; i < mBtns.length; i++)
		{
			if (i == idx)
			{
				// Selector removal simultaneously (it's the same thing with backgroundResource)
				mBtns[i].setBackgroundResource(R.drawable.game_controls_strip_btn_pinned_selector);
			}
			else
			{	// Note this applies to them all, not just non-existing buttons.
				mBtns[i].setBackgroundResource(R.drawable.game_controls_strip_btn_selector);
			}
		}
	}
	
	/**
	 * Reads whatever mBtnValues currently holds at the pinned index, which is the value written by
	 * the most recent handler for that slot. Example: pin on index 2 after a 12-unit placement
	 * returns 10.
	 */
	public int getPinnedButtonUnitCount()
	{
		if (mPinnedBtnContext.getBtnIdx() > -1)
		{
			return mBtnValues[mPinnedBtnContext.getBtnIdx()];
		}
		else
		{
			throw new IllegalStateException("Pinned button index was invalid: " + mPinnedBtnContext.getBtnIdx());
		}
	}
	
	/**
	 * Only visibility changes; listeners and mBtnValues keep their previous contents.
	 */
	private void makeButtonsDead()
	{
		// TODO: Or use TextView Button inactive state?
		// Make all buttons non-functional.
		configuration(0);
	}

	// From, to, min, max: inclusive, always >= 1.
	// if numChoices < 2, then just min arbitrarily chosen.
	public static int[] makeMoveUnitsSpreadForButtons(int min, int max, int numChoices)
	{
		// Attack and move reinforcements: [1..max-1]
		
		int diff = max - min;
		
		// if diff == 2, then [min, (min+1), (max)], etc. Could increase more than numChoices, but that's fine.
		
		int[] val = new int[numChoices];
		// Slot 0 is written unconditionally, so a numChoices of zero throws here; slots not
		// reached below remain -1.
		val[0] = min;
		// rest are "not applicable"
		for (int i = 1; i < numChoices; i++)
		{
			val[i] = -1;
		}
		
		// Clamping to 1 stops the values repeating when the range is narrower than the slots.
		// Example: min 1, max 3 and 4 choices gives an interval of 2/3, which becomes 1, so the
		// result is 1, 2, 3, -1.
		float intervalBetweenButtonValues = (float) diff / (float) (numChoices - 1);
		
		if (intervalBetweenButtonValues < 1.0f)
		{
			intervalBetweenButtonValues = 1.0f;
		}

		for (int i = 1; i < val.length; i++)
		{
			// The cast truncates. Example: min 3 with interval 1.75 gives 4.75, which becomes 4.
			int nextButtonValue = (int) (min + intervalBetweenButtonValues * i);
			if (nextButtonValue <= max)
			{
				val[i] = nextButtonValue;
			}
			else
			{
				// Values grow with i, so once one passes max every later one does too.
				break;
			}
		}
		
		return val;
	}
	
	/**
	 * Shows the first numButtons buttons and sets the rest to GONE; it changes neither enabled
	 * state, text nor listeners.
	 */
	private void configuration(int numButtons)
	{
		for (int i =0; i < NUM_BTNS; i++)
		{
			if (i < numButtons)
			{
				mBtns[i].setVisibility(View.VISIBLE);
			}
			else
			{
				mBtns[i].setVisibility(View.GONE);
			}	
		}
	}
	
	/**
	 * Finds the tapped button by identity and moves the pin there; nothing is sent to the actions
	 * listener, and the value is read later through getPinnedButtonUnitCount.
	 */
	private View.OnClickListener mClickListenerBtnPinnable = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			// Select pinned button.
			for (int btnId = 0; btnId < mBtns.length; btnId++)
			{
				if (view == mBtns[btnId])
				{
					mPinnedBtnContext.setBtnIdx(btnId);
					makeButtonPinned(btnId);
					break;
				}
			}
		}
	};
	
	/**
	 * Sends the value stored for the tapped slot; every forwarding listener here calls
	 * mViewGameControlsStripActionsListener directly, so it must be set before the first tap.
	 */
	private View.OnClickListener mClickListenerBtnReactable = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			for (int btnId = 0; btnId < mBtns.length; btnId++)
			{
				if (view == mBtns[btnId])
				{
					mViewGameControlsStripActionsListener.onBtnNumUnitsForSelectedForContext(mBtnValues[btnId]);
					break;
				}
			}
		}
	};
	
	private View.OnClickListener mClickListenerBtnAttackAll = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			mViewGameControlsStripActionsListener.onBtnAttackAll();
		}
	};
	
	private View.OnClickListener mClickListenerBtnTerminateTurn = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			mViewGameControlsStripActionsListener.onBtnTerminateTurn();
		}
	};
	
	private View.OnClickListener mClickListenerBtnYes = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			mViewGameControlsStripActionsListener.onBtnYesNo(true);
		}
	};
	
	private View.OnClickListener mClickListenerBtnNo = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			mViewGameControlsStripActionsListener.onBtnYesNo(false);
		}
	};
	
	private View.OnClickListener mClickListenerBtnGameOver = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			mViewGameControlsStripActionsListener.onBtnGameOverStats();
		}
	};
	
	/**
	 * lock(true) records each button's enabled state and disables it, and lock(false) restores
	 * that record, so the calls must alternate. A second lock(true) records all buttons as
	 * disabled, and unlocking before any lock disables everything because the record starts out
	 * all false. Enabled changes made by handlers while locked are overwritten on unlock.
	 */
	public void lock(boolean lock)
	{
		// Disable clicking.
		for (int i = 0; i < mBtns.length; i++)
		{
			if (lock)
			{
				mTempLockStates[i] = mBtns[i].isEnabled();
				mBtns[i].setEnabled(false);
			}
			else
			{
				mBtns[i].setEnabled(mTempLockStates[i]);
			}
		}
	}
}
